/*
 * Shows a small draggable overlay window with auto-mode scan progress and a close button. onCreate
 * inflates the view, adds it through WindowManager, wires the close button and dragging, and
 * registers a receiver for ScanService.ACTION_SCAN_UPDATE broadcasts. onStartCommand loads the
 * total and current count from the start intent or AutoModePreferences and draws them, and each
 * accepted broadcast redraws through updateProgress. When the count reaches the total, or the
 * close button is pressed, auto mode is turned off and both this service and ScanService are
 * stopped. onDestroy then removes the overlay and the receiver.
 */
package com.example.par.modules.automode.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.par.R;
import com.example.par.modules.automode.contract.AutoModePreferences;
import com.example.par.modules.main.services.ScanService;

public class FloatingWindowService extends Service {

    private WindowManager windowManager;
    private View floatingView;
    private TextView progressText;

    /**
     * Last count shown; it is reloaded from saved progress on each start command and replaced by
     * each accepted broadcast.
     */
    private int currentCount = 0;
    /**
     * Target number of measurements; zero or less makes updateProgress show a plain running count
     * instead of "n / total".
     */
    private int totalCount;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        floatingView = LayoutInflater.from(this)
                .inflate(R.layout.floating_window, null);

        // progress text
        progressText = floatingView.findViewById(R.id.floating_progress);
        // set initial size in pixels (not dp)
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                200,  // width
                200,  // height
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // Top-left gravity makes x and y offsets from the screen's top-left corner, so the window
        // starts 50 px in and 200 px down; the drag listener later rewrites these same fields.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 50;
        params.y = 200;

        // A TYPE_APPLICATION_OVERLAY window needs the draw-over-apps permission, which
        // AutoModeFragment checks before starting this service; FLAG_NOT_FOCUSABLE leaves key
        // input with the app underneath.
        windowManager.addView(floatingView, params);

        // Close (X) button logic
        View closeBtn = floatingView.findViewById(R.id.close_btn);
        // Closing clears both the auto-mode and DLI flags, then stops this service and the scan
        // service so no further measurements or updates arrive.
        closeBtn.setOnClickListener(v -> {
            AutoModePreferences.setAutoModeEnabled(getApplicationContext(), false);
            AutoModePreferences.setDLIEnabled(getApplicationContext(), false);
            stopSelf();

            Intent intent = new Intent(getApplicationContext(), ScanService.class);
            stopService(intent);
        });

        // Register receiver for measurement updates
        IntentFilter filter = new IntentFilter(ScanService.ACTION_SCAN_UPDATE);

        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps cannot
        // deliver broadcasts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(scanReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(scanReceiver, filter);
        }

        enableDrag(floatingView, params);
    }

    /**
     * Each move sets the window to its position at touch-down plus the finger's total offset since
     * then, so error does not build up across move events. Example: down at raw (300, 400) with
     * the window at (50, 200), then a move to (320, 390), gives (70, 190).
     */
    private void enableDrag(View view, WindowManager.LayoutParams params) {

        view.setOnTouchListener(new View.OnTouchListener() {
            private int lastX, lastY, paramX, paramY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        paramX = params.x;
                        paramY = params.y;
                        // Consuming ACTION_DOWN is what lets the following ACTION_MOVE events
                        // reach this listener.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;

                        params.x = paramX + dx;
                        params.y = paramY + dy;

                        windowManager.updateViewLayout(view, params);
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; fall back to the saved count
        totalCount = intent != null
                ? intent.getIntExtra("total_count", AutoModePreferences.getSavedCount(this))
                : AutoModePreferences.getSavedCount(this);
        // Progress comes from preferences, so a recreated service shows the last saved count
        // instead of zero.
        currentCount = AutoModePreferences.getSavedProgress(this);
        updateProgress(currentCount);
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent case above.
        return START_STICKY;
    }

    /**
     * With a positive total it shows e.g. "7 / 10"; at "10 / 10" or beyond it turns auto mode off
     * and stops ScanService and this service. With no total it shows "Scanned: 7". Nothing happens
     * before the view exists.
     */
    private void updateProgress(int count) {
        if (progressText != null) {
            if (totalCount > 0) {
                progressText.setText(count + " / " + totalCount);

                // 🔥 STOP SERVICE when done
                if (count >= totalCount) {
                    AutoModePreferences.setAutoModeEnabled(getApplicationContext(), false);
                    Intent stopServiceIntent = new Intent(getApplicationContext(), ScanService.class);
                    stopService(stopServiceIntent);
                    stopSelf(); // stop floating window
                }
            } else {
                progressText.setText("Scanned: " + count);
            }
        }
    }

    // Receive progress update
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ScanService.ACTION_SCAN_UPDATE.equals(intent.getAction())) {
                // A missing count reads as -1, which fails the count >= 0 test below.
                int count = intent.getIntExtra("current_count", -1);
                boolean success = intent.getBooleanExtra("save_success", false); // 🔥 check success

                if (count >= 0 && success) {  // ✅ Only update if actual measurement saved
                    currentCount = count;
                    updateProgress(currentCount);
                }
            }
        }
    };

    /**
     * floatingView is nulled after removal so a second call skips it; DLI mode is turned off
     * however the service ends, whether by close button, reaching the total, or an outside stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }

        unregisterReceiver(scanReceiver);

        AutoModePreferences.setDLIEnabled(getApplicationContext(), false);
    }
}
