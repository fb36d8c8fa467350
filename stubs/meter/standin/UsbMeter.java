package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the light meter on USB (the meter is a device and is not rebuilt here), for the
 * start and the tests: a USB device registered with Robolectric's ShadowUsbManager, with
 * permission, with one interface and a bulk IN and OUT endpoint. It reads the commands the app
 * writes and answers in the form of ../shared/meter-protocol.md: the spectrum frame of the
 * MeterSpectrum it holds at that moment for get spectrum (0x02), a 10-byte acknowledgement for the
 * exposure commands (0x0A, 0x0C); it ignores other and malformed commands.
 *
 * It has no thread of its own: the two shadows below, named in robolectric.properties, hand it
 * what the app does on its endpoints. A bulk OUT transfer gives it the command on the app's
 * writing thread, where it queues the answer; a UsbRequest queued on its IN endpoint takes queued
 * bytes on the app's reading thread, waiting until there are some, and fails once the request is
 * closed or the meter detached. Transfers on any other device behave as Robolectric's own shadows.
 */
public class UsbMeter {
    private static int devices;

    private final Context context;
    private final UsbDevice device;
    private final List<byte[]> commands = new ArrayList<>();
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    private volatile MeterSpectrum spectrum;
    private boolean attached = true;

    /** Plugs a meter in that measures the spectrum given; the system's attach broadcast goes out
     * (delivered when the main looper runs). */
    public static UsbMeter attach(Context context, MeterSpectrum spectrum) {
        UsbMeter meter = new UsbMeter(context, spectrum);
        shadowOf(meter.usbManager()).addOrUpdateUsbDevice(meter.device, true);
        meter.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        return meter;
    }

    private UsbMeter(Context context, MeterSpectrum spectrum) {
        this.context = context.getApplicationContext();
        this.spectrum = spectrum;
        UsbInterface intf = new UsbInterface(0, 0, "meter", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{
                new Endpoint(this, UsbConstants.USB_DIR_IN | 1), new Endpoint(this, UsbConstants.USB_DIR_OUT | 2)});
        UsbConfiguration configuration = new UsbConfiguration(1, "meter", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{intf});
        String name = String.format("/dev/bus/usb/001/%03d", ++devices);
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0";
            }
        };
        device = new UsbDevice.Builder(name, 0x1209, 0x0001, 0, 0, 0, "stand-in", "light meter", "1.0",
                new UsbConfiguration[]{configuration}, "0", false, false, false, false, false).build(serial);
    }

    /** What the meter measures from now on. */
    public void setSpectrum(MeterSpectrum spectrum) {
        this.spectrum = spectrum;
    }

    /** Unplugs the meter: its transfers fail and the system's detach broadcast goes out. */
    public void detach() {
        synchronized (this) {
            attached = false;
            notifyAll();
        }
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /** The commands received so far, one per bulk transfer. */
    public synchronized List<byte[]> commands() {
        return new ArrayList<>(commands);
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private synchronized int receive(byte[] command) {
        if (!attached) return -1;
        commands.add(command);
        byte[] answer = spectrum.answer(command);
        if (answer != null) {
            answers.write(answer, 0, answer.length);
            notifyAll();
        }
        return command.length;
    }

    /** Puts up to length answered bytes into buffer, waiting for some; false once closed or unplugged. */
    private synchronized boolean send(ByteBuffer buffer, int length, Request request) {
        try {
            while (answers.size() == 0 && attached && !request.closed) wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (!attached || request.closed) return false;
        byte[] all = answers.toByteArray();
        int n = Math.min(length, all.length);
        buffer.put(all, 0, n);
        answers.reset();
        answers.write(all, n, all.length - n);
        return true;
    }

    private static class Endpoint extends UsbEndpoint {
        final UsbMeter meter;

        Endpoint(UsbMeter meter, int address) {
            super(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            this.meter = meter;
        }
    }

    /** Robolectric's shadow of UsbDeviceConnection, with bulk transfers to a meter handed to it. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (!(endpoint instanceof Endpoint)) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            // Any endpoint of a meter takes the bytes as a command, its IN endpoint too, and the
            // timeout is ignored; on Android a bulk transfer on an IN endpoint reads from the
            // device instead.
            return ((Endpoint) endpoint).meter.receive(Arrays.copyOfRange(buffer, offset, offset + length));
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    /** Robolectric's shadow of UsbRequest, with a request on a meter's IN endpoint read from it. */
    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        private volatile UsbMeter meter;
        private volatile boolean closed;

        @Implementation
        @Override
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            if (endpoint instanceof Endpoint) meter = ((Endpoint) endpoint).meter;
            return super.initialize(connection, endpoint);
        }

        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer, int length) {
            // This blocks until the meter has answered and then fills the buffer; Android's queue
            // returns at once and hands the filled request back later through requestWait.
            return meter == null ? super.queue(buffer, length) : meter.send(buffer, length, this);
        }

        @Implementation
        @Override
        protected void close() {
            closed = true;
            if (meter != null) {
                synchronized (meter) {
                    meter.notifyAll();
                }
            }
            super.close();
        }
    }
}
