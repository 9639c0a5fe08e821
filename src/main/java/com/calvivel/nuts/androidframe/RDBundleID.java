/*
 * Holds one package-visible, mutable static bundle identifier string for other classes to read.
 */
package com.calvivel.nuts.androidframe;

class RDBundleID {
    public static String bundleId = "com.calvivel.RealDash.AmpereEV";
}
