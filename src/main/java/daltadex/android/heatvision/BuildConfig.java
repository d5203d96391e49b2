package daltadex.android.heatvision;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
