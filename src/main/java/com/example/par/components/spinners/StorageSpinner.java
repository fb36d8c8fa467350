/*
 * Styles a spinner with a black, rounded, outlined shape that backs both the field and its
 * drop-down. It fixes the spinner's height to a sixteenth of the screen height and takes the width
 * from the parent's spec.
 */
package com.example.par.components.spinners;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatSpinner;

import com.example.par.R;

public class StorageSpinner extends AppCompatSpinner {
    public StorageSpinner(Context context) {
        super(context);
        init();
    }
    public StorageSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public StorageSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init() {
        // 动态背景（圆角 + 描边）
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.BLACK);
        bg.setCornerRadius(30f);
        // The 2 px stroke and the 30 px radius are raw pixels and are not scaled by density.
        bg.setStroke(2, getResources().getColor(R.color.par_light_black));
        setBackground(bg);
        setDropDownVerticalOffset(10);
        // The same drawable object backs both the field and the popup, so a change to it shows in
        // both.
        setPopupBackgroundDrawable(bg);
        setGravity(Gravity.CENTER);
        setPadding(20, 0, 60, 0);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int heightSize = metrics.heightPixels / 16;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored. For example, a 1920 px screen gives a height of 120 px.
        setMeasuredDimension(widthSize, heightSize);
    }
}
