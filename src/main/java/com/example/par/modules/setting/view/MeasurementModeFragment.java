/*
 * Edits measurement settings: a mode choice kept under "measurement_mode" in "app_settings" and up
 * to eight named wavelength ranges kept as a JSON array in "user_preferences". onCreateView loads
 * the list, or three defaults when nothing is stored. It hands the list to WavelengthAdapter with
 * add, edit and delete callbacks, each of which opens a dialog. Edits and deletions are written to
 * storage as soon as they are confirmed. Additions and the mode are written only when Save is
 * pressed, so Cancel discards new items from storage but not edits or deletions.
 */
package com.example.par.modules.setting.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.par.R;
import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.setting.adapter.WavelengthAdapter;
import com.example.par.modules.setting.datamodel.WavelengthItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementModeFragment extends Fragment {

    /**
     * Preferences file for the wavelength list; the mode lives in the separate "app_settings"
     * file.
     */
    private static final String PREF_NAME = "user_preferences";
    private static final String KEY_WAVELENGTHS = "saved_wavelengths";
    /**
     * Checked only by the add dialog; loaded data is not trimmed to this size.
     */
    private static final int MAX_WAVELENGTH_PREF = 8;

    private RadioGroup modeRadioGroup;
    private List<WavelengthItem> wavelengthList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_measurement_mode, container, false);
        modeRadioGroup = v.findViewById(R.id.mode_radio_group);
        SharedPreferences appSettings = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Any stored value other than "RESEARCHER", including a missing one, selects the default
        // radio button.
        modeRadioGroup.check("RESEARCHER".equals(appSettings.getString("measurement_mode", "DEFAULT"))
                ? R.id.researcher_mode_radio : R.id.default_mode_radio);

        TextView btnReturn = v.findViewById(R.id.return_btn);
        btnReturn.setOnClickListener(view -> onReturnPressed());

        RecyclerView rv = v.findViewById(R.id.wavelength_recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        wavelengthList = loadPreference();
        // One-element holder so the callbacks passed to the constructor can reach the adapter,
        // which does not exist yet when the lambdas are written; the array reference itself is
        // effectively final.
        final WavelengthAdapter[] adapterHolder = new WavelengthAdapter[1];


        adapterHolder[0] = new WavelengthAdapter(
                wavelengthList,
                // ➕ 点 "Add"
                () -> showAddWavelengthDialog(adapterHolder[0], wavelengthList),

                // ✏ 点 "Edit" or "Remove"
                new WavelengthAdapter.OnItemActionListener() {
                    @Override
                    public void onEdit(int position, WavelengthItem item) {
                        // Mutates the item in place with the dialog's result, refreshes its row
                        // and saves the whole list immediately.
                        showEditWavelengthDialog(item, ((name, range) -> {
                            item.setName(name);
                            item.setRange(range);
                            adapterHolder[0].updateItem(position, item);
                            savePreference(wavelengthList);
                        }));
                    }

                    @Override
                    public void onDelete(int position, WavelengthItem item) {
                        // Runs only after the user confirms, then saves the list immediately.
                        showDeleteConfirmDialog(() -> {
                            adapterHolder[0].removeItem(position);
                            savePreference(wavelengthList);
                        });
                    }
                }
        );
        rv.setAdapter(adapterHolder[0]);

        // Save Button
        v.findViewById(R.id.save_btn).setOnClickListener(view -> {
            // Writes the list first, then the mode string from the checked radio button, then
            // leaves the screen.
            savePreference();
            appSettings.edit().putString("measurement_mode",
                    modeRadioGroup.getCheckedRadioButtonId() == R.id.researcher_mode_radio
                            ? "RESEARCHER" : "DEFAULT").apply();
            onReturnPressed();
        });

        // Cancel Button
        v.findViewById(R.id.cancel_btn).setOnClickListener(view -> {
            // Leaves without writing, so items added in this session are not stored, while edits
            // and deletions already are.
            onReturnPressed();
        });

        View indicator = v.findViewById(R.id.status_indicator);
        // Green when the flag is true; red for false or null.
        DeviceStatus.get().getParInitialised().observe(getViewLifecycleOwner(), isInit -> {
            if (Boolean.TRUE.equals(isInit)) {
                indicator.setBackgroundResource(R.drawable.status_dot_green);
            } else {
                indicator.setBackgroundResource(R.drawable.status_dot_red);
            }
        });
        return v;
    }

    private void showAddWavelengthDialog(WavelengthAdapter adapter, List<WavelengthItem> wavelengthList ) {
        // Refuses before any dialog opens; for example, with the three defaults loaded, five more
        // can be added.
        if (wavelengthList.size() >= MAX_WAVELENGTH_PREF) {
            Toast.makeText(getContext(), "Max " + MAX_WAVELENGTH_PREF + " items",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_add_wavelength, null);

        EditText editName = dialogView.findViewById(R.id.edit_wavelength_name);
        EditText editStart = dialogView.findViewById(R.id.edit_wavelength_start);
        EditText editEnd = dialogView.findViewById(R.id.edit_wavelength_end);

        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnSave = dialogView.findViewById(R.id.btn_save);

        AlertDialog dialog = new AlertDialog.Builder(getContext(), 0)
                .setView(dialogView)
                .create();

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Validation order: all fields filled, both parse as floats, start at least 350, end at
        // most 1050, then start below end.
        btnSave.setOnClickListener(v -> {
            String name = editName.getText().toString().trim();
            String start = editStart.getText().toString().trim();
            String end = editEnd.getText().toString().trim();

            if (name.isEmpty() || start.isEmpty() || end.isEmpty()) {
                Toast.makeText(getContext(), "Please fill all fields", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                float startVal = Float.parseFloat(start);
                float endVal = Float.parseFloat(end);

                // 限制范围
                if (startVal < 350 || endVal > 1050) {
                    Toast.makeText(getContext(), "Range between 350 ~ 1050 nm", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 确保 start < end
                if (startVal >= endVal) {
                    Toast.makeText(getContext(), "Start must be less than end", Toast.LENGTH_SHORT).show();
                    return;
                }

            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Invalid number format", Toast.LENGTH_SHORT).show();
                return;
            }

            // range 格式
            String range = start + "-" + end + " nm";
            // User-added items are never marked as defaults.
            wavelengthList.add(new WavelengthItem(name, range, false));
            // The new item was appended, so its index is size minus one.
            adapter.notifyItemInserted(wavelengthList.size() - 1);

            dialog.dismiss();
        });


        dialog.show();

        // 设置透明 Window 背景
        Window window = dialog.getWindow();
        // Makes the dialog window transparent so only the inflated layout is drawn.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
    private void showEditWavelengthDialog(WavelengthItem item, BiConsumer<String, String> onResult) {
        // Returns without a dialog if the fragment is detached.
        if (getContext() == null) return;

        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_add_wavelength, null);

        EditText editName = dialogView.findViewById(R.id.edit_wavelength_name);
        EditText editStart = dialogView.findViewById(R.id.edit_wavelength_start);
        EditText editEnd = dialogView.findViewById(R.id.edit_wavelength_end);

        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnSave = dialogView.findViewById(R.id.btn_save);

        //填入原始資料
        editName.setText(item.getName());
        // Splits the stored range back into start and end; for example, "400–700 nm" becomes
        // "400–700" after lowercasing and stripping "nm" and spaces, the en dash becomes "-", and
        // the split gives "400" and "700".
        String range = item.getRange();
        if (range != null) {
            range = range.toLowerCase()
                    .replace("nm", "")
                    .replace(" ", "")
                    .trim()
                    .replace("\u2013", "-");
            String[] parts = range.split("-");

            // Any other shape leaves both fields empty, and Save then asks for all fields.
            if (parts.length == 2) {
                editStart.setText(parts[0]);
                editEnd.setText(parts[1]);
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(getContext(), 0)
                .setView(dialogView)
                .create();

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Same checks as the add dialog; the result goes to onResult, and the caller decides how
        // to apply and save it.
        btnSave.setOnClickListener(v -> {
            String name = editName.getText().toString().trim();
            String start = editStart.getText().toString().trim();
            String end = editEnd.getText().toString().trim();

            if (name.isEmpty() || start.isEmpty() || end.isEmpty()) {
                Toast.makeText(getContext(), "Please fill all fields", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                float startVal = Float.parseFloat(start);
                float endVal = Float.parseFloat(end);

                Log.i("MeasurementMode", "Start:" + startVal + "End:" + endVal);

                // 限制範圍
                if (startVal < 350 || endVal > 1050) {
                    Toast.makeText(getContext(), "Range between 350 ~ 1050 nm", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 確保 start < end
                if (startVal >= endVal) {
                    Toast.makeText(getContext(), "Start must be less than end", Toast.LENGTH_SHORT).show();
                    return;
                }

            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Invalid number format", Toast.LENGTH_SHORT).show();
                return;
            }

            // 格式化 range
            String newRange = start + "-" + end + " nm";

            // 🔥 callback 回傳新資料（item 不要在這裡修改）
            if (onResult != null) {
                onResult.accept(name, newRange);
            }

            dialog.dismiss();
        });

        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
    /**
     * Closes the dialog, then runs the callback; a null callback just closes it.
     */
    private void showDeleteConfirmDialog(Runnable onDeleteConfirmed) {
        if (getContext() == null) return;

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Delete")
                .setMessage("Are you sure you want to delete this wavelength?")
                .setNegativeButton("Cancel", (d, which) -> d.dismiss())
                .setPositiveButton("Delete", (d, which) -> {
                    d.dismiss();

                    if (onDeleteConfirmed != null) {
                        onDeleteConfirmed.run(); // 执行删除逻辑
                    }
                })
                .create();

        dialog.show();
    }


    private void savePreference(List<WavelengthItem> wavelengthList) {
        // Skips saving when detached; the caller's changes stay only in memory.
        if (getContext() == null)
            return;
        SharedPreferences pref = requireContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Each item becomes {"name", "range", "isDefault"}; on a JSONException, putString is
        // skipped and apply commits no change, so the old stored value remains.
        try {
            JSONArray array = new JSONArray();
            for (WavelengthItem item : wavelengthList) {
                JSONObject obj = new JSONObject();
                obj.put("name", item.getName());
                obj.put("range", item.getRange());
                obj.put("isDefault", item.isDefault());
                array.put(obj);
            }
            editor.putString(KEY_WAVELENGTHS, array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.apply();
    }

    /**
     * Overload used by Save; it does nothing before the list has been loaded.
     */
    private void savePreference() {
        if (wavelengthList != null) {
            savePreference(wavelengthList);
        }
    }

    /**
     * Stored JSON takes priority over the defaults, even when it is empty or corrupt. "[]" gives
     * an empty list, and a bad entry stops the loop, returning only the items read before it.
     */
    private List<WavelengthItem> loadPreference() {
        List<WavelengthItem> list = new ArrayList<>();
        SharedPreferences pref = requireContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = pref.getString(KEY_WAVELENGTHS, null);

        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String name = obj.getString("name");
                    String range = obj.getString("range");
                    boolean isDefault = obj.getBoolean("isDefault");
                    list.add(new WavelengthItem(name, range, isDefault));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }
        // 默认
        list.add(new WavelengthItem("PPFD", "400–700 nm", true));
        list.add(new WavelengthItem("ePPFD", "400–750 nm", true));
        list.add(new WavelengthItem("PFD MAX", "350–1050 nm", true));
        return list;
    }

    private void onReturnPressed() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

}
