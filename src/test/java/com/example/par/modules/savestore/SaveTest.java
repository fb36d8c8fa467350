/*
 * Checks New Save on the home screen after a scan from a stubbed USB meter. The name typed in the
 * dialog becomes a text file under Documents/PAR/Store/Data, holding one "label,value" line per
 * reading, a wavelength row, a value row and the wavelength bounds. The save runs under a German
 * default locale to show that numbers are still written with decimal points. The test then repeats
 * the name and tries a blank one, to show that neither writes a second file.
 */
package com.example.par.modules.savestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import com.example.par.Host;
import com.example.par.R;
import com.example.par.modules.main.view.HomeScanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.MeterSpectrum;
import standin.UsbMeter;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    /** New Save on the home screen, with that name typed and Add pressed. */
    public static void newSave(Host host, String name) {
        host.activity.findViewById(R.id.new_save_btn).performClick();
        host.run(100);
        // The latest dialog is the one the button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input_name)).setText(name);
        dialog.findViewById(R.id.dialog_btn_confirm).performClick();
        host.run(100);
    }

    @Test
    public void newSaveWritesTheScanOnceUnderItsName() throws Exception {
        // A flat spectrum keeps its counts through the STD tab's smoothing.
        MeterSpectrum spectrum = HomeScanTest.flatSpectrum(20000);
        // Index 0 of the stub's values ends up as the CCT line of the file.
        spectrum.values[0] = 5000f; // CCT
        UsbMeter.attach(RuntimeEnvironment.getApplication(), spectrum);
        Host host = Host.launch();
        host.run(2000);
        host.activity.findViewById(R.id.scan_btn).performClick();
        host.run(8000);

        // On a device whose language writes decimal commas, the file still has decimal points.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            newSave(host, "bench1");
        } finally {
            Locale.setDefault(locale);
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PAR/Store/Data");
        File file = new File(dir, "bench1.txt");
        assertEquals("Save Success: " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        List<String> lines = Files.readAllLines(file.toPath());
        String ppfd = ((TextView) host.activity.findViewById(R.id.ppfd_textview_value)).getText().toString();
        // The saved PPFD is parsed with Double.parseDouble, which needs a decimal point, then
        // formatted to two places under the restored locale to match the screen.
        assertEquals(ppfd, String.format("%.2f", Double.parseDouble(lines.get(0).substring("PPFD,".length()))));
        assertEquals("PAR", lines.get(1).split(",")[0]);
        assertEquals("CCT,5000.0000", lines.get(14));
        assertEquals("Integration Time,100000.0000", lines.get(33));
        String[] wavelengths = lines.get(34).split(",");
        String[] values = lines.get(35).split(",");
        assertEquals("WaveLength", wavelengths[0]);
        // Wavelengths 350 to 1050 give 701 columns plus the label.
        assertEquals(702, wavelengths.length);
        assertEquals("350", wavelengths[1]);
        assertEquals("1050", wavelengths[701]);
        String[] expected = new String[702];
        // Each value is 20000 / 1e5 = 0.2 from the flat spectrum.
        Arrays.fill(expected, "0.2");
        expected[0] = "Value";
        assertArrayEquals(expected, values);
        assertEquals(Arrays.asList("Min_Wavelength,350", "Max_Wavelength,1050"), lines.subList(38, 40));

        // The same name again is refused; an empty name saves nothing and says nothing.
        long written = file.lastModified();
        newSave(host, "bench1");
        assertEquals("File already exists!", ShadowToast.getTextOfLatestToast());
        // An unchanged modification time shows the file was not rewritten.
        assertEquals(written, file.lastModified());
        int toasts = ShadowToast.shownToastCount();
        newSave(host, "  ");
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The directory still holds only the first file, so the blank name created nothing.
        assertArrayEquals(new String[]{"bench1.txt"}, dir.list());
    }
}
