/*
 * Lets the user edit four measurement settings kept in the "user_prefs" SharedPreferences file:
 * the custom-wavelength switch, a DLI number, a wavelength name and a wavelength range.
 * onCreateView loads the saved values into the views and wires the controls. The switch greys out
 * or enables the wavelength container. Save checks the name and range only while the switch is on,
 * then writes all four values and pops the back stack. Cancel pops the back stack without writing
 * anything.
 */
package com.example.par.modules.setting.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.example.par.R;
import com.example.par.components.editviews.AllEditView;

import java.util.Objects;

public class AdvancedMeasurementSettingFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /* ================= Keys ================= */
    private static final String PREFS_NAME = "user_prefs";
    /**
     * These four keys are read in onCreateView and written in savePreferences, so a rename must
     * change both sides together.
     */
    private static final String KEY_SWITCH = "custom_wavelength_enabled";
    private static final String KEY_DLI = "dli_24h_value";
    private static final String KEY_WAVELENGTH_NAME = "wavelength_name";
    private static final String KEY_WAVELENGTH_RANGE = "wavelength_range";

    /* ================= Views ================= */
    private SwitchCompat CustomWavelengthSwitch;
    private AllEditView dliEditView;
    private AllEditView wavelengthNamingEditView;
    private AllEditView wavelengthRangeEditView;

    /* ================= Data ================= */
    private String wavelengthName;
    private String wavelengthRange;

    private String mParam1;
    private String mParam2;

    public static AdvancedMeasurementSettingFragment newInstance(String param1, String param2) {
        AdvancedMeasurementSettingFragment fragment = new AdvancedMeasurementSettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_advanced_measurement_setting, container, false);

        // 初始化视图
        CustomWavelengthSwitch = view.findViewById(R.id.custom_wavelength_switch);
        dliEditView = view.findViewById(R.id.dli1_24h_name_editview);
        wavelengthNamingEditView = view.findViewById(R.id.wavelength_naming_editview);
        wavelengthRangeEditView = view.findViewById(R.id.wavelength_range_editview);
        View wavelengthContainer = view.findViewById(R.id.wavelength_container);

        // 读取已保存的设置
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean enabled = sharedPreferences.getBoolean(KEY_SWITCH, false);
        // The default 24 matches the fallback in savePreferences, so a missing value and an
        // unparsable value both show as 24.
        int dliValue = sharedPreferences.getInt(KEY_DLI, 24);
        wavelengthName = sharedPreferences.getString(KEY_WAVELENGTH_NAME, "");
        wavelengthRange = sharedPreferences.getString(KEY_WAVELENGTH_RANGE, "");

        // 设置初始状态
        CustomWavelengthSwitch.setChecked(enabled);
        dliEditView.setText(String.valueOf(dliValue));
        wavelengthNamingEditView.setText(wavelengthName);
        wavelengthRangeEditView.setText(wavelengthRange);
        // The container's state is set before the listener is attached, so it matches the saved
        // switch state from the start, not only after a toggle.
        setContainerEnabled(wavelengthContainer, enabled);

        CustomWavelengthSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setContainerEnabled(wavelengthContainer, isChecked);
        });
        view.findViewById(R.id.save_btn).setOnClickListener(v -> {
            /* ===== 读取界面数据 ===== */
            String dliString = Objects.requireNonNull(dliEditView.getText()).toString();
            wavelengthName = Objects.requireNonNull(wavelengthNamingEditView.getText()).toString();
            wavelengthRange = Objects.requireNonNull(wavelengthRangeEditView.getText()).toString();
            boolean customWavelengthEnabled = CustomWavelengthSwitch.isChecked();

            /* ===== 校验逻辑 ===== */
            if (customWavelengthEnabled) {
                if (!validateInputs(wavelengthName, wavelengthRange)) {
                    return; // 校验不通过，直接返回
                }
            }

            savePreferences(customWavelengthEnabled,
                    dliString,
                    wavelengthName,
                    wavelengthRange);

            backToHome();
        });

        // 取消按钮
        View cancelBtn = view.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(v -> {
            backToHome();
        });

        return view;
    }

    /**
     * 保存信息
     */
    private void savePreferences(boolean enabled, String dliString, String wavelengthName, String wavelengthRange) {
        // An empty or non-integer entry such as "" or "12.5" keeps 24. A signed value such as "-3"
        // parses and is stored as is.
        int dli = 24;
        try {
            dli = Integer.parseInt(dliString);
        } catch (NumberFormatException e) {
            // 默认 24
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reading the values again right after this sees the new data.
        requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SWITCH, enabled)
                .putInt(KEY_DLI, dli)
                .putString(KEY_WAVELENGTH_NAME, wavelengthName)
                .putString(KEY_WAVELENGTH_RANGE, wavelengthRange)
                .apply();
    }

    /**
     * 校验逻辑
     */
    private boolean validateInputs(String wavelengthName, String wavelengthRange) {

        // 1️⃣ 名称不能为空
        if (wavelengthName.trim().isEmpty()) {
            Toast.makeText(getContext(), "Please enter wavelength name", Toast.LENGTH_SHORT).show();
            return false;
        }

        // 2️⃣ 格式校验（纯数字 + 横杠），例如 350-1050
        if (!wavelengthRange.matches("\\d{3}-\\d{3,4}")) {
            Toast.makeText(getContext(), "Please Check the Wavelength Range Format: xxx-xxx", Toast.LENGTH_SHORT).show();
            return false;
        }

        // 3️⃣ 拆分数值
        String[] parts = wavelengthRange.split("-");
        // The regex allows only digits of up to four characters, so these parses cannot throw or
        // overflow.
        int start = Integer.parseInt(parts[0]);
        int end = Integer.parseInt(parts[1]);

        // 4️⃣ 范围校验
        if (start < 350 || end > 1050 || start >= end) {
            Toast.makeText(getContext(), "Please Check the Wavelength Range: 350-1050", Toast.LENGTH_SHORT).show();
            return false;
        }

        // ✅ 所有校验通过
        return true;
    }

    /**
     * Recursively sets the enabled state on the view and all its descendants. SwitchCompat views
     * are skipped, so the switch stays usable when it sits inside the tree. Only the view with the
     * container id gets its alpha and background changed.
     */
    private void setContainerEnabled(View view, boolean enabled) {
        if (view instanceof SwitchCompat) return;

        view.setEnabled(enabled);

        if (view.getId() == R.id.wavelength_container) {
            if (enabled) {
                view.setAlpha(1f);
                view.setBackgroundColor(getResources().getColor(R.color.par_gray));
            } else {
                // The disabled look is half opacity with the semi-transparent gray background; the
                // enabled look restores full opacity and the normal gray.
                view.setAlpha(0.5f);
                view.setBackgroundColor(getResources().getColor(R.color.gray_semi));
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setContainerEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * 退出
     */
    private void backToHome() {
        // When nested in a parent fragment, this fragment is popped from the parent's child back
        // stack; otherwise it is popped from the activity's back stack. If this fragment was not
        // added to a back stack, nothing changes.
        if (getParentFragment() != null) {
            getParentFragment()
                    .getChildFragmentManager()
                    .popBackStack();
        } else {
            requireActivity()
                    .getSupportFragmentManager()
                    .popBackStack();
        }
    }
}
