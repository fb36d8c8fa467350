/*
 * Exercises USB and USBManager with a meter attached through Robolectric's USB shadows: init opens
 * the port when permission is held, or once the permission intent reports a grant, and a spectrum
 * command brings a frame that SpectrumParser turns back into the meter's counts and parameters.
 * Detaching the meter closes the port. Two tests call onNewData directly to check that a frame
 * split over reads is joined and that bytes around a bad frame are skipped. The listener records
 * events and valid frames into the fields the assertions read.
 */
package com.example.par.utils.USB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.example.par.modules.main.view.HomeScanTest;
import com.example.par.utils.Parse.SpectrumParser;
import com.example.par.utils.cmd.Cmd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.MeterSpectrum;
import standin.UsbMeter;

@RunWith(RobolectricTestRunner.class)
public class USBTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A blocking queue lets the test wait for a frame with a timeout, and events is a synchronized
     * list, so either can be filled from a thread other than the test's.
     */
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final USB.Listener listener = new USB.Listener() {
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onDisconnected() { events.add("disconnected"); }
        @Override public void onNewData(byte[] data) { }
        @Override public void onValidFrame(byte[] frame, int length) { frames.add(frame); }
        @Override public void onError(Exception e) { events.add("error"); }
    };
    private MeterSpectrum spectrum;

    @Before
    public void setUp() throws Exception {
        spectrum = MeterSpectrum.read(new File("stubs/meter/spectrum.txt"));
    }

    @After
    public void tearDown() {
        // USBManager is used through static calls, so it is released after every test to keep one
        // test's port from reaching the next.
        USBManager.release();
    }

    @Test
    public void initOpensTheMeterAndASpectrumCommandBringsItsFrame() throws Exception {
        UsbMeter.attach(context, spectrum);
        USB usb = USBManager.init(context, listener);
        assertTrue(usb.isOpen());
        // Another device plugged in while the port is open leaves the port as it is.
        UsbMeter.attach(context, HomeScanTest.flatSpectrum(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected"), events);

        usb.write(Cmd.CMD_GET_SPECTRUM_DATA);
        // poll waits up to five seconds and returns null on timeout, which makes the length check
        // throw.
        byte[] frame = frames.poll(5, TimeUnit.SECONDS);
        assertEquals(1526, frame.length);
        SpectrumParser.Params params = new SpectrumParser.Params();
        // parse returns the counts and fills params in place; values[0], values[1] and values[18]
        // of the spectrum file are compared with CCT, Lux and Ra.
        assertArrayEquals(spectrum.counts, SpectrumParser.parse(frame, params));
        assertEquals(spectrum.integrationTime, params.integrationTime);
        assertEquals(spectrum.specPer, params.spec_per);
        assertEquals(spectrum.values[0], params.CCT, 0);
        assertEquals(spectrum.values[1], params.Lux, 0);
        assertEquals(spectrum.values[18], params.Ra, 0);
    }

    /** The system's USB permission dialog: it keeps the intent the app is to be answered with. */
    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        /**
         * Static because Robolectric creates the shadow instance; the test reads the intent back
         * after init asks for permission.
         */
        static PendingIntent answer;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            answer = pi;
        }
    }

    @Test
    @Config(shadows = PermissionDialog.class)
    public void grantingAccessInThePermissionDialogOpensTheMeter() throws Exception {
        UsbMeter.attach(context, spectrum);
        UsbManager manager = context.getSystemService(UsbManager.class);
        UsbDevice device = manager.getDeviceList().values().iterator().next();
        // With the app's permission revoked, init has to ask for it, which this shadow records in
        // answer without showing anything, and the port stays closed.
        shadowOf(manager).revokePermission(device, context.getPackageName());
        USB usb = USBManager.init(context, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(usb.isOpen());

        // The user grants access: the system records it and answers through the app's intent.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        // The grant is recorded in the shadow manager first, then the saved intent is sent with
        // the device and EXTRA_PERMISSION_GRANTED set to true; idling delivers it and the port
        // opens.
        PermissionDialog.answer.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(usb.isOpen());
    }

    @Test
    public void detachingTheMeterClosesThePort() {
        UsbMeter meter = UsbMeter.attach(context, spectrum);
        USB usb = USBManager.init(context, listener);
        meter.detach();
        // Idling the main looper delivers the detach, after which the port is closed and the
        // listener has had "disconnected".
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(usb.isOpen());
        assertTrue(events.contains("disconnected"));
    }

    @Test
    public void aFrameSplitAcrossReadsIsJoined() {
        // A USB built directly, without init or a device, is enough to test its frame assembly
        // through onNewData.
        USB usb = new USB(context, listener);
        byte[] frame = spectrum.frame();
        // The first 700 bytes are only part of the frame, so nothing may be reported until the
        // rest arrives.
        usb.onNewData(Arrays.copyOfRange(frame, 0, 700));
        assertTrue(frames.isEmpty());
        usb.onNewData(Arrays.copyOfRange(frame, 700, frame.length));
        assertArrayEquals(frame, frames.poll());
    }

    @Test
    public void aFrameWithAWrongChecksumIsDropped() {
        USB usb = new USB(context, listener);
        // A header whose length is too short for a frame, then a frame with a wrong checksum.
        byte[] shortHeader = {(byte) 0xCC, (byte) 0x81, 2, 0, 0, 0, 0, 0};
        byte[] bad = spectrum.frame();
        // Only the byte three from the end is changed, so the frame keeps its length while its
        // checksum no longer matches.
        bad[bad.length - 3]++;
        byte[] ack = MeterSpectrum.ack((byte) 0x0A);
        // All three pieces arrive in one read and only the ack may come out, so the parser has to
        // skip both the short header and the bad frame and find the ack after them.
        usb.onNewData(ByteBuffer.allocate(8 + bad.length + ack.length).put(shortHeader).put(bad).put(ack).array());
        assertArrayEquals(ack, frames.poll());
        assertTrue(frames.isEmpty());
    }
}
