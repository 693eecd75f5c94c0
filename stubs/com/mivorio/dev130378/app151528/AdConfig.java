package com.mivorio.dev130378.app151528;

import android.content.Context;

/**
 * Stand-in for the ad service's settings: where ads go, and no banner hides itself.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public static final class AdPlacement {
        public static final int DEFAULT = 0;
        public static final int BANNER = 1;
        public static final int CONTENT = 2;
    }

    public static final class BannerPosition {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
    }

    public static final class AutoHide {
        public static boolean isEnabled(Context context) {
            return false;
        }
    }
}
