/*
 * Manages one USB serial connection through the usb-serial library. System broadcasts for
 * permission, attach and detach drive open() and close(). open() takes the first detected device
 * and port, configures it and starts a background reader whose chunks go through parseFrames,
 * which rebuilds frames and reports those with a valid checksum and CRLF ending. A main-thread
 * timer alternates between the two baud rates every 3000 ms until the first valid frame locks the
 * rate. The port, connection, frame buffer and lock flag are shared between main-thread callbacks
 * and the reader thread. The constructor registers the receiver and release() unregisters it.
 */
package com.example.par.utils.USB;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * USB Serial 管理器（无 UI、无持久化）
 *
 * 职责：
 * - 管理 USB 串口设备的生命周期
 * - 处理 USB 插入 / 拔出事件
 * - 处理 USB 权限请求
 * - 管理串口连接与关闭
 * - 接收串口原始数据并回调（字节回调、帧回调）
 * - 支持波特率自动适配
 * - 对底层串口接收数据进行帧完整性与校验
 */
public class USB implements SerialInputOutputManager.Listener {

    private static final String TAG = "USB";
    /**
     * Shared by the PendingIntent built in open() and the filter in the constructor; both must
     * match for the permission result to reach usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.example.par.USB_PERMISSION";

    /** 支持的波特率列表 */
    private static final int[] SUPPORTED_BAUDRATES = { 460800, 115200 };

    /** 波特率自动检测的时间间隔 (ms) */
    private static final long BAUD_CHECK_INTERVAL_MS = 3000;

    /** 当前使用的波特率索引 */
    private int currentBaudIndex = 0;

    /** 接收缓冲区 */
    private final byte[] buffer = new byte[4096];

    /** 累积缓冲区（用于解析完整帧） */
    private final ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();

    /** 波特率检测 Handler */
    private final Handler baudCheckHandler = new Handler(Looper.getMainLooper());

    /** 是否已锁定波特率 */
    private boolean isBaudRateLocked = false;

    private final Context context;
    /**
     * Used to find drivers, check and request permission, and open the device.
     */
    private final UsbManager usbManager;

    /** 当前串口连接资源 */
    private UsbSerialPort port;
    /**
     * Set only after openDevice succeeds; together with port it decides isOpen().
     */
    private UsbDeviceConnection connection;
    /**
     * Reads from the port on the executor's single thread and calls onNewData and onRunError
     * there; it is replaced on each successful open and stopped in close().
     */
    private SerialInputOutputManager ioManager;
    private ExecutorService executor;

    /** 外部监听器 */
    private Listener listener;

    /**
     * 波特率自动检测任务
     */
    private final Runnable baudCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Once a valid frame has locked the rate, or close() has nulled the port, this returns
            // without reposting, which ends the cycle.
            if (isBaudRateLocked || port == null) return;

            // With two rates the index alternates 0, 1, 0, ..., switching from 460800 to 115200
            // and back.
            currentBaudIndex = (currentBaudIndex + 1) % SUPPORTED_BAUDRATES.length;
            int nextBaud = SUPPORTED_BAUDRATES[currentBaudIndex];

