package com.briritia.lagunissasabyanoffline;

/**
 * Start-up step called by AndromoApplication.onCreate. This app has no start-up work beyond what
 * AndromoApplication itself does, so it does nothing.
 */
public final class AppStartup {

    private AppStartup() {
    }

    public static void init() {
    }
}
