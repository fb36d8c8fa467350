/*
 * Runs spectrum scans in a foreground service, asking the meter for frames over USB or BLE from
 * one handler thread. sendRunnable sends each request: auto exposure first, then spectrum reads,
 * and over USB a one-time switch to manual exposure at 90% of the learned value. Answers reach
 * onValidFrame straight from the USB listener, or after BLE notify bytes are joined into packets
 * and packets into a frame. onValidFrame checks, parses, averages, saves in auto mode, broadcasts
 * and schedules the next request, and timeoutRunnable retries an unanswered one. A time, deadline
 * or count limit posts the average and stops the service.
 */
package com.example.par.modules.main.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.par.R;
import com.example.par.modules.automode.contract.AutoModePreferences;
import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.main.contract.ScanStatus;
import com.example.par.modules.main.livedata.ScanLiveData;
import com.example.par.modules.main.view.StandardTabFragment;
import com.example.par.modules.setting.contract.BleManager;
import com.example.par.modules.setting.utils.BLECommandSender;
import com.example.par.utils.Parse.SpectrumParser;
import com.example.par.utils.USB.USB;
import com.example.par.utils.USB.USBManager;
import com.example.par.utils.algo.Xpar_Algo;
import com.example.par.utils.cmd.Cmd;
import com.example.par.utils.saveformat.SaveFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the USB listener itself: onCreate hands this service to USBManager, so connect,
 * disconnect, frame and error callbacks all land in the overrides below.
 */
public class ScanService extends Service implements USB.Listener  {
    public static final UUID UART_SERVICE_UUID   =
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");

    private static final String TAG = "ScanService";
    /**
     * Request interval in milliseconds used when the caller passes none (interval 0 or less); USB
     * frames and USB timeouts reschedule with currentInterval, which starts from this.
     */
    private static final long DEFAULT_INTERVAL = 600L;
    /**
     * Public and mutable, so other code can change it; checkAndFinishCycleIfNeeded ends a run
     * without a count once this many seconds have passed since startSpectrumLoop, so 5 gives 5000
     * ms.
     */
    public static int cycletime = 5;//光谱循环持续时间（秒）

    /**
     * Intent extra keys read by onStartCommand: interval and duration are longs in milliseconds,
     * count is an int, and source is the name of a DeviceStatus.SourceType constant.
     */
    public static final String EXTRA_INTERVAL = "extra_interval";

    public static final String EXTRA_SOURCE = "extra_source";

    /**
     * Set from each parsed frame's integrationTime; the value at the third USB auto frame is the
     * base for manualExposureUs.
     */
    private int exposureTime = 0;//曝光时间
    private int cycleCount = 0;          // 光谱指令发送次数计数
    private long cycleStartTimeMs = 0;  // 光谱循环开始时间（用于时间限制）
    /**
     * Turns true only after the manual mode, the exposure value and the first manual spectrum
     * request have all been sent; until then sendRunnable keeps running the setup steps.
     */
    private boolean manualConfigured = false;

    /**
     * Set in startSpectrumLoop; only while it is true does the elapsed-time limit in
     * checkAndFinishCycleIfNeeded apply.
     */
    private boolean isCycle = true;
    /**
     * Stays true until the first spectrum request after auto exposure has gone out; start, stop,
     * destroy and a BLE cycle end set it again, so the next run resends auto exposure.
     */
    private boolean isFirstScan = true;
    private BluetoothDevice bleDevice;
    private BluetoothAdapter bluetoothAdapter;

    // BLE Notify 原始数据调试目录与文件
    private File bleDebugDir;
    private File bleDebugFile;

    // 调试用：如果是 USB 模式，追加写原始数据
    private File usbDebugFile;


    // 本次光谱循环内成功解析的有效帧计数
    private final AtomicInteger validSpectrumCount = new AtomicInteger(0);

    /**
     * Broadcast after each parsed spectrum frame, limited to this app's package, with extras
     * current_count and save_success.
     */
    public static final String ACTION_SCAN_UPDATE = "com.example.par.ACTION_SCAN_UPDATE";
    public static final String EXTRA_COUNT = "extra_count";
    public static final String EXTRA_PROJECT = "extra_project";
    public static final String EXTRA_DURATION = "extra_duration";
    public static final String EXTRA_BLE_DEVICE_ADDRESS = "ble_device_address";

    public static final UUID UART_TX_CHAR_UUID =  // 发命令 Write
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    public static final UUID UART_RX_CHAR_UUID =  // 设备通知 Notify
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");


    /**
     * Limits packet indexes to 0..15 and the packets per frame to 16; packetReceived holds one
     * flag per index.
     */
    private static final int MAX_PACKET_COUNT = 16;

    // ---------- BLE 发送节流 ----------
    private long bleTimeoutMs = 2000L; // BLE 当前帧超时（期望 PAR 在 2 秒发回多个分包）

    /**
     * Runs on handlerThread; requests, delays and timeouts are all posted here and run in order on
     * that one thread.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private USB usb;

    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic uartTxCharacteristic;
    private BluetoothGattCharacteristic uartRxCharacteristic;

    private BLECommandSender commandSender;

    // 包结构：HEADER + PACKET_INDEX(2) + TOTAL_LEN(2) + SERVICE_TYPE + PAYLOAD... + TAIL
    private static final byte PACKET_HEADER = (byte) 0x5A;
    private static final byte PACKET_TAIL   = (byte) 0xA5;

    /**
     * As parsed below: byte 0 header, byte 1 packet index, byte 2 index of the last packet, bytes
     * 3 and 4 the packet's total length low byte first, byte 5 service type, then payload and one
     * tail byte.
     */
    private static final int PROTO_HEADER_LEN      = 1;   // HEADER
    private static final int PROTO_TOTAL_LEN_FIELD = 2;   // TOTAL_LEN
    private static final int PROTO_SERVICE_LEN     = 1;   // SERVICE_TYPE
    private static final int PROTO_PACKET_INDEX_LEN = 2;   // PACKET_INDEX + 最后一包序号
    private static final int PROTO_TAIL_LEN        = 1;   // TAIL

    private static final int PROTO_META_LEN =
            PROTO_HEADER_LEN + PROTO_TOTAL_LEN_FIELD +
                    PROTO_SERVICE_LEN + PROTO_PACKET_INDEX_LEN +
                    PROTO_TAIL_LEN; // = 7

    /**
     * A full packet is 207 bytes, so it carries at most 200 payload bytes, and packet n lands at
     * offset n*200 in spectrumBuffer.
     */
    private static final int PROTO_PACKET_LEN         = 207;
    private static final int PROTO_PAYLOAD_PER_PACKET = PROTO_PACKET_LEN - PROTO_META_LEN; // 200

    /**
     * One spectrum frame takes eight packets: seven full ones (1400 bytes) and a last one with 126
     * payload bytes, whose total length is 133.
     */
    private static final int SPECTRUM_DATA_LEN        = 1526;

    // 业务一帧光谱拼包缓存总长度
    private static final int TOTAL_DATA_LEN           = 1600;

    // 当前累计的 BLE 数据包
    private final byte[] packetBuffer = new byte[2048];
    /**
     * Byte reader state: packetStarted after a header byte, packetBufferIndex counts bytes stored
     * so far, and expectedPacketLen holds the length field or -1 until five bytes are in.
     */
    private int packetBufferIndex = 0;
    private boolean packetStarted = false;
    private int expectedPacketLen = -1;
    // 光谱分包缓存
    private final byte[] spectrumBuffer = new byte[TOTAL_DATA_LEN];
    /**
     * Marks which packet indexes have filled spectrumBuffer; packetsReceived counts distinct
     * indexes, so a repeated packet overwrites its bytes but is counted once.
     */
    private final boolean[] packetReceived = new boolean[MAX_PACKET_COUNT];
    private int packetsReceived = 0;
    /**
     * Running sums of the frames counted for this cycle's average; null until the first counted
     * frame, whose own objects then become the sums.
     */
    private SpectrumParser.Params cycleSumParams = null;
    private int[] cycleSumSpectrum = null;
    private int cycleFrameCount = 0;
    /**
     * startSpectrumLoop sets this to 3, so the first three valid spectrum frames of a run are
     * parsed and saved but left out of the average.
     */
    private int framesToSkipInCycle = 0;
    private int bleWriteStep = 0;
    /* ====== 自动曝光相关变量 ====== */
    private boolean inAutoExposure = true;   // 是否还在自动曝光阶段
    private int manualExposureUs = 0;        // 从自动曝光学到的积分时间（微秒）
    private int autoFrameCount = 0;          // 已经在自动模式下收到多少帧
    /**
     * Chooses the transport for requests and delays; set from EXTRA_SOURCE, the BLE readiness
     * check or onConnected, and kept between starts.
     */
    private DeviceStatus.SourceType currentSource;
    /**
     * scanning gates every queued runnable; waitingResponse is set when a request goes out and
     * cleared by a frame, a timeout, an error or a stop.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(false);
    private final AtomicBoolean waitingResponse = new AtomicBoolean(false);
    /**
     * Number of the next FileN.txt; taken and advanced on each save attempt.
     */
    private final AtomicInteger fileIndex = new AtomicInteger(1);

