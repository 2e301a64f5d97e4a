package com.zenvavan.px;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
