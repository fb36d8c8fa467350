package com.example.par;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.BleMeter;
import standin.MeterSpectrum;
import standin.UsbMeter;

/**
 * The app's start here (not a test): launches MainActivity under Robolectric with the stand-in
 * meter attached on USB, or with -Dmeter=ble nearby on Bluetooth LE (beside a device without the
 * UART service), handed the spectrum of a data file; lets the app initialise the meter and saves
 * a PNG of the window. mvn -q test -Dtest=Start [-Dspectrum=FILE] [-Dmeter=ble]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // Without -Dspectrum this data file is read, relative to the working directory.
        File data = new File(System.getProperty("spectrum", "stubs/meter/spectrum.txt"));
        MeterSpectrum spectrum = MeterSpectrum.read(data);
        Context app = RuntimeEnvironment.getApplication();
        // Any other value of -Dmeter, or none, attaches the meter on USB.
        if ("ble".equals(System.getProperty("meter"))) {
            // Meters are attached before launch, so the app finds them as it starts.
            BleMeter.attach(app, "PAR-Meter", spectrum);
            BleMeter.attachOther(app, "Headphones");
        } else {
            UsbMeter.attach(app, spectrum);
        }
        Host host = Host.launch();
        // Three seconds of the app's clock for the meter to initialise before the screenshot.
        host.run(3000);
        System.out.println("Screenshot: " + host.screenshot("start"));
    }
}
