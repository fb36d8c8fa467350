/*
 * Collects a project name, a measurement interval in minutes and a measurement count, and shows
 * the resulting total run time as either field changes. On save it validates the input, creates a
 * project folder under Documents/PAR/Store/Data, picks DLI or PPFD mode by comparing the run time
 * with the stored 24h DLI setting, saves the configuration, starts the floating progress window
 * when overlays are allowed, starts ScanService and pops back. The overlay permission is requested
 * when the view is created and again on save if still missing; onActivityResult opens the floating
 * window once it is granted.
 */
package com.example.par.modules.automode.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.par.R;
import com.example.par.components.buttons.AllSaveButtons;
import com.example.par.components.editviews.AllEditView;
import com.example.par.modules.automode.contract.AutoModePreferences;
import com.example.par.modules.automode.services.FloatingWindowService;
import com.example.par.modules.main.services.ScanService;

import java.io.File;

public class AutoModeFragment extends Fragment {

    /**
     * Request code that onActivityResult matches to recognise the return from the overlay settings
     * screen.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 1001;

    private AllEditView measurementIntervalEdit;
    private AllEditView numberOfMeasurementsEdit;
    private AllEditView projectNameEdit;
    private AllSaveButtons saveButtons;
    private TextView totalMeasurementTimeText;

    public static AutoModeFragment newInstance(String param1, String param2) {
        AutoModeFragment fragment = new AutoModeFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("CutPasteId")
    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_auto_mode, container, false);

        // The permission screen opens as soon as the form is shown, so the user can grant it
        // before saving.
        if (!Settings.canDrawOverlays(getContext())) {
            requestOverlayPermission();
        }

        measurementIntervalEdit = view.findViewById(R.id.measurement_interval_editview);
        numberOfMeasurementsEdit = view.findViewById(R.id.number_of_measurements_editview);
        totalMeasurementTimeText = view.findViewById(R.id.total_measurement_time_textview);

        measurementIntervalEdit.setSuffixText("min");

        // One watcher serves both fields, so editing either recalculates the total time.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateTotalTime();
            }
            @Override public void afterTextChanged(Editable s) {}
        };

        measurementIntervalEdit.addTextChangedListener(watcher);
        numberOfMeasurementsEdit.addTextChangedListener(watcher);

        // ✅ SAVE BUTTON
        view.findViewById(R.id.save_btn).setOnClickListener(v -> saveProjectDirectory());

        // ❌ CANCEL BUTTON
        view.findViewById(R.id.cancel_btn).setOnClickListener(v -> backToHome());

        return view;
    }

    /**
     * Total hours are interval × count / 60. Example: 30 min × 5 = 150 min gives "2.5 h", while 30
     * min × 4 = 120 min gives "2 h" with no decimal.
     */
    private void calculateTotalTime() {

        String intervalStr = measurementIntervalEdit.getText().toString().trim();
        String numStr = numberOfMeasurementsEdit.getText().toString().trim();

        // An empty field shows "0 h" rather than being parsed.
        if (intervalStr.isEmpty() || numStr.isEmpty()) {
            totalMeasurementTimeText.setText("0 h");
            return;
        }

        try {
            int interval = Integer.parseInt(intervalStr);
            int count = Integer.parseInt(numStr);

            double totalHours = (interval * count) / 60.0;

            // A whole number of hours is printed without a decimal; otherwise one decimal place is
            // used.
            if (totalHours == (int) totalHours) {
                totalMeasurementTimeText.setText((int) totalHours + " h");
            } else {
                totalMeasurementTimeText.setText(String.format("%.1f h", totalHours));
            }

        } catch (NumberFormatException e) {
            // Text that is not an int, such as "-" or a number too large, also shows "0 h".
            totalMeasurementTimeText.setText("0 h");
        }
    }

    /**
     * Each failed check shows a toast and returns before anything is written or started, so only a
     * complete, valid form creates a folder and starts services.
     */
    private void saveProjectDirectory() {
        String projectName =
                ((AllEditView) getView().findViewById(R.id.project_name_editview)).getText().toString().trim();

        String interval = measurementIntervalEdit.getText().toString().trim();
        String numMeasurements = numberOfMeasurementsEdit.getText().toString().trim();

        if (projectName.isEmpty()) {
            Toast.makeText(getContext(), "Please enter Project Name", Toast.LENGTH_SHORT).show();
            return;
        }
        if (interval.isEmpty()) {
            Toast.makeText(getContext(), "Please enter Measurement Interval", Toast.LENGTH_SHORT).show();
            return;
        }
        if (numMeasurements.isEmpty()) {
            Toast.makeText(getContext(), "Please enter Number of Measurements", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both values are read before the folder is made, so a value that is not a whole number
        // creates nothing and a corrected retry is not refused as an existing folder.
        int intervalValue, numValue;
        try {
            intervalValue = Integer.parseInt(interval);
            numValue = Integer.parseInt(numMeasurements);
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "Please enter whole numbers", Toast.LENGTH_SHORT).show();
            return;
        }

        File baseDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "PAR/Store/Data"
        );

        // Parent folders are made first; if this fails, the later mkdirs on the project folder
        // fails too and reports it.
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }

