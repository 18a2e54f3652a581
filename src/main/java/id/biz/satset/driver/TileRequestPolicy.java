/*
 * Turns a configured tile URL template into a concrete tile URL; a null or blank setting falls
 * back to the OpenStreetMap tile server, and MapTiler map templates are rewritten before
 * placeholders are filled.
 */
package id.biz.satset.driver;

public final class TileRequestPolicy {
    public static String template(String configured) {
        if (configured == null || configured.trim().isEmpty()) {
            return "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
        }
        String value = configured;
        // MapTiler templates are pinned to 256px tiles at @2x resolution
        if (value.startsWith("https://api.maptiler.com/maps/")) {
            // Inserts the size only when the template contains "/{z}/{x}/{y}" exactly; otherwise
            // nothing changes.
            if (!value.contains("/256/{z}/") && !value.contains("/512/{z}/")) {
                value = value.replace("/{z}/{x}/{y}", "/256/{z}/{x}/{y}");
            }
            if (!value.contains("{y}@2x.")) {
                value = value.replace("{y}.png", "{y}@2x.png")
                        .replace("{y}.jpg", "{y}@2x.jpg")
                        .replace("{y}.webp", "{y}@2x.webp");
            }
        }
        return value;
    }

    /**
     * Zoom 3, x 5, y 2 turns "/{z}/{x}/{y}.png" into "/3/5/2.png".
     */
    public static String url(String configured, int zoom, int x, int y) {
        return template(configured)
                .replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
    }

    private TileRequestPolicy() {}
}
