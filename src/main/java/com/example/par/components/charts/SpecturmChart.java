/*
 * Draws a line chart whose area under the visible curves is filled with a slice of a spectrum
 * bitmap, where the bitmap's width stands for wavelengths 350 to 1050. Each constructor calls
 * init, which decodes the bitmap, styles the axes, installs a Y label formatter and installs a
 * custom LineChartRenderer. On each draw, the renderer builds a clip path from every visible line
 * set and draws the bitmap slice for the X axis range through it. It then draws the curves and a
 * vertical line at the highest visible X. setWavelengthRange fixes the X window, and setYAxisUnit
 * swaps in a left axis renderer that draws a unit label.
 */
package com.example.par.components.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.example.par.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

public class SpecturmChart extends LineChart {

    /**
     * Decoded once in init and read on every drawData call, where its width maps wavelengths to
     * pixel columns.
     */
    private Bitmap spectrumBitmap;
    private String yAxisUnit = null;
    /**
     * Used by drawLastVisibleXLine and created in init before the renderer that draws with it is
     * installed.
     */
    private Paint lastXLinePaint;

    public SpecturmChart(Context context) {
        super(context);
        init(context);
    }

    public SpecturmChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpecturmChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * A new renderer is built on every call; it copies the axis text color and size when it is
     * constructed, so axis styling changed later does not reach the unit text.
     */
    public void setYAxisUnit(String unit) {
        yAxisUnit = unit;
        // 更新 Y 轴渲染器
        mAxisRendererLeft = new YAxisRendererWithUnit(
                getViewPortHandler(),
                getAxisLeft(),
                getTransformer(YAxis.AxisDependency.LEFT),
                yAxisUnit
        );
        invalidate();
    }

    /**
     * 设置图表显示的波长范围（X轴范围）
     *
     * @param minWavelength 最小波长（350-1050nm）
     * @param maxWavelength 最大波长（350-1050nm）
     */
    public void setWavelengthRange(float minWavelength, float maxWavelength) {
        // This check runs before clamping, so equal or reversed input leaves the axis untouched.
        if (minWavelength >= maxWavelength) {
            return; // 无效范围
        }
        // 确保范围在有效范围内
        final float absoluteMin = 350;
        final float absoluteMax = 1050;
        // Example: (300, 800) becomes 350..800.
        minWavelength = Math.max(absoluteMin, minWavelength);
        maxWavelength = Math.min(absoluteMax, maxWavelength);

        XAxis xAxis = getXAxis();
        xAxis.setAxisMinimum(minWavelength);
        xAxis.setAxisMaximum(maxWavelength);

        // 禁用自动缩放，因为我们手动控制范围
        setAutoScaleMinMaxEnabled(false);

        // 设置可见范围（确保图表只显示指定范围）
        float rangeWidth = maxWavelength - minWavelength;
        // Making the minimum and maximum visible range the same width pins the window; for
        // 350..800 both are 450.
        setVisibleXRangeMinimum(rangeWidth);  // 最小可见范围
        setVisibleXRangeMaximum(rangeWidth);  // 最大可见范围

        // 立即滚动到目标范围起点
        moveViewToX(minWavelength);

        // 确保数据源变化后视图更新
        if (getData() != null) {
            getData().notifyDataChanged();
        }
        // Recomputes axis ranges and offsets so the new bounds take effect before the redraw.
        notifyDataSetChanged();
        invalidate(); // 确保重绘
    }


    private void init(Context context) {
        spectrumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.specturm_bg);
        setNoDataText("");
        setNoDataTextColor(Color.TRANSPARENT);
        setTouchEnabled(true);
        setDragEnabled(true);
        setScaleEnabled(false);
        setPinchZoom(true);
        setDoubleTapToZoomEnabled(true);
        setDrawGridBackground(false);
        setBackgroundColor(Color.TRANSPARENT);
        getDescription().setEnabled(false);
        int grayColor = context.getResources().getColor(R.color.line_gray);
        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(grayColor);
        xAxis.setAxisLineColor(grayColor);
        xAxis.setDrawGridLines(true);
        xAxis.setGridColor(grayColor);
        xAxis.setGridLineWidth(0.5f);

