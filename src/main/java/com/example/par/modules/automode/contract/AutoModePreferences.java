/*
 * Keeps the automatic mode's settings and run state in one private preferences file through static
 * getters and setters, each of which reopens the file by name from the given Context. Writes use
 * apply, so later getters in this process see a new value at once while the disk write happens in
 * the background. The stored items are a DLI flag and value, a PPFD sum, the interval, count and
 * project of a run, the current progress, and the on/off state. Turning the mode off also drops
 * the saved progress.
 */
package com.example.par.modules.automode.contract;

import android.content.Context;
import android.content.SharedPreferences;

public class AutoModePreferences {
    /**
     * All keys live in this one file. Renaming the file or any key means earlier saved values are
     * no longer found, and the getters return their defaults.
     */
    private static final String PREF_NAME = "auto_mode_prefs";
    private static final String KEY_DLI_ENABLED = "auto_mode_dli_enabled";
    private static final String KEY_DLI_VALUE = "auto_mode_dli_value";
    private static final String KEY_PPFD_SUM_VALUE = "auto_mode_ppfd_sum_value";
    private static final String KEY_INTERVAL = "auto_mode_interval";
    private static final String KEY_COUNT = "auto_mode_count";
    private static final String KEY_PROJECT = "auto_mode_project";
    private static final String KEY_PROGRESS = "auto_mode_progress";
    private static final String KEY_ENABLED = "auto_mode_enabled"; // 自动模式状态
    public static void setDLIEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_DLI_ENABLED, enabled)
                .apply();
    }
    /**
     * Returns false until a value is set.
     */
    public static boolean isDLIEnabled(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_DLI_ENABLED, false);
    }
    public static void setDLIValue(Context context, float value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putFloat(KEY_DLI_VALUE, value)
                .apply();
    }
    /**
     * Returns 0 when nothing has been saved, which cannot be told apart from a stored 0.
     */
    public static float getDLIValue(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getFloat(KEY_DLI_VALUE, 0f);
    }
    public static void setPPFDSumValue(Context context, float value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putFloat(KEY_PPFD_SUM_VALUE, value)
                .apply();
    }
    public static float getPPFDSumValue(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getFloat(KEY_PPFD_SUM_VALUE, 0f);
    }
    /**
     * Turning the mode off clears the progress in a second, separate edit, so getSavedProgress
     * then returns 0. Turning it on keeps any saved progress.
     */
    public static void setAutoModeEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_ENABLED, enabled).apply();
        if (!enabled) {
            sp.edit().remove(KEY_PROGRESS).apply();
        }
    }
    public static boolean isAutoModeEnabled(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, false);
    }
    // 保存配置参数
    public static void saveConfig(Context context, long interval, int count, String project) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_INTERVAL, interval)
                .putInt(KEY_COUNT, count)
                .putString(KEY_PROJECT, project)
                .apply();
    }
    /**
     * Returns -1 when no interval has been saved.
     */
    public static long getSavedInterval(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_INTERVAL, -1L);
    }
    /**
     * Returns -1 when no count has been saved.
     */
    public static int getSavedCount(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_COUNT, -1);
    }
    /**
     * Returns AutoProject when nothing is stored. A project saved as null also reads back as this
     * default, because putString with null removes the key.
     */
    public static String getSavedProject(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PROJECT, "AutoProject");
    }
    // 保存当前任务进度
    public static void saveProgress(Context context, int progress) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_PROGRESS, progress)
                .apply();
    }
    // 获取当前任务的执行进度（默认为0）
    public static int getSavedProgress(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_PROGRESS, 0);
    }

}
