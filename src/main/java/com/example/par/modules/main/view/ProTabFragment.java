/*
 * Shows a reorderable list of measurement rows whose values follow the activity-scoped
 * ProViewModel, and lets the user add and remove custom PFD wavelength-range rows. onCreateView
 * first reads the measurement mode. It then builds the list from the saved order, or from
 * createDefaultItems when nothing is saved. Next it applies every value the view model already
 * holds, then each new map it emits. An ItemTouchHelper callback reorders rows by vertical drag
 * and deletes a custom row dropped onto the final row, which the code treats as a button row.
 * showAddPfdMeasurementDialog inserts new custom rows just above that row, and both paths save the
 * order through the adapter.
 */
package com.example.par.modules.main.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.par.R;
import com.example.par.modules.main.adapter.ProAdapter;
import com.example.par.modules.main.viewmodel.ProViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProTabFragment extends Fragment {

    private ProAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Set in onCreateView before createDefaultItems can run, because that method picks the PPFD
     * and PAR labels from it.
     */
    private String mode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pro_tab_fragment, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.pro_recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // 屏幕高度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The metrics come from the activity's default display, so requireActivity() needs the
        // fragment to be attached.
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        // 读取模式
        prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // "DEFAULT" is used when no mode has been saved; any other stored value makes the default
        // rows show the e-prefixed labels.
        mode = prefs.getString("measurement_mode", "DEFAULT");

        // 加载保存的 Pro 项目顺序
        List<ProAdapter.ProItem> savedItems = ProAdapter.loadOrder(requireContext());
        // 如果没有保存的顺序，使用默认定义
        List<ProAdapter.ProItem> items = savedItems.isEmpty() ? createDefaultItems() : savedItems;

        // The lambda reads the adapter field only when the add action fires, after this assignment
        // has finished; it also hands the dialog this same items list, which the dialog inserts
        // into.
        adapter = new ProAdapter(
                requireContext(),
                items,
                screenHeight,
                mode,
                () -> showAddPfdMeasurementDialog(adapter, items)
        );
        recyclerView.setAdapter(adapter);

        // 初始化数据：读取 ProViewModel 中已有数据
        ProViewModel viewModel = new ViewModelProvider(requireActivity()).get(ProViewModel.class);
        // Values the activity-scoped view model already holds are applied at once; the observer
        // below applies later maps, and LiveData also delivers the current map to it when the view
        // becomes active, so a key can be applied twice with the same value.
        Map<String, String> allValues = viewModel.getAllValues();
        if (allValues != null) {
            for (Map.Entry<String, String> entry : allValues.entrySet()) {
                adapter.updateValue(entry.getKey(), entry.getValue(), recyclerView);
            }
        }

        // 数据更新监听
        viewModel.getData().observe(getViewLifecycleOwner(), map -> {
            // Each emission is the whole map rather than only the changed key, so every stored
            // value is pushed to the adapter again on each update.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                adapter.updateValue(entry.getKey(), entry.getValue(), recyclerView);
            }
        });

        // 拖拽：上下移动 + 拖到最后一行删除自定义项目
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            // 记录当前手指是否在删除区域（最后一行按钮）
            private boolean inDeleteArea = false;
            // True only while the row picked up in onSelectedChanged has an id starting with
            // "pfd_custom_", the prefix the add dialog gives new rows.
            private boolean draggingCustom = false;

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();
                // The final adapter position is treated as the button row, so it can neither be
                // dragged nor receive another row.
                int lastPos = adapter.getItemCount() - 1;
                // 不能拖动最后一行（按钮行）
                if (fromPos == lastPos) return false;
                // 检查目标位置是否是最后一行
                if (toPos == lastPos) {
                    // 只有自定义项才能删除
                    if (draggingCustom) {
                        // Returning false keeps the row where it is; only the flag tells clearView
                        // to delete it on release.
                        inDeleteArea = true;
                        // 不移动，只标记删除区域
                        return false;
                    } else {
                        // 预定义项不能移动到最后一行
                        inDeleteArea = false;
                        return false;
                    }
                }

                // 不在最后一行
                if (inDeleteArea && toPos != lastPos) {
                    // Hovering back over an ordinary row cancels the pending delete, so releasing
                    // there keeps the row.
                    inDeleteArea = false; // 重新离开最后一行，恢复
                }

                // 执行正常移动
                return adapter.moveItem(fromPos, toPos);
            }

            // Swipe directions are 0 in the SimpleCallback constructor, so swiping is off and this
            // stays empty.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // 不支持滑动
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Only the start of a drag is handled here; when the drag ends the state becomes
                // idle and clean-up happens in clearView.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    if (viewHolder != null) {
                        int fromPos = viewHolder.getAdapterPosition();
                        int lastPos = adapter.getItemCount() - 1;
                        // 默认不是自定义
                        draggingCustom = false;
                        // Positions outside 0 to lastPos - 1 leave draggingCustom false, which
                        // covers NO_POSITION (-1) and the button row; with 21 rows, lastPos is 20
                        // and only positions 0 to 19 are checked.
                        if (fromPos >= 0 && fromPos < lastPos) {
                            List<ProAdapter.ProItem> items = adapter.getItems();
                            if (fromPos < items.size()) {
                                ProAdapter.ProItem item = items.get(fromPos);
                                if (item.id != null && item.id.startsWith("pfd_custom_")) {
                                    // 是自定义项
                                    draggingCustom = true;
                                }
                            }
                        }
                        // The adapter is told to enter delete mode only when a custom row is
                        // picked up, and is told false otherwise.
                        adapter.setDeleteMode(draggingCustom);
                    }
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // 松手时检查是否需要删除
                int fromPos = viewHolder.getAdapterPosition();
                // A delete needs all three conditions: a custom row, a last hover over the button
                // row, and a valid position. Any other release keeps the row and saves the current
                // order.
                if (draggingCustom && inDeleteArea && fromPos != RecyclerView.NO_POSITION) {
                    adapter.deleteItem(fromPos);
                } else {
                    // 保存当前顺序
                    adapter.saveOrder();
                }
                // 退出删除模式
                adapter.setDeleteMode(false);
                // Both flags are reset so that the next drag starts clean, however this one ended.
                inDeleteArea = false;
                draggingCustom = false;
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

        return rootView;
    }

    private void showAddPfdMeasurementDialog(ProAdapter adapter, List<ProAdapter.ProItem> items) {
        // Returns without a dialog when the fragment has no context, since every view and toast
        // below needs one.
        if (getContext() == null) return;

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_pfd_measurement, null);
        EditText editName = dialogView.findViewById(R.id.edit_pfd_name);
        EditText editStart = dialogView.findViewById(R.id.edit_wavelength_start);
        EditText editEnd = dialogView.findViewById(R.id.edit_wavelength_end);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnSave = dialogView.findViewById(R.id.btn_save);

        // Theme id 0 makes the builder use the context's default alert dialog theme.
        AlertDialog dialog = new AlertDialog.Builder(getContext(), 0)
                .setView(dialogView)
                .create();

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSave.setOnClickListener(v -> {
            String name = editName.getText().toString().trim();
            String startStr = editStart.getText().toString().trim();
            String endStr = editEnd.getText().toString().trim();

            // The checks run in order and stop at the first failure with a toast, leaving the
            // dialog open for correction.
            if (name.isEmpty() || startStr.isEmpty() || endStr.isEmpty()) {
                Toast.makeText(getContext(), "Please fill all fields", Toast.LENGTH_SHORT).show();
                return;
            }

            int start, end;
            try {
                // Non-integer text such as "400.5" or "abc" throws here and is reported as not a
                // number.
                start = Integer.parseInt(startStr);
                end = Integer.parseInt(endStr);
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Wavelength must be a number", Toast.LENGTH_SHORT).show();
                return;
            }

            // The accepted range is 350 to 1050 inclusive, with end at least start. For example,
            // 400 and 700 pass, 300 and 700 fail on start, 700 and 400 fail on order, and 550 and
            // 550 pass.
            if (start < 350) {
                Toast.makeText(getContext(), "Start must be ≥ 350", Toast.LENGTH_SHORT).show();
                return;
            }
            if (end > 1050) {
                Toast.makeText(getContext(), "End must be ≤ 1050", Toast.LENGTH_SHORT).show();
                return;
            }
            if (end < start) {
                Toast.makeText(getContext(), "End must be ≥ Start", Toast.LENGTH_SHORT).show();
                return;
            }

            // 创建新项目
            String newId = "pfd_custom_" + System.currentTimeMillis();
            // The id is the current time in milliseconds behind the "pfd_custom_" prefix that the
            // drag callback checks; inputs 400 and 700 give the value text "400 - 700 nm".
            String value = start + " - " + end + " nm";
            ProAdapter.ProItem newItem = new ProAdapter.ProItem(newId, name, value, false);

            // 插入到最后一行（按钮行）之前
            int insertPos = adapter.getItemCount() - 1; // 插入到按钮行之前
            // getItemCount() - 1 places the row just above the final button row; with 21 rows it
            // goes to index 20 and the button row moves to 21.
            items.add(insertPos, newItem);
            adapter.notifyItemInserted(insertPos);
            // The order is saved right after the insert, as it is after each drag.
            adapter.saveOrder();
            dialog.dismiss();
        });

        dialog.show();
        Window window = dialog.getWindow();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // 默认项目定义
    private List<ProAdapter.ProItem> createDefaultItems() {
        // Built only when loadOrder returns an empty list. The ids are the same in both modes and
        // only the PPFD and PAR labels change, for example "ePPFD" instead of "PPFD" outside
        // DEFAULT mode.
        List<ProAdapter.ProItem> list = new ArrayList<>();
        // 根据模式决定是否需要在列表中显示 e 前缀
        if ("DEFAULT".equals(mode)) {
            list.add(new ProAdapter.ProItem("ppfd", "PPFD", "µmol/m²/s", false));
            list.add(new ProAdapter.ProItem("par", "PAR", "mW/cm²", false));
        } else {
            list.add(new ProAdapter.ProItem("ppfd", "ePPFD", "µmol/m²/s", false));
            list.add(new ProAdapter.ProItem("par", "ePAR", "mW/cm²", false));
        }
        list.add(new ProAdapter.ProItem("illumination", "Illumination", "lx", false));
        list.add(new ProAdapter.ProItem("pfd", "PFD MAX", "µmol/m²/s", false));
        list.add(new ProAdapter.ProItem("pfd_r", "PFD-R", "µmol/m²/s", false));
        list.add(new ProAdapter.ProItem("pfd_g", "PFD-G", "µmol/m²/s", false));
        list.add(new ProAdapter.ProItem("pfd_b", "PFD-B", "µmol/m²/s", false));
        list.add(new ProAdapter.ProItem("pfd_uv", "PFD-UV", "µmol/m²/s", false));
        list.add(new ProAdapter.ProItem("pfd_farred", "PFD-Far Red", "µmol/m²/s", false));
        list.add(new ProAdapter.ProItem("dli", "DLI", "mol/m²/day", false));
        list.add(new ProAdapter.ProItem("peak", "Peak Wavelength", "λp", false));
        list.add(new ProAdapter.ProItem("peakv", "Peak Wavelength Value", "λpV", false));
        list.add(new ProAdapter.ProItem("ratio_rb", "R/B Ratio", "", false));
        list.add(new ProAdapter.ProItem("ratio_rfr", "R/FR Ratio", "", false));
        list.add(new ProAdapter.ProItem("cct", "Correlated Color Temperature", "K", false));
        list.add(new ProAdapter.ProItem("cri", "Color Rendering Index", "Ra", false));
        list.add(new ProAdapter.ProItem("chl_a", "Chlorophyll A", "mW/cm²", false));
        list.add(new ProAdapter.ProItem("chl_b", "Chlorophyll B", "mW/cm²", false));
        list.add(new ProAdapter.ProItem("integration", "Integration Time", "us", false));
        return list;
    }
}
