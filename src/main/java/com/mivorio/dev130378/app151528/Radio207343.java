/*
 * Shows a playlist of radio tracks in a RecyclerView and controls a bound AudioService by starting
 * it with play, pause, stop, previous and next intents, while local broadcasts from that service
 * update the title, time, seek bar and buttons. The playlist is either built straight from
 * resource arrays or loaded and expanded by Radio207343_PlaylistManager, which hands it back
 * through a static setter/getter pair and a broadcast that PlaylistManagerReceiver applies.
 * onStart binds the service and registers three receivers, and onStop unbinds and unregisters
 * them, so broadcasts are handled only between those two calls. Context and options menus open a
 * two-step track-info dialog (progress id 3, then info id 2), set ringtones after permission
 * steps, share text and drive cache downloads.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks;
 * populateList passes this activity to the adapter for each of those roles, so row taps arrive at
 * onItemClick and row long-presses at onItemContextMenu.
 */
public class Radio207343 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener 
{
    private static boolean enabled;
    /**
     * The list on screen. PlaylistManagerReceiver replaces it when the manager broadcasts a loaded
     * or expanded list, and onServiceConnected replaces it with the service's own instance when
     * the two are isSameAs, so that both then share one object.
     */
    private Playlist playlist;

    static { enabled = true; }

    /**
     * Static and shared by all instances; isParentReachable asks it whether the activity runs
     * under the "material" theme.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    /**
     * Yields "radio_event": "Radio" lowercased is "radio", then "_event" is appended.
     */
    private static String analyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * -1 means unset; onCreate replaces it with ColorNames.getDefault, and its name is used as
     * share text when no track can be described.
     */
    int themeColor;
    /**
     * Background for the controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int controlsColor;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds the refresh action, and null again whenever that action
     * is removed; startRefreshSpin and stopRefreshSpin check it before touching the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records a spin request made while refreshItem was still null, so onCreateOptionsMenu can
     * start the spin once the item exists; also saved in the bundle.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh action stays in the options menu; it is set from
     * playlistExpandable, so fixed resource lists show no refresh action.
     */
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager's
     * expansion step; controls loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by populateList or by onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack;

    /**
     * True while the info dialog (id 2) is up; saved and restored so the dialog contents survive
     * recreation, and cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings fill the info dialog in onPrepareDialog; an empty or null value hides
     * that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch for the progress dialog (id 3) is pending; saved as a
     * Parcelable so a fetch interrupted by recreation forces a fresh playlist load in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    Cancelable trackInfoTask;
    /**
     * A stream URL compared in differsFromLastBad; when an item's URL equals it, the stream fetch
     * is skipped and empty metadata is shown. volatile makes a write from another thread visible
     * to the UI thread.
     */
    volatile String lastBadInfoUrl;

    /**
     * Obtained from the binder in onServiceConnected and dropped only in onDestroy, so it can
     * still point at the service between onStop and the next connection.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    /**
     * True from bindService until onStop; together with audioServiceBound it keeps onStart from
     * binding twice before onServiceConnected has run.
     */
    private boolean audioServiceStarting;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so at most one of each is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local (in-process) broadcasts; set first in onCreate because onStart and onStop register and
     * unregister all receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The cache service, with its bound flag, is set in cacheConnection; when null, the download
     * menu actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheListeners pendingTask;
    /**
     * Cancelled and nulled in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Read from PodcastPreferences on every onStart; starts as STREAM.
     */
    private PlayerType playbackMode;

    /**
     * The view fields are looked up lazily by id and cached; onStop nulls titleView and seekBar so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Tint for the control icons and texts; applyThemeColor overwrites it from the toolbar theme
     * or the swatch.
     */
    private int textColor;
    private int secondaryColor;

    /**
     * The first three flags gate the ringtone, notification and alarm context items (groups 1, 2,
     * 3); the constructor sets all three false, so those items are not added.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Moves the share action into the action bar with an icon; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareInActionBar;

    /**
     * Toggled by blinkTimer so the time text flashes while playback is paused.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts onto the thread that built the activity;
     * showTrackInfo and the fetch error paths use it to reach the UI.
     */
    private final Handler uiHandler;

    /**
     * The text last given to showTrackTitle; saved in the bundle and shown again in onCreate after
     * recreation.
     */
    private String statusText;
    /**
     * The inflated body of the info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, restored by a posted scrollTo in
     * onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;

    /**
     * One Toast reused by showToast so that rapid messages change its text rather than creating
     * new toasts.
     */
    private Toast toast;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * -1 means no pending request. Both pending values live through the write-settings screen and
     * the permission dialog and are saved in the bundle, so they survive recreation in between.
     */
    private int pendingRequestCode; // permission request / result
    private int pendingTrackIndex;
    
