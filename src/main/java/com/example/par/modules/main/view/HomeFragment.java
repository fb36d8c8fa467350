/*
 * Builds the home screen. It puts the STD/PRO tab host in a child container, sends Back through
 * the child back stack, and wires buttons that start or stop ScanService, save sensor data, and
 * open the maps, records and settings pages through MainActivity. Scan button text and stop button
 * colour follow ScanStatus and DeviceStatus through observers bound to the view lifecycle. Scan
 * and stop first check that the PAR device is initialised, and show a dialog if it is not.
 */
package com.example.par.modules.main.view;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.par.R;
import com.example.par.components.alertdialog.AllAlertDialog;
import com.example.par.components.alertdialog.WhiteBGDialog;
import com.example.par.components.alertdialog.WhiteBGDialogInput;
import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.main.contract.ScanStatus;
import com.example.par.modules.main.services.ScanService;
import com.example.par.modules.parmaps.view.ParMapsFragment;
import com.example.par.modules.savestore.contract.SaveWriter;
import com.example.par.modules.setting.contract.BleManager;
import com.example.par.modules.setting.view.FileManagementFragment;
import com.example.par.modules.setting.view.SettingFragment;

public class HomeFragment extends Fragment {

    /**
     * Kept as fields because the status observers and click actions change their text and colour
     * after setup.
     */
    private TextView scanBtn, stopBtn;
    private Button newsaveBtn;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // 必须 inflate，把自己变成真正的 View
        return inflater.inflate(R.layout.fragment_home, container, false);
    }


    /**
     * Runs on every view creation. The tab host is added only the first time, while the back
     * callback and observers are bound again to each new view lifecycle.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化 Tabs
        HomeTabFragment tabFragment = new HomeTabFragment();
        // On recreation the child fragment manager has already restored the tab fragment, so it is
        // not replaced.
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.home_tab_content_container, tabFragment)
                    .commit();
        }

// ⚠️ 必须在 commit 之后立刻执行
        getChildFragmentManager().executePendingTransactions();

// ===== 拦截系统返回（攔截返回鍵）=====
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {   // 這表示攔截返回鍵
                    @Override
                    public void handleOnBackPressed() {
                        // Pages pushed on the child back stack are popped first. Only when that
                        // stack is empty does Back go on to the activity.
                        if (getChildFragmentManager().getBackStackEntryCount() > 0) {  // ← 用 ChildFragmentManager
                            getChildFragmentManager().popBackStack();
                        } else {
                            // 讓系統處理返回
                            this.setEnabled(false);  // 臨時禁用攔截
                            // The callback is disabled before re-dispatching, or onBackPressed
                            // would call this same callback again in a loop. Nothing enables it
                            // again for the rest of this view's life.
                            requireActivity().onBackPressed();  // 執行系統返回（關閉 App）
                        }
                    }
                }
        );

        // ===== 初始化按钮 =====
        newsaveBtn = view.findViewById(R.id.new_save_btn);
        scanBtn = view.findViewById(R.id.scan_btn);
        stopBtn = view.findViewById(R.id.stop_scan_btn);
        TextView parMapsBtn = view.findViewById(R.id.par_maps_btn);
        TextView recordsBtn = view.findViewById(R.id.records_btn);
        TextView settingBtn = view.findViewById(R.id.setting_btn);

        //觀察狀態
        ScanStatus.get().observe(getViewLifecycleOwner(), isScan -> {
            // Null before any post is treated like false. The toast shows on every true delivery,
            // including the replay to a newly created view while a scan runs.
            if (isScan != null && isScan) {
                scanBtn.setText("Pause");
                Toast.makeText(getContext(), "Scan Start", Toast.LENGTH_LONG).show();
            }else{
                scanBtn.setText("Start");
            }
        });

        // The stop button is gray while disconnected and gets its own colour back on connecting.
        ColorStateList stopColors = stopBtn.getTextColors();
        DeviceStatus.get()
                .getParInitialised()
                .observe(getViewLifecycleOwner(), parInitialised -> {
                    // Null counts as not initialised, so the button is gray until a true value
                    // arrives.
                    if (!Boolean.TRUE.equals(parInitialised)) {
                        // ❌ PAR 未初始化
                        //每次重新设置
                        stopBtn.setTextColor(
                                requireContext().getColor(R.color.par_btn_gray));

                    } else {
                        // A full ColorStateList is restored, not one colour, so pressed and other
                        // state colours from the layout stay intact.
                        stopBtn.setTextColor(stopColors);
                    }
                });



        // Toggles the scan. When ScanStatus is not true it starts ScanService with a chosen
        // source; otherwise it stops the service.
        setClickFeedback(scanBtn, () -> {
            //拦截 DISCONNECTED
            boolean par_ok = Boolean.TRUE.equals(
                    DeviceStatus.get().getParInitialised().getValue()
            );
            // The device check comes first, so nothing is started or stopped while the device is
            // disconnected.
            if (!par_ok) {
                AllAlertDialog.show(requireContext(), "Device Disconnected");
                return;
            }
            // Null status counts as not scanning. This handler never sets ScanStatus; the button
            // text changes only when something else posts to it.
            if(!Boolean.TRUE.equals(ScanStatus.get().getValue())){
                Intent serviceIntent =new Intent(requireContext(), ScanService.class);
                // 判斷 BLE 是否真的準備好：不只地址對，函式庫狀態也要 OK
                BleManager bleMgr = BleManager.get(requireContext());
                String bleAddr = DeviceStatus.get().getBleDeviceAddress().getValue();
                // BLE is chosen only with a non-empty address and a BleManager ready to scan.
                // Example: an address is set but isReadyForScan is false, so USB is sent, even
                // when no USB device is present.
                boolean useBle = bleAddr != null && !bleAddr.isEmpty()
                        && bleMgr.isReadyForScan();

                if (useBle) {
                    // The source travels as the enum name string, "BLE" or "USB".
                    serviceIntent.putExtra(ScanService.EXTRA_SOURCE, DeviceStatus.SourceType.BLE.name());
                } else {
                    serviceIntent.putExtra(ScanService.EXTRA_SOURCE, DeviceStatus.SourceType.USB.name());
                }
                // Starting a service that is already running delivers another start command to it,
                // not a second instance.
                requireContext().startService(serviceIntent);
            }else{
                // Pausing stops the whole service. A later Start sends a fresh intent with the
                // source chosen again.
                Intent serviceIntent =new Intent(requireContext(), ScanService.class);
                Toast.makeText(getContext(), "Scan Pause", Toast.LENGTH_LONG).show();
                requireContext().stopService(serviceIntent);
            }
        });

        // Unlike the scan button, this one only stops. When no scan runs, it does nothing after
        // the device check.
        setClickFeedback(stopBtn, () -> {
            //拦截 DISCONNECTED
            boolean par_ok = Boolean.TRUE.equals(
                    DeviceStatus.get().getParInitialised().getValue()
            );

            if (!par_ok) {
                AllAlertDialog.show(requireContext(), "Device Disconnected");
                return;
            }
            if(Boolean.TRUE.equals(ScanStatus.get().getValue())){
                    Intent serviceIntent =new Intent(requireContext(), ScanService.class);
                    requireContext().stopService(serviceIntent);

            }
        });
        // Opens a name prompt, and a file is written only when the user confirms.
        newsaveBtn.setOnClickListener(v -> {
            WhiteBGDialogInput dialog =
                    new WhiteBGDialogInput(requireContext());

            dialog.setOnDialogClickListener(new WhiteBGDialog.OnDialogClickListener() {
                @Override
                public void onPositive() {
                    String fileName = dialog.getInputText();
                    // An empty name closes the dialog with nothing saved. A name made only of
                    // spaces passes this check.
                    if(!fileName.isEmpty())
                    SaveWriter.saveSensorFile(requireContext(),fileName ,false);
                }

                @Override
                public void onNegative() {}
            });
            dialog.show();
        });

        // Each tap builds a new fragment. switchToFullPage drops an existing one with the same tag
        // before adding it.
        setClickFeedback(parMapsBtn,
                () -> navigateTo(new ParMapsFragment(), "PARMAPS"));

        setClickFeedback(recordsBtn,
                () -> navigateTo(new FileManagementFragment(), "RECORDS"));

        setClickFeedback(settingBtn,
                () -> navigateTo(new SettingFragment(), "SETTING"));
    }

    /* ===== 工具方法 ===== */

    private void navigateTo(Fragment target, String tag) {
        // Only MainActivity can show full pages; under any other host the tap does nothing.
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).switchToFullPage(target, tag);
        }
    }

    /**
     * Example: in a 100×40 view, a release at (10,10) clicks, while a release at (-5,10) or
     * (10,40) does not.
     */
    private void setClickFeedback(TextView view, Runnable action) {
        // Every touch is consumed so the view gets no default touch handling; a click fires on
        // a release inside the view, not on cancel or after the finger slid off.
        view.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP && e.getX() >= 0 && e.getY() >= 0
                    && e.getX() < v.getWidth() && e.getY() < v.getHeight()) {
                v.performClick();
            }
            return true;
        });

        // The action runs from performClick, so an accessibility click also reaches it.
        view.setOnClickListener(v -> action.run());
    }
}
