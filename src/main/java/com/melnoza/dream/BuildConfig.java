package com.melnoza.dream;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
