/*
 * Holds the library version string, a constant that getVersion returns unchanged.
 */
package com.adobe.primetime.va;

public class Version {
    private static final String VERSION = "2.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
