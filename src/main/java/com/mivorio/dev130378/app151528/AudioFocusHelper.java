/*
 * Wraps AudioManager focus requests and turns the system's focus-change callbacks into
 * FocusListener calls. The same object is passed to AudioManager as the change listener, so
 * abandonFocus() drops the focus taken by requestFocus(). Two request styles exist: the
 * stream-based call on STREAM_MUSIC, and an AudioFocusRequest pair where a request is abandoned
 * with the same object.
 */
package com.mivorio.dev130378.app151528;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Makes the appropriate calls to the Android audio system to request and abandon audio focus. Receives callbacks (implementing
 * {@link android.media.AudioManager.OnAudioFocusChangeListener} when focus changes. We then notify our
 * receiver.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    FocusListener listener;

    public AudioFocusHelper(Context context, FocusListener listener) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    public boolean requestFocus(int durationHint) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    public boolean requestFocusWithRequest(AudioFocusRequest request) {
        if (request == null)
            return false;

        int result = audioManager.requestAudioFocus(request);
        // A delayed grant counts as success, although focus is not held yet; the gain arrives
        // later through onAudioFocusChange().
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
    }

    public boolean abandonFocusRequest(AudioFocusRequest request) {
        if (request == null)
            return false;

        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(request);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no listener, focus changes are dropped.
        if (listener == null)
            return;

        // A duckable loss reports canDuck = true, while transient and permanent losses both report
        // false. Any other code is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onFocusLost(false);
                break;
        }
    }
}
