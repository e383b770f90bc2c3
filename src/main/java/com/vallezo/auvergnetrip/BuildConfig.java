package com.vallezo.auvergnetrip;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
