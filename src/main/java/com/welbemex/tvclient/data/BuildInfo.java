/*
 * Holds the client version string; the private constructor limits instances to INSTANCE.
 */
package com.welbemex.tvclient.data;

public final class BuildInfo {

    /** Kode versi TV client. */
    public static final String VERSION = "3.3.0";
    public static final BuildInfo INSTANCE = new BuildInfo();

    private BuildInfo() {}
}
