package com.drarivio.lschamber;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
