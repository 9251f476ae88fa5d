package com.pnikosis.materialishprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import id.co.obnedor.www.larissaapp.R;

/**
 * Stand-in for materialish-progress's ProgressWheel (not served), which SweetAlertDialog's
 * progress layout inflates: a rim and a bar arc for the progress, spinning while indeterminate.
 */
public class ProgressWheel extends View {

    public int barColor = 0xAA000000, rimColor = 0x00FFFFFF, barWidth = 4, rimWidth = 4, circleRadius = 28;
    public float spinSpeed = 230f, progress;
    public boolean spinning;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the indeterminate attribute is read here, while the library's wheel also reads its
        // colours, widths and radius from XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
        spinning = a.getBoolean(R.styleable.ProgressWheel_matProg_progressIndeterminate, false);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF bounds = new RectF(cx - circleRadius, cy - circleRadius, cx + circleRadius, cy + circleRadius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(rimColor);
        paint.setStrokeWidth(rimWidth);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(barColor);
        paint.setStrokeWidth(barWidth);
        // While spinning, this draws a fixed quarter arc from the top with no animation and never
        // reads spinSpeed, while the library's wheel keeps rotating.
        canvas.drawArc(bounds, -90, spinning ? 90 : progress * 360, false, paint);
    }

    public int getBarColor() { return barColor; }
    public void setBarColor(int color) { barColor = color; invalidate(); }
    public int getBarWidth() { return barWidth; }
    public void setBarWidth(int width) { barWidth = width; invalidate(); }
    public int getCircleRadius() { return circleRadius; }
    public void setCircleRadius(int radius) { circleRadius = radius; invalidate(); }
    public int getRimColor() { return rimColor; }
    public void setRimColor(int color) { rimColor = color; invalidate(); }
    public int getRimWidth() { return rimWidth; }
    public void setRimWidth(int width) { rimWidth = width; invalidate(); }
    public float getSpinSpeed() { return spinSpeed; }
    public void setSpinSpeed(float speed) { spinSpeed = speed; }
    public float getProgress() { return spinning ? -1 : progress; }
    public void setProgress(float value) { spinning = false; progress = value; invalidate(); }
    public void setInstantProgress(float value) { setProgress(value); }
    public boolean isSpinning() { return spinning; }
    public void spin() { spinning = true; invalidate(); }
    public void stopSpinning() { spinning = false; progress = 0; invalidate(); }
    public void resetCount() { progress = 0; invalidate(); }
}
