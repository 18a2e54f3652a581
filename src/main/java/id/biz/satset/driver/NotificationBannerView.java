/*
 * Paints a fixed illustration scaled to the view's current size on every draw. It lays a diagonal
 * gradient over the whole area, then layers solid shapes on top. One shared paint is used
 * throughout, and its shader and color are swapped between shapes, so the order of the draw calls
 * decides what covers what.
 */
package id.biz.satset.driver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/** Banner illustration drawn in code: gradient background, shaded curve and a small figure. */
public final class NotificationBannerView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  public NotificationBannerView(Context context) { super(context); }

  @Override protected void onDraw(Canvas canvas) {
    float w = getWidth(); float h = getHeight();
    paint.setShader(new LinearGradient(0, 0, w, h, 0xFF003077, 0xFF047AD7, Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, w, h, paint);
    // The shader must be cleared before the solid shapes, otherwise the gradient would keep
    // overriding each later setColor.
    paint.setShader(null);
    paint.setColor(0xFF075FBC);
    Path shade = new Path(); shade.moveTo(w * .58f, 0); shade.cubicTo(w * .69f, h * .15f, w * .57f, h * .41f, w * .90f, h); shade.lineTo(w, h); shade.lineTo(w, 0); shade.close();
    canvas.drawPath(shade, paint);
    paint.setColor(0xFF0051A9);
    // The centre sits above the top edge, so only the circle's lower arc shows inside the banner.
    canvas.drawCircle(w * .73f, -h * .32f, h * .63f, paint);

    // The figure's unit r comes from the shorter side, so its proportions hold on wide banners; a
    // 400×200 view gives r = 44 centred at (320, 96).
    float cx = w * .80f, cy = h * .48f, r = Math.min(w, h) * .22f;
    paint.setColor(0xFFFFD436);
    canvas.drawCircle(cx, cy - r * .28f, r * .52f, paint);
    canvas.drawRoundRect(cx - r*.55f, cy - r*.38f, cx + r*.55f, cy + r*.44f, r*.24f, r*.24f, paint);
    canvas.drawOval(cx - r*.66f, cy + r*.28f, cx + r*.66f, cy + r*.52f, paint);
    paint.setColor(0xFFEBAD05);
    canvas.drawCircle(cx, cy + r*.53f, r*.17f, paint);
    paint.setColor(0xFFE90054);
    canvas.drawCircle(cx + r*.50f, cy - r*.50f, r*.23f, paint);
  }
}
