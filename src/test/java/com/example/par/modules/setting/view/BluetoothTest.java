/*
 * Walks the Bluetooth flow from Settings against a stubbed BLE meter and Robolectric's Bluetooth
 * shadows. The switch asks the system to enable the adapter, and the test plays the system's part
 * by enabling the shadow adapter and broadcasting STATE_ON. The page then lists the meter, and a
 * tap connects to it. After connecting, Start on the home screen sends the spectrum command over
 * the link and fills the scan data, the PPFD field and the chart; after Disconnect, Start refuses
 * with an alert. The second test covers a missing connect permission, a device name lookup that
 * throws, and stopping the device scan when the page is left.
 */
package com.example.par.modules.setting.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.par.Host;
import com.example.par.R;
import com.example.par.components.charts.SpecturmChart;
import com.example.par.modules.main.livedata.ScanLiveData;
import com.example.par.modules.main.view.HomeScanTest;
import com.example.par.utils.cmd.Cmd;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.BleMeter;
import standin.MeterSpectrum;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    @Test
    public void connectScanOverBluetoothAndDisconnect() {
        Application app = RuntimeEnvironment.getApplication();
        MeterSpectrum spectrum = HomeScanTest.flatSpectrum(20000);
        BleMeter meter = BleMeter.attach(app, "PAR-Meter", spectrum);
        // A second device named "Headphones" is attached, and the list below must hold only the
        // meter.
        BleMeter.attachOther(app, "Headphones");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter starts switched off, so the switch has to request enabling.
        shadowOf(adapter).setEnabled(false);
        Host host = Host.launch();

        // Switch on: the app asks the system to turn Bluetooth on; the system does and says so.
        View page = openBluetoothPage(host);
        View bluetoothSwitch = page.findViewById(R.id.bluetooth_switch);
        // The switch is marked pressed before the click, as a finger tap would leave it.
        bluetoothSwitch.setPressed(true);
        bluetoothSwitch.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        // The system's reply is played by hand: the shadow adapter is enabled and the STATE_ON
        // broadcast is sent as the system would.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.run(1000);
        RecyclerView list = page.findViewById(R.id.bluetooth_devices_recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("PAR-Meter", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());

        list.getChildAt(0).performClick();
        host.run(1000);
        // Once connected, the status dot's background must come from the green drawable.
        assertEquals(R.drawable.status_dot_green, dot(page));
        TextView connect = host.activity.findViewById(R.id.tv_pair_unpair);
        assertEquals("Disconnect", connect.getText().toString());

        // Back to the list and the meter once more: the page's own link, the first, is closed.
        BluetoothGatt first = shadowOf(adapter.getRemoteDevice(meter.address())).getBluetoothGatts().get(0);
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.run(100);
        list.getChildAt(0).performClick();
        host.run(1000);
        // Reopening the meter's page must close the first link rather than leave it open beside a
        // new one.
        assertTrue(shadowOf(first).isClosed());

        // Back on the home screen, Start scans over Bluetooth.
        back(host);
        TextView scan = host.activity.findViewById(R.id.scan_btn);
        scan.performClick();
        host.run(9000);
        // Index 1 of the commands the meter received must be the spectrum request.
        assertArrayEquals(Cmd.CMD_GET_SPECTRUM_DATA, meter.commands().get(1));
        assertArrayEquals(spectrum.counts, ScanLiveData.get().getValue().spectrum);
        double ppfd = 0;
        for (int wl = 401; wl <= 700; wl++) ppfd += 20000 / 1e5 * wl * 0.0083579;
        TextView ppfdValue = host.activity.findViewById(R.id.ppfd_textview_value);
        // The field is compared within 0.05 of the flat-spectrum sum, about 276.06 here, since it
        // shows a rounded figure.
        assertEquals(ppfd, Double.parseDouble(ppfdValue.getText().toString()), 0.05);
        SpecturmChart chart = host.activity.findViewById(R.id.spectrum_chart);
        LineDataSet line = (LineDataSet) chart.getData().getDataSetByIndex(0);
        // At 550 nm the chart plots 20000 / 1e5 = 0.2.
        assertEquals(0.2f, line.getEntryForXValue(550, Float.NaN).getY(), 1e-4);

        // The page opens on the connected meter; Disconnect, and Start refuses.
        page = openBluetoothPage(host);
        host.activity.findViewById(R.id.tv_pair_unpair).performClick();
        host.run(500);
        // After Disconnect the dot's background must come from the red drawable.
        assertEquals(R.drawable.status_dot_red, dot(page));
        back(host);
        scan.performClick();
        host.run(100);
        Dialog alert = ShadowDialog.getLatestDialog();
        ViewGroup content = alert.findViewById(android.R.id.content);
        // The refusal is an alert dialog, and the first child of its content holds the message.
        assertEquals("Device Disconnected", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void switchWaitsForConnectPermissionAndLeavingThePageEndsTheScan() {
        Application app = RuntimeEnvironment.getApplication();
        BleMeter meter = BleMeter.attach(app, "PAR-Meter", HomeScanTest.flatSpectrum(20000));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        Host host = Host.launch();

        // Switch on without the connect permission: it is asked for before the enable request.
        View page = openBluetoothPage(host);
        View bluetoothSwitch = page.findViewById(R.id.bluetooth_switch);
        bluetoothSwitch.setPressed(true);
        bluetoothSwitch.performClick();
        // The first request is for permissions, not for enabling the adapter.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Each 0 is PackageManager.PERMISSION_GRANTED; only after this result must the enable
        // request follow.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.run(1000);
        RecyclerView list = page.findViewById(R.id.bluetooth_devices_recycler);
        assertEquals("PAR-Meter", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());

        // Without the connect permission, a row bound anew shows no name, which needs it.
        BluetoothDevice device = adapter.getRemoteDevice(meter.address());
        // The device now throws SecurityException on calls that need the permission, and the
        // bond-state broadcast makes the list bind its row again.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        host.run(100);
        assertEquals("Unknown Device", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());

        // Leaving the page while it scans ends the scan.
        page.findViewById(R.id.return_btn).performClick();
        host.run(100);
        // No scan callback may remain registered with the LE scanner after leaving.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** Settings, then its Bluetooth row. */
    private static View openBluetoothPage(Host host) {
        host.activity.findViewById(R.id.setting_btn).performClick();
        host.run(100);
        RecyclerView settings = host.activity.findViewById(R.id.setting_recyclerView);
        // Child 1 of the settings list is the Bluetooth row, and the page is then found by its
        // fragment tag.
        settings.getChildAt(1).performClick();
        host.run(500);
        return host.activity.getSupportFragmentManager().findFragmentByTag("BLUETOOTH").getView();
    }

    /** Back from the device page, the Bluetooth page and Settings to the home screen. */
    private static void back(Host host) {
        for (int i = 0; i < 3; i++) host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.run(100);
    }

    private static int dot(View page) {
        // The shadow reports which drawable resource the indicator's background was created from,
        // and callers compare that with the dot drawables.
        return shadowOf(page.findViewById(R.id.status_indicator).getBackground()).getCreatedFromResId();
    }
}
