package com.mivorio.dev130378.app151528;

/**
 * Stand-in for the ad service's layouts: the one empty layout.
 */
public final class AdLayouts {
    public static final int EMPTY = R.layout.ad_empty;

    private AdLayouts() {
    }
}
