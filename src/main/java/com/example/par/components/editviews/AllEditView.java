/*
 * Gives an edit field a rounded, colored background and fixed text colors at construction, and
 * sizes it from the screen on every measure pass. The height is a sixteenth of the screen height,
 * the text size is half of that height, and the left padding is a thirtieth of the width.
 * setSuffixText can be called at any time to draw gray trailing text into a bitmap that is placed
 * as the right compound drawable.
 */
package com.example.par.components.editviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.example.par.R;

public class AllEditView extends AppCompatEditText {
    // 构造方法
    public AllEditView(Context context) {
        super(context);
        init(null);
    }
    public AllEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    public AllEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }
    /**
     * Every constructor calls this. With null attrs, or when nothing sets the two custom
     * attributes, the fallbacks below apply: a black fill and a 20 px corner radius, since
     * getDimension returns pixels.
     */
    private void init(AttributeSet attrs) {
        // 1) 读取自定义样式属性
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AllEditView);
        int bgColor = ta.getColor(R.styleable.AllEditView_allEditBackgroundColor, Color.BLACK);
        float radius = ta.getDimension(R.styleable.AllEditView_allEditCornerRadius, 20f);
        // The TypedArray must be recycled once read and not touched afterwards.
        ta.recycle();

        // 2) 创建 GradientDrawable 作为背景
        GradientDrawable background = new GradientDrawable();
        background.setColor(bgColor);
        background.setCornerRadius(radius);
        // This replaces any background given in XML with the generated shape.
        setBackground(background);

        // 3) 其他属性
        setTextColor(Color.WHITE);
        setHintTextColor(Color.GRAY);
        setHighlightColor(Color.WHITE);
    }


    /**
     * Renders the suffix once into a bitmap shown as the right compound drawable; later text size
     * changes do not rescale it, so call again after them. A null or empty suffix clears it.
     */
    public void setSuffixText(String suffix) {
        if (suffix == null || suffix.isEmpty()) {
            this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            return;
        }
        // A throwaway TextView renders the suffix so that it uses the same text metrics as a
        // normal label. Only the bitmap it draws is kept.
        TextView textView = new TextView(this.getContext());
        textView.setText(suffix);
        textView.setTextColor(Color.GRAY);
        float textSizeInPixels = this.getTextSize();
        // setTextSize(float) takes sp, so the field's pixel size is divided by scaledDensity to
        // land on the same pixels. For example, 60 px at a scaledDensity of 3 becomes 20 sp, which
        // renders at 60 px again.
        textView.setTextSize(textSizeInPixels / this.getResources().getDisplayMetrics().scaledDensity);
        // measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural size. layout
        // then gives it bounds, which it needs before draw will render anything.
        textView.measure(0, 0);
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());

        // 创建一个位图来绘制 TextView
        Bitmap bitmap = Bitmap.createBitmap(textView.getMeasuredWidth(), textView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        textView.draw(canvas);

        // 使用位图创建一个 Drawable
        Drawable drawable = new BitmapDrawable(this.getResources(), bitmap);

        // 设置 EditText 的右侧 Drawable
        this.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        // The gap is 8 raw pixels and is not scaled by density.
        this.setCompoundDrawablePadding(8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // For example, a 1920 px tall screen gives a height of 120 px and a text size of 60 px.
        // The height spec is ignored.
        int heightSize = metrics.heightPixels / 16;  // 总高度为屏幕高度的1/16

        // 设置文本大小
        setTextSize(TypedValue.COMPLEX_UNIT_PX, heightSize * 0.5f);  // 文本大小为总高度的50%

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // 设置内边距
        int paddingLeft = widthSize / 30;  // 计算左内边距
        // setPadding sets all four sides, so top, right and bottom become 0 on every pass. For
        // example, a width of 600 gives a left padding of 20.
        setPadding(paddingLeft, 0, 0, 0);


        // 测量视图大小
        setMeasuredDimension(widthSize, heightSize);
    }
}
