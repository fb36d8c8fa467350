/*
 * Draws a circular gauge made of five layers: a bitmap-filled centre disc, a ring of radial ticks
 * coloured up to a progress fraction, a title/value/unit stack raised above centre, and a
 * lens-shaped cover at the bottom showing the selected range with a down arrow. Tapping around
 * that range opens a two-column popup of options read from SharedPreferences. Picking an option
 * stores it, updates the drawn name and range, and notifies the listener. The options list must be
 * loaded before the saved selection, because the selection is found by searching that list.
 * onSizeChanged derives every radius and text size from the view size, and onDraw writes the tap
 * rectangle that onTouchEvent tests.
 */
package com.example.par.components.circularmeter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.par.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CircularMeterView — кругова шкала з текстом, піднятим вище центру.
 */
public class CircularMeterView extends View {

    /**
     * One preferences file holds both the options array and the saved selection; the options array
     * is only read in this class.
     */
    private static final String PREF_NAME = "user_preferences";
    private static final String KEY_WAVELENGTHS = "saved_wavelengths";
    private static final String KEY_SELECTED_OPTION = "selected_meter_option";

    /**
     * One selectable entry: the title shown above the value, the range text drawn in the cover,
     * and a flag used when no saved selection matches.
     */
    private static class MeterOption {
        String name;
        String range;
        boolean isDefault;

        MeterOption(String name, String range, boolean isDefault) {
            this.name = name;
            this.range = range;
            this.isDefault = isDefault;
        }

    }

    /**
     * Called only after a popup item is clicked, not when a selection is restored from
     * preferences.
     */
    private OnRangeSelectedListener rangeSelectedListener;

    public interface OnRangeSelectedListener {
        void onRangeSelected(String name, String range);
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        this.rangeSelectedListener = listener;
    }

    /**
     * Returns the restored or clicked option's range, or the field's initial text if no option
     * matched.
     */
    public String getCurrentRange() {
        return range;

    }
    public String getCurrentName() {
        return valueName;
    }

    /**
     * Position in options of the chosen entry, or -1 when nothing matched; checked marks the same
     * position.
     */
    private int selectedIndex = -1;
    private List<MeterOption> options = new ArrayList<>();

    /**
     * Stores name and range as a JSON object; restoring compares only the range, so two options
     * with equal ranges resolve to the first of them.
     */
    private void saveSelectedOption(MeterOption option) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("name", option.name);
            obj.put("range", option.range);

