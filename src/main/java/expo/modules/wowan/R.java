package expo.modules.wowan;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int diandian_task_images = 0x7f150001;
  }
}
