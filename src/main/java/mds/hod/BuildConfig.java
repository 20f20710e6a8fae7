package mds.hod;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
