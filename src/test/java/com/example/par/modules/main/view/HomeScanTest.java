package com.example.par.modules.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.par.Host;
import com.example.par.R;
import com.example.par.components.charts.SpecturmChart;
import com.example.par.components.circularmeter.CircularMeterView;
import com.example.par.modules.main.contract.SomeStatus;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MeterSpectrum;
import standin.UsbMeter;

@RunWith(RobolectricTestRunner.class)
public class HomeScanTest {

    /** A flat spectrum keeps its values through the STD tab's smoothing, so PPFD can be summed by hand. */
    public static MeterSpectrum flatSpectrum(int counts) {
        MeterSpectrum spectrum = new MeterSpectrum();
        Arrays.fill(spectrum.counts, counts);
        spectrum.specPer = 5;
        spectrum.integrationTime = 100000;
        return spectrum;
    }

    @Test
    public void startScansOverUsbAndTheStdTabShowsTheResult() {
        UsbMeter meter = UsbMeter.attach(RuntimeEnvironment.getApplication(), flatSpectrum(20000));
        Host host = Host.launch();
        host.run(2000);
        assertEquals(Boolean.TRUE, SomeStatus.get().getParInitialised().getValue());

        TextView scan = host.activity.findViewById(R.id.scan_btn);
        scan.performClick();
        host.run(500);
        assertEquals("Pause", scan.getText().toString());
        host.run(8000);
        assertEquals("Start", scan.getText().toString());

        // Auto exposure, spectra, then manual exposure with the learned value.
        List<Integer> codes = new ArrayList<>();
        for (byte[] command : meter.commands()) codes.add(command[5] & 0xFF);
        int manual = codes.indexOf(0x0C);
        assertTrue(codes.toString(), codes.contains(0x02) && manual > codes.indexOf(0x02));

        // PPFD over 400-700 nm (the meter's default range): counts / 10^5 * wavelength * 0.0083579.
        double ppfd = 0;
        for (int wl = 401; wl <= 701; wl++) ppfd += 20000 / 1e5 * wl * 0.0083579;
        TextView ppfdValue = host.activity.findViewById(R.id.ppfd_textview_value);
        assertEquals(ppfd, Double.parseDouble(ppfdValue.getText().toString()), 0.05);
        TextView pfdR = host.activity.findViewById(R.id.pfd_r_textview_value);
        assertTrue(Double.parseDouble(pfdR.getText().toString()) > 0);

        SpecturmChart chart = host.activity.findViewById(R.id.spectrum_chart);
        LineDataSet line = (LineDataSet) chart.getData().getDataSetByIndex(0);
        assertEquals(351, line.getEntryCount());
        assertEquals(0.2f, line.getEntryForXValue(550, Float.NaN).getY(), 1e-4);
    }

    @Test
    public void startWithoutAMeterShowsDeviceDisconnected() {
        Host host = Host.launch();
        host.run(1000);
        ((TextView) host.activity.findViewById(R.id.scan_btn)).performClick();
        host.run(100);

        Dialog alert = ShadowDialog.getLatestDialog();
        ViewGroup content = alert.findViewById(android.R.id.content);
        assertEquals("Device Disconnected", ((TextView) content.getChildAt(0)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theMetersLoopingProgressPausesOffItsWindow() {
        Host host = Host.launch();
        host.run(1000);
        int idle = ValueAnimator.getCurrentAnimationsCount();
        CircularMeterView meter = host.activity.findViewById(R.id.ppfd_meter_view);
        meter.startProgress(1000, true);
        host.run(100);
        assertEquals(idle + 1, ValueAnimator.getCurrentAnimationsCount());

        ViewGroup parent = (ViewGroup) meter.getParent();
        parent.removeView(meter);
        host.run(100);
        assertEquals(idle, ValueAnimator.getCurrentAnimationsCount());
        parent.addView(meter);
        host.run(100);
        assertEquals(idle + 1, ValueAnimator.getCurrentAnimationsCount());
    }
}
