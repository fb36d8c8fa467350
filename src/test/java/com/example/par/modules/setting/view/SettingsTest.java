/*
 * Walks the settings screen: each of its six rows opens its page and that page's own back button
 * returns to it; the measurement-mode page rejects, adds, edits and deletes wavelength ranges and
 * saves researcher mode; the advanced page refuses a reversed custom range and saves a valid one;
 * and the file-saving page lists the Data folders. Saved settings are checked by calling
 * Host.launch again and reading the home screen the new activity builds. The private helpers all
 * go through the host field and the fragment in content_container, so each test calls openSettings
 * first.
 */
package com.example.par.modules.setting.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.par.Host;
import com.example.par.R;
import com.example.par.components.circularmeter.CircularMeterView;
import com.example.par.modules.automode.view.AutoModeFragment;
import com.example.par.modules.main.view.HomeScanTest;
import com.example.par.modules.savestore.view.SaveFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.UsbMeter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SettingsTest {

    /**
     * Set by openSettings and replaced by each later Host.launch, so after a relaunch every helper
     * works on the new activity.
     */
    private Host host;

    /** Launches the app and opens the settings page from the home screen. */
    private void openSettings() {
        host = Host.launch();
        host.activity.findViewById(R.id.setting_btn).performClick();
        host.run(200);
    }

    /** Taps the settings row at that position and gives the page it opened. */
    private Fragment openRow(int position) {
        RecyclerView rows = host.activity.findViewById(R.id.setting_recyclerView);
        // findViewHolderForAdapterPosition returns null for a row without a bound view holder, and
        // the itemView access then throws.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run(200);
        // The page is read after the run, so it is whichever fragment the row's click put into
        // content_container.
        return host.activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private View view(int id) {
        // Ids resolve on whatever page is open; after a back button that is the settings page
        // again.
        Fragment page = host.activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
        return page.requireView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        host.run(200);
    }

    private boolean settingsShown() {
        // The SETTING fragment still exists while a row's page is open, so isVisible, not its
        // presence, tells which page is up.
        return host.activity.getSupportFragmentManager().findFragmentByTag("SETTING").isVisible();
    }

    @Test
    public void eachRowOpensItsPageAndItsReturnComesBack() {
        openSettings();
        assertEquals("System Setting", ((TextView) view(R.id.setting_page_title)).getText().toString());
        Class<?>[] pages = {MeasurementModeFragment.class, BluetoothConnectionFragment.class,
                AdvancedMeasurementSettingFragment.class, AutoModeFragment.class,
                FileManagementFragment.class, SaveFragment.class};
        // back[i] is the button that leaves pages[i]; the advanced and auto-mode pages use
        // cancel_btn and the save page save_page_cancel_btn.
        int[] back = {R.id.return_btn, R.id.return_btn, R.id.cancel_btn, R.id.cancel_btn,
                R.id.return_btn, R.id.save_page_cancel_btn};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], openRow(i).getClass());
            assertFalse(settingsShown());
            click(back[i]);
            // The page's simple name is the failure message, naming the row whose return did not
            // come back.
            assertTrue(pages[i].getSimpleName(), settingsShown());
        }
    }

    /** Types into the add/edit dialog's fields and taps its save button. */
    private void fillWavelengthDialog(String name, String start, String end) {
        // The fields are looked up from the root view of the latest dialog's save button, so they
        // are found in that dialog's window and not in the activity.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).getRootView();
        ((EditText) dialog.findViewById(R.id.edit_wavelength_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_wavelength_start)).setText(start);
        ((EditText) dialog.findViewById(R.id.edit_wavelength_end)).setText(end);
        dialog.findViewById(R.id.btn_save).performClick();
        host.run(100);
    }

    @Test
    public void measurementModeAddsEditsAndDeletesRangesAndSavesTheMode() {
        openSettings();
        openRow(0);
        RecyclerView list = (RecyclerView) view(R.id.wavelength_recyclerView);
        // Position 0 is a built-in range, so it offers neither edit nor delete.
        View builtIn = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, builtIn.findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.GONE, builtIn.findViewById(R.id.btn_delete).getVisibility());

        // Before any range is added, position 3 is the row that opens the add dialog.
        View addRow = list.findViewHolderForAdapterPosition(3).itemView;
        addRow.performClick();
        fillWavelengthDialog("UV", "300", "400");
        // 300-400 starts below 350 nm, so the dialog refuses it with a toast and nothing is added.
        assertEquals("Range between 350 ~ 1050 nm", ShadowToast.getTextOfLatestToast());
        fillWavelengthDialog("Blue", "420", "480");
        // The valid 420-480 range goes in at position 3, ahead of the add row, making five items.
        assertEquals(5, list.getAdapter().getItemCount());

        View added = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("420-480 nm", ((TextView) added.findViewById(R.id.text_wavelength_range)).getText().toString());
        added.findViewById(R.id.btn_edit).performClick();
        host.run(100);
        fillWavelengthDialog("Blue", "430", "480");
        // The holder is fetched again after the edit, which changes the range of the same row
        // rather than adding one.
        added = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("430-480 nm", ((TextView) added.findViewById(R.id.text_wavelength_range)).getText().toString());
        added.findViewById(R.id.btn_delete).performClick();
        host.run(100);
        ShadowDialog.getLatestDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        // Confirming through the AlertDialog's positive button removes the range, bringing the
        // count back to four.
        assertEquals(4, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Blue is added again so it is part of what save_btn stores, together with researcher
        // mode.
        fillWavelengthDialog("Blue", "420", "480");
        ((android.widget.RadioButton) view(R.id.researcher_mode_radio)).performClick();
        click(R.id.save_btn);
        assertTrue(settingsShown());

        // Started again, the STD tab reads the saved mode, and its meter offers the new range.
        host = Host.launch();
        // After the relaunch, researcher mode shows eppfd_circle_layout and labels the home
        // reading PFD.
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.eppfd_circle_layout).getVisibility());
        assertEquals("PFD", ((TextView) host.activity.findViewById(R.id.ppfd_textview)).getText().toString());
        CircularMeterView meter = host.activity.findViewById(R.id.ppfd_meter_view);
        openRangePopup(meter);
        GridLayout options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_grid);
        // The fourth option of the popup's grid must be the Blue range saved above, with its
        // 420-480 nm label.
        View blue = options.getChildAt(3);
        assertEquals("Blue", ((TextView) blue.findViewById(R.id.option_name)).getText().toString());
        assertEquals("420-480 nm", ((TextView) blue.findViewById(R.id.option_wavelength)).getText().toString());
    }

    /** Draws the meter, then taps up its middle from the bottom until the range label is hit. */
    public static void openRangePopup(CircularMeterView meter) {
        meter.draw(new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888)));
        // Taps climb the vertical centre line from the bottom edge in 5 px steps and stop once a
        // popup exists; the loop also ends at the top, so if no tap hit the label a caller reading
        // the latest popup gets null.
        for (int y = meter.getHeight() - 1; y > 0 && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == null; y -= 5) {
            meter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, meter.getWidth() / 2f, y, 0));
        }
    }

    @Test
    public void advancedSettingSavesTheCustomWavelengthAndRefusesAReversedRange() {
        // A flat spectrum of 30000 counts gives the scan below known values.
        UsbMeter.attach(RuntimeEnvironment.getApplication(), HomeScanTest.flatSpectrum(30000));
        openSettings();
        openRow(2);
        ((SwitchCompat) view(R.id.custom_wavelength_switch)).setChecked(true);
        ((EditText) view(R.id.dli1_24h_name_editview)).setText("12");
        ((EditText) view(R.id.wavelength_naming_editview)).setText("Green");
        ((EditText) view(R.id.wavelength_range_editview)).setText("650-450");
        click(R.id.save_btn);
        // 650-450 is reversed, so the save is refused with a toast and the advanced page stays
        // open.
        assertEquals("Please Check the Wavelength Range: 350-1050", ShadowToast.getTextOfLatestToast());
        assertFalse(settingsShown());
        ((EditText) view(R.id.wavelength_range_editview)).setText("450-650");
        click(R.id.save_btn);
        assertTrue(settingsShown());

        host = Host.launch();
        View custom = host.activity.findViewById(R.id.advanced_layout);
        // The saved switch gives advanced_layout weight 2 and ppfd_dli_layout weight 0 on the
        // relaunched home screen.
        assertEquals(2f, ((android.widget.LinearLayout.LayoutParams) custom.getLayoutParams()).weight, 0);
        assertEquals(0f, ((android.widget.LinearLayout.LayoutParams) host.activity.findViewById(R.id.ppfd_dli_layout).getLayoutParams()).weight, 0);
        assertEquals("Green", ((TextView) host.activity.findViewById(R.id.wavelength_name_textview)).getText().toString());
        assertEquals("12", ((TextView) host.activity.findViewById(R.id.DLI_textview_value)).getText().toString());

        // After a scan the row shows the PFD over the saved 450-650 nm, not over the meter's 400-700 nm.
        host.run(2000);
        host.activity.findViewById(R.id.scan_btn).performClick();
        host.run(8000);
        double pfd = 0, meterPfd = 0;
        for (int wl = 400; wl <= 700; wl++) {
            // Each nanometre's expected value is 30000 / 1e5 × wl × 0.0083579, i.e. 0.3 × wl ×
            // 0.0083579; at 450 nm that is about 1.128.
            double v = 30000 / 1e5 * wl * 0.0083579;
            meterPfd += v;
            if (wl >= 450 && wl <= 650) pfd += v;
        }
        double shown = Double.parseDouble(((TextView) host.activity.findViewById(R.id.advanced_pfd_textview_value)).getText().toString());
        // Summed over 450-650 nm this is about 277.19 and over 400-700 nm about 415.10, so the
        // shown value must match the first within 0.05 and differ from the second by more than 1.
        assertEquals(pfd, shown, 0.05);
        assertNotEquals(meterPfd, shown, 1);
    }

    @Test
    public void fileSavingListsTheDataFoldersCreatingDefaultFolder() {
        File data = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PAR/Store/Data");
        openSettings();
        openRow(5);
        Spinner folders = (Spinner) view(R.id.file_spinner);
        // With no folder in Data yet, opening the save page creates DefaultFolder on disk and
        // selects it.
        assertEquals("DefaultFolder", folders.getSelectedItem());
        assertTrue(new File(data, "DefaultFolder").isDirectory());
        click(R.id.save_page_cancel_btn);
        assertTrue(settingsShown());

        new File(data, "site2").mkdirs();
        openRow(5);
        // site2 is created on disk outside the app, and reopening the page lists it beside
        // DefaultFolder, two entries.
        assertEquals(2, ((Spinner) view(R.id.file_spinner)).getCount());
    }
}
