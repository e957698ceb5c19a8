package com.raltaro.android;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131034176;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165299;

    public static int ic_launcher_foreground_inset = 2131165300;

    public static int ic_stat_terminal = 2131165301;

    public static int umeng_push_notification_default_small_icon = 2131165330;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131558428;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_RaltaRo = 2131624207;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131755008;

    private xml() {
    }
  }
}
