/*
 * Styles a button as a cancel action, with green text and a 4 px green border on a dark rounded
 * fill. init leaves the label as either Back or Cancel. Every constructor calls init after the
 * superclass has applied the XML attributes, and the text size is recomputed from the height on
 * each resize.
 */
package com.example.par.components.buttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.example.par.R;

public class AllCancelButtons extends AppCompatButton {

    public AllCancelButtons(Context context) {
        super(context);
        init(context);
    }

    public AllCancelButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AllCancelButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        CharSequence textSequence = getText();
        String text = (textSequence != null) ? textSequence.toString() : "";

        // The match is case-sensitive: only exactly "Back" is kept, and any other text, including
        // empty or "back", becomes "Cancel".
        if ("Back".equals(text)) {
            setText("Back");
        } else {
            setText("Cancel");
        }
        setTextColor(getResources().getColor(R.color.par_green, null));
        setAllCaps(false);

        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.par_light_black, null));
        background.setCornerRadius(20f);
        background.setStroke(4, getResources().getColor(R.color.par_green, null));
        setBackground(background);

        setGravity(android.view.Gravity.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0) {
            // Text is 40% of the height. For h = 100 px and scaledDensity 2.0, 40 px becomes 20
            // sp, which setTextSize turns back into 40 px.
            float scaledPx = h * 0.40f;
            setTextSize(scaledPx / getResources().getDisplayMetrics().scaledDensity);
        }
    }
}
