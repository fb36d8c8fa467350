/*
 * Sets up the confirm dialog for entering a name. It inflates an input layout as the custom
 * content and presets the title and button labels, which callers can still replace with the
 * chained setters before showing.
 */
package com.example.par.components.alertdialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.example.par.R;

public class WhiteBGDialogInput extends WhiteBGDialog {

    private EditText inputField;

    public WhiteBGDialogInput(Context context) {
        super(context);
        View customView = LayoutInflater.from(context).inflate(R.layout.dialog_white_bg_input, null);
        inputField = customView.findViewById(R.id.input_name);

        // Noklusējuma vērtības
        setTitle("Name Group");
        setCustomContent(customView);
        setPositiveText("Add");
        setNegativeText("Cancel");
    }

    public String getInputText() {
        // Trims surrounding spaces, so "  Team A " gives "Team A" and blank input gives an empty
        // string.
        return inputField.getText().toString().trim();
    }
}
