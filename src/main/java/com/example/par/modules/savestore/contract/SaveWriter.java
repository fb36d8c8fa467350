/*
 * Writes the most recent scan from ScanDataCache to a new text file under
 * Documents/PAR/Store/Data, with SaveFormat deciding the layout. It copies the cached result's
 * fields and spectrum into a SaveFormat.SensorData and adds the stored measurement mode. It
 * reports the outcome both with a toast and with the returned flag.
 */
package com.example.par.modules.savestore.contract;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import com.example.par.modules.main.datacache.ScanDataCache;
import com.example.par.modules.main.view.StandardTabFragment;
import com.example.par.utils.saveformat.SaveFormat;

import java.io.File;

public final class SaveWriter {

    private SaveWriter() { }

    public static boolean saveSensorFile(Context context, String fileName, boolean saveInSubfolder) {
        // The application context is used for toasts and preferences, so only a local reference is
        // held, not the caller's context.
        Context app = context.getApplicationContext();

        int[] latestSpec = ScanDataCache.get().getLatestSpectrum();
        StandardTabFragment.ProResult latestResult = ScanDataCache.get().getLatestResult();

        // Both the spectrum and the result must be cached; if either is missing the method stops
        // before any folder is created.
        if (latestSpec == null || latestResult == null) {
            Toast.makeText(app, "No data", Toast.LENGTH_SHORT).show();
            return false;
        }

        File baseDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "PAR/Store/Data"
        );
        if (!baseDir.exists()) baseDir.mkdirs();

        File file;
        // For the name "run1", saveInSubfolder gives Data/run1/run1.txt; otherwise the file is
        // Data/run1.txt.
        if (saveInSubfolder) {
            // 在 PAR/Store/Data/<fileName> 文件夹中保存 <fileName>.txt
            File subFolder = new File(baseDir, fileName);
            if (!subFolder.exists()) subFolder.mkdirs();
            file = new File(subFolder, fileName + ".txt");
        } else {
            // 直接保存在 PAR/Store/Data/<fileName>.txt
            file = new File(baseDir, fileName + ".txt");
        }

        // An existing file is never overwritten; the caller gets false and can choose another
        // name.
        if (file.exists()) {
            Toast.makeText(app, "File already exists!", Toast.LENGTH_SHORT).show();
            return false;
        }

        SaveFormat.SensorData data = new SaveFormat.SensorData();

        data.ppfd = latestResult.ppfd;
        data.dli = latestResult.dli;
        data.par = latestResult.par;
        data.pfd = latestResult.pfd_max;
        data.pfdR = latestResult.pfdr;
        data.pfdG = latestResult.pfdg;
        data.pfdB = latestResult.pfdb;
        data.pfdUV = latestResult.pfduv;
        data.pfdFarRed = latestResult.pfdfr;
        data.illumination = latestResult.Illumination;
        data.peakWavelength = latestResult.pw;
        data.peakWavelengthValue = latestResult.pwv;
        data.rBRatio = latestResult.RBR;
        data.rFRRatio = latestResult.RFRR;
        data.cct = latestResult.CCT;
        data.criRa = latestResult.Ra;
        data.chlA = latestResult.ChlorophyllA;
        data.chlB = latestResult.ChlorophyllB;
        data.integrationTime = latestResult.IntegrationTime;

        // The fifteen values R1 to R15 are packed in order into one array, with index 0 holding
        // R1.
        data.rValues = new float[]{
                latestResult.R1, latestResult.R2, latestResult.R3, latestResult.R4,
                latestResult.R5, latestResult.R6, latestResult.R7, latestResult.R8,
                latestResult.R9, latestResult.R10, latestResult.R11, latestResult.R12,
                latestResult.R13, latestResult.R14, latestResult.R15
        };

        data.spectrum = latestSpec;
        data.scaleFactor = latestResult.spec_per;
        // The whole 350-1050 nm spectrum is written, so the range is that of the spectrum.
        data.minWavelength = 350;
        data.maxWavelength = 1050;

        SharedPreferences prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Uses the same preference key and default as the Pro tab, so the file records the mode
        // the screens read.
        String measurementMode = prefs.getString("measurement_mode", "DEFAULT");

        boolean success = SaveFormat.saveSensorData(file.getAbsolutePath(), data, measurementMode);
        // On success the toast shows the file's full absolute path.
        Toast.makeText(app,
                success ? "Save Success: " + file.getAbsolutePath() : "Save Failed",
                Toast.LENGTH_SHORT).show();
        return success;
    }
}
