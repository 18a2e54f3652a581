/*
 * Builds the colour matrix used to tint map tiles for a palette mode. Modes 0 and 1 boost
 * saturation and then scale and offset each channel. Mode 2 replaces every channel with an
 * inverted, weighted grey plus a per-channel offset. Any other value gets the desaturated,
 * higher-contrast branch.
 */
package id.biz.satset.driver;

import android.graphics.ColorMatrix;

public final class MapPalette {
    // Color matrix applied to map tiles for the given palette mode.

    public static ColorMatrix matrix(int mode) {

    ColorMatrix target = new ColorMatrix();

    if (mode == 0) {

    target.setSaturation(1.12f);

    // postConcat applies this scale-and-offset matrix after the saturation step; the offsets are
    // on the 0..255 channel scale.
    target.postConcat(new ColorMatrix(new float[] {1.08f, 0, 0, 0, -32, 0, 1.1f, 0, 0, -26, 0, 0, 1.08f, 0, -34, 0, 0, 0, 1, 0}));

    }

    else if (mode == 1) {

    target.setSaturation(1.08f);

    target.postConcat(new ColorMatrix(new float[] {1.02f, 0, 0, 0, -39, 0, 1.06f, 0, 0, -28, 0, 0, 1.1f, 0, -24, 0, 0, 0, 1, 0}));

    }

    else if (mode == 2) {

    // Inverted grayscale base.
    target.set(new float[] {
        -.21f, -.42f, -.07f, 0, 204,
        -.21f, -.42f, -.07f, 0, 216,
        -.21f, -.42f, -.07f, 0, 235,
        0, 0, 0, 1, 0});
    }

    else {

    // Desaturated with raised contrast.
    target.setSaturation(.55f);

    target.postConcat(new ColorMatrix(new float[] {1.22f, 0, 0, 0, -28, 0, 1.22f, 0, 0, -28, 0, 0, 1.22f, 0, -28, 0, 0, 0, 1, 0}));

    }

    return target;

    }

}
