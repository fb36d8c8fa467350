/*
 * Robolectric tests of the home screen's scan. Each test launches the app through Host, except one
 * that builds ScanService directly. They cover: a USB scan that survives the app going to the
 * background, whose STD tab values and chart are summed by hand; a scan started before any USB
 * instance exists; the Start button with no meter; and the circular meter's animator following its
 * window attachment. flatSpectrum gives every point one count, so the expected values are easy to
 * compute.
 */
package com.example.par.modules.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.example.par.Host;
import com.example.par.R;
import com.example.par.components.charts.SpecturmChart;
import com.example.par.components.circularmeter.CircularMeterView;
import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.main.livedata.ScanLiveData;
import com.example.par.modules.main.services.ScanService;
import com.example.par.utils.USB.USBManager;
import com.example.par.utils.cmd.Cmd;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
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
        // attach returns the meter, which keeps the commands it receives for the check below.
        UsbMeter meter = UsbMeter.attach(RuntimeEnvironment.getApplication(), flatSpectrum(20000));
        Host host = Host.launch();
        host.run(2000);
        // Two seconds of app time are enough for the app to initialise the meter over USB.
        assertEquals(Boolean.TRUE, DeviceStatus.get().getParInitialised().getValue());

        TextView scan = host.activity.findViewById(R.id.scan_btn);
        scan.performClick();
        host.run(500);
        // The button reads Pause while a scan runs and Start again once it ends.
        assertEquals("Pause", scan.getText().toString());
        // Home: the app is stopped, not closed, and the scan goes on until the user is back.
        host.controller.pause().stop();
        host.run(500);
        assertNotNull(host.service(ScanService.class));
        host.controller.restart().resume();
        host.run(8000);
        assertEquals("Start", scan.getText().toString());

        // Auto exposure, spectra, then manual exposure with the learned value.
        List<Integer> codes = new ArrayList<>();
        // Byte 5 of each recorded command is taken as its code. indexOf gives −1 for a missing
        // code, so the check fails if 0x02 is absent or if no 0x0C follows its first occurrence.
        // The list itself is the failure message.
        for (byte[] command : meter.commands()) codes.add(command[5] & 0xFF);
        int manual = codes.indexOf(0x0C);
        assertTrue(codes.toString(), codes.contains(0x02) && manual > codes.indexOf(0x02));

        // PPFD over 400-700 nm (the meter's default range): counts / 10^5 * wavelength * 0.0083579.
        double ppfd = 0;
        // With 20000 counts, each nm adds 0.2 × wl × 0.0083579. The wavelengths 401 to 700 sum to
        // 165150, giving 33030 × 0.0083579 ≈ 276.06.
        for (int wl = 401; wl <= 700; wl++) ppfd += 20000 / 1e5 * wl * 0.0083579;
        TextView ppfdValue = host.activity.findViewById(R.id.ppfd_textview_value);
        assertEquals(ppfd, Double.parseDouble(ppfdValue.getText().toString()), 0.05);
        TextView pfdR = host.activity.findViewById(R.id.pfd_r_textview_value);
        // Only checked to be positive, as its range is not summed here.
        assertTrue(Double.parseDouble(pfdR.getText().toString()) > 0);

        SpecturmChart chart = host.activity.findViewById(R.id.spectrum_chart);
        LineDataSet line = (LineDataSet) chart.getData().getDataSetByIndex(0);
        assertEquals(351, line.getEntryCount());
        // At 550 nm the plotted value is 20000 / 10^5 = 0.2, the same scaling as in the PPFD sum.
        assertEquals(0.2f, line.getEntryForXValue(550, Float.NaN).getY(), 1e-4);

        // Back pressed as the next scan's frame comes in: the STD tab's pass for it ends with its view.
        ScanLiveData.get().observeForever(new Observer<ScanLiveData.Result>() {
            boolean held = true; // the frame it holds already
            @Override
            public void onChanged(ScanLiveData.Result frame) {
                // observeForever hands over the current frame at once, so the first call is
                // skipped and only the next scan's frame triggers the teardown.
                if (held) { held = false; return; }
                // Removed first, so later frames do not finish the activity again.
                ScanLiveData.get().removeObserver(this);
                // Posted, so the activity is torn down only after this frame has been dispatched
                // to the remaining observers.
                new Handler(Looper.getMainLooper()).post(() -> {
                    host.activity.finish();
                    host.controller.pause().stop().destroy();
                });
            }
        });
        scan.performClick();
        // Nothing is asserted here; the test passes as long as the teardown during the frame
        // throws nothing.
        host.run(8000);
    }

    /** A finger down on the view at (10, 10) that ends with that action at (10, y). */
    private static void touch(View view, int action, float y) {
        // Both events share one down time, the second coming 50 ms later, so together they form a
        // single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, action, 10, y, 0));
    }

    @Test
    public void aScanStartedBeforeThereIsAUsbInstanceBeginsWhenTheMeterConnects() throws Exception {
        // The system starts the scan again with no screen open; the meter is plugged in afterwards.
        USBManager.release();
        // Built directly rather than through Host, since this test launches no activity.
        ServiceController<ScanService> service = Robolectric.buildService(ScanService.class).create().startCommand(0, 1);
        UsbMeter meter = UsbMeter.attach(RuntimeEnvironment.getApplication(), flatSpectrum(20000));
        for (int t = 0; t < 3000; t += 50) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(meter.commands().stream().anyMatch(c -> Arrays.equals(c, Cmd.CMD_GET_SPECTRUM_DATA)));
        service.destroy();
        // Released so the next test starts with no USB instance, as Host also ensures at launch.
        USBManager.release();
        shadowOf(Looper.getMainLooper()).idle(); // the statuses they post reach the app's state
    }

    @Test
    public void startWithoutAMeterShowsDeviceDisconnected() {
        Host host = Host.launch();
        host.run(1000);
        // A touch that a scrolling parent takes over, or that slides off the button, does nothing.
        TextView scan = host.activity.findViewById(R.id.scan_btn);
        touch(scan, MotionEvent.ACTION_CANCEL, 10);
        // Lifted 10 px below the button's bottom edge, outside its bounds.
        touch(scan, MotionEvent.ACTION_UP, scan.getHeight() + 10);
        host.run(100);
        assertNull(ShadowDialog.getLatestDialog());
        // Lifted inside the button, so this touch counts as a click.
        touch(scan, MotionEvent.ACTION_UP, 10);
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
        // Baseline of animators already running elsewhere, so the checks count only the meter's.
        int idle = ValueAnimator.getCurrentAnimationsCount();
        CircularMeterView meter = host.activity.findViewById(R.id.ppfd_meter_view);
        meter.startProgress(1000, true);
        host.run(100);
        assertEquals(idle + 1, ValueAnimator.getCurrentAnimationsCount());

        ViewGroup parent = (ViewGroup) meter.getParent();
        // Once detached from the window, the meter's animator is expected to stop running, and to
        // run again once re-attached.
        parent.removeView(meter);
        host.run(100);
        assertEquals(idle, ValueAnimator.getCurrentAnimationsCount());
        parent.addView(meter);
        host.run(100);
        assertEquals(idle + 1, ValueAnimator.getCurrentAnimationsCount());
    }
}
