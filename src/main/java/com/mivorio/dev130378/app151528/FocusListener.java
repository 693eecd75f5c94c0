package com.mivorio.dev130378.app151528;

/**
 * A simple listener interface for receiving audio focus change notifications.
 */
public interface FocusListener {
    /**
     * canDuck true means playback may continue at reduced volume.
     */
    void onFocusLost(boolean canDuck);
    void onFocusGained();
}
