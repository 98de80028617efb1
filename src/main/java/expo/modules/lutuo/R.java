package expo.modules.lutuo;

public final class R {
  private R() {}
}
