/*
 * Shows a playlist built from this screen's resource arrays and drives its playback through a
 * bound AudioService, with per-row actions for sharing, setting system sounds, cache downloads and
 * a track-info dialog. On creation the list is either built directly from the Radio71107 resource
 * arrays or requested from Radio71107_PlaylistManager, whose load, expand and save replies come
 * back as local broadcasts that install the list, hand it to the service and refresh the adapter.
 * onStart binds the service and registers the receivers and onStop undoes both, so playback
 * broadcasts reach the screen only while it is started. Most UI updates first check
 * isCurrentPlaylist, so a service busy with another list leaves this screen's controls alone.
 * Shuffle and repeat modes persist in a named preferences file, while scroll position and play
 * state go to the activity's own preferences.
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
 * Implements the click listener for the control-bar buttons (play, pause, stop, previous, next,
 * shuffle, repeat) and the adapter's row-tap and row-long-press callbacks; updateAdapter passes
 * this instance to the adapter for both callbacks.
 */
public class Radio71107 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Keys in the activity-private preferences returned by getPreferences; saveState writes all
	 * three, and updateAdapter reads only the list index to restore the scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	/**
	 * Shared across instances; isParentReachable asks it whether this activity uses a theme named
	 * "material".
	 */
	private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

	private static boolean enabled = true;
	/**
	 * Folder assigned to every playlist built here; onPrepareDialog prefixes asset paths with the
	 * playlist folder, so an item url "a.mp3" in folder "f" is opened as "f/a.mp3".
	 */
	private static final String PlaylistKey = "Radio71107/radio_playlist_151528_130378_71107";

	/**
	 * Stays -1 until onCreate replaces it with ColorNames.getDefault; both share actions pass it
	 * to ColorNames.getName to build fallback text when an item yields no share message.
	 */
	int themeColor = -1;

	/**
	 * Pending sound request kept across the permission prompts, the system settings screen and
	 * saved instance state: the code holds the ringtone type 1, 2 or 3 chosen in the context menu
	 * and the index holds the list row; -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestIndex = -1;
	private PlayerType playMode = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both are replaced by applyToolbarColor, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the text swatch.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;
	private int toolbarColor;
	private AudioService audioService;
	/**
	 * audioBound is true only between onServiceConnected and either a disconnect or onStop;
	 * bindRequested marks a bindService call already made, so onStart and playTrack do not bind
	 * twice and onStop unbinds even before the connection arrives.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * No code in this class reassigns these flags, so the context menu offers share but no
	 * ringtone, notification or alarm entries, and the share action is pinned to the toolbar.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it survives
	 * recreation through saved state, and the Stopped and now-playing handlers compare it with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheTask;

    private TextView trackTitleView;

    private View trackInfoView;
    /**
     * State of the managed track-info dialog (id 2): showTrackInfo fills these fields,
     * onPrepareDialog copies them into the view, and onSaveInstanceState and onCreate carry them
     * over recreation so the dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; onContextItemSelected sets it before showDialog(3), and
     * onPrepareDialog for id 3 reads it to choose the fetch task.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    Cancelable trackInfoTask;
    /**
     * A stream URL that isNewHtml rejects, so dialog 3 skips the stream fetch for it; it is
     * restored from and saved to instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;

	private Playlist playlist;
	/**
	 * True when the resource arrays must be expanded by the playlist manager; it decides whether
	 * onStop saves the list and whether onRestart reloads or re-expands it, and it is kept in
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start row 0 once both a playlist and the service exist; onCreate always resets it
	 * to false, and updateAdapter and onServiceConnected clear it after use.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	private CacheListeners metadataTask;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Current phase of the blinker; each run shows or hides the elapsed-time view according to
     * this flag and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted through
     * it, such as showTrackInfo's dialog update, run on the UI thread.
     */
    private final Handler handler = new Handler();

	private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Row to start playing, read from the "AutoPlayTrack" intent extra on a fresh start only; -1
     * means none, and it is consumed once by updateAdapter or onServiceConnected, whichever first
     * sees both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady remembers a refresh-progress request made before the options menu
     * exists; needRefreshAction decides whether the menu keeps the refresh item; both are kept in
     * saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(com.mivorio.dev130378.app151528.R.string.Radio71107_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev130378.app151528.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lower-cases the fixed category, so the result is "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the list from the four resource arrays. An
     * expander carrying the list identity and the current shuffle mode is stored as the manager's
     * current playlist, then the EXPAND action is started; the reply arrives as PLAYLIST_EXPANDED
     * or as ERROR in PlaylistManagerReceiver, and both end the refresh progress started at the end
     * of this method.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71107_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PlaylistKey;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

        // Stored before startService; the intent built below carries only resource ids, a file
        // name and the save flag, not the folder, id or modes set above.
        Radio71107_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev130378.app151528.R.array.Radio71107_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev130378.app151528.R.array.Radio71107_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev130378.app151528.R.array.Radio71107_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev130378.app151528.R.array.Radio71107_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio71107_playlist.json");
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler below does not
        // call savePlaylist itself, unlike the PLAYLIST_LOADED handler.
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Puts the current playlist into the RecyclerView, restores the saved scroll position and
     * then, if the service is bound, carries out a pending auto-play. It returns at once without a
     * RecyclerView; if the service is not bound yet, autoPlayTrack and autoPlayPending stay set
     * and onServiceConnected performs the start instead.
     */
    private void updateAdapter()
    {
    	if (recyclerView == null)
    	{
    		return;
    	}

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist, keeping the adapter and its listeners.
        if (recyclerView.getAdapter() == null) {
			PlaylistAdapter mAdapter = new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev130378.app151528.R.layout.audio_list_row_radio71107);
			recyclerView.setAdapter(mAdapter);
        }
        else {
			PlaylistAdapter mAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (mAdapter != null) {
				mAdapter.setPlaylist(playlist);
			}
        }

        SharedPreferences results = getPreferences(Context.MODE_PRIVATE);

        if (results != null) {
            // Row 0 when saveState has never written an index.
            int index = results.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
            	layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
        	// The requested row only starts when the service is stopped, or paused on a different
        	// list. Example: with another station playing, neither condition holds, playTrack is
        	// skipped, and autoPlayTrack is still reset to -1 below, so the request is dropped
        	// rather than retried.
        	if (autoPlayTrack >= 0) {
	            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

	            // Another station may be loaded in the service; only switch when allowed.
	            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
	                playTrack(autoPlayTrack);
	            }

	            autoPlayTrack = -1;
        	}
            else {
	            // Without a pending row-0 request there is nothing more to do.
	            if (!autoPlayPending) {
	                return;
	            }

	            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

	            // Another station may be loaded in the service; only switch when allowed.
	            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
	                playTrack(0);
	            }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file rather than the activity's own getPreferences file; it holds
     * PLAYLIST_MODE and REPEAT_MODE as enum names, so the modes are read back under the same file
     * name by any code using it.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode applied to newly built or reloaded playlists. mode starts as the stored mode,
     * and the playlist and service fallbacks below apply only when mode is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // Enum valueOf throws IllegalArgumentException if the stored text is not the name of a
        // ShuffleMode constant.
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        // Fallback order when nothing is stored: the shown playlist's mode, then the service's
        // mode, then SEQUENTIAL; the first two return directly.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
        	mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, which can be the
     * same object after onServiceConnected adopts it, then stores the mode name under
     * PLAYLIST_MODE so later loads and expansions pick it up through getPlaylistMode. commit
     * writes synchronously, so the value is stored before the optional toast; a null or empty
     * message shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service gets the mode through its setter
     * rather than through its playlist object, the shown list gets the field, and REPEAT_MODE is
     * stored so the playlist receivers apply it to every loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Records the first fully visible row plus the playlist's player state and current index in
     * the activity's preferences; onPause and the refresh action call it. It does nothing before
     * onCreate has created the layout manager.
     */
    private void saveState() {
        if (layoutManager == null)
        	return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();

		// NO_POSITION occurs when no row is fully visible, for example on an empty list, and is
		// stored as row 0.
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}

		SharedPreferences results = getPreferences(Context.MODE_PRIVATE);

		if (results == null) {
			return;
		}

		SharedPreferences.Editor resultsEditor = results.edit();

		if (resultsEditor == null) {
			return;
		}

        resultsEditor.putInt(PREF_LIST_INDEX, index);

        if (playlist != null) {
	        resultsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
	        resultsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
        }

        resultsEditor.commit();
    }

    /**
     * True only when bound and the service holds a list isSameAs this one; playback UI and
     * broadcast handling are skipped otherwise, so another station's playback does not move this
     * screen's controls.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions the write-settings
     * permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
        // devices without a cellular radio, counts as none, which hides the ringtone entry and
        // blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // The cached file of an entry exists on disk.
    private boolean hasCachedFile(String fileName) {
        // False while the cache service is unbound or for a null or empty file name; the path
        // comes from the service's getCachePath.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; backing out
     * of the dialog calls onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Storage-permission step of the sound chain: it stores the pending request, then either
     * explains and asks, asks directly, or, when access is already granted, calls setAsSound. The
     * request code handed to the system is the ringtone type, which onRequestPermissionsResult
     * switches on. Ringtone types map to audio types as 1 to 1, 2 to 2 and 3 to 4; for example an
     * alarm request (3) calls setAsSound(index, 4), and getSoundTypeName(4) gives the alarm_sound
     * label.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before asking again
                showPermissionDialog(getString(com.mivorio.dev130378.app151528.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field, which still equals ringtoneType
                                        // from the top of the method, so the answer arrives in
                                        // onRequestPermissionsResult under the matching case.
                                        ActivityCompat.requestPermissions(Radio71107.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                            }
                        });
                // The pending fields stay set here because the dialog's OK path still needs them;
                // only Cancel, other buttons and cancelling the dialog clear them.
                return;
            }

            // The request code doubles as the ringtone type; permissionRequestIndex stays set for
            // onRequestPermissionsResult to read.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }

        switch (ringtoneType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }

        // Cleared after a direct call, including an unknown type that did nothing.
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Used when the app may not yet write system settings: OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult re-checks
     * canWriteSettings and resumes with setSoundWithPermission using the stored type and index.
     * Any other choice clears the pending request.
     */
    private void requestSettingsPermission(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestIndex = trackIndex;
        showPermissionDialog(getString(com.mivorio.dev130378.app151528.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRequestIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                            startActivityForResult(intent, 50);
                            return;
                        default:
                            permissionRequestCode = -1;
                            permissionRequestIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestIndex = -1;
                }
            });
    }

    /**
     * Selects a row and asks the service to play it. The playlist's current index moves first,
     * then the item is read from the adapter; with no adapter, an index the adapter does not
     * return, or no service, the method stops there, leaving the moved index. Otherwise the
     * service gets this playlist and a play intent carrying TRACK_INDEX, and the UI is refreshed
     * now if bound, or by onServiceConnected after binding.
     */
    private void playTrack(int listIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(listIndex);

		// recyclerView is dereferenced without a check; onCreate sets it before any row can be
		// tapped.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(listIndex) : null;

        if (item == null || audioService == null) {
            return;
        }

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", listIndex);
        startService(serviceIntent);

        // Clearing the cached title view makes refreshPlaybackUi call setTrackTitle again, since
        // it only writes the title when this field is null, so the new track's text replaces the
        // old one.
        trackTitleView = null;

        // The same play intent is used to bind, and bindRequested stops onStart from binding a
        // second time.
        if (!audioBound) {
            bindRequested = true;
        	bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
        	refreshPlaybackUi();
        }
    }

	/**
	 * Reconciles this screen with the service once bound. The service object comes from the
	 * binder's serviceRef; the UI is refreshed and the blinker started if the service is paused on
	 * this list. Then an empty service list is replaced with this one, a list isSameAs this one is
	 * adopted so both sides share one object carrying the service's index and state, and any other
	 * list is left playing. A pending auto-play request runs last, after the service holds the
	 * right list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder sb = (ServiceBinder)service;
			audioService = (AudioService)sb.serviceRef.get();
			audioBound = true;

			refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

			if (playlist == null || audioService == null) {
				return;
			}

            Playlist newPlaylist = audioService.getPlaylist();

            if (newPlaylist == null || newPlaylist.size() == 0) {
			    audioService.setPlaylist(playlist);
				audioService.playerType = 3;
			    audioService.setAutoPlay(false);
            }
			else if (playlist.isSameAs(newPlaylist)) {
				// From here on both sides share one Playlist object, so field changes such as
				// shuffleMode made through either reference affect both.
				playlist = newPlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				PlaylistAdapter mAdapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (mAdapter != null) {
					mAdapter.setPlaylist(newPlaylist);
				}
			}

            // Unlike updateAdapter, there is no stopped-or-paused check here, so a pending row
            // always starts once connected; both flags are cleared so the request runs once.
            if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
            }
			else if (autoPlayPending) {
				playTrack(0);
				autoPlayPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};

    /**
     * On connection the shared audio_cache.dat store is selected first and Radio71107_cache.dat is
     * merged after it; a disconnect clears the bound flag and metadataTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)sb.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio71107_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            metadataTask = null;
        }
    };

    /**
     * Receives the audio service's local broadcasts, registered in onStart for STATE_CHANGED,
     * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR, and mirrors them on
     * screen. Every broadcast is dropped unless the service's list isSameAs this screen's list, so
     * another station's playback leaves the title, time and buttons alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState name. Preparing and Playing show the pause
                // button and stop the blink, Stopped shows play and resets the time to 0:00, and
                // Paused shows play and starts the blinker; other states only redraw the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped looks the seek bar up again because onStop clears the field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already reads no_track, so a no-track
                        // notice survives a stop. Example: a statusText of "Jazz FM" becomes "",
                        // while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev130378.app151528.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redraws every row so each row's play indicator follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes both to the seek bar and, formatted by TimeFormatter, to the
                // elapsed-time view; without a seek bar only the text changes.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                	setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. While the service is stopped, a
                // non-empty text is blanked unless the title already shows no_track; for example,
                // stopped with title "Jazz" and new text "Jazz FM" gives "".
                String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(com.mivorio.dev130378.app151528.R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                else {
                    text = getString(com.mivorio.dev130378.app151528.R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a null message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop for the ringtone service's RINGTONE_SET and
     * ERROR actions; neither branch changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	/**
	 * Asks the playlist manager to read Radio71107_playlist.json, passing maxAge as
	 * MAX_AGE_MILLISECS; the reply is PLAYLIST_LOADED, which installs the list, or
	 * PLAYLIST_NOT_LOADED, which falls back to refreshPlaylist. Callers pass 86400000 ms (24
	 * hours), or 0 when onCreate is restoring track-info state.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.action.LOAD", null, this, Radio71107_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio71107_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    // Hands a new playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens while unbound or for a null list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // When the service still holds this activity's current list (equals), its index
                // is left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    // The service is on a different station, so its list is left alone and the new
                    // list is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // If the service's index still points at its current item, that index is
                    // applied to the new list. Otherwise the item is looked up by identity, then
                    // by URL. Example: the service plays "Jazz", but its index no longer matches;
                    // the new list has "Jazz" at 5, so its current index becomes 5. A miss leaves
                    // -1, which isValidIndex rejects, so the new list's index is not changed.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The index may have changed, so check that it still points at the current item
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Whenever the service has a list, its current playback state is copied onto the
                // new list.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached unless the early return fired, including when the service had no list at
            // all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED both install the manager's
     * current playlist with the saved repeat and shuffle modes, sync it into the service and
     * update the adapter; LOADED also saves it and refreshes the playback UI. NOT_LOADED falls
     * back to expanding, and EXPANDED and ERROR_EXPANDING end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Evaluated before playlist is replaced below, so it reflects whether the service
            	// held no list or this screen's previous list.
            	boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            	// A missing value defaults to OFF; a stored name that is not a RepeatMode constant
            	// makes valueOf throw.
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            	Playlist newPlaylist = Radio71107_PlaylistManager.getCurrentPlaylist();

            	if (newPlaylist != null) {
	            	playlist = newPlaylist;
	            	// A loaded list takes the saved repeat and shuffle modes, whatever its file
	            	// held.
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;

	        		syncServicePlaylist(playlist);

	        		updateAdapter();
	            	// Writes the list back with the modes just applied.
	            	savePlaylist();

					// The list is only handed over when the service was free or already on this
					// screen's list; syncServicePlaylist above may already have done so.
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

	            	refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
            	}
            }
            else if ("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Loading failed, so the list is rebuilt from the resource arrays.
            	refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            	Playlist newPlaylist = Radio71107_PlaylistManager.getCurrentPlaylist();

            	if (newPlaylist != null) {
	            	playlist = newPlaylist;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;

	        		syncServicePlaylist(playlist);

	        		updateAdapter();

	        		if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
	        		}
            	}

        		// Runs even when the manager returned no list, so the refresh progress ends after
        		// any expand reply.
        		stopRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // ERROR_EXPANDING is the only status with an effect: it ends the refresh
                    // progress that refreshPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                        	stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that checks each playlist row's cache entry against the files on disk and
     * the service's state, returning TRUE when any entry was changed; onPostExecute then redraws
     * the rows unless the task was cancelled. The outer field must be set before execute, since
     * every step reads the activity through it, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
    	Radio71107 outer;

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (isCancelled() || !changed) {
                return;
            }

			if (outer.recyclerView != null) {
				RecyclerView.Adapter adapter = outer.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }

        /**
         * With the service bound, the pass also restarts queued downloads and marks which row is
         * playing; without it, only the cached flags and DOWNLOADED states are corrected.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = outer.playlist;
            boolean changed = false;

            if (currentPlaylist != null && outer.audioCacheService != null) {
                // Both network checks are read once per pass; a cached file counts as downloaded
                // only when the cache check is true and the file exists. Example: cached is true
                // but isCacheAvailable returns false, so downloaded is false and the flag is
                // cleared.
                boolean wifiConnected = NetworkState.isCacheAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                int count;

                if (outer.audioService != null) {
                    boolean sameList = outer.playlist.isSameAs(outer.audioService.getPlaylist());
                    // With another list in the service, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem item = sameList ? outer.audioService.getCurrentItem() : AudioItem.empty();
                    count = outer.playlist.size();

                    // isCancelled is checked on every row, so onStop's cancel(true) ends the loop
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = outer.playlist.getItem(i);

                        if (listItem == null) {
                            continue;
                        }

                        String url = listItem.url;
                        boolean isCurrentTrack = listItem.isSameAs(item);

                        if (outer.audioCacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = outer.audioCacheService.getCacheItem(url);

                            // Remove downloaded flag from downloaded items if not actually downloaded
                            if (cacheItem.cached) {
                                // Flag rules: cached but the file is not present clears the flag;
                                // not cached but in state DOWNLOADED sets the flag when the file
                                // is present and otherwise resets the state to NONE. Each
                                // correction sets changed so the rows are redrawn.
                                boolean downloaded = wifiConnected && outer.hasCachedFile(cacheItem.fileName);

                                if (!downloaded) {
                                    outer.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = wifiConnected && outer.hasCachedFile(cacheItem.fileName);

                                    if (downloaded) {
                                        outer.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        outer.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            // Restart any items that were queued so they will download
                            CacheItem.CacheState state = cacheItem.state;

                            // A queued entry is downloaded again only when downloads are allowed
                            // and the item is downloadable and not a live stream.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                    outer.audioCacheService.download(listItem.url);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                                // A row marked PLAYING or STREAMING that the service is not
                                // playing from this list is set to STOPPED.
                                if (!sameList || !isCurrentTrack) {
                                    outer.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update play state for item so play indicator shows up properly
                        if (sameList && isCurrentTrack) {
                            // The service's current row is marked STREAMING, PLAYING or PAUSED on
                            // every pass, and changed is set even if the state was already right,
                            // so the rows are redrawn whenever the current row is active.
                            if (outer.audioService.isPlaying()) {
                                if (outer.audioService.isStreaming()) {
                                    outer.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    outer.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (outer.audioService.isPaused()) {
                                outer.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-flag corrections run; queued downloads and
                    // play markers are left as they are.
                    count = outer.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = outer.playlist.getItem(i);

                        if (listItem == null) {
                            continue;
                        }

                        String url = listItem.url;

                        if (outer.audioCacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = outer.audioCacheService.getCacheItem(url);

                            // Remove downloaded flag from downloaded items if not actually downloaded
                            if (cacheItem.cached) {
                                boolean downloaded = wifiConnected && outer.hasCachedFile(cacheItem.fileName);

                                if (!downloaded) {
                                    outer.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = wifiConnected && outer.hasCachedFile(cacheItem.fileName);

                                    if (downloaded) {
                                        outer.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        outer.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (outer.playlist != null) {
                AudioCacheService service = outer.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Polls the service position once a second: the seek bar and elapsed time are updated, and the
     * runnable reposts itself after 1000 ms only while the service is playing, so the chain stops
     * on its own after a pause or stop. refreshPlaybackUi starts it and onStop removes it; a
     * position of -1 is shown as 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }

    };

    // Blinks the elapsed time while playback is paused.
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {

        @Override
        public void run() {
            // Does nothing without the time view; callers that stop the blinker set the view back
            // to VISIBLE, since the last run may have left it hidden.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Expands the refresh action view as a progress indicator when the menu item exists; before
     * the menu is built the request is remembered, and onCreateOptionsMenu calls back here once it
     * finds the item.
     */
    private void startRefreshProgress() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		startProgressWhenReady = false;
    	}
    	else {
    		startProgressWhenReady = true;
    	}
    }

    /**
     * Also clears the remembered request, so a menu created later does not start progress that has
     * already ended.
     */
    private void stopRefreshProgress() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}

    	startProgressWhenReady = false;
    }

    /**
     * Brings the title, elapsed time, polling and buttons in line with the service, but only when
     * the service holds this screen's list. The title is written only if trackTitleView is null,
     * which playTrack and onStop arrange so the text gets reloaded.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // Pending polls are removed before posting, so repeated calls keep a single
                // polling chain.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            }
            else {
            	setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Finds the time view lazily on first use or after onStop; a layout without it makes this a
     * no-op.
     */
    private void setTimeText(String text) {
    	if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.mivorio.dev130378.app151528.R.id.time_current);
    	}

    	if (timeCurrentView != null) {
        	timeCurrentView.setText(text);
    	}
    }

    /**
     * true shows pause and hides play, false does the reverse; true becomes false when the service
     * is not on this list. Example: a call with true while the service is unbound leaves play
     * visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean showStop) {
    	showStop = showStop && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev130378.app151528.R.id.play);
        }

        if (playButton != null) {
	        if (showStop) {
	            playButton.setVisibility(View.GONE);
	        }
	        else {
	            playButton.setVisibility(View.VISIBLE);
	        }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev130378.app151528.R.id.pause);
        }

        if (pauseButton != null) {
	        if (showStop) {
	            pauseButton.setVisibility(View.VISIBLE);
	        }
	        else {
	            pauseButton.setVisibility(View.GONE);
	        }
        }

    }

    /**
     * Puts the current list into the manager's static slot, then starts the SAVE action for
     * Radio71107_playlist.json; the reply arrives as PLAYLIST_SAVED or as ERROR with ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.action.SAVE", null, this, Radio71107_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio71107_playlist.json");

        Radio71107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated before the view lookup, so saved state and the no_track comparisons
     * see the text even when the layout has no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.mivorio.dev130378.app151528.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when activityHelper reports the "material" theme.
        return activityHelper.hasTheme(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Negative positions are ignored; a tap plays the row and records a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71107");
    }

    /**
     * Builds the long-press menu for one row. Each menu item id is the row position and its group
     * id is the action (6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share), which
     * onContextItemSelected reads back. An invalid position leaves the menu empty.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, com.mivorio.dev130378.app151528.R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(com.mivorio.dev130378.app151528.R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone service, as hasPhoneService reports it.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, com.mivorio.dev130378.app151528.R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, com.mivorio.dev130378.app151528.R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, com.mivorio.dev130378.app151528.R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, com.mivorio.dev130378.app151528.R.string.audio_context_menu_share);
        }
    }

	/**
	 * Dispatches a context action by group id, with the item id as the row. Groups 1 to 4 and 6
	 * match onItemContextMenu; groups 11 to 19 run cache and playback actions on the row. An item
	 * id of -1 and unknown groups go to super.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();

        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        if (group == 6) {
            // Track info
            if (playlist != null) {
                AudioItem listItem = playlist.getItem(track);

                if (listItem != null) {
                    listItem.type.isLiveStream();
                    // pendingItem must be set before showDialog(3), because onPrepareDialog for
                    // that id reads it to start the fetch.
                    pendingItem = listItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (group) {
            //  Ringtone
            case 1:
                // Two-step permission chain for each sound type: without write-settings access the
                // system screen is opened first and onActivityResult continues to the
                // storage-permission step; with access, that step runs now.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, track);
                    }
                    else {
                        requestSettingsPermission(1, track);
                    }

                    return true;
                }
                // A disabled entry breaks out of the switch and still returns true at the end, so
                // the event counts as handled.
                break;
            //  Notification Sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, track);
                    }
                    else {
                        requestSettingsPermission(2, track);
                    }

                    return true;
                }
                break;
            //  Alarm Sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, track);
                    }
                    else {
                        requestSettingsPermission(3, track);
                    }

                    return true;
                }
                break;
            case 4:  // Share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem listItem = playlist.getItem(track);

                        if (listItem != null) {
                            // An item yielding no text, for example one with neither title nor
                            // URL, is shared as listening_to with the theme colour name.
                            String message = buildTrackText(listItem);
                            if (message.length() == 0) { message = getString(com.mivorio.dev130378.app151528.R.string.listening_to, ColorNames.getName(this, themeColor)); }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Downloads the row and plays it once the download finishes. The play request is
            // wrapped in a PendingIntent carrying the row, player type, playlist id, manager
            // action prefix, title and a second PendingIntent that reloads the saved playlist.
            // Each gets its own request code from RequestCodes.next, since PendingIntents for the
            // same component with equal request codes and intents differing only in extras are
            // treated as one.
            case 11:  // Play and download
            {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(track);

                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        int selectCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = listItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio71107_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio71107_PlaylistManager.createLoadIntent(this, "Radio71107_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, selectCode, playIntent, 0);

                        if (pendingPlay != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action carries the URL, the autoplay flag and the pending play
                            // intent to that service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(listItem.url, false, true, pendingPlay);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", listItem.url);
                                downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71107");
                            return true;
                        }

                        Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                // Returns true even when the row cannot be downloaded or is a live stream, so
                // nothing reaches super.
                return true;
            }
            case 12:  // Download
            {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(track);

                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(listItem.url);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", listItem.url);
                            downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                return true;
            }
            case 13:  // Cancel
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem listItem = playlist.getItem(track);

                    if (listItem != null) {
                        audioCacheService.cancelDownload(listItem.url);
                    }
                }

                return true;
            }
            // Play and Stream act the same here: both go through playTrack and record a Play
            // event.
            case 14:  // Play
            case 15:  // Stream
            {
                playTrack(track);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71107");
                return true;
            }
            case 16:  // Pause
            {
                // Pause and Stop act only when the service holds this list and the row index is
                // valid; the intent carries no row, so it acts on the service's current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                return true;
            }
            case 17:  // Stop
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                return true;
            }
            case 18:  // Reset
            {
                // Reset zeroes the service's position only when it holds this list, and zeroes the
                // stored cache progress for the row's URI whenever the cache service is bound; the
                // rows are redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(track), 0);
                        }

                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(track), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
            // Deletes the row's cached file, directly through a bound cache service or by starting
            // its DELETE action.
            case 19:  // Delete
            {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(track);

                    if (listItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(listItem.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", listItem.url);
                            startService(deleteIntent);
                        }
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached by disabled sound or share entries and by a share that found no item; the event
        // still counts as handled.
        return true;
    }

	/**
	 * Final step of the sound chain; audioType is 1 ringtone, 2 notification sound or 4 alarm
	 * sound, matching getSoundTypeName. It needs mounted external storage, a playlist, a valid row
	 * and a non-live item, and a ringtone also needs phone service; each failure shows a toast,
	 * and otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsSound(int listIndex, int audioType) {
		boolean haveStorageAccess = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

        if (haveStorageAccess) {
        	if (playlist != null) {
        		AudioItem item = playlist.isValidIndex(listIndex) ? (AudioItem)playlist.getItem(listIndex) : null;

        		if (item != null) {
        			if (item.type.isLiveStream()) {
        				Toast.makeText(this,
        						getString(com.mivorio.dev130378.app151528.R.string.unable_to_set_live_stream,
        								getSoundTypeName(audioType)),
        						Toast.LENGTH_LONG).show();
        			}
        			else if (!hasPhoneService() && audioType == 1) {
						Toast.makeText(this,
								com.mivorio.dev130378.app151528.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					}
        			else {
	        			Intent intent = new Intent(this, SetRingtoneService.class);
	        			intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
	        			intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        			intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", audioType);
	        			startService(intent);
        			}
        		}
        		else {
        			Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	}
        	else {
        		Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else {
            Toast.makeText(this,
                    getString(com.mivorio.dev130378.app151528.R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(audioType)),
                    Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Maps audio types to labels: 1 ringtone, 2 notification sound, 4 alarm sound. Any other value
     * throws, so callers must translate the menu's ringtone type 3 to 4 first; an alarm passed on
     * as 3 would throw as soon as a toast needs its label.
     */
    private String getSoundTypeName(int audioType) {
        int stringId = 0;

        switch (audioType) {
            case 1:
                stringId = com.mivorio.dev130378.app151528.R.string.ringtone;
                break;
            case 2:
                stringId = com.mivorio.dev130378.app151528.R.string.notification_sound;
                break;
            case 4:
                stringId = com.mivorio.dev130378.app151528.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }

        return getString(stringId);
    }

	/**
	 * One Toast is reused, so quick taps on shuffle or repeat replace the text on screen instead
	 * of queueing toasts; null or empty text is ignored.
	 */
	private void showToast(String toastText) {
		if (toastText == null || toastText.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(toastText);
			toast.show();
		}
	}

	/**
	 * Picks the text colour for the playback controls: -1 takes the text colour of the toolbar
	 * theme when the attribute resolves and otherwise keeps the previous textColor, while any
	 * other value is used as is. tintColor starts as that colour and is replaced by the theme's
	 * active colour when the theme exists. textColor then tints the play, pause and stop buttons
	 * and colours the title and time.
	 */
	private void applyToolbarColor(int themeColor) {
		if (themeColor == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				Context themeContext = ThemeUtils.createThemedContext(this, themeRes);
				textColor = ThemeUtils.getTextColor(themeContext);
			}
		}
		else {
			textColor = themeColor;
		}

		tintColor = textColor;

		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			Context themeContext = ThemeUtils.createThemedContext(this, themeRes);
			tintColor = ThemeUtils.getActiveColor(themeContext, textColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * A background swatch of -1 leaves the control bar colour unchanged; the text swatch is passed
     * on, so -1 there falls back to the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int showSwatch, int textSwatch) {
        if (showSwatch != -1) {
            toolbarColor = showSwatch;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textSwatch);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Inflates the list menu, pins the share action to the toolbar when enabled, and keeps the
     * refresh item only when needRefreshAction is set; finding that item also starts progress
     * requested earlier through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev130378.app151528.R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(com.mivorio.dev130378.app151528.R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev130378.app151528.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
        	menu.removeItem(com.mivorio.dev130378.app151528.R.id.share);
        }

        if (needRefreshAction) {
    		refreshItem = menu.findItem(com.mivorio.dev130378.app151528.R.id.refresh);

    		if (startProgressWhenReady) {
    			startRefreshProgress();
    		}
        }
        else {
    		refreshItem = null;
    		menu.removeItem(com.mivorio.dev130378.app151528.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Shows the track-info dialog from a fetch result, where null or StreamMetadata.empty() means
     * no metadata. The task fields are cleared at once, while the text is built and the dialogs
     * swapped in a runnable posted to the main-thread handler, so the dialog work runs on the UI
     * thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so it is created anew
                    // the next time it is shown.
                    removeDialog(3);

                    // Identity check against StreamMetadata.empty(); without metadata only the
                    // item title is shown and the stream section stays hidden.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // getSongTitle() is never null. For example, item "Jazz" and name "Jazz FM"
                        // give "Jazz", a blank line, then "Jazz FM".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + metadata.getSongTitle() : item.title;

                        StringBuilder builder = new StringBuilder();
                        // A non-zero status reads as online; the following lines add current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(System.getProperty("line.separator"));
                        builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
                        builder.append(System.getProperty("line.separator"));
                        builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
                        builder.append(System.getProperty("line.separator"));
                        builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
                        builder.append(System.getProperty("line.separator"));
                        builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));

                        trackInfoShoutcast = builder.toString();
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The diagnostic label depends on whether isNewHtml accepts the item's URL.
                    Analytics.trackDiagnostic("Radio",
                        "Show Track Info",
                        isNewHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }

            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml, true otherwise; for a live stream, false
     * makes dialog 3 show the info without fetching.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml) ? true : false;
    }

    /**
     * Creates the managed dialogs: id 2 is the info dialog built around a freshly inflated
     * trackInfoView, id 3 an indeterminate progress dialog. Closing the info dialog by OK or by
     * cancelling clears showingTrackInfo, so it is not restored after recreation; other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                }
            case 3:
                {
                    ProgressDialog dlg = new ProgressDialog(this);

                    dlg.setMessage(getString(R.string.getting_track_info));
                    dlg.setIndeterminate(true);
                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress stops the fetch and removes the dialog, so a
                            // later request creates a new one; with no task running nothing
                            // happens.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }

                    });

                    return dlg;
                }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills or starts a dialog each time it is shown. For id 2 each section is visible only when
     * its text is non-empty, and the title falls back to track_has_no_title. For id 3 the fetch
     * depends on the item: a live stream uses StreamInfoTask unless isNewHtml rejects the URL, an
     * asset uses MetadataLoader on the asset file, and anything else uses RemoteInfoTask; results
     * reach showTrackInfo through the listener classes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled when the dialog is not marked as showing or its view is
                // missing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        	trackInfoTitle : getString(com.mivorio.dev130378.app151528.R.string.track_has_no_title));
                    }

                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable, after the new
                            // text is laid out, so a restored dialog returns to the saved
                            // position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                {
                    AudioItem item = pendingItem;

                    // A missing item is reported through the error runnable and a diagnostic
                    // event, and no task starts.
                    if (item == null) {
                        if (handler != null) {
                            handler.post(new Radio71107_UnableToGetTrackInfoRunnable(this));
                        }

                        Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                    }
                    else {
                        if (item.type.isLiveStream()) {
                            if (isNewHtml(item.url)) {
                                pendingItem = item;
                                StreamInfoTask task = new StreamInfoTask(new Radio71107_StreamInfoListener(this, item));
                                trackInfoTask = task;
                                task.execute(new String[]{item.url});
                            }
                            else {
                                // The URL is known to fail, so the info is shown right away
                                // without stream metadata.
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        }
                        else {
                            pendingItem = item;
                            MetadataListener listener = new Radio71107_MetadataTrackInfoListener(this, item);

                            if (item.isAsset()) {
                                MetadataLoader task = new MetadataLoader(listener);
                                trackInfoTask = task;

                                try {
                                    String path = item.url;
                                    String folder = playlist != null ? playlist.folder : null;

                                    // An empty or missing folder leaves the asset path as the bare
                                    // URL.
                                    if (folder != null && !"".equals(folder)) {
                                        path = folder + "/" + path;
                                    }

                                    AssetFileDescriptor afd = getAssets().openFd(path);
                                    task.execute(new AssetFileDescriptor[]{afd});
                                }
                                catch (IOException ex) {
                                    // When the asset cannot be opened, both task fields are
                                    // cleared and the asset error runnable is posted.
                                    ex.printStackTrace();
                                    trackInfoTask = null;
                                    pendingItem = null;

                                    if (handler != null) {
                                        handler.post(new Radio71107_AssetErrorTrackInfoRunnable(this, item));
                                    }
                                }
                            }
                            else {
                                RemoteInfoTask task = new RemoteInfoTask(listener);
                                trackInfoTask = task;
                                task.execute(new String[]{item.url});
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Handles toolbar actions; dispatched marks the ones fully handled here, and all others,
     * including the shuffle items, also go to super.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean dispatched = false;

		switch (item.getItemId()) {
        case com.mivorio.dev130378.app151528.R.id.share:
        	{
            	// Share text priority: the service's now-playing text as listening_to (unless
            	// empty or no_track) plus the current item's URL when it shows one; otherwise the
            	// shown list's current item through buildTrackText; otherwise listening_to with
            	// the theme colour name.
            	String message = "";

            	if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.mivorio.dev130378.app151528.R.string.no_track))) {
                        message = getString(com.mivorio.dev130378.app151528.R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

	                if (currentTrack != null) {
                    	if (currentTrack.showsUrl()) {
                    		if (message.length() > 0) {
                    			message += " ";
                    		}

                    		message += currentTrack.url;
                    	}
                	}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1) {
            		message = buildTrackText(playlist.getCurrentItem());
            	}

            	if (message.length() == 0) { message = getString(com.mivorio.dev130378.app151528.R.string.listening_to, ColorNames.getName(this, themeColor)); }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                dispatched = true;
            }
            break;

        case com.mivorio.dev130378.app151528.R.id.refresh:
			{
				// The scroll position is saved before the list is replaced, so updateAdapter can
				// restore it after the expansion reply.
				saveState();
				refreshPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
	            Analytics.trackEvent("Radio", "Refresh", "Radio71107");
	            Analytics.trackDiagnostic("Radio", "Refresh", null);
	    		dispatched = true;
			}
    		break;

        case com.mivorio.dev130378.app151528.R.id.shuffle_mode_on:
        	{
        		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

        		// dispatched stays false, so super also receives the shuffle items.
        		setPlaylistMode(mode, null);
        	}
            break;

        case com.mivorio.dev130378.app151528.R.id.shuffle_mode_off:
        	{
        		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        		setPlaylistMode(mode, null);
        	}
            break;

        case com.mivorio.dev130378.app151528.R.id.goto_current_track:
        	// Always answers with no_current_track, whatever is playing.
        	Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.no_current_track, Toast.LENGTH_LONG).show();
        	dispatched = true;
        	break;

    	case com.mivorio.dev130378.app151528.R.id.repeat_mode_off:
        	// Repeat items need a shown playlist; without one they pass to super.
        	if (playlist != null) {
        		Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

        		setRepeatMode(mode, null);
    			dispatched = true;
        	}
        	break;

    	case com.mivorio.dev130378.app151528.R.id.repeat_mode_all:
        	if (playlist != null) {
        		Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

        		setRepeatMode(mode, null);
    			dispatched = true;
        	}
        	break;

    	case com.mivorio.dev130378.app151528.R.id.repeat_mode_single:
        	if (playlist != null) {
        		Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

        		setRepeatMode(mode, null);
    			dispatched = true;
        	}
        	break;

        // Stop counts as handled even while unbound.
        case com.mivorio.dev130378.app151528.R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            dispatched = true;
            break;
		}

        return dispatched ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the control bar and list, restores dialog and permission state from a saved bundle,
     * and reads an auto-play row only on a fresh start. If the playlist manager is idle, an
     * expandable list is loaded through it and any other list is built from the resource arrays at
     * once; if it is busy, this screen waits for its reply and shows progress only for an
     * expansion. It then points the volume keys at the music stream, loads the ad, records the
     * rotation and applies toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio71107_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev130378.app151528.R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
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

		// The layout must contain the recycler, which is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) { themeColor = ColorNames.getDefault(this); }

        boolean showingInfo;

        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in flight counts as showing info, which makes the load below use a max age
            // of 0.
            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionRequestIndex = savedInstanceState.getInt("PermissionRequestIndex", -1);

            if (statusText != null) {
            	setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }

        Intent intent = getIntent();

        // Only on a fresh start, so recreation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Skips starting a second load or expansion while the manager is still working; its reply
        // arrives through PlaylistManagerReceiver.
        if (!Radio71107_PlaylistManager.isLoadingOrExpanding(this)) {
	        // Load playlist
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app151528.R.array.Radio71107_track_types,
				com.mivorio.dev130378.app151528.R.array.Radio71107_track_files);

	        if (playlistExpandable) {
				needRefreshAction = true;
	        	// Example: a fresh start loads with a 86400000 ms (24-hour) limit, while restoring
	        	// an open or pending info dialog passes 0.
	        	loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
	        }
	        else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PlaylistKey;
				Playlist.PlaylistExpander resources = expander.withResources(this,
					com.mivorio.dev130378.app151528.R.array.Radio71107_track_files,
					com.mivorio.dev130378.app151528.R.array.Radio71107_track_titles,
					com.mivorio.dev130378.app151528.R.array.Radio71107_track_descriptions,
					com.mivorio.dev130378.app151528.R.array.Radio71107_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.id = getClass().getName();

	        	// A non-expandable list is ready at once, so updateAdapter runs now instead of
	        	// waiting for a broadcast.
	        	playlist = resources.build();
	        	updateAdapter();
	        }
        }
        else {
	        if (savedInstanceState == null) {
				// The chained assignment sets both flags; after recreation the values restored
				// from the bundle are kept instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app151528.R.array.Radio71107_track_types,
					com.mivorio.dev130378.app151528.R.array.Radio71107_track_files);
	        }

	        if (Radio71107_PlaylistManager.isExpanding(this)) {
	        	startRefreshProgress();
	        }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColor(-1);
	}

    @Override
    protected void setContentView() {
    	setContentView(com.mivorio.dev130378.app151528.R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {

    }

	/**
	 * Binds the audio service with its START action and player type 3 unless a bind is active or
	 * already requested, registers the three local receivers if they are not registered yet, and
	 * refreshes the playback UI; each step is undone in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !bindRequested) {
			bindRequested = true;

	        Intent serviceIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
	        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
	           localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
		}

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev130378.app151528.Radio71107.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is busy saving or expanding,
	 * cancels the cache pass, unbinds, unregisters all three receivers, drops cached views, stops
	 * polling and blinking, and ends refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio71107_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (audioBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioBound = false;
			bindRequested = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again and refreshPlaybackUi rewrites the
        // title.
        trackTitleView = null;
        seekBar = null;

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }

        if (blinker != null) {
            blinker.stop();
        }

        // The blinker may have left the time hidden.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopRefreshProgress();
	}

    /**
     * Control-bar clicks. Play hands this list to the service and plays its current row; pause and
     * stop go to the service directly. Previous and next go through the service when it holds this
     * list, and otherwise only move the list's current row and redraw. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is given null and row 0 is requested.
                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71107");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.mivorio.dev130378.app151528.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

        		setPlaylistMode(mode, getString(com.mivorio.dev130378.app151528.R.string.audio_shuffle_is_on));
            }
            else {
        		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        		setPlaylistMode(mode, getString(com.mivorio.dev130378.app151528.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
        	// Without a playlist the current mode counts as OFF, so the first tap selects
        	// ONE_TRACK.
        	Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        	Playlist.RepeatMode mode = currentMode;

    		switch (currentMode) {
    			case OFF:
    				mode = Playlist.RepeatMode.ONE_TRACK;
            		setRepeatMode(mode, getString(com.mivorio.dev130378.app151528.R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
    				mode = Playlist.RepeatMode.ALL_TRACKS;
            		setRepeatMode(mode, getString(com.mivorio.dev130378.app151528.R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
    				mode = Playlist.RepeatMode.OFF;
            		setRepeatMode(mode, getString(com.mivorio.dev130378.app151528.R.string.repeat_is_off));
    				break;
    			default:
    				break;
    		}
        }
    }

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. If writing
	 * is now allowed and a request is pending, the storage step resumes; if not, the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionRequestIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Request codes are the ringtone types used by setSoundWithPermission: 1 sets a ringtone, 2 a
     * notification sound and 3 an alarm sound (audio type 4), each only when the first result is
     * granted. The pending request is cleared afterwards in every case, including a denial or an
     * unrelated code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

	/**
	 * Only for expandable lists: after an earlier expansion the list is expanded again, and after
	 * a save it is reloaded with a 24-hour limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Radio71107_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * saveState records scroll and play state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

        saveState();
        configChanging = false;
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the base teardown.
     */
    @Override
	protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
	    audioService = null;
		super.onDestroy();
	}

	/**
	 * Keys here must match those read in onCreate. The dialog's scroll offset is read from the
	 * live view and saved only while the info dialog is showing; otherwise no offset is saved and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
		    outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PermissionRequestCode", permissionRequestCode);
		outState.putInt("PermissionRequestIndex", permissionRequestIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Builds share text. For example, title "Song", artist "Band", no album and year "1999" give
     * "Song (Band, 1999)", followed by a space and the URL when the item has one. Without a title,
     * only the URL is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String prefix = "";

                // Details in parentheses are joined with ", " in artist, album, year order,
                // leaving out empty ones. Examples: album "Live" alone gives "Song (Live)", year
                // "1999" alone gives "Song (1999)", and no details give just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    prefix = title + " (";

                    if (hasArtist) {
                        prefix += artist;

                        if (hasAlbum) {
                            prefix += ", " + album;
                        }

                        if (hasYear) {
                            prefix += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        prefix += album;

                        if (hasYear) {
                            prefix += ", " + year;
                        }
                    }
                    else {
                        prefix += year;
                    }

                    prefix += ")";
                }
                else {
                    prefix = title;
                }

                // The URL is appended after a space only when the item's showsUrl allows it.
                if (item.showsUrl()) {
                    if (prefix.length() > 0) {
                        prefix += " ";
                    }

                    prefix += item.url;
                }

                message = prefix;
            }
            else {
                // Without a title the URL is used whether or not showsUrl allows it.
                if (item.url != null && item.url.length() > 0) {
                    message = item.url;
                }
            }
        }

        // An empty message, from a null item or one without title and URL, returns "", which both
        // share actions replace with the colour-name fallback.
        return message.length() > 0 ? getString(com.mivorio.dev130378.app151528.R.string.listening_to, message) : "";
    }
}
