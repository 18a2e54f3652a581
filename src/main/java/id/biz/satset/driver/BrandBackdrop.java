/*
 * Paints a background in three layers on each draw: a diagonal two-colour gradient, a filled wave
 * along the bottom, and a thin curved stripe over the wave. Every coordinate is a fraction of the
 * current width and height, so the shapes stretch with the view, and the drawer flag picks between
 * two palettes for the gradient and wave.
 */
package id.biz.satset.driver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/** Gradient backdrop with a wave at the bottom and a yellow stripe along it. */
public final class BrandBackdrop extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final boolean drawer;

    public BrandBackdrop(Context context, boolean drawer) {
        super(context);
        this.drawer = drawer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        paint.setShader(new LinearGradient(0, 0, width, height, drawer ? 0xFF0060C9 : 0xFFFFFFFF,
                drawer ? 0xFF082B6A : 0xFFE3F2FF, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        // The shader must be cleared here, or it would override the solid colours set for the wave
        // and stripe.
        paint.setShader(null);

        Path bottom = new Path();
        bottom.moveTo(0, height * .82f);
        bottom.cubicTo(width * .23f, height * .99f, width * .62f, height * .74f,
                width, height * .91f);
        bottom.lineTo(width, height);
        bottom.lineTo(0, height);
        bottom.close();
        paint.setColor(drawer ? 0xFF00A8F1 : 0xFF0879D9);
        canvas.drawPath(bottom, paint);

        Path stripe = new Path();
        // The stripe is a band between two curves; at the right edge it spans 90% to 94% of
        // height, so a 1000 px tall view gets a 40 px thick end.
        stripe.moveTo(width * .36f, height * .96f);
        stripe.cubicTo(width * .62f, height * .7f, width * .83f, height * .78f,
                width, height * .9f);
        stripe.lineTo(width, height * .94f);
        stripe.cubicTo(width * .78f, height * .83f, width * .62f, height * .79f,
                width * .36f, height * .99f);
        stripe.close();
        paint.setColor(0xFFFFCC00);
        canvas.drawPath(stripe, paint);
    }
}
