package de.evvenex.apps.go;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
