/*
 * Drives the records page end to end against a meter attached before launch: a scan is saved as
 * bench1.txt, and that file's own lines become the expected values for the list row, the preview's
 * parameter row and its spectrum chart. The same page then has a folder created and opened, the
 * saved file chosen and deleted after a confirmation, and two files with long digit runs added to
 * check the list order. Every step changes the same Data directory and RecyclerView, so the steps
 * depend on running in this order.
 */
package com.example.par.modules.setting.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.par.Host;
import com.example.par.R;
import com.example.par.components.charts.SpecturmChart;
import com.example.par.modules.savestore.SaveTest;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.MPPointD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.MeterSpectrum;
import standin.UsbMeter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RecordsTest {

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsListsPreviewsAndDeletesASavedMeasurement() throws Exception {
        // The meter is attached before Host.launch, so it is already present when the app starts.
        UsbMeter.attach(RuntimeEnvironment.getApplication(), MeterSpectrum.read(new File("stubs/meter/spectrum.txt")));
        Host host = Host.launch();
        host.run(2000);
        host.activity.findViewById(R.id.scan_btn).performClick();
        host.run(8000);
        // The scan gets host.run(8000) before SaveTest.newSave, since the saved file must hold the
        // scanned spectrum.
        SaveTest.newSave(host, "bench1");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PAR/Store/Data");
        List<String> lines = Files.readAllLines(new File(dir, "bench1.txt").toPath());
        String[] values = lines.get(35).split(",");

        host.activity.findViewById(R.id.records_btn).performClick();
        host.run(500);
        View page = host.activity.getSupportFragmentManager().findFragmentByTag("RECORDS").requireView();
        RecyclerView list = page.findViewById(R.id.folder_recycler);
        assertEquals(1, list.getChildCount());
        assertEquals("bench1.txt", text(list.getChildAt(0), R.id.file_name));
        // The row's info text is rebuilt from the first three lines: substring(5), substring(4)
        // and substring(8) keep what follows each line's leading label, and every value, the last
        // included, is followed by two spaces.
        assertEquals("PPFD: " + lines.get(0).substring(5) + "  PAR: " + lines.get(1).substring(4)
                + "  PFD MAX: " + lines.get(2).substring(8) + "  ", text(list.getChildAt(0), R.id.file_info));

        // The preview: the file's parameters, and its spectrum at its own wavelengths.
        list.getChildAt(0).performClick();
        host.run(500);
        assertEquals("PPFD", text(list.getChildAt(0), R.id.param_text));
        assertEquals(lines.get(0).substring(5), text(list.getChildAt(0), R.id.value_text));
        SpecturmChart chart = page.findViewById(R.id.file_spectrum_chart);
        LineDataSet set = (LineDataSet) chart.getData().getDataSetByIndex(0);
        // 701 entries is one per nanometre from 350 to 1050 inclusive.
        assertEquals(701, set.getEntryCount());
        for (int wl : new int[]{350, 450, 610, 1050}) {
            Entry e = set.getEntryForXValue(wl, Float.NaN);
            assertEquals(wl, e.getX(), 0);
            // The y value at wl is read from values[wl - 349], e.g. 450 nm reads values[101]; a
            // delta of 0 needs the chart to hold the parsed float exactly.
            assertEquals(Float.parseFloat(values[wl - 349]), e.getY(), 0);
        }

        // A tap on the blue peak reads out its wavelength and value.
        MPPointD p = chart.getTransformer(YAxis.AxisDependency.LEFT).getPixelForValues(450, Float.parseFloat(values[101]));
        long t = SystemClock.uptimeMillis();
        // The point (450 nm, its value) is turned into screen pixels with the left-axis
        // transformer, and a down and an up 50 ms apart at that same pixel make a tap on that data
        // point.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) p.x, (float) p.y, 0));
        host.run(100);
        assertEquals("450", text(page, R.id.wavelength_textview_value));
        // The readout is expected with four decimals, formatted in the default locale.
        assertEquals(String.format("%.4f", Float.parseFloat(values[101])), text(page, R.id.Relative_Spectrum_textview_value));

        // A new folder is listed and opens, empty.
        page.findViewById(R.id.return_btn).performClick();
        host.run(200);
        page.findViewById(R.id.add_file_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.file_name_input)).setText("site2");
        dialog.findViewById(R.id.save_btn).performClick();
        host.run(200);
        assertTrue(new File(dir, "site2").isDirectory());
        assertEquals(2, list.getAdapter().getItemCount());
        // The order of bench1.txt and site2 in the adapter is not asserted, so the row is picked
        // by its name.
        View site2 = text(list.getChildAt(0), R.id.file_name).equals("site2") ? list.getChildAt(0) : list.getChildAt(1);
        site2.performClick();
        host.run(200);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.return_folder_list_btn).getVisibility());

        // Back in the folders, bench1.txt is chosen and deleted once confirmed.
        page.findViewById(R.id.return_folder_list_btn).performClick();
        // After going back to the folder list, choose_btn comes before the click on bench1.txt,
        // which then marks it for delete_file_btn.
        page.findViewById(R.id.choose_btn).performClick();
        host.run(200);
        View bench1 = text(list.getChildAt(0), R.id.file_name).equals("bench1.txt") ? list.getChildAt(0) : list.getChildAt(1);
        bench1.performClick();
        page.findViewById(R.id.delete_file_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        host.run(200);
        // The toast counts the deleted entries, one here.
        assertEquals("Delete 1 Files/Folders", ShadowToast.getTextOfLatestToast());
        // dir.list() holding only site2 shows the file is gone from disk, not just from the
        // adapter.
        assertArrayEquals(new String[]{"site2"}, dir.list());
        assertEquals(1, list.getAdapter().getItemCount());

        // Names with digit runs past int range, saved at one time, sort by their numbers.
        for (String name : new String[]{"t10000000000.txt", "t9999999999.txt"}) {
            // Both digit runs exceed Integer.MAX_VALUE (2147483647), and setLastModified gives
            // both the same time so only the name decides their order; createNewFile returns false
            // if the file already exists, which fails the assertion.
            assertTrue(new File(dir, name).createNewFile());
            assertTrue(new File(dir, name).setLastModified(1_600_000_000_000L));
        }
        // Opening site2 and returning reloads the folder list, which picks up the two files
        // created on disk outside the app.
        list.getChildAt(0).performClick();
        host.run(200);
        page.findViewById(R.id.return_folder_list_btn).performClick();
        host.run(200);
        // As numbers 9999999999 comes before 10000000000, the reverse of plain string order, where
        // "t1" sorts before "t9".
        assertEquals("t9999999999.txt", text(list.getChildAt(1), R.id.file_name));
        assertEquals("t10000000000.txt", text(list.getChildAt(2), R.id.file_name));
    }
}
