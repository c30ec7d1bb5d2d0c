package it.galsatia.RBLibs;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
