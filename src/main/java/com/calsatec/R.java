package com.calsatec;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f040002;

    public static int gradient_end = 0x7f04000d;

    public static int gradient_start = 0x7f04000e;

    public static int ic_launcher_background = 0x7f04000f;

    public static int purple_200 = 0x7f040014;

    public static int purple_500 = 0x7f040015;

    public static int purple_700 = 0x7f040016;

    public static int teal_200 = 0x7f040018;

    public static int teal_700 = 0x7f040019;

    public static int white = 0x7f04001c;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_adaptive = 0x7f060056;

    public static int ic_launcher_foreground = 0x7f060057;

    public static int ic_launcher_foreground_image = 0x7f060058;

    public static int check = 0x7f060059;

    public static int circle = 0x7f06005a;

    public static int content_paste_filled = 0x7f06005b;

    public static int delete = 0x7f06005c;

    public static int play = 0x7f06005d;

    public static int search = 0x7f06005e;

    public static int stop = 0x7f06005f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;

    public static int ic_launcher_round = 0x7f0b0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int video_capabilities = 0x7f0d0000;

    private raw() {}
  }

  public static final class string {
    public static int activate_button = 0x7f0e0000;

    public static int activation_hint = 0x7f0e0001;

    public static int activation_title = 0x7f0e0002;

    public static int app_name = 0x7f0e0004;

    public static int skip_button = 0x7f0e0077;

    public static int tab_chat = 0x7f0e007d;

    public static int tab_generate = 0x7f0e007e;

    public static int tab_reverse = 0x7f0e007f;

    public static int tab_settings = 0x7f0e0080;

    private string() {}
  }

  public static final class style {
    public static int Theme_CalsaTec = 0x7f0f002d;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f110000;

    public static int backup_rules_legacy = 0x7f110001;

    public static int file_paths = 0x7f110002;

    private xml() {}
  }
}
