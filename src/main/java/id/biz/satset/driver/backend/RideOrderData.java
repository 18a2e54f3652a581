/*
 * Reads a ride order's customer name, pickup and destination addresses, and coordinates, trying
 * many alternative keys through FoodOrderData helpers. An address may end with an "@lat,lng"
 * suffix. address strips it for display, while point uses it only when the coordinate fields give
 * no valid pair.
 */
package id.biz.satset.driver.backend;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Coordinate and display extraction for ride orders. */
public final class RideOrderData {
    private static final Pattern SUFFIX = Pattern.compile("\\s*(?:📍\\s*)?@\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$");
    private final JSONObject order;
    public RideOrderData(JSONObject order) { this.order = order; }

    public String customer() {
        String customer = new FoodOrderData(order, null).customer();
        // Uses FoodOrderData's customer name, and only when that is empty tries the ride-specific
        // keys.
        return customer.isEmpty() ? FoodOrderData.text(order, "customer.displayName", "customer.full_name", "customerSnapshot.displayName", "customerSnapshot.fullName", "customerProfile.displayName", "detail.customer.name", "customerPresence.name", "customerPresence.displayName") : customer;
    }

    public String rawAddress(boolean destination) {
        return destination
                ? FoodOrderData.text(order, "destinationAddress", "to", "deliveryAddress", "destination.address", "destination.label", "deliveryLocation.address")
                : FoodOrderData.text(order, "pickupAddress", "from", "pickup.address", "pickup.label", "pickupLocation.address");
    }

    public String address(boolean destination) {
        String address = rawAddress(destination);
        Matcher legacy = SUFFIX.matcher(address);
        // Cuts at the start of the suffix and trims, so "Main St @ -7.25, 112.75" shows as "Main
        // St".
        return legacy.find() ? address.substring(0, legacy.start()).trim() : address;
    }

    /**
     * Returns the first path whose value is a finite Number, or a string of an optional minus, one
     * to three digits and optional decimals. Returns NaN when none qualifies.
     */
    private double numeric(String... paths) {
        for (String path : paths) {
            Object value = FoodOrderData.path(order, path);
            if (value instanceof Number) {
                double coordinate = ((Number) value).doubleValue();
                if (Double.isFinite(coordinate)) return coordinate;
            }
            if (value instanceof String && ((String) value).trim().matches("-?\\d{1,3}(?:\\.\\d+)?")) {
                double coordinate = Double.parseDouble(((String) value).trim());
                if (Double.isFinite(coordinate)) return coordinate;
            }
        }
        return Double.NaN;
    }

    public double[] point(boolean destination) {
        // Latitude and longitude are looked up separately, so each may come from a different key.
        double latitude = destination
                ? numeric("destinationLat", "deliveryLat", "toLat", "destination.lat", "destination.latitude", "deliveryLocation.lat", "to.lat")
                : numeric("pickupLat", "fromLat", "pickup.lat", "pickup.latitude", "pickupLocation.lat", "from.lat");
        double longitude = destination
                ? numeric("destinationLon", "destinationLng", "deliveryLng", "deliveryLon", "toLng", "toLon", "destination.lng", "destination.lon", "destination.longitude", "deliveryLocation.lng", "to.lng")
                : numeric("pickupLon", "pickupLng", "fromLng", "fromLon", "pickup.lng", "pickup.lon", "pickup.longitude", "pickupLocation.lng", "from.lng");
        if (valid(latitude, longitude)) return new double[]{latitude, longitude};
        // Fall back to a "@lat,lng" suffix appended to the address text.
        Matcher legacy = SUFFIX.matcher(rawAddress(destination));
        if (legacy.find()) {
            latitude = Double.parseDouble(legacy.group(1));
            longitude = Double.parseDouble(legacy.group(2));
            // Suffix values must also pass the range check; otherwise both come back NaN.
            if (valid(latitude, longitude)) return new double[]{latitude, longitude};
        }
        return new double[]{Double.NaN, Double.NaN};
    }

    /**
     * The latitude limit is 85 degrees, not 90, so points closer to the poles are rejected.
     */
    public static boolean valid(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude) && Math.abs(latitude) <= 85 && Math.abs(longitude) <= 180;
    }
}