            SharedPreferences prefs =
                    getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_SELECTED_OPTION, obj.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Must run after loadUserPreferences, since it searches options. Example: a saved
     * {"range":"400–750 nm"} against the built-in list selects index 1, so the title becomes
     * ePPFD.
     */
    private void loadSelectedOption(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        String json = prefs.getString(KEY_SELECTED_OPTION, null);

        // Reset first so an index from an earlier load cannot point into a rebuilt list.
        selectedIndex = -1;

        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                // A missing key gives null, which no range equals, so control falls through to the
                // default search.
                String savedRange = obj.optString("range", null);

                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).range.equals(savedRange)) {
                        selectedIndex = i;
                        range = options.get(i).range;
                        valueName = options.get(i).name;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // fallback — якщо нічого не знайдено
        if (selectedIndex == -1 && !options.isEmpty()) {
            // Takes the first option flagged isDefault; with the built-in list that is PPFD. If
            // none is flagged, selectedIndex stays -1 and the name and range keep their previous
            // values.
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).isDefault) {
                    selectedIndex = i;
                    range = options.get(i).range;
                    valueName = options.get(i).name;
                    break;
                }
            }
        }

        // Rebuilt to the list's length on every load so the popup can index it per option; all
        // entries are false when selectedIndex is -1.
        checked = new boolean[options.size()];

        for (int i = 0; i < options.size(); i++) {
            checked[i] = (i == selectedIndex);
        }
    }

    /**
     * Rebuilds options from a JSON array of objects with name, range and isDefault, skipping
     * entries whose name or range is empty. A parse error keeps the entries read before it. An
     * empty result (no key, bad JSON or all skipped) is replaced by the three built-in options.
     */
    private void loadUserPreferences(Context context) {
        options.clear();

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_WAVELENGTHS, null);

        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String name = obj.optString("name", "");
                    String r = obj.optString("range", "");
                    boolean isDefault = obj.optBoolean("isDefault", false);
                    if (!name.isEmpty() && !r.isEmpty()) {
                        options.add(new MeterOption(name, r, isDefault));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // fallback
        if (options.isEmpty()) {
            // All three are flagged default, so the fallback in loadSelectedOption picks the
            // first.
            options.add(new MeterOption("PPFD", "400–700 nm", true));
            options.add(new MeterOption("ePPFD", "400–750 nm", true));
            options.add(new MeterOption("PFD MAX", "350–1050 nm", true));
        }
    }

    private final float rayStrokeWidth = 4f;

    private Paint linePaint;
    private Paint linePaintInactive;
    private int innerRayColor;
    private int outerRayColor;

    private Paint titlePaint, textPaint, unitPaint, rangePaint;

    /**
     * Fraction of the ring drawn active, kept in 0..1 by setProgress and clamped again in onDraw.
     */
    private float progressFraction = 0f;
    private float value = 0f;
    private String valueName = "PPFD";
    private String unit = "µmol/m²/s";
    private String range = "360–720nm";

    /**
     * Set in onSizeChanged; all are zero until the first layout.
     */
    private float mCx, mCy;
    private float outerRayR;
    private float innerRayR;
    private float centerR;

    private Paint coverPaint;
    /**
     * How far the lens's curved top sinks from the disc edge toward the centre; onSizeChanged
     * recomputes it from the scale, replacing any value given to setLensDepth.
     */
    private float lensDepthPx = 180f;
    /**
     * Angular width of the lens arc, centred on 90 degrees, which is the bottom of the disc
     * because canvas y grows downward.
     */
    private float lensSweepDeg = 90f;

    private Bitmap circleBgBitmap;

    private ValueAnimator progressAnimator;

    private View popupView;
    private PopupWindow popupWindow;

    /**
     * Rewritten on every onDraw; empty before the first draw, so taps before then open nothing.
     */
    private RectF dropdownRect = new RectF();

    /**
     * Parallel to options; popup cell j is styled from checked[j], which relies on grid children
     * being added in options order.
     */
    private boolean[] checked;

    public CircularMeterView(Context context) {
        super(context);
        init(context);
    }

    public CircularMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Options and selection load before the paints are made so the first frame already shows the
     * stored title and range; text sizes and stroke widths are set later in onSizeChanged.
     */
    private void init(Context context) {
        loadUserPreferences(context);
        loadSelectedOption(context);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(ContextCompat.getColor(context, R.color.par_green));

        linePaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaintInactive.setStyle(Paint.Style.STROKE);
        linePaintInactive.setColor(Color.parseColor("#404040"));

        innerRayColor = ContextCompat.getColor(context, R.color.circle_green);
        outerRayColor = ContextCompat.getColor(context, R.color.circle_deep_green);

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setColor(Color.WHITE);
        unitPaint.setTextAlign(Paint.Align.CENTER);

        rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rangePaint.setColor(ContextCompat.getColor(context, R.color.par_black));
        rangePaint.setTextAlign(Paint.Align.CENTER);

        coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coverPaint.setStyle(Paint.Style.FILL);
        coverPaint.setColor(ContextCompat.getColor(context, R.color.par_green));

        // Decoded once; if this is null, onDraw skips the disc image.
        circleBgBitmap = getBitmapFromDrawable(context, R.drawable.circle_bg);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCx = w / 2f;
        mCy = h * 0.50f;
        // The 0.46 factor leaves a margin around the ticks inside the smaller side.
        outerRayR = Math.min(w, h) * 0.46f;

        // Sizes are laid out for an outer radius of 300 px. Example: a 600×800 view gives
        // outerRayR 276 and scale 0.92, so the value text is about 101 px.
        float scale = outerRayR / 300f;

        titlePaint.setTextSize(50f * scale);
        textPaint.setTextSize(110f * scale);
        unitPaint.setTextSize(36f * scale);
        rangePaint.setTextSize(32f * scale);

        float sw = 5f * scale;
        linePaint.setStrokeWidth(sw);
        linePaintInactive.setStrokeWidth(sw);

        lensDepthPx = 180f * scale;

        // Ticks span 35 scaled px and the disc sits 28 scaled px inside them; at scale 0.92 that
        // gives innerRayR 243.8 and centerR 218.04.
        innerRayR = outerRayR - 35f * scale;
        centerR = innerRayR - 28f * scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Small views can make the subtractions in onSizeChanged negative; zero skips the disc.
        if (centerR < 0) centerR = 0;

        // The bitmap is stretched to the disc's bounding square and clipped to the circle;
        // save/restore keeps that clip off the ticks and text.
        if (circleBgBitmap != null && centerR > 0) {
            canvas.save();
            Path clipPath = new Path();
            clipPath.addCircle(mCx, mCy, centerR, Path.Direction.CW);
            canvas.clipPath(clipPath);
            RectF destRect = new RectF(mCx - centerR, mCy - centerR, mCx + centerR, mCy + centerR);
            canvas.drawBitmap(circleBgBitmap, null, destRect, null);
            canvas.restore();
        }

        // Ticks are drawn every 4 degrees from 0 to 360 inclusive, 91 lines with 0 and 360
        // overlapping, starting at 3 o'clock and going clockwise on screen. The test is <=, so at
        // progress 0 the 0-degree tick is active, and at 0.5 the ticks from 0 to 180 (46 of them)
        // are active.
        float activeAngle = clamp01(progressFraction) * 360f;
        for (int angleDeg = 0; angleDeg <= 360; angleDeg += 4) {
            double rad = Math.toRadians(angleDeg);
            float sx = (float) (mCx + innerRayR * Math.cos(rad));
            float sy = (float) (mCy + innerRayR * Math.sin(rad));
            float ex = (float) (mCx + outerRayR * Math.cos(rad));
            float ey = (float) (mCy + outerRayR * Math.sin(rad));

            if (angleDeg <= activeAngle) {
                // A new gradient per tick, running from its inner to its outer end, so each active
                // tick fades from innerRayColor to outerRayColor along its length.
                Shader shader = new LinearGradient(sx, sy, ex, ey, innerRayColor, outerRayColor, Shader.TileMode.CLAMP);
                linePaint.setShader(shader);
                canvas.drawLine(sx, sy, ex, ey, linePaint);
            } else {
                linePaintInactive.setShader(null);
                canvas.drawLine(sx, sy, ex, ey, linePaintInactive);
            }
        }
        linePaint.setShader(null);

        // Текст у центрі: назва, значення, одиниці
        float spacing = textPaint.getTextSize() * 0.35f;

        // Block height is taken from text sizes, not font metrics.
        float contentHeight =
                titlePaint.getTextSize() + spacing +
                        textPaint.getTextSize() + spacing +
                        unitPaint.getTextSize();

        // Зміщення вгору (від центру кола)
        float offsetFraction = 0.15f;
        float verticalOffset = outerRayR * offsetFraction;

        // The title baseline is the block's top plus the title size. At scale 1 (sizes 50, 110,
        // 36; spacing 38.5; height 273; offset 45) the baselines fall at mCy−131.5, mCy+17 and
        // mCy+91.5.
        float yTitle = mCy - verticalOffset - (contentHeight / 2f) + titlePaint.getTextSize();
        canvas.drawText(valueName, mCx, yTitle, titlePaint);

        float yValue = yTitle + (textPaint.getTextSize() + spacing);
        // String.format uses the default locale, so the decimal separator can be a comma.
        canvas.drawText(String.format("%.1f", value), mCx, yValue, textPaint);

        float yUnit = yValue + (spacing + unitPaint.getTextSize());
        canvas.drawText(unit, mCx, yUnit, unitPaint);

        // With a 90-degree sweep the arc runs from 45 to 135 degrees through the bottom. The
        // quadratic curve then returns from the arc's end to its start point at endX/endY, and
        // close seals the shape.
        float startDeg = 90f - (lensSweepDeg / 2f);
        RectF arcRect = new RectF(mCx - centerR, mCy - centerR, mCx + centerR, mCy + centerR);
        double endRad = Math.toRadians(startDeg);
        float endX = (float) (mCx + centerR * Math.cos(endRad));
        float endY = (float) (mCy + centerR * Math.sin(endRad));
        // When the depth exceeds the radius, the control point is the centre itself.
        float cpxDist = Math.max(0, centerR - lensDepthPx);
        // cos(90°) is zero and sin(90°) is one, so the control point lies directly below the
        // centre at distance cpxDist.
        float cpx = (float) (mCx + cpxDist * Math.cos(Math.toRadians(90)));
        float cpy = (float) (mCy + cpxDist * Math.sin(Math.toRadians(90)));
        Path lensPath = new Path();
        lensPath.addArc(arcRect, startDeg, lensSweepDeg);
        lensPath.quadTo(cpx, cpy, endX, endY);
        lensPath.close();
        canvas.drawPath(lensPath, coverPaint);

        Paint.FontMetrics fm = rangePaint.getFontMetrics();
        float tx = mCx;
        // Range baseline sits 80% of the radius below centre, inside the lens.
        float ty = mCy + centerR - (centerR * 0.20f);
        canvas.drawText(range, tx, ty, rangePaint);

        float arrowW = rangePaint.getTextSize() * 0.4f;
        float arrowH = rangePaint.getTextSize() * 0.35f;
        float arrowGap = rangePaint.getTextSize() * 0.25f;
        float arrowX = tx;
        // The arrow's flat top is placed below the text's descent plus a gap; its tip points down.
        float arrowY = ty + fm.descent + arrowGap;

        Path arrow = new Path();
        arrow.moveTo(arrowX - arrowW, arrowY);
        arrow.lineTo(arrowX + arrowW, arrowY);
        arrow.lineTo(arrowX, arrowY + arrowH);
        arrow.close();
        canvas.drawPath(arrow, rangePaint);

        // Unlike the drawing, the hit area uses fixed raw pixels: 150 px each side of centre, from
        // 20 px above the text ascent to 40 px below the arrow tip.
        float top = ty + fm.ascent;
        float bottom = arrowY + arrowH + 20f + 20f;
        dropdownRect.set(tx - 150f, top - 20f, tx + 150f, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN inside the rectangle opens the popup, but every event returns true, so
        // the view consumes all touches.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (dropdownRect.contains(event.getX(), event.getY())) {
                showPopupMenu();
                return true;
            }
        }
        return true;
    }

    // ------------------- допоміжні методи -------------------
    private Bitmap getBitmapFromDrawable(Context context, int resId) {
        // A BitmapDrawable hands back its own bitmap; any other drawable is rendered into a new
        // ARGB bitmap at its intrinsic size, using 400 px for a dimension it does not report. Any
        // exception yields null.
        try {
            Drawable drawable = ContextCompat.getDrawable(context, resId);
            if (drawable == null) return null;
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 400,
                    drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 400,
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Clears popupWindow even if dismiss throws and restores full window alpha; dismissing also
     * fires the listener set in showPopupMenu, which restores alpha again.
     */
    private void dismissPopup() {
        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } catch (Exception ignored) {
            // suppress runtime errors during dismiss (defensive)
        } finally {
            popupWindow = null;
            if (getContext() instanceof Activity) {
                darkenBackground(1.0f);
            }
        }
    }

    // ------------------- POPUP -------------------
    private void showPopupMenu() {

        // A tap while the popup is showing closes it instead of reopening it.
        if (popupWindow != null && popupWindow.isShowing()) {
            dismissPopup();
            return;
        }
        // Reloading picks up option lists saved elsewhere and resizes checked to match before the
        // grid is built.
        loadUserPreferences(getContext());
        loadSelectedOption(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        popupView = inflater.inflate(R.layout.view_meter_popup_menu, null);

        GridLayout grid = popupView.findViewById(R.id.menu_grid);
        grid.setColumnCount(2);


        for (int i = 0; i < options.size(); i++) {
            MeterOption option = options.get(i);
            final int index = i;

            View item = inflater.inflate(R.layout.item_meter_option, grid, false);

            LinearLayout root = item.findViewById(R.id.option_root);
            TextView wavelengthText = item.findViewById(R.id.option_wavelength);
            TextView nameText = item.findViewById(R.id.option_name);
            CheckBox chk = item.findViewById(R.id.option_check);

            wavelengthText.setText(option.range);
            nameText.setText(option.name);

            applyOptionStyle(root, wavelengthText, nameText, chk, checked[i]);

            item.setOnClickListener(v -> {

                // Keeps exactly one cell checked, stores the pick, redraws this view, and then
                // notifies the listener.
                for (int j = 0; j < checked.length; j++) {
                    checked[j] = false;
                }
                checked[index] = true;

                selectedIndex = index;

                // Зберігаємо вибір
                saveSelectedOption(option);

                // Оновлюємо відображення
                valueName = option.name;
                range = option.range;
                invalidate();

                if (rangeSelectedListener != null) {
                    rangeSelectedListener.onRangeSelected(option.name, option.range);
                }

                // Restyles every cell from checked; this assumes the grid holds exactly one child
                // per option, in order.
                for (int j = 0; j < grid.getChildCount(); j++) {
                    View child = grid.getChildAt(j);

                    applyOptionStyle(
                            child.findViewById(R.id.option_root),
                            child.findViewById(R.id.option_wavelength),
                            child.findViewById(R.id.option_name),
                            child.findViewById(R.id.option_check),
                            checked[j]
                    );
                }
            });

            // LayoutParams потрібні для правильної сітки
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Zero width with column weight 1 makes the two columns share the width equally.
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(12, 12, 12, 12);

            item.setLayoutParams(params);
            grid.addView(item);
        }

        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        // The popup spans 90% of the display width.
        int popupWidth = (int) (displayWidth * 0.9f);

        // Focusable, so the popup takes input, and the back key or an outside touch can close it.
        popupWindow = new PopupWindow(
                popupView,
                popupWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(20f);

        // Dims the host activity window while the popup is open; the dismiss listener sets alpha
        // back to 1.
        darkenBackground(0.5f);
        popupWindow.setOnDismissListener(() -> darkenBackground(1.0f));

        popupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
    }

    private void applyOptionStyle(View root,
                                  TextView wavelengthText,
                                  TextView nameText,
                                  CheckBox chk,
                                  boolean isChecked) {

        // Both states set white text; they differ only in background and checkbox state.
        if (isChecked) {
            // вибрано
            root.setBackgroundResource(R.drawable.bg_item_rounded_selected);

            wavelengthText.setTextColor(ContextCompat.getColor(getContext(), R.color.par_white));
            nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.par_white));

            chk.setChecked(true);
            return;
        }
            // не вибрано
            root.setBackgroundResource(R.drawable.bg_item_rounded_normal);

            wavelengthText.setTextColor(ContextCompat.getColor(getContext(), R.color.par_white));
            nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.par_white));

            chk.setChecked(false);
        }


    /**
     * Sets the alpha of the whole activity window through its attributes, which affects this view
     * too; nothing happens when the context is not an Activity.
     */
    private void darkenBackground(float alpha) {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).getWindow().getDecorView();
            WindowManager.LayoutParams lp =
                    ((Activity) getContext()).getWindow().getAttributes();
            lp.alpha = alpha;
            ((Activity) getContext()).getWindow().setAttributes(lp);
        }
    }

    /**
     * Drawn with one decimal place.
     */
    public void setValue(float v) {
        this.value = v;
        invalidate();
    }

    /**
     * Not persisted: the next popup opening reloads the saved selection and replaces the title.
     */
    public void setName(String name) {
        this.valueName = name;
        invalidate();
    }

    /**
     * A running animator overwrites this value on its next frame.
     */
    public void setProgress(float fraction) {
        this.progressFraction = clamp01(fraction);
        invalidate();
    }

    /**
     * Replaces any running animation and moves progress linearly from 0 to 1 over durationMs,
     * treating negative values as 0. Looping restarts from 0; a single run stops at 1 and leaves
     * the ring full.
     */
    public void startProgress(long durationMs, boolean loop) {
        stopProgress();
        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(Math.max(0, durationMs));
        progressAnimator.setInterpolator(new LinearInterpolator());
        if (loop) {
            progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        } else {
            progressAnimator.setRepeatCount(0);
        }
        progressAnimator.addUpdateListener(anim -> {
            progressFraction = (float) anim.getAnimatedValue();
            invalidate();
        });
        progressAnimator.start();
    }

    public void startProgress(long durationMs) {
        startProgress(durationMs, false);
    }

    /**
     * Cancelling leaves progressFraction at its last animated value.
     */
    public void stopProgress() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resume affects only an animator paused by onDetachedFromWindow.
        if (progressAnimator != null) progressAnimator.resume();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A looping animation is paused off the window, so it no longer runs on and holds this
        // view; it goes on when the view is attached again. A single run ends by itself.
        if (progressAnimator != null && progressAnimator.getRepeatCount() != 0) {
            progressAnimator.pause();
        }
    }

    /**
     * onSizeChanged replaces this value on the next size change.
     */
    public void setLensDepth(float depthPx) {
        lensDepthPx = Math.max(0f, depthPx);
        invalidate();
    }

    public void setLensSweepDeg(float deg) {
        // The 1..179 bounds keep the arc below the horizontal diameter: the start stays between
        // 0.5 and 89.5 degrees.
        lensSweepDeg = Math.max(1f, Math.min(179f, deg));
        invalidate();
    }

    /**
     * Example: −0.2 becomes 0 and 1.7 becomes 1.
     */
    private float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
