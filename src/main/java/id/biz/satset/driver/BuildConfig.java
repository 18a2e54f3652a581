package id.biz.satset.driver;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "id.biz.satset.driver";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4866;
    public static final String VERSION_NAME = "1.6.6";
    public static final String MAPTILER_STYLE_URL = "";
    public static final String MAPTILER_TILE_URL = "https://api.maptiler.com/maps/streets-v4/{z}/{x}/{y}.png?key=YOUR_MAPTILER_KEY";
}
