/*
 * Smooths a stream of bearings in degrees. The first finite value is taken as is. Later ones move
 * 30% of the shortest angular gap, and gaps under 3 degrees are ignored.
 */
package id.biz.satset.driver;

final class MotionHeading {
    private float value;

    private boolean initialized;

    float update(float bearing) {

    // Non-finite input leaves the heading unchanged; before any valid bearing that is 0.
    if (!Float.isFinite(bearing)) return value;

    bearing = (bearing % 360f + 360f) % 360f;

    if (!initialized) {

    initialized = true;

    value = bearing;

    return value;

    }

    // Wraps the gap to -180..180. Example: value 350 and bearing 10 give (200 % 360) - 180 = 20,
    // so the heading moves by 6 to 356.
    float delta = (bearing - value + 540f) % 360f - 180f;

    if (Math.abs(delta) < 3f) return value;

    value = (value + delta * .3f + 360f) % 360f;

    return value;

    }

}
