/*
 * Shows a square grid of PPFD readings (3×3, 4×4 or 5×5) that the user fills one cell at a time
 * from the device's live reading, and shows the grid's average and its min/average uniformity. A
 * capture press starts ScanService and a progress animation. The next positive "ppfd" value from
 * the activity-scoped ProViewModel goes into the active cell, and the active mark then moves to
 * the next empty cell, which blinks. Each text change in a cell recomputes the metrics and, unless
 * a restore is running, rewrites the whole grid to SharedPreferences. The grid is rebuilt and
 * restored from those preferences once the view is measured and whenever the sample size changes.
 */
package com.example.par.modules.parmaps.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;
import androidx.lifecycle.ViewModelProvider;

import com.example.par.R;
import com.example.par.modules.main.contract.DeviceStatus;
import com.example.par.modules.main.contract.ScanStatus;
import com.example.par.modules.main.services.ScanService;
import com.example.par.modules.main.view.MainActivity;
import com.example.par.modules.main.viewmodel.ProViewModel;
import com.example.par.modules.setting.view.FileManagementFragment;
import com.example.par.modules.setting.view.SettingFragment;

import java.text.NumberFormat;
import java.util.Locale;

public class ParMapsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Preferences file that holds the grid side under KEY_GRID_SIZE and each filled cell as a
     * float under KEY_CELL_PREFIX plus its child index, such as "cell_7".
     */
    private static final String PREFS_NAME = "par_maps_prefs";
    private static final String KEY_GRID_SIZE = "grid_size";
    private static final String KEY_CELL_PREFIX = "cell_";

    /**
     * Bundle key that carries currentSize across recreation. onCreate reads it first, but
     * onViewCreated lets a positive size stored in preferences take precedence.
     */
    private static final String STATE_GRID_SIZE = "state_grid_size";

    // 顏色配置
    private static final int EDGE_COLOR = Color.parseColor("#fcb627");
    private static final int CENTER_COLOR = Color.parseColor("#fe962f");

    // 閃爍時的白色框線厚度與顏色
    private static final int BLINK_STROKE_WIDTH_DP = 3;
    private static final int BLINK_STROKE_COLOR = Color.WHITE;

    // UI
    private Spinner spSampling;
    private GridLayout ppfdGrid;
    private TextView captureBtn;
    private TextView clearBtn;
    private TextView tvUniformity;
    private TextView tvAvgPpfd;
    private ProgressBar parProgress;
    private TextView tvProgressPercent;

    // Data / VM
    private ProViewModel proViewModel;
    /**
     * Set by the capture button and cleared by the ppfd observer once a positive reading is
     * written, so one press fills at most one cell.
     */
    private boolean captureRequest = false;
    /**
     * Mirrors ScanStatus as a plain true/false. It stays null until the first emission.
     */
    private Boolean lastScanStatus = null;
    private float capturePpfd = 0;
    private ValueAnimator progressAnimator;

    // 狀態管理
    private int currentSize = 5;
    /**
     * True only while loadGridFromPrefs sets cell texts. During that time the text watchers'
     * updateMetrics calls skip saving, which would otherwise clear the stored grid before every
     * cell had been restored.
     */
    private boolean isRestoring = false;
    /**
     * Latest parsed reading, or 0 when the string could not be parsed.
     */
    private float currentPpfd = 0f;
    /**
     * Cell that the next captured value goes into. It is null when every cell is filled.
     */
    private EditText activeCell = null;

    // 閃爍控制
    private final Handler blinkHandler = new Handler(Looper.getMainLooper());
    private EditText blinkingCell = null;

    // 儲存背景 Drawable 以便切換
    private Drawable normalBackground = null;
    /**
     * Mutated copy of normalBackground with a white stroke, or the same drawable when the
     * background is not a GradientDrawable.
     */
    private Drawable highlightBackground = null;
    private boolean showingHighlight = false;

    /**
     * Swaps between the two backgrounds and reposts itself every 600 ms, so it runs until
     * stopBlink removes it. Because startBlink resets showingHighlight to false, the first run
     * shows the highlight. When stopBlink has cleared the fields, a run returns without reposting.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (blinkingCell == null || normalBackground == null || highlightBackground == null) return;

            // 切換狀態
            showingHighlight = !showingHighlight;

            if (showingHighlight) {
                // 切換成：白框
                blinkingCell.setBackground(highlightBackground);
            } else {
                // 切換成：原底色
                blinkingCell.setBackground(normalBackground);
            }

            // 每 600ms 閃一下
            blinkHandler.postDelayed(this, 600);
        }
    };

    public ParMapsFragment() {}

    public static ParMapsFragment newInstance(String param1, String param2) {
        ParMapsFragment fragment = new ParMapsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        if (savedInstanceState != null) {
            currentSize = savedInstanceState.getInt(STATE_GRID_SIZE, 5);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the current sample size so that a recreated fragment starts from it.
        outState.putInt(STATE_GRID_SIZE, currentSize);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_par_maps, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The blink ends with the page; a new view starts it again when its grid is set up.
        stopBlink();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // UI Mapping
        spSampling = view.findViewById(R.id.sp_sampling);
        ppfdGrid = view.findViewById(R.id.ppfd_grid);
        TextView returnBtn = view.findViewById(R.id.return_btn);
        tvUniformity = view.findViewById(R.id.value_uniformity);
        tvAvgPpfd = view.findViewById(R.id.value_avg_ppfd);
        captureBtn = view.findViewById(R.id.capture_btn);
        clearBtn = view.findViewById(R.id.clear_btn);
        parProgress = view.findViewById(R.id.par_progress);
        tvProgressPercent = view.findViewById(R.id.tv_progress_percent);

        returnBtn.setOnClickListener(v -> onReturnPressed());

        // Scoped to the activity, so this fragment observes the same ProViewModel instance as
        // other fragments that use the activity scope.
        proViewModel = new ViewModelProvider(requireActivity()).get(ProViewModel.class);
        observePpfd();

        // 1. Grid 初始化
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int savedSize = prefs.getInt(KEY_GRID_SIZE, currentSize);
        if (savedSize <= 0) savedSize = currentSize;
        currentSize = savedSize;

        // Posted so that it runs after a layout pass. rebuildGrid returns false while the grid
        // still has no size.
        ppfdGrid.post(new Runnable() {
            @Override
            public void run() {
                // Until the grid is measured the whole setup is posted again.
                if (!rebuildGrid(ppfdGrid, currentSize)) { ppfdGrid.post(this); return; }
                // Colours are applied before loading because startBlink, called from
                // loadGridFromPrefs, copies the cell's current background as the one to restore.
                applyGradientColors(ppfdGrid, currentSize);
                loadGridFromPrefs();
                updateMetrics();
                moveActiveToFirstEmpty();
            }
        });

        // 2. Spinner 設定
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.sampling_points,
                R.layout.spinner_item_white
        );
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_white);
        spSampling.setAdapter(adapter);

        spSampling.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean firstPass = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 gives 3, position 1 gives 4, and any other position gives 5.
                int size = position == 0 ? 3 : (position == 1 ? 4 : 5);
                // The first callback, which can come from setSelection below, is ignored when it
                // matches currentSize, because the setup posted above already builds that grid.
                if (firstPass) {
                    firstPass = false;
                    if (size == currentSize) return;
                }
                currentSize = size;

                ppfdGrid.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same retry as the first setup: the runnable reposts itself until the
                        // grid has been measured.
                        if (!rebuildGrid(ppfdGrid, currentSize)) { ppfdGrid.post(this); return; }
                        applyGradientColors(ppfdGrid, currentSize);
                        loadGridFromPrefs();
                        updateMetrics();
                        moveActiveToFirstEmpty();
                        // 重新建立後，如果有 activeCell，重新啟動閃爍
                        if(activeCell != null) startBlink(activeCell);
                    }
                });
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Inverse of the mapping in onItemSelected. Passing false for animate selects the position
        // without animation.
        int pos = currentSize == 3 ? 0 : (currentSize == 4 ? 1 : 2);
        spSampling.setSelection(pos, false);

        // 3. 底部導航
        TextView generalBtn = view.findViewById(R.id.general_btn);
        TextView parMapsBtn = view.findViewById(R.id.par_maps_btn);
        TextView recordsBtn = view.findViewById(R.id.records_btn);
        TextView settingBtn = view.findViewById(R.id.setting_btn);
        // Reuses the return button's click, which pops the back stack.
        generalBtn.setOnClickListener(v -> {
            View returnView = getView().findViewById(R.id.return_btn);
            if (returnView != null) returnView.performClick();
        });
        settingBtn.setOnClickListener(v -> navigateToNewPage("SETTING"));
        recordsBtn.setOnClickListener(v -> navigateToNewPage("RECORDS"));

        // 4. 按鈕事件
        captureBtn.setOnClickListener(v -> {
            // A capture requires parInitialised to be true. Otherwise only a toast appears.
            Boolean isConnected = DeviceStatus.get().getParInitialised().getValue();
            if (!Boolean.TRUE.equals(isConnected)) {
                Toast.makeText(requireContext(), "Device Disconnected", Toast.LENGTH_SHORT).show();
                return;
            }
            // While a scan is already running, the press does nothing. For example, a cycletime of
            // 3 gives a 4-second bar from 0 to 100%.
            if (!Boolean.TRUE.equals(ScanStatus.get().getValue())) {
                startProgressBySeconds(ScanService.cycletime + 1);
                captureRequest = true;
                capturePpfd = 0f;
                Intent serviceIntent = new Intent(requireContext(), ScanService.class);
                String addr = DeviceStatus.get().getBleDeviceAddress().getValue();
                // The BLE address is passed only when one is known. Otherwise the service is
                // started without the extra.
                if (addr != null && !addr.isEmpty()) {
                    serviceIntent.putExtra(ScanService.EXTRA_BLE_DEVICE_ADDRESS, addr);
                }
                requireContext().startService(serviceIntent);
            }
        });

        clearBtn.setOnClickListener(v -> {
            // Stopped first so that the blinking cell gets its normal background back before its
            // text is cleared.
            stopBlink();
            int cellCount = ppfdGrid.getChildCount();
            for (int i = 0; i < cellCount; i++) {
                View c = ppfdGrid.getChildAt(i);
                if (c instanceof EditText) {
                    EditText e = (EditText) c;
                    // Each cleared cell fires its watcher. An empty text only triggers
                    // updateMetrics, which rewrites preferences with that cell removed.
                    e.setText("");
                    e.setHint("");
                }
            }
            // After a clear, this is cell 0, which becomes active and starts blinking.
            activeCell = findFirstEmptyCell();
            refreshActiveCellPreview();
            if (activeCell != null) startBlink(activeCell);
            updateMetrics();
        });

        View statusIndicator = view.findViewById(R.id.status_indicator);
        DeviceStatus.get().getParInitialised().observe(getViewLifecycleOwner(), connected -> {
            if (Boolean.TRUE.equals(connected)) statusIndicator.setBackgroundResource(R.drawable.status_dot_green);
            else statusIndicator.setBackgroundResource(R.drawable.status_dot_red);
        });
        // The Boolean.TRUE test turns a null status into false.
        ScanStatus.get().observe(getViewLifecycleOwner(), status -> lastScanStatus = Boolean.TRUE.equals(status));
    }

    private void writePpfdToGrid(float ppfd) {
        // If no cell is active, the first empty cell is used. If the grid is full, the value is
        // dropped.
        if (activeCell == null) activeCell = findFirstEmptyCell();
        if (activeCell == null) return;

        // Stops the blink before the text is set, so the cell keeps its normal background rather
        // than a highlight frame.
        if (blinkingCell == activeCell) stopBlink();

        activeCell.setText(formatPpfd(ppfd));
        activeCell.setHint("");

        // The search wraps around. For example, in a 3×3 grid with cells 0–4 filled and cell 5
        // active, writing fills 5 and cell 6 becomes active.
        activeCell = findNextEmptyCellAfter(activeCell);
        refreshActiveCellPreview();

        if (activeCell != null) startBlink(activeCell);
        updateMetrics();
    }

    /**
     * Restores cells only when the stored size equals currentSize. After switching from 5 to 3,
     * nothing is restored, and the following updateMetrics saves the 3×3 grid over the stored 5×5
     * values.
     */
    private void loadGridFromPrefs() {
        Context ctx = getContext();
        if (ctx == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int savedSize = prefs.getInt(KEY_GRID_SIZE, -1);
        if (savedSize != currentSize || savedSize <= 0) return;

        int total = currentSize * currentSize;
        int cellCount = ppfdGrid.getChildCount();
        // Marks the restore so that the watchers fired by setText below do not save a partial
        // grid.
        isRestoring = true;
        for (int i = 0; i < total && i < cellCount; i++) {
            View child = ppfdGrid.getChildAt(i);
            if (child instanceof EditText) {
                String key = KEY_CELL_PREFIX + i;
                if (prefs.contains(key)) {
                    float v = prefs.getFloat(key, 0f);
                    // Only positive stored values are written back. Zero or negative values leave
                    // the cell empty.
                    if (v > 0f) ((EditText) child).setText(formatPpfd(v));
                }
            }
        }
        isRestoring = false;
        moveActiveToFirstEmpty();
        if(activeCell != null) startBlink(activeCell);
        updateMetrics();
    }

    private void observePpfd() {
        // Bound to the view's lifecycle, so updates stop while the view is destroyed.
        proViewModel.getData().observe(getViewLifecycleOwner(), dataModel -> {
            if (dataModel == null) return;
            String ppfdStr = dataModel.get("ppfd");
            if (ppfdStr == null) return;
            // The STD tab writes the value in the device's locale, so it is read in that locale.
            try { currentPpfd = NumberFormat.getInstance().parse(ppfdStr).floatValue(); }
            catch (Exception e) { currentPpfd = 0f; }

            // A zero reading, including a failed parse, keeps the capture request pending until a
            // positive value arrives.
            if (captureRequest && currentPpfd > 0f) {
                writePpfdToGrid(currentPpfd);
                captureRequest = false;
                capturePpfd = 0f;
            }
            refreshActiveCellPreview();
        });
    }

    private String formatPpfd(float ppfd) {
        // Written with a dot in every locale, as Float.parseFloat reads the cells back.
        return String.format(Locale.ROOT, "%.1f", ppfd);
    }

    /**
     * Clears the hint only on an empty active cell. Filled cells are not touched.
     */
    private void refreshActiveCellPreview() {
        if (activeCell == null) return;
        if (activeCell.getText().toString().trim().isEmpty()) activeCell.setHint("");
    }

    /**
     * Lets the cell watcher implement afterTextChanged only.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * The old cells are removed before the size check, so the grid stays empty while the caller
     * keeps retrying. Tags run from 0 to size²−1 in row-major order and match child indices, which
     * findNextEmptyCellAfter relies on.
     */
    private boolean rebuildGrid(GridLayout grid, int size) {
        grid.removeAllViews();
        grid.setColumnCount(size);
        grid.setRowCount(size);

        final Context ctx = grid.getContext();
        final int gapDp = 0;
        final int gap = dp(ctx, gapDp);

        int boxW = grid.getWidth();
        int boxH = grid.getHeight();
        // Before layout the size is 0. In that case nothing is built and false tells the caller
        // to post its setup again, until the grid is measured.
        if (boxW <= 0 || boxH <= 0) {
            return false;
        }

        // Example: width 500, height 400, size 5, gap 0. Then cellW = 100, maxH = 80 and ratioH =
        // 60, so cellH = 60. totalH is 300 and freeH is 100, so the first row gets a 50 px top
        // margin that centres the grid vertically.
        int availW = boxW - (gap * (size + 1));
        int cellW = availW / size;
        int maxH = (boxH - (gap * (size + 1))) / size;
        int ratioH = (int) (cellW * 0.6f);
        int cellH = Math.min(ratioH, maxH);

        int totalH = cellH * size + gap * (size + 1);
        int freeH = Math.max(0, boxH - totalH);
        int offsetTopPx = freeH / 2;

        int cellIndex = 0;
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                EditText cellView = new EditText(ctx);
                cellView.setId(View.generateViewId());
                cellView.setTag(cellIndex++);

                GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(r, 1), GridLayout.spec(c, 1));
                p.width = cellW;
                p.height = cellH;

                int leftMargin = gap;
                int rightMargin = gap;
                // Only the first row gets the offset, which moves the whole grid down by half of
                // the free height.
                int topMargin = (r == 0) ? (gap + offsetTopPx) : gap;
                int bottomMargin = gap;

                p.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                cellView.setLayoutParams(p);

                cellView.setPadding(dp(ctx, 4), dp(ctx, 4), dp(ctx, 4), dp(ctx, 4));
                cellView.setTextSize(18f);
                cellView.setGravity(Gravity.CENTER);
                cellView.setSingleLine(true);
                // Numeric input type, but disableEdit below stops typing, so cell text is only
                // ever set by code.
                cellView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                cellView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                disableEdit(cellView);

                // A tap makes this cell active and blinking even if it is already filled. The next
                // capture then overwrites it and moves on to the next empty cell.
                cellView.setOnClickListener(v -> {
                    if (activeCell != null && activeCell != cellView) {
                        if (activeCell.getText().toString().trim().isEmpty()) activeCell.setHint("");
                    }
                    activeCell = cellView;
                    refreshActiveCellPreview();
                    startBlink(cellView);
                });

                // A non-empty text stops this cell's blink. Every change, including a clear,
                // recomputes the metrics and saves them unless a restore is running.
                cellView.addTextChangedListener(new SimpleTextWatcher() {
                    @Override public void afterTextChanged(Editable s) {
                        if (s.length() > 0) {
                            cellView.setHint("");
                            if (cellView == blinkingCell) stopBlink();
                        }
                        updateMetrics();
                    }
                });
                grid.addView(cellView);
            }
        }
        return true;
    }

    /**
     * Keeps clicks working but blocks focus, cursor, selection and the soft keyboard. The last
     * call is guarded so that a failure there does not stop the setup.
     */
    private void disableEdit(EditText et) {
        et.setFocusable(false);
        et.setFocusableInTouchMode(false);
        et.setCursorVisible(false);
        et.setLongClickable(false);
        et.setTextIsSelectable(false);
        try { et.setShowSoftInputOnFocus(false); } catch (Exception ignored) {}
    }

    /**
     * Colour depends on distance from the grid centre. For size 5, the centre is (2,2) and rMax ≈
     * 2.83, so a corner gets t = 0 (EDGE_COLOR), the centre gets t = 1 (CENTER_COLOR), and cell
     * (1,2) gets t ≈ 0.65. It relies on the row-major child order that rebuildGrid creates.
     */
    private void applyGradientColors(GridLayout grid, int size) {
        double cx = (size - 1) / 2.0;
        double cy = (size - 1) / 2.0;
        double rMax = Math.hypot(cx, cy);
        int idx = 0;
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                View cell = grid.getChildAt(idx++);
                double dist = Math.hypot(r - cx, c - cy);
                double t = Math.max(0.0, Math.min(1.0, 1.0 - (dist / rMax)));
                int base = lerpColor(EDGE_COLOR, CENTER_COLOR, (float) t);
                // Top is 22% lighter, bottom is 10% darker, and the border is 35% darker than the
                // base.
                int top = lighten(base, 0.22f);
                int bottom = darken(base, 0.10f);
                int stroke = darken(base, 0.35f);

                GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
                bg.setCornerRadius(dp(requireContext(), 0));
                bg.setStroke(dp(requireContext(), 1), stroke);
                cell.setBackground(bg);
            }
        }
    }

    /**
     * Interpolates each ARGB channel linearly and truncates the result. w = 0 gives a, and w = 1
     * gives b. For example, channels 200 and 100 at w = 0.5 give 150.
     */
    private int lerpColor(int a, int b, float w) {
        int aA = Color.alpha(a); int aR = Color.red(a); int aG = Color.green(a); int aB = Color.blue(a);
        int bA = Color.alpha(b); int bR = Color.red(b); int bG = Color.green(b); int bB = Color.blue(b);
        int A = (int) (aA + (bA - aA) * w); int R = (int) (aR + (bR - aR) * w); int G = (int) (aG + (bG - aG) * w); int B = (int) (aB + (bB - aB) * w);
        return Color.argb(A, R, G, B);
    }

    /**
     * Moves each RGB channel toward 255 by amt and keeps alpha. For example, red 100 with amt 0.22
     * becomes 100 + 155 × 0.22 = 134.
     */
    private int lighten(int color, float amt) {
        int a = Color.alpha(color); int r = Color.red(color); int g = Color.green(color); int b = Color.blue(color);
        r = (int) (r + (255 - r) * amt); g = (int) (g + (255 - g) * amt); b = (int) (b + (255 - b) * amt);
        return Color.argb(a, r, g, b);
    }

    /**
     * Scales each RGB channel by 1 − amt and keeps alpha. For example, red 200 with amt 0.35
     * becomes 130.
     */
    private int darken(int color, float amt) {
        int a = Color.alpha(color); int r = (int) (Color.red(color) * (1f - amt)); int g = (int) (Color.green(color) * (1f - amt)); int b = (int) (Color.blue(color) * (1f - amt));
        return Color.argb(a, r, g, b);
    }

    /**
     * Builds FILL params for one cell with a 1 dp margin on every side.
     */
    private GridLayout.LayoutParams gridParams(int row, int col, int w, int h) {
        GridLayout.Spec rowSpec = GridLayout.spec(row, 1, GridLayout.FILL);
        GridLayout.Spec colSpec = GridLayout.spec(col, 1, GridLayout.FILL);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowSpec, colSpec);
        lp.width = w; lp.height = h;
        int m = dp(requireContext(), 1); lp.setMargins(m, m, m, m);
        return lp;
    }

    /**
     * Converts dp to pixels and rounds. At density 2.75, 3 dp gives 8.25, which rounds to 8 px.
     */
    private int dp(Context c, int dp) {
        float d = c.getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    private String mParam1;
    private String mParam2;

    // --- 統計邏輯 ---
    private void updateMetrics() {
        float sum = 0f, min = Float.MAX_VALUE, avg = 0f;
        int filled = 0;
        int childCount = ppfdGrid.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = ppfdGrid.getChildAt(i);
            if (child instanceof EditText) {
                String t = ((EditText) child).getText().toString().trim();
                if (!t.isEmpty()) {
                    try {
                        float v = Float.parseFloat(t);
                        sum += v; filled++;
                        if (v < min) min = v;
                    } catch (NumberFormatException e) {}
                }
            }
        }

        float u0 = 0f;
        if (filled > 0) {
            avg = sum / filled;
            if (avg > 0f && min != Float.MAX_VALUE) u0 = min / avg;
        }

        // With no filled cell, min is logged as Float.MAX_VALUE.
        Log.d("ParMapsMetrics", String.format(Locale.getDefault(),
                "updateMetrics → size=%dx%d, filled=%d, sum=%.2f, avg=%.2f, min=%.2f, u0=%.4f",
                currentSize, currentSize, filled, sum, avg, min, u0));

        // Labels use the default locale, while cells always use a dot so that Float.parseFloat can
        // read them.
        if (tvAvgPpfd != null) tvAvgPpfd.setText(String.format(Locale.getDefault(), "%.2f", avg));
        if (tvUniformity != null) tvUniformity.setText(String.format(Locale.getDefault(), "%.1f%%", u0 * 100));

        // Runs on every text change, so each capture or clear writes preferences again.
        if (!isRestoring) saveGridToPrefs(sum, filled);
    }

    // --- 閃爍控制方法 ---

    private void startBlink(EditText cell) {
        if (cell == null || getContext() == null) return;
        // Stops any previous blink first so its cell gets its real background back. Otherwise the
        // snapshot below could capture a highlight.
        stopBlink();
        blinkingCell = cell;
        blinkingCell.setAlpha(1f);

        normalBackground = cell.getBackground();
        if (normalBackground instanceof GradientDrawable) {
            // 產生一個新的 Drawable 作為閃爍用的背景
            highlightBackground = normalBackground.getConstantState().newDrawable().mutate();
            ((GradientDrawable) highlightBackground).setStroke(
                    dp(requireContext(), BLINK_STROKE_WIDTH_DP),
                    BLINK_STROKE_COLOR
            );
        } else {
            highlightBackground = normalBackground;
        }

        showingHighlight = false;
        // Posted rather than run directly, so the first toggle happens on the next loop turn.
        blinkHandler.post(blinkRunnable);
    }

    private void stopBlink() {
        // Clearing all three fields also makes any run already queued return without reposting.
        blinkHandler.removeCallbacks(blinkRunnable);
        if (blinkingCell != null && normalBackground != null) {
            blinkingCell.setBackground(normalBackground);
            blinkingCell.setAlpha(1f);
        }
        blinkingCell = null;
        normalBackground = null;
        highlightBackground = null;
    }

    /**
     * A non-positive duration becomes 1 second. The bar resets to 0% and animates to 100% over
     * seconds × 1000 ms.
     */
    private void startProgressBySeconds(int seconds) {
        if (seconds <= 0) seconds = 1;
        if (progressAnimator != null) progressAnimator.cancel();
        if (parProgress != null) parProgress.setProgress(0);
        if (tvProgressPercent != null) tvProgressPercent.setText("0%");
        animateProgress(0, 100, seconds * 1000L);
    }

    /**
     * Clamps the target to 0–100 and animates from the bar's current value.
     */
    private void setProgressToPercent(int percent, long durationMs) {
        if (percent < 0) percent = 0;
        if (percent > 100) percent = 100;
        int start = parProgress.getProgress();
        animateProgress(start, percent, durationMs);
    }

    private void animateProgress(int start, int end, long durationMs) {
        if (parProgress == null || tvProgressPercent == null) return;
        // Cancels the running animator so two animators never write the bar at once.
        if (progressAnimator != null) progressAnimator.cancel();
        progressAnimator = ValueAnimator.ofInt(start, end);
        progressAnimator.setDuration(durationMs);
        progressAnimator.addUpdateListener(anim -> {
            int v = (int) anim.getAnimatedValue();
            parProgress.setProgress(v);
            tvProgressPercent.setText(v + "%");
        });
        progressAnimator.start();
    }

    /**
     * Clears the whole file and then writes the size plus each non-empty, parseable cell under its
     * child index. sum and filled are used only in the log. apply writes in the background.
     */
    private void saveGridToPrefs(float sum, int filled) {
        Context ctx = getContext();
        if (ctx == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putInt(KEY_GRID_SIZE, currentSize);

        int childCount = ppfdGrid.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = ppfdGrid.getChildAt(i);
            if (child instanceof EditText) {
                String text = ((EditText) child).getText().toString().trim();
                String key = KEY_CELL_PREFIX + i;
                if (!text.isEmpty()) {
                    try { editor.putFloat(key, Float.parseFloat(text)); }
                    catch (NumberFormatException e) { editor.remove(key); }
                } else {
                    editor.remove(key);
                }
            }
        }
        editor.apply();
        Log.d("ParMapsPersist", String.format(Locale.getDefault(),
                "Saved grid: size=%dx%d, filled=%d, sum=%.1f", currentSize, currentSize, filled, sum));
    }

    /**
     * Row-major scan that returns the first cell with blank text, or null when all cells are
     * filled.
     */
    private EditText findFirstEmptyCell() {
        int cellCount = ppfdGrid.getChildCount();
        for (int i = 0; i < cellCount; i++) {
            View child = ppfdGrid.getChildAt(i);
            if (child instanceof EditText) {
                EditText cell = (EditText) child;
                if (cell.getText().toString().trim().isEmpty()) return cell;
            }
        }
        return null;
    }

    private void moveActiveToFirstEmpty() {
        activeCell = findFirstEmptyCell();
        refreshActiveCellPreview();
    }

    /**
     * Scans after the cell's tag index, then wraps from 0 up to and including that index, so the
     * cell itself is returned if it is still empty. For example, in a 3×3 grid with cell 7 active,
     * cell 8 filled and cell 2 empty, cell 2 is returned. A missing tag counts as index 0.
     */
    private EditText findNextEmptyCellAfter(EditText currentCell) {
        if (currentCell == null) return findFirstEmptyCell();
        int currentIndex = 0;
        Object tag = currentCell.getTag();
        if (tag instanceof Integer) currentIndex = (Integer) tag;
        int childCount = ppfdGrid.getChildCount();
        for (int i = currentIndex + 1; i < childCount; i++) {
            View child = ppfdGrid.getChildAt(i);
            if (child instanceof EditText) {
                EditText nextCell = (EditText) child;
                if (nextCell.getText().toString().trim().isEmpty()) return nextCell;
            }
        }
        for (int i = 0; i <= currentIndex; i++) {
            View child = ppfdGrid.getChildAt(i);
            if (child instanceof EditText) {
                EditText nextCell = (EditText) child;
                if (nextCell.getText().toString().trim().isEmpty()) return nextCell;
            }
        }
        return null;
    }

    /**
     * Acts only inside MainActivity. It hides the fragment in content_container at once, pops the
     * top back-stack entry synchronously, and then asks the activity for the page. An unknown page
     * name stops after the hide and pop.
     */
    private void navigateToNewPage(String pageName) {
        if (requireActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) requireActivity();
            FragmentManager pm = requireActivity().getSupportFragmentManager();
            Fragment currentFragment = getParentFragmentManager().findFragmentById(R.id.content_container);
            if (currentFragment != null) {
                getParentFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .hide(currentFragment)
                        .commitNow();
            }
            pm.popBackStackImmediate();
            switch (pageName) {
                case "RECORDS": mainActivity.switchToFullPage(new FileManagementFragment(), "PARMAPS"); break;
                case "SETTING": mainActivity.switchToFullPage(new SettingFragment(), "SETTING"); break;
            }
        }
    }

    private void onReturnPressed() {
        // Pops asynchronously, leaving this page for the previous back-stack entry.
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
