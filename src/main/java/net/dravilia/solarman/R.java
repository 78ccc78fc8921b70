package net.dravilia.solarman;

public final class R {
  private R() {
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f100000;
    public static int file_paths = 0x7f100001;
    public static int network_security_config = 0x7f100002;

    private xml() {
    }
  }

  public static final class style {
    public static int Theme_Solarman = 0x7f0e010f;

    private style() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    private string() {
    }
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f050035;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f07005d;

    private drawable() {
    }
  }
}
