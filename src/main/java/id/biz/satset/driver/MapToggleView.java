/*
 * Draws a switch on the canvas: a rounded track whose colour follows the checked state, and a
 * white knob at the right end when checked and the left end when not, both centred in the view.
 * The view has no click handling of its own. Callers flip the state with setChecked, which also
 * updates the accessibility text and redraws.
 */
package id.biz.satset.driver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class MapToggleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private boolean checked;

    public MapToggleView(Context context, boolean initial) {

    super(context);

    checked = initial;

    // The content description mirrors the state so screen readers announce it.
    setContentDescription(initial ? "Aktif" : "Nonaktif");

    }

    public void setChecked(boolean value) {

    checked = value;

    setContentDescription(value ? "Aktif" : "Nonaktif");

    invalidate();

    }

    public boolean isChecked() {

    return checked;

    }

    @Override
    protected void onDraw(Canvas canvas) {

    super.onDraw(canvas);

    float density = getResources().getDisplayMetrics().density;

    // The track is a fixed 38x22 dp whatever the view's own size, converted with the display
    // density.
    float w = 38f * density, h = 22f * density;

    float left = (getWidth() - w) / 2f, top = (getHeight() - h) / 2f;

    paint.setColor(checked ? 0xff9900af : 0xff9ca0aa);

    RectF track = new RectF(left, top, left + w, top + h);

    canvas.drawRoundRect(track, h / 2f, h / 2f, paint);

    paint.setColor(0xffffffff);

    // The knob centre is inset by half the track height so it sits on the rounded end. At density
    // 2 the track is 76x44 px, the knob centre is 22 px from the end, and its radius is 18 px.
    float inset = h / 2f, dotX = checked ? left + w - inset : left + inset;

    canvas.drawCircle(dotX, top + h / 2f, 9f * density, paint);

    }

}
