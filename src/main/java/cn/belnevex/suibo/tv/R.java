package cn.belnevex.suibo.tv;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int tv_banner = 2131034288;

    public static int tv_icon = 2131034289;

    private drawable() {
    }
  }
}
