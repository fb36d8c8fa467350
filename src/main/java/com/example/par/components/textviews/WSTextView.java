/*
 * Shows gray, left-aligned, vertically centered text whose size is fixed once at construction from
 * the screen height. Measuring is left to the base class, after which only the left padding is
 * reset from the width spec.
 */
package com.example.par.components.textviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.example.par.R;

public class WSTextView extends AppCompatTextView {
    public WSTextView(Context context) {
        super(context);
        init();
    }

    public WSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WSTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        setTextColor(getResources().getColor(R.color.par_btn_gray));
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getContext().getResources().getDisplayMetrics().heightPixels / 70f); // 字体大小
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // 左边 padding = 宽度的 1/20
        int paddingLeft = widthSize / 20;

        // Top, right and bottom padding are kept as they are. For example, a width of 600 gives a
        // left padding of 30. Because this runs after super.onMeasure, the sizes measured in this
        // pass still use the old padding.
        setPadding(paddingLeft, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }
}
