/*
 * Drives a playlist screen for radio and audio tracks: it builds or loads the track list, shows it
 * in a RecyclerView, and sends play, pause, stop, next and previous to a bound AudioService by
 * starting that service with action intents. State flows back through local broadcasts:
 * AudioServiceReceiver updates the title, time text, seek bar and play/pause buttons, and
 * PlaylistManagerReceiver swaps in a playlist that Radio135148_PlaylistManager has loaded or
 * expanded, then hands it to the service. The fields playlist and audioService are the shared hub,
 * and most UI paths first call isServicePlayingPlaylist so that a service busy with another
 * playlist does not drive this screen. onStart binds the service and registers the receivers;
 * onStop unbinds and unregisters them, so broadcasts only reach this screen between those two
 * calls. Context-menu items lead to a track info dialog, ringtone assignment after permission
 * checks, sharing, and cache download, delete and cancel requests.
 */
package com.mivorio.dev130378.app151528;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio135148
extends MivorioActivity
implements
View.OnClickListener,
PlaylistAdapter.ContextMenuListener,
PlaylistAdapter.ItemClickListener
{
    /**
     * Background task that reconciles each playlist item's cache entry with the files on disk and,
     * when the playback service is bound, with the service's play state. doInBackground returns a
     * Boolean that is true when any entry was rewritten, and onPostExecute uses it to decide
     * whether the list must be redrawn. Cancelling it with cancel(true), as onStop does through
     * cacheTask, stops the item loop at the next iteration and suppresses the redraw.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        /**
         * Owning activity whose playlist and services are read from the background thread; it must
         * be assigned before execute, because doInBackground dereferences it on its first
         * statement and a null value throws there.
         */
        Radio135148 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes the task result; stays false unless some cache entry is rewritten by one of
            // the two loops below.
            boolean flag = false;
            Playlist playlist = radio.playlist;
            // Without a playlist or a bound cache service no entry is checked, and the task
            // reports no change.
            if(playlist != null && radio.audioCacheService != null)
            {
                // When the cache is not available the file-existence tests below all fail, so
                // every entry marked cached loses its flag and every DOWNLOADED entry is reset to
                // NONE.
                boolean flag2 = NetworkState.isCacheAvailable();
                // Only gates the start of queued downloads, which happens solely in the branch
                // where the audio service is bound.
                boolean flag3 = NetworkState.isDownloadAllowed();
                // With a bound audio service the loop also syncs PLAYING, STREAMING, PAUSED and
                // STOPPED states; without one, the second loop below only reconciles flags with
                // files on disk.
                if(radio.audioService != null)
                {
                    // True when the service holds the same playlist as this screen; only then can
                    // a row be the service's current track.
                    boolean flag1 = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem audioitem;
                    int l3;
                    boolean flag4;
                    // The empty item stands in for "no current track"; whatever flag5 it yields
                    // never decides anything, because every test of flag5 is combined with flag1,
                    // which is false in that case.
                    if(flag1)
                        audioitem = radio.audioService.getCurrentItem();
                    else
                        audioitem = AudioItem.empty();
                    l3 = radio.playlist.size();
                    flag4 = false;
                    // isCancelled is checked on each pass so a cancel from onStop ends the scan
                    // early instead of walking the whole list.
                    for(int i4 = 0; i4 < l3 && !isCancelled(); i4++)
                    {
                        AudioItem audioitem2 = radio.playlist.getItem(i4);
                        // Null slots in the playlist are skipped entirely, including the
                        // current-track status update further down.
                        if(audioitem2 == null)
                            continue;
                        String s2 = audioitem2.url;
                        boolean flag5 = audioitem2.isSameAs(audioitem);
                        // Items without a cache entry skip reconciliation but can still receive a
                        // playback status below if they are the service's current track.
                        if(radio.audioCacheService.hasCacheEntry(s2))
                        {
                            CacheItem cacheitem = radio.audioCacheService.getCacheItem(s2);
                            if(cacheitem.cached)
                            {
                                boolean flag6;
                                // The file counts as present only when the cache is available, the
                                // entry names a non-empty file name, and that name resolved
                                // through getCachePath exists; for example a cached entry whose
                                // file "a.mp3" was deleted clears its flag and marks the list as
                                // changed.
                                if(flag2 && radio.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(cacheitem.fileName))).exists())
                                    flag6 = true;
                                else
                                    flag6 = false;
                                if(!flag6)
                                {
                                    radio.audioCacheService.setItemFlag(s2, false);
                                    flag4 = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An entry not flagged as cached but in state DOWNLOADED gets its
                                // flag set again if the file exists, or its state reset to NONE if
                                // not; both outcomes count as a change.
                                boolean flag7;
                                if(flag2 && radio.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(cacheitem.fileName))).exists())
                                    flag7 = true;
                                else
                                    flag7 = false;
                                if(flag7)
                                {
                                    radio.audioCacheService.setItemFlag(s2, true);
                                } else
                                {
                                    radio.audioCacheService.setItemStatus(s2, CacheItem.CacheState.NONE);
                                }
                                flag4 = true;
                            }
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // A QUEUED entry starts downloading only when downloads are allowed
                            // and the item is downloadable and not a live stream; live streams
                            // stay queued.
                            if(flag3 && cachestate == CacheItem.CacheState.QUEUED)
                            {
                                if(audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
                                    radio.audioCacheService.download(audioitem2.url);
                            } else
                            if(cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                if(!flag1 || !flag5)
                                {
                                    // An entry still in PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED,
                                    // clearing a state left over from an earlier track.
                                    radio.audioCacheService.setItemStatus(s2, CacheItem.CacheState.STOPPED);
                                    flag4 = true;
                                }
                        }
                        // From here on only the service's current track, and only when the service
                        // holds this playlist, gets its status rewritten.
                        if(!flag1 || !flag5)
                            continue;
                        // Maps the service state onto the entry: playing and streaming gives
                        // STREAMING, playing otherwise gives PLAYING, paused gives PAUSED; a
                        // stopped service leaves the status untouched. Each write counts as a
                        // change even if the status was already the same, so a run during playback
                        // always triggers a redraw.
                        if(radio.audioService.isPlaying())
                        {
                            AudioCacheService audiocacheservice2;
                            CacheItem.CacheState cachestate2;
                            if(radio.audioService.isStreaming())
                            {
                                audiocacheservice2 = radio.audioCacheService;
                                cachestate2 = CacheItem.CacheState.STREAMING;
                            } else
                            {
                                audiocacheservice2 = radio.audioCacheService;
                                cachestate2 = CacheItem.CacheState.PLAYING;
                            }
                            audiocacheservice2.setItemStatus(s2, cachestate2);
                            flag4 = true;
                        } else
                        if(radio.audioService.isPaused())
                        {
                            AudioCacheService audiocacheservice1 = radio.audioCacheService;
                            CacheItem.CacheState cachestate1 = CacheItem.CacheState.PAUSED;
                            audiocacheservice1.setItemStatus(s2, cachestate1);
                            flag4 = true;
                        }
                    }

                    flag = flag4;
                } else
                {
                    // Service not bound: the same flag-versus-file reconciliation runs, but queued
                    // downloads are not started and no playback status is written.
                    int i3 = radio.playlist.size();
                    boolean flag11 = false;
                    for(int j3 = 0; j3 < i3 && !isCancelled(); j3++)
                    {
                        AudioItem audioitem1 = radio.playlist.getItem(j3);
                        if(audioitem1 != null)
                        {
                            String s1 = audioitem1.url;
                            if(radio.audioCacheService.hasCacheEntry(s1))
                            {
                                CacheItem cacheitem1 = radio.audioCacheService.getCacheItem(s1);
                                if(cacheitem1.cached)
                                {
                                    boolean flag12;
                                    if(flag2 && radio.audioCacheService != null && cacheitem1.fileName != null && cacheitem1.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(cacheitem1.fileName))).exists())
                                        flag12 = true;
                                    else
                                        flag12 = false;
                                    if(!flag12)
                                    {
                                        radio.audioCacheService.setItemFlag(s1, false);
                                        flag11 = true;
                                    }
                                } else
                                if(cacheitem1.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean flag13;
                                    if(flag2 && radio.audioCacheService != null && cacheitem1.fileName != null && cacheitem1.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(cacheitem1.fileName))).exists())
                                        flag13 = true;
                                    else
                                        flag13 = false;
                                    if(flag13)
                                    {
                                        radio.audioCacheService.setItemFlag(s1, true);
                                    } else
                                    {
                                        radio.audioCacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
                                    }
                                    flag11 = true;
                                }
                            }
                        }
                    }

                    flag = flag11;
                }
            } else
            {
                // With no cache service bound nothing is read or written here and the task returns
                // false.
                if(radio.playlist != null)
                {
                    AudioCacheService audiocacheservice = radio.audioCacheService;
                }
            }
            // Boxed so onPostExecute can read it back from the generic Object result.
            return new Boolean(flag);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean)obj;
            // Redraws only when the task was not cancelled, something changed and the list view
            // exists; notifyDataSetChanged rebinds every visible row rather than just the
            // rewritten ones.
            if(!isCancelled() && changed.booleanValue() && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
            super();
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
            super();
        }
    }

    /**
     * Receives the playlist manager's broadcasts for loaded, not-loaded, expanded, saved and error
     * results; it is registered in onStart and unregistered in onStop, so results that arrive
     * while the screen is stopped are not seen here.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // A loaded playlist replaces this screen's playlist, keeps the user's repeat and
            // shuffle choices, is saved back, and is handed to the service when the service is
            // free or already on this playlist.
            if("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                boolean flag1;
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or one matching this screen's, so a service playing some other
                // playlist is left alone.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    flag1 = true;
                else
                    flag1 = false;
                // The modes are read before the swap because getRepeatMode returns the current
                // playlist's mode; reading it afterwards would return whatever mode the loaded
                // file carried.
                Playlist.RepeatMode repeatmode4 = getRepeatMode();
                Playlist.ShuffleMode shufflemode2 = getPlaylistMode();
                // The manager exposes its result through a static current playlist; a null result
                // leaves the screen unchanged.
                Playlist playlist3 = Radio135148_PlaylistManager.getCurrentPlaylist();
                if(playlist3 != null)
                {
                    playlist = playlist3;
                    // Repeat keeps the old playlist's mode, or the stored REPEAT_MODE on a first load.
                    playlist.repeatMode = repeatmode4;
                    playlist.shuffleMode = shufflemode2;
                    // Carries the service's current track and play state into the new playlist
                    // object before the adapter and the service see it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Only this branch saves explicitly; expansion requests already ask the
                    // manager to save after expanding.
                    savePlaylist();
                    if(flag1)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes title, time and buttons; if the service is paused on this
                    // playlist, the blinking of the time text is restarted because a fresh
                    // playlist object would otherwise show a steady time.
                    updatePlaybackUi();
                    if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null)
                        blinkHelper.start();
                }
            } else
            if("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                // A failed or missing load falls back to rebuilding the playlist from the resource
                // arrays through expandPlaylist.
                expandPlaylist();
            } else
            if("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                // Same swap as for a loaded playlist, minus the save, followed by stopping the
                // refresh spinner that expandPlaylist started.
                boolean flag = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    flag = true;
                Playlist.RepeatMode repeatmode3 = getRepeatMode();
                Playlist.ShuffleMode shufflemode1 = getPlaylistMode();
                Playlist playlist2 = Radio135148_PlaylistManager.getCurrentPlaylist();
                if(playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatmode3;
                    playlist.shuffleMode = shufflemode1;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no playlist, so the spinner does not keep turning
                // after an empty expansion result.
                stopRefreshAnimation();
            } else
            if(!"com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.broadcast.ERROR".equals(s))
            {
                // The status extra must be the name of a PlaylistStatus constant, since valueOf
                // throws on an unknown name; of the error kinds handled, only an expansion error
                // has a visible effect, which is stopping the spinner.
                String error_string = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if(error_string != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(error_string);
                    switch(playliststatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

        // Hands the new playlist to the service, carrying over the track that is currently playing
        void syncServicePlaylist(Playlist playlist1)
        {
            // Nothing happens without a bound service or a playlist to hand over.
            if(audioService != null && playlist1 != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service has no playlist yet, no track or state is carried and the new
                // playlist is handed over as is.
                if(servicePlaylist != null)
                {
                    // The very same object needs no index work, but still gets the service's play
                    // state copied below.
                    if(servicePlaylist != playlist1)
                    {
                        // A service playlist that is not the same list as the new one is left
                        // untouched and the new one is not handed to the service.
                        if(!servicePlaylist.isSameAs(playlist1))
                            return;
                        // The service playlist's own index is kept when it still points at the
                        // item the service is playing; otherwise the playing item is looked up in
                        // the new playlist, first as an item and then by URL. Example: the service
                        // playlist says index 4 but the service is playing an item found at
                        // position 2 of the new list, so index becomes 2.
                        int index = servicePlaylist.getCurrentIndex();
                        if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem audioitem = audioService.getCurrentItem();
                            if(audioitem != null)
                            {
                                index = playlist1.indexOf(audioitem);
                                if(index == -1)
                                    index = playlist1.indexOfUrl(audioitem.url);
                            } else
                            {
                                index = -1;
                            }
                        }
                        // An index of -1 or one outside the new list leaves the new playlist's own
                        // current index unchanged.
                        if(playlist1.isValidIndex(index))
                            playlist1.setCurrentIndex(index);
                    }
                    // Copying the service state lets the adapter draw the current row as playing,
                    // paused or stopped right away.
                    playlist1.playerState = audioService.getState();
                }
                // Reached for a null service playlist, for the identical object and for a matching
                // list, but not for a different list, which returned above.
                audioService.setPlaylist(playlist1);
                audioService.playerType = 3;
            }
        }

        public PlaylistManagerReceiver()
        {
            super();
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(s))
                "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(s);
        }

        public SetRingtoneReceiver()
        {
            super();
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the title, time text, seek bar, play and pause buttons
     * and list rows of this screen.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Every broadcast is ignored while the service is on another playlist, so playback
            // started elsewhere does not rewrite this screen's controls.
            if(!isServicePlayingPlaylist())
                return;
            if("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(s))
            {
                // The extra must hold the name of a PlaybackState constant; Enum.valueOf throws on
                // a null or unknown name.
                String playerstate_string = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(playerstate_string))
                {
                // Preparing shows the pause button, takes the title from the service, stops the
                // time blinking and resets the seek bar and time text to zero.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updateControls(true);
                    if(blinkHelper != null && timeCurrentView != null)
                    {
                        blinkHelper.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                case Stopped:
                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    if(seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updateControls(false);
                    if(blinkHelper != null && timeCurrentView != null)
                    {
                        blinkHelper.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared on stop unless it already shows the no_track text, so
                    // that message survives a stop.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // updatePlaybackUi restarts the once-a-second progressUpdater; the blink is
                // stopped and the time left visible.
                case Playing:
                    updatePlaybackUi();
                    updateControls(true);
                    if(blinkHelper != null && timeCurrentView != null)
                    {
                        blinkHelper.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                // While paused the play button is shown and blinkHelper toggles the time text on
                // each of its ticks.
                case Paused:
                    updateControls(false);
                    if(blinkHelper != null)
                        blinkHelper.start();
                    break;

                default:
                    break;
                }
                // After any state change every row is redrawn so the current row's indicator
                // follows the service; recyclerView is set in onCreate and is not cleared later.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(s))
            {
                if(seekBar != null)
                {
                    // The position is used both as seek bar progress and as TimeFormatter input,
                    // so the bar's scale and the formatter must agree; without a seek bar only the
                    // time text changes.
                    int k = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(k);
                    setTimeText(TimeFormatter.format(k));
                } else
                {
                    int j = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(j));
                }
            } else
            if("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String s2 = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                String playertitle;
                // An empty text shows the no_track string; a real text is blanked while the
                // service is stopped and the title is not no_track, so a stopped player shows no
                // stale track name.
                if(s2 == null || s2.length() == 0)
                {
                    playertitle = getString(R.string.no_track);
                } else
                {
                    playertitle = s2;
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        playertitle = "";
                }
                setTrackTitle(playertitle);
            } else
            if(!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(s)
                    && "com.mivorio.dev130378.app151528.broadcast.ERROR".equals(s))
            {
                // Only ERROR has an effect among the remaining actions: its message, when present,
                // replaces the track title.
                String error_string = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if(error_string != null)
                    setTrackTitle(error_string);
            }
        }

        public AudioServiceReceiver()
        {
            super();
        }
    }


    /**
     * Fields get their starting values here; -1 marks "none" for the pending permission request,
     * rotation, auto-play track and accent colour, and onCreate replaces the accent colour with a
     * default.
     */
    public Radio135148()
    {
        accentColor = -1;
        pendingRequestCode = -1;
        pendingRequestMode = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        themeColor = -536870913;
        themeColorDark = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        showShare = true;
        timeBlinkVisible = false;
        // Handler() binds to the looper of the constructing thread, so runnables posted through it
        // from background listeners run on the main thread.
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        // Stores the bound service, refreshes the controls, reconciles the two playlists and then
        // runs any pending auto-play request exactly once.
        playbackConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder is cast to ServiceBinder and its reference resolved; if get() yields
                // null, the later null checks on audioService skip all service work.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null)
                    blinkHelper.start();
                // If the service already holds the same non-empty list, this screen adopts the
                // service's object so both share index and state; if the service has no or an
                // empty list, it gets this screen's. A service holding a different non-empty list
                // is not changed.
                if(playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    if(playlist1 != null && playlist1.size() != 0)
                    {
                        if(playlist.isSameAs(playlist1))
                        {
                            playlist = playlist1;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(playlistadapter != null)
                                playlistadapter.setPlaylist(playlist1);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A track requested by the launching intent wins over autoPlayFirst; both are
                    // cleared so the play happens only on the first connection.
                    if(autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                        return;
                    }
                    if(autoPlayFirst)
                    {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        };
        // Stores the cache service and prepares it by selecting "audio_cache.dat" and then merging
        // "Radio135148_cache.dat" into it, in that order.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio135148_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                // Losing the cache service also drops trackInfoTask.
                trackInfoTask = null;
            }
        };
        // Each tick applies the current timeBlinkVisible value and then flips it; starting from
        // false the text goes INVISIBLE, next tick VISIBLE, and so on, until blinkHelper.stop is
        // called and the callers force it VISIBLE.
        blinkHelper = new PeriodicRunner(new Runnable() {

            @Override
            public final void run()
            {
                if(timeCurrentView != null)
                {
                    TextView textview;
                    int i;
                    if(timeBlinkVisible)
                    {
                        textview = timeCurrentView;
                        i = View.VISIBLE;
                    } else
                    {
                        textview = timeCurrentView;
                        i = View.INVISIBLE;
                    }
                    textview.setVisibility(i);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }

        });
        // Reads the service position, shows it on the seek bar and time text, and reposts itself
        // after 1000 ms while the service is playing; once playback stops it stops rescheduling
        // itself. A position of -1 shows "0:00".
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if(audioService == null)
                    return;
                if(seekBar != null)
                {
                    int j = audioService.getPosition();
                    if(j != -1)
                    {
                        seekBar.setProgress(j);
                        setTimeText(TimeFormatter.format(j));
                    } else
                    {
                        seekBar.setProgress(j);
                        setTimeText("0:00");
                    }
                    // Reposting on the same view it updates keeps one chain alive;
                    // updatePlaybackUi removes earlier posts before starting a new one.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar only the time text is updated and the chain is posted on
                // timeCurrentView.
                int i = audioService.getPosition();
                if(i != -1)
                    setTimeText(TimeFormatter.format(i));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }

        };
    }

    /**
     * Builds the share text, for example title "Song", artist "A", no album and year "1999" gives
     * "Song (A, 1999)"; a web URL is appended after a space, an empty title falls back to the URI,
     * and a non-empty result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String s1 = audioitem.title;
            if(s1 != null && s1.length() > 0)
            {
                String s3 = audioitem.artist;
                String s4 = audioitem.album;
                String s5 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if(s3 != null && s3.length() > 0)
                    flag = true;
                else
                    flag = false;
                if(s4 != null && s4.length() > 0)
                    flag1 = true;
                else
                    flag1 = false;
                if(s5 != null && s5.length() > 0)
                    flag2 = true;
                else
                    flag2 = false;
                // With only an album the result is "Song (B)", with only a year "Song (1999)", and
                // with artist, album and year "Song (A, B, 1999)"; the parentheses are left out
                // when all three are empty.
                if(flag || flag1 || flag2)
                {
                    s1 = s1 + " (";
                    if(flag)
                    {
                        s1 = s1 + s3;
                        if(flag1)
                            s1 = s1 + ", " + s4;
                        if(flag2)
                            s1 = (new StringBuilder()).append(s1).append(", ").append(s5).toString();
                    } else
                    if(flag1)
                    {
                        s1 = s1 + s4;
                        if(flag2)
                            s1 = (new StringBuilder()).append(s1).append(", ").append(s5).toString();
                    } else
                    if(flag2)
                    {
                        s1 = (new StringBuilder()).append(s1).append(s5).toString();
                    }
                    s1 = s1 + ")";
                }
                // A URL is appended only for items whose showsUrl is true, giving for example
                // "Song (A) http-url".
                if(audioitem.showsUrl())
                {
                    if(s1.length() > 0)
                        s1 = s1 + " ";
                    s1 = s1 + audioitem.url;
                }
                s = s1;
            } else
            if(audioitem.url != null && audioitem.url.length() > 0)
                s = audioitem.url;
        }
        return s.length() > 0 ? getString(R.string.listening_to, new Object[] {
            s
        }) : "";
    }

    private boolean canWriteSettings()
    {
        // Below API 23 the write-settings permission is granted at install time, so no runtime
        // check is needed.
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private void expandPlaylist()
    {
        // Rebuilds the playlist from the resource arrays in the playlist manager service; the
        // result comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio135148_PlaylistManager.class);
        // The expander builds a playlist with folder, source, shuffle mode and id but no resource
        // arrays; the arrays travel in the intent instead.
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.folder = "Radio135148/radio_playlist_151528_130378_135148";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        // Repeat is set to OFF here, but the receiver overwrites it with getRepeatMode when the
        // expanded list arrives.
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.id = getClass().getName();
        // The manager's static current playlist is set before the intent is sent, so it is already
        // in place when the manager handles EXPAND.
        Radio135148_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio135148_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio135148_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio135148_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio135148_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio135148_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, which is why the EXPANDED
        // branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner on the refresh action, or defers it until the options menu exists.
        startRefreshAnimation();
    }

    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.action.LOAD", null, this, Radio135148_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio135148_playlist.json");
        // The age limit l in milliseconds goes to the manager with the file name; a refused or
        // failed load comes back as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    private void playTrackAt(int i)
    {
        // The index is set on the playlist first, so the service receives a playlist already
        // pointing at the chosen track.
        if(playlist != null)
            playlist.setCurrentIndex(i);
        // The item is taken from the adapter, not the playlist; without an adapter or a bound
        // service nothing is played.
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if(playlistadapter != null)
            audioitem = (AudioItem)playlistadapter.getItem(i);
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action string comes from the service itself and the TRACK_INDEX extra names
            // the row to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi re-read the
            // now-playing text from the service.
            trackTitleView = null;
            // If the service is not bound yet, binding with flag 1 (BIND_AUTO_CREATE) leads to
            // onServiceConnected, which refreshes the UI; otherwise the UI is refreshed at once.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, 1);
            } else
            {
                updatePlaybackUi();
            }
        }
    }

    private void requestRingtoneAccess(int i, int j)
    {
        // The request code picks the sound type (1 ringtone, 2 notification, 3 alarm) and the mode
        // is the track index; both are kept in fields so they survive the permission round trip
        // and are saved in onSaveInstanceState.
        pendingRequestCode = i;
        pendingRequestMode = j;
        // A result other than 0 (PERMISSION_GRANTED) means storage write access must be requested
        // first, either after a rationale dialog or directly.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // The dialog's OK button (-1) requests the permission with the stored code; its
                // cancel button (-2), any other button or dismissing the dialog drops the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int l)
                    {
                        switch(l)
                        {
                        case -2:
                            pendingRequestCode = -1;
                            pendingRequestMode = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Radio135148.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestMode = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestMode = -1;
                    }

                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under request code i, which maps it
            // to a sound type.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
            return;
        }
        // Permission is already held: codes 1, 2 and 3 map to types 1, 2 and 4, the only values
        // getRingtoneTypeName accepts, naming ringtone, notification sound and alarm sound.
        switch(i)
        {
        case 1:
            setRingtone(j, 1);
            break;

        case 2:
            setRingtone(j, 2);
            break;

        case 3:
            setRingtone(j, 4);
            break;

        default:
            break;
        }
        // The pending values are cleared here because no permission callback will follow on this
        // path.
        pendingRequestCode = -1;
        pendingRequestMode = -1;
    }

    private void savePlaylist()
    {
        // The playlist travels through the manager's static current playlist, set just before the
        // SAVE intent is sent.
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.action.SAVE", null, this, Radio135148_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio135148_playlist.json");
        Radio135148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            // Stores the first fully visible row so refreshPlaylistAdapter can scroll back to it;
            // -1, meaning no row is fully visible, is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1)
                i = 0;
            // getPreferences(0) is a file private to this activity, separate from the named file
            // getPrefs returns for shuffle and repeat modes.
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
                    if(playlist != null)
                    {
                        // The play state is stored by enum name, so playerState must not be null
                        // at this point.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s)
    {
        // The mode is applied to this screen's playlist and to the service's, which may be the
        // same object after onServiceConnected adopted it.
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist playlist1 = null;
        if(audioService != null)
            playlist1 = audioService.getPlaylist();
        if(playlist1 != null)
            playlist1.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // Stored by enum name; getPlaylistMode reads it back with valueOf and gives it
                // priority over any playlist's own mode.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        // Menu items pass null and so change the mode silently; the shuffle indicator passes a
        // message to show.
        if(s != null && s.length() > 0)
            showToast(s);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        // The service gets the mode through its setter, this screen's playlist directly;
        // REPEAT_MODE is written for getRepeatMode, which reads it only when no playlist exists.
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    private void setRingtone(int i, int j)
    {
        // Checks run in order, each showing a toast and stopping: external storage mounted, a
        // playlist present, a valid index with an item, not a live stream, and for the ringtone
        // type a phone-capable device.
        if(!"mounted".equals(Environment.getExternalStorageState()))
        {
            // getRingtoneTypeName throws for any type other than 1, 2 or 4; the callers here pass
            // only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(j)
            }), 1).show();
            return;
        }
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioitem = null;
        // An invalid index leaves the item null and ends in the could-not-get-item toast rather
        // than an exception.
        if(playlist.isValidIndex(i))
            audioitem = playlist.getItem(i);
        if(audioitem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioitem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                getRingtoneTypeName(j)
            }), 1).show();
            return;
        }
        // isCellular is false only when the device reports no phone type, and only type 1
        // (ringtone) is refused then.
        if(!isCellular() && j == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist folder and the type, and reports back
        // with RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", audioitem);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", j);
        startService(intent);
    }

    private void setTimeText(String s)
    {
        // The view is looked up lazily, so calls before the controls are inflated, or when the
        // layout lacks the view, change nothing.
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    private void setTrackTitle(String s)
    {
        // statusText is stored even when the view is missing; it is saved in onSaveInstanceState
        // and compared with the no_track string by the broadcast receiver.
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * One click listener serves both buttons, so it must branch on the button value: -1 for OK, -2
     * for cancel.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Clears the finished fetch so a later cancel of the progress dialog has nothing to
        // cancel.
        currentTask = null;
        pendingItem = null;
        // Posted through the main-thread handler because the metadata listeners can call in from a
        // background task; without a handler the dialog is not shown.
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // Removing dialog 3 also discards it, so the next showDialog(3) builds a new
                    // progress dialog and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    String s;
                    // Only non-null metadata other than the shared empty() instance counts as
                    // stream details; the empty instance falls to the title-only branch.
                    if(metadata != null && metadata != StreamMetadata.empty())
                    {
                        String s1 = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // breaks and the song; for example "Station" and "Tune" give "Station", a
                        // blank line, then "Tune".
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + s1 + s1 + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A nonzero status selects the online text; then follow current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        s = (new StringBuilder()).append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1).append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        })).append(s1).append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(metadata.peakListeners)
                        })).append(s1).append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(metadata.maxListeners)
                        })).append(s1).append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(metadata.bitrate)
                        })).toString();
                    } else
                    {
                        trackInfoTitle = item.title;
                        s = "";
                    }
                    trackInfoShoutcast = s;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description opens scrolled to the top; onSaveInstanceState later
                    // replaces this with the live scroll position.
                    trackInfoScrollY = 0;
                    // showingTrackInfo makes onPrepareDialog fill the dialog and is saved so a
                    // recreated activity knows the dialog was open.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The diagnostic label depends only on whether the item URL differs from
                    // lastBadHtml, as isNewTrackInfo decides.
                    String s3 = "Invalid 7.html";
                    if(isNewTrackInfo(item.url))
                        s3 = "Valid 7.html";
                    Analytics.trackDiagnostic("Radio", "Show Track Info", s3);
                }

            });
    }

    private void showToast(String s)
    {
        // Null or empty messages are ignored.
        if(s != null && s.length() > 0)
        {
            // One Toast instance is reused, so a new message replaces the one on screen instead of
            // queuing behind it.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Until onCreateOptionsMenu has found the refresh item, the request is remembered in
        // progressPending and replayed when the menu is built.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Clearing progressPending keeps a later menu build from restarting a spinner that was
        // already stopped.
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    private void updateControls(boolean flag)
    {
        boolean flag1;
        // The pause button shows only when the caller says playing and the service is on this
        // playlist; in every other case the play button shows. With both buttons present exactly
        // one is VISIBLE (0) and the other GONE (8).
        if(flag && isServicePlayingPlaylist())
            flag1 = true;
        else
            flag1 = false;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            ImageButton imagebutton = playButton;
            int i;
            if(flag1)
                i = 8;
            else
                i = 0;
            imagebutton.setVisibility(i);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            ImageButton imagebutton1 = pauseButton;
            int j;
            if(flag1)
                j = 0;
            else
                j = 8;
            imagebutton1.setVisibility(j);
        }
    }

    private void updatePlaybackUi()
    {
        // Does nothing while the service is missing or on another playlist, so stale service state
        // never reaches this screen.
        if(audioService != null && isServicePlayingPlaylist())
        {
            if(audioService.hasTrack())
            {
                // The title is only refreshed while trackTitleView is null, which is the case
                // after onStop or playTrackAt cleared it; otherwise the broadcasts keep it
                // current.
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                // -1 stands for no position and is shown as "0:00".
                int i = audioService.getPosition();
                String s;
                if(i != -1)
                    s = TimeFormatter.format(i);
                else
                    s = "0:00";
                setTimeText(s);
                if(audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing pending posts first keeps only one progressUpdater chain running
                    // when this method is called repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            // The button choice follows the service's playing flag, not the broadcast state.
            updateControls(audioService.isPlaying());
        }
    }

    private boolean isServicePlayingPlaylist()
    {
        // True only when both exist and the playlists compare as the same list by isSameAs; a
        // different object holding the same list also counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio135148_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private static String getEventName()
    {
        // Always yields "radio_event".
        return (new StringBuilder()).append("Radio".toLowerCase()).append("_event").toString();
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPrefs();
        // A stored PLAYLIST_MODE wins; its name must match a ShuffleMode constant, since valueOf
        // throws on anything else.
        String s = sharedpreferences != null ? sharedpreferences.getString("PLAYLIST_MODE", null) : null;
        if(s != null)
            shufflemode = Playlist.ShuffleMode.valueOf(s);
        // Only reached when nothing is stored: the local playlist's mode, then the service's, then
        // SEQUENTIAL.
        if(shufflemode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Unlike the shuffle mode, the current playlist's repeat mode wins over the stored value;
        // REPEAT_MODE, defaulting to OFF, is used only when there is no playlist.
        if(playlist != null)
            return playlist.repeatMode;
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file shared by the shuffle and repeat settings, distinct from the
        // activity-private file used for list position.
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", 0);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.hasTheme(this, "material");
    }

    private String getRingtoneTypeName(int i)
    {
        int j;
        // Accepts the type values 1, 2 and 4 only and throws IllegalArgumentException for anything
        // else.
        switch(i)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

        case 1:
            j = R.string.ringtone;
            break;

        case 2:
            j = R.string.notification_sound;
            break;

        case 4:
            j = R.string.alarm_sound;
            break;
        }
        return getString(j);
    }

    private boolean isCellular()
    {
        boolean flag;
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // A missing telephony manager is treated as a phone; otherwise any phone type other than 0
        // (PHONE_TYPE_NONE) counts.
        if(telephonymanager == null)
            flag = true;
        else
        if(telephonymanager.getPhoneType() != 0)
            flag = true;
        else
            flag = false;
        return flag;
    }

    private boolean isNewTrackInfo(String s)
    {
        boolean flag;
        // A null URL is never new; any other URL is new unless it equals lastBadHtml, which is
        // restored from the saved state.
        if(s != null && !s.equals(lastBadHtml))
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public final void onItemClick(int i)
    {
        // Negative positions are ignored.
        if(i < 0)
            return;
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio135148");
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // 50 is the request code showWriteSettingsRationale uses for the system write-settings
        // screen; on return the check is repeated.
        if(i == 50)
        {
            if(canWriteSettings())
            {
                // With the permission now granted, a pending request continues into
                // requestRingtoneAccess, which may still ask for storage permission.
                if(pendingRequestCode != -1 && pendingRequestMode != -1)
                    requestRingtoneAccess(pendingRequestCode, pendingRequestMode);
            } else
            {
                // Permission still missing: the pending request is dropped.
                pendingRequestCode = -1;
                pendingRequestMode = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int i = view.getId();
            if(i == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent1 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int k;
                    // Play resumes the playlist's current track, or index 0 without a playlist,
                    // and hands the playlist to the service first.
                    if(playlist != null)
                        k = playlist.getCurrentIndex();
                    else
                        k = 0;
                    intent1.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", k);
                    intent1.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    startService(intent1);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio135148");
                }
            } else
            if(i == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(i == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
            } else
            if(i == R.id.prev)
            {
            	// Previous goes through the service only when it plays this playlist; otherwise
            	// only the local index moves and the rows are redrawn, without starting playback.
            	if(isServicePlayingPlaylist())
            	{
            		Intent intent4 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            		startService(intent4);
            	} else
            	if(playlist != null)
            	{
            		playlist.previous();
            		RecyclerView.Adapter adapter3 = recyclerView.getAdapter();
            		if(adapter3 != null)
            			adapter3.notifyDataSetChanged();
            	} else
            	{
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            } else
            if(i == R.id.next)
            {
            	// Next follows the same rule as previous; the local fallback advances with reason
            	// MANUAL.
            	if(isServicePlayingPlaylist())
            	{
            		Intent intent3 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            		startService(intent3);
            	} else
            	if(playlist != null)
            	{
            		playlist.advance(Playlist.AdvanceReason.MANUAL);
            		RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
            		if(adapter2 != null)
            			adapter2.notifyDataSetChanged();
            	} else
            	{
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            } else
            if(i == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE using the effective mode from
                // getPlaylistMode and shows a toast naming the new state.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if(i == R.id.indicator_repeat)
                switch(getRepeatMode())
                {
                default:
                    break;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu contextmenu, int i)
    {
        // The menu item id carries the track index and the group id the action;
        // onContextItemSelected decodes both.
        if(playlist == null || !playlist.isValidIndex(i))
            return;
        AudioItem audioitem = playlist.getItem(i);
        if(audioitem != null)
        {
            contextmenu.setHeaderTitle(audioitem.title);
            // Group 6 opens track info and is offered only for rows that have an item.
            contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else
        {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Group 1 sets the ringtone and is offered only when allowed and the device has a phone
        // type; groups 2, 3 and 4 are notification sound, alarm sound and share.
        if(ringtoneAllowed && isCellular())
            contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        if(notificationAllowed)
            contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        if(alarmAllowed)
            contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        if(shareAllowed)
            contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // An item id of -1 carries no track index and is passed to the superclass.
        if(i == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(i);
                if(audioitem1 != null)
                {
                	audioitem1.type.isLiveStream();
                	// pendingItem is what onPrepareDialog for dialog 3 reads to start the metadata
                	// fetch, so it must be set before showDialog.
                	pendingItem = audioitem1;
                    showDialog(3);
                }
            }
            return true;
        }
        // Handled groups that fail their checks break out of the switch and still return true, so
        // the menu event counts as consumed; only unknown groups go to the superclass.
        switch(groupId)
        {
        case 1:
            if(ringtoneAllowed)
            {
                // Write-settings access is checked first; without it a rationale dialog leads the
                // user to the system settings page and onActivityResult resumes the request.
                if(canWriteSettings())
                {
                    requestRingtoneAccess(1, i);
                    return true;
                }
                showWriteSettingsRationale(1, i);
                return true;
            }
            break;

        case 2:
            if(notificationAllowed)
            {
                if(canWriteSettings())
                {
                    requestRingtoneAccess(2, i);
                    return true;
                }
                showWriteSettingsRationale(2, i);
                return true;
            }
            break;

        case 3:
            if(alarmAllowed)
            {
                if(canWriteSettings())
                {
                    requestRingtoneAccess(3, i);
                    return true;
                }
                showWriteSettingsRationale(3, i);
                return true;
            }
            break;

        case 4:
            if(shareAllowed)
            {
                Intent intent3 = null;
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String s = buildNowPlayingText(audioitem);
                        // An empty text, for an item with neither title nor URL, falls back to the
                        // listening_to string filled with the accent colour's name.
                        if(s.length() == 0)
                            s = getString(R.string.listening_to, new Object[] {
                                ColorNames.getName(this, accentColor)
                            });
                        // A plain-text ACTION_SEND intent opens the system share chooser with the
                        // composed text.
                        intent3 = new Intent("android.intent.action.SEND");
                        intent3.setType("text/plain");
                        intent3.putExtra("android.intent.extra.TEXT", s);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent3 != null)
                {
                    startActivity(intent3);
                    return true;
                }
            }
            break;

        case 11:
            if(playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(i);
                // Group 11 downloads a track and plays it when done; only downloadable items that
                // are not live streams qualify.
                if(audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.type.isLiveStream())
                {
                    // Separate request codes from RequestCodes.next keep this play PendingIntent
                    // and the load PendingIntent below from being matched as one by the system.
                    int requestCode = RequestCodes.next();
                    Playlist playlist2 = playlist;
                    String s1 = audioitem1.title;
                    // The play intent names the track index, playlist id, manager prefix and
                    // optional title, so AudioService receives them as extras when the download
                    // fires it.
                    Intent intent4 = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                    intent4.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", i);
                    intent4.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    if(playlist2 != null)
                        intent4.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist2.id);
                    intent4.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio135148_PlaylistManager.getActionPrefix());
                    if(s1 != null && !s1.isEmpty())
                        intent4.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", s1);
                    // A PendingIntent for loading the playlist file goes along as an extra of the
                    // play intent.
                    Intent intent5 = Radio135148_PlaylistManager.createLoadIntent(this, "Radio135148_playlist.json");
                    intent4.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent5, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, intent4, 0);
                    if(pendingintent != null)
                    {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the play PendingIntent starts AudioCacheService.
                        if(audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioitem1.url, false, true, pendingintent);
                        } else
                        {
                        	Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                			intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioitem1.url);
                			intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                			intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingintent);
                			startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio135148");
                        return true;
                    }
                    // A null PendingIntent means nothing was scheduled, so the user is told the
                    // audio service could not be started.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        // Group 12 downloads without playing, through the bound cache service or a DOWNLOAD intent
        // with AUTOPLAY false.
        case 12:
            if(playlist != null)
            {
                AudioItem audioitem3 = playlist.getItem(i);
                if(audioitem3 != null && audioitem3.isDownloadable() && !audioitem3.type.isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioitem3.url);
                        return true;
                    }
                    Intent intent5 = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent5.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioitem3.url);
                    intent5.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                    startService(intent5);
                    return true;
                }
            }
            break;

        // Group 13 cancels a download and needs the bound cache service; without it nothing is
        // sent.
        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if(audioitem != null)
                {
                    audioCacheService.cancelDownload(audioitem.url);
                    return true;
                }
            }
            break;

        // Groups 14 and 15 both play the row, like a click on it.
        case 14:
        case 15:
            playTrackAt(i);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio135148");
            return true;

        // Pause and stop act only when the row is the current track of the service's copy of this
        // playlist.
        case 16:
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent7 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent7);
                return true;
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent8 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent8);
                return true;
            }
            break;

        // Group 18 resets the saved position to 0; for the service's current track the live
        // position is reset too, and the rows are redrawn only if something was reset.
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean flag1 = false;
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if(audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getUri(i), 0);
                    flag1 = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(i), 0);
                    flag1 = true;
                }
                if(flag1)
                {
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if(adapter1 != null)
                    {
                        adapter1.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
        // service is not bound.
        case 19:
            if(playlist != null)
            {
                AudioItem audioitem4 = playlist.getItem(i);
                if(audioitem4 != null)
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteCache(audioitem4.url);
                        return true;
                    }
                    Intent intent6 = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent6.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioitem4.url);
                    startService(intent6);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Local broadcasts stay inside the app process; the receivers registered in onStart use
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio135148_activity_title);
        // The controls layout is swapped into the stub before any button lookup, so the lookups
        // below find the inflated views.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id their own layout gives them.
            viewstub.setInflatedId(-1);
            View view2 = viewstub.inflate();
            if(view2 == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only a value still at -1 is replaced by the default accent colour.
        if(accentColor == -1)
            accentColor = ColorNames.getDefault(this);
        boolean flag2 = false;
        if(bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending item means a metadata fetch was running when the activity was
            // destroyed; flag2 records that.
            if((pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo")) != null)
                flag2 = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is pushed to the view at once so it shows before the service
            // reconnects.
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            pendingRequestMode = bundle.getInt("PendingRequestMode", -1);
        }
        Intent intent = getIntent();
        // The auto-play track is read only on a fresh launch, so a recreation after rotation does
        // not start the track again.
        if(intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is requested from its saved file, and a
        // fixed one is built here from the resource arrays.
        if(!Radio135148_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio135148_track_types, R.array.Radio135148_track_files);
            if(playlistExpandable)
            {
                needRefresh = true;
                long l;
                // While a track info dialog or fetch is being restored, a maximum age of 0 is
                // passed; otherwise the larger age constant is used.
                if(showingTrackInfo || flag2)
                    l = 0L;
                else
                    l = 0x5265c00L;
                loadPlaylist(l);
            } else
            {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays and shown without waiting for a broadcast.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.folder = "Radio135148/radio_playlist_151528_130378_135148";
                playlistexpander = playlistexpander.withResources(this, R.array.Radio135148_track_files, R.array.Radio135148_track_titles, R.array.Radio135148_track_descriptions, R.array.Radio135148_track_types);
                playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistexpander.shuffleMode = getPlaylistMode();
                playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander.id = getClass().getName();
                playlist = playlistexpander.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            boolean flag;
            // The manager is busy: a fresh start recomputes the flags, while a recreation keeps
            // those restored from the bundle; the spinner restarts only for an expansion in
            // progress.
            if(bundle == null)
            {
                flag = Playlist.isExpandable(this, R.array.Radio135148_track_types, R.array.Radio135148_track_files);
                playlistExpandable = flag;
                needRefresh = flag;
            }
            if(Radio135148_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // 3 is the music stream constant of AudioManager, so the hardware volume keys adjust media
        // volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    private void applyThemeColor(int i) {
        // -1 means derive the colour from the toolbar theme; if that theme is not found,
        // themeColor keeps its previous value.
        if(i == -1)
        {
            int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(k != 0)
            {
                i = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, k));
                themeColor = i;
            }
        } else
        {
            themeColor = i;
        }
        // The dark colour starts equal to themeColor and is replaced by the theme's active colour
        // when a toolbar theme exists.
        themeColorDark = themeColor;
        int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(j != 0)
            themeColorDark = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, j), themeColor);
        // Play, pause and stop are tinted with SRC_IN so only the icon shape takes the colour;
        // title and time text take it directly.
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(themeColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(themeColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.stop);
        if(imageview2 != null)
            imageview2.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch(i)
        {
        // Dialog 2 shows track info; its view is kept in trackInfoView because onPrepareDialog and
        // onSaveInstanceState fill and read it.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int k)
                {
                    // OK and cancel clear showingTrackInfo, so the dialog is not refilled or
                    // restored after it was closed.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        // Dialog 3 is the indeterminate progress shown while metadata is fetched.
        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling aborts the running fetch and discards the dialog so the next
                    // request builds it again.
                    if(currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShare)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                // 2 is SHOW_AS_ACTION_ALWAYS, pinning share to the toolbar with its icon.
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch keeps its listener from posting a dialog for a destroyed activity.
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag1;
        // flag1 records whether the item was handled here; unhandled items go to the superclass.
        switch(menuitem.getItemId())
        {
        default:
        	flag1 = false;
            break;

        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio135148");
            Analytics.trackDiagnostic("Radio", "Refresh", null);
            flag1 = true;
            break;

        // The shuffle items change the mode but report not handled, so the superclass also sees
        // them.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag1 = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag1 = false;
            break;

        // Repeat items change the mode only when a playlist exists; otherwise they fall through to
        // the superclass.
        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            break;

        case R.id.share:
        {
            String s = "";
            // Share prefers the service's now-playing text when the service has a track; this path
            // does not check that the service is on this playlist.
            if(audioService != null && audioService.hasTrack())
            {
                String s2 = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if(s2 != null && s2.length() > 0 && !s2.equals(getString(R.string.no_track)))
                {
                    s = getString(R.string.listening_to, new Object[] {
                        s2
                    });
                }
                AudioItem audioitem1 = audioService.getCurrentItem();
                if(audioitem1 != null && audioitem1.showsUrl())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = (new StringBuilder()).append(s).append(audioitem1.url).toString();
                }
            }
            else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without a service track, the playlist's current item is described through
                // buildNowPlayingText.
                s = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Empty text falls back to listening_to with the accent colour's name, so the share
            // intent never carries an empty string.
            if(s.length() == 0)
                s = getString(R.string.listening_to, new Object[] {
                    ColorNames.getName(this, accentColor)
                });
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s);
            startActivity(intent);
            flag1 = true;
            break;
        }

        // This item only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag1 = true;
            break;

        case R.id.stop:
            if(audioService != null)
            {
                Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent1);
            }
            flag1 = true;
            break;
        }
        if(!flag1)
        {
            if(super.onOptionsItemSelected(menuitem))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and play state are saved on each pause, and refreshPlaylistAdapter
        // scrolls back to that position.
        savePlaylistPosition();
        // onRetainCustomNonConfigurationInstance sets retaining again during a configuration
        // change.
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int i, final Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            // Dialog 2 is filled only while showingTrackInfo is set and the dialog view exists; an
            // empty title shows the track_has_no_title text.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textview != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textview.setText(trackInfoTitle);
                    else
                        textview.setText(getString(R.string.track_has_no_title));
                }
                View view1 = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, separator and text only when its text
                // is non-empty, and all three are hidden otherwise.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if(view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if(textview1 != null)
                    {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view1 != null)
                        view1.setVisibility(View.GONE);
                    if(view2 != null)
                        view2.setVisibility(View.GONE);
                    if(textview1 != null)
                        textview1.setVisibility(View.GONE);
                }
                View view3 = trackInfoView.findViewById(R.id.album_heading);
                View view4 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view3 != null)
                        view3.setVisibility(View.VISIBLE);
                    if(view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if(textview2 != null)
                    {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view3 != null)
                        view3.setVisibility(View.GONE);
                    if(view4 != null)
                        view4.setVisibility(View.GONE);
                    if(textview2 != null)
                        textview2.setVisibility(View.GONE);
                }
                View view5 = trackInfoView.findViewById(R.id.year_heading);
                View view6 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if(view6 != null)
                        view6.setVisibility(View.VISIBLE);
                    if(textview3 != null)
                    {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view5 != null)
                        view5.setVisibility(View.GONE);
                    if(view6 != null)
                        view6.setVisibility(View.GONE);
                    if(textview3 != null)
                        textview3.setVisibility(View.GONE);
                }
                View view7 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view8 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if(view8 != null)
                        view8.setVisibility(View.VISIBLE);
                    if(textview4 != null)
                    {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view7 != null)
                        view7.setVisibility(View.GONE);
                    if(view8 != null)
                        view8.setVisibility(View.GONE);
                    if(textview4 != null)
                        textview4.setVisibility(View.GONE);
                }
                View view9 = trackInfoView.findViewById(R.id.description_heading);
                View view10 = trackInfoView.findViewById(R.id.description_line);
                TextView textview5 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view9 != null)
                        view9.setVisibility(View.VISIBLE);
                    if(view10 != null)
                        view10.setVisibility(View.VISIBLE);
                    if(textview5 != null)
                    {
                        textview5.setText(trackInfoDescription);
                        textview5.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posting defers the scroll until the dialog has been laid out, when the
                        // restored trackInfoScrollY can take effect.
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        // Returns right after the description section; the sections above have
                        // already been filled.
                        return;
                    }
                } else
                {
                    if(view9 != null)
                        view9.setVisibility(View.GONE);
                    if(view10 != null)
                        view10.setVisibility(View.GONE);
                    if(textview5 != null)
                        textview5.setVisibility(View.GONE);
                }
            }
            return;
        }
        // Dialog 3 starts the fetch for pendingItem: a live stream through StreamInfoTask, an
        // asset through MetadataLoader, anything else through RemoteInfoTask.
        if(i != 3)
            return;
        final AudioItem item = pendingItem;
        if(item != null)
        {
            if(item.type.isLiveStream())
            {
                // A stream URL equal to lastBadHtml is not queried again and shows its info with
                // empty metadata at once.
                if(isNewTrackInfo(item.url))
                {
                    pendingItem = item;
                    // currentTask holds the running task so cancelling the progress dialog or
                    // onDestroy can stop it.
                    StreamInfoTask task = new StreamInfoTask(new Radio135148_StreamInfoListener(this, item));
                    currentTask = task;
                    task.execute(new String[] {
                        item.url
                    });
                    return;
                }
                showTrackInfo(item, StreamMetadata.empty());
                return;
            }
            pendingItem = item;
            MetadataListener metadataquery = new Radio135148_MetadataTrackInfoListener(this, item);
            // Assets are opened from the playlist folder joined with the item URL; for example
            // folder "f" and URL "a.mp3" open "f/a.mp3", while an empty or null folder uses the
            // URL alone.
            if(item.isAsset())
            {
                MetadataLoader loaderTask = new MetadataLoader(metadataquery);
                currentTask = loaderTask;
                try
                {
                    String s1 = item.url;
                    String s2 = playlist != null ? playlist.folder : null;
                    String s3 = s2 != null && !"".equals(s2) ? s2 + "/" + s1 : s1;
                    loaderTask.execute(new AssetFileDescriptor[] {
                        getAssets().openFd(s3)
                    });
                    return;
                }
                catch(IOException ioexception)
                {
                	// A missing asset clears the fetch state and, through the handler, closes the
                	// progress dialog and shows an error toast.
                	ioexception.printStackTrace();
                    currentTask = null;
                    pendingItem = null;
                    if(handler != null)
                        handler.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast toast = Toast.makeText(Radio135148.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG);
                                if(toast != null)
                                    toast.show();
                            }

                        });
                    return;
                }
            }
            // Non-asset items are fetched from their URL by RemoteInfoTask, which reports to the
            // same listener type.
            RemoteInfoTask remoteinfotask = new RemoteInfoTask(metadataquery);
            currentTask = remoteinfotask;
            remoteinfotask.execute(new String[] {
                item.url
            });
            return;
        }
        // No pending item: the progress dialog is closed with an error toast and a diagnostic is
        // recorded.
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    Toast toast = Toast.makeText(Radio135148.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG);
                    if(toast != null)
                        toast.show();
                }

            });
        Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        switch(i)
        {
        case 1:
            // Request codes 1, 2 and 3 match those used by requestRingtoneAccess; a first result
            // of 0 (PERMISSION_GRANTED) sets the sound, with pendingRequestMode as the track
            // index.
            if(ai.length > 0 && ai[0] == 0)
                setRingtone(pendingRequestMode, 1);
            break;

        case 2:
            if(ai.length > 0 && ai[0] == 0)
                setRingtone(pendingRequestMode, 2);
            break;

        case 3:
            if(ai.length > 0 && ai[0] == 0)
                setRingtone(pendingRequestMode, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        // Cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestMode = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return to the screen, based on the manager's
        // last recorded status.
        if(playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus playliststatus = Radio135148_PlaylistManager.readStatus(this);
            // An EXPANDED status expands again; a SAVED status reloads the file with the age
            // limit; other statuses change nothing.
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(0x5265c00L);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Saves the state onCreate restores, under the same keys; a key renamed on one side only
        // is silently lost.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is captured only while the track info dialog is open; otherwise
        // the last stored value is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view1 = trackInfoView.findViewById(R.id.scrollview);
            if(view1 != null)
            {
                trackInfoScrollY = view1.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        bundle.putInt("PendingRequestMode", pendingRequestMode);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while one is pending; flag 1 is BIND_AUTO_CREATE,
        // which creates the service if needed.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, 1);
        }
        // Each receiver is registered only if its field is null; onStop unregisters and nulls
        // them, so every start registers exactly one of each.
        if(audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev130378.app151528.Radio135148.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if(playlistExpandable && !Radio135148_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Cancelling cacheTask ends its scan and suppresses its redraw.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only when bound or binding avoids unbindService on a connection that was never
        // bound.
        if(serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blinker and the progress updater stop here; the next bind starts them again.
        if(blinkHelper != null && timeCurrentView != null)
        {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Nulling the title view and seek bar makes later code look them up again, and makes
        // updatePlaybackUi refresh the title after the next bind.
        trackTitleView = null;
        seekBar = null;
        // The refresh menu item is kept; only its spinner and the pending flag are cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // -1 means no toolbar colour; otherwise it becomes the background of the controls bar.
        if(i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        // j is passed on; -1 makes applyThemeColor derive the colour from the toolbar theme.
        applyThemeColor(j);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void refreshPlaylistAdapter()
    {
        // Creates the adapter on first use and afterwards only swaps its playlist, so listeners
        // and row layout stay in place.
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio135148));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            // Scrolls to the row saved by savePlaylistPosition, or to row 0 when nothing was
            // saved.
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        // Auto-play needs both a playlist and a bound service; otherwise the requests stay pending
        // for onServiceConnected.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean flag1 = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist; for
                // example with autoPlayTrack 2 and the service paused on this playlist nothing
                // plays, yet the request is still cleared.
                if(audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Without a track request, autoPlayFirst decides whether row 0 is played under the
                // same rule.
                if(!autoPlayFirst)
                    return;
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrackAt(0);
            }
            autoPlayFirst = false;
        }
    }

    private void showWriteSettingsRationale(final int requestCode, final int mode)
    {
		// The pending request is stored before the dialog so onActivityResult can continue it
		// after the settings screen.
		pendingRequestCode = requestCode;
		pendingRequestMode = mode;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						default:
							pendingRequestCode = -1;
							pendingRequestMode = -1;
							break;

						case -2:
							pendingRequestCode = -1;
							pendingRequestMode = -1;
							break;

						case -1:
							// OK opens the system write-settings page for this package; the result
							// returns to onActivityResult under request code 50.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
							startActivityForResult(intent, 50);
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestMode = -1;
					}
				});
	}

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
    private int toolbarColor;
    /**
     * Last title text shown, whether or not the view existed; saved across recreation.
     */
    private String statusText;
    /**
     * Set by onServiceConnected and cleared in onDestroy; every use is guarded against null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only cancelled in onStop and then cleared.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll position of the track info description, restored by posting a scroll when the dialog
     * is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Extra stream details for the track info dialog, filled from stream metadata in
     * showTrackInfo.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; saved in the bundle so a recreated activity reloads with
     * a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    Cancelable currentTask;
    /**
     * Volatile because it can be read on background threads; isNewTrackInfo compares URLs with it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays allow expansion; decides whether the playlist is loaded and saved
     * through the manager.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh menu item existed.
     */
    private boolean progressPending;
    /**
     * True when the options menu should keep the refresh item.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListeners trackInfoTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int accentColor;
    /**
     * -1 when no ringtone request is pending; otherwise 1, 2 or 3, with the track index held in
     * pendingRequestMode.
     */
    private int pendingRequestCode;
    private int pendingRequestMode;
    private PlayerType playerType;
    private Toast toast;
    private int themeColor;
    private int themeColorDark;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; serviceBinding
     * covers the time from bindService until onStop.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShare;
    /**
     * Next visibility the blink runnable applies; flipped on every tick.
     */
    private boolean timeBlinkVisible;
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the launching intent, -1 when none; consumed once by onServiceConnected or
     * refreshPlaylistAdapter.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private PeriodicRunner blinkHelper;
    private Runnable progressUpdater;

    // Called by the helper classes Radio135148_StreamInfoListener, Radio135148_MetadataTrackInfoListener and
    // Radio135148_AssetErrorTrackInfoRunnable.
    static void showStreamInfo(Radio135148 owner, AudioItem item, StreamMetadata metadata) { owner.showTrackInfo(item, metadata); }

    /**
     * Makes the next track info dialog open at the top of its text.
     */
    static void resetTrackInfoScroll(Radio135148 owner) { owner.trackInfoScrollY = 0; }

    static void clearTrackInfoTask(Radio135148 owner) { owner.currentTask = null; }

    static void clearTrackInfoItem(Radio135148 owner) { owner.pendingItem = null; }
}
