/*
 * Builds byte frames for a request protocol and formats bytes as hex for logging. Fixed requests
 * are ready-made arrays. setExposureValue and setMaxAutoExposureTime build 13-byte frames from the
 * request head, a 32-bit argument, a one-byte sum and the request tail. In every frame here, the
 * third byte equals the frame's length, and the byte before the tail is the low 8 bits of the sum
 * of all earlier bytes.
 */
package com.example.par.utils.cmd;

public class Cmd {
    // 协议头和尾
    private static final byte[] REQ_HEAD = new byte[]{(byte) 0xCC, 0x01};
    private static final byte[] REQ_END = new byte[]{0x0D, 0x0A};
    private static final byte[] RES_HEAD = new byte[]{(byte) 0xCC, (byte) 0x81};
    private static final byte[] RES_END = new byte[]{0x0D, 0x0A};

    // 命令数组
    public static final byte[] CMD_GET_WAVELENGTH_START_END = new byte[]{(byte) 0xCC, 0x01, 0x09, 0x00, 0x00, 0x0F, (byte) 0xE5, 0x0D, 0x0A};
    /**
     * The checksum follows the sum rule, e.g. CC+01+09+00+00+02 = D8.
     */
    public static final byte[] CMD_GET_SPECTRUM_DATA = new byte[]{(byte) 0xCC, 0x01, 0x09, 0x00, 0x00, 0x02, (byte) 0xD8, 0x0D, 0x0A};
    public static final byte[] CMD_GET_DEVICE_INFO = new byte[]{(byte) 0xCC, 0x01, 0x0A, 0x00, 0x00, 0x08, 0x18, (byte) 0xF7, 0x0D, 0x0A};
    public static final byte[] CMD_SET_MANUAL_EXPOSURE_MODE = new byte[]{(byte) 0xCC, 0x01, 0x0A, 0x00, 0x00, 0x0A, 0x00, (byte) 0xE1, 0x0D, 0x0A};
    public static final byte[] CMD_SET_AUTO_EXPOSURE_MODE = new byte[]{(byte) 0xCC, 0x01, 0x0A, 0x00, 0x00, 0x0A, 0x01, (byte) 0xE2, 0x0D, 0x0A};
    public static final byte[] CMD_GET_EXPOSURE_MODE = new byte[]{(byte) 0xCC, 0x01, 0x09, 0x00, 0x00, 0x0B, (byte) 0xE1, 0x0D, 0x0A};
    public static final byte[] CMD_GET_EXPOSURE_VALUE = new byte[]{(byte) 0xCC, 0x01, 0x09, 0x00, 0x00, 0x0D, (byte) 0xE3, 0x0D, 0x0A};
    public static final byte[] CMD_GET_MAX_AUTO_EXPOSURE_TIME = new byte[]{(byte) 0xCC, 0x01, 0x09, 0x00, 0x00, 0x14, (byte) 0xEA, 0x0D, 0x0A};

    // 带参数的命令方法
    public static byte[] setExposureValue(int value) {
        // Layout: head at 0-1, length 13 at 2, the argument at 6-9, checksum at 10, tail at 11-12.
        byte[] cmd = new byte[13];
        System.arraycopy(REQ_HEAD, 0, cmd, 0, REQ_HEAD.length);
        cmd[2] = 0x0D;
        cmd[3] = 0x00;
        cmd[4] = 0x00;
        cmd[5] = 0x0C;
        // The argument is written little-endian, so 1000 (0x3E8) becomes E8 03 00 00.
        cmd[6] = (byte) (value & 0xFF);
        cmd[7] = (byte) ((value >> 8) & 0xFF);
        cmd[8] = (byte) ((value >> 16) & 0xFF);
        cmd[9] = (byte) ((value >> 24) & 0xFF);
        byte sum = 0;
        // byte += wraps modulo 256, so for 1000 the sum CC+01+0D+0C+E8+03 = 0x1D1 leaves D1 in
        // cmd[10].
        for (int i = 0; i < 10; i++) {
            sum += cmd[i];
        }
        cmd[10] = sum;
        System.arraycopy(REQ_END, 0, cmd, 11, REQ_END.length);
        return cmd;
    }

    public static byte[] setMaxAutoExposureTime(int value) {
        // Matches setExposureValue except byte 5, so a layout change must be made in both methods.
        byte[] cmd = new byte[13];
        System.arraycopy(REQ_HEAD, 0, cmd, 0, REQ_HEAD.length);
        cmd[2] = 0x0D;
        cmd[3] = 0x00;
        cmd[4] = 0x00;
        cmd[5] = 0x13;
        cmd[6] = (byte) (value & 0xFF);
        cmd[7] = (byte) ((value >> 8) & 0xFF);
        cmd[8] = (byte) ((value >> 16) & 0xFF);
        cmd[9] = (byte) ((value >> 24) & 0xFF);
        byte sum = 0;
        for (int i = 0; i < 10; i++) {
            sum += cmd[i];
        }
        cmd[10] = sum;
        System.arraycopy(REQ_END, 0, cmd, 11, REQ_END.length);
        return cmd;
    }

    /**
     * 将字节数组转换为十六进制字符串
     * @param data 字节数组
     * @return 十六进制字符串
     */
    public static String toHexString(byte[] data) {
        // A null array yields the text "null", and an empty one yields "".
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // %02X prints a negative Byte in unsigned form, so (byte) 0xCC gives "CC"; trim drops
            // the last space, e.g. "CC 01".
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    private Cmd() {}
}