    /**
     * Sets the sentinels before onCreate reads them: -1 for unset theme color, auto-play track and
     * pending request, and the fixed tint from the existing comment for both text colors.
     */
    public Radio207343()
    {
        themeColor = -1;
        autoPlayTrack = -1;

        playbackMode = PlayerType.STREAM;

        // 0xDFFFFFFF
        textColor = -536870913;
        secondaryColor = -536870913;

        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;

        shareAllowed = true;
        shareInActionBar = true;

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

        audioServiceBound = false;
        audioServiceStarting = false;

        blinkOn = false;
        uiHandler = new Handler();

        toast = null;
        displayRotation = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio207343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, which setPlaybackOrder and
     * setRepeatMode write and getPlaybackOrder and PlaylistManagerReceiver read.
     */
    private SharedPreferences getAudioPrefs() 
    {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gates almost all service-driven UI: broadcast handling, the pause button and the
     * previous/next routing. It is false while no service reference exists or no playlist is
     * shown.
     */
    private boolean isPlayingPlaylist() 
    {
        // True when the audio service holds the playlist shown by this activity
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Only the file name travels in the intent; the playlist itself is stored through the
     * manager's static setter before the SAVE service is started.
     */
    private void savePlaylist() 
    {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.action.SAVE", null, this, Radio207343_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio207343_playlist.json");
        Radio207343_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Picks the order by priority: the saved PLAYLIST_MODE preference, then the shown playlist's
     * mode, then the service's, then SEQUENTIAL. For example, with no preference, no playlist and
     * no service bound, the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() 
    {
        String savedOrder = getAudioPrefs().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws IllegalArgumentException when the stored name matches no ShuffleMode
        // constant, so the preference must hold names written by setPlaybackOrder.
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;

        if (order == null) 
        {
            if (playlist != null) 
            {
                return playlist.shuffleMode;
            } 
            if (audioService != null) 
            {
                return audioService.getShuffleMode();
            } 
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Null or empty text is ignored. The Toast is created once with empty text and then only has
     * its text replaced and is shown again.
     */
    private void showToast(String text) 
    {
        if (text != null && text.length() > 0) 
        {
            if (this.toast == null) 
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) 
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the theme helper reports the "material" theme.
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained before anything else because onStart, which runs after onCreate, registers all
        // three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio207343_activity_title);

        {
            // Swaps the stub for the radio_controls layout; when inflation gives nothing back, the
            // stub is hidden so it takes no space.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if(stub != null)
            {
                stub.setLayoutResource(R.layout.radio_controls);
                // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout
                // instead of taking one from the stub.
                stub.setInflatedId(-1);
                if(stub.inflate() == null)
                {
                    stub.setVisibility(View.GONE);
                }
            }

            // The buttons are looked up only after the stub has been inflated, because they live
            // in the inflated layout; the null checks keep any value already cached.
            if(playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null)
            {
                playButton.setOnClickListener(this);
            }

            if(pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null)
            {
                pauseButton.setOnClickListener(this);
            }

            if(stopButton == null)
            {
                stopButton = (ImageButton) findViewById(R.id.stop);
            }
            if(stopButton != null)
            {
                stopButton.setOnClickListener(this);
            }

        }

        // Initialize our recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that the list's own size does not change with its contents, letting
        // RecyclerView skip some relayouts when items change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fills the default when the field still holds the -1 sentinel from the constructor.
        if(themeColor == -1)
        {
            themeColor = ColorNames.getDefault(this);
        }

        // systemRepeatMode only records here that a track-info fetch item was saved; together with
        // showingTrackInfo it makes the playlist load below accept no cached age.
        boolean systemRepeatMode = false;
        // Restores what onSaveInstanceState wrote; the key strings must match those in that method
        // exactly.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)systemRepeatMode = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                // Reapplies the saved status text so the title line does not go blank after
                // rotation.
                showTrackTitle(statusText);
            }
            // A spin requested before recreation is restarted by onCreateOptionsMenu once the
            // refresh item exists again.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent e = getIntent();
        // The intent extras are read only on a fresh start, so recreation after rotation does not
        // replay the auto-play request.
        if(e != null && savedInstanceState == null)
        {
            autoPlayTrack = e.getIntExtra("AutoPlayTrack", -1);
            e.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Three paths: no manager load running and an expandable list, so load from the saved
        // file; no load running and a fixed list, so build it here from resources; or a load
        // already running, whose broadcast will deliver the list later.
        if (!Radio207343_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio207343_track_types, R.array.Radio207343_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                // | binds tighter than ?:, so the test is (showingTrackInfo | systemRepeatMode).
                // For example, with the info dialog open, the max age is 0 and the stored file
                // counts as too old; otherwise a file up to one day old is accepted.
                loadPlaylist(showingTrackInfo | systemRepeatMode ? 0L : 86400000L); // one day
            }
            else
            {
                // Builds a fixed list from the files, titles, descriptions and types arrays under
                // the asset folder; the id is this class's name, so lists made here and in
                // refreshPlaylist carry the same id.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.folder = "Radio207343/" + "radio_playlist_151528_130378_207343";
                Playlist.PlaylistExpander pb2 = pb.withResources(this, R.array.Radio207343_track_files, R.array.Radio207343_track_titles, R.array.Radio207343_track_descriptions, R.array.Radio207343_track_types);
                pb2.source = Playlist.PlaylistSource.AUTOMATIC;
                pb2.shuffleMode = getPlaybackOrder();
                pb2.repeatMode = Playlist.RepeatMode.OFF;
                pb2.id = getClass().getName();
                // populateList runs at once, because no manager broadcast will follow for a fixed
                // list.
                playlist = pb2.build();
                populateList();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after recreation they already came
            // from the bundle.
            if(savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio207343_track_types, R.array.Radio207343_track_files);
            }

            // An expansion already running is shown by spinning the refresh action, which
            // PLAYLIST_EXPANDED or ERROR_EXPANDING later stops.
            if(Radio207343_PlaylistManager.isExpanding(this))
            {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(disp != null)
        {
            displayRotation = disp.getRotation();
        }

        // -1 makes applyThemeColor derive the text color from the toolbar theme instead of a
        // swatch.
        applyThemeColor(-1);
    }

    /**
     * Syncs the title, time, progress timer and play/pause buttons from the service, but only when
     * the service holds the shown playlist.
     */
    private void refreshNowPlaying() 
    {
        if (audioService != null) 
        {
            boolean playlistContainsTrack = isPlayingPlaylist();
            if (playlistContainsTrack)
            {
                if (audioService.hasTrack()) 
                {
                    // The title is fetched only when titleView is null, that is before its first
                    // lookup or after playTrack or onStop cleared it; otherwise broadcasts keep
                    // the title current.
                    if (titleView == null) 
                    {
                        showTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 instead of being
                    // formatted.
                    if (position != -1) {
                        showTime(TimeFormatter.format(position));
                    } else {
                        showTime("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) 
                    {
                        if (timeView != null) 
                        {
                            // Removing before reposting keeps at most one pending progressUpdater
                            // on this view, so repeated calls do not speed up the ticks.
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } 
                else 
                {
                    showTime("0:00");
                }

                boolean playing = audioService.isPlaying();

                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Installs a freshly loaded list into the service while carrying over which track is current.
     * When the service holds a list other than the shown one, it is replaced only if isSameAs
     * matches the new list; otherwise the method returns and leaves the service alone.
     */
    private void setPlaylistFromManager(Playlist newList) 
    {
        if (audioService != null && newList != null) 
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                if (!current.equals(this.playlist)) 
                {
                    if (!current.isSameAs(newList)) 
                    {
                        return;
                    }

                    // Keeps the service's index only while it still points at the item actually
                    // playing; otherwise the playing item is found in the new list by identity,
                    // then by URL. For example, playing item at index 4 of the old list and found
                    // at index 2 of the new one gives 2.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) 
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) 
                        {
                            currentIndex = newList.indexOf(item);
                            if (currentIndex == -1) 
                            {
                                currentIndex = newList.indexOfUrl(item.url);
                            }
                        } 
                        else 
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(currentIndex)) 
                    {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the player state so the row display in the new list matches what the
                // service is doing.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            // The same player type value 3 is set everywhere this activity hands a list to the
            // service, and is sent as the PLAYER_TYPE extra on the service intents.
            audioService.playerType = 3;
        }
    }

    /**
     * The parameter means playback is active: pause then shows and play hides, and the reverse
     * otherwise. It is forced false when the service is not playing this activity's list, so
     * another list's playback leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean visible) 
    {
        visible = visible && isPlayingPlaylist();

        if (playButton == null) 
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) 
        {
            if (visible) 
            {
                playButton.setVisibility(View.GONE);
            } 
            else 
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) 
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) 
        {
            if (visible) 
            {
                pauseButton.setVisibility(View.VISIBLE);
            } 
            else 
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found yet, so the text is still saved in
     * the bundle and shown after recreation.
     */
    private void showTrackTitle(String title) 
    {
        statusText = title;

        if (titleView == null) 
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) 
        {
            titleView.setText(title);
        }
    }

    /**
     * -1 derives the tint from the toolbar theme's text color; if the theme attribute does not
     * resolve (id 0), textColor keeps its previous value. The parameter shadows the field, which
     * is left untouched.
     */
    private void applyThemeColor(int themeColor) 
    {
        if (themeColor == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) 
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                textColor = themeColor;
            }
        } 
        else 
        {
            textColor = themeColor;
        }

        // secondaryColor starts equal to textColor and is replaced by the theme's active color
        // only when the toolbar theme resolves.
        secondaryColor = textColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) 
        {
            secondaryColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, resId), textColor);
        }

        {
            ImageView v = (ImageView) findViewById(R.id.play);
            if (v != null) {
                // SRC_IN keeps each icon's shape from its alpha channel but paints it entirely in
                // the tint color.
                v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.pause);
            if (v != null) {
                v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.track_title);
            if (v != null) {
                v.setTextColor(textColor);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.time_current);
            if (v != null) {
                v.setTextColor(textColor);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.stop);
            if (v != null) {
                v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Called with the toolbar's background and text colors; bgColor -1 leaves the controls
     * background as it was, and textColor -1 makes applyThemeColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if(bgColor != -1)
        {
            controlsColor = bgColor;
            LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
            if(llControls != null)
            {
                llControls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Caches the time view on first use; when the layout has no such view the text is dropped.
     */
    private void showTime(String ms) 
    {
        if (timeView == null) 
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) 
        {
            timeView.setText(ms);
        }
    }

    /**
     * One-second progress tick that re-arms itself only while the service reports playing, so it
     * stops on its own after pause or stop. It updates the seek bar when one has been looked up,
     * otherwise only the time text.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The service reference is read once so every check in this run uses the same object.
            AudioService srv = audioService;
            if (srv != null) 
            {
                if (seekBar != null) 
                {
                    int position = srv.getPosition();
                    if (position != -1) 
                    {
                        seekBar.setProgress(position);
                        showTime(TimeFormatter.format(position));
                    } 
                    else 
                    {
                        seekBar.setProgress(position);
                        showTime("0:00");
                    }
                    if (srv.isPlaying()) 
                    {
                        seekBar.postDelayed(Radio207343.this.progressUpdater, 1000);
                    }
                } 
                else 
                {
                    int position = srv.getPosition();
                    if (position != -1) 
                    {
                        showTime(TimeFormatter.format(position));
                    } 
                    else 
                    {
                        showTime("0:00");
                    }
                    if (srv.isPlaying()) 
                    {
                        Radio207343.this.timeView.postDelayed(Radio207343.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Flashes the time text by toggling its visibility on each period. Paused state starts it;
     * Playing, Preparing, Stopped and onStop stop it and set the view visible again so it is not
     * left hidden.
     */
    private PeriodicRunner blinkTimer = new PeriodicRunner(new Runnable() {

        @Override
        public void run() 
        {
            if (timeView != null) 
            {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Asks the manager to read the playlist file if it is no older than millisOld; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers refreshPlaylist.
     */
    private void loadPlaylist(long millisOld) 
    {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.action.LOAD", null, this, Radio207343_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio207343_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", millisOld);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view as the spinner. With no menu item yet, the request is
     * deferred through refreshInProgress, which onCreateOptionsMenu checks.
     */
    private void startRefreshSpin()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else
        {
            // spin once the refresh item is created
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears the deferred request, so a
     * later menu build does not restart it.
     */
    private void stopRefreshSpin()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Starts expansion of the resource arrays by the manager. A playlist holding only folder,
     * source, order, repeat and id is passed through the static setter, and the resource ids
     * travel as intent extras.
     */
    private void refreshPlaylist()
    {
        // Uses the application context, so the intent names the manager component without tying it
        // to this activity instance.
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio207343_PlaylistManager.class);

        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.folder = "Radio207343/" + "radio_playlist_151528_130378_207343";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaybackOrder();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = getClass().getName();

        Radio207343_PlaylistManager.setLoadedPlaylist(pb.build());

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio207343_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio207343_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio207343_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio207343_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio207343_playlist.json");
        // Asks the manager to write the expanded list itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
        // ERROR_EXPANDING.
        startRefreshSpin();
    }

    /**
     * Binds the playlist to the list view, restores the scroll position and runs any pending
     * auto-play. Does nothing before the RecyclerView exists.
     */
    private void populateList() 
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so a reload
        // keeps the same adapter object.
        if (recyclerView.getAdapter() == null) 
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio207343));
        } 
        else 
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) 
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) 
        {
            // Scrolls to the first fully visible row stored by saveListState; 0 when nothing was
            // stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) 
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) 
        {
            // && binds tighter than ||, so auto-play happens when the service is stopped, or
            // paused on a different list; it never interrupts playback already running. The
            // requested track is cleared whether or not it played.
            if (autoPlayTrack >= 0) 
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) 
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } 
            else if (autoPlayFirst) 
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) 
                {
                    playTrack(0);
                }
            } 
            else 
            {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Writes the first fully visible row plus the playlist's player state and current index to
     * this activity's own preferences; -1 (no row fully visible) is stored as 0. commit writes
     * synchronously before returning.
     */
    private void saveListState() 
    {
        if (layoutManager != null) 
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) 
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) 
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) 
                {
                    editor.putInt("listIndex", index);
                    if ( playlist != null ) 
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the row current in the shown list, then hands the list to the service and sends a play
     * intent for that index. Requires the adapter to return an item and a service reference;
     * otherwise only the index changes.
     */
    private void playTrack(int index) 
    {
        if (playlist != null) 
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next refreshNowPlaying fetch the title from the service
            // again.
            titleView = null;
            // When not bound yet, the play intent itself is used to bind; once connected,
            // onServiceConnected refreshes the display.
            if (!audioServiceBound) 
            {
                audioServiceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } 
            else 
            {
                refreshNowPlaying();
            }
        }
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its label; any other value throws IllegalArgumentException.
     * The values match the types that setRingtone sends to SetRingtoneService.
     */
    private String getTypeLabel(int type)
    {
        int id;
        switch (type) 
        {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Builds share text as title, then album, artist and year in parentheses separated by commas
     * with empty parts dropped, then the URL when the item shows it. For example, title "A",
     * artist "B" and year "1999" with no album gives "A (B, 1999)". With no title the URL alone is
     * used.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) 
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            description = item.title;
            if (hasAlbum || hasArtist || hasYear) 
            {
                description += " (";
                if (hasAlbum) 
                {
                    description += album;
                    if (hasArtist) 
                    {
                        description += ", " + artist;
                    }

                    if (hasYear) 
                    {
                        description += ", " + year;
                    }
                } 
                else if (hasArtist) 
                {
                    description += artist;

                    if (hasYear) 
                    {
                        description += ", " + year;
                    }
                } 
                else if (hasYear) 
                {
                    description += year;
                }

                description += ")";
            }

            if (item.showsUrl()) 
            {
                if (description.length() > 0) 
                {
                    description += " ";
                }
                description += item.url;
            }
        } 
        else if (item != null && item.url != null && item.url.length() > 0) 
        {
            description = item.url;
        }

        // A non-empty description is wrapped in the listening_to format; an empty one returns ""
        // so callers can choose their own fallback.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE reports false.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Applies playback broadcasts from the audio service to the controls. Every broadcast is
     * ignored while the service holds a playlist other than the shown one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context ctx, Intent intent) 
        {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) 
            {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) 
            {
                final String stateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is missing or names no PlaybackState, so the
                // service must send exact constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) 
                {
                    case Stopped:
                        // The seek bar is looked up only in the Stopped case; elsewhere it is used
                        // only if it was already found.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) 
                        {
                            seekBar.setProgress(0);
                        }

                        showTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeView != null) 
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop unless it already shows the no_track text,
                        // which is kept visible.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            showTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused starts the blink so the frozen time flashes; the other states
                        // stop it and make the view visible.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) 
                        {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) 
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        AudioService service = audioService;
                        if(service != null)
                        {
                            // While preparing, the title comes from the service's now-playing text
                            // and the time resets to 0:00.
                            showTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) 
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) 
                        {
                            seekBar.setProgress(0);
                        }
                        showTime("0:00");
                        break;
                    default:
                        break;

                }

                // Every state change redraws all rows so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) 
                {
                    adapter.notifyDataSetChanged();
                }
            } 
            else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) 
            {
                if (seekBar != null) 
                {
                    // The seek position extra defaults to 0 ms, so a broadcast without it shows
                    // 0:00.
                    int ms = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    showTime(TimeFormatter.format(ms));
                } 
                else 
                {
                    int ms = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    showTime(TimeFormatter.format(ms));
                }
            } 
            else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
            {
                String title = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as no_track. A non-empty text arriving while the service is
                // stopped blanks the title instead, unless the title currently shows no_track.
                if (title == null || title.length() == 0) 
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                showTrackTitle(title);
            } 
            else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) 
            {

            } 
            else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) 
            {
                String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if(message != null)
                {
                    showTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
        }
    }

    /**
     * Receives the manager's load, expand, save and error broadcasts and swaps the new list into
     * the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context ctx, Intent intent) 
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
            {
                AudioService as = audioService;
                // Computed before playlist is replaced: true when the service has no list or its
                // list matches the old shown one, so the service is also moved to the new object.
                boolean playingPlaylist = as != null && (as.getPlaylist() == null || as.getPlaylist().isSameAs(playlist));
                // Repeat mode comes from preferences with OFF as default; valueOf throws when the
                // stored name matches no RepeatMode constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loaded = Radio207343_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) 
                {
                    playlist = loaded;
                    // A freshly loaded list starts with the saved repeat mode and with the order
                    // from getPlaybackOrder, whatever the stored file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the current track into the new list and installs it in the service
                    // when allowed, then redraws and writes the file back.
                    setPlaylistFromManager(playlist);
                    populateList();
                    savePlaylist();

                    if (playingPlaylist) 
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlaying();

                    // A list loaded while the service is paused on it starts the blink, as the
                    // Paused broadcast would.
                    boolean isPlayingPlaylist = isPlayingPlaylist();
                    if (audioService != null && isPlayingPlaylist) 
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) 
                        {
                            if (blinkTimer != null) 
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } 
            else if ("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
            {
                // No usable saved file: the list is expanded from resources instead, and that
                // answer comes back as PLAYLIST_EXPANDED.
                refreshPlaylist();
            } 
            else if ("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
            {
                // Same swap as for a loaded list, minus the save, because the expansion was asked
                // to save its own result.
                AudioService as = audioService;
                boolean playingPlaylist = as != null && (as.getPlaylist() == null || as.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loaded = Radio207343_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) 
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    populateList();

                    if (playingPlaylist) 
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a list came back.
                stopRefreshSpin();
            } 
            else if ("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
            {

            } 
            else if ("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.broadcast.ERROR".equals(action)) 
            {
                final String statusString = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusString != null) 
                {
                    // STATUS must name a PlaylistStatus constant. An unknown name makes
                    // valueOf throw, while a missing extra is skipped by the null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) 
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion affects the screen, by stopping the spinner;
                            // loading and saving errors are ignored here.
                            stopRefreshSpin();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context ctx, Intent intent) 
        {
            final String action = intent.getAction();

            if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) 
            {
                "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles binding to the audio service. On connect, the service object comes from the binder's
     * serviceRef, the display syncs, and the shown list is either given to an empty service or
     * replaced by the service's own matching instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            refreshNowPlaying();

            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (audioService != null && isPlayingPlaylist) 
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused) 
                {
                    if (blinkTimer != null) 
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) 
            {
                Playlist playlist2 = audioService.getPlaylist();
                // A service with no list or an empty one receives the shown list without
                // auto-play, so binding alone does not start playback.
                if (playlist2 == null || playlist2.size() == 0) 
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } 
                else 
                {
                    // When both lists match, the activity adopts the service's instance so index
                    // and state changes seen by either side are shared.
                    if (playlist.isSameAs(playlist2)) 
                    {
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) 
                        {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }

                // Unlike populateList, auto-play on connect plays whatever state the service is
                // in, then clears both auto-play requests.
                if (autoPlayTrack >= 0) 
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } 
                else if (autoPlayFirst) 
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
            audioServiceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file first and then merges this activity's own cache
     * file into it; the order matters because the merge targets the selected cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio207343_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
            // Any pending cache task is dropped along with the binding.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Background pass that reconciles cache entries with files on disk and with what the service
     * plays; a true result makes onPostExecute redraw the list. The activity field must be set
     * before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio207343 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // Unboxes the Boolean from doInBackground; a cancelled task skips the redraw.
            Boolean refreshList = (Boolean)result;
            if(!isCancelled() && refreshList)
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if(a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set true whenever an entry's flag or state is changed, so an unchanged cache causes
            // no redraw.
            Boolean result = false;
            if(activity.playlist != null && activity.cacheService != null)
            {
                AudioItem item;
                // A cached file counts as available only when isCacheAvailable is true and the
                // file exists; otherwise its flag is cleared.
                boolean onWifi = NetworkState.isCacheAvailable();
                boolean connected = NetworkState.isDownloadAllowed();


                if(activity.audioService != null)
                {
                    AudioItem currentItem;
                    String url;

                    // When the service plays a different list, currentItem is AudioItem.empty() so
                    // that no row of this list matches the playing item.
                    boolean sameTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = sameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    // The cancellation check on each row lets onStop end the pass between rows.
                    for(int k = 0; k < n && !isCancelled(); k++)
                    {
                        item = activity.playlist.getItem(k);
                        if(item == null) continue;
                        url = item.url;

                        boolean samePlaylistItem = item.isSameAs(currentItem);

                        if(activity.cacheService.hasCacheEntry(url))
                        {
                            CacheItem entry = activity.cacheService.getCacheItem(url);
                            // A flagged entry whose file is gone, or for which isCacheAvailable is
                            // false, loses its cached flag.
                            if(entry.cached)
                            {
                                boolean available;
                                if(onWifi && activity.cacheService != null)
                                {
                                    String path = entry.fileName;
                                    if(path != null && path.length() > 0)
                                    {
                                        File cacheFile = new File(activity.cacheService.getCachePath(path));
                                        available = cacheFile.exists();
                                    }
                                    else
                                    {
                                        available = false;
                                    }
                                }
                                else
                                {
                                    available = false;
                                }

                                if(!available)
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            }
                            else
                            {
                                // A DOWNLOADED entry that is not flagged yet is flagged when its
                                // file exists, otherwise reset to NONE; either way the list needs
                                // a redraw.
                                if(entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean available;
                                    if(onWifi && activity.cacheService != null)
                                    {
                                        String path = entry.fileName;
                                        if(path != null && path.length() > 0)
                                        {
                                            File cacheFile = new File(activity.cacheService.getCachePath(path));
                                            available = cacheFile.exists();
                                        }
                                        else
                                        {
                                            available = false;
                                        }
                                    }
                                    else
                                    {
                                        available = false;
                                    }

                                    if(available)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }

                            CacheItem.CacheState entryState = entry.state;

                            // Queued entries start downloading only while downloads are allowed,
                            // and only for downloadable items that are not live streams.
                            if(connected && entryState == CacheItem.CacheState.QUEUED)
                            {
                                // start queued downloads
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.url);
                                }
                            }
                            else if(entryState == CacheItem.CacheState.PLAYING || entryState == CacheItem.CacheState.STREAMING)
                            {
                                if(!sameTrack || !samePlaylistItem)
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The row playing in the service gets STREAMING or PLAYING, or PAUSED when
                        // paused; a stopped service leaves its state alone.
                        if(sameTrack && samePlaylistItem)
                        {
                            // playing or paused
                            AudioCacheService as;
                            if(activity.audioService.isPlaying())
                            {
                                as = activity.cacheService;
                                if(activity.audioService.isStreaming())
                                {
                                    as.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    as.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                as = activity.cacheService;
                                as.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only the file checks run; queue and playback states are
                    // left untouched.
                    String url;
                    final int n = activity.playlist.size();
                    for(int k = 0; k < n && !isCancelled(); k++)
                    {
                        item = activity.playlist.getItem(k);
                        if(item == null) continue;
                        url = item.url;
                        if(activity.cacheService.hasCacheEntry(url))
                        {
                            CacheItem entry = activity.cacheService.getCacheItem(url);
                            if(entry.cached)
                            {
                                boolean available;
                                if(onWifi && activity.cacheService != null)
                                {
                                    String path = entry.fileName;
                                    if(path != null && path.length() > 0)
                                    {
                                        File cacheFile = new File(activity.cacheService.getCachePath(path));
                                        available = cacheFile.exists();
                                    }
                                    else
                                    {
                                        available = false;
                                    }
                                }
                                else
                                {
                                    available = false;
                                }

                                if(!available)
                                {
                                    activity.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            }
                            else
                            {
                                if(entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean available;
                                    if(onWifi && activity.cacheService != null)
                                    {
                                        String path = entry.fileName;
                                        if(path != null && path.length() > 0)
                                        {
                                            File cacheFile = new File(activity.cacheService.getCachePath(path));
                                            available = cacheFile.exists();
                                        }
                                        else
                                        {
                                            available = false;
                                        }
                                    }
                                    else
                                    {
                                        available = false;
                                    }

                                    if(available)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService as = activity.cacheService;
            }

            return new Boolean(result);
        }
    }

    /**
     * False for a null URL and for the URL recorded in lastBadInfoUrl; onPrepareDialog then shows
     * empty metadata instead of fetching.
     */
    private boolean differsFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadInfoUrl);
    }

    /**
     * Id 2 is the info dialog and id 3 the progress dialog shown while metadata is fetched; other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        switch (id) 
        {
            case 2:
                // The info body is inflated once per dialog creation and kept in trackInfoView,
                // because onPrepareDialog fills it and onSaveInstanceState reads its scroll
                // offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) 
                            {
                                // OK and cancel both clear the flag so the dialog is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() 
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) 
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                final ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        // Cancelling cancels the fetch and removes the dialog so it is rebuilt
                        // fresh next time; with no task running, the dialog is only dismissed.
                        if (trackInfoTask != null) 
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Id 2 fills the info view from the trackInfo fields each time it is shown; id 3 starts the
     * metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) 
    {
        super.onPrepareDialog(id, dlg);
        if (id == 2) 
        {
            if (showingTrackInfo && trackInfoView != null) 
            {
                {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) 
                    {
                        // An empty title shows the track_has_no_title text, so the title line is
                        // never blank.
                        String s = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        view.setText(s);
                    }
                }

                {
                    View hv = trackInfoView.findViewById(R.id.artist_heading);
                    View lv = trackInfoView.findViewById(R.id.artist_line);
                    TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider line and text together when
                    // the value is empty, and shows all three otherwise; the album, year, stream
                    // status and description blocks below follow the same pattern.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) 
                    {
                        if (hv != null) 
                        {
                            hv.setVisibility(View.GONE);
                        }

                        if (lv != null) 
                        {
                            lv.setVisibility(View.GONE);
                        }

                        if (view != null) 
                        {
                            view.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (hv != null) 
                        {
                            hv.setVisibility(View.VISIBLE);
                        }

                        if (lv != null) 
                        {
                            lv.setVisibility(View.VISIBLE);
                        }

                        if (view != null) 
                        {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }
                {
                    View hv = trackInfoView.findViewById(R.id.album_heading);
                    View lv = trackInfoView.findViewById(R.id.album_line);
                    TextView view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) 
                    {
                        if (hv != null) 
                        {
                            hv.setVisibility(View.GONE);
                        }

                        if (lv != null) 
                        {
                            lv.setVisibility(View.GONE);
                        }

                        if (view != null) 
                        {
                            view.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (hv != null) 
                        {
                            hv.setVisibility(View.VISIBLE);
                        }

                        if (lv != null) 
                        {
                            lv.setVisibility(View.VISIBLE);
                        }

                        if (view != null) 
                        {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View hv = trackInfoView.findViewById(R.id.year_heading);
                    View lv = trackInfoView.findViewById(R.id.year_line);
                    TextView view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) 
                    {
                        if (hv != null) 
                        {
                            hv.setVisibility(View.GONE);
                        }

                        if (lv != null) 
                        {
                            lv.setVisibility(View.GONE);
                        }

                        if (view != null) 
                        {
                            view.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (hv != null) 
                        {
                            hv.setVisibility(View.VISIBLE);
                        }

                        if (lv != null) 
                        {
                            lv.setVisibility(View.VISIBLE);
                        }

                        if (view != null) 
                        {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View lv = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) 
                    {
                        if (hv != null) 
                        {
                            hv.setVisibility(View.GONE);
                        }

                        if (lv != null) 
                        {
                            lv.setVisibility(View.GONE);
                        }

                        if (view != null) 
                        {
                            view.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (hv != null) 
                        {
                            hv.setVisibility(View.VISIBLE);
                        }

                        if (lv != null) 
                        {
                            lv.setVisibility(View.VISIBLE);
                        }

                        if (view != null) 
                        {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    View hv = trackInfoView.findViewById(R.id.description_heading);
                    View lv = trackInfoView.findViewById(R.id.description_line);
                    TextView view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) 
                    {
                        if (hv != null) 
                        {
                            hv.setVisibility(View.GONE);
                        }

                        if (lv != null) 
                        {
                            lv.setVisibility(View.GONE);
                        }

                        if (view != null) 
                        {
                            view.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (hv != null) 
                        {
                            hv.setVisibility(View.VISIBLE);
                        }

                        if (lv != null) 
                        {
                            lv.setVisibility(View.VISIBLE);
                        }

                        if (view != null) 
                        {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView svScroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (svScroller != null) 
                            {
                                // Posted so the saved offset is applied after the dialog's views
                                // are laid out, when scrolling can take effect.
                                svScroller.post(new Runnable() 
                                {

                                    @Override
                                    public void run() 
                                    {
                                        svScroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } 
        else if (id == 3) 
        {
            final AudioItem item = trackInfoItem;
            if (item != null) 
            {
                // Live streams use StreamInfoTask on the URL unless the URL matches
                // lastBadInfoUrl, in which case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) 
                {
                    if (differsFromLastBad(item.url)) 
                    {
                        trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio207343_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    } 
                    else 
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } 
                else 
                {
                    trackInfoItem = item;
                    Radio207343_MetadataTrackInfoListener listener = new Radio207343_MetadataTrackInfoListener(this, item);
                    // Assets are opened from the playlist folder. For example, URL "song.mp3" with
                    // folder "a/b" opens "a/b/song.mp3"; with an empty folder the URL is used as
                    // is.
                    if (item.isAsset())
                    {
                        MetadataLoader task = new MetadataLoader(listener);
                        trackInfoTask = task;
                        try 
                        {
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } 
                        catch (IOException e) 
                        {
                            // If the asset cannot be opened, the fetch is abandoned and the info
                            // dialog shows the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(uiHandler != null)
                            {
                                uiHandler.post(new Radio207343_AssetErrorTrackInfoRunnable(this, item));
                            }
                        }
                    } 
                    else 
                    {
                        // Neither live streams nor assets: metadata is read remotely from the item
                        // URL.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            } 
            else 
            {
                // With no item to describe, the progress dialog is dismissed at once instead of
                // waiting on a fetch, and a toast says so.
                if(uiHandler != null)
                {
                    uiHandler.post(new Radio207343_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Finishes a fetch: clears the task and item, then on the UI thread closes the progress
     * dialog, fills the fields and opens the info dialog. Called directly for skipped stream
     * fetches and through showStreamInfo from outside.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) 
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Metadata is compared by reference with StreamMetadata.empty(). With a
                    // non-empty song title, the dialog title becomes the item title, two line
                    // breaks, then the song title.
                    if (info != null && info != StreamMetadata.empty()) 
                    {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;

                        // Status lines: online or offline by whether status is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } 
                    else 
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Logs whether the URL was the recorded bad one, which is the case that
                    // skipped the fetch.
                    boolean isValid = differsFromLastBad(item.url);
                    Analytics.trackDiagnostic("Radio", "Show Track Info", isValid ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the shown list and stores it as REPEAT_MODE, which
     * PlaylistManagerReceiver reapplies to every freshly loaded list. A null or empty alert text
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String alertText) 
    {
        if (audioService != null) 
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) 
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPref = getAudioPrefs();
        if (sharedPref != null) 
        {
            final SharedPreferences.Editor edit = sharedPref.edit();
            if (edit != null) 
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (alertText != null && alertText.length() > 0) 
        {
            showToast(alertText);
        }
    }

    /**
     * Applies the order to the shown list and to the service's list, which may be the same object;
     * the local variable shadows the field. Stores PLAYLIST_MODE, which getPlaybackOrder then
     * prefers over either list.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String alertText) 
    {
        if (playlist != null) 
        {
            playlist.shuffleMode = order;
        }

        Playlist playlist = null;
        if (audioService != null) 
        {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) 
        {
            playlist.shuffleMode = order;
        }

        SharedPreferences sharedPref = getAudioPrefs();
        if (sharedPref != null) 
        {
            final SharedPreferences.Editor edit = sharedPref.edit();
            if (edit != null) 
            {
                edit.putString("PLAYLIST_MODE", order.name());
                edit.commit();
            }
        }

        if (alertText != null && alertText.length() > 0) 
        {
            showToast(alertText);
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Remembers the pending sound request and, on OK, opens the system screen for this package's
     * write-settings permission with request code 50; onActivityResult then resumes the request.
     * Cancel or back clears the pending values.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks the storage permission. If it is missing, either explains first (when the platform
     * says to) or asks directly, and the answer arrives in onRequestPermissionsResult. If it is
     * granted, the sound is set at once and the pending request is cleared.
     */
    private void requestSetSound(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int haveWritePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(haveWritePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so the permission result
                                // comes back under the same code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio207343.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // request codes 1, 2, 3 map to ringtone types 1, 2, 4
            switch (requestCode)
            {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that the index is valid, that the item
     * is not a live stream and, for ringtones only, that the device has a phone; each failure
     * shows a long toast. Then it hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type) 
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) 
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        } 
        else if (playlist != null) 
        {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) 
            {
                boolean error = item.type.isLiveStream();
                if (error) 
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && type == 1) 
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } 
            else 
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } 
        else 
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        }

        playTrack(position);

        String eventName = analyticsEventName();
        String title = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio207343");
    }

    /**
     * The group id encodes the action and the item id encodes the row position;
     * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
     * groups 1, 2 and 3 only when their flags are set.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone-capable device, matching the check in
        // setRingtone.
        if (ringtoneAllowed && isPhoneCapable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position. A recognized group that breaks out of the switch still
     * reports the selection as handled, while unknown groups and a -1 id go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int selectedPosition = item.getItemId();
        if (selectedPosition != -1) 
        {
            switch (item.getGroupId()) 
            {
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if(audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            // Storing the item first matters: showDialog(3) leads to
                            // onPrepareDialog, which starts the fetch for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) 
                    {
                        // Write-settings permission is secured first; the storage permission is
                        // then checked inside requestSetSound.
                        if(canWriteSettings())
                        {
                            requestSetSound(3, selectedPosition);
                        }
                        else
                        {
                            requestWriteSettings(3, selectedPosition);
                        }
                        return true;
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) 
                    {
                        if(canWriteSettings())
                        {
                            requestSetSound(2, selectedPosition);
                        }
                        else
                        {
                            requestWriteSettings(2, selectedPosition);
                        }
                        return true;
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneAllowed) 
                    {
                        if(canWriteSettings())
                        {
                            requestSetSound(1, selectedPosition);
                        }
                        else
                        {
                            requestWriteSettings(1, selectedPosition);
                        }
                        return true;
                    }
                    break;
                case 4: // share
                    if (shareAllowed) 
                    {
                        Intent intent = null;
                        if (playlist != null) 
                        {
                            AudioItem audioItem = playlist.getItem(selectedPosition);
                            if (audioItem != null)
                            {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) 
                                {
                                    // With nothing to describe, the share text names the theme
                                    // color instead.
                                    description = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            } 
                            else 
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } 
                        else 
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) 
                        {
                            startActivity(intent);

                            return true;
                        }
                    }
                    break;
                // Builds a pending play intent carrying track index, player type, playlist id,
                // manager prefix and title, plus a pending playlist-load intent, and passes it
                // with the download, either to the bound cache service or inside a DOWNLOAD intent
                // with AUTOPLAY true. Each PendingIntent gets its own request code from
                // RequestCodes.next.
                case 11: // download and play
                    if (playlist != null) 
                    {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) 
                        {
                            int pendingIntentCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent startPlaybackIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                            startPlaybackIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", selectedPosition);
                            startPlaybackIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) 
                            {
                                startPlaybackIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startPlaybackIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio207343_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) 
                            {
                                startPlaybackIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                            }

                            Intent pmIntent = Radio207343_PlaylistManager.createLoadIntent(this, "Radio207343_playlist.json");
                            int pmReqCode = RequestCodes.next();
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, pmReqCode, pmIntent, 0);
                            startPlaybackIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentCode, startPlaybackIntent, 0);
                            if (pendingIntent == null) 
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                return true;
                            } 
                            else if (cacheService != null) 
                            {
                                cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                            } 
                            else 
                            {
                                // start cache service
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio207343");

                            return true;
                        }
                    }
                    break;
                // Downloads without play, through the bound cache service when there is one and
                // otherwise by starting AudioCacheService with AUTOPLAY false.
                case 12: // download without playing
                    if (playlist != null) 
                    {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) 
                        {
                            if (cacheService != null) 
                            {
                                cacheService.download(audioItem.url);

                                return true;
                            } 
                            else 
                            {
                                // start cache service
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                startService(intent);

                                return true;
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && cacheService != null) 
                    {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null) 
                        {
                            cacheService.cancelDownload(audioItem.url);

                            return true;
                        }
                    }
                    break;
                case 19: // delete download
                    if (playlist != null) 
                    {
                        AudioItem audioItem = playlist.getItem(selectedPosition);
                        if (audioItem != null) 
                        {
                            if (cacheService != null) 
                            {
                                cacheService.deleteCache(audioItem.url);

                                return true;
                            } 
                            else 
                            {
                                // start cache service
                                Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                startService(intent);

                                return true;
                            }
                        }
                    }
                    break;
                // For the service's current item, the service resets its position and the cache
                // progress is zeroed; for any other item, only the cache progress is zeroed, and
                // only when a cache service is bound.
                case 18: // reset position
                    if (audioService != null && playlist != null) 
                    {
                        boolean reset = false;
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(selectedPosition)) 
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(selectedPosition), 0);
                            }

                            reset = true;
                        } 
                        else if (cacheService != null) 
                        {
                            cacheService.setProgress2(playlist.getUri(selectedPosition), 0);
                            reset = true;
                        }

                        if (reset) 
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) 
                            {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }
                    break;
                case 14: // play
                case 15:
                    playTrack(selectedPosition);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio207343");

                    return true;
                // Pause and stop act only when the row is the current item of the list the service
                // is playing.
                case 16: // pause
                    if (audioService != null && playlist != null) 
                    {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(selectedPosition)) 
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) 
                    {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(selectedPosition)) 
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is pending, it resumes with the saved code and row;
     * otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, result, data);
    }

    /**
     * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 and use the saved pendingTrackIndex. An
     * empty results array, as when the request is interrupted, sets nothing. The pending values
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantees, int[] results)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            }

            case 2:
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            }

            case 3:
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, grantees, results);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Either promotes share to an always-visible action with an icon or removes it. The refresh
     * item is kept only when refreshNeeded, and any deferred spin starts here because the item now
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshInProgress)
            {
                startRefreshSpin();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument variant, passing the inflater used
        // above.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Each branch sets whether the item counts as handled; unhandled items, including the shuffle
     * items, which are marked unhandled after applying, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean handled = true;

        switch (item.getItemId()) 
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a playlist; with none, they fall through to the base class.
                if (playlist == null)
                {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            case R.id.refresh:
                // The scroll position is stored before the refresh so populateList can restore it
                // when the expanded list arrives.
                saveListState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio207343");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                break;

            case R.id.repeat_mode_off:
                if (playlist == null) 
                {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) 
                {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) 
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text: the service's now-playing text (unless it is no_track) plus the item URL
            // when shown; otherwise the current playlist item's description; otherwise the theme
            // color name.
            case R.id.share:
            {
                String description = "";
                if (audioService != null && audioService.hasTrack()) 
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) 
                    {
                        if (description.length() > 0) 
                        {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                } 
                else if (playlist != null && playlist.getCurrentIndex() != -1) 
                {
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0) 
                {
                    description = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", description);
                startActivity(intent);
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() 
    {
        // Saves the scroll position on every pause so returning to the screen restores it.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * On restart an expandable list is refreshed according to the manager's stored status:
     * EXPANDED expands again, SAVED reloads a file up to one day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Radio207343_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L); // one day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle stateSet) 
    {
        super.onRestoreInstanceState(stateSet);
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }


    /**
     * Every key here must match its read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInfo) 
    {
        super.onSaveInstanceState(saveInfo);

        if(trackInfoItem != null)
        {
            // Only a pending fetch item is saved; its presence makes onCreate force a fresh
            // playlist load.
            saveInfo.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        saveInfo.putString("LastBad7Html", lastBadInfoUrl);
        saveInfo.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows and its scroll view exists;
        // when skipped, no key is written and onCreate falls back to 0.
        outer:
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view == null) {
                break outer;
            }
            trackInfoScrollY = view.getScrollY();
            saveInfo.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        saveInfo.putString("TrackInfoTitle", trackInfoTitle);
        saveInfo.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInfo.putString("TrackInfoArtist", trackInfoArtist);
        saveInfo.putString("TrackInfoYear", trackInfoYear);
        saveInfo.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInfo.putString("TrackInfoDescription", trackInfoDescription);

        saveInfo.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        saveInfo.putBoolean("NeedRefreshAction", refreshNeeded);
        saveInfo.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveInfo.putString("StatusText", statusText);
        saveInfo.putInt("PendingRequestCode", pendingRequestCode);
        saveInfo.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Reads the player type, binds the audio service unless bound or already binding, and
     * registers the three receivers. The service intent carries the START action and player type
     * 3.
     */
    @Override
    protected void onStart() 
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this); 
        
        Intent intent;
        if (!audioServiceBound) 
        {
            if (!audioServiceStarting) 
            {
                audioServiceStarting = true;
                intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3); 
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        // Receivers are registered only when null, and onStop nulls them, so each is registered
        // once per start.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) 
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) 
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio207343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) 
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Acts only when a service reference is held and it plays the shown list; on a first start
        // the connection callback does this work later.
        refreshNowPlaying();
    }

    /**
     * Undoes onStart in reverse: saves an expandable list unless the manager is busy, cancels the
     * cache pass, unbinds, unregisters receivers, stops the blink and progress ticks, and drops
     * cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Radio207343_PlaylistManager.isBusy(this))
        {
            savePlaylist();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds while a bind is still pending, so a connection that completes later does
        // not stay bound.
        if (audioServiceBound || audioServiceStarting) 
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        if (audioServiceReceiver != null) 
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) 
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) 
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinkTimer != null) 
        {
            blinkTimer.stop();
            if (timeView != null) 
            {
                timeView.setVisibility(View.VISIBLE);
            }
        }
        // The progress tick is removed from the time view, where refreshNowPlaying posts it.
        if (timeView != null) 
        {
            timeView.removeCallbacks(progressUpdater);
        }

        titleView = null;
        seekBar = null;
        // Also clears any deferred spin, so a menu rebuilt later does not spin without an active
        // refresh.
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and drops the item and service references, so nothing
        // completes into a destroyed activity.
        if (trackInfoTask != null) 
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() 
    {
        // Supplies audio_main as the activity's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() 
    {

    }


    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop need a service reference and
     * do nothing without one.
     */
    @Override
    public void onClick(View v) 
    {
        if (v == null) 
        {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) 
        {
            // Play hands the shown list to the service and starts its current index, or index 0
            // when there is no playlist.
            if (audioService != null) 
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = analyticsEventName();
                String title = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio207343");
            }
        } 
        else if (id == R.id.pause) 
        {
            if (audioService != null) 
            {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } 
        else if (id == R.id.stop) 
        {
            if (audioService != null) 
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } 
        else if (id == R.id.prev) 
        {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the shown list's cursor moves and the rows redraw, without starting playback.
            if (isPlayingPlaylist()) 
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } 
            else if (playlist != null) 
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) 
                {
                    adapter.notifyDataSetChanged();
                }
            } 
            else 
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } 
        else if (id == R.id.next) 
        {
            if (isPlayingPlaylist()) 
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } 
            else if (playlist != null) 
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) 
                {
                    adapter.notifyDataSetChanged();
                }
            } 
            else 
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } 
        else if (id == R.id.indicator_shuffle) 
        {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the effective order given by
            // getPlaybackOrder, and shows a toast with the new state.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } 
            else 
            {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) 
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the mode
            // counts as OFF, so the next mode is ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) 
            {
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
        }
    }

    /**
     * Static entry points that let code outside this class, in the same package, reach the private
     * track-info state and finish a stream fetch.
     */
    static void showStreamInfo(Radio207343 radio, AudioItem item, StreamMetadata info) { radio.showTrackInfo(item, info); }
    static void resetTrackInfoScroll(Radio207343 radio) { radio.trackInfoScrollY = 0; }
    static void clearTrackInfoTask(Radio207343 radio) { radio.trackInfoTask = null; }
    static void clearTrackInfoItem(Radio207343 radio) { radio.trackInfoItem = null; }
}
