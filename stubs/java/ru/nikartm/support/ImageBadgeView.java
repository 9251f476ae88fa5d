package ru.nikartm.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for image-support's ImageBadgeView (not served): an image with a red badge at its top
 * right corner showing the badge value, "99+" above 99, and no badge at 0.
 */
public class ImageBadgeView extends AppCompatImageView {

    int badgeValue;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageBadgeView(Context context) {
        super(context);
    }

    public ImageBadgeView(Context context, AttributeSet attrs) {
        // XML attributes are ignored here, while the library reads the badge value, colours and
        // limit from them.
        super(context, attrs);
    }

    public ImageBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageBadgeView setBadgeValue(int badgeValue) {
        this.badgeValue = badgeValue;
        invalidate();
        return this;
    }

    public int getBadgeValue() {
        return badgeValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeValue <= 0) return;
        String text = badgeValue > 99 ? "99+" : String.valueOf(badgeValue);
        float density = getResources().getDisplayMetrics().density;
        float radius = 8 * density;
        float cx = getWidth() - radius, cy = radius;
        paint.setColor(Color.RED);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(9 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
