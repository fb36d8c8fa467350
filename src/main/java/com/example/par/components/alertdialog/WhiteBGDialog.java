/*
 * Builds a confirm dialog from the dialog_white_bg layout, with an optional title, button labels
 * and custom view set through chained setters. The setters only store values in fields. onCreate,
 * which Dialog runs once when the dialog is first created or shown, reads those fields and fills
 * the inflated views, so the setters must be called before that point. Each button closes the
 * dialog and then reports to the listener.
 */
package com.example.par.components.alertdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.par.R;

public class WhiteBGDialog extends Dialog {

    /**
     * A null value in any of these fields means the layout's own text or content is kept, as the
     * checks in onCreate show.
     */
    private String titleText;
    private String positiveText;
    private String negativeText;
    private View customContentView;
    private OnDialogClickListener listener;

    public WhiteBGDialog(Context context) {
        super(context);
    }

    /**
     * Overloads Dialog.setTitle(CharSequence) rather than overriding it, so a String argument
     * picks this version, which returns the dialog for chaining.
     */
    public WhiteBGDialog setTitle(String title) {
        this.titleText = title;
        return this;
    }

    public WhiteBGDialog setPositiveText(String positive) {
        this.positiveText = positive;
        return this;
    }

    public WhiteBGDialog setNegativeText(String negative) {
        this.negativeText = negative;
        return this;
    }

    public WhiteBGDialog setCustomContent(View view) {
        this.customContentView = view;
        return this;
    }

    public WhiteBGDialog setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Noņem Android standarta loga virsrakstu
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflation and setContentView must come after the no-title request, because window
        // features have to be requested before content is set.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_white_bg, null);
        super.setContentView(root);

        // Dialoga fona noņemšana
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtTitle = root.findViewById(R.id.dialog_title);
        LinearLayout contentContainer = root.findViewById(R.id.dialog_content_container);
        Button btnNegative = root.findViewById(R.id.dialog_btn_cancel);
        Button btnPositive = root.findViewById(R.id.dialog_btn_confirm);

        if (titleText != null) txtTitle.setText(titleText);
        if (positiveText != null) btnPositive.setText(positiveText);
        if (negativeText != null) btnNegative.setText(negativeText);

        if (customContentView != null) {
            // Clears whatever the layout put in the container, so only the custom view is shown.
            contentContainer.removeAllViews();
            contentContainer.addView(customContentView);
        }

        btnNegative.setOnClickListener(v -> {
            // The dialog is dismissed before the callback runs, and with a null listener the
            // button only closes it.
            dismiss();
            if (listener != null) listener.onNegative();
        });

        btnPositive.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onPositive();
        });
    }

    public interface OnDialogClickListener {
        void onPositive();
        void onNegative();
    }
}