        File projectDir = new File(baseDir, projectName);

        // An existing folder stops the save, so each project name can be started only once.
        if (projectDir.exists()) {
            Toast.makeText(getContext(), "Project folder already exists", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean created = projectDir.mkdirs();
        if (created) {
            Toast.makeText(getContext(), "Project folder created", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "Failed to create project folder", Toast.LENGTH_SHORT).show();
            return;
        }

        // 🔥 Get 24h DLI value from settings
        SharedPreferences sp = requireActivity()
                .getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        // Example: 60 min × 30 measurements = 30 h, at or above the default 24, so DLI mode is
        // enabled; 30 min × 10 = 5 h stays in PPFD mode.
        int dli24hValue = sp.getInt("dli_24h_value", 24); // default 24

        // 🔥 Calculate total measurement hours
        double totalMeasurementHours = (intervalValue * numValue) / 60.0;

        // 🟢 LOGIC CHECK
        if (totalMeasurementHours >= dli24hValue) {
            // Enable DLI mode
            AutoModePreferences.setPPFDSumValue(requireContext(), 0f);
            AutoModePreferences.setDLIEnabled(requireContext(), true);
        } else {
            // PPFD mode
            AutoModePreferences.setPPFDSumValue(requireContext(), 0f);
            // Both branches reset the PPFD sum to zero, so a new run never carries over an earlier
            // total.
            AutoModePreferences.setDLIEnabled(requireContext(), false);
        }

        // 🔥 START FLOATING SERVICE ONLY IF PERMISSION OK
        if (Settings.canDrawOverlays(getContext())) {
            // total_count lets the window show "n / total". Without the permission, the window is
            // started later from onActivityResult without this extra, and the service falls back
            // to its stored count.
            Intent serviceIntent = new Intent(requireContext(), FloatingWindowService.class);
            serviceIntent.putExtra("total_count", numValue);
            requireContext().startService(serviceIntent);
        } else {
            requestOverlayPermission();
        }

        // 🔥 START SCAN SERVICE
        AutoModePreferences.setAutoModeEnabled(requireContext(), true);
        // Auto mode, the configuration and a progress of zero are saved before ScanService starts,
        // so the run and the floating window read the new values.
        AutoModePreferences.saveConfig(requireContext(), intervalValue, numValue, projectName);
        AutoModePreferences.saveProgress(requireContext(), 0);

        Intent scanIntent = new Intent(requireContext(), ScanService.class);
        // Casting to long before multiplying keeps the millisecond value in long arithmetic; 15
        // min becomes 900000 ms.
        scanIntent.putExtra(ScanService.EXTRA_INTERVAL, (long) intervalValue * 60 * 1000L); // minutes → ms
        scanIntent.putExtra(ScanService.EXTRA_COUNT, numValue);
        scanIntent.putExtra(ScanService.EXTRA_PROJECT, projectName);

        // Any scan already running is stopped before the new one is started with these extras.
        requireContext().stopService(scanIntent);
        requireContext().startService(scanIntent);

        // The scan keeps running in its service after the form closes.
        backToHome();
    }

    /**
     * Opens the system overlay setting for this package; the result comes back to onActivityResult
     * under REQUEST_OVERLAY_PERMISSION.
     */
    private void requestOverlayPermission() {

        Context context = getContext();
        // Returns when the fragment is not attached, since requireContext below would throw.
        if (context == null) return;


        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + requireContext().getPackageName())
        );
        startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
    }

    /**
     * The permission is read again instead of trusting resultCode, because only the current
     * setting shows whether overlays were granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (Settings.canDrawOverlays(getContext())) {
                Toast.makeText(getContext(), "Overlay permission granted", Toast.LENGTH_SHORT).show();
                showFloatingWindow();
            } else {
                Toast.makeText(getContext(), "Overlay permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends only the displayed total-time text as "time", with no total_count, so the service
     * takes its total from preferences.
     */
    private void showFloatingWindow() {

        Context context = getContext();
        if (context == null) return;

        if (Settings.canDrawOverlays(context)) {

            Intent intent = new Intent(requireContext(), FloatingWindowService.class);
            intent.putExtra("time", totalMeasurementTimeText.getText().toString());
            requireContext().startService(intent);

        } else {
            requestOverlayPermission();
        }
    }

    /**
     * Stopping the service runs its onDestroy, which removes the overlay and turns DLI mode off.
     */
    private void hideFloatingWindow() {
        requireContext().stopService(new Intent(requireContext(), FloatingWindowService.class));
    }

    /**
     * When nested, the fragment is popped from the parent's child back stack; otherwise it is
     * popped from the activity's back stack.
     */
    private void backToHome() {
        if (getParentFragment() != null) {
            getParentFragment().getChildFragmentManager().popBackStack();
        } else {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
