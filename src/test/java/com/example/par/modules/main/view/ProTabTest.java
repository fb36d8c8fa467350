/*
 * Drives the PRO tab of the main screen against a stubbed USB meter whose spectrum is read from a
 * file. A scan is started from the home screen, and the PRO list is opened through its tab. Every
 * row is then read back as "name = value" text by scrolling through the list. Helpers build
 * long-press drags from raw touch events, so reordering, dropping onto an open group and dropping
 * onto the add row all run through the list's touch handling. The second test launches the host
 * twice to check that row order and a custom PFD range survive a restart, and that the new range's
 * value is summed from the same spectrum.
 */
package com.example.par.modules.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.par.Host;
import com.example.par.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.MeterSpectrum;
import standin.UsbMeter;

/**
 * The fixed screen size and native graphics give rows a real, repeatable height, which the pixel
 * distances passed to drag depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class ProTabTest {

    private static MeterSpectrum spectrum() throws Exception {
        return MeterSpectrum.read(new File("stubs/meter/spectrum.txt"));
    }

    private static void scan(Host host) {
        host.activity.findViewById(R.id.scan_btn).performClick();
        // The long run after the click leaves time for the scan to finish before callers read the
        // values it fills in.
        host.run(8000);
    }

    /** Selects the PRO tab and gives its list, which the pager creates on first showing. */
    private static RecyclerView proTab(Host host) {
        TabLayout tabs = host.activity.findViewById(R.id.standard_pro_tab_layout);
        // Index 1 is the second tab; the run after the click lets the PRO page be attached before
        // its list is looked up.
        tabs.getTabAt(1).view.performClick();
        host.run(500);
        return host.activity.findViewById(R.id.pro_recyclerView);
    }

    /** The row at that position, scrolled into view. */
    private static View row(Host host, RecyclerView list, int position) {
        // findViewHolderForAdapterPosition only returns bound holders, so the row is scrolled into
        // view first; an off-screen position would give null and fail on itemView.
        list.scrollToPosition(position);
        host.run(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Every row as "name = value" (the add row by its text), scrolling through the list. */
    private static List<String> rows(Host host, RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(host, list, i);
            // Only data rows carry itemMainText, so a null name marks the add row, which is read
            // from text_add_new instead.
            TextView name = row.findViewById(R.id.itemMainText);
            rows.add(name == null ? ((TextView) row.findViewById(R.id.text_add_new)).getText().toString()
                    : name.getText() + " = " + ((TextView) row.findViewById(R.id.itemValue)).getText());
        }
        return rows;
    }

    /** Long-presses the row at that position and drags it dy pixels, then lets it go. */
    private static void drag(Host host, RecyclerView list, int position, int dy) {
        View row = row(host, list, position);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The down event opens the gesture, and holding it for 800 before any move lets the long
        // press that starts a drag fire.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        host.run(800);
        // Ten equal moves, each a tenth of dy (for dy = -200, steps of -20 px), carry the row
        // along gradually, and the final up lands at exactly y + dy.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
            host.run(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y + dy, 0));
        host.run(1000);
    }

    @Test
    public void listsTheScanAndOpensTheCriRows() throws Exception {
        UsbMeter.attach(RuntimeEnvironment.getApplication(), spectrum());
        Host host = Host.launch();
        host.run(2000);
        scan(host);
        String ppfd = ((TextView) host.activity.findViewById(R.id.ppfd_textview_value)).getText().toString();
        RecyclerView list = proTab(host);

        List<String> rows = rows(host, list);
        // 20 rows are PPFD, the 18 named rows checked below, and the add row at the end.
        assertEquals(20, rows.size());
        // The PPFD row must show the same text as the STD tab's PPFD field, read before switching
        // tabs.
        assertEquals("PPFD = " + ppfd, rows.get(0));
        String[] names = {"PAR", "Illumination", "PFD MAX", "PFD-R", "PFD-G", "PFD-B", "PFD-UV",
                "PFD-Far Red", "DLI", "Peak Wavelength", "Peak Wavelength Value", "R/B Ratio",
                "R/FR Ratio", "Correlated Color Temperature", "Color Rendering Index",
                "Chlorophyll A", "Chlorophyll B", "Integration Time"};
        for (int i = 0; i < names.length; i++) assertTrue(rows.get(i + 1), rows.get(i + 1).startsWith(names[i] + " = "));
        assertEquals("Illumination = 21480.00", rows.get(2));
        assertEquals("Peak Wavelength = 450", rows.get(10));
        assertEquals("Correlated Color Temperature = 3850.50", rows.get(14));
        assertEquals("Color Rendering Index = 94.70", rows.get(15));
        assertEquals("Integration Time = 120000", rows.get(18));
        assertEquals("+ Add PFD Measurement", rows.get(19));

        // Row 15 is Color Rendering Index; clicking it opens R1 to R15 at positions 16 to 30, so
        // the list grows from 20 to 35 and Chlorophyll A moves to 31.
        row(host, list, 15).performClick();
        host.run(200);
        rows = rows(host, list);
        assertEquals(35, rows.size());
        assertEquals("R1 = 96.10", rows.get(16));
        assertEquals("R15 = 94.10", rows.get(30));
        assertTrue(rows.get(31).startsWith("Chlorophyll A = "));
        // The row above the open group, dragged onto its header, does not land inside the group.
        drag(host, list, 14, row(host, list, 14).getHeight() * 3 / 2);
        rows = rows(host, list);
        // CRI must still be directly followed by R1, so the header and its sub-rows stay together
        // after the drop.
        assertEquals("Color Rendering Index = 94.70 R1 = 96.10", rows.get(15) + " " + rows.get(16));

        // A second click on the header closes the group, bringing the count back to 20.
        row(host, list, 15).performClick();
        host.run(200);
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void orderAndCustomRangesAreKeptAndCustomRowsDeleted() throws Exception {
        MeterSpectrum spectrum = spectrum();
        UsbMeter.attach(RuntimeEnvironment.getApplication(), spectrum);
        Host host = Host.launch();
        host.run(2000);
        // No scan is made before these edits; only the order and the new row are checked after the
        // restart.
        RecyclerView list = proTab(host);

        drag(host, list, 1, -200); // PAR above PPFD

        row(host, list, 19).performClick(); // + Add PFD Measurement
        host.run(200);
        // The newest dialog is the one the add row just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.edit_pfd_name);
        TextView start = dialog.findViewById(R.id.edit_wavelength_start);
        TextView end = dialog.findViewById(R.id.edit_wavelength_end);
        start.setText("450");
        end.setText("500");
        // The first save has no name, so the empty-field check fires; the second has start 501
        // above end 500, so the range check fires, and neither adds a row.
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());
        name.setText("Blue");
        start.setText("501");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("End must be ≥ Start", ShadowToast.getTextOfLatestToast());
        assertEquals(20, list.getAdapter().getItemCount());
        start.setText("450");
        // With 450 to 500 and a name, the input is accepted and the dialog closes.
        dialog.findViewById(R.id.btn_save).performClick();
        host.run(200);
        assertFalse(dialog.isShowing());

        // Started again: the order and the new row are kept, and a scan fills the row.
        host = Host.launch();
        host.run(2000);
        scan(host);
        list = proTab(host);
        List<String> rows = rows(host, list);
        assertTrue(rows.get(0), rows.get(0).startsWith("PAR = "));
        assertTrue(rows.get(1), rows.get(1).startsWith("PPFD = "));
        double pfd = 0;
        // The sum covers wavelengths 450 to 500 inclusive, 51 terms; the spectrum's counts start
        // at 350 nm, so 450 reads index 100 and 500 reads index 150.
        for (int wl = 450; wl <= 500; wl++) pfd += spectrum.counts[wl - 350] / 1e5 * wl * 0.0083579;
        // The new row sits at 19, after Integration Time, which pushes the add row to 20.
        assertEquals(String.format("Blue = %.2f", pfd), rows.get(19));
        assertEquals("450 - 500 nm", ((TextView) row(host, list, 19).findViewById(R.id.itemSubText)).getText().toString());

        drag(host, list, 19, 250); // onto the add row
        rows = rows(host, list);
        // Dropping the custom row onto the add row removes it, so the list is back to 20, with
        // Integration Time at 18 and the add row at 19.
        assertEquals(20, rows.size());
        assertEquals("Integration Time", rows.get(18).split(" = ")[0]);
        assertEquals("+ Add PFD Measurement", rows.get(19));
    }
}
