/*
 * Exercises the PAR maps page, opened from the home screen, against a stubbed USB meter with flat
 * spectra. Each capture fills the next empty cell of a grid, and the page shows the mean of the
 * filled cells and a uniformity percentage. The readings must survive leaving and reopening the
 * page, and a comma-decimal locale. Views are looked up on the fragment last added to the fragment
 * manager, because the home page's views stay in the window underneath. The last test checks the
 * path without a meter and the bottom bar's links to records and settings.
 */
package com.example.par.modules.parmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.example.par.Host;
import com.example.par.R;
import com.example.par.modules.main.view.HomeFragment;
import com.example.par.modules.main.view.HomeScanTest;
import com.example.par.modules.setting.view.FileManagementFragment;
import com.example.par.modules.setting.view.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import standin.UsbMeter;

@RunWith(RobolectricTestRunner.class)
public class ParMapsTest {

    /** PPFD the STD tab computes from a flat spectrum (as in HomeScanTest). */
    static double ppfd(int counts) {
        double ppfd = 0;
        // Sums 300 wavelengths, 401 to 700; for counts 20000 each term is 0.2 × wl × 0.0083579,
        // about 276.06 in all, which a cell shows as "276.1".
        for (int wl = 401; wl <= 700; wl++) ppfd += counts / 1e5 * wl * 0.0083579;
        return ppfd;
    }

    /** Clicks a view of the page on top (the home page's views stay in the window under it). */
    static void click(Host host, int id) {
        // Searching the top fragment's view rather than the activity avoids hitting a home-page
        // view that has the same id.
        shown(host).requireView().findViewById(id).performClick();
        host.run(500);
    }

    static String text(Host host, int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    static GridLayout grid(Host host) {
        return host.activity.findViewById(R.id.ppfd_grid);
    }

    static String cell(Host host, int i) {
        return ((TextView) grid(host).getChildAt(i)).getText().toString();
    }

    static Fragment shown(Host host) {
        List<Fragment> fragments = host.activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one on top.
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void capturesFillTheGridAndKeepTheirValues() {
        UsbMeter meter = UsbMeter.attach(RuntimeEnvironment.getApplication(), HomeScanTest.flatSpectrum(20000));
        Host host = Host.launch();
        host.run(2000);
        click(host, R.id.par_maps_btn);

        // The first open builds the grid the code starts with, 5x5; the spinner gives the others.
        Spinner sampling = host.activity.findViewById(R.id.sp_sampling);
        // The first open shows 25 cells for 5x5; selection 1 then gives 16 and selection 0 gives
        // 9, so the captures below fill a 3x3 grid.
        assertEquals("5x5 25", sampling.getSelectedItem() + " " + grid(host).getChildCount());
        sampling.setSelection(1);
        host.run(500);
        assertEquals(16, grid(host).getChildCount());
        sampling.setSelection(0);
        host.run(500);
        assertEquals(9, grid(host).getChildCount());

        click(host, R.id.capture_btn);
        host.run(8000);
        assertEquals(String.format("%.1f", ppfd(20000)), cell(host, 0));
        // The next empty cell blinks.
        Drawable before = grid(host).getChildAt(1).getBackground();
        host.run(600);
        assertNotSame(before, grid(host).getChildAt(1).getBackground());

        meter.setSpectrum(HomeScanTest.flatSpectrum(10000));
        click(host, R.id.capture_btn);
        host.run(8000);
        // The second capture comes from a spectrum with half the counts and goes to cell 1, about
        // "138.0".
        assertEquals(String.format("%.1f", ppfd(10000)), cell(host, 1));
        float a = Float.parseFloat(cell(host, 0)), b = Float.parseFloat(cell(host, 1));
        assertEquals((a + b) / 2, Float.parseFloat(text(host, R.id.value_avg_ppfd)), 0.01);
        // Uniformity is expected as the second, lower reading over the mean, times 100, with one
        // decimal and a percent sign.
        assertEquals(String.format("%.1f%%", b / ((a + b) / 2) * 100), text(host, R.id.value_uniformity));

        // Left while cell 2 blinks: its blinking ends with the page.
        View blinking = grid(host).getChildAt(2);
        click(host, R.id.return_btn);
        assertTrue(shown(host) instanceof HomeFragment);
        Set<Drawable> backgrounds = new HashSet<>();
        // Four samples taken 300 apart all hold one background, which shows the blink no longer
        // alternates once the page is left.
        for (int i = 0; i < 4; i++, host.run(300)) backgrounds.add(blinking.getBackground());
        assertEquals(1, backgrounds.size());
        click(host, R.id.par_maps_btn);
        assertEquals(9, grid(host).getChildCount());
        // Cells 0 and 1 come back as the float text of the same readings, e.g. "276.1" and
        // "138.0", and cell 2 stays empty.
        assertEquals(a + " " + b + " ", cell(host, 0) + " " + cell(host, 1) + " " + cell(host, 2));

        click(host, R.id.clear_btn);
        // Clear empties all nine cells and resets the mean to "0.00".
        for (int i = 0; i < 9; i++) assertEquals("", cell(host, i));
        assertEquals("0.00", text(host, R.id.value_avg_ppfd));
    }

    @Test
    public void aCommaLocaleKeepsTheReadings() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            UsbMeter.attach(RuntimeEnvironment.getApplication(), HomeScanTest.flatSpectrum(20000));
            Host host = Host.launch();
            host.run(2000);
            click(host, R.id.par_maps_btn);
            click(host, R.id.capture_btn);
            host.run(8000);
            String reading = cell(host, 0);
            // The cell must still parse with Float.parseFloat, so it keeps a decimal point, while
            // the mean is formatted in the German locale, e.g. "276,10".
            assertEquals(String.format("%.2f", Float.parseFloat(reading)), text(host, R.id.value_avg_ppfd));
            // With one reading the mean equals it, so uniformity is 100, written with a decimal
            // comma.
            assertEquals("100,0%", text(host, R.id.value_uniformity));
            click(host, R.id.return_btn);
            click(host, R.id.par_maps_btn);
            assertEquals(reading, cell(host, 0));
        } finally {
            // Restoring the default keeps the German locale from leaking into later tests run in
            // the same process.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void withoutAMeterCaptureIsRefusedAndTheBottomBarOpensPages() {
        // No meter is attached in this test.
        Host host = Host.launch();
        host.run(1000);
        click(host, R.id.par_maps_btn);
        click(host, R.id.capture_btn);
        assertEquals("Device Disconnected", ShadowToast.getTextOfLatestToast());
        host.run(1000);
        // The refused capture must start no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        click(host, R.id.records_btn);
        assertTrue(shown(host) instanceof FileManagementFragment);
        click(host, R.id.return_btn);
        assertTrue(shown(host) instanceof HomeFragment);
        click(host, R.id.par_maps_btn);
        // Settings is opened from the maps page's own bottom bar, after reopening that page.
        click(host, R.id.setting_btn);
        assertTrue(shown(host) instanceof SettingFragment);
    }
}
