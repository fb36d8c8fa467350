package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stands in for the usb-serial library's port (com.hoho.android.usbserial, which no registry here
 * serves), written from its callers, over Android's USB host API: the first interface with a bulk
 * IN and a bulk OUT endpoint; writes are bulk OUT transfers, reads a UsbRequest on the IN endpoint,
 * and the line settings a CDC SET_LINE_CODING control request.
 */
public class UsbSerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_EVEN = 2;

    private static final int SET_LINE_CODING = 0x20;

    private final UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private UsbRequest request;

    UsbSerialPort(UsbSerialDriver driver) {
        this.driver = driver;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    /**
     * A second open is not refused here, unlike the library, which throws when the port is already
     * open.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        UsbDevice device = driver.getDevice();
        for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint bulkIn = null, bulkOut = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = ep;
                else bulkOut = ep;
            }
            if (bulkIn == null || bulkOut == null) continue;
            if (!connection.claimInterface(intf, true)) throw new IOException("Cannot claim interface " + intf.getId());
            usbInterface = intf;
            in = bulkIn;
            out = bulkOut;
        }
        if (out == null) throw new IOException("No bulk IN and OUT endpoints on " + device.getDeviceName());
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, in)) throw new IOException("Cannot read from " + device.getDeviceName());
        this.request = request;
        this.connection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Line coding: rate (little-endian), stop bits (0 = 1 bit), parity (2 = even), data bits.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits - 1), (byte) parity, (byte) dataBits};
        UsbDeviceConnection connection = this.connection;
        if (connection == null) throw new IOException("Port not open");
        int type = UsbConstants.USB_TYPE_CLASS | 0x01; // host to device, class, interface
        if (connection.controlTransfer(type, SET_LINE_CODING, 0, usbInterface.getId(), coding, coding.length, 1000) < 0) {
            throw new IOException("Setting line coding failed");
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) throw new IOException("Port not open");
        // This sends the whole array in one bulk transfer, while the library splits larger writes
        // into chunks.
        int sent = connection.bulkTransfer(out, src, src.length, timeout);
        if (sent != src.length) throw new IOException("Wrote " + sent + " of " + src.length + " bytes");
    }

    /** Waits for the next bytes from the IN endpoint and returns how many were put into dest. */
    public int read(byte[] dest) throws IOException {
        UsbDeviceConnection connection = this.connection;
        UsbRequest request = this.request;
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (request == null || !request.queue(buffer) || connection.requestWait() != request) {
            throw new IOException("Read failed");
        }
        return buffer.position();
    }

    public void close() throws IOException {
        UsbRequest request = this.request;
        this.request = null;
        if (request != null) request.close();
        if (connection != null) connection.releaseInterface(usbInterface);
        connection = null;
        usbInterface = null;
        in = null;
        out = null;
    }
}
