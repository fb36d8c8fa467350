/*
 * Runs Auto Mode end to end on Robolectric through Host, with UsbMeter attached. The save helper
 * opens Auto Mode from the settings list, fills its three fields and returns the shown total time
 * together with the latest toast. One test covers refused input, a full six-file run whose
 * overlay, services and saved files are checked, a refused duplicate project, and a second run
 * ended early from the overlay.
 */
package com.example.par.modules.automode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.par.Host;
import com.example.par.R;
import com.example.par.modules.automode.services.FloatingWindowService;
import com.example.par.modules.main.contract.ScanStatus;
import com.example.par.modules.main.services.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.MeterSpectrum;
import standin.UsbMeter;

@RunWith(RobolectricTestRunner.class)
public class AutoModeTest {

    /** Fills Auto Mode's fields (opened from the settings page) and presses Save. */
    static String save(Host host, String project, String interval, String count) {
        RecyclerView rows = host.activity.findViewById(R.id.setting_recyclerView);
        // Position 3 is Auto Mode in SettingFragment's row order. findViewHolderForAdapterPosition
        // only finds rows that are laid out, so the settings page must be showing.
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        host.run(500);
        ((TextView) host.activity.findViewById(R.id.project_name_editview)).setText(project);
        ((TextView) host.activity.findViewById(R.id.measurement_interval_editview)).setText(interval);
        ((TextView) host.activity.findViewById(R.id.number_of_measurements_editview)).setText(count);
        // Read before Save. With interval 1 and count 6 it shows 0.1 h, since six one-minute
        // intervals are 6/60 of an hour.
        String total = ((TextView) host.activity.findViewById(R.id.total_measurement_time_textview)).getText().toString();
        host.activity.findViewById(R.id.save_btn).performClick();
        // Total and toast are joined so that one assertion checks both.
        return total + " " + ShadowToast.getTextOfLatestToast();
    }

    /** The overlay's window, added through the WindowManager. */
    static View overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // The overlay is told apart from other windows by holding the progress view; null means no
        // overlay is up.
        for (View v : windows.getViews()) if (v.findViewById(R.id.floating_progress) != null) return v;
        return null;
    }

    static File project(String name) {
        // The folder where a project's files are expected, under the shared Documents directory
        // that Host sets up.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PAR/Store/Data/" + name);
    }

    @Test
    public void autoRunSavesTheCountOfFilesWithTheOverlayCounting() throws Exception {
        // Lets the overlay permission check pass, so the floating window can be added.
        ShadowSettings.setCanDrawOverlays(true);
        // A rising spectrum and no scan before the run: each file's values are its own frame's.
        MeterSpectrum ramp = new MeterSpectrum();
        // Point i holds 10000 + 20·i, so point 0 is 10000 and point 1 is 10020, as the RawValue
        // line checked later shows.
        for (int i = 0; i < MeterSpectrum.POINTS; i++) ramp.counts[i] = 10000 + 20 * i;
        ramp.specPer = 5;
        ramp.integrationTime = 100000;
        ramp.values[0] = 2200; // CCT
        UsbMeter.attach(RuntimeEnvironment.getApplication(), ramp);
        Host host = Host.launch();
        host.run(2000);
        host.activity.findViewById(R.id.setting_btn).performClick();
        host.run(500);

        assertEquals("0.1 h Please enter Project Name", save(host, "", "1", "6"));
        // Cancel leaves Auto Mode, so the next save() can open it again from the list.
        host.activity.findViewById(R.id.cancel_btn).performClick();
        host.run(500);
        // A count past int's range is refused before the folder is made, so the retry below starts.
        assertEquals("0 h Please enter whole numbers", save(host, "greenhouse", "1", "99999999999"));
        host.activity.findViewById(R.id.cancel_btn).performClick();
        host.run(500);

        assertEquals("0.1 h Project folder created", save(host, "greenhouse", "1", "6"));
        // After five seconds the run has begun but not finished; the check below accepts any count
        // from 1 to 5.
        host.run(5000);
        TextView progress = overlay().findViewById(R.id.floating_progress);
        // The auto-exposure frames come at once, then one a minute.
        assertTrue(progress.getText().toString(), progress.getText().toString().matches("[1-5] / 6"));
        // 130 s more covers the remaining one-minute intervals. After that, the overlay, both
        // services and the scan flag are all expected to be gone.
        host.run(130000);
        assertEquals("6 / 6", progress.getText().toString());
        assertNull(overlay());
        assertNull(host.service(ScanService.class));
        assertNull(host.service(FloatingWindowService.class));
        assertFalse(ScanStatus.get().getValue());

        // PPFD over 401-700 nm: counts / 10^5 * wavelength * 0.0083579.
        double ppfd = 0;
        // Wavelength wl uses point wl − 350. For wl 401 that is 11020 counts, adding 0.1102 × 401
        // × 0.0083579 ≈ 0.369.
        for (int wl = 401; wl <= 700; wl++) ppfd += (10000 + 20 * (wl - 350)) / 1e5 * wl * 0.0083579;
        List<String> lines = null;
        for (int i = 0; i < 6; i++) {
            lines = Files.readAllLines(new File(project("greenhouse"), "File" + i + ".txt").toPath());
            assertEquals(ppfd, Double.parseDouble(lines.get(0).substring("PPFD,".length())), 0.05);
            assertEquals("CCT,2200.0000", lines.get(14));
        }
        // Every file is checked for PPFD and CCT; only the last file read is checked for its
        // length and trailing lines.
        assertEquals(40, lines.size());
        assertTrue(lines.get(34).startsWith("WaveLength,350,351,"));
        assertTrue(lines.get(36).startsWith("RawValue,10000,10020,"));
        assertEquals("Max_Wavelength,1050", lines.get(39));

        assertTrue(save(host, "greenhouse", "1", "6").endsWith("Project folder already exists"));
        host.run(500);
        assertNull(host.service(ScanService.class));

        // The overlay's close button ends a run early.
        host.activity.findViewById(R.id.cancel_btn).performClick();
        host.run(500);
        save(host, "second", "1", "6");
        host.run(5000);
        overlay().findViewById(R.id.close_btn).performClick();
        host.run(70000);
        assertNull(overlay());
        assertNull(host.service(ScanService.class));
        // The run was closed five seconds in, so the folder holds fewer than the six files a full
        // run writes.
        assertTrue(project("second").list().length < 6);
    }
}
