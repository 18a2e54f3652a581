/*
 * Pure math for map gestures. Screen offsets are rotated through the camera bearing, then the
 * camera center is shifted so that the pinch point stays fixed while zooming or rotating.
 */
package id.biz.satset.driver.backend;

public final class MapGestureGeometry {
    /**
     * Rotates (x, y) by bearing degrees with the standard rotation matrix; for example, (1, 0) at
     * 90 gives about (0, 1).
     */
    public static double[] unrotate(double x, double y, double bearing) {
        double radians = Math.toRadians(bearing);
        return new double[]{
            x * Math.cos(radians) - y * Math.sin(radians),
            x * Math.sin(radians) + y * Math.cos(radians)
        };
    }

    public static double[] zoomCenter(double centerX, double centerY,
                                      double pinchX, double pinchY, double bearing, int levelDelta) {
        double[] pinch = unrotate(pinchX, pinchY, bearing);
        // Each level doubles the scale. With delta 1, center (100, 0), pinch (10, 0) and bearing
        // 0, the result is (110 × 2 − 10, 0) = (210, 0).
        double factor = Math.pow(2.0, levelDelta);
        return new double[]{(centerX + pinch[0]) * factor - pinch[0],
            (centerY + pinch[1]) * factor - pinch[1]};
    }

    public static double normalize(double degrees) {
        // Adding 360 before the second modulo maps negative angles into [0, 360); for example, −90
        // becomes 270.
        return (degrees % 360.0 + 360.0) % 360.0;
    }

    public static double angleDelta(double previous, double current) {
        // Gives the shortest signed turn in [−180, 180): going from 350 to 10 gives
        // normalize(−160) − 180 = 20.
        return normalize(current - previous + 180.0) - 180.0;
    }

    public static double[] rotateCenter(double centerX, double centerY,
                                        double pinchX, double pinchY,
                                        double previousBearing, double bearing) {
        double[] anchor = unrotate(pinchX, pinchY, previousBearing);
        double[] next = unrotate(pinchX, pinchY, bearing);
        // Shifts the center by the difference between the pinch offset at the old bearing and at
        // the new one, so the pinched point keeps its position.
        return new double[]{anchor[0] + centerX - next[0],
            anchor[1] + centerY - next[1]};
    }

    /**
     * Rotates the four screen corners, taken relative to a camera at the horizontal middle and
     * cameraY from the top, and returns their bounding box as {minX, minY, maxX, maxY}.
     */
    public static double[] viewport(double width, double height, double cameraY, double bearing) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{-width / 2.0, width / 2.0})
            for (double y : new double[]{-cameraY, height - cameraY}) {
                double[] rotated = unrotate(x, y, bearing);
                minX = Math.min(minX, rotated[0]);
                maxX = Math.max(maxX, rotated[0]);
                minY = Math.min(minY, rotated[1]);
                maxY = Math.max(maxY, rotated[1]);
            }
        return new double[]{minX, minY, maxX, maxY};
    }

    private MapGestureGeometry() {}
}