    /**
     * remainingCount -1 means no count limit, and stopAt -1 means no deadline.
     */
    private long currentInterval = DEFAULT_INTERVAL;
    private int remainingCount = -1;
    private long stopAt = -1L;
    private String projectName = null;
    /**
     * The last requested start arguments, kept so onConnected can start the loop if onStartCommand
     * could not.
     */
    private long pendingInterval = -1;
    private long pendingDuration = -1;
    private int pendingCount = -1;
    private boolean pendingStartRequested = false;
    /**
     * Saved frames so far; in auto mode it starts from the stored progress and is written back
     * after each save.
     */
    private int completedCount = 0;

    // 指令发送延时
    private long cmdDelay = 1000L;
    /**
     * cmdDelay spaces the USB command steps and sets the USB timeout (cmdDelay + 300 ms);
     * bleCmdInterval spaces BLE requests and is the BLE delay before the next frame.
     */
    private long bleCmdInterval = 1000L;
    /**
     * Wires both inputs before any start: BLE notify bytes go through the packet reader, and
     * USBManager gets this service as its listener. It also starts the handler thread that every
     * later post relies on.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // ======== 板子连接成功后，马上监听 NOTIFY ========
        BleManager.get(this)
                .setDataListener(bytes -> {
                    // The reader keeps its state between calls, so a packet split across several
                    // notifications is still joined.
                    appendBleNotifyToFile(bytes);   // 追加写备份
                    for (byte b : bytes) {
                        processIncomingByte(b);  // 拼包处理
                    }
                });
        Log.d(TAG, "Service created");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Created here, before onStartCommand can run, because every start and request is posted
        // to this thread.
        handlerThread = new HandlerThread("ScanThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        usb = USBManager.get();
        // 初始化 BLE 调试文件目录
        try {
            // An exception leaves bleDebugDir null, and startSpectrumLoop then sets no debug file.
            File baseDir = Environment.getExternalStorageDirectory(); // /sdcard
            bleDebugDir = new File(baseDir, "PAR/data");

            if (!bleDebugDir.exists()) {
                boolean ok = bleDebugDir.mkdirs();
                Log.d(TAG, "BLE debug dir create " + ok + " : " + bleDebugDir.getAbsolutePath());
            } else {
                Log.d(TAG, "BLE debug dir: " + bleDebugDir.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Init BLE debug dir error", e);
        }
        Log.i(TAG,"USBINSTANCE" + usb);
        // Makes the USB instance if no screen has made one yet, so onConnected still hears the
        // meter connect.
        USBManager.init(this, this);
        USBManager.setListener(this);
        ScanStatus.set(false);
    }

    /**
     * Decides the source and run settings, then starts the loop at once or leaves a pending start
     * for onConnected. A null intent, as after a sticky restart, leaves interval, duration and
     * count at -1 and project null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 进入前台，保证不被系统杀
        startForeground(1, buildNotification());
        // Each start command begins with auto exposure again.
        isFirstScan = true;
        long interval = (intent != null) ? intent.getLongExtra(EXTRA_INTERVAL, -1) : -1;
        long duration = (intent != null) ? intent.getLongExtra(EXTRA_DURATION, -1) : -1;
        int count     = (intent != null) ? intent.getIntExtra(EXTRA_COUNT, -1) : -1;
        String project = (intent != null) ? intent.getStringExtra(EXTRA_PROJECT) : null;

        // 1) 解析来源
        if (intent != null) {
            String src = intent.getStringExtra(EXTRA_SOURCE);
            if (src != null) {
                try {
                    // An unknown name is logged and leaves currentSource as it was.
                    currentSource = DeviceStatus.SourceType.valueOf(src);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid EXTRA_SOURCE: " + src);
                }
            }
        }

        // 2) 再次根据当前 BLE 状态修正 source（防止启动时 BLE 还没 ready）
        BleManager ble = BleManager.get(this);
        // With no source given, BLE wins only if it is ready for scanning; a requested BLE source
        // that is not ready falls back to USB.
        if (currentSource == null) {
            if (ble.isReadyForScan()) {
                currentSource = DeviceStatus.SourceType.BLE;
            } else {
                currentSource = DeviceStatus.SourceType.USB;
            }
        } else if (currentSource == DeviceStatus.SourceType.BLE && !ble.isReadyForScan()) {
            Log.w(TAG, "BLE requested but not ready, fallback to USB");
            currentSource = DeviceStatus.SourceType.USB;
        }

        // 自动模式：读取保存的参数
        if (AutoModePreferences.isAutoModeEnabled(this)) {
            if (interval <= 0) {
                // The saved interval is in minutes: a stored 5 gives 300000 ms.
                interval = AutoModePreferences.getSavedInterval(this) * 60000L;
            }
            if (count < 0) {
                count = AutoModePreferences.getSavedCount(this);
            }
            if (project == null) {
                project = AutoModePreferences.getSavedProject(this);
            }
            // Progress is restored only in auto mode; otherwise completedCount keeps its value
            // until startSpectrumLoop decides.
            completedCount = AutoModePreferences.getSavedProgress(this);
        }
        if (project != null) this.projectName = project;

        // Stored before starting so that onConnected can later start with the same values.
        pendingInterval = interval;
        pendingDuration = duration;
        pendingCount = count;
        pendingStartRequested = true;

        // 3) 根据来源决定是否现在就启动循环
        if (currentSource == DeviceStatus.SourceType.BLE) {
            if (ble.isReadyForScan()) {
                // BLE 已经 READY
                startSpectrumLoop(pendingInterval, pendingDuration, pendingCount);
                pendingStartRequested = false;
            } else {
                Log.d(TAG, "BLE not ready yet, wait for GATT callbacks to start loop");
            }
        } else {
            // usb is what USBManager.get() returned in onCreate or onConnected; any non-null
            // instance starts the loop, even before the meter reports connected.
            if (usb != null) {
                startSpectrumLoop(pendingInterval, pendingDuration, pendingCount);
                pendingStartRequested = false;
            } else {
                Log.d(TAG, "USB not ready yet, wait for onConnected to start loop");
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed and call this
        // again with a null intent.
        return START_STICKY;
    }
    // 发送光谱数据指令（首次先发自动曝光指令）
    private final Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // A stop between posting and running makes this a no-op; stopSpectrumLoop also removes
            // queued copies.
            if (!scanning.get()) return;

            // ===== BLE 模式 =====
            if (currentSource == DeviceStatus.SourceType.BLE) {
                Log.d(TAG, "sendRunnable: Requesting data via BLE in Service (spectrum only)...");

                BleManager ble = BleManager.get(ScanService.this);

                // BLE not ready: try again after cmdDelay without setting waitingResponse.
                if (!ble.isReadyForScan()) {
                    Log.w(TAG, "BLE not ready in sendRunnable");
                    handler.postDelayed(sendRunnable, cmdDelay);
                    return;
                }

                try {
                    // Set before the writes; timeoutRunnable only retries while this is still
                    // true.
                    waitingResponse.set(true);
                    Log.i(TAG, "BLE come in");
                    Log.i(TAG,"FirstScanStatus:" + isFirstScan);
                    if(isFirstScan){
                        // A fresh run: reset the request counter, send auto exposure, and request
                        // the first spectrum bleCmdInterval (1000 ms) later. The auto exposure
                        // result is only logged; the spectrum request follows either way.
                        cycleCount = 0;
                        // 发送自动曝光
                        boolean autoExposureResult = ble.sendAutoExposure();
                        Log.d(TAG, "BLE: Sent CMD_SET_AUTO_EXPOSURE_MODE (first scan), ok=" + autoExposureResult);

                        // 延迟 1 秒后发送光谱数据
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!scanning.get()) return;

                                BleManager ble2 = BleManager.get(ScanService.this);

                                // If BLE drops here, the first scan is tried again, as in sendRunnable.
                                if (!ble2.isReadyForScan()) {
                                    Log.w(TAG, "BLE not ready in delayed first spectrum write");
                                    waitingResponse.set(false);
                                    handler.postDelayed(sendRunnable, cmdDelay);
                                    return;
                                }

                                boolean ok2 = ble2.sendRequestSpectrum();
                                if (ok2) {
                                    // Only a successful first request clears isFirstScan, so after
                                    // a failed one the retry repeats the auto exposure step.
                                    cycleCount++;
                                    isFirstScan = false;   // 第一次光谱指令已经发过
                                    // 超时时间用 bleTimeoutMs
                                    handler.postDelayed(timeoutRunnable, bleTimeoutMs);
                                    Log.d(TAG, "BLE: Sent CMD_GET_SPECTRUM_DATA (first after auto exposure)");
                                } else {
                                    Log.w(TAG, "BLE: sendRequestSpectrum() returned false (first frame)");
                                    waitingResponse.set(false);
                                    if (scanning.get()) {
                                        handler.postDelayed(sendRunnable, bleCmdInterval);
                                    }
                                }
                            }
                        }, bleCmdInterval);
                    } else {
                        // Later requests are one spectrum read each, timed out after bleTimeoutMs
                        // (2000 ms); a failed write retries after that same 2000 ms.
                        boolean ok = ble.sendRequestSpectrum();
                        if (ok) {
                            // 每成功发出一条光谱查询指令，发送计数 +1
                            cycleCount += 1;
                            handler.postDelayed(timeoutRunnable, bleTimeoutMs);
                            Log.d(TAG, "BLE: Sent CMD_GET_SPECTRUM_DATA (continuous)");
                        } else {
                            Log.w(TAG, "BLE: sendRequestSpectrum() returned false in sendRunnable");
                            waitingResponse.set(false);
                            if (scanning.get()) {
                                handler.postDelayed(sendRunnable, bleTimeoutMs); // 读写失败时按 bleTimeoutMs 延迟重试
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception clears the wait flag and retries after cmdDelay while
                    // scanning.
                    Log.e(TAG, "sendRunnable BLE error", e);
                    waitingResponse.set(false);
                    if (scanning.get()) {
                        handler.postDelayed(sendRunnable, cmdDelay);
                    }
                }

                // ===== USB 模式 =====
            } else {
                // USB runs in three stages: auto exposure frames, a one-time switch to manual
                // exposure with the learned value, then plain spectrum reads.
                if (usb != null) {
                    try{
                        // inAutoExposure turns false in onValidFrame after the third USB auto
                        // frame.
                        if (inAutoExposure && currentSource == DeviceStatus.SourceType.USB) {
                            if(isFirstScan) {
                                // First USB request: auto exposure mode, then one spectrum read
                                // cmdDelay (1000 ms) later. sendCommand drops a command while
                                // waitingResponse is set, so that read goes out only if the mode
                                // command's wait has ended by then; cycleCount and isFirstScan
                                // change either way.
                                cycleCount = 0;
                                sendCommand(Cmd.CMD_SET_AUTO_EXPOSURE_MODE);
                                // 2. 延迟 1 秒，发“获取光谱”指令
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!scanning.get() || usb == null) return;

                                        sendCommand(Cmd.CMD_GET_SPECTRUM_DATA);
                                        // 既然自动曝光期间也发过一条光谱指令，就记一次
                                        cycleCount += 1;
                                        // 第一轮只触发这 1 次，从下一轮开始按正常逻辑
                                        isFirstScan = false;
                                        Log.i(TAG, "First frame in auto exposure mode");
                                    }
                                }, cmdDelay);
                            }else{
                            // ============ 第一阶段：自动曝光 ============
                            // 3. 正常读取一帧光谱数据
                            sendCommand(Cmd.CMD_GET_SPECTRUM_DATA);
                            cycleCount += 1;
                            Log.i(TAG, "Next auto-exposure frame requested");}

                        } else {
                            // ============ 第二阶段：手动曝光 ============
                            // 第一次进入手动曝光前，先把自动曝光得到的 manualExposureUs 写进去。
                            if (!manualConfigured) {
                                // No learned value yet: request another frame instead, whose
                                // answer goes back through onValidFrame and posts this runnable
                                // again.
                                if (manualExposureUs <= 0) {
                                    Log.w(TAG, "manualExposureUs not ready yet, request another spectrum");
                                    // 还没算好就多拿一帧光谱，等有值了再切手动
                                    sendCommand(Cmd.CMD_GET_SPECTRUM_DATA);
                                    return;
                                }

                                // 2.1 切到手动曝光模式
                                sendCommand(Cmd.CMD_SET_MANUAL_EXPOSURE_MODE);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!scanning.get() || usb == null) return;
                                        // 关键：这一步会真实写到 PAR 里！
                                        Log.i("ExposureTime",manualExposureUs + " (manual) from auto=" + exposureTime);
                                        // The mode command's answer is waited for no longer, so the
                                        // value is written even when that answer is late.
                                        waitingResponse.set(false);
                                        sendCommand(Cmd.setExposureValue(manualExposureUs));
                                        // 再延迟一小会儿，发一条光谱获取指令
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!scanning.get() || usb == null) return;
                                                sendCommand(Cmd.CMD_GET_SPECTRUM_DATA);
                                                cycleCount += 1;
                                                manualConfigured = true;
                                                Log.i(TAG, "First frame in manual exposure mode");
                                            }
                                        }, cmdDelay);
                                    }
                                }, cmdDelay);

                                // 手动参数配置及首帧请求由上面的延时任务完成
                                return;
                            }

                            // ============ 第三阶段：手动曝光循环采集 ============
                            // 手动参数已经配好了，从现在开始每次进来就发一条“获取光谱”
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted rather than sent directly, so the scanning and usb
                                    // checks run again when it executes.
                                    if (!scanning.get() || usb == null) return;
                                    sendCommand(Cmd.CMD_GET_SPECTRUM_DATA);
                                    cycleCount += 1;
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A failed USB write only clears the wait flag and logs; no retry is
                        // posted from here.
                        Log.e(TAG, "Error when sending USB command", e);
                        waitingResponse.set(false);
                    }
                } else {
                    // With no USB instance, keep polling every cmdDelay while scanning.
                    Log.w(TAG, "USB is null, maybe waiting for BLE to become ready. Will retry...");
                    if (scanning.get()) {
                        handler.postDelayed(sendRunnable, cmdDelay);
                    }
                }
            }
        }
    };

    // 超时检测
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only while the request is still unanswered; an answer clears waitingResponse,
            // and onValidFrame also removes this runnable.
            if (waitingResponse.get() ) {
                Log.w(TAG, "Frame timeout, sending next frame...");
                waitingResponse.set(false);
                // Packets of the unanswered frame must not complete a later one.
                resetSpectrumAssemble();
                if (scanning.get()) {
                    // BLE retries after bleCmdInterval (1000 ms), USB after currentInterval (600
                    // ms by default).
                    long delay = (currentSource == DeviceStatus.SourceType.BLE) ? bleCmdInterval : currentInterval;
                    handler.postDelayed(sendRunnable, delay);
                }
            }
        }
    };
    /**
     * The single path for USB writes, allowing one command in flight. A command sent while
     * waitingResponse is set is dropped, not queued. Each sent command replaces any pending
     * timeout with a new one 1300 ms out (cmdDelay 1000 plus 300).
     */
    private void sendCommand(byte[] cmd) {
        if (!scanning.get() || usb == null) return;
        if (waitingResponse.get()) {
            Log.w(TAG, "Skip command, still waiting response");
            return;
        }
        waitingResponse.set(true);
        usb.write(cmd);

        handler.removeCallbacks(timeoutRunnable);
        // 命令发出后稍微等一会儿，超时时间可以略长于 cmdDelay
        handler.postDelayed(timeoutRunnable, cmdDelay + 300L);
    }

