package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Stands in for the usb-serial library's IO manager (com.hoho.android.usbserial, which no registry
 * here serves), written from its callers: run it on a thread; it reads the port in a loop and hands
 * each read to the listener until stop(), or reports the error that ended it.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /**
     * This only reads, while the library's manager also sends bytes queued with writeAsync.
     */
    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int n = port.read(buffer);
                if (n > 0 && running) listener.onNewData(Arrays.copyOf(buffer, n));
            }
        } catch (Exception e) {
            if (running) listener.onRunError(e);
        }
    }

    public void stop() {
        running = false;
    }
}
