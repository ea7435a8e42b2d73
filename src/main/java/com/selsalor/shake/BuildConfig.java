package com.selsalor.shake;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
