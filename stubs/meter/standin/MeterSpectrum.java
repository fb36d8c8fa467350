package standin;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the light meter's measurement (the meter is a device and is not rebuilt here): the
 * spectrum and values a stand-in meter is handed, read from a data file such as
 * stubs/meter/spectrum.txt, and the frames it answers with, in the form of
 * ../shared/meter-protocol.md.
 */
public class MeterSpectrum {
    public static final int POINTS = 701; // 350..1050 nm
    static final String[] VALUE_NAMES = {"CCT", "Lux", "ee", "R1", "R2", "R3", "R4", "R5", "R6",
            "R7", "R8", "R9", "R10", "R11", "R12", "R13", "R14", "R15", "Ra"};

    public int[] counts = new int[POINTS];
    public int integrationTime;
    public int specPer;
    /** CCT, Lux, ee, R1..R15, Ra, then 8 unused: the 27 floats of the frame. */
    public float[] values = new float[27];

    /** Reads "key = value" lines (integration_time, spec_per, CCT, Lux, ee, R1..R15, Ra) and
     * "counts =" followed by the 701 counts; # starts a comment. */
    public static MeterSpectrum read(File file) throws IOException {
        MeterSpectrum m = new MeterSpectrum();
        String text = new String(Files.readAllBytes(file.toPath())).replaceAll("#[^\n]*", "");
        String[] parts = text.split("counts\\s*=", 2);
        for (String line : parts[0].split("\n")) {
            String[] kv = line.split("=");
            if (kv.length != 2) continue;
            String key = kv[0].trim();
            String value = kv[1].trim();
            if (key.equals("integration_time")) m.integrationTime = Integer.parseInt(value);
            else if (key.equals("spec_per")) m.specPer = Integer.parseInt(value);
            else m.values[Arrays.asList(VALUE_NAMES).indexOf(key)] = Float.parseFloat(value);
        }
        String[] numbers = parts[1].trim().split("\\s+");
        if (numbers.length != POINTS) throw new IOException(file + ": " + numbers.length + " counts, not " + POINTS);
        for (int i = 0; i < POINTS; i++) m.counts[i] = Integer.parseInt(numbers[i]);
        return m;
    }

    /** The 1526-byte spectrum frame: CC 81, length, 0x02, integration time, 27 floats, spec_per,
     * 701 counts, checksum, 0D 0A. */
    public byte[] frame() {
        ByteBuffer b = ByteBuffer.allocate(1526).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xCC).put((byte) 0x81).put(length(1526)).put((byte) 0x02);
        b.putInt(7, integrationTime);
        b.position(11);
        for (float v : values) b.putFloat(v);
        b.putShort((short) specPer);
        for (int c : counts) b.putShort((short) c);
        return close(b.array());
    }

    /** The meter's answer to a command frame (CC 01, LEN, CMD, data, CS, 0D 0A): this spectrum's
     * frame for get spectrum (0x02), an acknowledgement for the exposure commands (0x0A, 0x0C);
     * null for other and malformed commands. */
    public byte[] answer(byte[] c) {
        int n = c.length;
        if (n < 9 || (c[0] & 0xFF) != 0xCC || c[1] != 0x01 || c[n - 2] != 0x0D || c[n - 1] != 0x0A
                || ((c[2] & 0xFF) | (c[3] & 0xFF) << 8 | (c[4] & 0xFF) << 16) != n) return null;
        byte sum = 0;
        for (int i = 0; i < n - 3; i++) sum += c[i];
        if (sum != c[n - 3]) return null;
        switch (c[5]) {
            case 0x02: return frame();
            case 0x0A: case 0x0C: return ack(c[5]);
            default: return null;
        }
    }

    /** A 10-byte acknowledgement of the command with that code. */
    public static byte[] ack(byte command) {
        byte[] f = new byte[10];
        f[0] = (byte) 0xCC;
        f[1] = (byte) 0x81;
        System.arraycopy(length(10), 0, f, 2, 3);
        f[5] = command;
        return close(f);
    }

    private static byte[] length(int n) {
        return new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16)};
    }

    /** Puts the checksum (sum of the bytes before it) and the 0D 0A tail at the frame's end. */
    private static byte[] close(byte[] f) {
        int sum = 0;
        for (int i = 0; i < f.length - 3; i++) sum += f[i] & 0xFF;
        f[f.length - 3] = (byte) sum;
        f[f.length - 2] = 0x0D;
        f[f.length - 1] = 0x0A;
        return f;
    }
}
