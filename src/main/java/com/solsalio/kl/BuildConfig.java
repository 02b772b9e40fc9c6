package com.solsalio.kl;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