    /**
     * 500 bytes is more than the 207-byte packet length.
     */
    private void requestBleMtu() {
        BleManager ble = BleManager.get(this);
        // 请求 MTU 500
        ble.requestMtu(500);
    }

    /**
     * Cuts the BLE notify stream into protocol packets. Bytes before a 0x5A header are dropped;
     * after five bytes the length field fixes the packet size, and at that size the packet is
     * passed on if its last byte is the 0xA5 tail. Example: bytes 5A 07 07 85 00 give length
     * 0x0085 = 133.
     */
    private void processIncomingByte(byte b) {
        if (!packetStarted) {
            // ===== 尚未开始：只等包头 0x5A('Z') =====
            if (b == PACKET_HEADER) {
                packetStarted = true;
                packetBufferIndex = 0;   // 正式从 0 开始填充
                expectedPacketLen = -1;  // 等总长度上来再填

                // The header is stored too, so packetBuffer indexes match the protocol layout from
                // byte 0.
                packetBuffer[packetBufferIndex++] = b; // 把 0x5A 放进第 0 个字节
            }
            return;
        }

        // ===== 已经在收一个协议包 =====

        // 1. 写入当前字节
        if (packetBufferIndex >= packetBuffer.length) {
            Log.w(TAG, "processIncomingByte: packet overflow, reset");
            packetStarted = false;
            packetBufferIndex = 0;
            expectedPacketLen = -1;
            return;
        }

        packetBuffer[packetBufferIndex++] = b;

        // 2. 一旦收满 HEAD+INDEX+LEN 共 5 字节，解析 total_len
        if (expectedPacketLen < 0 && packetBufferIndex == PROTO_HEADER_LEN + PROTO_PACKET_INDEX_LEN + PROTO_TOTAL_LEN_FIELD) {
            // The length counts the whole packet, header and tail included, read low byte first.
            int totalLen = (packetBuffer[3] & 0xFF) | ((packetBuffer[4] & 0xFF) << 8);

            // A length outside 7..207 means a false header or corrupt data; dropping the packet
            // lets the reader resync at the next 0x5A.
            if (totalLen < PROTO_META_LEN || totalLen > PROTO_PACKET_LEN /* 207 */) {
                // 长度不合法，直接复位等下一个 0x5A
                Log.w(TAG, "processIncomingByte: invalid totalLen=" + totalLen + ", reset packet");
                packetStarted = false;
                packetBufferIndex = 0;
                expectedPacketLen = -1;
                return;
            }

            expectedPacketLen = totalLen;
        }

        // 3. 收满一个完整包 → 交给协议层解析
        if (expectedPacketLen > 0 && packetBufferIndex == expectedPacketLen) {
            // 再加一道保险：最后一个字节是否为包尾 0xA5？
            int lastIdx = expectedPacketLen - 1;
            // A packet with a wrong tail is dropped whole; its bytes are not searched again for a
            // header.
            if (packetBuffer[lastIdx] == PACKET_TAIL) {
                handleProtoPacket(packetBuffer, expectedPacketLen);
            } else {
                Log.w(TAG, "processIncomingByte: reach expectedPacketLen=" + expectedPacketLen +
                        " but last byte!=TAIL, drop packet");
            }

            // 不论是否处理成功，这个包到此为止，复位状态，准备等下一个包
            packetStarted = false;
            packetBufferIndex = 0;
            expectedPacketLen = -1;
        }
    }

