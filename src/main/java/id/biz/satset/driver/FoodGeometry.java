package id.biz.satset.driver;

/** Scales sizes measured on a 691 px wide reference layout to the actual width. */
final class FoodGeometry {
    private FoodGeometry() {}

    static final float REFERENCE_WIDTH = 691.0f;

    static int px(float referencePx, int width) {
        // Example: 53 reference px at width 1080 gives 53*1080/691 = 82.8, rounded to 83; the
        // result is never below 1.
        return Math.max(1, Math.round(referencePx * width / REFERENCE_WIDTH));
    }

    static int itemPanel(int itemCount) {
        // Zero items still get one row: 0 or 1 item gives 95, 3 items give 201.
        return Math.max(1, itemCount) * 53 + 42;
    }
}
