/*
 * Builds the settings list from a fixed array of rows, each with an icon, a label, a tag and a
 * factory for its page. It shows them through an inline adapter whose positions are the array
 * indexes. A tap asks MainActivity to switch to a fragment newly made by that row's factory,
 * passing the row's tag along with it.
 */
package com.example.par.modules.setting.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.par.R;
import com.example.par.modules.automode.view.AutoModeFragment;
import com.example.par.modules.main.view.MainActivity;
import com.example.par.modules.savestore.view.SaveFragment;

import java.util.function.Supplier;

/**
 * System settings page: one row per settings page; a tap opens that page full-screen over this
 * one, which comes back when the page returns.
 */
public class SettingFragment extends Fragment {

    /**
     * The page is a Supplier, so each tap builds a new fragment rather than every page being made
     * when the list is built.
     */
    private static class Row {
        final int icon;
        final String text;
        final String tag;
        final Supplier<Fragment> page;
        Row(int icon, String text, String tag, Supplier<Fragment> page) {
            this.icon = icon;
            this.text = text;
            this.tag = tag;
            this.page = page;
        }
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor.
     */
    public SettingFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        ((TextView) view.findViewById(R.id.setting_page_title)).setText(R.string.system_setting);

        // Array order is both the on-screen order and the adapter position; AutoModeTest opens
        // Auto Mode by clicking position 3. Labels come from string resources, except Bluetooth's,
        // which is a literal.
        Row[] rows = {
                new Row(R.drawable.measurement_icon, getString(R.string.measurement_mode),
                        "MEASUREMENT_MODE", MeasurementModeFragment::new),
                new Row(R.drawable.bluetooth_icon, "Bluetooth",
                        "BLUETOOTH", BluetoothConnectionFragment::new),
                new Row(R.drawable.measurement_icon, getString(R.string.advanced_measurement_setting),
                        "ADVANCED_MEASUREMENT", AdvancedMeasurementSettingFragment::new),
                new Row(R.drawable.utils_icon, getString(R.string.auto_mode_setting),
                        "AUTO_MODE", AutoModeFragment::new),
                new Row(R.drawable.info_icon, getString(R.string.file_management),
                        "RECORDS", FileManagementFragment::new),
                new Row(R.drawable.info_icon, getString(R.string.file_saving),
                        "FILE_SAVING", SaveFragment::new),
        };

        RecyclerView recyclerView = view.findViewById(R.id.setting_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The rows array never changes after this point, so the adapter needs no notify calls.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.setting_recycleview_item, parent, false);
                // RecyclerView.ViewHolder is abstract, hence the empty subclass; views are looked
                // up at bind time rather than held in fields.
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Row row = rows[position];
                View item = holder.itemView;
                ((ImageView) item.findViewById(R.id.setting_itemIcon)).setImageResource(row.icon);
                ((TextView) item.findViewById(R.id.setting_itemText)).setText(row.text);
                // The listener is replaced at each bind, so a recycled item opens the page of the
                // row it now shows.
                item.setOnClickListener(v -> {
                    // A tap switches pages only under MainActivity; under any other activity it
                    // does nothing.
                    if (requireActivity() instanceof MainActivity) {
                        ((MainActivity) requireActivity()).switchToFullPage(row.page.get(), row.tag);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return rows.length;
            }
        });
        return view;
    }
}
