/*
 * Sharpens an ARGB pixel array with a four-neighbour Laplacian step of strength 0.18 and returns a
 * new array, leaving the input untouched.
 */
package id.biz.satset.driver;

final class MapSharpness {
    static int[] apply(int[] src, int w, int h) {

    // The long product keeps a large w*h from overflowing int before it is compared with the array
    // length.
    if (w < 1 || h < 1 || (long) w * h != src.length) throw new IllegalArgumentException("dimensions");

    // The copy keeps the one-pixel border, which the loops skip, at its original values.
    int[] out = src.clone();

    for (int y = 1; y < h - 1; y++)
        for (int x = 1; x < w - 1; x++) {

    int i = y * w + x, center = src[i], result = center & 0xff000000;

    // Shifts 0, 8 and 16 cover the blue, green and red channels; alpha is taken unchanged from the
    // centre pixel.
    for (int shift = 0; shift <= 16; shift += 8) {

    int c = center >>> shift & 255;

    int neighbour = (src[i - 1] >>> shift & 255) + (src[i + 1] >>> shift & 255) + (src[i - w] >>> shift & 255) + (src[i + w] >>> shift & 255);

    // Example: c=100 and neighbours summing 360 give 40*0.18=7.2, rounded to 7, so 107; results
    // are clamped to 0..255.
    result |= Math.max(0, Math.min(255, c + Math.round((c * 4 - neighbour) * .18f))) << shift;

    }

    out[i] = result;

    }

    return out;

    }

}
