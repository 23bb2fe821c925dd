package com.briritia.lagunissasabyanoffline;

/**
 * The app's manager instance, created lazily through its Holder (AndromoApplication creates it at
 * start-up).
 */
public final class AppManager {

    private AppManager() {
    }

    public static final class Holder {
        public static final AppManager INSTANCE = new AppManager();
    }
}
