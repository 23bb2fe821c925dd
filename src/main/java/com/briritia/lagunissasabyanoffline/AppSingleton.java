package com.briritia.lagunissasabyanoffline;

/**
 * The app-wide instance, created lazily through its Holder (AndromoApplication creates it at
 * start-up).
 */
public final class AppSingleton {

    private AppSingleton() {
    }

    public static final class Holder {
        public static final AppSingleton INSTANCE = new AppSingleton();
    }
}
