package com.example.par.modules.setting.contract;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.setting.utils.BLECommandSender;

import java.util.UUID;
import java.util.function.Predicate;

/**
 * 全局唯一 BLE 管理器（单例）
 *
 * Holds the one GATT link to the PAR meter over the Nordic UART service: connects, finds TX and
 * RX, enables RX notifications, writes the framed commands of BLECommandSender to TX and hands
 * every RX notification unchanged to the data listener (ScanService reassembles the packets).
 * DeviceStatus's initialised flag is set when the link is ready and cleared when it goes.
 * GATT callbacks arrive on a Binder thread, so the state is volatile and the listener is called
 * on that thread.
 */
@SuppressLint("MissingPermission")
public final class BleManager {

    private static final String TAG = "BleManager";

    /* ================= Nordic UART（与 ScanService 相同） ================= */

    private static final UUID UART_SERVICE_UUID =
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_TX_CHAR_UUID =  // 发命令 Write
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_RX_CHAR_UUID =  // 设备通知 Notify
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /** Client Characteristic Configuration descriptor, which turns notifications on. */
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** RX 通知数据回调 */
    public interface DataListener {
        void onData(byte[] data);
    }

    /**
     * Volatile so the unlocked first check in get() never sees a half-built instance.
     */
    private static volatile BleManager INSTANCE;

    private final Context context;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic txChar;
    private volatile BluetoothGattCharacteristic rxChar;
    private volatile boolean connected = false;
    private volatile boolean notifying = false;
    private volatile DataListener dataListener;

    private BleManager(Context context) {
        // The application context is kept, so the process-wide instance holds no activity.
        this.context = context.getApplicationContext();
    }

    /** The one instance for the process; it touches no Bluetooth API, so it works without an adapter. */
    public static BleManager get(Context context) {
        if (INSTANCE == null) {
            synchronized (BleManager.class) {
                if (INSTANCE == null) {
                    // Only the first caller's context is used; later callers' contexts are
                    // ignored.
                    INSTANCE = new BleManager(context);
                }
            }
        }
        return INSTANCE;
    }

    /* ================= 连接控制 ================= */

    /**
     * Connects to the device with that address. A link to the same device, open or still
     * opening, is kept; a link to another device is closed first.
     */
    public synchronized void connect(String address) {
        BluetoothGatt current = gatt;
        // Exact string compare, so the same address in other letter case counts as another device.
        if (current != null && current.getDevice().getAddress().equals(address)) {
            Log.d(TAG, "connect: already linked to " + address);
            return;
        }
        // disconnect() also clears the initialised flag if the old link had set it.
        if (current != null) disconnect();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.w(TAG, "connect: no Bluetooth adapter");
            return;
        }
        // The address must be a valid Bluetooth address; getRemoteDevice throws on an invalid one.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Log.i(TAG, "connect: " + address);
        // Assigned before any callback is matched against it; callbacks for any other
        // BluetoothGatt are ignored.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /** Closes the link; the initialised flag is cleared if this link had set it. */
    public synchronized void disconnect() {
        BluetoothGatt g = gatt;
        // Read before clearLinkState, which makes isReadyForScan false.
        boolean wasReady = isReadyForScan();
        gatt = null;  // callbacks of the closed link are ignored from here on
        clearLinkState();
        if (g != null) {
            // close() after disconnect() releases the client, so no more callbacks come from this
            // link.
            g.disconnect();
            g.close();
            Log.i(TAG, "disconnected");
        }
        if (wasReady) DeviceStatus.get().setParInitialised(false);
    }

    /** Connected, TX and RX found and RX notifications on. */
    public boolean isReadyForScan() {
        // The callbacks set these in order: connected, then TX and RX, then notifying.
        return gatt != null && connected && txChar != null && rxChar != null && notifying;
    }

    /**
     * Does nothing without a link; the result only reaches onMtuChanged, which just logs it.
     */
    public void requestMtu(int mtu) {
        BluetoothGatt g = gatt;
        if (g != null) {
            boolean ok = g.requestMtu(mtu);
            Log.d(TAG, "requestMtu " + mtu + " ok=" + ok);
        }
    }

    /**
     * Null stops delivery. A new listener gets the next notification, on the Binder thread.
     */
    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    /* ================= 发送命令 ================= */

