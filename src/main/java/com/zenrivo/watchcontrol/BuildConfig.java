package com.zenrivo.watchcontrol;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
