/*
 * Binds a caller-owned list of BluetoothDevice objects to RecyclerView rows. Each row shows the
 * device name and, when BLUETOOTH_CONNECT is granted, its bond state. A click on a row is
 * forwarded to an optional listener with that row's device.
 */
package com.example.par.modules.setting.adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.par.R;

import java.util.List;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.DeviceViewHolder> {
    /**
     * Kept by reference: getItemCount and onBindViewHolder read the caller's list directly, so the
     * caller must notify the adapter after adding or removing devices.
     */
    private final List<BluetoothDevice> deviceList;
    /**
     * May stay null, in which case row clicks do nothing; the click lambda reads it at click time,
     * so setting it after rows are bound still takes effect.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(BluetoothDevice device);
    }

    public BluetoothDeviceAdapter(List<BluetoothDevice> deviceList) {
        this.deviceList = deviceList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bluetooth_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        BluetoothDevice device = deviceList.get(position);
        // Checked on every bind, so a permission granted later shows up the next time a row is
        // rebound.
        boolean connectOk = holder.itemView.getContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED;
        // getName needs BLUETOOTH_CONNECT from API 31 and can return null; without the permission,
        // or without a name, the device is shown as "Unknown Device".
        holder.deviceName.setText((connectOk || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S)
                && device.getName() != null ? device.getName() : "Unknown Device");
        // getBondState is called only with the permission granted; without it the status line is
        // hidden.
        if (connectOk) {
            int bondState = device.getBondState();
            // Every branch sets visibility because holders are recycled: a row that showed
            // "Paired" must be hidden again when rebound to an unbonded device.
            if (bondState == BluetoothDevice.BOND_BONDED) {
                holder.deviceStatus.setText("Paired");
                holder.deviceStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.par_green));
                holder.deviceStatus.setVisibility(View.VISIBLE);
            } else if (bondState == BluetoothDevice.BOND_BONDING) {
                holder.deviceStatus.setText("Bonding...");
                holder.deviceStatus.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.par_white));
                holder.deviceStatus.setVisibility(View.VISIBLE);
            } else {
                holder.deviceStatus.setVisibility(View.GONE);
            }
        } else {
            holder.deviceStatus.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(device);
            }
        });
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per inflated row in the constructor and reused on every rebind.
         */
        TextView deviceName, deviceStatus, devicePrefix, deviceArrow;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            devicePrefix = itemView.findViewById(R.id.device_prefix);
            deviceName = itemView.findViewById(R.id.device_name);
            deviceStatus = itemView.findViewById(R.id.device_status);
            deviceArrow = itemView.findViewById(R.id.device_arrow);
        }
    }
}