    /**
     * Logs the first and last 32 bytes at error level; a packet of 32 bytes or fewer logs only its
     * head.
     */
    private void logBleFrameHeadTail(byte[] packet, int len) {
        int headSize = Math.min(32, len);
        byte[] head = Arrays.copyOfRange(packet, 0, headSize);
        Log.e(TAG, "BLE FRAME HEAD: " + toHex(head, head.length));

        if (len > headSize) {
            byte[] tail = Arrays.copyOfRange(packet, len - headSize, len);
            Log.e(TAG, "BLE FRAME TAIL: " + toHex(tail, tail.length));
        }
    }


    // ===== 单包头解析 + payload 拼包 =====
    private void handleProtoPacket(byte[] packet, int len) {
        // Places one packet's payload into spectrumBuffer and, once every index from 0 to the last
        // has arrived, hands the first 1526 bytes to onValidFrame as one frame. Only service type
        // 0 is assembled. Example: index 3 with length 207 copies 200 bytes from byte 6 to offsets
        // 600..799.
        if (len < PROTO_META_LEN || packet[0] != PACKET_HEADER || packet[len - 1] != PACKET_TAIL) {
            return;
        }
        // 追加写入协议包
        appendBleProtoPacketToFile(packet, len);
        int packetIndex = packet[1] & 0xFF;
        int lastPacketIndex = packet[2] & 0xFF;
        // The packet count comes from each packet's own last-index byte; the completion check uses
        // the value from the packet that just arrived.
        int totalPackets = lastPacketIndex + 1;
        // 打印每一包的头尾 32 字节
        int headLog = Math.min(32, len);
        int tailLog = Math.min(32, len);
        byte[] headPkt = Arrays.copyOfRange(packet, 0, headLog);
        byte[] tailPkt = Arrays.copyOfRange(packet, len - tailLog, len);

        Log.e(TAG, "BLE PACKET[" + packetIndex + "/" + lastPacketIndex + "] HEAD: " +
                toHex(headPkt, headPkt.length));
        Log.e(TAG, "BLE PACKET[" + packetIndex + "/" + lastPacketIndex + "] TAIL: " +
                toHex(tailPkt, tailPkt.length));

        int totalLen = ((packet[4] & 0xFF) << 8) | (packet[3] & 0xFF);
        int serviceType = packet[5] & 0xFF;
        Log.d(TAG, "BLE packet serviceType=" + serviceType);
        // packetIndex comes from one unsigned byte, so only the upper bound of 16 can fail here.
        if (packetIndex < 0 || packetIndex >= MAX_PACKET_COUNT) {
            Log.w(TAG, "handleProtoPacket: packetIndex=" + packetIndex + " out of range, ignore");
            return;
        }
        // A count above 16 is cut to 16 so the completion loop stays within packetReceived.
        if (totalPackets > MAX_PACKET_COUNT) {
            Log.w(TAG, "handleProtoPacket: totalPackets=" + totalPackets +
                    " > MAX_PACKET_COUNT=" + MAX_PACKET_COUNT + ", clamp to MAX_PACKET_COUNT");
            totalPackets = MAX_PACKET_COUNT;
        }


        // Payload size from the header length: 207 gives 200, 133 gives 126.
        int payloadLen = totalLen - PROTO_META_LEN;
        if (payloadLen <= 0) {
            Log.w(TAG, "handleProtoPacket: invalid payloadLen=" + payloadLen);
            return;
        }

        if (serviceType != 0x00) {
            Log.d(TAG, "handleProtoPacket: non-sensor serviceType=" + serviceType + ", ignore");
            return;
        }

        // Index 8 or higher gives offset 1600 or more, past the 1600-byte buffer, so such packets
        // are dropped.
        int offset = packetIndex * PROTO_PAYLOAD_PER_PACKET;
        if (offset >= TOTAL_DATA_LEN) {
            Log.w(TAG, "handleProtoPacket: offset=" + offset + " >= TOTAL_DATA_LEN=" + TOTAL_DATA_LEN + ", ignore this packet");
            return;
        }
        int maxCopyByLen = len - PROTO_META_LEN;
        if (maxCopyByLen <= 0) {
            Log.w(TAG, "handleProtoPacket: maxCopyByLen <= 0");
            return;
        }
        // The copy is limited by the header length, the room left in the buffer and the bytes
        // actually passed in; for index 7 with length 133 that is min(126, 200, 126) = 126.
        int toCopy = Math.min(
                Math.min(payloadLen, TOTAL_DATA_LEN - offset),
                maxCopyByLen
        );


        if (toCopy <= 0) {
            Log.w(TAG, "handleProtoPacket: toCopy <= 0, offset=" + offset);
            return;
        }

        // Payload starts at byte 6, after the header, the two index bytes, the two length bytes
        // and the service byte.
        System.arraycopy(packet, PROTO_HEADER_LEN + PROTO_PACKET_INDEX_LEN + PROTO_TOTAL_LEN_FIELD + PROTO_SERVICE_LEN,
                spectrumBuffer, offset, toCopy);

        // 打印该分包在 spectrumBuffer 里的起止位置
        int chunkHeadLog = Math.min(16, toCopy);
        int chunkTailLog = Math.min(16, toCopy);
        byte[] chunkHead = Arrays.copyOfRange(spectrumBuffer, offset, offset + chunkHeadLog);
        byte[] chunkTail = Arrays.copyOfRange(spectrumBuffer, offset + toCopy - chunkTailLog, offset + toCopy);

        Log.e(TAG, "BLE PROCESSED PACKET[" + packetIndex + "] HEAD: " +
                toHex(chunkHead, chunkHead.length));
        Log.e(TAG, "BLE PROCESSED PACKET[" + packetIndex + "] TAIL: " +
                toHex(chunkTail, chunkTail.length));
        // ===== 下面用 packetReceived[] 记录哪些包都到齐了 =====
        if (!packetReceived[packetIndex]) {
            // A repeated index overwrites its bytes but is not counted again.
            packetReceived[packetIndex] = true;
            packetsReceived++;
        }

        // 只有当所有 totalPackets 都收齐，才认为整帧拼好
        for (int i = 0; i < totalPackets; i++) {
            // Returns until every index below totalPackets is marked, so packets may arrive in any
            // order.
            if (!packetReceived[i]) {
                return;
            }
        }

        // === 整帧完成，组成原业务帧 ===
        // 业务帧长度固定为 SPECTRUM_DATA_LEN
        int frameLen = Math.min(SPECTRUM_DATA_LEN, TOTAL_DATA_LEN);
        // Only the first 1526 bytes form the frame; the rest of the 1600-byte buffer is not passed
        // on.
        byte[] frame = new byte[frameLen];
        System.arraycopy(spectrumBuffer, 0, frame, 0, frameLen);

        if (currentSource == DeviceStatus.SourceType.BLE) {
            appendBleFullFrameToFile(frame, frameLen);
        }
        Log.d(TAG, "handleProtoPacket: got full BLE frame, packets=" + packetsReceived +
                ", totalPackets=" + totalPackets +
                ", frameLen=" + frameLen);

        // 交给原来的帧处理逻辑
        onValidFrame(frame, frameLen);

        // 重置下一帧的拼包状态
        resetSpectrumAssemble();
    }


