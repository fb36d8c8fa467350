/*
 * Holds one process-wide USB instance created lazily by init(), which opens it and starts a
 * main-thread poll that retries open() every 2000 ms while no port is open. get() and
 * setListener() act on that instance. release() closes it, unregisters its receiver, clears it and
 * stops the poll, after which init() can build a new one.
 */
package com.example.par.utils.USB;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 全局唯一 USB 管理器（单例）
 *
 * 职责：
 * - 创建并持有 USB 串口实例
 * - 提供全局访问入口
 * - 统一释放生命周期
 */
public final class USBManager {
    // ================= 单例 =================

    /**
     * 全局唯一 USB 实例
     * volatile 保证多线程可见性
     */
    private static volatile USB INSTANCE;

    // ================= 轮询相关 =================

    /**
     * Handler（主线程）
     * 用于定时检测 USB 连接状态
     */
    private static Handler handler;

    /**
     * USB 轮询任务
     * 当未连接时，周期性尝试 open()
     */
    private static Runnable pollTask;

    // ================= 构造 =================

    private USBManager() {
        // 防止外部 new
    }

    // ================= 对外接口 =================

    /**
     * 初始化 USB 单例（全局只会生效一次）
     *
     * 调用示例：
     * USBManager.init(context, listener);
     */
    public static USB init(Context context, USB.Listener listener) {
        // Double-checked locking: the volatile field lets this unlocked check skip synchronizing
        // once the instance is set, and the second check stops two threads from both constructing
        // it.
        if (INSTANCE == null) {
            synchronized (USBManager.class) {
                if (INSTANCE == null) {
                    // Later init() calls return this instance and ignore their context and
                    // listener; setListener changes the listener.
                    INSTANCE = new USB(context, listener);
                    INSTANCE.open();
                    handler = new Handler(Looper.getMainLooper());
                    pollTask = new Runnable() {
                        @Override
                        public void run() {
                            // INSTANCE is read on each run, so after release() nulls it the task
                            // opens nothing.
                            if (INSTANCE != null && !INSTANCE.isOpen()) {
                                Log.d("USBManager", "Polling for USB device...");
                                INSTANCE.open();
                            }
                            handler.postDelayed(this, 2000);
                        }
                    };

                    // post runs the first poll soon on the main thread; each run then reposts
                    // itself 2000 ms later.
                    handler.post(pollTask);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 获取全局唯一 USB 实例
     */
    public static USB get() {
        // Returns null before init() or after release().
        return INSTANCE;
    }

    public static void setListener(USB.Listener listener) {
        if (INSTANCE != null) {
            INSTANCE.setListener(listener);
        }
    }

    /**
     * 释放 USB 单例并清理资源
     */
    public static void release() {
        if (INSTANCE != null) {
            // The port is closed first, then the receiver is unregistered, then the reference is
            // dropped.
            INSTANCE.close();
            INSTANCE.release();
            INSTANCE = null;
        }

        // 停止 USB 轮询检测
        if (handler != null && pollTask != null) {
            handler.removeCallbacks(pollTask);
            handler = null;
            pollTask = null;
        }
    }
}
