/*
 * Hosts HomeFragment and full-screen pages in one container, shows a red or green dot for PAR
 * initialisation, and owns the USB link. On USB connect it polls the device once a second until a
 * valid frame marks it initialised, and disconnect clears that state. It tracks whether the
 * current source is BLE or USB from DeviceStatus and USB events. switchToFullPage hides home and
 * stretches the container to the top, and a back-stack listener undoes that when home is visible
 * again.
 */
package com.example.par.modules.main.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.par.R;
import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.main.contract.ScanStatus;
import com.example.par.modules.main.services.ScanService;
import com.example.par.utils.USB.USB;
import com.example.par.utils.USB.USBManager;
import com.example.par.utils.cmd.Cmd;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes that tell apart the runtime permission reply and the settings screen launch.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 100;
    private static final int REQUEST_MANAGE_ALL_FILES = 101;

    /**
     * Kept so the USB callbacks and onResume can register the same listener again with USBManager.
     */
    private USB.Listener usbListener;
    /**
     * Created on the main thread, so it posts to the main looper and polling runs there.
     */
    private android.os.Handler parHandler = new android.os.Handler();
    /**
     * Set from startPARPolling until stopPARPolling. While it is set, startPARPolling does
     * nothing.
     */
    private Runnable parTask;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    // 顶部红绿圆点
    private View statusIndicator;
    /**
     * BLE, USB or null for none. It is updated by the BLE address observer and the USB callbacks.
     */
    private DeviceStatus.SourceType currentSource = null;
    private String currentBleAddress = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable full screen (edge-to-edge) mode
        EdgeToEdge.enable(this);

        // Set the main layout
        setContentView(R.layout.activity_main);

        // Adjust padding for system bars (status bar, navigation bar) to keep fragment container safe
        View mainLayout = findViewById(R.id.main);
        // Edge-to-edge draws under the system bars, so the root is padded by their insets.
        // Returning the insets lets children see them too.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        checkAndRequestPermissions();

        // 初始化为红色（未初始化），之后初始化成功就改为绿色
        statusIndicator = findViewById(R.id.status_indicator);
        // Bound to the activity lifecycle, so the dot gets the current value on each start and red
        // is shown until a true value arrives.
        DeviceStatus.get()
                .getParInitialised()
                .observe(this, parInitialised -> {
                    if (Boolean.TRUE.equals(parInitialised)) {
                        statusIndicator.setBackgroundResource(R.drawable.status_dot_green);
                    } else {
                        statusIndicator.setBackgroundResource(R.drawable.status_dot_red);
                    }
                });

        // A non-null address makes BLE the source. Without one, the source is USB if
        // USBManager.get returns a device, else none. Example: the address is cleared while a USB
        // device is open, so the source becomes USB.
        DeviceStatus.get()
                .getBleDeviceAddress().observe(this, addr -> {
                    currentBleAddress = addr;
                    if (addr != null) {
                        currentSource = DeviceStatus.SourceType.BLE;
                    } else {
                        // USB 是否存在：根據 USB Manager 的狀態
                        if (USBManager.get() != null) {
                            currentSource = DeviceStatus.SourceType.USB;
                        } else {
                            currentSource = null; // 都沒有
                        }
                    }
                    Log.d("Source", "currentSource=" + currentSource + " bleAddr=" + currentBleAddress);
                });

        // Assigns usbListener here, before onResume registers it again.
        USB_Initial(savedInstanceState);
    }
    @Override
    protected void onStop() {
        super.onStop();

        // 判断是否是真正退出（如果是旋转屏幕，暂时不退）
        boolean isChangingConfig = isChangingConfigurations();
        // Only a finishing activity ends the scan; rotation, Home or another app in front keep the
        // service running.
        if (!isChangingConfig && isFinishing()) {
        // 真正退出App了，关闭Service
             Intent serviceIntent = new Intent(this, ScanService.class);
             // Stopping a service that is not running has no effect.
             stopService(serviceIntent);
            Log.i("Service","Been stoped");
        }
    }
    private void checkAndRequestPermissions() {
        // From Android 11, broad file access comes only from the All files access setting. Older
        // versions ask for read and write storage at runtime instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 检查是否有所有文件访问权限
            if (!Environment.isExternalStorageManager()) {
                // 跳转到 “All files access” 设置页
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // This runs on each onCreate, rotation included, so the settings screen opens
                // again each time until access is granted.
                startActivityForResult(intent, REQUEST_MANAGE_ALL_FILES);
                Toast.makeText(this,"Please Permit",Toast.LENGTH_LONG).show();
            }
        } else {
            // Android 10 及以下使用传统权限请求
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                // 請求
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        REQUEST_STORAGE_PERMISSION);
            }
        }
    }
    // 收到權限回覆
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            boolean granted = true;
            // A single denied permission marks the whole request denied. An empty result array, as
            // on a cancelled request, leaves granted true.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                Log.d("PERMISSION", "存储权限已授予");
            } else {
                Log.d("PERMISSION", "存储权限被拒绝");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 恢复活动
        Content_Container_Initial();
        // The listener of the previous resume is removed first, so one listener runs per change.
        if (backStackListener != null) getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        // Undoes what switchToFullPage sets once a back-stack change leaves home visible again.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener = () -> {
            Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("HOME");
            View statusTopLayout = findViewById(R.id.status_top_layout);
            View contentContainer = findViewById(R.id.content_container);

            // 判断是否是回到 HomeFragment
            if (homeFragment != null && homeFragment.isVisible()) {
                // isVisible is false while home is hidden, so the layout is restored only when a
                // pop has revealed it.
                if (statusTopLayout != null) statusTopLayout.setVisibility(View.VISIBLE);
                if (contentContainer != null) {
                    ConstraintLayout.LayoutParams params =
                            (ConstraintLayout.LayoutParams) contentContainer.getLayoutParams();
                    // Moves the container back below the status bar, in place of the parent-top
                    // constraint set for full pages.
                    params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    params.topToBottom = R.id.status_top_layout; // ← 恢复原状
                    contentContainer.setLayoutParams(params);
                }
            }
        });
        //重新获取注册的监听
        // A scan running since before the app went to the background keeps the USB listener it
        // took, or its frames would no longer reach it.
        if (!Boolean.TRUE.equals(ScanStatus.get().getValue())) USBManager.setListener(usbListener);

    }
    //Initial USB manager
    private void USB_Initial(Bundle savedInstanceState)
    {
        // The listener is stored in the field in the same expression, so the callbacks can
        // register themselves again by reference.
        USBManager.init(this, usbListener = new USB.Listener() {
            @Override
            public void onConnected() {
                Log.d("USB", "connected");

                // Makes this activity's listener the registered one again before polling starts.
                USBManager.setListener(usbListener);
                // Polling starts only on connect and keeps writing until a valid frame arrives.
                startPARPolling();
                // A BLE address keeps BLE as the source.
                if (currentBleAddress == null) currentSource = DeviceStatus.SourceType.USB;
            }

            @Override
            public void onDisconnected() {
                Log.d("USB", "disconnected");
                // Clears initialisation first, so the dot turns red and the buttons block. A later
                // reconnect polls again.
                DeviceStatus.get().setParInitialised(false);
                stopPARPolling();
                //重新获取注册的监听
                USBManager.setListener(usbListener);
                // A BLE source is left as it is; only a USB source is cleared.
                if (currentSource == DeviceStatus.SourceType.USB) {
                    currentSource = null;
                }
            }

            @Override
            public void onNewData(byte[] data) {
                Log.d(
                        "USB",
                        "recv raw: " + USB.bytesToHex(data)
                );
            }

            @Override
            public void onValidFrame(byte[] packet, int type) {
                // ✅ 一个完整的 PAR 协议帧
                Log.i("USB", "recv"+USB.bytesToHex(packet));
                // Any valid frame, spectrum or short, counts as proof the device is initialised
                // and stops the init polling.
                DeviceStatus.get().setParInitialised(true);
                stopPARPolling();
                // The logs label type 0x05F6 a spectrum frame; any other type is logged as a short
                // frame with its bytes.
                if(type==0x05F6){
                    Log.d(
                            "USB",
                            "✅ 光谱帧 (len=" + type + ")"
                    );
                }else {
                    Log.d(
                            "USB",
                            "✅ 短帧 (len=" + type + "): " +
                                    USB.bytesToHex(packet)
                    );
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });

    }
    // set listener
    public USB.Listener getUsbListener() {
        return usbListener;
    }
    public View getStatusIndicator() { return statusIndicator; }

    /**
     * A second connect while a loop is scheduled starts no second loop.
     */
    private void startPARPolling() {
        if (parTask != null) return; // ⛔ 已经在轮询，禁止再启

        parTask = new Runnable() {
            @Override
            public void run() {

                // Checked on every tick. Once initialised, the tick returns without reposting,
                // which ends the loop, but parTask stays set until stopPARPolling.
                Boolean initOk = DeviceStatus.get()
                        .getParInitialised()
                        .getValue();

                // 已初始化 → 立即终止
                if (Boolean.TRUE.equals(initOk)) {
                    return;
                }

                // 发送命令
                USB usb = USBManager.get();
                // With no open USB device the tick writes nothing but still reschedules, so
                // polling continues until stopped or initialised.
                if (usb != null) {
                    Log.d("PAR", "轮询发送初始化命令...");
                    usb.write(Cmd.CMD_SET_AUTO_EXPOSURE_MODE);
                }

                // 继续下一轮
                parHandler.postDelayed(this, 1000);
            }
        };

        // The first command goes out at once and later ones every 1000 ms.
        parHandler.post(parTask);
    }

    /**
     * Removing the callbacks cancels a pending tick. Clearing parTask lets the next connect start
     * polling again.
     */
    private void stopPARPolling() {
        if (parTask != null) {
            parHandler.removeCallbacks(parTask);
            parTask = null;
        }
    }
    /**
     * Adds home only when no fragment has the HOME tag, so repeated resumes and restored state
     * never add a second one.
     */
    private void Content_Container_Initial()
    {
        // 检查是否已经添加 HomeFragment
        if (getSupportFragmentManager().findFragmentByTag("HOME") == null) {
            // 如果没有添加，现在才添加 HomeFragment
            HomeFragment homeFragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_container, homeFragment, "HOME")
                    .commit();

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases USB on every destroy, including rotation; onResume then registers the listener
        // again. This activity's polling ends with it; the next one polls after its own connect.
        stopPARPolling();
        USBManager.release();
    }


    //Activity switch fragments
    public void switchToFullPage(Fragment targetFragment, String tag) {
        // Shows a page over home. It adds the page under its tag, hides home and every other
        // visible top-level fragment, and records one back-stack entry, so Back pops it and shows
        // them again.
        FragmentManager fm = getSupportFragmentManager();

        // 1.开启事务
        FragmentTransaction tx = fm.beginTransaction()
                .setReorderingAllowed(true)
                .setCustomAnimations(0, 0, 0, 0)  // 关闭所有动画
                .setTransition(FragmentTransaction.TRANSIT_NONE);

        Fragment homeFragment = fm.findFragmentByTag("HOME");

        // 2.添加目标Fragment（如果已存在同 tag 的，先移除再添加）
        Fragment existing = fm.findFragmentByTag(tag);
        // An older page with the same tag is removed so only one exists and the new one is on top.
        // Its earlier back-stack entry stays.
        if (existing == null) {
            // 第一次添加
            tx.add(R.id.content_container, targetFragment, tag);
        } else {
            // 已存在的，移除再重新添加，确保在栈顶
            tx.remove(existing);
            tx.add(R.id.content_container, targetFragment, tag);
        }
        // 3. 隐藏HomeFragment
        if (homeFragment != null && homeFragment.isVisible()) {
            tx.hide(homeFragment);
        }
        // 4. 隐藏所有其他 Fragment
        for (Fragment f : fm.getFragments()) {
            // Home is left out because it is handled above, and the target is not added yet, so it
            // is never hidden here.
            if (f != targetFragment && f != homeFragment && f.isVisible()) {
                tx.hide(f);
            }
        }

        // 5.加入返回栈
        tx.addToBackStack(tag);


        tx.commit();
        // Runs the transaction now instead of later on the main thread, so the page is in place
        // before the layout is changed.
        fm.executePendingTransactions();

        View statusTopLayout = findViewById(R.id.status_top_layout);
        // The status row leaves the layout, and the container is then pinned to the parent top to
        // fill the freed space.
        if (statusTopLayout != null)
            statusTopLayout.setVisibility(View.GONE);

        View contentContainer = findViewById(R.id.content_container);
        if (contentContainer != null) {
            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams) contentContainer.getLayoutParams();

            // 取消与 status_top_layout 的 top 约束
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;

            // 让 content_container 顶到父容器顶部
            params.topToTop = R.id.main;

            contentContainer.setLayoutParams(params);
        }

    }

}
