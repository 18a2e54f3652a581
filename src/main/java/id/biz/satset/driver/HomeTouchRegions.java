package id.biz.satset.driver;

/** Decides whether a touch on the driver home screen falls into a reserved region. */
final class HomeTouchRegions {
    static boolean contains(boolean dimmed, boolean highlightedFooter, float x, float y,
                            float width, float height) {
        // While dimmed, every touch counts as reserved, as does the top 84 px band.
        if (dimmed || y < 84.0f) return true;

        // Strip 72 px wide on the right edge, from 232 to 76 px above the bottom.
        if (x > width - 72.0f && y > height - 232.0f && y < height - 76.0f) return true;
        if (highlightedFooter) {
            // Circle of radius 28 centred at (43, height - 78).
            float cx = x - 43.0f;
            float cy = y - (height - 78.0f);
            return cx * cx + cy * cy <= 28.0f * 28.0f;
        }
        // Band 200 px wide at the horizontal centre, from 86 to 38 px above the bottom.
        return Math.abs(x - width / 2.0f) < 100.0f && y > height - 86.0f && y < height - 38.0f;
    }
}
