package it.seltator.slitheringsnakes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
