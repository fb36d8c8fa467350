/*
 * Shows one Bluetooth device's detail screen and lets the user connect to or disconnect from it
 * through the shared BleManager. onCreate reads the device from the arguments, registers a
 * bond-state receiver and starts a connection at once. onViewCreated observes the DeviceStatus
 * initialised flag, so the button text and the rename action follow the connection state. The
 * receiver is registered in onCreate and removed in onDestroy, and these two must stay paired.
 * While it is registered, it swaps in the updated device and connects or disconnects when the bond
 * state for the same address changes.
 */
package com.example.par.modules.setting.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.example.par.R;
import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.setting.contract.BleManager;

import java.lang.reflect.Method;

public class DeviceDetailFragment extends Fragment {

    private static final String TAG = "DeviceDetailFragment";
    /**
     * Bundle key that newInstance writes the device under and onCreate reads it back from.
     */
    private static final String ARG_DEVICE = "bluetooth_device";

    /**
     * Set from the arguments, then replaced by the receiver with the device from each matching
     * bond broadcast.
     */
    private BluetoothDevice device;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Mirrors the DeviceStatus initialised flag and decides whether a click on the pair button
     * disconnects or connects.
     */
    private boolean isConnected = false;

    // UI
    private TextView tvDeviceName, tvPairUnpair, tvRename;

    /**
     * Puts the device into the fragment arguments rather than a field, so the framework keeps it
     * when the fragment is recreated.
     */
    public static DeviceDetailFragment newInstance(BluetoothDevice device) {
        DeviceDetailFragment fragment = new DeviceDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // If there are no arguments, device stays null: no connection starts, and updateUI and
            // the button handlers return early.
            device = getArguments().getParcelable(ARG_DEVICE);
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Register receiver for bond state changes
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered on the context here and unregistered in onDestroy, so it also receives
        // broadcasts while the view is gone.
        requireContext().registerReceiver(bondStateReceiver, filter);
        if(device != null){
            String address = device.getAddress();
            // Records the address in DeviceStatus, then asks BleManager to connect, so opening the
            // screen starts a connection attempt without a click.
            DeviceStatus.get().setBleDeviceAddress(address);
            BleManager.get(requireContext()).connect(address);
        }


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_detail, container, false);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ⬅️ HEADER BACK BUTTON
        TextView btnReturn = view.findViewById(R.id.return_btn);
        btnReturn.setOnClickListener(v -> backToPrevious());

        tvDeviceName = view.findViewById(R.id.tv_device_name);
        tvPairUnpair = view.findViewById(R.id.tv_pair_unpair);
        tvRename = view.findViewById(R.id.tv_rename_action);


        // Bound to the view lifecycle; a null value counts as disconnected through
        // Boolean.TRUE.equals.
        DeviceStatus.get().getParInitialised().observe(getViewLifecycleOwner(), isParInit -> {
            isConnected = Boolean.TRUE.equals(isParInit);
            updateUI();
        });

        // Fills the title right away, because the observer only calls updateUI once LiveData
        // delivers a value to an active observer.
        updateUI();

        tvPairUnpair.setOnClickListener(v -> {
            if (device == null)
                return;

            String address = device.getAddress();

            if (isConnected) {
                // disconnect
                BleManager.get(requireContext()).disconnect();
                // Clears the flag at once so the observer flips the button to "Connect" without
                // waiting for BleManager.
                DeviceStatus.get().setParInitialised(false); // manual reset

            } else {
                // connect
                DeviceStatus.get().setBleDeviceAddress(address);
                BleManager.get(requireContext()).connect(address);
            }
        });


        // setup rename button listener
        tvRename.setOnClickListener(v -> showRenameDialog());

    }

    /**
     * Both branches set the same background, so only the label and the rename visibility show the
     * state.
     */
    private void updateUI() {
        if (device == null)
            return;

        // 更新標題
        String name = device.getName() != null ? device.getName() : "Unknown Device";
        tvDeviceName.setText(name);

        // 由 ble connected 狀態決定顯示
        if (isConnected) {
            tvPairUnpair.setText("Disconnect");
            tvPairUnpair.setBackgroundResource(R.drawable.bg_item_rounded_gray);
            tvRename.setVisibility(View.VISIBLE);

        } else {
            tvPairUnpair.setText("Connect");
            tvPairUnpair.setBackgroundResource(R.drawable.bg_item_rounded_gray);
            tvRename.setVisibility(View.GONE);

        }
    }

    /**
     * Returns with a toast when BLUETOOTH_CONNECT is not granted; createBond only starts pairing,
     * and the result arrives later as a bond-state broadcast.
     */
    private void pairDevice(BluetoothDevice device) {
        if (ActivityCompat.checkSelfPermission(requireContext(),
                android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(), "Bluetooth connect permission denied", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(getContext(), "Starting pairing process...", Toast.LENGTH_SHORT).show();
        device.createBond();
        updateUI();
    }

    /**
     * Calls removeBond through reflection; any failure is logged and shown in a long toast, and
     * the success toast only means the request was made.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond");
            m.invoke(device);
            Toast.makeText(getContext(), "Starting unpairing process...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Error unpairing device: " + e.getMessage());
            Toast.makeText(getContext(), "Unpair failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showRenameDialog() {
        // The rename click does nothing unless the device is bonded.
        if (device == null || device.getBondState() != BluetoothDevice.BOND_BONDED) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Rename Device");

        final EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(device.getName()); // 預填當前名稱
        builder.setView(input);

        // Writes the text into the title only, and an empty name is accepted; the next updateUI
        // call puts device.getName() back.
        builder.setPositiveButton("OK", (dialog, which) -> {
            String newName = input.getText().toString();
            // 只更新 UI 顯示名稱，不會重命名藍牙設備本身
            tvDeviceName.setText(newName);
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void backToPrevious() {
        requireActivity()
                .getSupportFragmentManager()
                .popBackStack();
    }

    /**
     * Reacts only to bond changes for the device shown, matched by address, because the filter
     * delivers events for every device.
     */
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice changedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing state extra yields ERROR, which matches no branch below, so the event
                // only refreshes the UI.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                if (changedDevice != null && device != null &&
                        changedDevice.getAddress().equals(device.getAddress())) {

                    // Keeps the broadcast's device so later updateUI calls read its current name.
                    device = changedDevice;
                    updateUI();
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        Toast.makeText(getContext(), "Paired successfully!", Toast.LENGTH_SHORT).show();
                        String address = changedDevice.getAddress();
                        DeviceStatus.get().setBleDeviceAddress(address);
                        BleManager.get(requireContext()).connect(address);
                    } else if (bondState == BluetoothDevice.BOND_NONE) {
                        Toast.makeText(getContext(), "Unpaired successfully!", Toast.LENGTH_SHORT).show();
                        // Clears the stored address and the flag before disconnecting, so
                        // observers show the disconnected state.
                        DeviceStatus.get().setBleDeviceAddress(null);
                        DeviceStatus.get().setParInitialised(false);
                        BleManager.get(requireContext()).disconnect();
                    } else if (bondState == BluetoothDevice.BOND_BONDING) {
                        Toast.makeText(getContext(), "Bonding...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        requireContext().unregisterReceiver(bondStateReceiver);
    }
}
