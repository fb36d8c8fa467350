/*
 * Styles a button as a save action, with dark text on a green rounded fill. Save is used as the
 * label only when no text was given. Each constructor calls init after the superclass has read the
 * XML attributes, so any XML text is already present when it is checked.
 */
package com.example.par.components.buttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.example.par.R;

public class AllSaveButtons extends AppCompatButton {

    public AllSaveButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AllSaveButtons(Context context) {
        super(context);
        init(context);
    }

    public AllSaveButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (getText() == null || getText().toString().isEmpty()) {
            setText("Save");
        }

        setTextColor(getResources().getColor(R.color.par_light_black, null));
        setAllCaps(false);

        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.par_green, null));
        background.setCornerRadius(20f);
        // The stroke uses the fill colour, so the border adds width but no visible outline.
        background.setStroke(4, getResources().getColor(R.color.par_green, null));
        setBackground(background);

        setGravity(android.view.Gravity.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0) {
            // Converts 40% of the pixel height into sp, so a 120 px tall button gets text drawn 48
            // px high.
            float scaledPx = h * 0.40f;
            setTextSize(scaledPx / getResources().getDisplayMetrics().scaledDensity);
        }
    }
}
