package com.cn21.android.cloudaddressbook;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
