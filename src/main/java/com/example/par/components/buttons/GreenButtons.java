/*
 * Styles a pill-shaped green button with dark text and uses Start as the label when XML gives
 * none. The shape comes from a large corner radius. The text height follows the view height and is
 * recomputed on every size change.
 */
package com.example.par.components.buttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.example.par.R;

public class GreenButtons extends AppCompatButton {

    public GreenButtons(Context context) {
        super(context);
        init(context);
    }

    public GreenButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GreenButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (getText() == null || getText().toString().isEmpty()) {
            setText("Start");
        }

        // Drops the font's extra top and bottom padding, so the large text sits closer to the
        // vertical centre.
        setIncludeFontPadding(false);
        setTextColor(getResources().getColor(R.color.par_light_black, null));
        setAllCaps(false);

        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.par_green, null));
        // GradientDrawable limits the radius to half the shorter side, so 120 px gives fully round
        // ends on any button up to 240 px tall.
        background.setCornerRadius(120f);
        background.setStroke(4, getResources().getColor(R.color.par_green, null));
        setBackground(background);
        setGravity(android.view.Gravity.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0) {
            float scaledPx = h * 0.35f;
            setTextSize(scaledPx / getResources().getDisplayMetrics().scaledDensity);
        }
    }
}
