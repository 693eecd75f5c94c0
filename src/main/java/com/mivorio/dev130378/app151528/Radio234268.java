/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * drive a bound AudioService through action intents. The playlist is built from resource arrays
 * or, when expandable, loaded and expanded by Radio234268_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into the current playlist handed to the service. onStart binds the
 * service and registers receivers that onStop removes again; AudioServiceReceiver and a one-second
 * progress runnable mirror state, title and position into the views. Context-menu actions show
 * fetched track info, set ringtones after permission steps, share, or manage cached downloads.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio234268 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether this activity carries the
	 * "material" theme.
	 */
	private static MivorioActivity.ThemeHelper appHelper = new MivorioActivity.ThemeHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means no accent chosen yet. onCreate replaces it with ColorNames.getDefault, and its name
	 * from ColorNames.getName becomes the fallback text when sharing finds no track description.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Tint for the control icons and text. applyToolbarTheme overwrites it, so this starting value
	 * survives only when that method gets -1 and no toolbar theme attribute resolves.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarTextColorAlt = -536870913;
	/**
	 * Ringtone request carried across the write-settings screen and the storage permission prompt.
	 * The type is the context-menu group (1 ringtone, 2 notification, 3 alarm) and the value is
	 * the playlist index. Both are -1 when nothing is pending, are reset after each attempt, and
	 * are saved in onSaveInstanceState.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;
	
	private PlayerType playerMode = PlayerType.STREAM;
		
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and the
     * matching cases of onContextItemSelected; shareVisible decides whether the share item stays
     * in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
	private boolean shareVisible = false;
	
	/**
	 * Set in onCreateOptionsMenu only while refreshNeeded is true, else null; updateRefreshMenu
	 * and hideRefreshProgress expand and collapse its action view to show refresh progress.
	 */
	private MenuItem refreshItem;
	
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Download, delete and download-then-play actions fall
	 * back to starting AudioCacheService with an intent while it is null; cancelling a download
	 * and resetting cache progress need it bound.
	 */
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private CacheListeners.Listener cacheListener;
	
	/**
	 * Null whenever unregistered. onStart creates and registers each receiver only if it is null,
	 * and onStop unregisters and nulls it, so none is registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Inflated once by onCreateDialog(2) and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Strings shown by track info dialog 2. An empty or null value hides its heading, line and
	 * text; all of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. Saved as "GettingTrackInfo"
	 * so onCreate can tell a fetch was interrupted; cleared when the result, a failure or a cancel
	 * arrives.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	Cancelable infoTask;
	/**
	 * Last content reported by TrackInfoResultListener.onError for codes -1 and -3. volatile makes
	 * a write from any thread visible to the code that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable says the resource arrays need expanding; then the playlist
	 * comes from Radio234268_PlaylistManager and is saved in onStop instead of being built in
	 * place.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready; consumed by
	 * the service connection or by refreshList, whichever finds both first.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
    
	private LocalBroadcastManager localBroadcastManager;
	
	private Playlist playlist;
		
    /**
     * Refresh progress was asked for before the refresh item existed. updateRefreshMenu sets it to
     * refreshItem == null, and onCreateOptionsMenu calls updateRefreshMenu again once the item is
     * found, which expands it and clears the flag.
     */
    private boolean progressStarted;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it together with
     * playlistExpandable.
     */
    private boolean refreshNeeded;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved,
     * restored and compared with the "no track" string.
     */
    private String statusText;
    
    /**
     * Set by playerConnection and cleared only in onDestroy; unbinding and disconnection leave the
     * reference in place.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioBinding is true from bindService until onStop, audioBound from onServiceConnected until
	 * disconnect or onStop. onStart binds only when both are false, and onStop unbinds when either
	 * is true.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. Played once by the
	 * service connection or refreshList, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
    
    private boolean titleBlinkVisible = false;
        
    /**
     * Created with the activity on the main thread, so posted runnables run on that thread; the
     * track info code uses it for dialog work.
     */
    private final Handler handler = new Handler();

	/**
	 * Sets up controls and list, restores what onSaveInstanceState wrote, and starts getting a
	 * playlist: built in place when not expandable, or requested from the manager service when it
	 * is.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio234268_activity_title);

		// The controls layout goes into the music_controls stub; setInflatedId(-1), View.NO_ID,
		// keeps the root id declared in radio_controls instead of replacing it.
		ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.radio_controls);
			playerStub.setInflatedId(-1);
			View inflatedView = playerStub.inflate();
			if (inflatedView == null)
				playerStub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not cached yet, the same lazy pattern
		// updatePlayPauseButtons uses; all three send their clicks to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
				
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		// Tells RecyclerView that adapter content changes do not change its own size, so the many
		// notifyDataSetChanged calls do not re-measure the list's bounds.
		recyclerView.setHasFixedSize(true);
		
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    if (accentColor == -1) {
			accentColor = ColorNames.getDefault(this);
		}

	    // These locals shadow the fields and record whether the info dialog was open or a fetch
	    // was running at recreation; either one makes the playlist load below use a max age of 0
	    // instead of 86400000 ms, which is 24 hours.
	    boolean showingTrackInfo = false;
	    boolean gettingTrackInfo = false;
	    
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	this.showingTrackInfo = showingTrackInfo;
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");

	    	// A non-null parcel means an info fetch was interrupted by recreation.
	    	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    	if (pendingItem != null)
	    		gettingTrackInfo = true;
	    	
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	
    		statusText = savedInstanceState.getString("StatusText");

    		if (statusText != null)
    			setTrackTitle(statusText);
    		
	    	// Keys match those written in onSaveInstanceState; the request pair defaults to -1,
	    	// meaning no pending ringtone request.
	    	progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    	pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
	    	pendingRequestValue = savedInstanceState.getInt("PendingRequestValue", -1);
	    }
	    
	    boolean playIt = false;
		
		Intent i = getIntent();
		// The extra is read only on a fresh start, so recreating the activity does not restart the
		// requested track.
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = playIt;
				
	    // A load or expansion already running in the manager is not started again; the else branch
	    // only recomputes flags and shows progress while expanding.
	    if (!Radio234268_PlaylistManager.isLoadingOrExpanding(this)) {
	    	playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio234268_track_types, R.array.Radio234268_track_files);
	     	if (playlistExpandable) {
	    		refreshNeeded = true;
	    		// Asks the manager to load Radio234268_playlist.json with the max age chosen
	    		// above; refreshNeeded keeps the refresh item in the menu.
	    		startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
	    	} else {
	    		// Non-expandable lists are built synchronously from the four resource arrays and
	    		// shown at once, with no manager round trip.
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.folder = "Radio234268/radio_playlist_151528_130378_234268";
	    		Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio234268_track_files,
	    					R.array.Radio234268_track_titles,
	    					R.array.Radio234268_track_descriptions,
	    					R.array.Radio234268_track_types);
	    		tracks.source = Playlist.PlaylistSource.AUTOMATIC;
	    		tracks.shuffleMode = getPlaylistMode();
	    		tracks.repeatMode = Playlist.RepeatMode.OFF;
	    		// The class name is the playlist id; expandPlaylist sets the same id, folder and
	    		// source, so both paths describe the list the same way.
	    		tracks.id = this.getClass().getName();
	    	   	playlist = tracks.build();
	    		refreshList();
	    	}
	    } else {
	   		// On a fresh start the expandable flag is recomputed here since no saved state
	   		// supplies it; after recreation the restored value stands.
	   		if (savedInstanceState == null) {
	   			refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
	    			R.array.Radio234268_track_types, R.array.Radio234268_track_files);
	   		}
	   		if (Radio234268_PlaylistManager.isExpanding(this))
	    		updateRefreshMenu();
	    }
	    
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		
		// -1 asks applyToolbarTheme to resolve the text color from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * Binds the audio service and registers the three local receivers; onStop reverses each step,
	 * so every start pairs with one stop.
	 */
	@Override
    protected void onStart() {
    	super.onStart();
    	
    	playerMode = PodcastPreferences.getPlayerType(this);
        
    	// audioBinding blocks a second bindService before onServiceConnected arrives;
    	// BIND_AUTO_CREATE creates the service if it is not running.
    	if (!audioBound && !audioBinding) {
    		audioBinding = true;
        	Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null,
        			this, AudioService.class);
        	// Player type 3 is the same value this activity writes to audioService.playerType
        	// wherever it hands the service a playlist.
        	intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
    		bindService(intent, playerConnection, BIND_AUTO_CREATE);
    	}

	    if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
			    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		    }
	    }        

	    if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
			    localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		    }
	    }

	    if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
			    localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		    }
	    }
	    
        // Refreshes controls from a service reference left by an earlier connection; on the first
        // start audioService is still null and this does nothing.
        syncPlaybackUi();
	}
	
	/**
	 * On connect the service comes from the ServiceBinder's serviceRef; the UI is synced, then the
	 * playlist is reconciled and any pending autoplay is run.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        	audioBound = true;
        	
        	syncPlaybackUi();
        	
        	// A paused track from this playlist starts the time view blinking, as a Paused
        	// broadcast would.
        	if (audioService != null 
        			&& isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        		if (titleBlinker != null)
        			titleBlinker.start();
        	}
        	
        	if (playlist != null && audioService != null) {
        		Playlist alreadyActive = audioService.getPlaylist();
        		// A service with no playlist or an empty one takes this playlist. A service
        		// already holding the same list keeps it, and this activity and its adapter adopt
        		// that instance so they share one current index and state. A service running some
        		// other playlist is left alone.
        		if (alreadyActive == null || alreadyActive.size() == 0) {
        			audioService.setPlaylist(playlist);
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
        		}
        		else if (playlist.isSameAs(alreadyActive)) {
        			playlist = alreadyActive;
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
            		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            		if (adapter != null) adapter.setPlaylist(alreadyActive);
        		}
        		// An explicit index wins over autoplay of track 0; both are consumed here so a
        		// later reconnect does not play again.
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
        }

		@Override
        public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps pointing at the old instance.
			audioBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// Selects the shared "audio_cache.dat" cache, then merges this screen's
        	// "Radio234268_cache.dat" into it; a disconnect clears the bound flag and the cache
        	// listener.
        	audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        	cacheBound = true;
        	
        	audioCacheService.selectCache("audio_cache.dat");
        	audioCacheService.loadAndMerge("Radio234268_cache.dat");
        }

		@Override
        public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheListener = null;
        }
    };
    
    /**
     * Each run flips timeView between visible and invisible, so the elapsed time blinks while the
     * runner is started. It is started on pause and stopped on preparing, playing, stopped and
     * onStop, where the view is forced visible again.
     */
    private PeriodicRunner titleBlinker = new PeriodicRunner(new Runnable() {
		@Override
		public void run() {
			if (timeView == null)
				return;
			
			timeView.setVisibility(
				titleBlinkVisible? View.VISIBLE : View.INVISIBLE);
			
			titleBlinkVisible = !titleBlinkVisible;			
		}    	    	
    });
    
    /**
     * True only when the service exists and its playlist is the same list as this one; broadcasts
     * and button states about another playlist are ignored through this check.
     */
    private boolean isPlaybackActive() {
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()); 
    }
    
    private final Playlist.RepeatMode getPlaylistRepeatMode() {
    	// Order: the saved REPEAT_MODE name, then the playlist's own mode, then OFF. valueOf
    	// throws IllegalArgumentException if the stored name matches no constant.
    	String savedMode = getPrefs().getString("REPEAT_MODE", null);
    	if (savedMode != null) return Playlist.RepeatMode.valueOf(savedMode);
    	if (playlist != null && playlist.repeatMode != null)
    		return playlist.repeatMode;
    	return Playlist.RepeatMode.OFF;
    }
    
    private final Playlist.ShuffleMode getPlaylistMode() {
    	// Lookup order: saved PLAYLIST_MODE name, then this playlist's shuffle mode, then the
    	// service's, then SEQUENTIAL.
    	String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    	Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    	if (mode != null) return mode;
    	
    	if (this.playlist != null) {
    		Playlist playlist = this.playlist; 
    		return playlist.shuffleMode;
    	}
    	
    	if (this.audioService != null) {
    		return this.audioService.getShuffleMode(); 
    	}
    	
    	return Playlist.ShuffleMode.SEQUENTIAL;
    }
        
	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds, unregisters
	 * all three receivers, and stops the blinker and progress ticks.
	 */
	@Override
    protected void onStop() {
    	super.onStop();
    	
    	// Saving is skipped while the manager is already saving or expanding, so two writes of the
    	// same file are not started together.
    	if (playlistExpandable) {
	    	if (!Radio234268_PlaylistManager.isSavingOrExpanding(this))
	    		savePlaylist();
    	}
    	
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
    	// Unbinding when only audioBinding is set also releases a bind whose connection has not
    	// arrived yet.
    	if (audioBound || audioBinding) {
	    	unbindService(playerConnection);
	    	audioBound = false;
	    	audioBinding = false;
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

    	// The blinker may have left the time view invisible; it is forced visible so the view is
    	// not hidden on return.
    	if (titleBlinker != null) {
    		titleBlinker.stop();
    		if (timeView != null)
    			timeView.setVisibility(View.VISIBLE);
    	}
    	// progressRunnable posts itself on timeView when no seek bar is cached; removing it stops
    	// those one-second updates.
    	if (timeView != null)
    		timeView.removeCallbacks(progressRunnable);

    	// Dropping the cached views makes the next setTrackTitle and syncPlaybackUi look them up
    	// again; with trackTitleView null, syncPlaybackUi rewrites the title from the service.
    	trackTitleView = null;
    	seekBar = null;
    	
    	// Collapses refresh progress and clears progressStarted, so a rebuilt menu does not expand
    	// it again.
    	hideRefreshProgress();
    }
    
	@Override
    protected void onResume() {
    	super.onResume();
    }

	@Override
    protected void onPause() {
    	super.onPause();
    	// Saves the list scroll position, player state and current index to the activity's own
    	// preferences whenever the screen leaves the foreground.
    	savePlaylistState();
    	retainingConfig = false;
    }

	@Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onDestroy() {
    	// Cancels a track info fetch that is still running and drops the pending item and the
    	// service reference before the activity goes away.
    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	
    	pendingItem = null;
    	audioService = null;
    	super.onDestroy();
    }
	
	@Override
    protected void onRestart() {
    	super.onRestart();
    	
	    // For expandable lists the manager's stored status decides what happens on return:
	    // EXPANDED asks for a fresh expansion, SAVED reloads the saved file with a 24-hour max
	    // age, and any other status does nothing.
	    if (playlistExpandable) {
	    	AdHelper.reset();
		    	
	    	PlaylistStatus playlistStatus = Radio234268_PlaylistManager.readStatus(this);
	    	if (playlistStatus == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	}
	    	else if (playlistStatus == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
	    }
    }    

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /* Listeners  */

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; the next onPause
		// clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
    public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) return;
		
    	playTrack(position);
    	
		buildEventName();
		getActivityTitleForAnalytics();
		
		// Every play path records the same "Play" event under the activity type "Radio".
		Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio234268");
    }
    
	@Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
    	// Each entry's item id is the playlist position and its group id names the action, so
    	// onContextItemSelected recovers both; for row 4 with sharing on, the share entry is group
    	// 4, id 4.
    	int menuItemId = position;
    	Playlist playlist = this.playlist;
    	// Nothing is added for an invalid index, which leaves the menu empty.
    	boolean itemExists = playlist != null && playlist.isValidIndex(position);
    	if (itemExists) {
    		AudioItem item = playlist.getItem(position);
    		if (item != null) {
	    		contextMenu.setHeaderTitle(item.title);
	    		contextMenu.add(6, menuItemId, 0, R.string.audio_context_menu_track_info);
    		}
    		else
	    		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
	    	
		    // The ringtone entry also needs a device with a phone radio, as isPhoneCapable
		    // reports.
		    if (ringtoneEnabled && isPhoneCapable())
		   		contextMenu.add(1, menuItemId, 0, R.string.audio_context_menu_ringtone);
		    
		    if (notificationEnabled)
		   		contextMenu.add(2, menuItemId, 0, R.string.audio_context_menu_notification_sound);
		    
		    if (alarmEnabled)
		   		contextMenu.add(3, menuItemId, 0, R.string.audio_context_menu_alarm_sound);

		    if (shareEnabled)
		   		contextMenu.add(4, menuItemId, 0, R.string.audio_context_menu_share);
    	}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 cannot be a playlist position, so it goes to the superclass.
        int itemId = item.getItemId();
        
        if (itemId == -1)
        	return super.onContextItemSelected(item);
        
        int groupId = item.getGroupId();
        int menuItemId = itemId;
        // Groups 1 to 4 and 6 come from onItemContextMenu; groups 11 to 19 read the item id the
        // same way, as a playlist position.
        switch (groupId) {
        	case 6:
        		if (this.playlist != null) {
        			AudioItem audioItem = this.playlist.getItem(menuItemId);
        			if (audioItem != null) {
        				audioItem.type.isLiveStream();
        				// Dialog 3 is the progress dialog; its onPrepareDialog pass reads
        				// pendingItem and starts the fetch.
        				pendingItem = audioItem;
        				showDialog(3);
        			}
        		}
        		break;
        		
       		case 1:
       			if (ringtoneEnabled) {
	       			// With WRITE_SETTINGS granted the request goes straight to the storage
	       			// permission step; otherwise the group and index are stored, the system
	       			// settings screen is offered, and onActivityResult resumes with them.
	       			if (canWriteSettings())
	       				setRingtoneWithPermission(1, menuItemId);
	       			else {
	       				requestWriteSettingsPermission(1, menuItemId);
	       			}
       			}
       			break;
       			
       		case 2:
       			if (notificationEnabled) {
	       			if (canWriteSettings())
	       				setRingtoneWithPermission(2, menuItemId);
	       			else {
	       				requestWriteSettingsPermission(2, menuItemId);
	       			}
       			}
       			break;
       			
       		case 3:
       			if (alarmEnabled) {
	       			if (canWriteSettings())
	       				setRingtoneWithPermission(3, menuItemId);
	       			else {
	       				requestWriteSettingsPermission(3, menuItemId);
	       			}
       			}
       			break;
       			
       		case 4:
       			if (shareEnabled) {
       				Intent intent = null;
       				if (this.playlist != null) {
	       				AudioItem audioItem = this.playlist.getItem(menuItemId);
       					if (audioItem != null) {
		       				// An empty description means the item gave nothing usable, so the text
		       				// names the accent color instead.
		       				String description = buildTrackDescription(audioItem);
		       				if (description.length() == 0) {
		       					description = getString(R.string.listening_to,
		       						ColorNames.getName(this, accentColor));
		       				}
	                    	intent = new Intent(Intent.ACTION_SEND);
	                    	intent.setType("text/plain");			
	                    	intent.putExtra(Intent.EXTRA_TEXT, description);
       					}
       					else
       						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
       				}
       				else
       					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
       				
       				if (intent != null)
                    	startActivity(intent);
       			}
       				
       			break;
       			
       		// Download, then play: a PLAY intent with this index, the playlist id, the manager
       		// prefix and the title is wrapped in a PendingIntent and handed over with the
       		// download, along with a PendingIntent for the manager's load of the saved JSON. Live
       		// streams and non-downloadable items fall through to break.
       		case 11:
       			if (this.playlist != null) {
       				AudioItem audioItem = this.playlist.getItem(menuItemId);
       				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
       					// Both PendingIntents get fresh codes from RequestCodes.next, so neither
       					// matches and replaces an earlier one built with the same code.
       					int requestCode = RequestCodes.next();
       					Playlist playlist = this.playlist;
       					String title = audioItem.title;
       					Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
       							null, this, AudioService.class);
       					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", menuItemId);
       					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
       					if (playlist != null)
       						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);
       					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
       							Radio234268_PlaylistManager.getActionPrefix());
       					if (title != null && !title.isEmpty())
       						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
       					Intent loadIntent = Radio234268_PlaylistManager.createLoadIntent(this,
       							"Radio234268_playlist.json");
       					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
       							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
       					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
       					if (service != null) {
       						// A bound cache service takes the request directly; otherwise
       						// AudioCacheService is started with the DOWNLOAD action and AUTOPLAY
       						// true, carrying the same PendingIntent.
       						if (audioCacheService != null) {
       							audioCacheService.startDownload(audioItem.url, false, true, service);
       						}
       						else {
	       						Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
	       								null, getApplicationContext(), AudioCacheService.class);
	       						downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
	       						downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
	       						downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", service);
	       						startService(downloadIntent);
       						}
       						
       						buildEventName();
       						getActivityTitleForAnalytics();
       						Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio234268");
       						return true;
       					}
       					// A null PendingIntent only shows an error toast; the menu event is still
       					// consumed.
       					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
       					return true;
       				}
       			}
       			break;
       			
       		case 12:
       			// Plain download with AUTOPLAY false, using the same bound-or-started fallback as
       			// group 11.
       			if (this.playlist != null) {
       				AudioItem audioItem = this.playlist.getItem(menuItemId);
       				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
       					if (audioCacheService != null) {
       						audioCacheService.download(audioItem.url);
       						return true;
       					}
       					Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
       							null, getApplicationContext(), AudioCacheService.class);
       					downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
       					downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
       					startService(downloadIntent);
       					return true;
       				}
       			}
       			break;
       			
       		case 13:
       			// Cancelling needs the bound cache service; without it nothing happens and the
       			// final return still consumes the event.
       			if (this.playlist != null && audioCacheService != null) {
       				AudioItem audioItem = this.playlist.getItem(menuItemId);
       				if (audioItem != null) {
       					audioCacheService.cancelDownload(audioItem.url);
       					return true;
       				}
       			}
       			break;
       			
       		case 14:
       		case 15:
       			// Both groups play the row just like a tap on it.
       			playTrack(menuItemId);
       			
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio234268");
       			return true;
       			
       		case 16:
       			// Pause and stop act only on the row that is the current track of the playlist the
       			// service is running; any other row does nothing.
       			if (audioService != null && this.playlist != null
       					&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
       				audioService.playerType = 3;
       				audioService.setAutoPlay(false);
       				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
       				return true;
       			}
       			break;
       			
       		case 17:
       			if (audioService != null && this.playlist != null
       					&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
       				audioService.playerType = 3;
       				audioService.setAutoPlay(false);
       				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
       				return true;
       			}
       			break;
       			
       		case 18:
       			// Reset position: for the current track of the active playlist the service
       			// position and the cache progress go to 0; for another row only the cache progress
       			// does, which needs the bound cache service. The rows are redrawn when something
       			// changed.
       			if (audioService != null && this.playlist != null) {
       				boolean changed = false;
       				if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
       					audioService.playerType = 3;
       					audioService.setAutoPlay(false);
       					audioService.resetPosition();
       					if (audioCacheService != null)
       						audioCacheService.setProgress2(this.playlist.getUri(menuItemId), 0);
       					changed = true;
       				}
       				else if (audioCacheService != null) {
       					audioCacheService.setProgress2(this.playlist.getUri(menuItemId), 0);
       					changed = true;
       				}
       				if (changed) {
       					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
       					if (adapter != null) {
       						adapter.notifyDataSetChanged();
       						return true;
       					}
       				}
       			}
       			break;
       			
       		case 19:
       			// Delete uses the bound service or falls back to starting AudioCacheService with
       			// the DELETE action.
       			if (this.playlist != null) {
       				AudioItem audioItem = this.playlist.getItem(menuItemId);
       				if (audioItem != null) {
       					if (audioCacheService != null) {
       						audioCacheService.deleteCache(audioItem.url);
       						return true;
       					}
       					Intent deleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
       							null, getApplicationContext(), AudioCacheService.class);
       					deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
       					startService(deleteIntent);
       					return true;
       				}
       			}
       			break;
       			
       		default:
       			return super.onContextItemSelected(item); 
        }
        // Cases that reach break without acting still report the event as handled.
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareVisible, the share item becomes an always-visible action with its icon;
        // otherwise it is removed.
        if (shareVisible) {
	         MenuItem shareItem = menu.findItem(R.id.share);
	         if (shareItem != null) {
	        	 shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	 
		         if (shareItem != null) {
		        	 shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	 shareItem.setIcon(R.drawable.ic_share_black_24dp);
		         }
	         }
        }
        else
           	menu.removeItem(R.id.share);
        
        // The refresh item is kept only when refreshNeeded; if progress was asked for before the
        // menu existed, updateRefreshMenu expands it now.
        if (refreshNeeded) {
         	refreshItem = menu.findItem(R.id.refresh);
         	if (progressStarted)
         		updateRefreshMenu();
        }
        else {
        	refreshItem = null;
           	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean res = super.onPrepareOptionsMenu(menu);
    	return res;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        // handled false passes the item on to the superclass after any local work; the shuffle
        // cases always pass it on after switching mode, the repeat cases only when there is no
        // playlist.
        boolean handled = true;
        
        switch (id) {
        // Refresh saves the list position, then asks the manager to rebuild the playlist; its
        // PLAYLIST_EXPANDED broadcast is handled by PlaylistManagerReceiver.
        case R.id.refresh:
        	savePlaylistState();
 			expandPlaylist();
 						
			buildEventName();
			getActivityTitleForAnalytics();
			
			Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Radio234268");
			Analytics.trackDiagnostic(getActivityTypeForAnalytics(), "Refresh", null);
            break;

        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	break;

        case R.id.shuffle_mode_on:
        	shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
        	if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
        		setRepeatMode(repeatMode, null);
        	}
        	else
        		handled = false;
        	break;

        case R.id.repeat_mode_single:
        	if (playlist != null) {
            	repeatMode = Playlist.RepeatMode.ONE_TRACK;
        		setRepeatMode(repeatMode, null);
        	}
        	else
        		handled = false;
        	break;

        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        		setRepeatMode(repeatMode, null);
        	}
        	else
        		handled = false;
        	break;

        case R.id.share:
        	{
            	String status = "";
            	String currentTrack = "";

            	// Share text prefers the service's now-playing text, skipping the "no track"
            	// placeholder, and appends the item url when the item shows it: text "Song" with
            	// url u gives the listening_to string for "Song", a space, then u.
            	if (audioService != null && audioService.hasTrack()) {
	            	currentTrack = audioService.getNowPlayingText();
	            	
	            	if (currentTrack != null && currentTrack.length() > 0 &&
	            			!currentTrack.equals(getString(R.string.no_track))) {
	                	status = getString(R.string.listening_to, currentTrack);
	            	}
	            	
	            	AudioItem currentItem = this.audioService.getCurrentItem();
	            	if (currentItem != null && currentItem.showsUrl()) {
	            		if (status.length() > 0)
	            			status += " ";
	            		status += currentItem.url;
	            	}
            	}
            	else if (playlist != null) {
            		// Without a track in the service, the playlist's current item is described, if
            		// there is one.
            		int index = playlist.getCurrentIndex();
            		if (index != -1) {
            			AudioItem audioItem = playlist.getCurrentItem();
	            		status = buildTrackDescription(audioItem);
            		}
            	}
            			
            	// Fallback when nothing describes a track: the listening_to text built with the
            	// accent color's name.
            	if (status.length() == 0) {
            		status = getString(R.string.listening_to,
                		ColorNames.getName(this, accentColor));
            	}
            	
            	Intent i = new Intent(Intent.ACTION_SEND);
            	i.setType("text/plain");			
            	i.putExtra(Intent.EXTRA_TEXT, status);

            	startActivity(i);
        	}
        	break;        			
        	
        case R.id.stop:
        	if (audioService != null) {
    			Intent playerIntent = new Intent(audioService.getStopAction(), null,
    					this, audioService.getClass());
    			startService(playerIntent);
        	}
        	break;
        
        default:
        	handled = false;
        	break;
        }
        
        if (!handled) {
        	if (!super.onOptionsItemSelected(item)) {
        		return false;
        	}
        }

        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. If the permission was granted
		// on that screen the stored request continues to the storage permission step; if not, it
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestValue != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingRequestValue);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the context-menu groups 1, 2 or 3 passed by setRingtoneWithPermission.
		// Group 3 maps to type 4, so a granted alarm request calls setRingtoneOfType(index, 4),
		// which getRingtoneTypeName names alarm_sound. The pending pair is cleared after every
		// result, including ones sent to the superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneOfType(this.pendingRequestValue, 1);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneOfType(this.pendingRequestValue, 2);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneOfType(this.pendingRequestValue, 4);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		this.pendingRequestValue = -1;
	}
    
	@Override
    public void onClick(View v) {
    	if (v == null) return;
    	
    	switch (v.getId()) {
    	case R.id.play:
    		// Play installs this playlist on the service even if it held another, then starts at
    		// the playlist's current index, or 0 without a playlist.
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 3;
				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				playerIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null?
					playlist.getCurrentIndex(): 0);
				playerIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
				startService(playerIntent);
				
				buildEventName();
				getActivityTitleForAnalytics();
				
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio234268");
    		}
    		
    		break;
    		
    	case R.id.pause:
    		if (audioService != null) {
				Intent playerIntent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(playerIntent);
    		}
    		
    		break;
    		
    	case R.id.stop:
    		if (audioService != null) {
    			Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
    				audioService.getClass());
    			startService(playerIntent);
    		}
    		
    		break;
    		
    	case R.id.prev:
    		// With this playlist active the service moves to the previous track; otherwise only
    		// the local cursor moves and the rows are redrawn to show it.
    		if (isPlaybackActive()) {
				Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this,
					audioService.getClass());
				startService(playerIntent);
    		}
    		else if (playlist != null) {
    			playlist.previous();
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) adapter.notifyDataSetChanged();
    		}
    		else
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		
    		break;
    		
    	case R.id.next:
    		if (isPlaybackActive()) {
				Intent playerIntent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(playerIntent);
    		}
    		else if (playlist != null) {
    			playlist.advance(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) adapter.notifyDataSetChanged();
    		}
    		else
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		
    		break;
    		
    	case R.id.indicator_shuffle:
    		{
    			// Any mode other than SEQUENTIAL, SHUFFLE included, switches to SEQUENTIAL;
    			// SEQUENTIAL switches to SHUFFLE.
    			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	    		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	    			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
	    				getString(R.string.audio_shuffle_is_on));
	    		}
	    		else {
	    			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
	    				getString(R.string.audio_shuffle_is_off));
	    		}
    		}

    		break;

    	case R.id.indicator_repeat:
    		{
    			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new state
    			// each time.
    			Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
	    		Playlist.RepeatMode newMode;
	    		switch (repeatMode) {
	    		case OFF:
	    			newMode = Playlist.RepeatMode.ONE_TRACK;
	    			setRepeatMode(newMode,
	    				getString(R.string.repeating_current_song));
	    			break;
	    		case ONE_TRACK:
	    			newMode = Playlist.RepeatMode.ALL_TRACKS;
	    			setRepeatMode(newMode,
	    				getString(R.string.repeating_all_songs));
	    			break;
	    		case ALL_TRACKS:
	    			newMode = Playlist.RepeatMode.OFF;
	    			setRepeatMode(newMode,
	    				getString(R.string.repeat_is_off));
	    			break;
	    		default:
	    			break;
	    		}
    		}
    		
    		break;
    	}
    }
    
    /* Dialogs */
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled each time it is shown. Each optional field (artist, album, year,
		// shoutcast, description) shows its heading, line and text only when non-empty and hides
		// all three otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				{
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View headingLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (headingLine != null) headingLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View headingLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (headingLine != null) headingLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				
				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View headingLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (headingLine != null) headingLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				
				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (headingLine != null) headingLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View headingLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// offset can take effect.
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
						if (heading != null) heading.setVisibility(View.GONE);
						if (headingLine != null) headingLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose info request failed last time (see
					// TrackInfoResultListener.onError) is not queried again; the dialog shows the
					// title and description only.
					if (!isNewBadHtml(item.url)) {
						showTrackInfo(item, StreamMetadata.empty());
						return;
					}
					
					// Live streams are queried with StreamInfoTask on the item url; its listener
					// either calls showTrackInfo or records the failing content.
					this.pendingItem = item;
					StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoResultListener(this, item));
					infoTask = streamInfoTask;
					streamInfoTask.execute(new String[] { item.url });
				}
				else {
					// Other items read their tags: assets through MetadataLoader on a file
					// descriptor, anything else through RemoteInfoTask on the url.
					this.pendingItem = item;
					TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);
					if (item.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(listener);
						infoTask = metadataLoader;
						try {
							String fileName = item.url;
							// Asset paths get the playlist folder in front: folder
							// "Radio234268/radio_playlist_151528_130378_234268" and url "x.mp3"
							// open "Radio234268/radio_playlist_151528_130378_234268/x.mp3".
							String folder = playlist != null? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;
							
							metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch (IOException ex) {						
							// If the asset cannot be opened the task is dropped and a posted
							// runnable shows the dialog without tags.
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							
							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
							return;
						}						
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { item.url });
					}
				}
			}
			else {
				// With no pending item the posted runnable closes the progress dialog and shows an
				// error toast.
				if (handler != null) {
					handler.post(new TrackInfoToastRunnable(this));
				}
				Analytics.trackDiagnostic(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // Dialog 2 is built around trackInfoView; both OK and cancel clear showingTrackInfo, so a
        // later save records the dialog as closed.
        case 2:
			LayoutInflater li = LayoutInflater.from(this);
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

		    return new AlertDialog.Builder(this)
    		.setTitle(R.string.track_info_dialog_title)
    		.setView(trackInfoView)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}})    		
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
            		showingTrackInfo = false;
				}
            })
	    	.create();

        case 3:
        	{
        		ProgressDialog progressDialog = new ProgressDialog(this);
		    	progressDialog.setMessage(getString(R.string.getting_track_info));
		    	progressDialog.setIndeterminate(true);
		    	// Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
		    	// next showDialog(3) builds it anew; with no task running only the dialog's own
		    	// dismissal happens.
		    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							
							removeDialog(3);
						}
					}});

		    	return progressDialog;
        }
        
        default:
        	return super.onCreateDialog(id);
        }
    }

    /* Receivers */
    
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

    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are mirrored into the controls only while this playlist is the active one
			// in the service.
			if (!isPlaybackActive())
				return;
			
			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant; valueOf throws for a missing
				// or unknown name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
				
				switch (playerState) {
				// Preparing shows the pause button, stops blinking and resets the time to 0:00
				// before position updates arrive.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (titleBlinker != null && timeView != null) {
						titleBlinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}					
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					
					break;
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					if (titleBlinker != null && timeView != null) {
						titleBlinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}					
					break;
				// Paused shows the play button and starts the blinking time view; Preparing,
				// Playing and Stopped stop it and force the view visible.
				case Paused:
					updatePlayPauseButtons(false);
					
					if (titleBlinker != null)
						titleBlinker.start();
					
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					
				    if (titleBlinker != null && timeView != null) {
						titleBlinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}					

				    // A stop clears the title unless it already shows the "no track" text.
				    if (statusText != null && 
					   !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
				    
					break;
				default:
					break;
				}
				
        		// Every state change redraws the rows so the adapter can show the new state.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions move the seek bar only when it has been looked up; the time text
				// changes either way.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));					
				}
				else {				
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the "no track" string; while stopped, text is blanked unless
				// the title already shows "no track".
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							trackTitle = "";
					}
				}
				
				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves it as it is.
				String error = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// mainPlaylist is computed before the field is replaced: true when the service has
				// no playlist or holds the same list as the old one. The saved repeat and shuffle
				// modes are then applied to the new list.
				boolean mainPlaylist = 
						audioService != null &&
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSameAs(playlist));
					
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
		    	Playlist.ShuffleMode playlistMode = getPlaylistMode();
		    	
		    	Playlist playlist = Radio234268_PlaylistManager.getCurrentPlaylist();
		    	if (playlist != null) {
		    		Radio234268.this.playlist = playlist;
		    		Radio234268.this.playlist.repeatMode = repeatMode;
		    		Radio234268.this.playlist.shuffleMode = playlistMode;
		    		
		    		// syncServicePlaylist carries the current index over when the service is
		    		// running this list, then installs it on the service.
		    		syncServicePlaylist(Radio234268.this.playlist);

			        refreshList();
			        // A loaded list is written back through the manager.
			        savePlaylist();
			        
			        if (mainPlaylist) {
    					audioService.setPlaylist(Radio234268.this.playlist);
    					audioService.playerType = 3;
			        }
			        
		        	syncPlaybackUi();
		        	
		        	if (audioService != null 
		        			&& isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
		        		if (titleBlinker != null)
		        			titleBlinker.start();
		        	}
		    	}
			}
			else if ("com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is expanded from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED without a save here, since expandPlaylist
				// already asked for SAVE_AFTER_EXPANDING; the refresh progress is collapsed
				// afterwards.
				boolean mainPlaylist = 
						audioService != null &&
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSameAs(playlist));
					
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
		    	Playlist.ShuffleMode playlistMode = getPlaylistMode();
		    	
		    	Playlist playlist = Radio234268_PlaylistManager.getCurrentPlaylist();
		    	if (playlist != null) {
		    		Radio234268.this.playlist = playlist;
		    		Radio234268.this.playlist.repeatMode = repeatMode;
		    		Radio234268.this.playlist.shuffleMode = playlistMode;
		    		
		    		syncServicePlaylist(Radio234268.this.playlist);
		    		
			        refreshList();
			        
			        if (mainPlaylist) {
    					audioService.setPlaylist(Radio234268.this.playlist);
    					audioService.playerType = 3;
			        }
		    	}
		    	hideRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
				// the refresh progress.
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch(status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
    }
    
	/**
	 * Walks the playlist items in the background and brings the cache service's entries in line
	 * with files on disk and with playback. doInBackground returns whether any entry changed, and
	 * onPostExecute then redraws the rows. The loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio234268 activity;
		
		@Override
        protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			// Without a playlist or a bound cache service there is nothing to check; false means
			// no redraw.
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}

				return new Boolean(false);
			}
			
			boolean workDone = false;
						
			// Read once per run, so every item is judged against the same cache and download
			// availability.
			boolean cacheEnabled = NetworkState.isCacheAvailable();
			boolean canDownload = NetworkState.isDownloadAllowed();
			
	        if (activity.audioService != null) {				
				boolean certainTypeOfTrackPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service runs another playlist an empty item stands in for the current
				// one; every use of sameTrack is paired with certainTypeOfTrackPlaying, so that
				// case never counts as the same track.
				AudioItem currentItem = certainTypeOfTrackPlaying? activity.audioService.getCurrentItem() : AudioItem.empty();
	
				for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {	
					AudioItem nextItem = activity.playlist.getItem(i);
					if (nextItem == null) {
						continue;
					}
					
					String fromUri = nextItem.url;
					
		        	boolean sameTrack = nextItem.isSameAs(currentItem);
		        	
					if (activity.audioCacheService.hasCacheEntry(fromUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
						
						// A cached flag is cleared when the cache is unavailable or its file is
						// gone. A DOWNLOADED entry without the flag gets it when the file exists,
						// or goes back to NONE otherwise.
						if (cacheItem.cached) {
							if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
								activity.audioCacheService.setItemFlag(fromUri, false);
								workDone = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
								activity.audioCacheService.setItemFlag(fromUri, true);
							else
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
							
							workDone = true;
						}
						
						CacheItem.CacheState cacheState = cacheItem.state;

						// Queued entries start downloading only when downloads are allowed and the
						// item is downloadable and not a live stream.
						if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
							if (nextItem.isDownloadable() && !nextItem.type.isLiveStream())
								activity.audioCacheService.download(nextItem.url);
						}
						else if (cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) {
				        	// A PLAYING or STREAMING entry that is not the service's current item
				        	// is marked STOPPED.
				        	if (!certainTypeOfTrackPlaying || !sameTrack) {
				        		activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								workDone = true;
				        	}
					    }						
					}
					
		        	// The current item gets STREAMING or PLAYING while playing and PAUSED while
		        	// paused; other service states leave its entry alone.
		        	if (certainTypeOfTrackPlaying && sameTrack) {
						CacheItem.CacheState state;
						
			        	if (activity.audioService.isPlaying()) {
			        		state = activity.audioService.isStreaming()?
			        			CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							activity.audioCacheService.setItemStatus(fromUri, state);
							
							workDone = true;
			        	}
			        	else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(fromUri, 
								CacheItem.CacheState.PAUSED);
							
							workDone = true;
			        	}
					}
				}
	        }
	        else {
				// Without the audio service only the file checks run; play states are not touched.
				for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {	
					AudioItem nextItem = activity.playlist.getItem(i);
					if (nextItem == null) {
						continue;
					}
					
					String fromUri = nextItem.url;
		        	
					if (activity.audioCacheService.hasCacheEntry(fromUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
						
						if (cacheItem.cached) {
							if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
								activity.audioCacheService.setItemFlag(fromUri, false);
								workDone = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
								activity.audioCacheService.setItemFlag(fromUri, true);
							else
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
							
							workDone = true;
						}
					}
				}
	        }
			return new Boolean(workDone);
		}
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
        	// Redraws only when something changed and the task was not cancelled.
        	boolean workDone = ((Boolean) result).booleanValue();
        	
            if (!isCancelled() && workDone && activity.recyclerView != null) {
        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        		if (adapter != null) adapter.notifyDataSetChanged();
            }        
        }
	}

    /* Various helper methods  */
    
    private static String buildEventName() {
       	// Lower-casing "Radio" gives "radio_event" on every call.
       	String eventName = "Radio".toLowerCase() + "_event";
       	
       	return eventName;
    }
        
    /**
     * Builds "listening to" text from the title plus whatever album, artist and year exist. Title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". Remote items also get " "
     * and their uri. With no title only the uri is used. A null item, or one with no title and no
     * uri, gives an empty string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
		String description = "";
        
        if (audioItem != null) {
        	String title = audioItem.title;
        	
        	if (title != null && title.length() > 0) {
        		String album = audioItem.album;
        		String artist = audioItem.artist;
        		String year = audioItem.year;
        		
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;

        		if (hasAlbum || hasArtist || hasYear) {
            		description = title + " (";
            		if (hasAlbum) {
            			description += album;
            			if (hasArtist) {
                    		description += ", " + artist;
            			}
            			if (hasYear) {
                    		description += ", " + year;
            			}
            		}
            		else if (hasArtist) {
            			description += artist;
            			if (hasYear) {
                    		description += ", " + year;
            			}
            		}
            		else if (hasYear) {
            			description += year;
            		}
            		description += ")";            		
        		}
        		else
        			description = title;
        		
        		if (audioItem.showsUrl()) {
        			if (description.length() > 0)
        				description += " ";
        			description += audioItem.url;
        		}
        	}
        	else {
        		String fromUri = audioItem.url;
        		if (fromUri != null && fromUri.length() > 0) {
        			description = audioItem.url;
        		}
        	}
        }
        
        // Wrapping only non-empty text lets callers test for length 0 and supply their own
        // fallback.
        if (description.length() > 0)
        	description = getString(R.string.listening_to, description);
        
        return description;
	}

    private void setTrackTitle(String trackTitle) {
    	// statusText is updated even when no title view exists, so it is still saved and restored.
    	statusText = trackTitle;
    	
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	
    	if (trackTitleView != null)
    		trackTitleView.setText(trackTitle);
    }
    
    private boolean canWriteSettings() {
    	// From API 23 WRITE_SETTINGS is a special permission checked with
    	// Settings.System.canWrite; older versions have no such runtime check, so true is
    	// returned.
    	if (Build.VERSION.SDK_INT >= 23) {
        	return Settings.System.canWrite(this);    		
    	}
    	else
    		return true;
    }
    
	private void requestWriteSettingsPermission(int ringtoneType, int ringtoneId) {
		// The request is stored first so onActivityResult can resume it. OK opens the system
		// write-settings screen for this package with request code 50; Cancel or dismissal clears
		// the request.
		this.pendingRequestType = ringtoneType;
		this.pendingRequestValue = ringtoneId;
		
    	showConfirmDialog(getString(R.string.write_settings_permission_request), 
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
			        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
			        startActivityForResult(intent, 50);
					break;
					
				default:
					pendingRequestType = -1;
					pendingRequestValue = -1;
					break;
				}
			}},
    	new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}});
			
	}
    
    private void showConfirmDialog(String message, 
    	DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    	// One click listener serves both buttons and tells them apart by which; dismissing the
    	// dialog without a button goes to cancelListener.
    	new AlertDialog.Builder(this)
    	.setMessage(message)
    	.setPositiveButton(android.R.string.ok, clickListener)
    	.setNegativeButton(android.R.string.cancel, clickListener)
    	.setOnCancelListener(cancelListener)
    	.create()
    	.show();
   }

    private void startPlaylistLoad(long playlistExpiry) {
		// Sends the manager a LOAD request for Radio234268_playlist.json with playlistExpiry as
		// the maximum age in milliseconds; results come back as PlaylistManager broadcasts.
		Intent intent = new Intent(
				"com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.action.LOAD",
				null, this, Radio234268_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", 
	    	"Radio234268_playlist.json");
	    
	    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    	playlistExpiry);
	    
		startService(intent);
	}

    private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio234268_PlaylistManager.class);
	
		// A playlist carrying the folder, source, modes and id is set as the manager's current
		// playlist before the service starts; the intent itself carries only resource ids, the
		// file name and the save flag.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio234268/radio_playlist_151528_130378_234268";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
	   	
	   	Radio234268_PlaylistManager.setCurrentPlaylist(expander.build());
	   		
	   	intent.putExtra(
	   			"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio234268_track_files);
	   	intent.putExtra(
	   			"com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio234268_track_titles);
	   	intent.putExtra(
	   			"com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio234268_track_descriptions);
	    intent.putExtra(
	    		"com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	    		R.array.Radio234268_track_types);
	    
	    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", 
	    	"Radio234268_playlist.json");
	    
	    // SAVE_AFTER_EXPANDING asks the manager to write the result, which is why the
	    // PLAYLIST_EXPANDED handler does not save.
	    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    
		startService(intent);
		
		// Shows refresh progress now, or defers it through progressStarted until the menu exists.
		updateRefreshMenu();
    }

    private void refreshList() {
        if (recyclerView == null) return;
        
        // The adapter is created on first use and afterwards only given the new playlist, so the
        // existing adapter instance stays in place.
        if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(
        			new PlaylistAdapter(
        					this, this, this,
        					playlist, R.layout.audio_list_row_radio234268));
        }
        else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) adapter.setPlaylist(playlist);
        }
        
		// Scrolls to the row saved by savePlaylistState, or 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
	    	int savedTrackIndex = prefs.getInt("listIndex", 0);
	    	
	    	if (layoutManager != null)
	    		layoutManager.scrollToPosition(savedTrackIndex);
		}

		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean certainTypeOfTrackPlaying = this.playlist.isSameAs(audioService.getPlaylist());
				// Autoplay fires only if the service is stopped, or paused on another playlist: &&
				// binds tighter than ||, so this reads stopped || (paused && !same). A track
				// already playing, or paused in this list, is not restarted, and the request is
				// consumed either way.
				boolean startedWrong = audioService.isStopped() ||
					audioService.isPaused() && !certainTypeOfTrackPlaying;
				if (startedWrong) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean certainTypeOfTrackPlaying = this.playlist.isSameAs(audioService.getPlaylist());
				boolean startedWrong = audioService.isStopped() ||
					audioService.isPaused() && !certainTypeOfTrackPlaying;
				if (startedWrong) {
	    			playTrack(0);
				}
				autoPlayPending = false;
			}
		}
    }

    private SharedPreferences getPrefs() {
    	// Named preferences file holding the repeat and shuffle modes, separate from
    	// getPreferences, which holds this screen's list position and player state.
    	return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when no row is fully visible and -1 comes
			// back. commit writes synchronously before the method returns.
			int firstVisiblePosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
				firstVisiblePosition = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());	    
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
    }
    
    private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app151528.Radio234268.PlaylistManager.action.SAVE",
				null, this, Radio234268_PlaylistManager.class);
	
	    intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
	    	"Radio234268_playlist.json");
	    
	    // The playlist reaches the manager through setCurrentPlaylist, not through the intent.
	    Radio234268_PlaylistManager.setCurrentPlaylist(playlist);
	    
		startService(intent);
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it is the same list.
    private void syncServicePlaylist(Playlist playlist) {
    	// With no service or no playlist nothing happens; a service that has no playlist simply
    	// receives this one.
    	if (audioService != null && playlist != null) {
    		Playlist activePlaylist = audioService.getPlaylist();
    		if (activePlaylist != null) {
    			// Index recovery runs only when the service holds a different object; a different
    			// list returns at once and leaves the service untouched. The service's index is
    			// kept if its item is the current item; otherwise the item, then its url, is
    			// looked up. For example, if index 5 no longer holds the current item and that
    			// item is row 7 of the new list, 7 is used; an invalid result leaves the index
    			// unchanged.
    			if (!activePlaylist.equals(this.playlist)) {
    				if (!activePlaylist.isSameAs(playlist))
    					return;
    				
    				int index = activePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						index = playlist.indexOf(currentItem);
    						if (index == -1)
    							index = playlist.indexOfUrl(currentItem.url);
    					}
    					else
    						index = -1;
    				}
    				
    				if (playlist.isValidIndex(index))
    					playlist.setCurrentIndex(index);
    			}
    			// The new list takes over the service's playback state before being installed.
    			playlist.playerState = audioService.getState();
    		}
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 3;
    	}
    }

    private boolean cacheFileExists(String fileName) {
    	// Needs the bound cache service to resolve the path; a null or empty name counts as
    	// missing.
    	return audioCacheService != null && fileName != null && fileName.length() > 0
    			&& new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void setTimeText(String text) {
    	if (timeView == null)
    		timeView = (TextView) findViewById(R.id.time_current);
    	
    	if (timeView != null) {
    		timeView.setText(text);
    	}
    }
    
    private void setRingtoneWithPermission(int which, int itemId) {
    	// Stores the request in case the permission flow has to finish it later.
    	this.pendingRequestType = which;
    	this.pendingRequestValue = itemId;
    	
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// If a rationale is due, a confirm dialog comes first and OK requests the permission
			// with the stored group as request code; otherwise the request goes out directly with
			// which. Either way onRequestPermissionsResult receives code 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Radio234268.this,
								new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestType);
							break;
							
						default:
							pendingRequestType = -1;
							pendingRequestValue = -1;
							break;
						}
					}},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestValue = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(
					this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					which);
			}
		} else {
			// With storage permission already granted the sound is set at once: groups 1 and 2 map
			// to types 1 and 2, group 3 to type 4.
			switch (which) {
			case 1:
				setRingtoneOfType(itemId, 1);
				break;
			case 2:
				setRingtoneOfType(itemId, 2);
				break;
			case 3:
				setRingtoneOfType(itemId, 4);
				break;
			default:
				break;
			}
			this.pendingRequestType = -1;
			this.pendingRequestValue = -1;
		}    
    }
    
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist playlist = this.playlist;
		// Updates this playlist and the service's playlist, which may be another list, then saves
		// the mode name for getPlaylistMode. Only non-empty text is toasted, so menu calls, which
		// pass null, stay silent.
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		playlist = audioService != null? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

        SharedPreferences prefs = getPrefs();			        	
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", mode.name());
        		editor.commit();
        	}
        }
    	
        if (toastText != null && toastText.length() > 0)
        	showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Same pattern as setPlaylistMode, except the service is set through setRepeatMode and the
		// REPEAT_MODE key is written.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		Playlist playlist = this.playlist;
		if (playlist != null)
			playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();			        	
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", mode.name());
        		editor.commit();
        	}
        }
        
        if (toastText != null && toastText.length() > 0)
        	showToast(toastText);        
    }

    private boolean isNewBadHtml(String html) {
    	// False for a null url or one equal to the last recorded failure content; true otherwise,
    	// including when no failure has been recorded.
    	return html != null && !html.equals(lastBadHtml);
    }
    
    private void syncPlaybackUi() {
        // Runs only for the active playlist. The title is rewritten only when the view is not
        // cached, a position of -1 shows 0:00, and while playing the one-second tick is restarted,
        // removed first so repeated calls do not stack ticks on timeView.
        if (audioService != null && 
        		isPlaybackActive()) {
        	if (audioService.hasTrack()) {
	        	if (trackTitleView == null)
	        		setTrackTitle(audioService.getNowPlayingText());
	        	
	        	int position = audioService.getPosition();
	        	if (position != -1) setTimeText(TimeFormatter.format(position));
	        	else setTimeText("0:00");
	        	
	        	if (audioService.isPlaying() && timeView != null) {
	        		timeView.removeCallbacks(progressRunnable);
	        		timeView.postDelayed(progressRunnable, 1000);
	        	}
	    	}
        	else
	        	setTimeText("0:00");

        	updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
    	// Playing counts only for the active playlist: playing true while the service runs another
    	// list still shows play and hides pause.
    	playing = playing && isPlaybackActive();
    	
    	if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);
    	
    	if (playButton != null) {	
	    	if (playing)
	    		playButton.setVisibility(View.GONE);
	    	else
	    		playButton.setVisibility(View.VISIBLE);
    	}
    	
    	if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);

    	if (pauseButton != null) {	
	    	if (playing)
	    		pauseButton.setVisibility(View.VISIBLE);
	    	else
	    		pauseButton.setVisibility(View.GONE);
    	}
    }
    
    private void hideRefreshProgress() {
		// Collapses the refresh action view, if there is one, and clears the deferred flag.
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		
		progressStarted = false;
    }
    
    private void updateRefreshMenu() {
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
		
		// With no refresh item yet progressStarted stays true so onCreateOptionsMenu expands it
		// later; with one it is expanded now and the flag is cleared.
		progressStarted = refreshItem == null;
    }
    
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
        	Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE means no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void playTrack(int position) {
    	if (playlist != null) {
    		// The playlist's current index is set before the item lookup; nothing is sent without
    		// a service or without an adapter item at that position.
    		playlist.setCurrentIndex(position);
    	}
    	
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		AudioItem audioItem = adapter != null?
			(AudioItem) adapter.getItem(position) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			playerIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
			
			startService(playerIntent);
		
			// The title view is dropped so syncPlaybackUi writes the new title. If the service is
			// not bound, it is bound with this play intent and the connection callback does the
			// syncing.
			trackTitleView = null;
			if (!audioBound) {
	    		audioBinding = true;
	    		bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				syncPlaybackUi();
		}
    }
    
	private void setRingtoneOfType(int itemId, int ringtoneType) {
        // Setting a sound needs mounted external storage, a valid index, an item that is not a
        // live stream, and for type 1 a phone; each failure shows a toast instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		Playlist playlist = this.playlist;
        	if (playlist != null) {
	        	AudioItem item = playlist.isValidIndex(itemId)?
	        		playlist.getItem(itemId) : null;
	        	if (item != null) {
	        		if (item.type.isLiveStream()) {
	        	    	Toast.makeText(this, 
	        	    			getString(R.string.unable_to_set_live_stream, 
	        	    					getRingtoneTypeName(ringtoneType)), 
	        	    	Toast.LENGTH_LONG).show();
	        	    	return;        				
	        		}
	        		
	            	if (!isPhoneCapable() && ringtoneType == 1) {
	        	    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        	    	return;
	            	} 

	        		// SetRingtoneService receives the item, the playlist folder and the type; its
	        		// RINGTONE_SET and ERROR broadcasts are among the actions SetRingtoneReceiver
	        		// listens for.
	        		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
	        		
	        		serviceIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
	        		serviceIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        		serviceIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	        		startService(serviceIntent);
	        	}
	        	else {
    	        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
        	}
        	else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else {
	    	Toast.makeText(this, 
	    			getString(R.string.unable_to_set_no_external_storage, 
	    					getRingtoneTypeName(ringtoneType)), 
	    		Toast.LENGTH_LONG).show();
        }
	}

    private String getRingtoneTypeName(int type) {
		int resourceId;
		// Valid types are 1, 2 and 4; anything else, a raw group 3 included, throws
		// IllegalArgumentException.
		switch (type) {
		case 1:
			resourceId = R.string.ringtone;
			break;
		case 2:
			resourceId = R.string.notification_sound;
			break;
		case 4:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resourceId);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
       	return getString(R.string.Radio234268_activity_title);
   }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
    
	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when appHelper finds the "material" theme on this activity.
		return appHelper.hasTheme(this, "material");
	}
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);		
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A -1 swatch keeps the current control background; the text color is passed on either
		// way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(
				R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}
	
	private void applyToolbarTheme(int textColor) {
		// -1 means resolve the text color from the toolbar_theme attribute; if that attribute
		// names no theme, the previous color is kept.
		if (textColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
				toolbarTextColor = textColor;
			}
		}
		else
			toolbarTextColor = textColor;
		
		// The alternate color starts as the text color and becomes the theme's active color when a
		// toolbar theme exists.
		toolbarTextColorAlt = toolbarTextColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarTextColorAlt = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, theme), toolbarTextColor);
		}
		
		// Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color;
		// the title and time text take it too.
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		
		iconView = (ImageView) findViewById(R.id.stop);
		if (iconView != null) {
			iconView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads the service position once per second. It re-posts itself only while the service is
	 * playing, so it stops after a pause or stop until syncPlaybackUi starts it again; it posts on
	 * the seek bar when one is cached, else on the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else {
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					
					if (audioService.isPlaying())
						timeView.postDelayed(progressRunnable, 1000);
				}
			}
		}		
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is saved only while a fetch is pending; its presence tells onCreate one
		// was interrupted.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is open; otherwise no offset is
		// written.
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
    	
    	outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    	outState.putBoolean("NeedRefreshAction", refreshNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    	outState.putInt("PendingRequestType", pendingRequestType);
    	outState.putInt("PendingRequestValue", pendingRequestValue);
	}
	
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the task state at once, then does the dialog work through handler so it runs on
		// the main thread.
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(3);

						// With no metadata only the item title is shown and the shoutcast block is
						// hidden. Otherwise a non-empty song title follows two line separators:
						// title "Station" and song "Tune" give "Station", two line breaks, then
						// "Tune".
						if (metadata == null || metadata == StreamMetadata.empty()) {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						else {
							String lineSeparator = System.getProperty("line.separator");
							trackInfoTitle = metadata.getSongTitle()
								.length() > 0?
								item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
								item.title;

							// The shoutcast block lists, one per line, the status (online when
							// status is non-zero), current and unique listeners, peak, maximum and
							// bitrate.
							trackInfoShoutcast = 
								getString(metadata.status != 0? 
									R.string.metadata_status_online : 
									R.string.metadata_status_offline) + 
								lineSeparator +
								getString(R.string.metadata_current_listeners, 
									metadata.currentListeners,
									metadata.uniqueListeners) + 
								lineSeparator +
								getString(R.string.metadata_peak_listeners, 
									metadata.peakListeners) + 
								lineSeparator +
								getString(R.string.metadata_max_listeners, 
									metadata.maxListeners) + 
								lineSeparator +
								getString(R.string.metadata_bitrate, 
									metadata.bitrate);
						}

						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						
						showingTrackInfo = true;
						showDialog(2);
						
						// Logs whether this url differs from the last recorded failure content.
						boolean validHtml = isNewBadHtml(item.url);

						Analytics.trackDiagnostic(getActivityTypeForAnalytics(), "Show Track Info",
								validHtml? "Valid 7.html" : "Invalid 7.html");
					}
				});
		}		
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick mode toggles replace its text instead of queueing
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

/**
 * Receives the results of a stream metadata download
 *
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio234268 owner;
    private final AudioItem item;

    TrackInfoResultListener(Radio234268 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Hands the metadata to showTrackInfo, which closes the progress dialog and opens the info
     * dialog.
     */
    @Override
    public final void onResult(final StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String lastContent, final int errorCode) {
        // Codes -1 and -3 store the content in lastBadHtml, so a later request for a live stream
        // whose url equals it skips the query; other codes are ignored.
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = lastContent;
                break;
        }
    }
}

/**
 * Shows the track info dialog once the track metadata has been retrieved
 *
 */
final class TrackInfoMetadataListener implements MetadataListener {
    final Radio234268 owner;
    private final AudioItem item;

    TrackInfoMetadataListener(Radio234268 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Null metadata sets artist, album and year to empty strings, which onPrepareDialog hides; the
     * item title and description are shown either way.
     */
    @Override
    public final void onMetadataLoaded(final MediaMetadata metadata) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

/**
 * Shows the track info dialog without metadata when it could not be retrieved
 *
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Radio234268 owner;
    private final AudioItem item;

    TrackInfoFallbackRunnable(Radio234268 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Posted from onPrepareDialog when the asset cannot be opened; every tag field is set empty so
     * the dialog shows only the title and description.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        // Unlike the metadata listener, the pending item is cleared here before the track
        // fields are set.
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/**
 * Reports that the track info could not be retrieved
 *
 */
final class TrackInfoToastRunnable implements Runnable {
    final Radio234268 owner;

    TrackInfoToastRunnable(Radio234268 owner) {
        this.owner = owner;
    }

    /**
     * Posted when the info dialog was requested with no pending item: the progress dialog is
     * removed and an error toast is shown.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
