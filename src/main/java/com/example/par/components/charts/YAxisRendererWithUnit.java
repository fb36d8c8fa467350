/*
 * Draws the standard Y axis labels and then, when a unit string is set, draws that string in the
 * chart's top margin. The text uses a centred paint that copies the axis text color and size when
 * the renderer is built.
 */
package com.example.par.components.charts;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

// 自定义 YAxisRenderer，用于在顶部绘制单位文字
public class YAxisRendererWithUnit extends YAxisRenderer {
    private final String unitLabel;
    private final Paint unitPaint;

    public YAxisRendererWithUnit(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans, String unitLabel) {
        super(viewPortHandler, yAxis, trans);
        this.unitLabel = unitLabel;
        this.unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.unitPaint.setColor(yAxis.getTextColor());
        this.unitPaint.setTextSize(yAxis.getTextSize());
        this.unitPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        super.renderAxisLabels(c);

        // A null or empty unit leaves only the standard labels.
        if (unitLabel == null || unitLabel.isEmpty()) {
            return;
        }

        // These offsets are in raw pixels; subtracting from offsetTop places the text above the
        // content area, centred on xPos.
        float xPos = mViewPortHandler.offsetLeft() + 40; // 距离左侧偏移
        float yPos = mViewPortHandler.offsetTop() - 20; // 距离顶部偏移



        c.save();

        // 绘制 y 轴单位标签
        c.drawText(unitLabel, xPos, yPos, unitPaint);

        c.restore();
    }
}
