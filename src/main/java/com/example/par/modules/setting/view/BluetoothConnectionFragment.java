/*
 * Shows nearby Bluetooth LE devices that advertise the UART service UUID, lets the user switch
 * Bluetooth on, and on a tap stops scanning, opens a GATT link and shows a detail screen.
 * onViewCreated registers a broadcast receiver and, when Bluetooth is already on, either jumps
 * straight to the device recorded as initialised or runs the permission check. The permission
 * check either starts a scan or launches the permission request, whose result comes back to scan
 * or to ask for Bluetooth to be enabled. Each scan is stopped by a stop posted on the handler 15
 * seconds after it starts. deviceList backs the adapter and currentGatt holds the single open
 * link; onDestroyView stops the scan, unregisters the receiver and closes that link.
 */
package com.example.par.modules.setting.view;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.par.R;
import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.setting.adapter.BluetoothDeviceAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothConnectionFragment extends Fragment {

    /**
     * Delay in milliseconds passed to postDelayed, so a scan runs for 15 s before stopAllScan is
     * called.
     */
    private static final long SCAN_PERIOD = 15000;

    /**
     * onScanResult drops every result whose advertised service UUID list does not contain this
     * value.
     */
    public static final UUID UART_SERVICE_UUID =
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"); // Nordic UART Service

    /**
     * The adapter is built on this same list instance, so every add, set or clear here must be
     * followed by a notify call on the adapter.
     */
    private final List<BluetoothDevice> deviceList = new ArrayList<>();
    private BluetoothDeviceAdapter adapter;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    /**
     * At most one GATT client is held; it is closed before being replaced, in disableBluetooth and
     * in onDestroyView.
     */
    private BluetoothGatt currentGatt;

    /**
     * Bound to the looper of the thread that constructs the fragment and used only for the delayed
     * scan stop.
     */
    private Handler handler = new Handler();
    private SwitchCompat bluetoothSwitch;
    private RecyclerView bluetoothRecycler;
    /**
     * Set only after registerReceiver succeeds, so onDestroyView unregisters only a registered
     * receiver; unregistering one that was never registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth_connection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ---- top bar status ----
        View statusIndicator = view.findViewById(R.id.status_indicator);
        DeviceStatus.get().getParInitialised().observe(getViewLifecycleOwner(), initialised -> {
            // A null or false value shows the red dot; only an explicit TRUE shows green.
            if (Boolean.TRUE.equals(initialised)) statusIndicator.setBackgroundResource(R.drawable.status_dot_green);
            else statusIndicator.setBackgroundResource(R.drawable.status_dot_red);
        });

        TextView returnBtn = view.findViewById(R.id.return_btn);
        returnBtn.setOnClickListener(v -> backToHome());

        // ---- init views ----
        bluetoothSwitch = view.findViewById(R.id.bluetooth_switch);
        bluetoothRecycler = view.findViewById(R.id.bluetooth_devices_recycler);

        BluetoothManager bluetoothManager = (BluetoothManager) requireContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, which is handled just below.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The early return skips the adapter, the switch listener and receiver registration, so
        // receiverRegistered stays false.
        if (bluetoothAdapter == null) {
            Toast.makeText(getContext(), "This device does not support Bluetooth", Toast.LENGTH_SHORT).show();
            bluetoothSwitch.setEnabled(false);
            return;
        }

        // This can be null while Bluetooth is off; startScanSafely fetches it again before
        // scanning.
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();

        // ---- RecyclerView ----
        bluetoothRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BluetoothDeviceAdapter(deviceList);
        bluetoothRecycler.setAdapter(adapter);

        // The scan is stopped before connecting. The detail fragment goes on the back stack, so
        // Back returns to this list.
        adapter.setOnItemClickListener(device -> {
            stopAllScan();
            connectToBLEDevice(device);

            Fragment detailFragment = DeviceDetailFragment.newInstance(device);
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.detail_fragment_container, detailFragment)
                    .addToBackStack(null)
                    .commit();
        });

        // The switch mirrors the adapter state at creation; later changes come from the
        // STATE_CHANGED broadcast.
        bluetoothSwitch.setChecked(bluetoothAdapter.isEnabled());

        bluetoothSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // setChecked calls from the receiver and the permission callback also fire this
            // listener. The isPressed check limits enable and disable to real user presses, so
            // setChecked(true) on STATE_ON does not loop back into enableBluetooth.
            if (!buttonView.isPressed()) return;
            if (isChecked) enableBluetooth();
            else disableBluetooth();
        });

        // Classic broadcasts (bonded / extra discovery)
        IntentFilter filter = new IntentFilter();
        // Of these actions, STATE_CHANGED and BOND_STATE_CHANGED drive behaviour; FOUND is ignored
        // and DISCOVERY_FINISHED has no branch.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        requireContext().registerReceiver(bluetoothReceiver, filter);
        receiverRegistered = true;

        // With Bluetooth off nothing starts here; a switch press or the STATE_ON broadcast drives
        // scanning later.
        if (bluetoothAdapter.isEnabled()) {
            // if already connected, just jump to detail once
            if (maybeNavigateToConnectedDevice()) return;
            // otherwise request permissions + start scan
            requestBluetoothPermissionsAndScan();
        }
    }

    /* ================= PERMISSIONS ================= */

    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The result map is not read. Permissions are re-checked directly, so any partial
                // grant counts as a denial. The isAdded guard covers a result that arrives after
                // the fragment is detached.
                if (!isAdded()) return;

                // On API 31+, granting scan and connect but denying fine location gives scanOk
                // false, which locks the UI and shows the toast.
                boolean scanOk = hasScanPermission();
                boolean connectOk = hasConnectPermission();

                if (scanOk && connectOk) {
                    // unlock UI
                    if (bluetoothSwitch != null) bluetoothSwitch.setChecked(true);
                    // This path calls startScanSafely directly, without the location-services
                    // check done in requestBluetoothPermissionsAndScan.
                    setScanUiEnabled(true);

                    // scan only when we actually have permission; with Bluetooth still off, the
                    // enable request that waited for the connect permission goes out instead
                    if (bluetoothAdapter.isEnabled()) startScanSafely();
                    else enableBluetooth();
                } else {
                    // keep UI locked
                    setScanUiEnabled(false);
                    // Not a user press, so the switch listener does not call disableBluetooth.
                    if (bluetoothSwitch != null) bluetoothSwitch.setChecked(false);

                    Context ctx = getContext();
                    if (ctx != null) {
                        Toast.makeText(ctx, "Please check Location Permission and Nearby Devices Permission", Toast.LENGTH_SHORT).show();
                    }
                }
            });

    /**
     * On API 31+ both BLUETOOTH_SCAN and ACCESS_FINE_LOCATION must be granted; below that, only
     * fine location. Without a context the answer is false.
     */
    private boolean hasScanPermission() {
        Context ctx = getContext();
        if (ctx == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 31 connecting needs no runtime grant, so only a missing context yields false
     * there.
     */
    private boolean hasConnectPermission() {
        Context ctx = getContext();
        if (ctx == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Dims the list to 40% alpha while locked and restores full opacity when unlocked.
     */
    private void setScanUiEnabled(boolean enabled) {
        if (bluetoothRecycler != null) {
            bluetoothRecycler.setEnabled(enabled);
            bluetoothRecycler.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /* ================= NAV ================= */

    private boolean maybeNavigateToConnectedDevice() {
        // Reads the LiveData value once instead of observing it, and navigates only when it is
        // TRUE and an address is stored.
        Boolean initialised = DeviceStatus.get().getParInitialised().getValue();
        if (!Boolean.TRUE.equals(initialised)) return false;

        String address = DeviceStatus.get().getBleDeviceAddressValue();
        if (address == null || bluetoothAdapter == null) return false;

        BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // treated the same as having no device.
            device = bluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (device == null) return false;

        // Unlike an item tap, this opens no GATT link; it only shows the detail screen.
        Fragment detailFragment = DeviceDetailFragment.newInstance(device);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.detail_fragment_container, detailFragment)
                .addToBackStack(null)
                .commit();
        // Returning true tells onViewCreated to skip the permission check and the scan.
        return true;
    }

    /* ================= SWITCH ACTIONS ================= */

    private void enableBluetooth() {
        // ACTION_REQUEST_ENABLE hands control to the system; scanning resumes from the STATE_ON
        // broadcast, not here. On API 31+ the request itself needs the connect permission, so
        // without it the permissions are asked for first and their result comes back here.
        if (!bluetoothAdapter.isEnabled()) {
            if (!hasConnectPermission()) {
                requestBluetoothPermissionsAndScan();
                return;
            }
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            // the receiver continues once BT turns on
            return;
        }

        // BT already on: request permissions + scan
        requestBluetoothPermissionsAndScan();
    }

    /**
     * Tears down local state only: the scan is stopped, the list is emptied and any GATT link is
     * disconnected and closed.
     */
    private void disableBluetooth() {
        stopAllScan();
        deviceList.clear();
        adapter.notifyDataSetChanged();

        if (currentGatt != null) {
            // disconnect ends the link with the remote device, and close then releases the client;
            // the field is cleared so no later call reuses a closed client.
            currentGatt.disconnect();
            currentGatt.close();
            currentGatt = null;
        }
    }

    /* ================= SCAN + PERMISSIONS ================= */

    /** Always re-check runtime permissions RIGHT BEFORE scanning. */
    private void requestBluetoothPermissionsAndScan() {
        // Called from the receiver and the permission result, which can arrive after detach;
        // without this guard, requireContext below would throw.
        if (!isAdded()) return;

        Context ctx = requireContext();

        boolean scanOk = hasScanPermission();
        boolean connectOk = hasConnectPermission();

        if (scanOk && connectOk) {
            // unlock UI
            setScanUiEnabled(true);

            // Location check (user must enable GPS)
            if (!isLocationEnabled()) {
                // No scan is started on this path; the location settings screen opens instead.
                Toast.makeText(ctx, "Please enable Location (GPS) to discover BLE devices", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return;
            }

            startScanSafely();
            return;
        }

        // lock UI while asking
        setScanUiEnabled(false);

        // ask permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // All three permissions are requested together, and the result is handled in the
            // permissionLauncher callback. Below API 31 only fine location is requested, since
            // connecting needs no runtime grant there.
            permissionLauncher.launch(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
            });
        } else {
            permissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            });
        }
    }

    /**
     * Starts a fresh scan with no filters; filtering happens in onScanResult.
     */
    private void startScanSafely() {
        if (!isAdded()) return;
        Context ctx = getContext();
        if (ctx == null) return;

        // Hard guard: if permission not granted, do NOT call BLE scan.
        if (!hasScanPermission()) {
            Log.w("BLE", "startScanSafely() called without BLUETOOTH_SCAN permission");
            setScanUiEnabled(false);
            return;
        }

        // Any running scan is stopped first, since starting the same callback twice makes the
        // platform report SCAN_FAILED_ALREADY_STARTED. The list is emptied so only this scan's
        // results show.
        stopAllScan();
        deviceList.clear();
        adapter.notifyDataSetChanged();

        Toast.makeText(ctx, "Scanning for devices...", Toast.LENGTH_SHORT).show();

        // getBluetoothLeScanner returns null while Bluetooth is off, so a fragment created with
        // Bluetooth off gets its scanner here once Bluetooth is on.
        if (bleScanner == null && bluetoothAdapter != null) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (bleScanner != null) {
            bleScanner.startScan(bleScanCallback);
        }

        // The stop is posted on every scan start, and an earlier posted stop is removed first so
        // it cannot cut a restarted scan short; the callback also runs after the fragment is
        // detached, which is why stopAllScan checks for a context first.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopAllScan, SCAN_PERIOD);
    }

    /**
     * A missing context makes this a no-op. The permission test mirrors the BLUETOOTH_SCAN part of
     * hasScanPermission but ignores location.
     */
    private void stopAllScan() {
        Context ctx = getContext();
        if (ctx == null) return;

        // BLE stop scan requires BLUETOOTH_SCAN on 12+
        if (bleScanner != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED) {
                bleScanner.stopScan(bleScanCallback);
            }
        }
    }

    private final ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A result is kept only when the scan record lists service UUIDs, those include
            // UART_SERVICE_UUID, and a name is found below.
            if (device == null || result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null) return;
            if (!result.getScanRecord().getServiceUuids().contains(new ParcelUuid(UART_SERVICE_UUID))) return;

            String name = device.getName();
            // The advertised name is the fallback when the system has no cached name; devices with
            // neither name are skipped.
            if (name == null && result.getScanRecord() != null) name = result.getScanRecord().getDeviceName();
            if (name == null) return;

            // BluetoothDevice equality compares addresses, so repeated advertisements do not add
            // rows. A third new device is added at index 2, and notifyItemInserted(2) is called.
            if (!deviceList.contains(device)) {
                deviceList.add(device);
                adapter.notifyItemInserted(deviceList.size() - 1);
            }
            Log.d("BLE_SCAN", "result: " + result.getDevice().getAddress() + " name=" + result.getDevice().getName());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The raw platform error code is shown, with no mapping to text.
            Toast.makeText(getContext(), "BLE scan failed: " + errorCode, Toast.LENGTH_SHORT).show();
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // When the extra is missing, ERROR is used; it matches no case, so nothing
                // happens.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        requireActivity().runOnUiThread(() -> {
                            // Not a user press, so the switch listener does nothing, and the
                            // guarded permission-and-scan flow runs once.
                            bluetoothSwitch.setChecked(true);
                            // once ON, immediately run guarded flow
                            requestBluetoothPermissionsAndScan();
                        });
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                    // Teardown already runs at TURNING_OFF, so a normal shutdown that reports both
                    // states clears the list twice.
                    case BluetoothAdapter.STATE_OFF:
                        requireActivity().runOnUiThread(() -> {
                            stopAllScan();
                            deviceList.clear();
                            adapter.notifyDataSetChanged();
                            bluetoothSwitch.setChecked(false);
                            Toast.makeText(getContext(), "Bluetooth turned off", Toast.LENGTH_SHORT).show();
                        });
                        break;
                }

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // classic discovery results are not used
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The entry with the same address is replaced by the updated device object and
                // only that row is rebound; devices not in the list are ignored.
                BluetoothDevice updatedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (updatedDevice != null && adapter != null) {
                    int index = -1;
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceList.get(i).getAddress().equals(updatedDevice.getAddress())) {
                            deviceList.set(i, updatedDevice);
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) adapter.notifyItemChanged(index);
                }
            }
        }
    };

    /**
     * connectGatt with autoConnect false makes a direct connection attempt. Its callbacks arrive
     * off the main thread, which is why gattCallback posts its toasts with runOnUiThread.
     */
    private void connectToBLEDevice(BluetoothDevice device) {
        stopAllScan();

        // connectGatt requires BLUETOOTH_CONNECT on 12+
        if (!hasConnectPermission()) {
            Toast.makeText(getContext(), "Bluetooth connect permission denied", Toast.LENGTH_SHORT).show();
            return;
        }

        // A link from an earlier tap is closed first, so its client slot is released.
        if (currentGatt != null) currentGatt.close();
        currentGatt = device.connectGatt(requireContext(), false, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked; only newState decides. Service discovery is
            // started on connect and reported in onServicesDiscovered.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                requireActivity().runOnUiThread(() ->
                        Toast.makeText(getContext(), "Connected to " + gatt.getDevice().getName(), Toast.LENGTH_SHORT).show());
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                requireActivity().runOnUiThread(() ->
                        Toast.makeText(getContext(), "Disconnected", Toast.LENGTH_SHORT).show());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovered services and characteristics are only logged; nothing is stored or used.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    Log.d("BLE", "Service: " + service.getUuid());
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        Log.d("BLE", "Characteristic: " + c.getUuid());
                    }
                }
            }
        }
    };

    /** Whether the GPS or the network location provider is enabled. */
    private boolean isLocationEnabled() {
        // If GPS is off but network location is on, this returns true and the scan goes ahead.
        LocationManager lm = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Network-only location counts too, as scanning works with it.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment is still attached during onDestroyView, so getContext in stopAllScan is
        // non-null and the scan really stops.
        stopAllScan();
        if (receiverRegistered) {
            requireContext().unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        }
        if (currentGatt != null) {
            // The link is closed without calling disconnect first.
            currentGatt.close();
            currentGatt = null;
        }
    }

    private void backToHome() {
        // Pop from the parent's child fragment manager when nested
        if (getParentFragment() != null) {
            getParentFragment().getChildFragmentManager().popBackStack();
        } else {
            // Without a parent, the activity back stack is popped, removing the top entry such as
            // the detail screen added by this fragment.
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
