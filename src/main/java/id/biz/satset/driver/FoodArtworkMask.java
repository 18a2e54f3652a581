/*
 * Makes the blue background around artwork transparent by flood-filling from the border. Each blue
 * border pixel seeds a breadth-first search over 4-connected blue neighbours, and every pixel
 * reached becomes 0 in a copy, so the input stays untouched and blue areas not joined to the edge
 * survive.
 */
package id.biz.satset.driver;

/** Clears blue pixels that are connected to the image border. */
final class FoodArtworkMask {
    private FoodArtworkMask() {}

    static int[] clearBlueBorder(int[] pixels, int width, int height) {
        // The product is taken as long so huge dimensions cannot overflow into a false match with
        // the array length.
        if (width < 1 || height < 1 || (long) width * height != pixels.length) {
            throw new IllegalArgumentException("dimensions");
        }
        int[] result = pixels.clone();
        // The visited flags let each index enter the queue at most once, so an image-sized queue
        // is enough.
        int[] queue = new int[pixels.length];
        boolean[] visited = new boolean[pixels.length];
        int tail = 0;
        for (int index = 0; index < pixels.length; index++) {
            int x = index % width;
            int y = index / width;
            if ((x == 0 || x == width - 1 || y == 0 || y == height - 1)
                    && blue(pixels[index])) {
                queue[tail++] = index;
                visited[index] = true;
            }
        }
        for (int head = 0; head < tail; head++) {
            int index = queue[head];
            int x = index % width;
            int y = index / width;
            result[index] = 0;
            int[] next = {
                x > 0 ? index - 1 : -1,
                x + 1 < width ? index + 1 : -1,
                y > 0 ? index - width : -1,
                y + 1 < height ? index + width : -1
            };
            for (int candidate : next) {
                if (candidate >= 0 && !visited[candidate] && blue(pixels[candidate])) {
                    visited[candidate] = true;
                    queue[tail++] = candidate;
                }
            }
        }
        return result;
    }

    private static boolean blue(int color) {
        int red = (color >>> 16) & 0xFF;
        int green = (color >>> 8) & 0xFF;
        int blue = color & 0xFF;
        // For example 0xFF2060C0 gives red 32, green 96, blue 192, which passes all four tests.
        return blue >= 65 && blue >= red + 30 && blue >= green + 22 && green <= 150;
    }
}
