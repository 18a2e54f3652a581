package id.biz.satset.driver;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}
    public static int satset_order_ui_ready = 0x7f020000;
  }

  public static final class drawable {
    private drawable() {}
    public static int satset_driver_logo = 0x7f050028;
    public static int satset_driver_logo_light = 0x7f050029;
    public static int satset_driver_splash = 0x7f05002a;
    public static int satset_notification = 0x7f05002b;
    public static int splash_background = 0x7f05002c;
    public static int splash_transparent_icon = 0x7f05002d;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0c0000;
    public static int DriverMenuTheme = 0x7f0c0002;
    public static int MapSettingsTheme = 0x7f0c0007;
    public static int RideTheme = 0x7f0c0008;
    public static int SplashTheme = 0x7f0c0009;
  }
}
