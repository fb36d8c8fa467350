/*
 * Styles a pill-shaped white button with dark text and uses Save as the label when no text was
 * set. Each constructor runs init after the superclass has applied the XML attributes, and the
 * text size tracks the view height through onSizeChanged.
 */
package com.example.par.components.buttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.example.par.R;

public class WhiteButtons extends AppCompatButton {

    public WhiteButtons(Context context) {
        super(context);
        init(context);
    }

    public WhiteButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WhiteButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Noklusējuma teksts, ja nekas nav norādīts XML
        if (getText() == null || getText().toString().isEmpty()) {
            setText("Save");
        }

        // Tumšs teksts uz balta fona
        setIncludeFontPadding(false);
        setTextColor(getResources().getColor(R.color.par_light_black, null));
        setAllCaps(false);

        // Balts fons ar noapaļotiem stūriem
        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.par_white, null));
        background.setCornerRadius(120f); // Ovālā forma kā Green/LightGreen pogām
        // A white stroke on a white fill means the border only adds width, not a visible edge.
        background.setStroke(4, getResources().getColor(R.color.par_white, null));
        setBackground(background);
        setGravity(android.view.Gravity.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips sizing while the view has no height, which would otherwise give a 0 px text size.
        if (h > 0) {
            float scaledPx = h * 0.35f;
            // Dividing by scaledDensity turns 35% of the pixel height into sp, the unit
            // setTextSize(float) expects. For example, h = 150 px at density 3.0 gives 52.5 px,
            // which is 17.5 sp.
            setTextSize(scaledPx / getResources().getDisplayMetrics().scaledDensity);
        }
    }
}
