package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: a view
 * that draws line data sets against an X axis and a left and right Y axis. It shows a window of
 * the X axis (all of it unless limited or zoomed), draws through its renderers, and on a tap or
 * drag highlights the nearest entry and tells the listener. It does not zoom or pan: the app's
 * charts turn scaling off and show their range through the visible X window.
 */
public class LineChart extends View {

    protected YAxisRenderer mAxisRendererLeft;

    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    private final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    private final Description mDescription = new Description();
    private final ChartAnimator mAnimator = new ChartAnimator();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private YAxisRenderer mAxisRendererRight;
    private LineChartRenderer mRenderer;
    private GestureDetector mGestureDetector;

    private LineData mData;
    private Highlight mHighlight;
    private OnChartValueSelectedListener mSelectionListener;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.BLACK;

    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mDrawGridBackground = false;
    private boolean mAutoScaleMinMaxEnabled = false;

    /** The asked width limits and start of the visible X window; -MAX asks for the axis's start. */
    private float mVisibleXRangeMinimum = 0f;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mViewLowX = -Float.MAX_VALUE;
    /** The window that prepare made of them, within the axis. */
    private float mShownWidth = 1f;
    private float mShownLowX = 0f;

    public LineChart(Context context) {
        super(context);
        setUp(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    private void setUp(Context context) {
        mRenderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
        mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
        mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on the entry that is already highlighted highlights it again;
                // MPAndroidChart clears the highlight instead.
                highlightTouch(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!mDragEnabled || !mHighlightPerDragEnabled) return false;
                highlightTouch(e2.getX(), e2.getY());
                return true;
            }
        });
    }

    /** Shows this data, with no highlight. */
    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return mData;
    }

    /** Lays the axes and the window out again from the data, as after its entries changed. */
    public void notifyDataSetChanged() {
        prepare();
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Description getDescription() {
        return mDescription;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public void setRenderer(LineChartRenderer renderer) {
        mRenderer = renderer;
    }

    /** The text shown while there is no data. */
    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /** The chart does not pan (see the class comment), so this and the zoom settings change nothing. */
    public void setDragXEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /** Whether the content rectangle is filled light grey under the data. */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Whether the Y range follows the entries in the visible X window rather than all of them. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    /** The visible X window is never narrower than this many values. */
    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
        invalidate();
    }

    /** The visible X window is never wider than this many values. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        // The limit is kept and applied at every prepare, so it may be set before setData;
        // MPAndroidChart turns it into a zoom limit from the data present at the call.
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /** Scrolls the visible X window to start at xValue, as far as the axis allows. */
    public void moveViewToX(float xValue) {
        mViewLowX = xValue;
        invalidate();
    }

    /** Shows the X axis from its start again, within the visible range limits. */
    public void fitScreen() {
        mViewLowX = -Float.MAX_VALUE;
        invalidate();
    }

    /** The X value at the right edge of the visible window. */
    public float getHighestVisibleX() {
        return mShownLowX + mShownWidth;
    }

    /** Highlights this entry, or none for null; the listener is not told. */
    public void highlightValue(Highlight highlight) {
        mHighlight = highlight;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
        prepare();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (mData == null) {
            if (!mNoDataText.isEmpty()) {
                mPaint.setColor(mNoDataTextColor);
                mPaint.setTextSize(Utils.convertDpToPixel(12f));
                mPaint.setTextAlign(Paint.Align.CENTER);
                c.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            }
            return;
        }
        prepare();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            c.drawRect(mViewPortHandler.getContentRect(), mPaint);
        }
        drawXAxisLines(c);
        mAxisRendererLeft.renderGridLines(c);
        mAxisRendererRight.renderGridLines(c);

        int saved = c.save();
        c.clipRect(mViewPortHandler.getContentRect());
        mRenderer.drawData(c);
        if (mHighlight != null) mRenderer.drawHighlighted(c, mHighlight);
        c.restoreToCount(saved);
        mRenderer.drawExtras(c);

        drawXAxisLabels(c);
        mAxisRendererLeft.renderAxisLabels(c);
        mAxisRendererRight.renderAxisLabels(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return false;
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Works out the axes' ranges and labels, the visible X window, the offsets that make room for
     * the labels, and the transformers' mapping.
     */
    private void prepare() {
        if (mData == null) return;
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        float axisMin = mXAxis.getAxisMinimum();
        float range = mXAxis.getAxisMaximum() - axisMin;
        float width = Math.max(mVisibleXRangeMinimum, Math.min(mVisibleXRangeMaximum, range));
        mShownWidth = Math.min(range, width);
        mShownLowX = Math.max(axisMin, Math.min(axisMin + range - mShownWidth, mViewLowX));

        float yMin = mData.getYMin();
        float yMax = mData.getYMax();
        if (mAutoScaleMinMaxEnabled) {
            float low = Float.MAX_VALUE;
            float high = -Float.MAX_VALUE;
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                ILineDataSet set = mData.getDataSetByIndex(i);
                for (int j = 0; j < set.getEntryCount(); j++) {
                    Entry e = set.getEntryForIndex(j);
                    if (e.getX() < mShownLowX || e.getX() > mShownLowX + mShownWidth) continue;
                    low = Math.min(low, e.getY());
                    high = Math.max(high, e.getY());
                }
            }
            if (low <= high) {
                yMin = low;
                yMax = high;
            }
        }
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
        mXAxis.computeEntries(mShownLowX, mShownLowX + mShownWidth);
        mAxisLeft.computeEntries(mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum());
        mAxisRight.computeEntries(mAxisRight.getAxisMinimum(), mAxisRight.getAxisMaximum());

        float pad = Utils.convertDpToPixel(5f);
        float left = pad;
        float right = pad;
        float bottom = pad;
        // Two lines of text and 10 dp over the content: room for the top Y label, centred on the
        // edge, and for a line of text over it, such as a unit.
        float top = 2 * textHeight(mAxisLeft) + Utils.convertDpToPixel(10f);
        if (mAxisLeft.isEnabled()) left += labelWidth(mAxisLeft) + pad;
        if (mAxisRight.isEnabled()) right += labelWidth(mAxisRight) + pad;
        if (mXAxis.isEnabled()) {
            // The first and last X labels are centred on the content's edges.
            float half = labelWidth(mXAxis) / 2f + pad;
            left = Math.max(left, half);
            right = Math.max(right, half);
            float labels = textHeight(mXAxis) + pad;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom += labels;
            else top += labels;
        }
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        mLeftAxisTransformer.prepare(mShownLowX, mShownWidth, mAxisLeft.getAxisMinimum(),
                mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum());
        mRightAxisTransformer.prepare(mShownLowX, mShownWidth, mAxisRight.getAxisMinimum(),
                mAxisRight.getAxisMaximum() - mAxisRight.getAxisMinimum());
    }

    private float textHeight(AxisBase axis) {
        mPaint.setTextSize(axis.getTextSize());
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float labelWidth(AxisBase axis) {
        mPaint.setTextSize(axis.getTextSize());
        float width = 0f;
        for (int i = 0; i < axis.mEntries.length; i++) {
            width = Math.max(width, mPaint.measureText(axis.getFormattedLabel(i)));
        }
        return width;
    }

    private float pixelX(float value) {
        MPPointD p = mLeftAxisTransformer.getPixelForValues(value, 0f);
        float x = (float) p.x;
        MPPointD.recycleInstance(p);
        return x;
    }

    /** The X axis's grid lines at its labels, then its line, when it is enabled. */
    private void drawXAxisLines(Canvas c) {
        if (!mXAxis.isEnabled()) return;
        mPaint.setStyle(Paint.Style.STROKE);
        if (mXAxis.isDrawGridLinesEnabled()) {
            mPaint.setColor(mXAxis.getGridColor());
            mPaint.setStrokeWidth(Utils.convertDpToPixel(mXAxis.getGridLineWidth()));
            for (float value : mXAxis.mEntries) {
                float x = pixelX(value);
                c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mPaint);
            }
        }
        mPaint.setColor(mXAxis.getAxisLineColor());
        mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? mViewPortHandler.contentBottom() : mViewPortHandler.contentTop();
        c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mPaint);
    }

    /** The X axis's label texts, centred under (or over) their values, when it is enabled. */
    private void drawXAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled()) return;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mXAxis.getTextColor());
        mPaint.setTextSize(mXAxis.getTextSize());
        mPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float pad = Utils.convertDpToPixel(5f);
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? mViewPortHandler.contentBottom() + pad - fm.ascent
                : mViewPortHandler.contentTop() - pad - fm.descent;
        for (int i = 0; i < mXAxis.mEntries.length; i++) {
            c.drawText(mXAxis.getFormattedLabel(i), pixelX(mXAxis.mEntries[i]), y, mPaint);
        }
    }

    /**
     * Highlights the entry nearest the touch, in pixels, among the visible sets that allow it,
     * and tells the listener; with no such entry it clears the highlight.
     */
    private void highlightTouch(float x, float y) {
        Highlight best = null;
        Entry bestEntry = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            if (!set.isVisible() || !set.isHighlightEnabled()) continue;
            Transformer trans = getTransformer(set.getAxisDependency());
            MPPointD value = trans.getValuesByTouchPoint(x, y);
            Entry e = set.getEntryForXValue((float) value.x, (float) value.y);
            MPPointD.recycleInstance(value);
            if (e == null) continue;
            MPPointD pixel = trans.getPixelForValues(e.getX(), e.getY());
            double distance = Math.hypot(pixel.x - x, pixel.y - y);
            MPPointD.recycleInstance(pixel);
            // Entries count at any distance from the touch; MPAndroidChart skips those farther
            // than its maximum highlight distance.
            if (distance < bestDistance) {
                bestDistance = distance;
                bestEntry = e;
                best = new Highlight(e.getX(), e.getY(), i);
            }
        }
        mHighlight = best;
        if (mSelectionListener != null) {
            if (best == null) mSelectionListener.onNothingSelected();
            else mSelectionListener.onValueSelected(bestEntry, best);
        }
        invalidate();
    }
}
