/*
 * Writes one measurement to a text file as comma-separated label,value lines. saveSensorData
 * checks the input, opens the file and calls writeHeader for the summary values. It then appends a
 * wavelength row, a scaled value row and a raw value row, and ends with the scale and range
 * fields. SensorData is a mutable holder that the caller fills in before saving; the scaled
 * spectrum is the only value computed here.
 */
package com.example.par.utils.saveformat;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class SaveFormat {
    // SensorData 类
    public static class SensorData {
        public float ppfd;
        public float par;
        public float pfd;
        public float pfdFarRed;
        public float dli;
        public float pfdR;
        public float pfdB;
        public float pfdG;
        public float pfdUV;
        public float illumination;
        public int peakWavelength;
        public float peakWavelengthValue;
        public float rBRatio;
        public float rFRRatio;
        public float cct;
        public float criRa;
        /**
         * Fixed at 15 entries, which writeHeader prints as R1 through R15.
         */
        public float[] rValues = new float[15];
        public float chlA;
        public float chlB;
        /**
         * Raw counts, one per wavelength from minWavelength to maxWavelength; saving fails when
         * this is null.
         */
        public int[] spectrum;
        /**
         * Power-of-ten exponent: each raw count is divided by 10^scaleFactor.
         */
        public float scaleFactor;
        public int minWavelength;
        public int maxWavelength;
        public float integrationTime;
    }

    // 写入测量结果部分
    private static void writeHeader(FileWriter writer, SensorData data, String measurementMode)
            throws IOException {
        // Only the exact string "RESEARCHER" gets the ePPFD labels; null or any other mode falls
        // through to the plain labels.
        if ("RESEARCHER".equals(measurementMode)) {
            writer.write(String.format(Locale.US, "ePPFD,%.4f\n", data.ppfd));
            writer.write(String.format(Locale.US, "ePAR,%.4f\n", data.par));
            writer.write(String.format(Locale.US, "PFD(350-1050nm),%.4f\n", data.pfd));
            writer.write(String.format(Locale.US, "PFD-Far Red(350-1050nm),%.4f\n", data.pfdFarRed));
        } else {
            writer.write(String.format(Locale.US, "PPFD,%.4f\n", data.ppfd));
            writer.write(String.format(Locale.US, "PAR,%.4f\n", data.par));
            writer.write(String.format(Locale.US, "PFD MAX,%.4f\n", data.pfd));
            writer.write(String.format(Locale.US, "PFD-Far Red,%.4f\n", data.pfdFarRed));
        }

        // Locale.US keeps the decimal separator a dot, so no comma appears inside a number field.
        writer.write(String.format(Locale.US, "DLI,%.4f\n", data.dli));
        writer.write(String.format(Locale.US, "PFD-R,%.4f\n", data.pfdR));
        writer.write(String.format(Locale.US, "PFD-B,%.4f\n", data.pfdB));
        writer.write(String.format(Locale.US, "PFD-G,%.4f\n", data.pfdG));
        writer.write(String.format(Locale.US, "PFD-UV,%.4f\n", data.pfdUV));
        writer.write(String.format(Locale.US, "Illumination,%.4f\n", data.illumination));
        writer.write(String.format(Locale.US, "Peak Wavelength,%d\n", data.peakWavelength));
        writer.write(String.format(Locale.US, "Peak Wavelength Value,%.4f\n", data.peakWavelengthValue));
        // A NaN ratio is written as -1, giving "R/B Ratio,-1.0000".
        writer.write(String.format(Locale.US, "R/B Ratio,%.4f\n", Float.isNaN(data.rBRatio) ? -1 : data.rBRatio));
        writer.write(String.format(Locale.US, "R/FR Ratio,%.4f\n", Float.isNaN(data.rFRRatio) ? -1 : data.rFRRatio));
        writer.write(String.format(Locale.US, "CCT,%.4f\n", data.cct));
        writer.write(String.format(Locale.US, "CRI Ra,%.4f\n", data.criRa));
        for (int i = 0; i < data.rValues.length; i++) {
            writer.write(String.format(Locale.US, "R%d,%.4f\n", i + 1, data.rValues[i]));
        }
        writer.write(String.format(Locale.US, "Chlorophyll A,%.4f\n", data.chlA));
        writer.write(String.format(Locale.US, "Chlorophyll B,%.4f\n", data.chlB));
        writer.write(String.format(Locale.US, "Integration Time,%.4f\n", data.integrationTime));
    }

    public static boolean saveSensorData(String filePath, SensorData data, String measurementMode) {
        // Returns false before the file is opened, so missing data creates no file.
        if (data == null || data.spectrum == null) return false;

        // FileWriter truncates an existing file; try-with-resources closes it on success and on
        // exception.
        try (FileWriter writer = new FileWriter(filePath)) {
            writeHeader(writer, data, measurementMode);

            // 写入光谱数据
            writer.write("WaveLength");
            // Inclusive range, e.g. 380 to 780 gives 401 columns; the Value and RawValue rows take
            // their length from spectrum, so columns align only when spectrum has max - min + 1
            // entries.
            for (int i = data.minWavelength; i <= data.maxWavelength; i++) {
                writer.write("," + i);
            }
            writer.write("\nValue");
            for (int value : data.spectrum) {
                // Double division, e.g. 12345 with scaleFactor 2 gives 123.45; concatenation
                // writes it without the Locale formatting used above.
                writer.write("," + (value / Math.pow(10, data.scaleFactor)));
            }

            writer.write("\nRawValue");
            for (int value : data.spectrum) {
                writer.write("," + value);
            }

            // The leading newline ends the RawValue row.
            writer.write(String.format(Locale.US, "\nSpec_per,%.4f\n", data.scaleFactor));
            writer.write(String.format(Locale.US, "Min_Wavelength,%d\n", data.minWavelength));
            writer.write(String.format(Locale.US, "Max_Wavelength,%d\n", data.maxWavelength));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A write that fails midway can leave a partial file, and the caller only sees false.
            return false;
        }
    }
}