            try {
                // Bytes gathered at the previous rate are discarded so they do not mix with bytes
                // read at the new rate.
                frameBuffer.reset();
                applyBaudRate(nextBaud);
                // Reposting keeps the cycle going; if applyBaudRate throws, this line is skipped
                // and no further switch is scheduled.
                baudCheckHandler.postDelayed(this, BAUD_CHECK_INTERVAL_MS);
            } catch (IOException e) {
                Log.e(TAG, "Failed to switch baudrate", e);
            }
        }
    };

    /**
     * USB 广播接收器（权限 / 拔插）
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The system sends this back after requestPermission in open(); on a grant, open()
            // runs again and now passes the permission check.
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device =
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                    Log.d(TAG, "Permission granted for device " + device);
                    open();

                } else {
                    Log.w(TAG, "Permission denied for device " + device);
                }

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device =
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Closes only if the detached device is the one behind the open port; detaching
                // another USB device leaves the connection alone.
                if (port != null &&
                        port.getDriver().getDevice().equals(device)) {

                    Log.d(TAG, "Device detached");
                    close();
                }

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device =
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                Log.d(TAG, "Device attached: " + device);
                // Fires for any attached device; while a port is open it is kept, not opened again.
                if (!isOpen()) open(); // 自动尝试连接
            }
        }
    };

    /** USB 事件监听器 */
    public interface Listener {

        /** 串口成功打开 */
        void onConnected();

        /** 串口已关闭 */
        void onDisconnected();

        /**
         * 接收到原始数据
         * @param data 收到的 byte[]
         */
        void onNewData(byte[] data);

        /**
         * 接收到一帧校验通过的完整数据
         * @param frame 完整帧（拷贝）
         * @param length 帧长度
         */
        void onValidFrame(byte[] frame, int length);

        /** IO / 打开 / 读写异常 */
        void onError(Exception e);
    }

    /**
     * 构造函数
     *
     * @param context         调用方 Context（用于注册广播 / PendingIntent）
     * @param listener        数据监听器
     */
    public USB(Context context, Listener listener) {
        // Keeps the application context so this long-lived object does not hold on to an Activity.
        // The receiver is registered on it too, the context release() unregisters it from.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.usbManager = (UsbManager)
                context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        // Registered as not exported, so other apps cannot send these actions to this receiver.
        ContextCompat.registerReceiver(
                this.context,
                usbReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    /** byte[] 转十六进制字符串（调试用） */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits plus a space, e.g. {0x0A, (byte)0xFF}
            // gives "0A FF" after trim drops the last space; an empty array gives "".
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /** USB 串口是否已经打开 */
    public boolean isOpen() {
        // Both must be set: open() assigns port before checking openDevice, so a null connection
        // still counts as closed.
        return port != null && connection != null;
    }

    /**
     * 打开 USB 串口
     * - 自动查找 CDC / FTDI 等设备
     * - 如无权限则请求权限
     * - 配置波特率 / 数据位 / 校验位
     */
    public void open() {
        UsbSerialProber prober =
                UsbSerialProber.getDefaultProber();

        List<UsbSerialDriver> drivers =
                prober.findAllDrivers(usbManager);

        if (drivers.isEmpty()) {
            Log.w(TAG, "No USB device found");
            return;
        }

        // Only the first detected driver and its first port are used; any other serial devices
        // attached are ignored.
        UsbSerialDriver driver = drivers.get(0);
        UsbDevice device = driver.getDevice();

        if (!usbManager.hasPermission(device)) {
            // The permission result arrives later as ACTION_USB_PERMISSION in usbReceiver, which
            // calls open() again. The intent is mutable, so the system can add the granted extra,
            // and names this package, as a mutable intent must.
            PendingIntent permissionIntent =
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                            PendingIntent.FLAG_MUTABLE
                    );
            usbManager.requestPermission(device, permissionIntent);
            return;
        }

        try {
            port = driver.getPorts().get(0);
            // If openDevice returns null, port stays assigned but connection is null, so isOpen()
            // is false and the next attach event or poll tries again.
            connection = usbManager.openDevice(device);

            if (connection == null) {
                Log.e(TAG, "Failed to open device");
                return;
            }

            port.open(connection);
            // Each successful open restarts detection from 460800 with the lock cleared, since a
            // newly attached device may use the other rate.
            currentBaudIndex = 0;
            isBaudRateLocked = false;

            applyBaudRate(SUPPORTED_BAUDRATES[currentBaudIndex]);
            // The first switch to the next rate happens 3000 ms after open unless a valid frame
            // arrives first.
            startBaudRateCheck();

            ioManager = new SerialInputOutputManager(port, this);
            executor = Executors.newSingleThreadExecutor();
            // The read loop runs on this single thread, so onNewData and onRunError are called
            // there, not on the main thread.
            executor.submit(ioManager);

            if (listener != null) listener.onConnected();

        } catch (Exception e) {
            // Failures in port open, setParameters or starting the reader are reported here
            // instead of being thrown.
            if (listener != null) listener.onError(e);
        }
    }

    /**
     * 关闭 USB 串口并释放相关资源
     */
    public void close() {
        // Stops baud switching first so the timer does not call setParameters on a port that is
        // being closed.
        stopBaudRateCheck();
        try {
            // The reader is stopped before the port and connection are closed; shutdownNow
            // interrupts the executor's thread.
            if (ioManager != null) ioManager.stop();
            if (executor != null) executor.shutdownNow();
            if (port != null) port.close();
            if (connection != null) connection.close();
            if (listener != null) listener.onDisconnected();
        } catch (IOException e) {
            if (listener != null) listener.onError(e);
        }
        // These fields are nulled even when a close step threw, so isOpen() turns false and an
        // attach event or poll can reopen.
        port = null;
        connection = null;
    }

    /**
     * 释放所有系统资源（注销广播接收器）
     */
    public void release() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, e.g. on a second release(); that case is ignored.
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {}
    }

    private void applyBaudRate(int baudRate) throws IOException {
        // No-op without an open port.
        if (port == null) return;
        Log.d(TAG, "Trying baudrate: " + baudRate);
        // The serial format stays fixed at 8 data bits, 1 stop bit and even parity; only the rate
        // changes between attempts.
        port.setParameters(
                baudRate,
                UsbSerialPort.DATABITS_8,
                UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_EVEN
        );
    }

    private void startBaudRateCheck() {
        // Removing any pending run first keeps at most one scheduled check, even when open() runs
        // again.
        stopBaudRateCheck();
        baudCheckHandler.postDelayed(
                baudCheckRunnable,
                BAUD_CHECK_INTERVAL_MS
        );
    }

    private void stopBaudRateCheck() {
        baudCheckHandler.removeCallbacks(baudCheckRunnable);
    }

    /**
     * 向串口写入数据
     *
     * @param data 待发送的字节数组
     */
    public void write(byte[] data) {
        try {
            if (port != null) {
                // Blocks up to 1000 ms; with no port the data is dropped without an error.
                port.write(data, 1000);
            }
        } catch (IOException e) {
            if (listener != null) listener.onError(e);
        }
    }

    /**
     * 设置 / 替换 数据监听器
     */
    public void setListener(Listener listener) {
        // The new listener receives later callbacks from both the reader thread and the main
        // thread.
        this.listener = listener;
    }

    /**
     * USB 堆积数据回调
     *
     * @param data    收到的数据（不拷贝）
     */
    @Override
    public void onNewData(byte[] data) {
        // Parsing comes first, so onValidFrame for frames completed by this chunk fires before
        // onNewData passes on the same bytes.
        parseFrames(data);
        if (listener != null) listener.onNewData(data);
    }

    /**
     * 串口运行异常
     */
    @Override
    public void onRunError(Exception e) {
        if (listener != null) listener.onError(e);
    }

    /**
     * Runs on the reader thread: it appends the chunk to frameBuffer, scans the whole buffer for
     * frames and keeps only the bytes after the last consumed position.
     */
    private void parseFrames(byte[] incoming) {
        try {
            frameBuffer.write(incoming);
            byte[] data = frameBuffer.toByteArray();

            int offset = 0;

            // At least 8 bytes are needed, the size of the smallest frame; fewer stay buffered for
            // the next chunk.
            while (data.length - offset >= 8) {
                // 检查帧头
                if (data[offset] != (byte)0xCC ||
                        data[offset + 1] != (byte)0x81) {
                    // Bytes before a CC 81 header are discarded one at a time until a header lines
                    // up.
                    offset++;
                    continue;
                }

                // 帧长度（小端，24 位）
                int length =
                        ((data[offset + 4] & 0xFF) << 16) |
                                ((data[offset + 3] & 0xFF) << 8) |
                                (data[offset + 2] & 0xFF);

                // A length under 8 cannot hold the header, length, checksum and CRLF.
                if (length < 8) {
                    // 长度无效，跳过该字节
                    offset++;
                    continue;
                }

                // The length counts the whole frame from the header byte, e.g. bytes CC 81 10 00
                // 00 give 0x000010 = 16; if fewer are buffered, scanning stops and they wait for
                // more data.
                if (data.length - offset < length) {
                    // 包不完整
                    break;
                }

                // Offset moves past the frame before validation, so a bad frame is dropped whole
                // rather than rescanned byte by byte; the copy is what onValidFrame receives.
                byte[] frame = Arrays.copyOfRange(data, offset, offset + length);
                offset += length;

                // checksum
                byte checksum = frame[frame.length - 3];
                // The checksum is the byte-wrapped sum of every byte before it, header included,
                // e.g. bytes summing to 0x1F4 need a checksum of 0xF4.
                byte calc = 0;
                for (int i = 0; i < frame.length - 3; i++) {
                    calc += frame[i];
                }

                boolean checksumOk = (checksum == calc);

                // 帧尾 \r\n
                boolean correctEnding = false;
                if (frame[frame.length - 2] == 0x0D &&
                        frame[frame.length - 1] == 0x0A) {
                    correctEnding = true;
                }

                if (checksumOk && correctEnding) {
                    // 第一次收到包时锁定波特率
                    if (!isBaudRateLocked) {
                        // Locking also stops the rate timer, so the rate that produced the first
                        // good frame is kept until the next open().
                        isBaudRateLocked = true;
                        stopBaudRateCheck();
                        Log.i(TAG, "Baudrate locked at: " +
                                SUPPORTED_BAUDRATES[currentBaudIndex]);
                    }
                    if (listener != null) {
                        // length equals frame.length here, since the frame was copied using that
                        // length.
                        listener.onValidFrame(frame, length);
                    }
                }
                else {
                    if (listener != null) {
                        Log.w(TAG, "Invalid frame, dropped: " + bytesToHex(frame));
                    }
                }
            }

            // 更新缓存（剩余）
            frameBuffer.reset();
            // Whatever follows offset, either a partial frame or fewer than 8 bytes, stays
            // buffered for the next chunk; consumed and skipped bytes are removed.
            frameBuffer.write(data, offset, data.length - offset);

        } catch (Exception e) {
            // Reported through onError on the reader thread.
            if (listener != null) listener.onError(e);
        }
    }
}
