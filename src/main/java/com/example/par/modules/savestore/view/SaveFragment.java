/*
 * Shows the save page: a spinner lists the subfolders of the public Documents/PAR/Store/Data
 * directory, and creates a DefaultFolder there when none exist, while the cancel button pops the
 * back stack. saveFile, a public entry point, reads the latest spectrum and result from
 * ScanDataCache and copies them into a SaveFormat.SensorData. It then hands that object, with the
 * stored measurement mode, to SaveFormat.saveSensorData to write a file under the same base
 * directory. Folders that saveFile creates with saveInSubfolder appear in the spinner the next
 * time it is filled. Outcomes are reported only through toasts.
 */
package com.example.par.modules.savestore.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.par.R;
import com.example.par.components.spinners.StorageSpinner;
import com.example.par.modules.main.datacache.ScanDataCache;
import com.example.par.modules.main.view.StandardTabFragment;
import com.example.par.utils.saveformat.SaveFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存數據頁面 Fragment
 */
public class SaveFragment extends Fragment {
    /**
     * Assigned in onCreateView before setupSpinner runs, because setupSpinner sets the adapter on
     * it; it is null until the view is created.
     */
    private StorageSpinner folderSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_save, container, false);
        folderSpinner = view.findViewById(R.id.file_spinner);
        setupSpinner();
        // 取消按鈕
        view.findViewById(R.id.save_page_cancel_btn).setOnClickListener(v -> backToHome());
        // 保存按鈕（目前無動作）
        view.findViewById(R.id.save_page_save_btn).setOnClickListener(v -> {
        });
        return view;
    }

    /**
     * When this fragment is nested, its transaction sits in the parent's child fragment manager,
     * so popping the activity's manager would leave this page on screen.
     */
    private void backToHome() {
        // 直接彈出 backstack 回到上一個 fragment
        if (getParentFragment() != null) {
            getParentFragment().getChildFragmentManager().popBackStack();
        } else {
            // fallback for activity-level fragment
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void setupSpinner() {
        // saveFile builds the same path; both must match for the spinner to list the folders where
        // saves land.
        File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PAR/Store/Data");
        if (!baseDir.exists()) {
            // The result of mkdirs is not checked; if the directory still does not exist,
            // listFiles returns null and the default-folder branch runs.
            baseDir.mkdirs();
        }
        // The filter keeps directories only, so .txt files lying directly in baseDir do not
        // appear; names keep the order the file system returns.
        File[] folders = baseDir.listFiles(File::isDirectory);
        List<String> folderNames = new ArrayList<>();
        if (folders != null && folders.length != 0) {
            for (File folder : folders) {
                folderNames.add(folder.getName());
            }
        } else {
            // 沒有任何資料夾時，自動創建一個預設資料夾
            File defaultFolder = new File(baseDir, "DefaultFolder");
            // Created on disk so later listings find it; the name is added to the list even if
            // mkdirs fails.
            defaultFolder.mkdirs();
            folderNames.add("DefaultFolder");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item, folderNames);
        // One layout serves both the closed spinner and its dropdown rows.
        adapter.setDropDownViewResource(R.layout.spinner_item);
        folderSpinner.setAdapter(adapter);
    }

    /**
     * Writes the cached spectrum and result to "<filename>.txt". With saveInSubfolder the file goes
     * into "<baseDir>/<filename>/<filename>.txt", so "run1" gives run1/run1.txt. Never overwrites:
     * an existing file stops the save with a toast.
     */
    public void saveFile(String filename, boolean saveInSubfolder) {
        Log.d("SaveFragment", "saveFile called with name=" + filename
                + ", saveInSubfolder=" + saveInSubfolder);
        // requireContext below throws when the fragment is detached, so the save stops here with a
        // log entry instead.
        if (!isAdded()) {
            Log.e("SaveFragment", "Fragment not attached to activity; aborting save.");
            return;
        }
        Context context = requireContext().getApplicationContext();
        int[] latestSpectrum = ScanDataCache.get().getLatestSpectrum();
        StandardTabFragment.ProResult latestResult = ScanDataCache.get().getLatestResult();

        // Both must be present: a cache holding a spectrum but no result still ends with "No data"
        // and writes nothing.
        if (latestSpectrum == null || latestResult == null) {
            Toast.makeText(context, "No data", Toast.LENGTH_SHORT).show();
            return;
        }

        File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "PAR/Store/Data");
        if (!baseDir.exists()) baseDir.mkdirs();

        File saveFile;
        if (saveInSubfolder) {
            File folder = new File(baseDir, filename);
            if (!folder.exists()) folder.mkdirs();
            saveFile = new File(folder, filename + ".txt");
        } else {
            saveFile = new File(baseDir, filename + ".txt");
        }

        // This check runs after the directories are made, so with saveInSubfolder an aborted save
        // can still leave a new empty folder behind.
        if (saveFile.exists()) {
            Toast.makeText(context, "File already exists!", Toast.LENGTH_SHORT).show();
            return;
        }

        // 建立 SensorData
        SaveFormat.SensorData sensorData = new SaveFormat.SensorData();
        // Each field is copied one to one from ProResult, and only the spelling of the names
        // differs, e.g. pfdr goes to pfdR and Ra to criRa.
        sensorData.ppfd = latestResult.ppfd;
        sensorData.dli = latestResult.dli;
        sensorData.par = latestResult.par;
        sensorData.pfd = latestResult.pfd;
        sensorData.pfdR = latestResult.pfdr;
        sensorData.pfdG = latestResult.pfdg;
        sensorData.pfdB = latestResult.pfdb;
        sensorData.illumination = latestResult.Illumination;
        sensorData.peakWavelength = latestResult.pw;
        sensorData.peakWavelengthValue = latestResult.pwv;
        sensorData.rBRatio = latestResult.RBR;
        sensorData.rFRRatio = latestResult.RFRR;
        sensorData.cct = latestResult.CCT;
        sensorData.criRa = latestResult.Ra;
        sensorData.chlA = latestResult.ChlorophyllA;
        sensorData.chlB = latestResult.ChlorophyllB;
        sensorData.integrationTime = latestResult.IntegrationTime;
        // Fifteen values in order, so rValues[0] is R1 and rValues[14] is R15.
        sensorData.rValues = new float[]{
                latestResult.R1, latestResult.R2, latestResult.R3, latestResult.R4,
                latestResult.R5, latestResult.R6, latestResult.R7, latestResult.R8,
                latestResult.R9, latestResult.R10, latestResult.R11, latestResult.R12,
                latestResult.R13, latestResult.R14, latestResult.R15
        };
        // The array returned by the cache is assigned as is; no copy is made here.
        sensorData.spectrum = latestSpectrum;
        sensorData.scaleFactor = latestResult.spec_per;
        // Fixed bounds written with every save, not derived from the spectrum length.
        sensorData.minWavelength = 350;
        sensorData.maxWavelength = 1050;

        SharedPreferences sharedPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Falls back to "DEFAULT" when the key was never stored; the string goes to saveSensorData
        // unchanged.
        String mode = sharedPrefs.getString("measurement_mode", "DEFAULT");

        boolean ok = SaveFormat.saveSensorData(saveFile.getAbsolutePath(), sensorData, mode);

        // Only the boolean from saveSensorData picks the message, and on success the full absolute
        // path is shown.
        if (ok) {
            Toast.makeText(context, "Save Success: " + saveFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Save Failed", Toast.LENGTH_SHORT).show();
        }
    }

}
