package com.calvivel.nuts.androidframe;

/**
 * Values shared by the whole frame.
 */
public abstract class Global {
    /**
     * Name of the native engine library that NutsAndroidActivity loads.
     */
    public static final String app_name = "nuts";
}
