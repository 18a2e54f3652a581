/*
 * Reads a food order held as a JSONObject, plus an optional presentation JSONObject, by trying
 * lists of dotted key paths in order and returning the first usable string, number or array. The
 * customer, merchant and photo getters fall back to the presentation object only when the order
 * yields nothing. Item photos are resolved through the item itself, then its nested menu or
 * product object, then the presentation's menus map, ending with a reverse lookup of the hashed
 * variant ids built by variantId. Images are accepted only as https URLs or as base64 image data,
 * which is returned as a data URI.
 */
package id.biz.satset.driver.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FoodOrderData {
    private final JSONObject order;
    /**
     * Never null after construction, because a null presentation is replaced by an empty object;
     * the fallback lookups can therefore use it without checks, while order is stored as given.
     */
    private final JSONObject presentation;

    public FoodOrderData(JSONObject orderValue, JSONObject presentationValue) {
        order = orderValue;
        presentation = presentationValue == null ? new JSONObject() : presentationValue;
    }

    /**
     * Walks one key per dot-separated segment and returns null as soon as a non-object is reached
     * before the path ends, so "customer.name" on an order whose customer is a string gives null,
     * as does a null root. Keys that themselves contain dots cannot be addressed.
     */
    public static Object path(JSONObject root, String dotted) {
        Object current = root;
        String[] parts = dotted.split("\\.");
        for (String part : parts) {
            if (!(current instanceof JSONObject)) return null;
            current = ((JSONObject) current).opt(part);
        }
        return current;
    }

    /**
     * Returns the trimmed value of the first path holding a String that is non-empty after
     * trimming; numbers and other non-string values are skipped rather than converted. An empty
     * result means no path matched.
     */
    public static String text(JSONObject root, String... paths) {
        for (String dotted : paths) {
            Object value = path(root, dotted);
            if (value instanceof String) {
                String trimmed = ((String) value).trim();
                // The literal string "null" counts as absent.
                if (!trimmed.isEmpty() && !"null".equals(value)) return trimmed;
            }
        }
        return "";
    }

    /**
     * Paths are tried in the listed order, so a top-level customerName wins over any nested
     * customer object.
     */
    public String customer() {
        String value = text(
                order,
                "customerName",
                "customer.name",
                "customer.fullName",
                "customer.displayName",
                "customerSnapshot.name",
                "customerProfile.name",
                "recipientName",
                "receiverName",
                "detail.customerName"
        );
        return value.isEmpty() ? text(presentation, "customer.name") : value;
    }

    public String customerPhoto() {
        String value = text(
                order,
                "customerPhotoUrl",
                "customerProfilePhotoUrl",
                "customerPhoto",
                "customer.photoURL",
                "customer.photoUrl",
                "customer.photo",
                "customerSnapshot.photoUrl",
                "customerProfile.photoUrl"
        );
        return value.isEmpty() ? text(presentation, "customerPhoto") : value;
    }

    public String merchant() {
        String value = text(order, "merchantName", "restaurantName", "storeName", "merchant.name", "food.merchantName", "food.merchant.name");
        return value.isEmpty() ? text(presentation, "merchant.name", "merchant.merchantName") : value;
    }

    public String merchantPhoto() {
        String value = text(order, "merchantPhotoUrl", "merchantPhoto", "merchant.photoUrl", "merchant.photo", "merchant.bannerUrl", "storePhotoUrl", "food.merchantPhoto");
        return value.isEmpty() ? text(presentation, "merchant.photoUrl", "merchant.photo", "merchant.bannerUrl", "merchant.logo") : value;
    }

    public String merchantAddress() {
        String value = text(order, "merchantAddress", "pickupAddress", "merchant.address", "food.merchantAddress", "from");
        return value.isEmpty() ? text(presentation, "merchant.address") : value;
    }

    public String notes() {
        return text(order, "customerNote", "orderNote", "notes", "note", "instructions", "food.notes", "detail.notes");
    }

    /**
     * Returns the first candidate that is actually a JSONArray, skipping paths that hold objects
     * or strings; with no match a new empty array is returned, so callers can iterate without a
     * null check.
     */
    public JSONArray items() {
        String[] paths = {"items", "orderItems", "foodItems", "food.items", "detail.items", "cart.items"};
        for (String candidatePath : paths) {
            Object value = path(order, candidatePath);
            if (value instanceof JSONArray) return (JSONArray) value;
        }
        return new JSONArray();
    }

    /**
     * Each field's text goes through image, so a field holding an unusable value such as an http
     * URL falls through to the next field instead of ending the search. The "image.url" and
     * "photo.url" paths only resolve when image or photo holds an object.
     */
    public static String photo(JSONObject value) {
        String[] fields = {
                "imageBase64", "photoBase64", "photoUrl", "photo", "imageUrl", "image",
                "thumbnailUrl", "thumbnail", "image.url", "photo.url"
        };
        for (String key : fields) {
            String photo = image(text(value, key));
            if (!photo.isEmpty()) return photo;
        }
        return "";
    }

    /**
     * Accepts an https URL as is, a data URI of type jpeg, jpg, png or webp whose payload uses
     * base64 characters, or bare base64; input over two million characters is rejected before any
     * regex runs.
     */
    public static String image(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        if (value.length() > 2_000_000) return "";
        if (value.startsWith("https://")) return value;
        if (value.matches("(?is)data:image/(jpeg|jpg|png|webp);base64,[a-z0-9+/=\\r\\n ]+")) return value;

        // Bare base64 has its whitespace removed and must have a length divisible by four with at
        // most two trailing pad characters. It is typed only by its leading characters, and a
        // value without one of the three listed prefixes is rejected. Example: a valid
        // "iVBORw0KGgo…" becomes "data:image/png;base64,iVBORw0KGgo…".
        String base64 = value.replaceAll("\\s", "");
        if (base64.length() % 4 != 0 || !base64.matches("[A-Za-z0-9+/]+={0,2}")) return "";
        String mime = "";
        if (base64.startsWith("/9j/")) mime = "jpeg";
        else if (base64.startsWith("iVBORw0KGgo")) mime = "png";
        else if (base64.startsWith("UklGR")) mime = "webp";
        return mime.isEmpty() ? "" : "data:image/" + mime + ";base64," + base64;
    }

    public String itemPhoto(JSONObject item) {
        String direct = photo(item);
        if (!direct.isEmpty()) return direct;
        for (String key : new String[]{"menu", "product"}) {
            JSONObject child = item.optJSONObject(key);
            if (child != null) {
                String value = photo(child);
                if (!value.isEmpty()) return value;
            }
        }

        // Both ids are empty strings when absent; the base id is tried only when the lookup by
        // item id finds no menu.
        String itemId = text(item, "menuId", "productId", "id", "itemId");
        String baseId = text(item, "baseMenuId", "variation355.baseId", "variation.baseId");
        JSONObject menus = presentation.optJSONObject("menus");
        if (menus == null) return "";
        JSONObject menu = menus.optJSONObject(itemId);
        if (menu == null && !baseId.isEmpty()) menu = menus.optJSONObject(baseId);
        if (menu != null) {
            String image = photo(menu);
            if (!image.isEmpty()) return image;
        }
        // Reached when the direct lookups give no image. Only ids with the V355_ prefix are
        // matched: for each menu, variantId(menu key, option id) is recomputed and compared. The
        // first match returns that menu's photo, even an empty one, which ends the search.
        for (Iterator<String> iterator = menus.keys(); iterator.hasNext(); ) {
            String id = iterator.next();
            JSONObject candidate = menus.optJSONObject(id);
            if (candidate == null) continue;
            JSONArray options = candidate.optJSONArray("variantOptions");
            if (itemId.startsWith("V355_") && options != null) {
                for (int index = 0; index < options.length(); index++) {
                    JSONObject option = options.optJSONObject(index);
                    if (option != null && itemId.equals(variantId(id, option.optString("id")))) {
                        return photo(candidate);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Hashes the base id and option id, joined by a newline, with SHA-256 and keeps the first 16
     * bytes as 32 lowercase hex digits after the V355_ prefix, giving 37 characters on success.
     * The separator makes ("ab","c") and ("a","bc") hash differently, and Locale.ROOT keeps the
     * hex formatting locale-independent. An empty string is returned if the digest cannot be
     * created.
     */
    public static String variantId(String baseId, String optionId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((baseId + '\n' + optionId).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("V355_");
            for (int index = 0; index < 16; index++)
                out.append(String.format(Locale.ROOT, "%02x", hash[index] & 0xFF));
            return out.toString();
        } catch (Exception impossible) {
            return "";
        }
    }

    /**
     * Returns the first path holding a JSON number that is finite as a double; numeric strings
     * such as "12.5" are not parsed. NaN means no path matched, so callers test the result with
     * Double.isFinite.
     */
    public static double number(JSONObject root, String... paths) {
        for (String path : paths) {
            Object value = path(root, path);
            if (value instanceof Number) {
                double out = ((Number) value).doubleValue();
                if (Double.isFinite(out)) return out;
            }
        }
        return Double.NaN;
    }

    /**
     * Only the first finite total field is checked; if that value is negative, the price path is
     * used instead. Quantity defaults to 1 when absent, so {price: 12000, qty: 3} gives 36000 and
     * {price: 12000} gives 12000. NaN is returned when no non-negative price exists or quantity is
     * negative.
     */
    public double total(JSONObject item) {
        double total = number(item, "totalPrice", "subtotal", "lineTotal", "total");
        if (Double.isFinite(total) && total >= 0) return total;
        double price = number(item, "price", "unitPrice");
        double quantity = number(item, "quantity", "qty");
        if (!Double.isFinite(quantity)) quantity = 1;
        return Double.isFinite(price) && price >= 0 && quantity >= 0
                ? price * quantity : Double.NaN;
    }

    /**
     * The fallback is returned exactly as passed, null included, when none of the code fields has
     * text.
     */
    public String code(String fallback) {
        String value = text(order, "orderCode", "displayOrderName", "queueCode", "orderNumber");
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Coordinate getters return NaN when no path holds a number; unlike the route snapshot reader,
     * they apply no range check.
     */
    public double pickupLat() { return number(order, "merchantLat", "pickupLat", "fromLat", "merchant.lat", "pickup.lat", "pickupLocation.lat", "food.merchantLat"); }
    public double pickupLon() { return number(order, "merchantLng", "merchantLon", "pickupLon", "pickupLng", "fromLng", "merchant.lng", "pickup.lng", "pickupLocation.lng", "food.merchantLng"); }
    public double deliveryLat() { return number(order, "destinationLat", "deliveryLat", "toLat", "destination.lat", "deliveryLocation.lat"); }
    public double deliveryLon() { return number(order, "destinationLon", "destinationLng", "deliveryLng", "toLng", "destination.lng", "deliveryLocation.lng"); }
}
