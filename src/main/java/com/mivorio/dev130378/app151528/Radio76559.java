/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView through PlaylistAdapter, binds
 * to AudioService for playback, and mirrors the service's state into the play and pause buttons,
 * track title, elapsed time and seek bar. The playlist is either built at once from the Radio76559
 * resource arrays or, when Playlist.isExpandable allows it, loaded or expanded by
 * Radio76559_PlaylistManager, whose results return as local broadcasts to PlaylistManagerReceiver.
 * onCreate has to run first because it obtains localBroadcastManager and recyclerView, which
 * onStart and the later handlers use; onStart binds the service and registers three receivers, and
 * onStop undoes both. Context menu actions set ringtones after a settings and storage permission
 * sequence, share tracks, queue cache downloads and open a track info dialog filled by background
 * tasks. Flags and track info strings survive recreation through onSaveInstanceState and are read
 * back in onCreate.
 */
package com.mivorio.dev130378.app151528;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v7.app.AlertDialog;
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

public class Radio76559
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean autoPlayEnabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the "material" theme
     * applies to this activity.
     */
    private static MivorioActivity.ThemeHelper sharedHelper = new MivorioActivity.ThemeHelper();
    /**
     * -1 means no accent chosen yet; onCreate replaces it with ColorNames.getDefault, and the
     * share actions turn it into a color name for the fallback "listening to" text when a track
     * yields no share text.
     */
    int accentColor = -1;
    // Ringtone type and track index of a pending permission request (-1 if none)
    private int permissionRequestCode = -1;
    /**
     * Set together with permissionRequestCode before any permission dialog and reset together to
     * -1 on cancel, denial or completion; onActivityResult replays the request only when both
     * differ from -1, and both are written to and read from the saved instance state.
     */
    private int permissionRequestTrack = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a fresh mode-change notice replaces the text
     * of the toast already on screen.
     */
    private Toast toast = null;
    // Indicates the color of the toolbar title and buttons
    private int toolbarColor = 0xdfffffff;
    /**
     * Starts equal to toolbarColor; applyToolbarColor recomputes it through
     * ThemeUtils.getActiveColor whenever the toolbar theme attribute resolves.
     */
    private int toolbarFilterColor = 0xdfffffff;
    // Background color of the music controls
    private int toolbarSwatchColor;
    /**
     * Filled in by serviceConnection once the bind completes and cleared in onDestroy, so it stays
     * null before the first connection and handlers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set only by cacheConnection; while it is null the cache context menu actions fall back to
     * sending intents to AudioCacheService through startService.
     */
    private AudioCacheService cacheService;
    /**
     * On connect the shared "audio_cache.dat" store is selected first and this screen's
     * "Radio76559_cache.dat" is then merged into it, so the merge lands in the selected cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio76559_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost connection also drops playlistTask.
            cacheBound = false;
            playlistTask = null;
        }
    };
    private boolean cacheBound;
    /**
     * Obtained in onCreate; onStart registers and onStop unregisters all three receivers through
     * it, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True only after onServiceConnected; serviceBinding marks a bind that was requested but has
     * not yet connected.
     */
    private boolean serviceBound = false;
    /**
     * onStart binds only when neither flag is set, and onStop unbinds when either is set, so a
     * bind still in flight is released too.
     */
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    //Ringtone-related
    private boolean ringtoneAllowed = false;
    /**
     * These three flags, with ringtoneAllowed above, decide which context menu entries
     * onItemContextMenu adds and whether onContextItemSelected acts on them; share starts enabled,
     * the ringtone, notification and alarm entries do not.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu entirely.
     */
    private boolean shareMenuVisible = true;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved with the
     * instance state and compared against the no_track string to decide whether to blank the title
     * on stop.
     */
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Flipped on every blinker tick; its value picks the visibility for the next tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Hides and shows currentTimeView on alternate ticks while playback is paused; startBlink and
     * stopBlink drive it from the service state, and stopBlink forces the view back to visible.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        public final void run() {
            if (Radio76559.this.currentTimeView != null) {
                (Radio76559.this.titleBlinkOn ? Radio76559.this.currentTimeView : Radio76559.this.currentTimeView).setVisibility(Radio76559.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                Radio76559.this.titleBlinkOn = !Radio76559.this.titleBlinkOn;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity, so runnables posted to it from the track
     * info tasks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1; onServiceConnected or
     * setupAdapter plays it once and resets it to -1 so it does not replay.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * Requests that track 0 be played once the service and playlist are both ready; onCreate sets
     * it false.
     */
    private boolean autoPlayFirst;
    //Playlist manager related
    private Cancelable playlistTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh animation requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item is kept in the options menu; set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Set from Playlist.isExpandable in onCreate; controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied after the description is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is parcelled into the saved state so onCreate can
     * treat a fetch as still in progress after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or stream info task; cancelled from the progress dialog's cancel
     * listener and in onDestroy, and cleared by showTrackInfo.
     */
    Cancelable trackInfoTask;
    /**
     * URL whose 7.html could not be read; isNewTrackInfoHtml compares against it to avoid
     * refetching the same stream, and volatile makes a write from any thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it and onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the UI is refreshed right away so
            // it reflects whatever the service is already doing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist resumes the blinking time display.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Nothing to reconcile until both a playlist and a connected service exist; when the
            // playlist arrives later, PlaylistManagerReceiver does the reconciliation.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of this playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service's instance replaces the local one so both share the same
                        // current index and state, and the adapter is pointed at it; a different
                        // non-empty service playlist is left alone here.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is handed this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay index wins over autoPlayFirst, and both are consumed so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }

                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Polls the service once a second while it plays and writes the position to the seek bar and
     * time text; it reschedules itself on whichever view exists and stops when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            // Also ends the loop once onDestroy has cleared audioService.
            if (Radio76559.this.audioService == null) {
                return;
            }

            if (Radio76559.this.seekBar != null) {
                int position = Radio76559.this.audioService.getPosition();
                // A position of -1 means the service has none, so the time text shows "0:00"; for
                // example 75 seconds is handed to TimeFormatter instead.
                if (position != -1) {
                    Radio76559.this.seekBar.setProgress(position);
                    Radio76559.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio76559.this.seekBar.setProgress(position);
                    Radio76559.this.setTimeText("0:00");
                }

                // Re-posting only while playing lets the loop die out on pause or stop without an
                // explicit cancel.
                if (Radio76559.this.audioService.isPlaying()) {
                    Radio76559.this.seekBar.postDelayed(Radio76559.this.progressUpdater, 1000);
                }
            } else {
                // Without a seek bar only the time text is updated, and the loop is re-posted on
                // currentTimeView instead.
                int position = Radio76559.this.audioService.getPosition();
                if (position != -1) {
                    Radio76559.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio76559.this.setTimeText("0:00");
                }

                if (Radio76559.this.audioService.isPlaying()) {
                    Radio76559.this.currentTimeView.postDelayed(Radio76559.this.progressUpdater, 1000);
                }
            }
        }
    };


    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The parent screen is reachable only when the shared theme helper reports the "material"
     * theme.
     */
    @Override
    protected boolean isParentReachable() { return sharedHelper.hasTheme(this, "material"); }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * A swatch of -1 leaves the controls background unchanged, but the body text color is still
     * applied to the toolbar controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // Apply the swatch color to the music controls background
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlContainer = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControlContainer != null) {
                musicControlContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76559_activity_title);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Builds the options menu, keeping the share item only when shareMenuVisible is set and the
     * refresh item only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();

        // Inflate the main menu
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Make the share menu item permanently visible, if requested
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is cached so startRefreshAnimation and stopRefreshAnimation can reach it
        // later; a pending animation from before the menu existed starts here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and is told the menu is ready.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shuffle items leave handled false, so they also reach the superclass; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the current playback state
                savePlaybackState();

                // The playback state is saved before the expansion so the list position survives
                // the rebuilt playlist.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio76559");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                handled = true;
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // A null description means no toast is shown for a menu change.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the item is left to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's now playing text plus the item URL when it shows
            // one, otherwise from the playlist's current item, otherwise from the accent color
            // name.
            case R.id.share:
                // Share the current track
                String text = "";
                // The no_track placeholder is not shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when no service track exists but the playlist has a current index other
                    // than -1.
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildShareText(item2);
                }

                // Ensures the share intent never carries empty text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorNames.getName(Radio76559.this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;

            // Stop is sent as an intent to the service's own class rather than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Unhandled items defer to the superclass; handled ones return true.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs on every return to the foreground: binds the audio service, registers the three local
     * receivers and refreshes the playback controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded here so a preference change made elsewhere is picked up on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service, if we're not already connected
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;
            // BIND_AUTO_CREATE starts the service if it is not running, and the START action plus
            // player type extra accompany the bind.
            Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            this.bindService(intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for audio service status broadcasts
        if (audioReceiver == null) {
            // All five service broadcasts go to one AudioServiceReceiver, which ignores them
            // unless this playlist is the service's.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // The null check only guards registration; the receiver field is cleared again in
                // onStop so the next onStart registers afresh.
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        // Register a receiver for set ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Register a receiver for playlist manager service broadcasts
        if (playlistReceiver == null) {
            // Covers load, not-loaded, save, expand and error results from the playlist manager.
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Refresh the state of the audio service UI
        refreshPlaybackUi();
    }

    /**
     * Colors the play, pause, stop, title and time views; -1 means derive the color from the
     * toolbar theme attribute, as onCreate does.
     */
    private void applyToolbarColor(int color) {
        // When the theme attribute does not resolve, toolbarColor keeps its previous value,
        // initially 0xdfffffff.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        // The filter color starts as the plain text color and is replaced by the theme's active
        // color when the theme resolves.
        toolbarFilterColor = toolbarColor;
        int toolbarThemeFilter = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeFilter != 0) {
            toolbarFilterColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarThemeFilter), toolbarColor);
        }

        // Each view is looked up by id and skipped when absent, since the controls come from an
        // inflated stub.
        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }

        ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds the service,
     * unregisters the receivers and stops the progress loop and refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if required
        if (playlistExpandable && !Radio76559_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so a second save is not
            // queued over work in progress.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding in either state releases a bind still waiting to connect.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are nulled after unregistering so onStart's null checks register new ones.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references forces setTrackTitle and resetProgress to look the views up
        // again, and makes refreshPlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Also clears progressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * Resynchronises an expandable playlist after the activity comes back from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Load or expand the playlist if necessary
        if (playlistExpandable) {
            // We can resume advertising now
            AdHelper.reset();

            // An EXPANDED status triggers another expansion; a SAVED status triggers a load with a
            // one-day maximum age; other statuses do nothing.
            PlaylistStatus status = Radio76559_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
                startPlaylistLoad(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current playback state
        savePlaybackState();

        // Clear the retaining instance flag in case we're leaving
        retainingInstance = false;
    }

    /**
     * Every key written here is read back under the same name in onCreate, except that the track
     * info scroll offset is written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persist the track item being queried for track info
        if (pendingItem != null) {
            // Written only when a fetch is pending; onCreate reads a missing entry as null.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Persist the last bad 7.html file
        outState.putString("LastBad7Html", lastBadHtml);

        // Persist the currently displayed track info dialog (if any)
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the track info dialog is shown, retrieve the scroll position of the view it's presented in
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read live from the dialog's scroll view so the restored
            // dialog reopens at the same place.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Persist any data retrieved for the track info dialog
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Persist the flag indicating that the refresh action bar item is spinning
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        // Persist the flag indicating a refresh action item should be shown
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Persist the flag indicating the playlist can be expanded
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Persist the placeholder text
        outState.putString("StatusText", statusText);
        // Keeps a permission request in progress across recreation so onActivityResult or
        // onRequestPermissionsResult can still finish it.
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PermissionRequestTrack", permissionRequestTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up views and listeners, restores saved state, reads the autoplay extra and either
     * builds the playlist directly or starts or waits for the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else because onStart's receiver registration depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76559_activity_title);

        // Inflate the audio controls layout
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; with NO_ID the inflated root gets no
        // id of its own.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            // A stub that inflates nothing is hidden so it does not take space.
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up the play, pause and stop buttons
        if (playButton == null) {
            // Buttons are looked up once and reused; this activity handles all their clicks in
            // onClick.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView and layoutManager are set here before setupAdapter, playTrack or
        // savePlaybackState can use them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

        // Process the saved instance state to restore persisted data
        boolean gettingTrackInfo = false;
        // A null bundle means a fresh start; all restored strings may be null when their keys were
        // absent.
        if (savedInstanceState != null) {
            // Restore the flag indicating whether the track info dialog is shown
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore the last bad (invalid) 7.html file contents
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the track item being queried for track info
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info fetch was under way, which later shortens
            // the playlist load age to 0.
            gettingTrackInfo = (pendingItem != null)? true : false;

            // Restore any data for the track info dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Restore the scroll position of the track info view
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionRequestTrack = savedInstanceState.getInt("PermissionRequestTrack", -1);
            // A restored title is shown at once so the controls do not start blank.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are also recomputed below when the manager is idle; the restored
            // values stand only while it is busy.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Retrieve the track to autoplay from the activity intent
        Intent activityIntent = getIntent();
        // Read only on a fresh start so a rotation does not replay the requested track.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so track 0 is not started automatically.
        autoPlayFirst = false;

        // Load or expand a new playlist, if necessary
        if (!Radio76559_PlaylistManager.isLoadingOrExpanding(this)) {
            // Find out if this playlist can be updated by expanding it
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio76559_track_types,
                    R.array.Radio76559_track_files);
            // When the manager is idle the playlist is either loaded through it (expandable) or
            // built in place from resources (fixed).
            if (playlistExpandable) {
                // Expandable playlists get a refresh action
                needRefresh = true;

                // Handle non-existent and expired playlists
                long delay = showingTrackInfo || gettingTrackInfo ? 0 : 24L * 60L * 60L * 1000L;
                // The maximum age is 0 while track info is showing or being fetched and one day
                // (86,400,000 ms) otherwise; the result arrives as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast.
                startPlaylistLoad(delay);
            } else {
                // Construct the playlist from the track files, names and types
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // The folder is prefixed to asset file names when reading track metadata in
                // onPrepareDialog.
                playlistBuilder.folder = "Radio76559/radio_playlist_151528_130378_76559";
                playlistBuilder = playlistBuilder.withResources(
                        this,
                        R.array.Radio76559_track_files,
                        R.array.Radio76559_track_titles,
                        R.array.Radio76559_track_descriptions,
                        R.array.Radio76559_track_types);
                // Repeat starts OFF here and shuffle follows getPlaylistMode, which reads the
                // saved preference first.
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which isSameAs comparisons and the
                // autoplay intent rely on.
                playlistBuilder.id = getClass().getName();

                // Create the playlist
                playlist = playlistBuilder.build();

                // The adapter is wired immediately since no manager broadcast will arrive for a
                // fixed playlist.
                setupAdapter();
            }
        } else {
            // The manager is busy: its broadcast will deliver the playlist later, so only the
            // refresh flags are set, and only on a fresh start because a recreated instance
            // already restored them.
            if (savedInstanceState == null) {
                // Show the refresh action if the playlist can be expanded
                needRefresh = Playlist.isExpandable(this, R.array.Radio76559_track_types, R.array.Radio76559_track_files);
                playlistExpandable = needRefresh;
            }

            // Check for an expand in progress
            if (Radio76559_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows the spinner; if the menu is not built yet the
                // request is remembered in progressWhenReady.
                this.startRefreshAnimation();
            }
        }


        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hook up the view for the house advertisement
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Save the initial UI rotation
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns the rotation of the default display at creation time.
        if (display != null) {
            rotation = display.getRotation();
        }
        // Run last so the freshly inflated controls receive the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    /**
     * Stops background work and scheduled callbacks before the activity is released.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel any in-flight track info task
        if (trackInfoTask != null) {
            // A cancelled task is dropped so its listener is not referenced afterwards.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Stop the blinker and the progress updater
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clear references to the pending item and the audio service
        pendingItem = null;
        // Cleared so any late callback finds no service and returns early.
        audioService = null;
        super.onDestroy();
    }

    /**
     * When the delayed ad is ready, the house ad is loaded into the same container used in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Setup the delayed-load house advertisement
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Left empty, so leaving the app through Home triggers no extra work here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * ringtoneType 1, 2 or 3 selects ringtone, notification or alarm and also serves as the
     * permission request code, which onRequestPermissionsResult switches on; index is the playlist
     * position.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        // Check if we have write external storage permission
        this.permissionRequestCode = ringtoneType;
        // Stored before any check so the permission callbacks know which track and type to finish
        // with.
        permissionRequestTrack = index;
        // Writing the ringtone file needs external storage write access; without it the user is
        // asked, with an explanation first if the system recommends one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Show an explanation to the user before requesting the permission again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener handles both buttons and decides by button value.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    // -2 is DialogInterface.BUTTON_NEGATIVE: the request is
                                    // abandoned and both fields reset.
                                    case -2:
                                        Radio76559.this.permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;

                                    // -1 is DialogInterface.BUTTON_POSITIVE: the system request
                                    // uses the stored type as its code and leaves the fields set
                                    // for the result callback.
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio76559.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio76559.this.permissionRequestCode);
                                        break;

                                    default:
                                        Radio76559.this.permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button abandons the request the same
                            // way as Cancel.
                            public final void onCancel(DialogInterface dialog) {
                                Radio76559.this.permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already granted: the type maps straight to its RingtoneManager constant;
            // for example type 2 with index 5 calls setRingtoneAs(5, TYPE_NOTIFICATION).
            switch (ringtoneType) {
                default:
                    break;
                case 1: // Ringtone
                    setRingtoneAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Phone notification
                    setRingtoneAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    setRingtoneAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished, so both fields return to -1.
            this.permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Positive and negative buttons share one listener; cancelling by back or outside touch
        // goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // From API 23 on, changing system settings needs a separate user grant; earlier versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The menu item's id carries the adapter position and its group id selects the action,
     * matching what onItemContextMenu adds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // NO_POSITION (-1) means no row is attached, so the superclass handles the item.
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the system settings grant and then storage permission; a
            // disallowed action falls through to the final return true.
            case 1:	// Set ringtone context menu item selected
                if (ringtoneAllowed) {
                    // Request capability to write to settings database (if necessary)
                    if (canWriteSettings()) {
                        // Settings may already be written, so only the storage permission path
                        // remains.
                        setRingtoneWithPermission(1, index);
                    } else {
                        // Otherwise the settings page is shown first and onActivityResult
                        // continues with code 50.
                        requestWriteSettingsPermission(1, index);
                    }

                    return true;
                }
                break;

            case 2: // Set notification context menu item selected
                if (notificationAllowed) {
                    // Request capability to write to settings database (if necessary)
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }

                    return true;
                }
                break;

            case 3: // Set alarm context menu item selected
                if (alarmAllowed) {
                    // Request capability to write to settings database (if necessary)
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }

                    return true;
                }
                break;

            // Builds share text for the chosen row, falling back to the accent color name when the
            // item yields none; missing items or playlists show an error toast instead.
            case 4: // Share context menu item selected
                if (shareAllowed) {
                    Intent sendIntent = null;
                    // Share the selected track
                    if (playlist != null) {
                        // getItem may return null for a position the playlist does not hold.
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorNames.getName(Radio76559.this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Radio76559.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio76559.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Without an intent the case breaks and the method still returns true at the
                    // end.
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the fetch.
            case 6: // Track info context menu Item selected
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                return true;

            // Queues a cache download whose completion fires a PendingIntent that plays the same
            // index through AudioService.
            case 11:	// Download and autoplay context menu item selected
                if (playlist != null) {
                    // Check if we have a valid track item
                    audioItem = playlist.getItem(index);
                    // Items that are not downloadable or are live streams are consumed without
                    // action.
                    if (audioItem != null) {
                        // Check if this item can be played
                        if (!audioItem.isDownloadable()) return true;
                        // Check if this item can be downloaded
                        if (audioItem.type.isLiveStream()) return true;

                        // Setup the autoplay intent
                        PendingIntent autoPlayIntent = null;
                        // The index is fixed now because the intent is built before the download
                        // starts.
                        int autoPlayIndex = index;
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play and reload intents do not match and replace each other.
                        int requestCode = RequestCodes.next();
                        Intent intent = null;
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        // Setup the play intent
                        intent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix and, when present, the title, so the service can play without
                        // this activity.
                        intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", autoPlayIndex);
                        intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", pl.id);
                        }
                        // The prefix tells the service which playlist manager the playlist belongs
                        // to.
                        intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio76559_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                        }
                        // Setup a callback intent to reload the playlist after cache updates complete
                        Intent loadIntent = Radio76559_PlaylistManager.createLoadIntent(this, "Radio76559_playlist.json");
                        // A second service PendingIntent reloads "Radio76559_playlist.json" so the
                        // list reflects the finished download.
                        intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        // Create the auto player pending intent
                        autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // Check if we were able to create the pending intent
                        if (autoPlayIntent == null) {
                            // Unable to start the download
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Without a PendingIntent no download is started.
                            return true;
                        }

                        // A bound cache service receives the request directly; otherwise a
                        // DOWNLOAD intent with the URL, autoplay flag and PendingIntent starts it.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        // Log this
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio76559");
                    }
                }

                return true;

            // Queues a plain cache download without autoplay, using the same downloadable and
            // non-stream checks.
            case 12: // Cache item context menu item selected
                if (playlist != null) {
                    // Check if we have a valid track item
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Check if this item can be played
                        if (!audioItem.isDownloadable()) return true;
                        // Check if this item can be downloaded
                        if (audioItem.type.isLiveStream()) return true;

                        // Submit cache download request
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;

            case 13: // Cancel cache download queue item context menu item selected
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    // Check if we have a valid track item
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Cancel the download
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row and log a play event.
            case 15:	// Play context menu item selected
            case 14:
                playTrack(index);

                // Log this play event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio76559");
                return true;

            // Pause is sent only when the service's playlist is this one and the index is valid,
            // so another screen's playback is not paused from here.
            case 16:	// Pause context menu pause item selected
                // Check if we have an active audio service pointed at this playlist
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isValidIndex(index)) {
                    // The player type is set and autoplay turned off before the command, as the
                    // other playback paths do.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;

            case 17:	// Stop context menu stop item selected
                // Check if we have an active audio service and a valid track item
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isValidIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;

            // Rewinds a track: the service position resets when it is playing this playlist, and
            // the stored progress for the track's URI is set to 0 in the cache service.
            case 18:	// Reset context menu reset item selected
                // Check if we have an active audio service pointed at the playlist
                if (audioService != null && playlist != null) {
                    // The list is refreshed only when something was actually reset.
                    boolean requestAdapterUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isValidIndex(index)) {
                        // Stop the current playback state
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // resetPosition acts on whatever the service is currently on, which is
                        // this playlist at this point.
                        audioService.resetPosition();

                        // Reset the cue file
                        if (cacheService != null) {
                            // setProgress2 with 0 clears the saved resume point for that URI.
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }

                        // Update the UI
                        requestAdapterUpdate = true;
                    } else if (cacheService != null) {
                        // Reset the cue file
                        cacheService.setProgress2(playlist.getUri(index), 0);

                        // Update the UI
                        requestAdapterUpdate = true;
                    }

                    // notifyDataSetChanged redraws every row so the reset is visible.
                    if (requestAdapterUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file for the row, directly or through a DELETE intent when the
            // cache service is unbound.
            case 19: // Delete cache item context menu item selected
                if (playlist != null) {
                    // Check if we have a valid track item
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Delete the cache item
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
                        }
                    }
                }
                return true;

            // Unknown groups go to the superclass; known groups that break fall to the final
            // return true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Returns the "listening to" text for an item, or "" when it has neither title nor URL,
     * letting callers pick their own fallback.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // Without a title the URL alone becomes the text.
            if (title == null || title.length() <= 0) {
                title = item.url;
                if (title != null && title.length() > 0) {
                    text = item.url;
                }
            } else {
                // With a title, artist, album and year are appended in that order inside
                // parentheses, each only when non-empty; for example title "Song", artist "A", no
                // album, year "1999" gives "Song (A, 1999)".
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // The URL is appended after a space when the item asks to show it.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            }
        }

        // The text is wrapped in the listening_to format string only when non-empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Builds the per-row context menu; the position goes in as the item id so
     * onContextItemSelected can find the row again.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int adapterPosition) {
        // Positions outside the playlist get an empty menu.
        if (playlist == null || !playlist.isValidIndex(adapterPosition)) {
            return;
        }

        AudioItem item = playlist.getItem(adapterPosition);
        if (item != null) {
            // Set the title
            menu.setHeaderTitle(item.title);

            // Add a track info menu item
            menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            // Set the title
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Group ids 1 to 4 and 6 match the cases in onContextItemSelected; the ringtone item also
        // needs a phone radio.
        if (ringtoneAllowed && hasTelephony()) {
            // Add a "set ringtone" menu item
            menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            // Add a "set notification" menu item
            menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            // Add a "set alarm" menu item
            menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            // Add a "share" menu item
            menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean hasTelephony() {
        // Check if the device has telephony
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; otherwise any phone type other
        // than 0, TelephonyManager's value for none, does.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Result of the settings page opened by requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code passed to startActivityForResult in
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            // Check if write settings permission has been granted
            if (canWriteSettings()) {
                // With the grant now present, the stored request continues into the storage
                // permission step.
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                // Still not allowed, so the pending request is dropped.
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }

        // Every result, including code 50, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code equals the ringtone type set in setRingtoneWithPermission, and the track
     * index comes from permissionRequestTrack.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant runs setRingtoneAs with the matching RingtoneManager type; a denial or empty
        // result does nothing.
        switch (requestCode) {
            case 1:
                // Ringtone permission request: check for granted permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAs(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Notification permission request: check for granted permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAs(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case 3:
                // Alarm permission request: check for granted permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAs(permissionRequestTrack, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear any saved permission request code
        this.permissionRequestCode = -1;
        // Cleared after every outcome, including codes the superclass handled.
        permissionRequestTrack = -1;
    }

    /**
     * Dialog 2 is the track info display and dialog 3 the progress spinner shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: //Track info dialog
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Clear track info flag
                                Radio76559.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear track info flag
                                Radio76559.this.showingTrackInfo = false;

                            }
                        }).create();

            // The progress dialog's cancel handler stops the fetch so no info dialog pops up
            // afterwards.
            case 3: //Show progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; removeDialog then discards the dialog
                        // so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            // Cancel the track info task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            // Clear the pending item
                            pendingItem = null;

                            // Make sure the progress dialog is removed
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown: dialog 2 is filled from the trackInfo fields, and
     * dialog 3 starts a fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section hides its heading, divider and text when the value is null or empty and
        // shows them with the text otherwise.
        if (id == 2) {
            // Exit is there is no track info dialog to prepare
            if (!showingTrackInfo || trackInfoView == null) {
                // Nothing is filled unless the dialog should be visible and its view exists.
                return;
            }

            // Update the title
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            // An empty title shows the track_has_no_title string instead.
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Update the artist
            View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
            // The divider line belongs to the section, so it hides along with the heading.
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeaderView != null) {
                    artistHeaderView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeaderView != null) {
                    artistHeaderView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }

            // Update the album
            View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeaderView != null) {
                    albumHeaderView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeaderView != null) {
                    albumHeaderView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }

            // Update the year
            View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeaderView != null) {
                    yearHeaderView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeaderView != null) {
                    yearHeaderView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }

            // Update the shoutcast metadata
            View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeaderView != null) {
                    shoutcastHeaderView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeaderView != null) {
                    shoutcastHeaderView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }

            // Update the description
            View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeaderView != null) {
                    descriptionHeaderView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeaderView != null) {
                    descriptionHeaderView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Scroll to the last scroll position after the view is drawn
                    final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // Scrolling is posted so it runs after the new description text has been laid
                    // out.
                    if (sv != null) {
                        sv.post(new Runnable() {
                            public final void run() {
                                sv.scrollTo(0, Radio76559.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // A null pending item, such as after the progress dialog was cancelled, posts the
            // unable-to-get-info message instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Check if this track points to an internet stream
                if (item.type.isLiveStream()) {
                    // If the 7.html file has changed since the last error, attempt to download it
                    if (isNewTrackInfoHtml(item.url)) {
                        // Live streams fetch their 7.html only when this URL is not the last one
                        // that failed; the task result returns through the stream info listener.
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio76559_StreamInfoListener(this, item));
                        trackInfoTask = task;

                        // Start task to download the stream info
                        task.execute(new String[]{item.url});
                        // The dialog stays up until the task's listener calls showTrackInfo.
                        return;
                    }

                    // Show track info with no shoutcast update
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // Non-stream items read their tag data, from an asset or a remote file.
                pendingItem = item;
                // The listener receives the tag data and leads to showTrackInfo.
                MetadataListener listener = new Radio76559_MetadataTrackInfoListener(this, item);

                // Check if this is an asset file
                if (item.isAsset()) {
                    // Assets are read through an AssetFileDescriptor handed to MetadataLoader.
                    MetadataLoader task = new MetadataLoader(listener);
                    trackInfoTask = task;

                    // Start task to extract the mp3 tag data from this asset file
                    try {
                        // The playlist folder is prefixed when set; for example folder "F" and URL
                        // "a.mp3" open "F/a.mp3".
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(url);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        // A missing asset clears the task and pending item and posts an error
                        // message to the UI thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio76559_AssetErrorTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                // Anything else is treated as a remote file whose URL goes to RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;

                // Start background task to extract the mp3 tag data from the remote file
                task.execute(new String[]{item.url});
                return;
            }

            if (handler != null) {
                handler.post(new Radio76559_UnableToGetTrackInfoRunnable(this));
            }
            // Records that track info was requested with no item.
            Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    // Returns true if the url is not the last one whose 7.html could not be read
    private boolean isNewTrackInfoHtml(String url) {
        // A null URL is never treated as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Starts SetRingtoneService for the track after checking, in order, external storage, the
     * playlist, the index, that it is not a live stream and, for ringtones, telephony; each
     * failure shows a toast and returns.
     */
    private void setRingtoneAs(int index, int ringtoneType) {
        // Check if we're currently mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Exit if there is no active playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An index of -1 left from a cleared request fails this check and reaches the error toast.
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Check if this is an internet item
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Check if we can set the phone ringtone
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Notification and alarm sounds are still allowed on devices without a phone radio.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start the set ringtone service for the item
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist folder to locate the file, and the
        // RingtoneManager type.
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * Returns the readable name used in the failure toasts; any type other than the three
     * RingtoneManager constants throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Forces the time view back to visible so stopping never leaves it hidden on an off tick.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stores the pending request and asks the user to open the system settings page that grants
     * this app settings write access.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.permissionRequestCode = ringtoneType;
        this.permissionRequestTrack = index;
        // Ask user for the system write settings permission
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case -2:
                                // Clear the permission request information
                                Radio76559.this.permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;

                            case -1:
                                // The package URI opens the page for this app; the result comes
                                // back to onActivityResult with code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app151528"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // Clear the permission request information
                                Radio76559.this.permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the permission request information
                        Radio76559.this.permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * Both are assigned in onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null before the options menu is built and whenever the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Expands the refresh item's action view to show progress, or records the request in
     * progressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * maxAge is in milliseconds; the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        // Load the items from the playlist manager
        Intent intent = new Intent(
                "com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.action.LOAD",
                null,
                this,
                Radio76559_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                "Radio76559_playlist.json");
        intent.putExtra(
                "com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, save it
     * afterwards and announce PLAYLIST_EXPANDED, and starts the refresh spinner.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent intent = new Intent(
                "com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio76559_PlaylistManager.class);

        // Hand the playlist manager a base playlist to expand
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The base playlist uses the same folder, id and modes as the fixed playlist built in
        // onCreate, so isSameAs still matches after expansion.
        builder.folder = "Radio76559/radio_playlist_151528_130378_76559";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The base playlist is handed over through a static slot before the service starts, since
        // the intent carries only resource ids and the file name.
        Radio76559_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76559_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76559_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76559_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76559_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio76559_playlist.json");
        // Save the playlist after the expansion is complete
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The expanded result is written to the same file startPlaylistLoad reads.
        startService(intent);

        // Start the UI refresh animation
        this.startRefreshAnimation();
    }

    /**
     * Sends the current playlist to the manager through the same static slot and asks it to write
     * "Radio76559_playlist.json".
     */
    private void savePlaylist() {
        // Save the playlist through the playlist manager
        Intent intent = new Intent(
                "com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.action.SAVE",
                null,
                this,
                Radio76559_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio76559_playlist.json");
        Radio76559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	// Sets up the playlist adapter, sets the starting scroll position, and autoplays at the requested index
    private void setupAdapter() {
        // Does nothing before onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }

        // Setup the recycler view
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, context menu and
            // click listener; later calls only swap the playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio76559);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the first visible item from the last playback state, or to the first item by default
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Restores the first fully visible row stored by savePlaybackState, defaulting to 0.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Check if we have an active playlist
        if (playlist != null && audioService != null) {
            // Check if we need to autoplay a specific track index
            if (autoPlayTrack >= 0) {
                // Check if this is the current audio service playlist
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Cue up this track if the service is stopped
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // The requested track is played only when the service is stopped, or paused on
                    // another playlist, so playback in progress is not interrupted.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // Check if this is the current audio service playlist
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Cue up track 0 if the service is stopped
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay the method returns without touching autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

	/**
	 * A named preferences file separate from getPreferences, which holds the list position;
	 * shuffle and repeat modes live here.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
    }

    // Returns the saved repeat mode, or OFF by default
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name must match a RepeatMode constant, since valueOf throws for any other
        // name.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

	// Returns the current playback order
	private Playlist.ShuffleMode getPlaylistMode() {
	    // A saved name wins; without one the active playlist's order is used, then the service's,
	    // then SEQUENTIAL.
	    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
	    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

	    // Without a saved order, use the active playlist's order first
	    if (mode == null) {
	        if (playlist != null) {
	            return playlist.shuffleMode;
	        }

	        // Otherwise, use the playback order in the playlist used by the running audio service
	        if (audioService != null) {
	            return audioService.getShuffleMode();
	        }

	        // Otherwise return the default playback order
	        mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

	    return mode;
	}

	// Sets the current playback order in the active playlist and service, if they are running
	private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
	    // Set the playlist playback order
	    if (playlist != null) {
	        // The mode is written to both the local and the service playlist so the next track
	        // choice follows it whichever one drives playback.
	        playlist.shuffleMode = mode;
        }

        // Set the audio service playback order when active
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the changes
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a toast for the change
        if (description != null && description.length() > 0) {
            showToast(description);
        }
	}

    // Sets the current repeat mode in the running audio service and active playlist
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        // Set the running audio service repeat mode
        if (audioService != null) {
            // The service is updated through its own setter, while the local playlist's field is
            // set directly.
            audioService.setRepeatMode(mode);
        }

        // Set the active playlist repeat mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the changes
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a toast for the change
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

	// Persists the current list position, playback state and track index
    private void savePlaybackState() {
        // Stores the first fully visible row, using 0 when none is fully visible, together with
        // the playlist's player state and current index.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist isSameAs this one; most UI updates
     * are gated on it.
     */
    private boolean isPlaylistActive() {
        // Returns true if an audio service is servicing this playlist
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Returns true if the cached file at the given path exists
    private boolean cachedFileExists(String path) {
        // The cache service maps the stored name to a path; a null or empty name counts as absent.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    private void setTimeText(String text) {
        // The view is looked up lazily because onStop may have released references and the
        // controls come from an inflated stub.
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only while playing this screen's playlist; otherwise play shows, for example
        // while another playlist plays.
        boolean requestPlayVisible = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (requestPlayVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (requestPlayVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Resets the seek bar and the elapsed time display
    private void resetProgress() {
        // Used on the Stopped state to put the seek bar and time text back to the start.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /*
    * Refreshes the playback UI (title, time and buttons) from
    * audio service state
    */
    private void refreshPlaybackUi() {
        // Exit if no audio service is bound
        if (audioService == null) {
            return;
        }

        // Make sure the audio service is servicing the current playlist
        if (!isPlaylistActive()) {
            // A service busy with another playlist leaves this screen's controls alone.
            return;
        }

        // Refresh the UI ports
        if (audioService.hasTrack()) {
            // The title is rewritten only after its reference was dropped, by onStop or playTrack,
            // so a live title is not overwritten.
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int timePosition = audioService.getPosition();
            if (timePosition != -1) {
                setTimeText(TimeFormatter.format(timePosition));
            } else {
                setTimeText("0:00");
            }

            // Start up the progress UI animation loop when we're playing
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing any queued run first keeps a single progress loop running when this
                    // method is called repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            // No track loaded means the time resets to "0:00".
            setTimeText("0:00");
        }

        // Update the play and pause view images
        updatePlayButtons(audioService.isPlaying());
    }

	// Handle audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles service broadcasts, ignoring every one unless the service's playlist is this
		 * one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Skip this event if this activity is not servicing the currently playing playlist
			if (!isPlaylistActive()) {
                return;
            }

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is parsed with valueOf, so it has to be a PlaybackState constant
                // name.
                String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState value = AudioService.PlaybackState.valueOf(state);
                switch (value) {
                    // Playing restarts the progress loop through refreshPlaybackUi and stops
                    // blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                    break;

                    // Preparing shows the new title and resets progress before playback begins.
                    case Preparing:
                        // Update the track title with the track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();

                        // Reset the progress indicator
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    break;

                    // Paused blinks the time display until playback resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                    break;

                    // Stopped resets progress and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();

                        // Clear the radio name if the track title isn't the default
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    break;

                    default:
                    break;
                }

                // Refresh the playlist adapter to update the per-row status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows display per-track status, so every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and updates the seek bar when one exists, the
                // time text in every case.
                if (seekBar != null) {
                    // Update the progress bar
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // Update the elapsed time text
                    int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The audio service is reporting a now playing text change
                String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; text arriving while stopped is blanked when the
                // title is not the no_track string, matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change
            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // The audio service is reporting an error
                String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                // Error messages replace the title; a missing message changes nothing.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
		}

	}

    // Handle set ringtone service broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone results are received but leave the UI unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update when the ringtone is set
            } else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update on a ringtone error
            }
        }
    }

    // Handle playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlist manager results: adopts loaded or expanded playlists, expands when
         * nothing could be loaded, and stops the spinner on expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync the audio service if it has no playlist or is using this one
                boolean syncAudioService = false;
                // Whether to push to the service is decided against the old playlist before it is
                // replaced, so the service is updated only when it has no playlist or is playing
                // this one.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    syncAudioService = (servicePlaylist == null || servicePlaylist.isSameAs(Radio76559.this.playlist));
                }

                // Retrieve the current playback order and repeat mode
                Playlist.RepeatMode repeatMode = Radio76559.this.getRepeatMode();
                // Read before the playlist is replaced, so with no saved mode this takes the old
                // playlist's order.
                Playlist.ShuffleMode mode = Radio76559.this.getPlaylistMode();

                // Attempt to retrieve the playlist from the manager
                Playlist playlist = Radio76559_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Store the playlist reference
                    Radio76559.this.playlist = playlist;

                    // Sync the loaded playlist data with the activity settings
                    Radio76559.this.playlist.repeatMode = repeatMode;
                    // The saved repeat and shuffle choices override whatever the loaded file
                    // contained.
                    Radio76559.this.playlist.shuffleMode = mode;

                    // Update the playlist with the audio service state
                    Radio76559.this.syncPlaylistFrom(Radio76559.this.playlist);

                    // The order is adapter, then save, then service push, so the list shows the
                    // new playlist before the service receives it.
                    setupAdapter();

                    // Save the playlist
                    savePlaylist();

                    // Update the audio service queue from the playlist
                    if (syncAudioService) {
                        audioService.setPlaylist(Radio76559.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the UI if the playlist is running
                    Radio76559.this.refreshPlaybackUi();

                    // Set the UI to paused animation if that's in effect
                    if (audioService != null &&
                            Radio76559.this.isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A service paused on this playlist resumes the blinking display after the
                        // reload.
                        Radio76559.this.startBlink();
                    }
                }
            } else if ("com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Perform an expansion of the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Sync the audio service if it has no playlist or is using this one
                boolean syncAudioService = false;
                // PLAYLIST_NOT_LOADED triggers expandPlaylist; PLAYLIST_EXPANDED repeats the load
                // handling without saving, since the expand request already asked the manager to
                // save.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    syncAudioService = (servicePlaylist == null || servicePlaylist.isSameAs(Radio76559.this.playlist));
                }

                // Retrieve the current playback order and repeat mode
                Playlist.RepeatMode repeatMode = Radio76559.this.getRepeatMode();
                Playlist.ShuffleMode mode = Radio76559.this.getPlaylistMode();

                // Attempt to retrieve the playlist from the manager
                Playlist playlist = Radio76559_PlaylistManager.getCurrentPlaylist();
                // The spinner stops after this block even when no playlist came back.
                if (playlist != null) {
                    // Store the playlist reference
                    Radio76559.this.playlist = playlist;

                    // Sync the loaded playlist data with the activity settings
                    Radio76559.this.playlist.repeatMode = repeatMode;
                    Radio76559.this.playlist.shuffleMode = mode;

                    // Update the playlist with the audio service state
                    Radio76559.this.syncPlaylistFrom(Radio76559.this.playlist);

                    // Set up the UI
                    setupAdapter();

                    // Update the audio service queue from the playlist
                    if (syncAudioService) {
                        audioService.setPlaylist(Radio76559.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // Let the user know that we're done refreshing
                Radio76559.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update when the playlist is saved
            } else if ("com.mivorio.dev130378.app151528.Radio76559.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the result for which this error is being reported
                String statusResultName = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING needs action, stopping the spinner started by
                // expandPlaylist.
                if (statusResultName != null) {
                    // Parse the status result
                    PlaylistStatus result = PlaylistStatus.valueOf(statusResultName);

                    // Handle specific error conditions
                    switch (result) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Radio76559.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called when a track info fetch finishes; task references are cleared at once and the dialog
     * swap is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // clean up references
        trackInfoTask = null;
        pendingItem = null;

        // Through the handler, the progress dialog is removed before dialog 2 is filled and shown,
        // so the two never appear together.
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // Remove the progress dialog
                    removeDialog(3);

                    // Fill the track info display fields with the item data and metadata
                    Radio76559.this.fillTrackInfo(item, metadata);

                    // Reset the track info scroll position
                    Radio76559.this.trackInfoScrollY = 0;

                    // Show the track info display
                    Radio76559.this.showingTrackInfo = true;
                    Radio76559.this.showDialog(2);

                    // The diagnostic records whether the URL matches the last failed 7.html.
                    String status = Radio76559.this.isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackDiagnostic("Radio", "Show Track Info", status);
                }
            });
        }
    }

    // Fills the track info fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // StreamMetadata.empty() is compared by reference to mean no stream data.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the track title becomes title, two line breaks, then the song;
            // otherwise it is the item title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The shoutcast text has five lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for this
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Handle playlist/audio cache service broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Copies the audio service's current track and state into the given playlist and hands it to the service
    private void syncPlaylistFrom(Playlist playlist) {
        // Aligns the given playlist with the service: a service playlist with another identity is
        // left untouched, otherwise the current index and player state are copied and the playlist
        // is handed to the service.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this playlist object, the index search is skipped
                // and only the state is copied.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item matches the item
                    // the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Otherwise the playing item is searched by item first, then by URL;
                            // for example a rebuilt item with the same URL is still found.
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that stays -1 leaves the current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // Runs even when the service had no playlist, which installs this one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, so the text is still saved with
        // the instance state.
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showToast(String notice) {
        if (notice != null && notice.length() > 0) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast!= null) {
                toast.setText(notice);
                toast.show();
            }
        }
    }

    /**
     * Selects the index locally and, with a service and an adapter item at that index, makes this
     * playlist the service's and sends it a play command.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the item is read so the local playlist reflects the choice
            // even without a service.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // Inform the audio service that we're now the active playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playback of the selected track
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The play intent targets the service's class and carries the index.
            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Dropping the title reference makes refreshPlaybackUi write the service's now playing
            // text.
            titleView = null;
            // If the bind has not completed, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the UI; otherwise the UI refreshes now.
            if (!serviceBound) {
                this.serviceBinding = true;
                this.bindService(
                        playIntent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

	@Override
	public final void onItemClick(int adapterPosition) {
        // Ignore invalid positions
        if (adapterPosition < 0) {
            return;
        }
		// Plays the tapped row and logs a play event.
		playTrack(adapterPosition);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio76559");
	}

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Prev and next go through the service when it plays this playlist; otherwise they only
        // move the local playlist and redraw the rows.
        switch (view.getId()) {
			case R.id.prev:
				if (isPlaylistActive()) {
					Intent previousIntent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					this.startService(previousIntent);
				} else if (playlist != null) {
					playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.play:
				// The current index, or 0 without a playlist, is sent so play resumes at the
				// selected row.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

	                Intent playIntent = new Intent(
	                        audioService.getPlayAction(),
	                        null,
	                        this,
	                        audioService.getClass());
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
	                this.startService(playIntent);
	                // Log this play event
	                getEventName();
	                getActivityTitleForAnalytics();
	                Analytics.trackEvent("Radio", "Play", "Radio76559");
				}
				break;

			case R.id.pause:
				// Pause and stop are sent whenever the service is bound, even if it is playing
				// another playlist.
				if (audioService != null) {
					Intent pauseIntent = new Intent(
	                        audioService.getPauseAction(),
	                        null,
	                        this,
	                        audioService.getClass());
					this.startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
	                        audioService.getStopAction(),
	                        null,
	                        this,
	                        audioService.getClass());
					this.startService(stopIntent);
				}
				break;

            case R.id.next:
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					this.startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE from the stored or effective mode and
				// confirms the change in a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Set mode to shuffle
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Set mode to sequential
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
				break;

			default:
        		break;
        }
    }

    // Brings the cache state of each playlist item in line with the cached files and the audio service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Radio76559 activity;

        /**
         * Walks every playlist item on a background thread, reconciling the cache service's
         * entries with the files on disk and with what the audio service is doing, and returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Both readiness checks are read once before the loop and apply to every item.
                boolean storageReady = NetworkState.isCacheAvailable();
                boolean networkReady = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is only meaningful on the same playlist; otherwise
                    // AudioItem.empty() matches nothing.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so onStop's cancel halts it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // An entry flagged cached loses the flag when storage is
                                    // unavailable or its file is gone.
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet flagged gets the flag when its
                                    // file exists, otherwise it drops back to NONE.
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state was read before the updates above, so the checks below
                                // see the earlier state.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are resubmitted once the network allows
                                // downloads, but only for downloadable non-stream items.
                                if (networkReady && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // Entries still marked playing or streaming that are not the
                                    // service's current item are set to STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED to match the
                            // service.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED entries are checked
                    // against the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag travels back to onPostExecute on the UI thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
