package com.example.par.modules.setting.contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.example.par.modules.main.contract.SomeStatus;
import com.example.par.utils.cmd.Cmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import standin.BleMeter;
import standin.MeterSpectrum;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    @Test
    public void connectsRequestsASpectrumAndDisconnects() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MeterSpectrum spectrum = MeterSpectrum.read(new File("stubs/meter/spectrum.txt"));
        BleMeter meter = BleMeter.attach(context, "PAR-Meter", spectrum);
        BleManager ble = BleManager.get(context);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        ble.setDataListener(bytes -> received.write(bytes, 0, bytes.length));

        ble.connect(meter.address());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ble.isReadyForScan());
        assertEquals(Boolean.TRUE, SomeStatus.get().getParInitialised().getValue());

        assertTrue(ble.sendRequestSpectrum());
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(Cmd.CMD_GET_SPECTRUM_DATA, meter.commands().get(0));
        assertArrayEquals(spectrum.frame(), reassemble(received.toByteArray()));

        ble.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ble.isReadyForScan());
        assertFalse(ble.sendRequestSpectrum());
        assertEquals(Boolean.FALSE, SomeStatus.get().getParInitialised().getValue());
    }

    /** As ScanService: packets 5A | index | last | LEN (LE) | type | payload | A5, payloads at index * 200. */
    private static byte[] reassemble(byte[] stream) {
        byte[] data = new byte[1600];
        boolean[] got = new boolean[16];
        int last = -1;
        for (int i = 0; i + 5 <= stream.length; ) {
            if (stream[i] != 0x5A) { i++; continue; }
            int len = (stream[i + 3] & 0xFF) | (stream[i + 4] & 0xFF) << 8;
            int index = stream[i + 1] & 0xFF;
            last = stream[i + 2] & 0xFF;
            System.arraycopy(stream, i + 6, data, index * 200, len - 7);
            got[index] = true;
            i += len;
        }
        for (int i = 0; i <= last; i++) assertTrue("packet " + i, got[i]);
        return Arrays.copyOf(data, 1526);
    }
}
