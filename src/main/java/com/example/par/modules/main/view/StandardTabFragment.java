/*
 * Shows one live spectrum reading on the standard tab as a spectrum chart, a circular meter and
 * PPFD, PFD, DLI and band values, and passes the same results to the shared Pro view model. Scan
 * data arrives through ScanLiveData on the main thread and is kept in two atomic references. At
 * most about once every 900 ms it is handed to processRunnable, which runs smoothing, 2 nm
 * interpolation and every metric calculation on a single worker thread. The worker stores the
 * result in ScanDataCache, then posts back to the main thread to animate the chart and fill the
 * text views and the view model. The range picked on the meter (CurWavelengthName) and the
 * measurement mode from preferences decide which algorithm the worker uses and which value the
 * meter shows.
 */
package com.example.par.modules.main.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.example.par.R;
import com.example.par.components.charts.SpecturmChart;
import com.example.par.components.circularmeter.CircularMeterView;
import com.example.par.modules.automode.contract.AutoModePreferences;
import com.example.par.modules.main.adapter.ProAdapter;
import com.example.par.modules.main.contract.ScanStatus;
import com.example.par.modules.main.datacache.ScanDataCache;
import com.example.par.modules.main.livedata.ScanLiveData;
import com.example.par.modules.main.services.ScanService;
import com.example.par.modules.main.viewmodel.ProViewModel;
import com.example.par.utils.Parse.SpectrumParser;
import com.example.par.utils.algo.Xpar_Algo;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class StandardTabFragment extends Fragment {

    private static final String TAG = "StandardTab";

    /* ===================== 线程池 ===================== */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /* ===================== Chart ===================== */
    private SpecturmChart spectrumChart;
    /**
     * Assigned in initChart; updateChartSmooth works on the chart's own first data set instead of
     * this field.
     */
    private LineDataSet dataSet;

    /**
     * X_MIN and X_MAX bound both the full chart axis and the interpolation grid; their 700 nm span
     * is also written out as 700f in interpolate, so the two must change together.
     */
    private static final float X_MIN = 350f;
    private static final float X_MAX = 1050f;

    /** UI 插值步长（2nm） */
    private static final float INTERPOLATE_STEP = 2f;

    /* ===================== TextView ===================== */
    private TextView ppfdtextValue, pfdrtextValue, pfdgtextValue, pfdbtextValue;
    private TextView dlitextValue, eppfdtextValue;
    private LinearLayout eppfdLayout;

    private TextView pfdrtextview,pfdgtextview,pfdbtextview,ppfdtextview,eppfdtextview;

    private TextView tvWavelengthValue;
    private TextView tvRelativeSpectrumValue;

    /* ===================== 状态 ===================== */
    private boolean isProcessing = false;

    /**
     * Latest raw spectrum and its params, replaced by each LiveData emission and read by
     * processRunnable; newer data simply overwrites data that no pass has used yet.
     */
    private final AtomicReference<int[]> latestSpectrum = new AtomicReference<>();
    private final AtomicReference<SpectrumParser.Params> latestParams = new AtomicReference<>();

    /* ===================== Handler / 节流 ===================== */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last post of processRunnable; only the main-thread observer reads and writes it.
     */
    private long lastUpdateTime = 0;
    /**
     * Minimum gap in milliseconds between two posts. Data arriving inside the gap only updates the
     * references, and the next arrival after the gap triggers a pass over the newest values.
     */
    private static final long UI_UPDATE_INTERVAL = 900;

    private float ppfd_sum = 0.0f;
    /**
     * Running DLI total for this fragment instance; calculateResults adds to it on the worker
     * thread, and it starts at zero whenever the fragment is created.
     */
    private float dli_value = 0.0f;
    /**
     * Set on the main thread to 10 to the power of params.spec_per before each pass; interpolate
     * divides chart Y values by it, so spec_per 2 turns a raw 500 into 5.
     */
    public float spectrum_scale = 1.0f;

    /**
     * Loaded from app_settings in applySpectrumMode; calculateResults reads it on the worker and
     * updateUI on the main thread.
     */
    private String mode;

    /* ===================== Preferences ===================== */
    private SharedPreferences prefs;

    /**
     * Set by the meter's range listener; calculateResults and updateUI branch on it, and any name
     * other than PPFD, ePPFD or PFD MAX takes their fallback branch.
     */
    private String CurWavelengthName = "PFD";

    /* ===================== DLI ===================== */
    private TextView dliAnalogText;

    /* ===================== 平滑动画 ===================== */
    private ValueAnimator chartAnimator;
    private List<Entry> oldEntries = new ArrayList<>();

    /**
     * Besides showing values and scan progress, its context and current range are read from the
     * worker thread by calculateResults.
     */
    private CircularMeterView meterView;

    /* ===================== 状态灯 ===================== */
    private View statusDot;

    /* ===================== onCreateView ===================== */
    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(
                R.layout.fragment_standard_tab_fragment,
                container,
                false
        );

        spectrumChart = view.findViewById(R.id.spectrum_chart);

        spectrumChart.setHardwareAccelerationEnabled(true);

        spectrumChart.setYAxisUnit("W/(sqm*nm)");

        // 初始化 MPAndroidChart
        initChart();

        // Readouts for the highlighted wavelength and its chart value, filled by the chart's
        // selection listener.
        tvWavelengthValue = view.findViewById(R.id.wavelength_textview_value);
        tvRelativeSpectrumValue = view.findViewById(R.id.Relative_Spectrum_textview_value);

        meterView = view.findViewById(R.id.ppfd_meter_view);
        dliAnalogText = view.findViewById(R.id.dli_analog_text);

        // ✅ 扫描状态：控制仪表进度
        ScanStatus.get().observe(getViewLifecycleOwner(), isBusy -> {
            // A null value counts as idle, so the meter stops rather than starting a progress run.
            if (isBusy != null && isBusy) {
                // The duration is cycletime times 1000 plus 1000; a cycletime of 5 gives 6000.
                meterView.startProgress(
                        ScanService.cycletime * 1000L + 1000L,
                        false
                );
            } else {
                meterView.stopProgress();
            }
        });

        // Runs when a range circle is tapped and once below at start-up. The name changes which
        // metrics later passes compute, and the parsed range narrows the chart; an unparseable
        // range leaves the chart as it was but still updates the name.
        CircularMeterView.OnRangeSelectedListener listener = (name, range) -> {
            Log.i(TAG, "name=" + name);
            CurWavelengthName = name;

            float[] res = parseRange(range);
            if (res != null && spectrumChart != null) {
                spectrumChart.setWavelengthRange(res[0], res[1]);
                spectrumChart.invalidate();
            }
        };

        // Set before the start-up replay below, which calls the same listener object directly.
        meterView.setOnRangeSelectedListener(listener);

        eppfdLayout = view.findViewById(R.id.eppfd_circle_layout);
        // INVISIBLE keeps the block's space in the layout; applySpectrumMode makes it visible only
        // in RESEARCHER mode.
        eppfdLayout.setVisibility(View.INVISIBLE);

        eppfdtextValue = view.findViewById(R.id.eppfd_textview_value);
        ppfdtextValue = view.findViewById(R.id.ppfd_textview_value);
        dlitextValue = view.findViewById(R.id.DLI_textview_value);
        pfdrtextValue = view.findViewById(R.id.pfd_r_textview_value);
        pfdgtextValue = view.findViewById(R.id.pfd_g_textview_value);
        pfdbtextValue = view.findViewById(R.id.pfd_b_textview_value);
        // Same id as eppfdtextValue, so both fields refer to one TextView; updateUI writes through
        // this one.
        eppfdtextview = view.findViewById(R.id.eppfd_textview_value);
        ppfdtextview = view.findViewById(R.id.ppfd_textview);
        pfdrtextview = view.findViewById(R.id.pfd_r_textview);
        pfdgtextview = view.findViewById(R.id.pfd_g_textview);
        pfdbtextview = view.findViewById(R.id.pfd_b_textview);

        // Must follow the findViewById calls above, because applySpectrumMode writes to
        // ppfdtextview and eppfdLayout. It follows initChart so its axis limits override the
        // 350–1050 default, and applyAdvancedPreferences comes after it so a saved custom range
        // overrides both.
        applySpectrumMode();
        applyAdvancedPreferences(view);

        SharedPreferences pref = requireContext().getSharedPreferences(
                "user_prefs",
                Context.MODE_PRIVATE
        );

        boolean customWavelengthEnabled =
                pref.getBoolean("custom_wavelength_enabled", false);

        // With a custom wavelength on, the chart keeps the saved range and CurWavelengthName stays
        // "PFD". Otherwise the meter's preselected circle is replayed through the listener so the
        // name and chart match it from the start.
        if (!customWavelengthEnabled) {
            // ✅ 第一次进入页面：拿已选中的圆
            String selectedName = meterView.getCurrentName();
            String selectedRange = meterView.getCurrentRange();

            // Skipped when no circle is selected, leaving CurWavelengthName at its default.
            if (selectedRange != null) {
                listener.onRangeSelected(selectedName, selectedRange);
            }
        }

        return view;
    }

    /**
     * 解析 range 字符串，如 "350–470 nm" 或 "350-470"
     * 返回 float[2]{min, max}，失败返回 null
     */
    private float[] parseRange(String rangeStr) {
        if (rangeStr == null) return null;

        // Lower-casing first means "NM" is stripped too, and removing spaces before the split
        // means "350 - 470" still yields two numbers. Example: "350–470 nm" becomes "350–470",
        // then "350-470", then {350, 470}.
        String normalized = rangeStr.toLowerCase()
                .replace("nm", "")
                .replace(" ", "")
                .trim();

        // The en dash is turned into a hyphen so both separators split the same way.
        normalized = normalized.replace("–", "-");

        String[] parts = normalized.split("-");
        // Input with no dash or with several, such as "-5-10", which splits into three parts, is
        // rejected here.
        if (parts.length != 2) return null;

        try {
            float min = Float.parseFloat(parts[0]);
            float max = Float.parseFloat(parts[1]);
            // Equal or reversed bounds, such as "470-350", count as invalid.
            if (min >= max) return null;
            return new float[]{min, max};
        } catch (NumberFormatException e) {
            Log.w(TAG, "parseRange failed: " + rangeStr, e);
            return null;
        }
    }

    /**
     * Switches the screen between the normal PPFD/DLI and PFD rows and the advanced block by
     * changing layout weights. With custom wavelength on, it also fills the advanced labels, shows
     * the DLI hours and narrows the chart's X axis to the saved range.
     */
    private void applyAdvancedPreferences(View view) {

        SharedPreferences pref = requireContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        boolean customWavelengthEnabled = pref.getBoolean("custom_wavelength_enabled", false);
        // Defaults to 24; calculateResults reads the same key as its hour threshold for showing
        // DLI.
        int dliHours = pref.getInt("dli_24h_value", 24);
        String wavelengthName = pref.getString("wavelength_name", "");
        String wavelengthRange = pref.getString("wavelength_range", "");

        Log.d(TAG, "customEnabled=" + customWavelengthEnabled +
                ", dli=" + dliHours +
                ", name=" + wavelengthName +
                ", range=" + wavelengthRange);

        // 找到所有相关的layout
        LinearLayout ppfdDliLayout = view.findViewById(R.id.ppfd_dli_layout);
        LinearLayout pfdEtxLayout = view.findViewById(R.id.pfd_etx_layout);
        LinearLayout advancedLayout = view.findViewById(R.id.advanced_layout);

        if (customWavelengthEnabled) {
            // ✅ 启用自定义波长
            setLayoutWeight(ppfdDliLayout, 0); // 隐藏
            setLayoutWeight(pfdEtxLayout, 0);   // 隐藏
            setLayoutWeight(advancedLayout, 2);  // 占100%

            // ✅ 更新DLI值
            dlitextValue.setText(String.valueOf(dliHours));

            // ✅ 更新波长名称和范围
            if (!wavelengthName.isEmpty()) {
                // Labels are looked up inside advancedLayout and left alone if absent. The range
                // is shown as saved with "nm" appended, so "400-500" reads "(400-500nm)".
                TextView tvName = advancedLayout.findViewById(R.id.wavelength_name_textview);
                TextView tvValue = advancedLayout.findViewById(R.id.advanced_pfd_wavelength_textview);
                if (tvName != null && tvValue != null) {
                    tvName.setText(wavelengthName);
                    tvValue.setText("(" + wavelengthRange + "nm)");
                }
            }

            // ✅ 重要：更新图表的波长显示
            if (!wavelengthRange.isEmpty() && wavelengthRange.contains("-")) {
                // Only a plain hyphen is split on here. A value such as "400-" splits into one
                // part, so reading parts[1] throws; the catch below logs it and leaves the axis
                // untouched.
                try {
                    String[] parts = wavelengthRange.split("-");
                    float min = Float.parseFloat(parts[0].trim());
                    float max = Float.parseFloat(parts[1].trim());

                    spectrumChart.getXAxis().setAxisMinimum(min);
                    spectrumChart.getXAxis().setAxisMaximum(max);
                    // X轴的最小值和最大值已被设置，图表将按新范围显示

                } catch (Exception e) {
                    Log.w(TAG, "波长范围解析失败: " + wavelengthRange, e);
                }
            }

            // 图表重新绘制使新的X轴范围生效
            spectrumChart.invalidate();

        } else {
            // ✅ 未启用自定义波长，保持原始权重
            setLayoutWeight(ppfdDliLayout, 1);
            setLayoutWeight(pfdEtxLayout, 1);
            setLayoutWeight(advancedLayout, 0);  // 隐藏高级区
        }
    }

    /**
     * 辅助方法：设置 LinearLayout 的 weight
     */
    private void setLayoutWeight(View view, float weight) {
        // A missing view is ignored.
        if (view == null) return;

        // The cast requires the view's parent to be a LinearLayout. setLayoutParams is called
        // again so the new weight triggers a layout pass.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    /* ===================== LiveData 生命周期 ===================== */
    @Override
    public void onResume() {
        super.onResume();

        // ❗避免多次 setup 导致重复计算
        ScanLiveData.get().removeObservers(getViewLifecycleOwner());

        // Observing with the view lifecycle owner stops delivery when the view is destroyed. If
        // processRunnable was posted at time T, data at T+500 ms is only stored, while data at
        // T+1000 ms posts again and is what that pass processes.
        ScanLiveData.get().observe(getViewLifecycleOwner(), cachedData -> {
            // Incomplete entries are ignored, so the previous references stay in place.
            if (cachedData == null
                    || cachedData.spectrum == null
                    || cachedData.params == null) return;

            latestSpectrum.set(cachedData.spectrum);
            latestParams.set(cachedData.params);

            long now = System.currentTimeMillis();
            if (now - lastUpdateTime > UI_UPDATE_INTERVAL) {
                lastUpdateTime = now;
                // Posted rather than run inline, so the pass runs after the observer returns, on
                // the same main thread.
                handler.post(processRunnable);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pass that is queued but not started. A pass already on the worker keeps running,
        // and its posted UI step returns early if the view is gone.
        handler.removeCallbacks(processRunnable);
        // Reset so the first pass after resuming is not blocked by a flag left set.
        isProcessing = false;
    }

    /* ===================== 图表初始化 ===================== */
    private void initChart() {
        // Seeds the single data set with two zero points at 350 and 1050 nm, so the chart has data
        // and an axis before the first scan. The first interpolated list has a different size, so
        // the first update replaces these points without animation.
        int lineColor = ContextCompat.getColor(requireContext(), R.color.line_gray);

        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry(X_MIN, 0f));
        entries.add(new Entry(X_MAX, 0f));

        dataSet = new LineDataSet(entries, "");
        dataSet.setColor(lineColor);
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(1f);
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        dataSet.setDrawValues(false);

        // ===== 开启 Highlight =====
        dataSet.setHighlightEnabled(true);
        dataSet.setDrawHorizontalHighlightIndicator(false); // 横向辅助线
        dataSet.setDrawVerticalHighlightIndicator(true);    // 竖向辅助线
        dataSet.setHighLightColor(
                ContextCompat.getColor(requireContext(), R.color.line_gray)
        );

        LineData data = new LineData(dataSet);

        spectrumChart.setData(data);

        spectrumChart.setOnChartValueSelectedListener(
                new OnChartValueSelectedListener() {

                    // Fires on a tap or a highlight drag. It shows the snapped wavelength and the
                    // chart value at that wavelength.
                    @Override
                    public void onValueSelected(Entry e,
                                                Highlight h) {

                        // ===== 波长整数吸附 =====
                        float wavelength = e.getX();
                        // Rounds to the nearest whole nanometre, then clamps to the 350–1050 nm
                        // axis span.
                        float snapWavelength = Math.round(wavelength);
                        if (snapWavelength < X_MIN) snapWavelength = X_MIN;
                        if (snapWavelength > X_MAX) snapWavelength = X_MAX;

                        // 更新波长文本
                        if (tvWavelengthValue != null) {
                            tvWavelengthValue.setText(
                                    String.format("%.0f", snapWavelength)
                            );
                        }

                        // ===== 从真实图表数据取相对能量 =====
                        if (tvRelativeSpectrumValue != null
                                && spectrumChart.getData() != null) {

                            LineData lineData = spectrumChart.getData();
                            // Index 0 is the only data set, the one created in initChart.
                            LineDataSet set = (LineDataSet) lineData.getDataSetByIndex(0);

                            if (set != null) {
                                // Looks up the entry closest to the snapped X. Entries sit every 2
                                // nm, so snapping to 351 reads a neighbouring entry rather than an
                                // exact match.
                                Entry nearest = set.getEntryForXValue(snapWavelength, Float.NaN);
                                if (nearest != null) {
                                    tvRelativeSpectrumValue.setText(
                                            String.format("%.4f", nearest.getY())
                                    );
                                } else {
                                    // 找不到精确点就用当前点
                                    tvRelativeSpectrumValue.setText(
                                            String.format("%.4f", e.getY())
                                    );
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected() {
                        // 不清空，保证用户可以看到最后一次 tap
                    }
                }
        );
        // Stops a scrolling parent from taking the gesture while the finger is on the chart, so
        // highlight dragging works. Returning false leaves the chart's own touch handling in
        // place.
        spectrumChart.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                    // 手指按下，禁止父布局拦截
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 手指在 chart 内部滑动，禁止滚动
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 抬手 / 取消，恢复父布局滚动
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return false;
        });

        // Dragging moves the highlight, which calls onValueSelected again at each step.
        spectrumChart.setHighlightPerDragEnabled(true);
        spectrumChart.getAxisLeft().setAxisMinimum(0f);
        spectrumChart.getAxisRight().setEnabled(false);
        // The full span is set here, but applySpectrumMode, applyAdvancedPreferences and the range
        // listener, which run later in onCreateView, can narrow it.
        spectrumChart.getXAxis().setAxisMinimum(X_MIN);
        spectrumChart.getXAxis().setAxisMaximum(X_MAX);

        spectrumChart.invalidate();
    }


    /* ===================== 光谱模式 ===================== */
    private void applySpectrumMode() {
        // Mode defaults to DEFAULT. DEFAULT caps the axis at 780 nm, RESEARCHER shows the ePPFD
        // block and the full 350–1050 span, and any other value leaves the labels and axis as they
        // were.
        prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        mode = prefs.getString("measurement_mode", "DEFAULT");

        if ("DEFAULT".equals(mode)) {
            ppfdtextview.setText("PPFD");
            spectrumChart.getXAxis().setAxisMinimum(X_MIN);
            spectrumChart.getXAxis().setAxisMaximum(780f);
        } else if ("RESEARCHER".equals(mode)) {
            eppfdLayout.setVisibility(View.VISIBLE);
            ppfdtextview.setText("PFD");
            spectrumChart.getXAxis().setAxisMinimum(X_MIN);
            spectrumChart.getXAxis().setAxisMaximum(X_MAX);
        }

        // X zoom and drag are off, so the X span changes only through code.
        spectrumChart.setScaleXEnabled(false);
        spectrumChart.setDragXEnabled(false);
        spectrumChart.postInvalidateDelayed(100);
    }

    /* ===================== UI 处理 Runnable ===================== */
    private final Runnable processRunnable = () -> {
        // Runs on the main thread. While isProcessing is set, a new post returns at once; the flag
        // is cleared on the early return below or in the worker's finally block.
        if (isProcessing) return;
        isProcessing = true;

        // Takes the newest pair at this moment; data arriving while the worker runs waits for a
        // later post.
        int[] spectrum = latestSpectrum.get();
        SpectrumParser.Params params = latestParams.get();

        if (spectrum == null || params == null) {
            isProcessing = false;
            return;
        }

        // Computed before the worker starts, so interpolate scales the data it is given by the
        // matching factor; spec_per 3 gives 1000.
        spectrum_scale = (float) Math.pow(10, params.spec_per);

        executor.execute(() -> {
            try {
                // The smoothed spectrum feeds both the chart points and all metrics. The result is
                // cached before the UI step is posted, so getLatestProResult can return it even if
                // the view is gone by then.
                int[] smoothSpectrum = smooth(spectrum);
                List<Entry> interpolated = interpolate(smoothSpectrum);
                ProResult results = calculateResults(smoothSpectrum, params);

                ScanDataCache.get().update(smoothSpectrum, results);

                handler.post(() -> {
                    // The view may be gone by now (page left, rotation); nothing is left to update.
                    if (getView() == null) return;
                    updateChartSmooth(interpolated);
                    updateUI(results, smoothSpectrum);
                    // updateCustomPfdItems gets the raw, unsmoothed spectrum, while updateUI's
                    // advanced value uses the smoothed one.
                    updateProUI(results, spectrum, params);
                    updateCustomPfdItems(spectrum, params);
                });
            } finally {
                // Cleared even when a calculation throws, so a failed pass does not block every
                // later one.
                isProcessing = false;
            }
        });
    };

    /* ===================== 平滑 / 插值 ===================== */
    private int[] smooth(int[] raw) {
        // Weighted moving average over up to 6 samples on each side with weight 1/(|d|+1), divided
        // by the sum of the weights actually used. At an edge the window is cut off: index 0 uses
        // offsets 0 to 6 with weights 1, 1/2 … 1/7. The output has the input's length and is
        // rounded back to int.
        int[] out = new int[raw.length];
        int w = 6;
        for (int i = 0; i < raw.length; i++) {
            float sum = 0, wsum = 0;
            for (int d = -w; d <= w; d++) {
                int idx = i + d;
                // Out-of-range neighbours are skipped rather than padded. The centre sample always
                // counts with weight 1, so wsum is never zero.
                if (idx < 0 || idx >= raw.length) continue;
                float weight = 1f / (Math.abs(d) + 1f);
                sum += raw[idx] * weight;
                wsum += weight;
            }
            out[i] = Math.round(sum / wsum);
        }
        return out;
    }

    /** 将原始 Y 值线性插值到 UI 用 X 点（2nm），并除以 spectrum_scale 缩放 */
    private List<Entry> interpolate(int[] data) {
        List<Entry> list = new ArrayList<>();
        // Maps each chart X onto a fractional index, with the samples spread evenly over the same
        // 700 nm. With 351 samples rawStep is 2, so x = 353 gives raw 1.5 and a y halfway between
        // data[1] and data[2]. The loop yields 351 entries, since every 2 nm step is an exact
        // float.
        float rawStep = 700f / (data.length - 1);
        for (float x = X_MIN; x <= X_MAX; x += INTERPOLATE_STEP) {
            float raw = (x - X_MIN) / rawStep;
            int i = (int) raw;
            float t = raw - i;

            float y;
            // At x = 1050, raw lands on the last index, so the last sample is used directly
            // instead of reading past the end.
            if (i >= data.length - 1) y = data[data.length - 1];
            else y = data[i] + t * (data[i + 1] - data[i]);

            list.add(new Entry(x, y / spectrum_scale));
        }

        Log.i("Scale_factor", String.valueOf(spectrum_scale));

        return list;
    }

    /* ===================== 图表动画更新 ===================== */
    private void updateChartSmooth(List<Entry> newEntries) {
        // Animates from the chart's current points to the new list over 500 ms when both lists
        // have the same length, and otherwise swaps the values in directly. After the first scan
        // every list has 351 entries, so later updates animate.
        if (spectrumChart.getData() == null) return;

        LineData lineData = spectrumChart.getData();
        LineDataSet dataSet = (LineDataSet) lineData.getDataSetByIndex(0);
        if (dataSet == null) return;

        // These are the data set's own Entry objects, the same ones the update listener below
        // writes to.
        List<Entry> oldEntries = dataSet.getValues();
        if (oldEntries.size() != newEntries.size()) {
            dataSet.setValues(newEntries);
            lineData.notifyDataChanged();
            spectrumChart.notifyDataSetChanged();
            spectrumChart.invalidate();
            return;
        }

        // Auto-scaling lets the Y axis follow the data on every redraw.
        spectrumChart.setAutoScaleMinMaxEnabled(true);

        // A running animation is cancelled first, so two animators never write the same entries.
        if (chartAnimator != null && chartAnimator.isRunning()) {
            chartAnimator.cancel();
        }

        chartAnimator = ValueAnimator.ofFloat(0f, 1f);
        chartAnimator.setDuration(500);
        // On each frame every point moves toward its new Y by the animated fraction, ending on the
        // new value at fraction 1.
        chartAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            for (int i = 0; i < newEntries.size(); i++) {
                Entry oldE = oldEntries.get(i);
                Entry newE = newEntries.get(i);
                float newY = oldE.getY() + (newE.getY() - oldE.getY()) * fraction;
                dataSet.getEntryForIndex(i).setY(newY);
            }
            lineData.notifyDataChanged();
            spectrumChart.notifyDataSetChanged();
            spectrumChart.invalidate();
        });
        chartAnimator.start();
    }

    /* ===================== UI 更新 ===================== */
    private void updateUI(ProResult results, int[] smoothSpectrum) {

        // Runs on the main thread with a finished result. It reads user_prefs again on each pass,
        // so a custom-wavelength change applies without recreating the view.
        SharedPreferences pref = requireContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        boolean customWavelengthEnabled = pref.getBoolean("custom_wavelength_enabled", false);

        // DEFAULT shows ppfd in the main field; other modes put ppfd in the ePPFD field and pfd in
        // the main field.
        if ("DEFAULT".equals(mode)){
            ppfdtextValue.setText(String.format("%.2f", results.ppfd));
            meterView.setValue(results.ppfd);
        }
        else{
            eppfdtextview.setText(String.format("%.2f",results.ppfd));
            ppfdtextValue.setText(String.format("%.2f", results.pfd));
            meterView.setValue(results.ppfd);
        }

        // This later call sets what the meter finally shows: ppfd for PPFD and ePPFD, and pfd for
        // every other name, whatever the mode.
        if(Objects.equals(CurWavelengthName, "PPFD")){
            meterView.setValue(results.ppfd);

        } else if (Objects.equals(CurWavelengthName, "ePPFD")) {
            meterView.setValue(results.ppfd);
        } else if(Objects.equals(CurWavelengthName, "PFD MAX")){
            meterView.setValue(results.pfd);
        } else {
            meterView.setValue(results.pfd);
        }

        // DLI and the pfdr, pfdg and pfdb fields are written the same way in every mode, with two
        // decimals.
        dlitextValue.setText(String.format("%.2f", results.dli));
        pfdrtextValue.setText(String.format("%.2f", results.pfdr));
        pfdgtextValue.setText(String.format("%.2f", results.pfdg));
        pfdbtextValue.setText(String.format("%.2f", results.pfdb));

        if (customWavelengthEnabled) {
            // 更新高级区的PFD值：用户保存的波长范围
            TextView advancedValueTv = requireView().findViewById(R.id.advanced_pfd_textview_value);
            if (advancedValueTv != null) {
                // Computed from the smoothed spectrum over the saved range, with 350–1050 as the
                // spectrum's span and the scale exponent cast to int.
                float[] range = parseRange(pref.getString("wavelength_range", ""));
                advancedValueTv.setText(String.format("%.2f", Xpar_Algo.calculateCustomPfd(smoothSpectrum,
                        (int) results.spec_per, 350, 1050, (int) range[0], (int) range[1])));
            }
        }

        updateDliAnalog(results.ppfd);
    }

    private void updateDliAnalog(float ppfd) {
        if (dliAnalogText == null) return;

        SharedPreferences prefs = requireContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("dli_enabled", false);
        int hours = prefs.getInt("dli_hours", 0);

        // Uses the dli_enabled and dli_hours keys, not the dli_24h_value key read elsewhere, and
        // hides the text when the feature is off or the hours are zero or less.
        if (!enabled || hours <= 0) {
            dliAnalogText.setVisibility(View.INVISIBLE);
            return;
        }

        // Projects a DLI as if the current PPFD held for the set hours: 500 over 12 hours gives
        // 500 × 43200 / 1,000,000 = 21.6.
        double dli = ppfd * (hours * 3600.0) / 1_000_000.0;
        dliAnalogText.setVisibility(View.VISIBLE);
        dliAnalogText.setText(String.format("DLI Analog Value (%dh): %.2f umol/㎡/d", hours, dli));
    }

    /* ===================== Pro UI ===================== */
    private void updateProUI(ProResult r, int[] s, SpectrumParser.Params p) {
        // Scoped to the activity, so every fragment in the same activity gets this instance and
        // sees these keys; the values are sent as formatted strings.
        ProViewModel vm = new ViewModelProvider(requireActivity()).get(ProViewModel.class);

        vm.updateValue("ppfd",        String.format("%.2f", r.ppfd));
        vm.updateValue("par",         String.format("%.2f", r.par));

        vm.updateValue("illumination",    String.format("%.2f", r.Illumination));
        // The "pfd" key carries the full-range pfd_max, not the range-dependent pfd.
        vm.updateValue("pfd",         String.format("%.2f", r.pfd_max));
        vm.updateValue("pfd_r",       String.format("%.2f", r.pfdr));
        vm.updateValue("pfd_g",       String.format("%.2f", r.pfdg));
        vm.updateValue("pfd_b",       String.format("%.2f", r.pfdb));
        vm.updateValue("pfd_uv",      String.format("%.2f", r.pfduv));
        vm.updateValue("pfd_farred",  String.format("%.2f", r.pfdfr));

        vm.updateValue("dli",         String.format("%.2f", r.dli));
        // Peak position is an int and is formatted with %d.
        vm.updateValue("peak",        String.format("%d",    r.pw));
        vm.updateValue("peakv",        String.format("%.2f",    r.pwv));

        //update r b ratio
        vm.updateValue("ratio_rb",    String.format("%.2f", r.RBR));
        vm.updateValue("ratio_rfr",   String.format("%.2f", r.RFRR));
        vm.updateValue("cct",         String.format("%.2f", r.CCT));
        vm.updateValue("cri",         String.format("%.2f", r.Ra));
        vm.updateValue("chl_a",         String.format("%.2f", r.ChlorophyllA));
        vm.updateValue("chl_b",         String.format("%.2f", r.ChlorophyllB));

        //Integration time
        vm.updateValue("integration", String.format("%d", r.IntegrationTime));

        vm.updateValue("ra1", String.format("%.2f", r.R1));
        vm.updateValue("ra2", String.format("%.2f", r.R2));
        vm.updateValue("ra3", String.format("%.2f", r.R3));
        vm.updateValue("ra4", String.format("%.2f", r.R4));
        vm.updateValue("ra5", String.format("%.2f", r.R5));
        vm.updateValue("ra6", String.format("%.2f", r.R6));
        vm.updateValue("ra7", String.format("%.2f", r.R7));
        vm.updateValue("ra8", String.format("%.2f", r.R8));
        vm.updateValue("ra9", String.format("%.2f", r.R9));
        vm.updateValue("ra10", String.format("%.2f", r.R10));
        vm.updateValue("ra11", String.format("%.2f", r.R11));
        vm.updateValue("ra12", String.format("%.2f", r.R12));
        vm.updateValue("ra13", String.format("%.2f", r.R13));
        vm.updateValue("ra14", String.format("%.2f", r.R14));
        vm.updateValue("ra15", String.format("%.2f", r.R15));
    }
    /**
     * 更新ProFragment的自定义PFD映射项
     * 通过ViewModel向ProFragment发送数据
     */
    private void updateCustomPfdItems(int[] spectrum, SpectrumParser.Params params) {
        // getContext() is checked first because requireContext below throws once the fragment is
        // detached.
        if (spectrum == null || params == null || getContext() == null) return;

        // 加载PRO页面的映射顺序
        List<ProAdapter.ProItem> items = ProAdapter.loadOrder(requireContext());
        if (items == null || items.isEmpty()) return;

        // 获取ViewModel
        ProViewModel proVM = new ViewModelProvider(requireActivity()).get(ProViewModel.class);

        // 遍历所有项，找出所有pfd_custom_*的映射项并计算数值
        for (ProAdapter.ProItem item : items) {
            // Sub-items and items without an id are skipped. Only top-level ids starting with
            // pfd_custom_ get a value, published under that same id.
            if (item == null || item.isSubItem || item.id == null) continue;

            // 只处理pfd_custom_*的映射项
            if (item.id.startsWith("pfd_custom_")) {
                // 解析映射的范围
                float[] range = parseRange(item.subText);
                // subText must parse as "min-max"; anything else skips the item silently.
                if (range == null) continue;

                // Bounds are cut to whole nanometres, so 400.9 becomes 400, and ranges reaching
                // outside 350–1050 are then skipped.
                int minWavelength = (int) range[0];
                int maxWavelength = (int) range[1];

                // 验证范围有效性
                if (minWavelength < 350 || maxWavelength > 1050 || maxWavelength < minWavelength) {
                    continue;
                }

                // 计算该范围的PFD
                float pfdValue = Xpar_Algo.calculateCustomPfd(spectrum, params.spec_per,
                        350, 1050,
                        minWavelength, maxWavelength);

                // 发送到ProViewModel，由ProFragment显示
                proVM.updateValue(item.id, String.format("%.2f", pfdValue));
            }
        }
    }

    /* ===================== ProResult ===================== */
    public static class ProResult {

        /**
         * Plain holder filled once per pass by calculateResults and cached in ScanDataCache;
         * min_wl and max_wl hold the meter's selected range, and pfd_max holds the full 350–1050
         * PFD.
         */
        public float CCT;
        public float ChlorophyllA;
        public float ChlorophyllB;
        public float dli;

        public float ppfd;
        public float par;
        public float pfd;
        public float pfdr;
        public float pfdg;
        public float pfdb;

        public float pfduv;

        public int pw;
        public float pwv;
        public float pfdfr;
        public float RBR;
        public float RFRR;
        public float Ra;
        public float Illumination;
        public float min_wl;
        public float max_wl;
        public float pfd_max;

        public int   IntegrationTime;

        public float R1;
        public float R2;
        public float R3;
        public float R4;
        public float R5;
        public float R6;
        public float R7;
        public float R8;
        public float R9;
        public float R10;
        public float R11;
        public float R12;
        public float R13;
        public float R14;
        public float R15;

        /**
         * Copy of params.spec_per, the exponent whose power of ten scales the chart values.
         */
        public float spec_per;
    }

    /**
     * Runs on the worker thread. It reads CurWavelengthName and mode, which the main thread
     * writes. PPFD uses the standard or "e" algorithm by mode, then is overridden by the selected
     * range name. Preferences are read through the meter view's context, which stays valid when
     * the fragment is detached during a pass.
     */
    private ProResult calculateResults(int[] s, SpectrumParser.Params p) {
        ProResult r = new ProResult();
        // One-slot array handed to eGetPeak; r.pw is read from it after the call.
        int[] pos = new int[1];
        Context context = meterView.getContext();

        // 基础算法计算
        if("DEFAULT".equals(mode)){
            r.ppfd = Xpar_Algo.getPpfd(s, p.spec_per, 350, 1050);
            r.pfd  = Xpar_Algo.getPfd(s, p.spec_per, 350, 1050);
        }else {
            r.ppfd = Xpar_Algo.eGetPpfd(s, p.spec_per, 350, 1050);  // 回退算法
            r.pfd  = Xpar_Algo.eGetPfd(s, p.spec_per, 350, 1050);
        }

        // 当用户选择 PPFD 范围时，使用直接算法计算 PPFD
        if(Objects.equals(CurWavelengthName, "PPFD")){
            // Each branch sets both ppfd and pfd, and pfd comes from calculateCustomPfd over the
            // meter's current range; "400-500" gives bounds 400 and 500, which also go to min_wl
            // and max_wl.
            r.ppfd = Xpar_Algo.calculatePpfdDirect(s, p.spec_per, 350, 1050);

            // 使用实际选择的范围计算 PFD
            float[] res = parseRange(meterView.getCurrentRange());

            // 用选中的范围计算 PFD
            r.pfd = Xpar_Algo.calculateCustomPfd(s, p.spec_per, 350, 1050, (int)res[0], (int)res[1]);
            r.min_wl = res[0];
            r.max_wl = res[1];

        } else if (Objects.equals(CurWavelengthName, "ePPFD")) {
            // 当用户选择 ePPFD 时使用直接算法
            r.ppfd = Xpar_Algo.calculateEppfdDirect(s, p.spec_per, 350, 1050);

            float[] res = parseRange(meterView.getCurrentRange());

            r.pfd = Xpar_Algo.calculateCustomPfd(s, p.spec_per, 350, 1050, (int)res[0], (int)res[1]);
            r.min_wl = res[0];
            r.max_wl = res[1];
        }

        else if(Objects.equals(CurWavelengthName, "PFD MAX")){
            float[] res = parseRange(meterView.getCurrentRange());
            r.pfd = Xpar_Algo.calculateCustomPfd(s, p.spec_per, 350, 1050, (int)res[0], (int)res[1]);
            // PFD MAX uses the same e-algorithm PPFD as the fallback branch.
            r.ppfd = Xpar_Algo.eGetPpfd(s, p.spec_per, 350, 1050);  // 回退算法
            r.min_wl = res[0];
            r.max_wl = res[1];
        }else{
            // 其他范围
            r.ppfd = Xpar_Algo.eGetPpfd(s, p.spec_per, 350, 1050);  // 回退算法

            float[] res = parseRange(meterView.getCurrentRange());

            // 用选中的范围计算 PFD
            r.pfd = Xpar_Algo.calculateCustomPfd(s, p.spec_per, 350, 1050, (int)res[0], (int)res[1]);
            r.min_wl = res[0];
            r.max_wl = res[1];
        }

        r.pfd_max = Xpar_Algo.calculateCustomPfd(s, p.spec_per, 350, 1050, 350, 1050);  // 全范围 PFD

        r.pfdr = Xpar_Algo.eGetPfdR(s, p.spec_per, 350, 1050);
        r.pfdg = Xpar_Algo.eGetPfdG(s, p.spec_per, 350, 1050);
        r.pfdb = Xpar_Algo.eGetPfdB(s, p.spec_per, 350, 1050);
        r.par  = Xpar_Algo.eGetPar(s, p.spec_per, 350, 1050);
        r.pfduv = Xpar_Algo.eGetPfdUv(s, p.spec_per, 350, 1050);
        r.pfdfr = Xpar_Algo.getPfdFr(s, p.spec_per, 350, 1050);
        r.pwv = Xpar_Algo.eGetPeak(s, p.spec_per, 350, 1050, pos);


        // The saved interval is in minutes and becomes milliseconds (10 gives 600000). autocount
        // adds 1 to the saved progress, so the scan being processed counts too.
        boolean dli_enabled = AutoModePreferences.isDLIEnabled(context);
        long interval = AutoModePreferences.getSavedInterval(context)*60000L;
        long autocount = AutoModePreferences.getSavedProgress(context) + 1;

        // 获取用户偏好的DLI时间（单位：小时）
        int userDLIH = context
                .getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                .getInt("dli_24h_value", 24);  // 默认24小时

        // Each enabled pass adds ppfd × interval seconds × 10^-6, so ppfd 400 with a 10 minute
        // interval adds 0.24. The total is saved every pass but shown only once autocount ×
        // interval reaches the hour threshold; with a 30 minute interval and 24 hours, that is
        // scan 48 (48 × 1,800,000 / 3,600,000 = 24).
        if(dli_enabled){
            // 始终累积 PPFD × Time
            dli_value += (float) (r.ppfd * (interval / 1000.0) * Math.pow(10, -6));
            // 存储累积值（用于数据管理页面显示）
            AutoModePreferences.setDLIValue(context, dli_value);

            // 根据自动模式采样次数 × 采样时间间隔 计算当前 DLI 小时数
            double currentScanDLIH = autocount * interval / 3600000.0;

            if (currentScanDLIH >= userDLIH) {
                // 满足用户设定的 DLI 时长条件后，PAR页面开始显示 DLI
                r.dli = AutoModePreferences.getDLIValue(context);
            } else {
                // 未达到用户条件时显示 0
                r.dli = 0;
            }
        }
        else{
            r.dli = 0;
        }

        Log.i("DLITEST","dli_enabled:"+dli_enabled+" interval:"+ interval+" autocount:"+autocount+" hours:"+autocount * interval / 3600000.0 + " dli:"+r.dli);
        Log.i("DLITEST","ppfd_sum:"+ ppfd_sum);
        Log.i("DLITEST","userDLIH:"+ userDLIH);

        r.pw   = pos[0];
        r.spec_per = p.spec_per;

        r.RBR = r.pfdr / r.pfdb;
        r.RFRR = r.pfdr / r.pfdfr;

        // Lux, CCT, Ra and integration time are copied from the parsed params rather than computed
        // from the spectrum.
        r.Illumination = p.Lux;
        r.CCT = p.CCT;
        r.Ra = p.Ra;
        r.IntegrationTime = p.integrationTime;

        // Chlorophyll values use the smoothed spectrum, like the other algorithm calls here.
        r.ChlorophyllA = Xpar_Algo.calChl(s,p.spec_per,350,1050,Xpar_Algo.CHLOROPHYLL_A);
        r.ChlorophyllB = Xpar_Algo.calChl(s,p.spec_per,350,1050,Xpar_Algo.CHLOROPHYLL_B);

        // R1 to R15 are copied from params unchanged.
        r.R1 = p.R1;
        r.R2 = p.R2;
        r.R3 = p.R3;
        r.R4 = p.R4;
        r.R5 = p.R5;
        r.R6 = p.R6;
        r.R7 = p.R7;
        r.R8 = p.R8;
        r.R9 = p.R9;
        r.R10 = p.R10;
        r.R11 = p.R11;
        r.R12 = p.R12;
        r.R13 = p.R13;
        r.R14 = p.R14;
        r.R15 = p.R15;
        return r;
    }

    /**
     * Returns the last raw spectrum delivered by ScanLiveData, before smoothing, or null before
     * any has arrived.
     */
    public int[] getLatestSpectrum() {
        return latestSpectrum.get();
    }

    /**
     * 获取最新的PRO结果（用于分享）
     */
    public ProResult getLatestProResult() {
        // The result of the last pass, as the tabs show it; computing it again here would add
        // another DLI increment. Returns null before the first complete pass.
        if (latestParams.get() == null || latestSpectrum.get() == null) {
            return null;
        }
        return ScanDataCache.get().getLatestResult();
    }
}