        // Keeps X labels at least 50 units apart however the chart is scaled.
        xAxis.setGranularity(50f);

        xAxis.setGranularityEnabled(true);

        // 配置 Y 轴
        YAxis leftAxis = getAxisLeft();
        leftAxis.setTextColor(grayColor);
        leftAxis.setAxisLineColor(grayColor);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(grayColor);
        leftAxis.setGridLineWidth(0.5f);

        // 设置 Y轴标签数量
        leftAxis.setLabelCount(11, true); // 0-10共11个刻度，true表示强制显示

        // 设置 Y 轴值格式化为 1 位小数
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // The formatter recovers which of the 11 ticks a value is. Example: for an axis
                // 0..5 the step is 0.5, so 1.5 gives index 3 (odd, blank) and 2.0 gives index 4,
                // labelled "2.0".
                float axisMin = axis.getAxisMinimum();
                float axisMax = axis.getAxisMaximum();
                float totalRange = axisMax - axisMin;
                float step = totalRange / 10f; // 总分成10份

                // 若步长为0（避免除以0），返回空
                if (step == 0f) return "";

                // 将value换算为 axisMin + n*step 中最接近的索引 n
                int index = Math.round((value - axisMin) / step);
                if (index < 0 || index > 10) {
                    return ""; // 超出0-10范围的刻度不显示
                }

                // 仅显示偶数索引（0,2,4,6,8,10）
                if (index % 2 != 0) {
                    return ""; // 跳过奇数索引刻度
                }

