/*
 * Mirrors the generated build flag as the app's debug switch.
 */
package it.rawfish.virtualphone;

public class Config {

    public static final boolean DEBUG = BuildConfig.DEBUG;
}
