/*
 * Scales a radio button's text to its parent's height. A global-layout listener is built once at
 * construction and registered only while the button is attached to a window. On each layout pass
 * it reads the parent's height and sets the text to a twentieth of it.
 */
package com.example.par.components.ratios;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatRadioButton;

public class AutoResizeRadioButton extends AppCompatRadioButton {
    public AutoResizeRadioButton(Context context) {
        super(context);
        init();
    }
    public AutoResizeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public AutoResizeRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    /**
     * The listener is kept in a field so that the same instance can be removed on detach, because
     * a newly built lambda would not match the registered one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener resizeListener;

    private void init() {
        // The listener is added to the window's tree while the button is attached, and fires on
        // every layout pass anywhere in that tree.
        resizeListener = () -> {
            ViewParent parent = getParent();
            if (parent instanceof View) {
                int parentHeight = ((View) parent).getHeight();
                // The height is 0 before the parent's first layout, so nothing changes until then.
                // A parent that is not a View is also skipped.
                if (parentHeight > 0) {
                    // 文字大小随父布局高度变化（父高度的1/20）
                    float textSize = parentHeight / 20f;
                    // Dividing by scaledDensity before passing an SP size cancels the SP scaling,
                    // so the text ends up at parentHeight / 20 pixels. For example, an 800 px
                    // parent gives 40 px text.
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / getResources().getDisplayMetrics().scaledDensity);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(resizeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(resizeListener);
    }
}