                // String.format uses the default locale, so the decimal separator may be a comma.
                return String.format("%.1f", value);
            }
        });

        YAxis rightAxis = getAxisRight();
        rightAxis.setEnabled(false);

        lastXLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lastXLinePaint.setColor(context.getResources().getColor(R.color.line_gray));
        lastXLinePaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));

        setRenderer(new LineChartRenderer(this, getAnimator(), getViewPortHandler()) {
            @Override
            public void drawData(Canvas c) {
                // With no data, the bitmap, the clip and the curves from super.drawData are all
                // skipped.
                if (mChart.getData() == null) return;

                // 曲线下区域路径
                Path originalPath = new Path();

                // 获取绘图区域
                RectF contentRect = mViewPortHandler.getContentRect();

                // 准备裁剪路径
                for (int i = 0; i < mChart.getData().getDataSetCount(); i++) {
                    IDataSet set = mChart.getData().getDataSetByIndex(i);
                    if (set instanceof ILineDataSet) {
                        ILineDataSet lineSet = (ILineDataSet) set;
                        if (lineSet.isVisible()) {
                            // Each set's area is built on its own path and added, so the clip
                            // covers the areas under all visible curves.
                            Path setPath = new Path();
                            // 创建曲线下区域路径（从曲线到底部）
                            generateFilledPath(lineSet, setPath);
                            // 闭合路径到底部
                            setPath.lineTo(contentRect.right, contentRect.bottom);
                            setPath.lineTo(contentRect.left, contentRect.bottom);
                            setPath.close();
                            originalPath.addPath(setPath);
                        }
                    }
                }

                // 保存画布状态
                int saveCount = c.save();

                // 应用裁剪
                c.clipPath(originalPath);

                // 计算当前可见的波长范围
                LineChart chart = (LineChart) mChart;
                // Reads the axis bounds set by setWavelengthRange, not the scrolled viewport, so
                // the slice follows the configured range.
                float visibleMinX = chart.getXAxis().getAxisMinimum();
                float visibleMaxX = chart.getXAxis().getAxisMaximum();

                // 计算位图对应的波长范围
                final int MIN_WAVELENGTH = 350;
                final int MAX_WAVELENGTH = 1050;
                final int TOTAL_RANGE = MAX_WAVELENGTH - MIN_WAVELENGTH;

                // 将波长范围映射到位图像素
                int bitmapWidth = spectrumBitmap.getWidth();
                int bitmapHeight = spectrumBitmap.getHeight();

                // 计算源矩形范围（裁剪区域）
                float fBitmapWidth = (float) bitmapWidth;
                // Example: bitmap width 700 and range 500..800 give left = round(150 / 700 * 700)
                // = 150 and right = 450.
                int left = Math.round((visibleMinX - MIN_WAVELENGTH) / TOTAL_RANGE * fBitmapWidth);
                int right = Math.round((visibleMaxX - MIN_WAVELENGTH) / TOTAL_RANGE * fBitmapWidth);

                // 确保范围有效
                left = Math.max(0, Math.min(bitmapWidth - 1, left));
                right = Math.max(left + 1, Math.min(bitmapWidth, right));

                // 创建源矩形
                Rect src = new Rect(left, 0, right, bitmapHeight);

                // 创建目标矩形（图表区域）
                RectF dst = mViewPortHandler.getContentRect();

                // 绘制裁剪后的背景图片
                c.drawBitmap(spectrumBitmap, src, dst, null);

                // 恢复画布状态
                c.restoreToCount(saveCount);

                // 然后绘制原始曲线
                super.drawData(c);
            }

            @Override
            public void drawExtras(Canvas c) {
                super.drawExtras(c);
                // Drawn after the base extras, so the line sits above them.
                drawLastVisibleXLine(c);
            }

            private void drawLastVisibleXLine(Canvas c) {
                if (mChart.getData() == null || mChart.getData().getDataSetCount() == 0) return;

                LineChart lineChart = (LineChart) mChart;

                // 获取当前可见区域的最大X轴值（最后一条可见的X轴）
                float lastVisibleX = lineChart.getHighestVisibleX();

                // 找到第一个可见且有数据的数据集
                ILineDataSet dataSet = null;
                // The set found here only supplies the axis dependency for the transformer; the Y
                // value passed is 0 because only the pixel X is used.
                for (int i = 0; i < lineChart.getData().getDataSetCount(); i++) {
                    IDataSet set = lineChart.getData().getDataSetByIndex(i);
                    if (set instanceof ILineDataSet && set.isVisible() && set.getEntryCount() > 0) {
                        dataSet = (ILineDataSet) set;
                        break;
                    }
                }
                if (dataSet == null) return;

                // 将X数据值转换为屏幕像素X坐标
                Transformer transformer = lineChart.getTransformer(dataSet.getAxisDependency());
                MPPointD pixelPoint = transformer.getPixelForValues(lastVisibleX, 0);
                float xPixel = (float) pixelPoint.x;
                // The pooled point is recycled after its x is copied, so it must not be read
                // afterwards.
                MPPointD.recycleInstance(pixelPoint); // 回收对象避免内存泄漏

                // 校验X坐标是否在绘图区域内（避免绘制到图表外）
                if (!mViewPortHandler.isInBoundsX(xPixel)) return;

                // 绘制垂直线（从顶部到底部，覆盖图表高度）
                c.drawLine(xPixel, mViewPortHandler.contentTop(), xPixel, mViewPortHandler.contentBottom(), lastXLinePaint);
            }

            private void generateFilledPath(ILineDataSet dataSet, Path path) {
                // Clears the path so that reusing one would not join traces from different sets.
                path.reset();
                for (int j = 0; j < dataSet.getEntryCount(); j++) {
                    Entry e = dataSet.getEntryForIndex(j);
                    // Entries are joined in index order with straight segments, whatever drawing
                    // mode the set uses for its curve.
                    MPPointD pos = mChart.getTransformer(dataSet.getAxisDependency())
                            .getPixelForValues(e.getX(), e.getY());

                    float x = (float) pos.x;
                    float y = (float) pos.y;
                    MPPointD.recycleInstance(pos);

                    // The first entry starts the subpath, and each later entry extends it.
                    if (j == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
            }

        });
    }
}
