package net.fenrerel.kdc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
