/*
 * Wraps each command payload from Cmd in a fixed frame and stores the framed packet as the value
 * of the characteristic given to the constructor. Every public method picks one Cmd payload,
 * either a constant or one built from an int, and passes it through send, which frames it with
 * buildBlePacket, sets the write type and value, and logs the bytes in hex. Every call overwrites
 * the characteristic value set by the previous one.
 */
package com.example.par.modules.setting.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.example.par.utils.cmd.Cmd;

public class BLECommandSender {

    /* ================= 配置参数 ================= */

    private static final String TAG = "BLECommandSender";

    /** 服务类型 */
    private static final byte SERVICE_TYPE_SENSOR_PASSTHROUGH = 0x01;

    /** 包头 */
    private static final byte PACKET_HEADER = 0x5A;

    /** 包尾 */
    private static final byte PACKET_TAIL = (byte) 0xA5;

    /* ================= 构造 ================= */

    public BLECommandSender(BluetoothGattCharacteristic txChar) {
        this.txChar = txChar;
    }

    /* ================= 构造 BLE 包 ================= */

    private byte[] buildBlePacket(byte[] payload) {

        if (payload == null) {
            throw new IllegalArgumentException("payload is null");
        }

        // Six header bytes plus one tail byte add 7, so a 3-byte payload gives a 10-byte packet.
        int packetLen = payload.length + 7;

        byte[] packet = new byte[packetLen];

        int idx = 0;
        packet[idx++] = PACKET_HEADER;
        packet[idx++] = 0x00;
        packet[idx++] = 0x01;
        // The length is big-endian and counts the whole frame, header and tail included; for the
        // 10-byte example, bytes 3 and 4 are 0x00 and 0x0A. Lengths above 65535 keep only their
        // low 16 bits.
        packet[idx++] = (byte) ((packetLen >> 8) & 0xFF);
        packet[idx++] = (byte) (packetLen & 0xFF);
        packet[idx++] = SERVICE_TYPE_SENSOR_PASSTHROUGH;

        System.arraycopy(payload, 0, packet, idx, payload.length);
        idx += payload.length;

        // At this point idx is 6 + payload.length, which is packetLen - 1, the last slot.
        packet[idx] = PACKET_TAIL;

        return packet;
    }

    /* ================= 发送控制 ================= */

    private final BluetoothGattCharacteristic txChar;

    /**
     * Returns true whenever framing succeeds; a null payload throws IllegalArgumentException from
     * buildBlePacket instead of returning false.
     */
    private boolean send(byte[] payload) {

        byte[] packet = buildBlePacket(payload);

        txChar.setWriteType(
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        );
        txChar.setValue(packet);

        Log.i(TAG, "BLE CMD ready: " + Cmd.toHexString(packet));

        return true;
    }

    /* ================= 对外业务接口 ================= */

    /** 请求光谱数据 */
    public boolean requestSpectrumData() {
        return send(Cmd.CMD_GET_SPECTRUM_DATA);
    }

    /** 设置自动曝光模式 */
    public boolean setAutoExposureMode() {
        return send(Cmd.CMD_SET_AUTO_EXPOSURE_MODE);
    }

    /** 设置手动曝光模式 */
    public boolean setManualExposureMode() {
        return send(Cmd.CMD_SET_MANUAL_EXPOSURE_MODE);
    }

    /** 设置曝光值 */
    public boolean setExposureValue(int value) {
        // The payload is built by Cmd from value. This class adds only the framing.
        return send(Cmd.setExposureValue(value));
    }

    /** 设置最大自动曝光时间 */
    public boolean setMaxAutoExposureTime(int value) {
        return send(Cmd.setMaxAutoExposureTime(value));
    }

    /** 获取设备基础信息 */
    public boolean getDeviceInfo() {
        return send(Cmd.CMD_GET_DEVICE_INFO);
    }

    /** 获取波长范围 */
    public boolean getWavelengthStartEnd() {
        return send(Cmd.CMD_GET_WAVELENGTH_START_END);
    }
}
