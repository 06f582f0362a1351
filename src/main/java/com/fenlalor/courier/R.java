package com.fenlalor.courier;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int fenlalor_brand_logo = 0x7f040000;
    public static int bg_scanner_bar = 0x7f040001;
    public static int bg_scanner_btn_off = 0x7f040002;
    public static int bg_scanner_btn_on = 0x7f040003;
    public static int bg_scanner_input = 0x7f040004;
    public static int ic_courier_logo = 0x7f04000b;
    public static int ic_launcher_logo_fg = 0x7f04000c;
  }

  public static final class id {
    private id() {}

    public static int btn_scanner_close = 0x7f050029;
    public static int btn_scanner_manual_submit = 0x7f05002a;
    public static int btn_scanner_torch = 0x7f05002b;
    public static int et_scanner_manual_code = 0x7f050032;
    public static int scanner_bottom_bar = 0x7f050049;
    public static int scanner_top_bar = 0x7f05004a;
    public static int zxing_barcode_scanner = 0x7f050065;
  }

  public static final class layout {
    private layout() {}

    public static int activity_courier_scanner = 0x7f070000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_FenlalorCourier = 0x7f0b000a;
  }
}
