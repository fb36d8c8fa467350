package com.example.par;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.MeterSpectrum;
import standin.UsbMeter;

/**
 * The app's start here (not a test): launches MainActivity under Robolectric with the stand-in
 * meter attached on USB and handed the spectrum of a data file, lets the app initialise the meter
 * and saves a PNG of the window. mvn -q test -Dtest=Start [-Dspectrum=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("spectrum", "stubs/meter/spectrum.txt"));
        UsbMeter.attach(RuntimeEnvironment.getApplication(), MeterSpectrum.read(data));
        Host host = Host.launch();
        host.run(3000);
        System.out.println("Screenshot: " + host.screenshot("start"));
    }
}
