/*
 * Draws a decorative status badge scaled to the view: a tinted rounded panel, a filled circle
 * whose radius is 36% of the height, and a white stroked glyph. A checkmark in green is drawn when
 * done is true, and a blue clock face otherwise.
 */
package id.biz.satset.driver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class RideArtwork extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final boolean done;

    RideArtwork(Context context, boolean done) {
        super(context); this.done = done; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight(), cx = width * .5f, cy = height * .5f;
        float mark = height * .36f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(done ? 0xffd7f7d9 : 0xffe0efff);
        canvas.drawRoundRect(width * .06f, height * .03f, width * .94f, height * .96f,
                height * .12f, height * .12f, paint);
        paint.setColor(done ? 0xff009516 : 0xff0073ef);
        canvas.drawCircle(cx, cy, mark, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setColor(0xffffffff);
        // The stroke width is 7% of the height, so the glyph thickens with the view.
        paint.setStrokeWidth(height * .07f); paint.setStrokeCap(Paint.Cap.ROUND);
        if (done) {
            canvas.drawLine(cx - mark * .52f, cy, cx - mark * .09f, cy + mark * .4f, paint);
            canvas.drawLine(cx - mark * .09f, cy + mark * .4f, cx + mark * .6f, cy - mark * .42f, paint);
        } else {
            // The clock face is a ring at 70% of the circle radius. Its hands run from the centre
            // straight up (43%) and to the right (32%).
            canvas.drawCircle(cx, cy, mark * .7f, paint);
            canvas.drawLine(cx, cy, cx, cy - mark * .43f, paint);
            canvas.drawLine(cx, cy, cx + mark * .32f, cy, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }
}
