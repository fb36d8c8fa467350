package com.example.par.utils.Parse;

import android.util.Log;

import java.io.Serializable;

/**
 * SpectrumParser
 *
 * 用于解析来自下位机的扫描帧数据
 *
 * - 仅负责纯数据解析
 * - 不做 BLE / USB / 存储 / 校验 / 协议判断
 * - 所有输入数据必须已经完成校验
 *
 * 所有方法均为静态方法
 */
public final class SpectrumParser {
    /* -------------------- 协议结构定义 -------------------- */

    private static final int HEADER_SIZE = 11;
    private static final int FOOTER_SIZE = 2;
    // 每个光谱点占用字节数
    private static final int BYTES_PER_VALUE = 2;

    private SpectrumParser() {}

    /* -------------------- 参数结构体 -------------------- */

    /**
     * Params 用于保存一帧数据中解析出的标量参数
     */
    public static class Params implements Serializable {
        public float CCT;            // 色温
        public float Lux;            // 照度
        public float ee;
        public float R1, R2, R3, R4, R5, R6, R7, R8;
        public float R9, R10, R11, R12, R13, R14, R15, Ra;
        public int spec_per;
        public int integrationTime;
    }

    /* -------------------- 主解析接口 -------------------- */

    /**
     * 解析入口方法
     *
     * @param data   完整已校验数据（包含所有字段）
     * @param params 输出参数
     * @return 光谱结果数组（长度为 (data.length - 123) / 2）
     */
    public static int[] parse(byte[] data, Params params) {
        // Reads four bytes at offset 7 as a little-endian int. A value with the top bit set comes
        // out negative, because Java's int is signed.
        params.integrationTime = getU32LE(data, 7);

        // 读取 Header 之后的 27 个 float 参数
        float[] tmp = new float[27];
        // Floats 0 to 26 take bytes 11 to 118, since 11 + 27 * 4 = 119. Only the first 19 of them
        // are copied into params.
        for (int i = 0; i < 27; i++) {
            int bits = getU32LE(data, HEADER_SIZE + i * 4);
            tmp[i] = Float.intBitsToFloat(bits);
        }

        // 映射数据
        params.CCT = tmp[0];
        params.Lux = tmp[1];
        params.ee = tmp[2];

        params.R1 = tmp[3]; params.R2 = tmp[4]; params.R3 = tmp[5];
        params.R4 = tmp[6]; params.R5 = tmp[7]; params.R6 = tmp[8];
        params.R7 = tmp[9]; params.R8 = tmp[10];
        params.R9 = tmp[11]; params.R10 = tmp[12]; params.R11 = tmp[13];
        params.R12 = tmp[14]; params.R13 = tmp[15]; params.R14 = tmp[16];
        params.R15 = tmp[17]; params.Ra = tmp[18];

        // Offset 119 is the first byte after the 27 floats; spec_per keeps the raw 16-bit value.
        params.spec_per = getU16LE(data, 119);

        // The 123 bytes are 121 bytes before the spectrum plus the 2-byte footer. For example, a
        // 523-byte frame gives (523 - 123) / 2 = 200 points. A frame shorter than 123 bytes gives
        // a negative length, and new int[] then throws.
        int len = (data.length - 123) / BYTES_PER_VALUE;
        int[] spec = new int[len];
        for (int i = 0; i < spec.length; i++) {
            spec[i] = getU16LE(data, 121 + i * BYTES_PER_VALUE);
        }

        Log.i("SPECC", "RECIEVED");
        return spec;
    }

    /* -------------------- 字节序工具方法 -------------------- */

    /**
     * 从小端字节数组中读取 32 位整数
     */
    private static int getU32LE(byte[] d, int p) {
        return (d[p] & 0xFF) |
                ((d[p + 1] & 0xFF) << 8) |
                ((d[p + 2] & 0xFF) << 16) |
                ((d[p + 3] & 0xFF) << 24);
    }

    /**
     * 从小端字节数组中读取 16 位无符号整数
     */
    private static int getU16LE(byte[] d, int p) {
        return (d[p] & 0xFF) |
                ((d[p + 1] & 0xFF) << 8);
    }
}
