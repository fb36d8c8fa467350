/*
 * Shows a short message as centred white text on a dark rounded panel inside a plain Dialog. The
 * whole content is one TextView built in code, so no layout resource is needed, and the static
 * show helper builds and displays the dialog in one call.
 */
package com.example.par.components.alertdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.example.par.R;

public class AllAlertDialog extends Dialog {

    public AllAlertDialog(Context context, String message) {
        super(context);

        // Izveido TextView teksta attēlošanai
        TextView tv = new TextView(context);
        tv.setText(message);
        tv.setTextColor(context.getResources().getColor(android.R.color.white, null));
        tv.setTextSize(16f);
        // Padding here and the corner radius below are raw pixels, not dp, so they look smaller on
        // denser screens.
        tv.setPadding(50, 40, 50, 40);
        tv.setGravity(Gravity.CENTER);

        // Melns fons ar noapaļotiem stūriem
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(context.getResources().getColor(R.color.par_light_black, null));
        bg.setCornerRadius(30);
        tv.setBackground(bg);

        setContentView(tv, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        // Noņem standarta fonu, lai redzētu mūsu noapaļotos stūrus
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setGravity(Gravity.CENTER);
    }

    public static void show(Context context, String message) {
        // No reference is returned, so the caller cannot dismiss this dialog from code.
        AllAlertDialog dialog = new AllAlertDialog(context, message);
        dialog.show();
    }
}