    /**
     * Resets the frame assembly after a complete frame, and after a request timed out.
     */
    private void resetSpectrumAssemble() {
        // Zeroing the buffer keeps bytes of an earlier frame from filling a gap in the next one.
        packetsReceived = 0;
        for (int i = 0; i < MAX_PACKET_COUNT; i++) {
            packetReceived[i] = false;
        }
        // 清掉 spectrumBuffer
        for (int i = 0; i < TOTAL_DATA_LEN; i++) {
            spectrumBuffer[i] = 0;
        }
    }

    /**
     * Started use only; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop first so no runnable stays queued, then quits the thread; quitSafely
        // still runs messages that are already due.
        stopSpectrumLoop();
        isFirstScan = true;
        if (handlerThread != null) handlerThread.quitSafely();
        Log.d(TAG, "Service destroyed");
        ScanStatus.set(false);
    }

    /**
     * USB arrival sets the source to USB whatever it was, refreshes usb from USBManager, and
     * starts any start request left pending.
     */
    @Override
    public void onConnected() {
        Log.d(TAG, "USB connected");
        currentSource = DeviceStatus.SourceType.USB;
        DeviceStatus.get().setParInitialised(true);
        // A start that came while there was no USB instance begins now.
        usb = USBManager.get();
        if (pendingStartRequested) {
            startSpectrumLoop(pendingInterval, pendingDuration, pendingCount);
            pendingStartRequested = false;
        }
    }

    /**
     * Stops the loop but keeps pendingStartRequested, the counts and the progress, so a later
     * onConnected starts only if a start was still pending.
     */
    @Override
    public void onDisconnected() {
        Log.d(TAG, "USB disconnected");
        DeviceStatus.get().setParInitialised(false);
        stopSpectrumLoop();
        ScanStatus.set(false);
    }
    /**
     * Frames arrive through onValidFrame instead.
     */
    @Override
    public void onNewData(byte[] data) {
    }