    /** 设置自动曝光模式；false when not ready or the write did not start. */
    public boolean sendAutoExposure() {
        return send(BLECommandSender::setAutoExposureMode);
    }

    /** 请求光谱数据；false when not ready or the write did not start. */
    public boolean sendRequestSpectrum() {
        return send(BLECommandSender::requestSpectrumData);
    }

    /** Places the framed command on TX through BLECommandSender, then writes TX. */
    private boolean send(Predicate<BLECommandSender> placeCommand) {
        // Volatiles are read once, so a concurrent dropLink cannot null them between the check and
        // the write.
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic tx = txChar;
        if (!isReadyForScan() || g == null || tx == null) return false;
        // The TX write starts only if the command was placed on the characteristic.
        boolean ok = placeCommand.test(new BLECommandSender(tx)) && g.writeCharacteristic(tx);
        if (!ok) Log.w(TAG, "TX write did not start");
        return ok;
    }

    /* ================= GATT 回调 ================= */

    private void clearLinkState() {
        connected = false;
        notifying = false;
        txChar = null;
        rxChar = null;
    }

    /** Ends a link that went down or is of no use, so a later connect() starts afresh. */
    private synchronized void dropLink(BluetoothGatt g, String why) {
        // A closed or replaced link's late callbacks change nothing; synchronized with connect and
        // disconnect.
        if (g != gatt) return;
        Log.w(TAG, "link dropped: " + why);
        // Read before clearing, as in disconnect().
        boolean wasReady = isReadyForScan();
        gatt = null;
        clearLinkState();
        // close() alone ends the link whether it is still up or already down.
        g.close();
        if (wasReady) DeviceStatus.get().setParInitialised(false);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Ignores callbacks from a link that was closed or replaced.
            if (g != gatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "GATT connected, discovering services");
                connected = true;
                // If discovery does not start, the link is dropped rather than left half-open.
                if (!g.discoverServices()) dropLink(g, "service discovery did not start");
            } else {
                // Any other state or a failed status, including a plain disconnect, ends the link.
                dropLink(g, "state=" + newState + " status=" + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            BluetoothGattService service = g.getService(UART_SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                dropLink(g, "no UART service, status=" + status);
                return;
            }
            BluetoothGattCharacteristic tx = service.getCharacteristic(UART_TX_CHAR_UUID);
            BluetoothGattCharacteristic rx = service.getCharacteristic(UART_RX_CHAR_UUID);
            BluetoothGattDescriptor cccd = rx == null ? null : rx.getDescriptor(CCCD_UUID);
            // setCharacteristicNotification only enables delivery on this side; the CCCD write
            // below asks the device to send.
            if (tx == null || cccd == null || !g.setCharacteristicNotification(rx, true)) {
                dropLink(g, "UART TX/RX missing or RX cannot notify");
                return;
            }
            // Stored before the CCCD write, so both are set when onDescriptorWrite marks the link
            // ready.
            txChar = tx;
            rxChar = rx;
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!g.writeDescriptor(cccd)) dropLink(g, "CCCD write did not start");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Writes to other descriptors do not affect readiness.
            if (g != gatt || !CCCD_UUID.equals(descriptor.getUuid())) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                dropLink(g, "enabling notifications failed, status=" + status);
                return;
            }
            notifying = true;
            Log.i(TAG, "ready for scan");
            // The only place the flag is set true, and only after notifications are confirmed.
            DeviceStatus.get().setParInitialised(true);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            Log.d(TAG, "MTU " + mtu + " status=" + status);
        }

        /** Android 13+ passes the value. */
        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt g,
                                            @NonNull BluetoothGattCharacteristic characteristic,
                                            @NonNull byte[] value) {
            deliver(g, characteristic, value);
        }

        /** Before Android 13 the value is on the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            deliver(g, characteristic, characteristic.getValue());
        }

        private void deliver(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            DataListener listener = dataListener;
            // Only RX notifications of the current link reach the listener; others, or data
            // arriving while no listener is set, are dropped, not buffered.
            if (g == gatt && UART_RX_CHAR_UUID.equals(characteristic.getUuid())
                    && listener != null && value != null) {
                listener.onData(value);
            }
        }
    };
}
