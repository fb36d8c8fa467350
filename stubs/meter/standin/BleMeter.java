package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the light meter on Bluetooth LE (the meter is a device and is not rebuilt here),
 * for the start and the tests, through Robolectric's Bluetooth shadows. It advertises under a
 * name, accepts GATT connections with the Nordic UART service, reads the framed commands written
 * to TX and answers on RX in the packets of ../shared/meter-protocol.md: a spectrum frame from
 * its MeterSpectrum, a 10-byte acknowledgement for the exposure commands. The byte stream of the
 * packets is cut into notifications of MTU - 3 bytes. Answers and the connection are posted to
 * the main looper, as a radio delivers them later; idle the main looper to have them arrive.
 * {@link #attachOther} adds a device without the UART service.
 */
public class BleMeter {
    static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID UART_TX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID UART_RX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    static final int PAYLOAD_PER_PACKET = 200;
    private static int devices = 0;

    private final BluetoothDevice device;
    private final boolean uart;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
    private final MeterSpectrum spectrum;

    private BleMeter(Context context, String name, boolean uart, MeterSpectrum spectrum) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        this.uart = uart;
        this.spectrum = spectrum;
        device = adapter.getRemoteDevice(String.format("C0:FF:EE:00:00:%02X", ++devices));
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(name));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** A meter nearby, advertising under that name, answering with that spectrum. */
    public static BleMeter attach(Context context, String name, MeterSpectrum spectrum) {
        return new BleMeter(context, name, true, spectrum);
    }

    /** Another device nearby, advertising under that name, with a battery service and no UART. */
    public static BleMeter attachOther(Context context, String name) {
        return new BleMeter(context, name, false, null);
    }

    public String address() {
        return device.getAddress();
    }

    /** The command frames (CC 01 ... 0D 0A) received so far, unwrapped from the BLE framing. */
    public List<byte[]> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** A phone opens a GATT link: the meter offers its services and completes the connection. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        if (uart) {
            BluetoothGattService service =
                    new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            link.tx = new BluetoothGattCharacteristic(UART_TX, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            link.rx = new BluetoothGattCharacteristic(UART_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            link.rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(link.tx);
            service.addCharacteristic(link.rx);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(link.rx);
        } else {
            shadow.addDiscoverableService(
                    new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        shadow.setGattCallback(link);
        radio.post(() -> {
            if (!shadow.isClosed()) shadow.notifyConnection(address());
        });
    }

    /** Reads one write to TX: 5A 00 01 LEN_hi LEN_lo 01 <command frame> A5. */
    private void received(Link link, byte[] packet) {
        int n = packet == null ? 0 : packet.length;
        if (n < 7 || packet[0] != 0x5A || packet[n - 1] != (byte) 0xA5
                || ((packet[3] & 0xFF) << 8 | (packet[4] & 0xFF)) != n) return;
        byte[] command = Arrays.copyOfRange(packet, 6, n - 1);
        byte[] frame = spectrum.answer(command);
        if (frame == null) return;
        commands.add(command);
        byte[] stream = packets(frame);
        int chunk = link.mtu - 3;
        for (int i = 0; i < stream.length; i += chunk) {
            byte[] value = Arrays.copyOfRange(stream, i, Math.min(stream.length, i + chunk));
            radio.post(() -> link.notifyRx(value));
        }
    }

    /** The frame as packets 5A | index | last index | LEN_lo LEN_hi | 00 | payload | A5, end to end. */
    static byte[] packets(byte[] frame) {
        int count = (frame.length + PAYLOAD_PER_PACKET - 1) / PAYLOAD_PER_PACKET;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            int from = i * PAYLOAD_PER_PACKET;
            int len = Math.min(PAYLOAD_PER_PACKET, frame.length - from) + 7;
            out.write(new byte[]{0x5A, (byte) i, (byte) (count - 1), (byte) len, (byte) (len >> 8), 0x00}, 0, 6);
            out.write(frame, from, len - 7);
            out.write(0xA5);
        }
        return out.toByteArray();
    }

    /** Flags, the complete list of 128-bit service UUIDs (with UART) and the complete local name. */
    private byte[] advertisement(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        if (uart) {
            out.write(17);
            out.write(0x07);
            long[] halves = {UART_SERVICE.getLeastSignificantBits(), UART_SERVICE.getMostSignificantBits()};
            for (long half : halves) {
                for (int i = 0; i < 8; i++) out.write((int) (half >>> (8 * i)));
            }
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /**
     * One phone's GATT link: it stands between the shadow and the app's callback, so the meter
     * sees the writes to TX and the MTU; the callbacks of connection, discovery, notification
     * set-up, MTU and writes are passed on to the app unchanged.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic tx;
        BluetoothGattCharacteristic rx;
        volatile int mtu = 23;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        /** A notification on RX, as the framework delivers it. */
        void notifyRx(byte[] value) {
            // Notifications are delivered whether or not the app has written the CCCD. A BLE
            // peripheral sends them only after the client enables them there.
            if (shadowOf(gatt).isClosed() || !shadowOf(gatt).isConnected()) return;
            rx.setValue(value);
            if (Build.VERSION.SDK_INT >= 33) app.onCharacteristicChanged(gatt, rx, value);
            else app.onCharacteristicChanged(gatt, rx);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == tx && status == BluetoothGatt.GATT_SUCCESS) received(this, c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu;
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
