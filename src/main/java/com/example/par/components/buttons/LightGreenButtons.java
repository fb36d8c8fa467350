/*
 * Styles a pill-shaped light green button with gray text and uses Start as the label when no text
 * was set. It matches the green button in shape, padding and text sizing and differs only in its
 * colours.
 */
package com.example.par.components.buttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.example.par.R;

public class LightGreenButtons extends AppCompatButton {

    public LightGreenButtons(Context context) {
        super(context);
        init(context);
    }

    public LightGreenButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LightGreenButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (getText() == null || getText().toString().isEmpty()) {
            setText("Start");
        }

        setIncludeFontPadding(false);
        setTextColor(getResources().getColor(R.color.add_gray, null));
        setAllCaps(false);

        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.par_light_green, null));
        background.setCornerRadius(120f);
        // Fill and border share one colour, so the 4 px stroke shows no separate outline.
        background.setStroke(4, getResources().getColor(R.color.par_light_green, null));
        setBackground(background);
        setGravity(android.view.Gravity.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0) {
            // Text is 35% of the height. For h = 80 px and scaledDensity 2.0, 28 px becomes 14 sp,
            // which is drawn back at 28 px.
            float scaledPx = h * 0.35f;
            setTextSize(scaledPx / getResources().getDisplayMetrics().scaledDensity);
        }
    }
}
