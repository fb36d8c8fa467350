package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: draws a
 * Y axis, its grid lines and its labels, at the content's left or right edge.
 */
public class YAxisRenderer {

    protected final ViewPortHandler mViewPortHandler;
    protected final YAxis mYAxis;
    protected final Transformer mTrans;
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mYAxis = yAxis;
        mTrans = trans;
    }

    /** Draws a grid line at each label value, then the axis line, when the axis is enabled. */
    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled()) return;
        float left = mViewPortHandler.contentLeft();
        float right = mViewPortHandler.contentRight();
        if (mYAxis.isDrawGridLinesEnabled()) {
            mLinePaint.setColor(mYAxis.getGridColor());
            mLinePaint.setStrokeWidth(Utils.convertDpToPixel(mYAxis.getGridLineWidth()));
            for (float value : mYAxis.mEntries) {
                float y = pixelY(value);
                c.drawLine(left, y, right, y, mLinePaint);
            }
        }
        // The axis line is always drawn here; MPAndroidChart draws it in renderAxisLine, only when
        // enabled.
        mLinePaint.setColor(mYAxis.getAxisLineColor());
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        float x = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
        c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLinePaint);
    }

    /** Writes each label's text beside the content, centred on its value, when enabled. */
    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled()) return;
        mLabelPaint.setColor(mYAxis.getTextColor());
        mLabelPaint.setTextSize(mYAxis.getTextSize());
        float pad = Utils.convertDpToPixel(5f);
        float x;
        if (mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT) {
            mLabelPaint.setTextAlign(Paint.Align.RIGHT);
            x = mViewPortHandler.contentLeft() - pad;
        } else {
            mLabelPaint.setTextAlign(Paint.Align.LEFT);
            x = mViewPortHandler.contentRight() + pad;
        }
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        float centre = -(fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < mYAxis.mEntries.length; i++) {
            c.drawText(mYAxis.getFormattedLabel(i), x, pixelY(mYAxis.mEntries[i]) + centre,
                    mLabelPaint);
        }
    }

    private float pixelY(float value) {
        MPPointD p = mTrans.getPixelForValues(0f, value);
        float y = (float) p.y;
        MPPointD.recycleInstance(p);
        return y;
    }
}
