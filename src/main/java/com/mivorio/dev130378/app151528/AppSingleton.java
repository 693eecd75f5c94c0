package com.mivorio.dev130378.app151528;

/**
 * Singleton class with its instance held by an inner class.
 */
public final class AppSingleton {
    private AppSingleton() { }

    /**
     * The JVM initializes Holder lazily and only once, so INSTANCE is built on first use of
     * Holder.
     */
    private static final class Holder {
        public static final AppSingleton INSTANCE = new AppSingleton();
    }
}
