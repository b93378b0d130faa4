package com.pelnora.navigator;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
