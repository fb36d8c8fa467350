/*
 * Shows a title label in the par_green color, left-aligned and vertically centered. Its height and
 * text size follow the screen height, and its left padding follows the given width.
 */
package com.example.par.components.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.example.par.R;

public class TitleTextView extends AppCompatTextView {
    public TitleTextView(Context context) {
        super(context);
        init();
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        setTextColor(getResources().getColor(R.color.par_green));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // For example, a 1920 px screen gives a height of 96 px and, further down, 48 px text. The
        // height spec is ignored.
        int heightSize = metrics.heightPixels / 20;  // 总高度为屏幕高度的1/20

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // 设置内边距
        int paddingLeft = widthSize / 20;  // 计算左内边距
        // setPadding overwrites the other three sides with 0. For example, a width of 600 gives a
        // left padding of 30.
        setPadding(paddingLeft, 0, 0, 0);

        // 测量视图大小
        setMeasuredDimension(widthSize, heightSize);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, heightSize * 0.5f);  // 文本大小为总高度的50%
    }
}