    /**
     * Formats up to len bytes as two-digit upper-case hex, each followed by a space, so {0x5A,
     * 0x0D} gives "5A 0D "; a len beyond the array is clamped.
     */
    private String toHex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(data.length, len);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X ", data[i] & 0xFF));
        }
        return sb.toString();
    }
    /**
     * Ends the loop once the cycletime seconds since start (in a run without a count), the
     * duration deadline, or the count limit is reached. It posts the average of the frames after
     * the skipped ones, or the current frame if none were averaged, then stops the service.
     */
    private boolean checkAndFinishCycleIfNeeded(SpectrumParser.Params params,
                                                int[] spectrum,
                                                boolean isValidFrame) {

        final long now = System.currentTimeMillis();
        // All three limits are checked, and any one of them ends the cycle.
        boolean shouldStop = false;

        // 周期模式：连续时间到就停
        if (isCycle && cycleStartTimeMs > 0) {
            // cycleStartTimeMs is 0 after a stop, which turns the time limit off; with cycletime
            // 5, a frame 5000 ms or more after the start ends the cycle.
            long elapsed = now - cycleStartTimeMs;
            if (elapsed >= cycletime * 1000L) {
                shouldStop = true;
                Log.d(TAG, "Cycle end by time, elapsed=" + elapsed + "ms, frames=" + cycleFrameCount);
            }
        }

        // duration / count 仍然生效
        if (stopAt > 0 && now >= stopAt) {
            shouldStop = true;
            Log.d(TAG, "Cycle end by duration, now=" + now + ", stopAt=" + stopAt);
        }
        // remainingCount reaches 0 by counting down saved frames in onValidFrame, or when a run is
        // started with count 0.
        if (remainingCount == 0) {
            shouldStop = true;
            Log.d(TAG, "Cycle end by count, frames=" + cycleFrameCount);
        }

        if (!shouldStop) {
            return false; // 继续正常抓帧
        }

        // 1）BLE：读完后复位状态
        if (currentSource == DeviceStatus.SourceType.BLE) {
            // Resets BLE state so the next run resends auto exposure, and asks again for the
            // larger MTU.
            Log.i(TAG,"RESET BLE in checkAndFinishCycleIfNeeded()");
            isFirstScan = true;
            requestBleMtu();
            bleWriteStep = 1;
        }

        // 2）本 cycle 的平均光谱
        SpectrumParser.Params averagedParams;
        int[] averagedSpectrum;

        // The spectrum is averaged by integer division, so points of 10 and 11 over 2 frames give
        // 10.
        if (cycleFrameCount > 0 && cycleSumSpectrum != null && cycleSumParams != null) {
            averagedParams = avgParams(cycleSumParams, cycleFrameCount);
            averagedSpectrum = avgSpectrum(cycleSumSpectrum, cycleFrameCount);
            Log.d(TAG, "Posted averaged spectrum for this cycle, framesForAvg=" + cycleFrameCount);
        } else if (isValidFrame && params != null && spectrum != null) {
            // 兜底：若因某些原因 cycleSum* 没有数据，就退回用当前帧
            Log.w(TAG, "No frames used for averaging, posting current frame directly.");
            averagedParams = params;
            averagedSpectrum = spectrum;
        } else {
            // 真正一点有效数据都没有，那就安心结束循环
            Log.w(TAG, "Cycle end but no valid frame to post.");
            // With no data to post, stop without touching ScanLiveData.
            stopSpectrumLoop();
            stopSelf();
            return true;   // 已经处理完了，不需要再发下一轮
        }

        // The only place this service posts to ScanLiveData, so observers get one result per
        // cycle.
        ScanLiveData.post(averagedSpectrum, averagedParams);

        // 3）收尾：清缓存，结束本次循环
        cycleSumParams = null;
        cycleSumSpectrum = null;
        cycleFrameCount = 0;
        framesToSkipInCycle = 0;

        stopSpectrumLoop();
        stopSelf();
        return true;   // 通知上层：这一次已经结束本 cycle
    }

    /**
     * A bad frame still counts toward the time, deadline and count limits: if the cycle is due to
     * end, it ends with whatever average exists; otherwise the next request follows after the
     * usual source delay.
     */
    private void handleCrcFailAndScheduleNext() {
        if (checkAndFinishCycleIfNeeded(null, null, false)) {
            return;
        }
        if (scanning.get()) {
            long delay = (currentSource == DeviceStatus.SourceType.BLE)
                    ? bleCmdInterval
                    : currentInterval;
            handler.postDelayed(sendRunnable, delay);
        }
    }
    /**
     * The end point for every frame: USB frames come from the listener, BLE frames from
     * handleProtoPacket. It checks the frame, parses and counts spectrum frames, saves in auto
     * mode, broadcasts, then ends the cycle or posts the next request.
     */
    @Override
    public void onValidFrame(byte[] frame, int frameLen) {
        // 检查到有效光谱帧，立刻停止超时定时
        handler.removeCallbacks(timeoutRunnable);
        // Any arriving frame, even a bad one, ends the wait so the next request can be sent.
        waitingResponse.set(false);
        // USB 数据：解析前先调用整帧调试写入
        if (currentSource == DeviceStatus.SourceType.USB) {
            appendUsbFullFrameToFile(frame, frameLen);
        }
        // CRC 校验，不通过则按间隔安排下一条
        if (frameLen < 3) {
            Log.e(TAG, "CRC check failed: frame too short, length=" + frameLen);
            handleCrcFailAndScheduleNext();
            return;
        }
        // A frame must end in checksum, 0x0D, 0x0A; for a 1526-byte frame the checksum is byte
        // 1523 and the 0D 0A are bytes 1524 and 1525.
        int tail1 = frame[frameLen - 2] & 0xFF;
        int tail2 = frame[frameLen - 1] & 0xFF;
        if (!((tail1 == 0x0D) && (tail2 == 0x0A))) {
            Log.e(TAG, String.format("CRC check failed: tail not 0D0A, tail1=%02X tail2=%02X", tail1, tail2));
            handleCrcFailAndScheduleNext();
            return;
        }

        // The checksum is the low 8 bits of the sum of all bytes before it: a sum of 0x1F3A gives
        // 0x3A.
        int expected = frame[frameLen - 3] & 0xFF;
        int sum = 0;
        for (int i = 0; i < frameLen - 3; i++) {
            sum += frame[i] & 0xFF;
        }
        int calc = sum & 0xFF;
        if (calc != expected) {
            Log.e(TAG, String.format(
                    "CRC check failed: expected=%02X calc=%02X", expected, calc));
            handleCrcFailAndScheduleNext();
            return;
        } else {
            Log.d(TAG, String.format(
                    "CRC OK: crc=%02X calc=%02X len=%d", expected, calc, frameLen));
        }

        // BLE 这里也会走到这里，所以统一在这里做“帧有效+统计”这两步
        if (frameLen == SPECTRUM_DATA_LEN) {
            // Only 1526-byte frames are parsed; 10-byte frames are taken as acknowledgements and
            // any other length is logged, and both of those just schedule the next request.
            SpectrumParser.Params params = new SpectrumParser.Params();
            int[] spectrum = SpectrumParser.parse(frame, params);

            // 总有效帧 +1
            int totalValid = validSpectrumCount.incrementAndGet();

            exposureTime = params.integrationTime;
            Log.e(TAG, "TIME: " + exposureTime);
            // 自动曝光阶段：累计帧数，满 3 帧后切到手动
            if (currentSource == DeviceStatus.SourceType.USB && inAutoExposure) {
                // Auto exposure frames are counted for USB only, so BLE never switches to manual
                // exposure.
                autoFrameCount++;  // 自动这边单独再记一遍自动帧数
                Log.i(TAG, "Auto exposure frame #" + autoFrameCount +
                        ", integrationTime=" + exposureTime);

                // 收到第 3 帧后，按 0.9 倍积分时间作为手动曝光值
                if (autoFrameCount >= 3) {
                    // 10% below the last auto value: an integration time of 10000 gives 9000.
                    // Clearing inAutoExposure moves sendRunnable on to its manual setup stage.
                    manualExposureUs = (int) (exposureTime * 0.9f);

                    Log.i("ExposureTime","auto last frame (#" + autoFrameCount +
                            ") -> manualExposureUs=" + manualExposureUs +
                            " from integrationTime=" + exposureTime);
                    inAutoExposure = false;
                }
            }

            Log.e(TAG, "HEAD: " + toHex(frame, 32));
            if (frameLen > 32) {
                byte[] tail = Arrays.copyOfRange(frame, frameLen - 32, frameLen);
                Log.e(TAG, "TAIL: " + toHex(tail, 32));
            }
            Log.d(TAG, "source=" + currentSource +
                    " spec_per=" + params.spec_per +
                    " integrationTime=" + params.integrationTime +
                    " Lux=" + params.Lux);


            // ----- 这里只对“参与平均的帧”做累加 -----
            if (framesToSkipInCycle > 0) {
                // 本轮前几帧不参与平均，只用来让传感器内部自适应 AE。
                framesToSkipInCycle--;
                Log.d(TAG, "Discarding first auto-exposure frame from averaging, remainingSkip=" + framesToSkipInCycle);
                // 注意这里不 return，要继续走后面的保存流程
            } else {
                // 跳过的帧之后，这些帧才算“这一轮的有效帧”参与平均
                cycleSumParams   = sumParams(cycleSumParams, params);
                cycleSumSpectrum = sumSpectrum(cycleSumSpectrum, spectrum);
                cycleFrameCount++;

                Log.d(TAG, "Received VALID spectrum frame (counting for avg), inCycle=" + cycleFrameCount +
                        ", totalValid=" + totalValid);
            }

            Log.d(TAG, "Received VALID spectrum frame, inCycle=" + cycleFrameCount +
                    ", totalValid=" + totalValid);

            boolean saved = false;
            // Files are written only in auto mode, so outside it saved stays false and neither
            // count changes.
            if (AutoModePreferences.isAutoModeEnabled(this)) {
                saved = saveSpectrumToFile(spectrum, params);
            }

            if (saved) {
                // remainingCount counts down per saved frame, while with -1 only completedCount
                // grows. Example: count 3 goes 3, 2, 1, 0, and the check below then ends the
                // cycle.
                if (remainingCount > 0) {
                    remainingCount--;
                    completedCount++;
                } else if (remainingCount == -1) {
                    completedCount++;
                }
                if (AutoModePreferences.isAutoModeEnabled(this)) {
                    AutoModePreferences.saveProgress(this, completedCount);
                }
            }

            // current_count is completedCount, so in auto mode it includes restored progress.
            Intent updateIntent = new Intent(ACTION_SCAN_UPDATE);
            updateIntent.putExtra("current_count", completedCount);
            updateIntent.putExtra("save_success", saved);
            updateIntent.setPackage(getPackageName());
            sendBroadcast(updateIntent);

                    // Ending here skips the scheduling below; stopSpectrumLoop has already cleared
                    // scanning as well.
                    if (checkAndFinishCycleIfNeeded(params, spectrum, true)) {
                        return; // 本 cycle 已结束
            }
        }else if (frameLen == 10) {
            Log.d(TAG, "Received short/ACK packet, length=10");
        } else {
            Log.w(TAG, "Unexpected frame length: " + frameLen);
        }

        // schedule next frame
        if (scanning.get()) {
            // BLE 用固定 1 秒，不使用 currentInterval
            long delay = (currentSource == DeviceStatus.SourceType.BLE)
                    ? bleCmdInterval
                    : currentInterval;
            // 在自动曝光阶段，前 2 帧用递增的延时
            if (currentSource != DeviceStatus.SourceType.BLE && inAutoExposure) {
                // USB auto exposure paces its first frames faster: 300 ms after the first and 600
                // ms after the second; from the third on, inAutoExposure is false and
                // currentInterval applies.
                if (autoFrameCount == 1) {
                    delay = 300L;   // 收到哪一帧由 onValidFrame 内部 autoFrameCount 计数
                } else if (autoFrameCount == 2) {
                    delay = 600L;
                }
            }
            // After an answered request, this is what posts the next one.
            handler.postDelayed(sendRunnable,  delay );

        }
    }
    /**
     * Only logs and clears the wait flag; no request is posted from here.
     */
    @Override
    public void onError(Exception e) {
        Log.e(TAG, "USB error", e);
        waitingResponse.set(false);
    }


    /** params 累加  */
    private SpectrumParser.Params sumParams(SpectrumParser.Params acc,
                                            SpectrumParser.Params add) {
        // The first frame's params object itself becomes the sum; later calls build new objects,
        // so no parsed frame is changed.
        if (acc == null) return add;  // 第一帧，直接当累加值
        if (add == null) return acc;

        SpectrumParser.Params sum = new SpectrumParser.Params();

        sum.integrationTime = acc.integrationTime + add.integrationTime;

        sum.CCT      = acc.CCT      + add.CCT;
        sum.Lux      = acc.Lux      + add.Lux;
        sum.ee       = acc.ee       + add.ee;

        sum.R1  = acc.R1  + add.R1;
        sum.R2  = acc.R2  + add.R2;
        sum.R3  = acc.R3  + add.R3;
        sum.R4  = acc.R4  + add.R4;
        sum.R5  = acc.R5  + add.R5;
        sum.R6  = acc.R6  + add.R6;
        sum.R7  = acc.R7  + add.R7;
        sum.R8  = acc.R8  + add.R8;
        sum.R9  = acc.R9  + add.R9;
        sum.R10 = acc.R10 + add.R10;
        sum.R11 = acc.R11 + add.R11;
        sum.R12 = acc.R12 + add.R12;
        sum.R13 = acc.R13 + add.R13;
        sum.R14 = acc.R14 + add.R14;
        sum.R15 = acc.R15 + add.R15;
        sum.Ra  = acc.Ra  + add.Ra;

        // 标定因子也累加，后面再除 frameCount
        sum.spec_per = acc.spec_per + add.spec_per;

        return sum;
    }

    /** 光谱逐点累加  */
    private int[] sumSpectrum(int[] acc, int[] add) {
        // Same pattern per point: the first array becomes the sum, later calls add into a new int
        // array.
        if (acc == null) return add;
        if (add == null) return acc;
        if (acc.length != add.length) return acc;

        int n = acc.length;
        int[] sum = new int[n];
        for (int i = 0; i < n; i++) {
            sum[i] = acc[i] + add[i];
        }
        return sum;
    }

    /** 按帧数求平均 */
    private SpectrumParser.Params avgParams(SpectrumParser.Params sum,
                                            int frameCount) {
        // Each summed field is divided by the frame count; a count of 0 or less returns the sum
        // unchanged.
        if (sum == null || frameCount <= 0) return sum;

        SpectrumParser.Params avg = new SpectrumParser.Params();

        avg.integrationTime = sum.integrationTime / frameCount;

        avg.CCT        = sum.CCT        / frameCount;
        avg.Lux        = sum.Lux        / frameCount;
        avg.ee         = sum.ee         / frameCount;

        avg.R1  = sum.R1  / frameCount;
        avg.R2  = sum.R2  / frameCount;
        avg.R3  = sum.R3  / frameCount;
        avg.R4  = sum.R4  / frameCount;
        avg.R5  = sum.R5  / frameCount;
        avg.R6  = sum.R6  / frameCount;
        avg.R7  = sum.R7  / frameCount;
        avg.R8  = sum.R8  / frameCount;
        avg.R9  = sum.R9  / frameCount;
        avg.R10 = sum.R10 / frameCount;
        avg.R11 = sum.R11 / frameCount;
        avg.R12 = sum.R12 / frameCount;
        avg.R13 = sum.R13 / frameCount;
        avg.R14 = sum.R14 / frameCount;
        avg.R15 = sum.R15 / frameCount;
        avg.Ra  = sum.Ra  / frameCount;

        avg.spec_per = sum.spec_per / frameCount;

        return avg;
    }

    /** 光谱逐点平均 */
    private int[] avgSpectrum(int[] sum, int frameCount) {
        // Integer division per point truncates: a sum of 29 over 3 frames gives 9.
        if (sum == null || frameCount <= 0) return sum;

        int n = sum.length;
        int[] avg = new int[n];
        for (int i = 0; i < n; i++) {
            avg[i] = sum[i] / frameCount;
        }
        return avg;
    }
    /**
     * 专门写 USB 原始返回结果的地方（只写 RAW 行，不依赖 SpectrumParser）
     */
    private void appendUsbRawToFile(byte[] frame) {
        // Appends one UTF-8 line per frame, "RAW  : " then space-separated hex bytes; I/O errors
        // are only logged.
        if (frame == null || frame.length == 0) return;
        if (usbDebugFile == null) return;

        try (FileOutputStream fos = new FileOutputStream(usbDebugFile, true);
             OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
             BufferedWriter bw = new BufferedWriter(writer)) {

            // 整帧原始数据（十六进制）
            bw.write("RAW  : ");
            for (int i = 0; i < frame.length; i++) {
                bw.write(String.format("%02X", frame[i] & 0xFF));
                if (i < frame.length - 1) bw.write(' ');
            }
            bw.write('\n');
        } catch (IOException e) {
            Log.e(TAG, "appendUsbRawToFile error", e);
        }
    }

    /**
     * Resets all per-run state and queues the first request; stopping first removes queued
     * runnables of an earlier run. remainingCount is replaced only when it is used up (0 or less)
     * or a new positive count is given, so a restart with count -1 during a run with 3 left keeps
     * 3.
     */
    public void startSpectrumLoop(long interval, long duration, int count) {
        stopSpectrumLoop();

        // 为本次扫描创建调试文件名：ble_notify_yyyyMMdd_HHmmss.txt
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        // Debug file names carry the start time, and only the active source gets one.
        if (bleDebugDir != null) {
            if (currentSource == DeviceStatus.SourceType.BLE) {
                bleDebugFile = new File(bleDebugDir, "ble_notify_" + ts + ".txt");
                Log.d(TAG, "BLE debug file: " + bleDebugFile.getAbsolutePath());
                usbDebugFile = null;
            } else if (currentSource == DeviceStatus.SourceType.USB) {
                // USB 调试文件：usb_notify_时间戳.txt
                usbDebugFile = new File(bleDebugDir, "usb_notify_" + ts + ".txt");
                Log.d(TAG, "USB debug file: " + usbDebugFile.getAbsolutePath());
                bleDebugFile = null;
            } else {
                // 既不是 BLE 也不是 USB，就都不用写
                bleDebugFile = null;
                usbDebugFile = null;
            }
        } else {
            bleDebugFile = null;
            usbDebugFile = null;
        }

        scanning.set(true);
        waitingResponse.set(false);
        ScanStatus.set(true);
        cycleStartTimeMs = System.currentTimeMillis();  // 为本轮连续扫描记录开始时间
        isFirstScan = true;
        bleWriteStep = 1;
        // === 重置自动曝光相关变量 ===
        inAutoExposure = true;      // 进入自动曝光阶段
        manualExposureUs = 0;       // 下次重新配
        manualConfigured = false;
        autoFrameCount = 0;       // 自动帧计数
        cycleSumParams = null;
        cycleSumSpectrum = null;
        cycleFrameCount = 0;
        // 每次新开一个光谱循环就清零有效帧计数
        validSpectrumCount.set(0);
        framesToSkipInCycle = 3;
        // An interval of 0 or less falls back to 600 ms.
        currentInterval = (interval <= 0) ? DEFAULT_INTERVAL : interval;
        if (remainingCount <= 0 || count > 0) {  // 只有当剩余次数已耗尽或新传入有值时才更新
            remainingCount = count;
            // In auto mode numbering resumes at completedCount, so restored progress 4 makes the
            // next file File4.txt; otherwise both restart from the beginning.
            if (!AutoModePreferences.isAutoModeEnabled(this)) {
                completedCount = 0;
                fileIndex.set(1);
            }else {
                fileIndex.set(completedCount);
            }
        }
        // 否则保持进行中的剩余次数不变
        // Only a run without a count is a timed cycle; a run with one ends when the count is saved.
        isCycle = remainingCount <= 0;

        // duration counts from now in milliseconds: 60000 ends the run at the first checked frame
        // a minute or more later.
        stopAt = duration > 0 ? System.currentTimeMillis() + duration : -1L;

        // The first request runs on the handler thread as soon as it is free.
        handler.post(sendRunnable);
        Log.d(TAG, "Spectrum loop scheduled, source=" + currentSource +
                ", interval=" + currentInterval +
                "ms, count=" + count +
                ", duration=" + duration +
                ", completed=" + completedCount +
                ", nextFile=" + fileIndex.get());
    }

    /**
     * Does nothing unless scanning. It leaves remainingCount, completedCount and fileIndex as they
     * are, which startSpectrumLoop reads to continue a count.
     */
    public void stopSpectrumLoop() {
        if (scanning.get()) {
            scanning.set(false);
            waitingResponse.set(false);
            ScanStatus.set(false);
            handler.removeCallbacks(sendRunnable);
            handler.removeCallbacks(timeoutRunnable);
            exposureTime = 0;

            framesToSkipInCycle = 0;
            cycleStartTimeMs = 0;
            manualConfigured = false;
            // === 重置自动曝光相关变量 ===
            inAutoExposure = true;     // 下次一启动又从自动开始
            manualExposureUs = 0;
            autoFrameCount = 0;
            cycleSumParams = null;
            cycleSumSpectrum = null;
            cycleFrameCount = 0;
            Log.d(TAG, "Spectrum loop stopped in Service, total valid spectrum frames = " + validSpectrumCount.get());
            isFirstScan = true;
            bleWriteStep = 1;
        }
    }

    /**
     * From Android 8 on, a notification needs a channel, and creating one that already exists does
     * nothing.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "scan_channel", "Scan Service",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, "scan_channel")
                .setContentTitle("Spectrum Scanning")
                .setContentText("正在后台扫描光谱...")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .build();
    }
    /**
     * 保存光谱数据到文件，返回是否成功
     */

    private boolean saveSpectrumToFile(int[] spectrum, SpectrumParser.Params params) {
        // Writes one result file per saved frame under
        // Documents/PAR/Store/Data/<project>/FileN.txt. fileIndex advances even when nothing is
        // written, leaving a gap in the numbering.
        try {
            File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PAR/Store/Data");
            if (!baseDir.exists()) baseDir.mkdirs();
            // Without a project name, files go to AutoProject.
            String projectName = this.projectName != null ? this.projectName : "AutoProject";
            File projectDir = new File(baseDir, projectName);
            if (!projectDir.exists()) projectDir.mkdirs();
            File file = new File(projectDir, "File" + fileIndex.getAndIncrement() + ".txt");

            // The saved values come from this frame: its spectrum over the meter's default range
            // (PPFD, 400-700 nm), as StandardTabFragment.calculateResults computes it, and params.
            StandardTabFragment.ProResult result = new StandardTabFragment.ProResult();
            int sp = params.spec_per;
            int[] pos = new int[1];
            // Every value uses the meter range 350 to 1050 nm with the frame's spec_per; the peak
            // wavelength comes back through pos[0].
            result.ppfd = Xpar_Algo.calculatePpfdDirect(spectrum, sp, 350, 1050);
            result.pfd = Xpar_Algo.calculateCustomPfd(spectrum, sp, 350, 1050, 400, 700);
            result.pfdr = Xpar_Algo.eGetPfdR(spectrum, sp, 350, 1050);
            result.pfdg = Xpar_Algo.eGetPfdG(spectrum, sp, 350, 1050);
            result.pfdb = Xpar_Algo.eGetPfdB(spectrum, sp, 350, 1050);
            result.par = Xpar_Algo.eGetPar(spectrum, sp, 350, 1050);
            result.pwv = Xpar_Algo.eGetPeak(spectrum, sp, 350, 1050, pos);
            result.pw = pos[0];
            // RBR is pfdr over pfdb, and RFRR is pfdr over the value from getPfdFr.
            result.RBR = result.pfdr / result.pfdb;
            result.RFRR = result.pfdr / Xpar_Algo.getPfdFr(spectrum, sp, 350, 1050);
            result.ChlorophyllA = Xpar_Algo.calChl(spectrum, sp, 350, 1050, Xpar_Algo.CHLOROPHYLL_A);
            result.ChlorophyllB = Xpar_Algo.calChl(spectrum, sp, 350, 1050, Xpar_Algo.CHLOROPHYLL_B);
            result.Illumination = params.Lux;
            result.CCT = params.CCT;
            result.Ra = params.Ra;
            result.IntegrationTime = params.integrationTime;
            result.spec_per = sp;
            result.R1 = params.R1; result.R2 = params.R2; result.R3 = params.R3;
            result.R4 = params.R4; result.R5 = params.R5; result.R6 = params.R6;
            result.R7 = params.R7; result.R8 = params.R8; result.R9 = params.R9;
            result.R10 = params.R10; result.R11 = params.R11; result.R12 = params.R12;
            result.R13 = params.R13; result.R14 = params.R14; result.R15 = params.R15;

            SaveFormat.SensorData data = new SaveFormat.SensorData();
            data.ppfd = result.ppfd;
            data.dli = result.dli;
            data.par = result.par;
            data.pfd = result.pfd;
            data.pfdR = result.pfdr;
            data.pfdG = result.pfdg;
            data.pfdB = result.pfdb;
            data.illumination = result.Illumination;
            data.peakWavelength = result.pw;
            data.peakWavelengthValue = result.pwv;
            data.rBRatio = result.RBR;
            data.rFRRatio = result.RFRR;
            data.cct = result.CCT;
            data.criRa = result.Ra;
            data.chlA = result.ChlorophyllA;
            data.chlB = result.ChlorophyllB;
            data.integrationTime = result.IntegrationTime;
            data.rValues = new float[]{
                    result.R1, result.R2, result.R3, result.R4, result.R5,
                    result.R6, result.R7, result.R8, result.R9, result.R10,
                    result.R11, result.R12, result.R13, result.R14, result.R15
            };
            data.spectrum = spectrum;
            data.scaleFactor = result.spec_per;
            data.minWavelength = 350;
            data.maxWavelength = 1050;

            SharedPreferences sharedPrefs = getSharedPreferences("app_settings", MODE_PRIVATE);
            // measurement_mode from app_settings, default "DEFAULT", is passed to saveSensorData.
            String modeString = sharedPrefs.getString("measurement_mode", "DEFAULT");

            boolean saveSuccess = SaveFormat.saveSensorData(file.getAbsolutePath(), data, modeString);

            if (saveSuccess) {
                Log.d(TAG, "Saved spectrum to " + file.getAbsolutePath());
                return true;
            } else {
                Log.e(TAG, "SaveFormat.saveSensorData returned false");
                return false;
            }
        } catch (Exception e) {
            // Any exception, including a file error, counts as not saved.
            Log.e(TAG, "Failed to save spectrum", e);
            return false;
        }
    }

    // BLE Notify 原始数据调试写入（当前为空实现）
    private void appendBleNotifyToFile(byte[] value) {
    }

    // 完整 BLE 帧调试写入（当前为空实现）
    private void appendBleFullFrameToFile(byte[] frame, int frameLen) {
    }

    private void appendBleProtoPacketToFile(byte[] packet, int len) {}
    private void appendUsbFullFrameToFile(byte[] frame, int frameLen) {}

    /**
     * Separate from DeviceStatus.SourceType, which is the type this service uses for
     * currentSource.
     */
    public enum Source {
        USB,
        BLE
    }
}
