package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: draws
 * the chart's data sets, their highlight, and the dots and values over their lines.
 */
public class LineChartRenderer {

    /** A third of the Catmull-Rom tangent: the Bezier control points that pass through all points. */
    private static final float CUBIC_INTENSITY = 1f / 6f;

    protected final LineChart mChart;
    protected final ViewPortHandler mViewPortHandler;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueFormatter mValueFormatter = new ValueFormatter();

    /** This replacement does not animate, so the animator is not kept. */
    public LineChartRenderer(LineChart chart, ChartAnimator animator,
                             ViewPortHandler viewPortHandler) {
        mChart = chart;
        mViewPortHandler = viewPortHandler;
    }

    /** Draws the line of every visible data set that has two entries or more. */
    public void drawData(Canvas c) {
        LineData data = mChart.getData();
        if (data == null) return;
        mPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (!set.isVisible() || set.getEntryCount() < 2) continue;
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
            c.drawPath(linePath(set), mPaint);
        }
    }

    /** Draws the highlight's vertical and horizontal lines through its entry, as its set asks. */
    public void drawHighlighted(Canvas c, Highlight h) {
        LineData data = mChart.getData();
        ILineDataSet set = data == null ? null : data.getDataSetByIndex(h.getDataSetIndex());
        if (set == null || !set.isHighlightEnabled()) return;
        MPPointD p = mChart.getTransformer(set.getAxisDependency()).getPixelForValues(h.getX(), h.getY());
        float x = (float) p.x;
        float y = (float) p.y;
        MPPointD.recycleInstance(p);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getHighLightColor());
        // A fixed 1 dp; MPAndroidChart takes the set's highlight line width, 0.5 dp by default.
        mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        if (set.isVerticalHighlightIndicatorEnabled()) {
            c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mPaint);
        }
        if (set.isHorizontalHighlightIndicatorEnabled()) {
            c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mPaint);
        }
    }

    /** Draws, over the lines, a dot on each visible entry and its Y value, as each set asks. */
    public void drawExtras(Canvas c) {
        LineData data = mChart.getData();
        if (data == null) return;
        // A fixed 3 dp for every set; MPAndroidChart takes each set's circle radius, 8 dp by
        // default.
        float radius = Utils.convertDpToPixel(3f);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(Utils.convertDpToPixel(9f));
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (!set.isVisible() || !(set.isDrawCirclesEnabled() || set.isDrawValuesEnabled())) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            mPaint.setColor(set.getColor());
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                MPPointD p = trans.getPixelForValues(e.getX(), e.getY());
                float x = (float) p.x;
                float y = (float) p.y;
                MPPointD.recycleInstance(p);
                if (!mViewPortHandler.isInBoundsX(x)) continue;
                if (set.isDrawCirclesEnabled()) c.drawCircle(x, y, radius, mPaint);
                if (set.isDrawValuesEnabled()) {
                    c.drawText(mValueFormatter.getAxisLabel(e.getY(), null), x, y - 2 * radius, mPaint);
                }
            }
        }
    }

    /** The set's line in pixels, straight or cubic by its mode. */
    private Path linePath(ILineDataSet set) {
        Transformer trans = mChart.getTransformer(set.getAxisDependency());
        int n = set.getEntryCount();
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int j = 0; j < n; j++) {
            Entry e = set.getEntryForIndex(j);
            MPPointD p = trans.getPixelForValues(e.getX(), e.getY());
            xs[j] = (float) p.x;
            ys[j] = (float) p.y;
            MPPointD.recycleInstance(p);
        }
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        for (int j = 1; j < n; j++) {
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // Each end leaves along the line between its two neighbours.
                int before = Math.max(j - 2, 0);
                int after = Math.min(j + 1, n - 1);
                // The intensity is fixed at a sixth here; MPAndroidChart takes the set's cubic
                // intensity, 0.2 by default.
                path.cubicTo(xs[j - 1] + (xs[j] - xs[before]) * CUBIC_INTENSITY,
                        ys[j - 1] + (ys[j] - ys[before]) * CUBIC_INTENSITY,
                        xs[j] - (xs[after] - xs[j - 1]) * CUBIC_INTENSITY,
                        ys[j] - (ys[after] - ys[j - 1]) * CUBIC_INTENSITY,
                        xs[j], ys[j]);
            } else {
                path.lineTo(xs[j], ys[j]);
            }
        }
        return path;
    }
}
