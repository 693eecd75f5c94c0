package com.mivorio.dev130378.app151528;

/**
 * Listens to a banner.
 */
public interface BannerListener {
}
