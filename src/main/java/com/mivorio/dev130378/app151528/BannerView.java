/*
 * Contract for a banner that can be hidden and can report whether it is visible.
 */
package com.mivorio.dev130378.app151528;

public interface BannerView {
    void hide();
    boolean isVisible();
}
