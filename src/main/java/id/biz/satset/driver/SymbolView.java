/*
 * Draws one of a fixed set of named line icons, chosen by a string key, onto a plain View using
 * one shared Paint. Each onDraw pass resets the paint's color, stroke width, caps, joins and
 * style, then a switch dispatches on the key either to inline drawing code or to a private draw
 * helper. The branches and helpers share the paint and three reusable geometry objects. Every
 * shape is laid out as fractions of one radius taken from the view's shorter side, so the icon
 * scales with the view and stays centered.
 */
package id.biz.satset.driver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class SymbolView extends View {
    /**
     * Matched against the switch labels in onDraw; a key with no case draws nothing, and a null
     * key makes the String switch throw NullPointerException.
     */
    private final String symbol;
    /**
     * Base ARGB color applied at the start of every draw; a few shapes paint parts in other
     * colors, and drawChat compares this value with opaque white to pick its dot color.
     */
    private final int color;
    /**
     * Shared by every branch and helper; some shapes change its style and color mid-draw, which is
     * why onDraw sets them again before dispatching.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public SymbolView(Context context, String symbol, int color) {
        super(context);
        this.symbol = symbol;
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Center of the view; every shape is placed by offsets from this point.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Icon radius is 32% of the shorter side, e.g. a 100x60 view gives r = 60 * 0.32 = 19.2,
        // so a shape spanning ±r covers about 38 of the 60 pixels. A few shapes reach past r, such
        // as the power stem at 1.25r.
        float r = Math.min(getWidth(), getHeight()) * 0.32f;
        paint.setColor(color);
        // Stroke grows with screen density but never drops below 2 px: density 3 gives 7.5,
        // density 0.5 gives 1.25, which is raised to 2.
        paint.setStrokeWidth(Math.max(2.0f, 2.5f * getResources().getDisplayMetrics().density));
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeJoin(Join.ROUND);
        // Undoes any FILL style or other color left behind by the previous pass; branches that
        // fill switch to FILL themselves.
        paint.setStyle(Style.STROKE);
        // Each case returns once its shape is drawn, so one icon is painted per pass.
        switch (symbol) {
            case "chat":
                drawChat(canvas, cx, cy, r);
                return;
            case "bell":
                drawBell(canvas, cx, cy, r);
                return;
            case "user":
                drawUser(canvas, cx, cy, r);
                return;
            case "wallet":
                drawWallet(canvas, cx, cy, r);
                return;
            case "menu":
                // Three horizontal bars at -0.55r, 0 and +0.55r from the center.
                for (int i = -1; i <= 1; i++) line(canvas, cx - r, cy + i * r * .55f, cx + r, cy + i * r * .55f);
                return;
            case "pin":
                drawPin(canvas, cx, cy, r);
                return;
            case "home":
                drawHome(canvas, cx, cy, r);
                return;
            case "phone":
                drawPhone(canvas, cx, cy, r);
                return;
            case "close":
                line(canvas, cx - r * .7f, cy - r * .7f, cx + r * .7f, cy + r * .7f);
                line(canvas, cx + r * .7f, cy - r * .7f, cx - r * .7f, cy + r * .7f);
                return;
            case "truck":
                drawTruck(canvas, cx, cy, r);
                return;
            case "package":
                drawPackage(canvas, cx, cy, r);
                return;
            case "route":
                drawRoute(canvas, cx, cy, r);
                return;
            case "power":
                drawPower(canvas, cx, cy, r);
                return;
            case "check":
                circle(canvas, cx, cy, r);
                // Two segments form the tick, meeting at a corner slightly left of and below the
                // center.
                line(canvas, cx - r * .48f, cy, cx - r * .08f, cy + r * .4f);
                line(canvas, cx - r * .08f, cy + r * .4f, cx + r * .58f, cy - r * .45f);
                return;
            case "info":
                circle(canvas, cx, cy, r * .85f);
                line(canvas, cx, cy - r * .05f, cx, cy + r * .5f);
                // Small circle above the stem serves as the dot.
                circle(canvas, cx, cy - r * .45f, r * .07f);
                return;
            case "book":
                rect(canvas, cx - r, cy - r * .65f, cx + r, cy + r * .7f);
                line(canvas, cx, cy - r * .65f, cx, cy + r * .7f);
                return;
            case "smile":
                circle(canvas, cx, cy, r);
                circle(canvas, cx - r * .35f, cy - r * .3f, r * .06f);
                circle(canvas, cx + r * .35f, cy - r * .3f, r * .06f);
                // Canvas.drawArc measures 0 degrees pointing right and sweeps clockwise, so 0 to
                // 180 traces the lower half as the mouth; useCenter false keeps it an open curve
                // rather than a wedge.
                arc.set(cx - r * .5f, cy - r * .1f, cx + r * .5f, cy + r * .6f);
                canvas.drawArc(arc, 0, 180, false, paint);
                return;
            case "lock":
                // Body corner radius is a fixed 4 px that does not scale with r; the shackle is
                // the upper half (start 180, sweep 180) of a narrower oval.
                canvas.drawRoundRect(cx - r * .62f, cy - r * .15f, cx + r * .62f, cy + r * .82f, 4f, 4f, paint);
                arc.set(cx - r * .38f, cy - r * .88f, cx + r * .38f, cy + r * .25f);
                canvas.drawArc(arc, 180, 180, false, paint);
                return;
            case "document":
                canvas.drawRoundRect(cx - r * .68f, cy - r, cx + r * .68f, cy + r, 3f, 3f, paint);
                // Three text rows spaced 0.4r apart inside the page outline.
                for (int i = -1; i <= 1; i++) line(canvas, cx - r * .37f, cy + i * r * .4f, cx + r * .38f, cy + i * r * .4f);
                return;
            case "food":
                line(canvas, cx - r * .65f, cy - r, cx - r * .65f, cy + r);
                line(canvas, cx - r, cy - r, cx - r, cy - r * .15f);
                line(canvas, cx - r * .3f, cy - r, cx - r * .3f, cy - r * .15f);
                line(canvas, cx - r, cy - r * .15f, cx - r * .3f, cy - r * .15f);
                // Handle and tines are stroked, while the oval head and its stem are filled; the
                // style goes back to STROKE afterwards.
                paint.setStyle(Style.FILL);
                oval.set(cx + r * .26f, cy - r, cx + r * .97f, cy + r * .08f);
                canvas.drawOval(oval, paint);
                canvas.drawRoundRect(cx + r * .5f, cy - r * .1f, cx + r * .72f, cy + r, r * .1f, r * .1f, paint);
                paint.setStyle(Style.STROKE);
                return;
            case "flag":
                line(canvas, cx - r * .65f, cy - r, cx - r * .65f, cy + r);
                rect(canvas, cx - r * .65f, cy - r * .95f, cx + r * .85f, cy + r * .08f);
                line(canvas, cx - r * .05f, cy - r * .95f, cx - r * .05f, cy + r * .08f);
                return;
            case "history":
                arc.set(cx - r * .78f, cy - r * .78f, cx + r * .78f, cy + r * .78f);
                // A sweep of 285 from -55 ends at 230, leaving a 75-degree gap near the top where
                // the two arrowhead strokes drawn next sit.
                canvas.drawArc(arc, -55, 285, false, paint);
                line(canvas, cx - r * .82f, cy - r * .18f, cx - r * .82f, cy - r * .72f);
                line(canvas, cx - r * .82f, cy - r * .72f, cx - r * .28f, cy - r * .72f);
                // Clock hands from the center: one straight up, one down and to the right.
                line(canvas, cx, cy - r * .48f, cx, cy);
                line(canvas, cx, cy, cx + r * .42f, cy + r * .25f);
                return;
            case "boost":
                // Lightning bolt as a filled six-point polygon; the FILL style stays set until the
                // next onDraw resets it.
                paint.setStyle(Style.FILL);
                path.reset();
                path.moveTo(cx + r * .15f, cy - r);
                path.lineTo(cx - r * .55f, cy + r * .12f);
                path.lineTo(cx - r * .08f, cy + r * .12f);
                path.lineTo(cx - r * .22f, cy + r);
                path.lineTo(cx + r * .62f, cy - r * .25f);
                path.lineTo(cx + r * .14f, cy - r * .25f);
                path.close();
                canvas.drawPath(path, paint);
                return;
            case "compass":
                drawCompass(canvas, cx, cy, r);
                return;
            case "bike":
                circle(canvas, cx - r * .68f, cy + r * .5f, r * .34f);
                circle(canvas, cx + r * .68f, cy + r * .5f, r * .34f);
                line(canvas, cx - r * .68f, cy + r * .5f, cx, cy - r * .35f);
                line(canvas, cx, cy - r * .35f, cx + r * .68f, cy + r * .5f);
                line(canvas, cx, cy - r * .35f, cx + r * .42f, cy - r * .35f);
                return;
            case "attachment":
                // save/restore confines the 38-degree tilt around the center to the paperclip
                // strokes.
                canvas.save();
                canvas.rotate(38f, cx, cy);
                path.reset();
                path.moveTo(cx + r * .45f, cy + r * .3f);
                path.lineTo(cx + r * .45f, cy - r * .7f);
                path.cubicTo(cx + r * .45f, cy - r * 1.4f, cx - r * .65f, cy - r * 1.4f, cx - r * .65f, cy - r * .7f);
                path.lineTo(cx - r * .65f, cy + r * .8f);
                path.cubicTo(cx - r * .65f, cy + r * 1.5f, cx + r * .8f, cy + r * 1.5f, cx + r * .8f, cy + r * .8f);
                path.lineTo(cx + r * .8f, cy - r * .5f);
                canvas.drawPath(path, paint);
                line(canvas, cx - r * .1f, cy - r * .5f, cx - r * .1f, cy + r * .7f);
                canvas.restore();
                return;
            case "grid":
                // Nine squares of side 0.3r whose centers step by 0.48r, from -0.48r to +0.48r in
                // each direction.
                for (int ix = -1; ix <= 1; ix++) for (int iy = -1; iy <= 1; iy++) canvas.drawRect(cx + ix * r * .48f - r * .15f, cy + iy * r * .48f - r * .15f, cx + ix * r * .48f + r * .15f, cy + iy * r * .48f + r * .15f, paint);
                return;
            case "layers":
                // Three chevrons stacked 0.4r apart; each rises 0.43r from its ends at ±r to a
                // peak on the center column.
                for (int i = -1; i <= 1; i++) { line(canvas, cx - r, cy + i * r * .4f, cx, cy + i * r * .4f - r * .43f); line(canvas, cx, cy + i * r * .4f - r * .43f, cx + r, cy + i * r * .4f); }
                return;
            case "notice":
                // Four segments form a trapezoid: a short left edge and a taller right edge joined
                // by two slanted sides.
                line(canvas, cx - r * .8f, cy - r * .3f, cx + r * .1f, cy - r * .65f);
                line(canvas, cx - r * .8f, cy + r * .3f, cx + r * .1f, cy + r * .65f);
                line(canvas, cx - r * .8f, cy - r * .3f, cx - r * .8f, cy + r * .3f);
                line(canvas, cx + r * .1f, cy - r * .65f, cx + r * .1f, cy + r * .65f);
                return;
            case "badge":
                circle(canvas, cx, cy - r * .12f, r * .7f);
                line(canvas, cx - r * .3f, cy + r * .45f, cx - r * .48f, cy + r);
                line(canvas, cx + r * .3f, cy + r * .45f, cx + r * .48f, cy + r);
                return;
            case "more":
                paint.setStyle(Style.FILL);
                // Three filled dots of radius 0.17r stacked vertically 0.7r apart.
                for (int i = -1; i <= 1; i++) canvas.drawCircle(cx, cy + i * r * .7f, r * .17f, paint);
                return;
            case "camera":
                // Rounded body, lens circle, then a three-segment hump on top for the viewfinder.
                canvas.drawRoundRect(cx - r, cy - r * .65f, cx + r, cy + r * .8f, r * .2f, r * .2f, paint);
                canvas.drawCircle(cx, cy, r * .42f, paint);
                line(canvas, cx - r * .5f, cy - r * .65f, cx - r * .3f, cy - r);
                line(canvas, cx - r * .3f, cy - r, cx + r * .3f, cy - r);
                line(canvas, cx + r * .3f, cy - r, cx + r * .5f, cy - r * .65f);
                return;
            case "gallery":
                canvas.drawRoundRect(cx - r, cy - r, cx + r, cy + r, r * .15f, r * .15f, paint);
                canvas.drawCircle(cx + r * .4f, cy - r * .4f, r * .17f, paint);
                line(canvas, cx - r * .8f, cy + r * .75f, cx - r * .2f, cy);
                line(canvas, cx - r * .2f, cy, cx + r * .2f, cy + r * .45f);
                line(canvas, cx + r * .2f, cy + r * .45f, cx + r * .5f, cy + r * .05f);
                line(canvas, cx + r * .5f, cy + r * .05f, cx + r * .85f, cy + r * .7f);
                return;
            case "locate":
                canvas.drawCircle(cx, cy, r * .66f, paint);
                canvas.drawCircle(cx, cy, r * .18f, paint);
                line(canvas, cx - r, cy, cx - r * .58f, cy);
                line(canvas, cx + r * .58f, cy, cx + r, cy);
                line(canvas, cx, cy - r, cx, cy - r * .58f);
                line(canvas, cx, cy + r * .58f, cx, cy + r);
                return;
            case "reply":
                line(canvas, cx - r, cy - r * .1f, cx - r * .25f, cy - r * .8f);
                line(canvas, cx - r, cy - r * .1f, cx - r * .25f, cy + r * .6f);
                // The upper half of this oval, starting at the arrow's height, forms the curved
                // tail of the reply arrow.
                arc.set(cx - r * .5f, cy - r * .1f, cx + r, cy + r * 1.1f);
                canvas.drawArc(arc, 180, 180, false, paint);
                return;
            case "navigate":
                // Filled four-point arrow pointing to the top-right corner; style returns to
                // STROKE after the path is drawn.
                paint.setStyle(Style.FILL);
                path.reset();
                path.moveTo(cx + r, cy - r);
                path.lineTo(cx + r * .2f, cy + r);
                path.lineTo(cx - r * .12f, cy + r * .1f);
                path.lineTo(cx - r, cy - r * .2f);
                path.close();
                canvas.drawPath(path, paint);
                paint.setStyle(Style.STROKE);
                return;
            default:
        }
    }

    /**
     * Reused by shapes that need a Path or RectF; each use calls reset or set before drawing, so
     * no shape sees another's leftover geometry and no new objects are made per frame.
     */
    private final Path path = new Path();
    private final RectF oval = new RectF();
    private final RectF arc = new RectF();

    /**
     * Thin wrappers that draw with the shared paint in whatever style and color it currently has.
     */
    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void circle(Canvas canvas, float x, float y, float r) {
        canvas.drawCircle(x, y, r, paint);
    }

    private void rect(Canvas canvas, float l, float t, float rr, float b) {
        canvas.drawRect(l, t, rr, b, paint);
    }

    /**
     * Filled speech bubble: a rounded body plus a triangular tail under its left side, then three
     * dots. It restores the base color and STROKE style before returning.
     */
    private void drawChat(Canvas canvas, float cx, float cy, float r) {
        paint.setStyle(Style.FILL);
        canvas.drawRoundRect(cx - r, cy - r * .8f, cx + r, cy + r * .55f, r * .25f, r * .25f, paint);
        path.reset();
        path.moveTo(cx - r * .45f, cy + r * .4f);
        path.lineTo(cx - r * .75f, cy + r);
        path.lineTo(cx + r * .05f, cy + r * .4f);
        path.close();
        canvas.drawPath(path, paint);
        // Dots contrast with the bubble: blue on a white bubble, white otherwise
        paint.setColor(color == 0xffffffff ? 0xff087bea : 0xffffffff);
        for (int i = -1; i <= 1; i++) canvas.drawCircle(cx + i * r * .45f, cy - r * .1f, r * .12f, paint);
        paint.setColor(color);
        paint.setStyle(Style.STROKE);
    }

    /**
     * The bell dome is an open arc from 195 to 345 degrees, 150 degrees centered on straight up,
     * closed by a rim line with the clapper circle below.
     */
    private void drawBell(Canvas canvas, float cx, float cy, float r) {
        arc.set(cx - r * .65f, cy - r * .85f, cx + r * .65f, cy + r * .65f);
        canvas.drawArc(arc, 195, 150, false, paint);
        line(canvas, cx - r * .8f, cy + r * .65f, cx + r * .8f, cy + r * .65f);
        circle(canvas, cx, cy + r * .84f, r * .12f);
    }

    /**
     * Head circle above; shoulders are the upper half of a wider oval.
     */
    private void drawUser(Canvas canvas, float cx, float cy, float r) {
        circle(canvas, cx, cy - r * .55f, r * .37f);
        arc.set(cx - r * .82f, cy - r * .15f, cx + r * .82f, cy + r * 1.05f);
        canvas.drawArc(arc, 180, 180, false, paint);
    }

    /**
     * Wallet body with a pocket that sticks 0.05r past the right edge, and a small button dot
     * inside the pocket.
     */
    private void drawWallet(Canvas canvas, float cx, float cy, float r) {
        canvas.drawRoundRect(cx - r, cy - r * .68f, cx + r, cy + r * .68f, r * .15f, r * .15f, paint);
        canvas.drawRoundRect(cx + r * .15f, cy - r * .25f, cx + r * 1.05f, cy + r * .28f, r * .12f, r * .12f, paint);
        canvas.drawCircle(cx + r * .55f, cy, r * .07f, paint);
    }

    /**
     * Teardrop made of three cubic segments, tip at the bottom and round head centered 0.43r above
     * center. It is filled, then a white circle marks the hole; color and style stay changed until
     * onDraw resets them.
     */
    private void drawPin(Canvas canvas, float cx, float cy, float r) {
        path.reset();
        path.moveTo(cx, cy + r);
        path.cubicTo(cx - r * .35f, cy + r * .45f, cx - r * .78f, cy - r * .05f, cx - r * .78f, cy - r * .43f);
        path.cubicTo(cx - r * .78f, cy - r * 1.4f, cx + r * .78f, cy - r * 1.4f, cx + r * .78f, cy - r * .43f);
        path.cubicTo(cx + r * .78f, cy - r * .05f, cx + r * .35f, cy + r * .45f, cx, cy + r);
        path.close();
        paint.setStyle(Style.FILL);
        canvas.drawPath(path, paint);
        paint.setColor(0xffffffff);
        canvas.drawCircle(cx, cy - r * .43f, r * .25f, paint);
    }

    private void drawHome(Canvas canvas, float cx, float cy, float r) {
        line(canvas, cx - r, cy, cx, cy - r * .82f);
        line(canvas, cx, cy - r * .82f, cx + r, cy);
        rect(canvas, cx - r * .68f, cy, cx + r * .68f, cy + r * .78f);
    }

    /**
     * Draws a fixed path laid out in a 24-unit square: translating to the icon box's top-left
     * corner and scaling by r / 12 maps that square onto the 2r-wide box, e.g. r = 24 gives scale
     * 2, so path point (3, 3) lands 6 px right of and below the corner. save/restore confines the
     * transform to this path.
     */
    private void drawPhone(Canvas canvas, float cx, float cy, float r) {
        canvas.save();
        canvas.translate(cx - r, cy - r);
        float s = r / 12f;
        canvas.scale(s, s);
        paint.setStyle(Style.FILL);
        path.reset();
        path.moveTo(6.62f, 10.79f);
        path.rCubicTo(1.44f, 2.83f, 3.76f, 5.15f, 6.59f, 6.59f);
        path.rLineTo(2.2f, -2.2f);
        path.rCubicTo(.27f, -.27f, .67f, -.36f, 1.02f, -.24f);
        path.rCubicTo(1.12f, .37f, 2.33f, .57f, 3.57f, .57f);
        path.rCubicTo(.55f, 0, 1f, .45f, 1f, 1f);
        path.lineTo(21f, 20f);
        path.cubicTo(21f, 20.55f, 20.55f, 21f, 20f, 21f);
        path.cubicTo(10.61f, 21f, 3f, 13.39f, 3f, 4f);
        path.cubicTo(3f, 3.45f, 3.45f, 3f, 4f, 3f);
        path.lineTo(7.5f, 3f);
        path.cubicTo(8.05f, 3f, 8.5f, 3.45f, 8.5f, 4f);
        path.rCubicTo(0f, 1.25f, .2f, 2.45f, .57f, 3.57f);
        path.rCubicTo(.11f, .35f, .03f, .74f, -.25f, 1.02f);
        path.close();
        canvas.drawPath(path, paint);
        canvas.restore();
        paint.setStyle(Style.STROKE);
    }

    /**
     * Cargo box with a shorter cab to its right, and two wheels centered 0.65r below the center.
     */
    private void drawTruck(Canvas canvas, float cx, float cy, float r) {
        rect(canvas, cx - r, cy - r * .65f, cx + r * .35f, cy + r * .45f);
        rect(canvas, cx + r * .35f, cy - r * .2f, cx + r, cy + r * .45f);
        canvas.drawCircle(cx - r * .6f, cy + r * .65f, r * .2f, paint);
        canvas.drawCircle(cx + r * .65f, cy + r * .65f, r * .2f, paint);
    }

    /**
     * Box with two diagonals meeting 0.25r above center and a vertical seam from there to the
     * bottom edge.
     */
    private void drawPackage(Canvas canvas, float cx, float cy, float r) {
        rect(canvas, cx - r * .85f, cy - r * .8f, cx + r * .85f, cy + r * .8f);
        line(canvas, cx - r * .85f, cy - r * .8f, cx, cy - r * .25f);
        line(canvas, cx + r * .85f, cy - r * .8f, cx, cy - r * .25f);
        line(canvas, cx, cy - r * .25f, cx, cy + r * .8f);
    }

    /**
     * Two endpoint circles at opposite corners joined by a three-segment zigzag that starts and
     * ends near the circles' edges.
     */
    private void drawRoute(Canvas canvas, float cx, float cy, float r) {
        circle(canvas, cx - r * .7f, cy + r * .65f, r * .18f);
        circle(canvas, cx + r * .7f, cy - r * .65f, r * .18f);
        line(canvas, cx - r * .52f, cy + r * .55f, cx - r * .12f, cy - r * .1f);
        line(canvas, cx - r * .12f, cy - r * .1f, cx + r * .3f, cy + r * .15f);
        line(canvas, cx + r * .3f, cy + r * .15f, cx + r * .55f, cy - r * .5f);
    }

    /**
     * An arc from -55 sweeping 290 ends at 235, leaving a 70-degree gap centered on straight up;
     * the stem runs through that gap from 1.25r above center down to the center.
     */
    private void drawPower(Canvas canvas, float cx, float cy, float r) {
        arc.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(arc, -55, 290, false, paint);
        line(canvas, cx, cy - r * 1.25f, cx, cy);
    }

    /**
     * Outline circle, then a needle of two filled triangles rotated 35 degrees counterclockwise,
     * its two halves in different colors. save/restore limits the rotation, but the last color and
     * FILL style stay set until onDraw resets them.
     */
    private void drawCompass(Canvas canvas, float cx, float cy, float r) {
        circle(canvas, cx, cy, r * .9f);
        canvas.save();
        canvas.rotate(-35f, cx, cy);
        paint.setStyle(Style.FILL);
        paint.setColor(0xffe6213c);
        path.reset();
        path.moveTo(cx, cy - r * .72f);
        path.lineTo(cx - r * .23f, cy);
        path.lineTo(cx + r * .23f, cy);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(0xffb7c0cc);
        path.reset();
        path.moveTo(cx, cy + r * .72f);
        path.lineTo(cx - r * .23f, cy);
        path.lineTo(cx + r * .23f, cy);
        path.close();
        canvas.drawPath(path, paint);
        canvas.restore();
    }

}
