package com.dordetor.app.mall;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
