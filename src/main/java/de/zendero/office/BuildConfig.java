package de.zendero.office;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
