/*
 * Shows text that is left-aligned and vertically centered, in a color read from its own styled
 * attribute. It sizes itself from the screen on every measure: the height is a sixteenth of the
 * screen height, the text is half of that height, and the left padding is a twelfth of the given
 * width.
 */
package com.example.par.components.textviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.example.par.R;

public class AllTextView extends AppCompatTextView {
    // 构造方法
    public AllTextView(Context context) {
        super(context);
        init(null);
    }
    public AllTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    public AllTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }
    /**
     * The color falls back to white when nothing sets allTextColor.
     */
    private void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AllTextView);
        int textColor = ta.getColor(R.styleable.AllTextView_allTextColor, Color.WHITE);
        ta.recycle();

        setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        setTextColor(textColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int heightSize = metrics.heightPixels / 16;  // 总高度为屏幕高度的1/16

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // 设置内边距
        int paddingLeft = widthSize / 12;  // 计算左内边距
        // setPadding overwrites top, right and bottom with 0 on every pass. For example, a width
        // of 600 gives a left padding of 50.
        setPadding(paddingLeft, 0, 0, 0);

        // 测量视图大小
        setMeasuredDimension(widthSize, heightSize);
        // For example, a 1920 px screen gives a height of 120 px and 60 px text. The height spec
        // is ignored.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, heightSize * 0.5f);  // 文本大小为总高度的50%
    }

}
