package expo.modules.taskutilities;

public final class R {
  private R() {}
}
