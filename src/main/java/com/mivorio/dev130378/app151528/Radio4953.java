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
import android.content.res.AssetManager;
import android.graphics.Color;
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
import java.util.concurrent.TimeUnit;

public class Radio4953 extends MivorioActivity
    implements
    	View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{

	// Properties

	private int themeColor = 0xDFFFFFFF;
	private int themeColorAlt = 0xDFFFFFFF;
	int defaultAccent = Color.WHITE;
	private int toolbarColor;

	// Actions

	/** Action: The manager should save the playlist. */
	private static final String EXPANDER_ACTION_SAVE = 
			"com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.action.SAVE" ;
	/** Action: The manager should expand the playlist. */
	private static final String EXPANDER_ACTION_EXPAND =
			"com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.action.EXPAND" ;
	/** Action: The manager should load the playlist. */
	private static final String EXPANDER_ACTION_LOAD =
			"com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.action.LOAD" ;
	
	// Request codes for permission requests

	private static final int WRITE_TO_STORAGE_PERMISSION_REQUEST_CODE_RINGTONE = 1 ;
	/**
	 * The request codes 1–3 must stay equal to context menu groups 1–3. That group number is
	 * passed as the type to requestStoragePermissionFor, which uses it unchanged as the permission
	 * request code, and onRequestPermissionsResult switches on it.
	 */
	private static final int WRITE_TO_STORAGE_PERMISSION_REQUEST_CODE_NOTIFICATION = 2 ;
	private static final int WRITE_TO_STORAGE_PERMISSION_REQUEST_CODE_ALARM = 3 ;


	/**
	 * This code comes back through onActivityResult, where it resumes the pending sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50 ;

	/** Callers set this to what they were trying to do when the permission request started. */
	private int pendingRequestCode = -1 ;
	/**
	 * This holds the list position for the pending request. It is reset to -1 together with
	 * pendingRequestCode.
	 */
	private int pendingRequestArg = -1 ;

	// Startup supports

	/** Startup flag. */
	private static boolean startupFlag = true;

	/** Used to determine if we can go to the parent activity. */
	private static MivorioActivity.ThemeHelper navChecker = new MivorioActivity.ThemeHelper() ;

	/** Used to communicate with the audio service. */
	private AudioService audioService;

	/** Used to listen to the audio service. */
	private AudioServiceReceiver audioReceiver;

	/** Used to communicate with the audio cache service. */
	private AudioCacheService audioCacheService;

	/** Used to listen to the ringtone setter service. */
	private SetRingtoneReceiver ringtoneReceiver ;

	/** Used to listen to the playlist manager service. */
	private PlaylistManagerReceiver playlistReceiver ;

	/** Used to register the local receivers. */
	private LocalBroadcastManager localBroadcastManager;

	/** Used to determine if the audio cache service is bound. */
	private boolean cacheBound;

	// UI controls

	/** Shows the playlist. */
	protected RecyclerView recyclerView;

	/** Used to manipulate the playlist. */
	protected LinearLayoutManager layoutManager;

	/** Refresh action in the options menu. */
	private MenuItem refreshMenuItem;

	/** Displays the track info. */
	private View trackInfoView;

	// Progress bar support

	/** The last text shown as the track title. */
	private String statusText;

	/** Cleared when the cache service disconnects. */
	private CacheListeners cacheReader;

	/** Reused for short messages. */
	private Toast toast = null;

	/** The player type read from the preferences. */
	private PlayerType playerType = PlayerType.STREAM;

	// Track info support

	private static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Showing this dialog starts the metadata fetch in onPrepareDialog.
	 */
	private static final int OBTAINING_TRACK_INFO_DIALOG = 3;

	/** The current task to get track metadata. */
	Cancelable currentTask;

	/** The item being scanned, so we know if we need to cancel. */
	AudioItem pendingAudioItem;

	/** Contains the track information. */
	String trackInfoTitle;
	/**
	 * These fields are written to the instance state so the info dialog survives recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/** Address of the last stream whose info page was bad. */
	volatile String lastBadHtml;

	/** If true, the track info view is showing. */
	boolean showingTrackInfo;

	// State

	/** Set when a configuration change retains this instance. */
	private boolean retainingConfig;

	/** If true, the playlist is expanded by the playlist manager. */
	private boolean playlistExpandable;

	/** If true, playback is pending. */
	private boolean autoPlayPending;

	/** The menu allows refresh if this is true. */
	private boolean needRefreshAction;

	/** If true, start the progress spinner when we create the menu item. */
	private boolean refreshSpinning;

	/** The playlist we are playing. */
	private Playlist playlist;

	/** The track to play automatically. */
	private int autoPlayTrack = -1 ;

	/** If bound to the audio player service. */
	private boolean playerBound = false;

	/** If we are trying to bind to the audio player service. */
	private boolean playerBindPending = false;

	/** Shows the track title. */
	private TextView trackTitleView;

	private SeekBar progressBar;

	private TextView timeCurrentView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		// A white background leaves the controls' background alone. The foreground color is always
		// applied.
		if (background != Color.WHITE) {
			toolbarColor = background;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foreground);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	/** Gets the title for analytics. */
	@Override
	protected String getActivityTitleForAnalytics() { 
		return getString(R.string.Radio4953_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return navChecker.hasTheme(this, "material") ;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio4953_activity_title);

		// With NO_ID the inflated root keeps the id from its own layout instead of taking the
		// stub's id.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Connect controls to the playback methods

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

		// Set up the recycler view

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Color.WHITE marks the accent as not yet resolved, so ColorNames supplies it once.
		if (defaultAccent == Color.WHITE) {
			defaultAccent = ColorNames.getDefault(this);
		}

		// Restore state

		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
		}
		// This is true when the info dialog was open or its fetch was running at save time.
		boolean startingTrackInfo = showingTrackInfo || pendingAudioItem != null;

		// Read the intent

		Intent intent = getIntent() ;
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false) ;
		}

		// Get the playlist for the activity

		autoPlayPending = false ;
		// A new request is not started while the manager is already loading or expanding. Its
		// result arrives through PlaylistManagerReceiver, which is registered in onStart.
		if (!Radio4953_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio4953_track_types,
					R.array.Radio4953_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// TimeUnit.DAYS.toMillis(1) is 86,400,000 ms. It is sent as MAX_AGE_MILLISECS, and
				// 0 is sent instead while track info is showing or being fetched.
				long maxAge = TimeUnit.DAYS.toMillis(1); // one day by default
				if (showingTrackInfo || startingTrackInfo) { // the track info takes precedence over the refresh time
					maxAge = 0;
				}
				loadPlaylist(maxAge) ;
			} else {
				// A playlist that is not expandable is built here from the resource arrays, with
				// no round trip to the manager. needRefreshAction is not set on this path.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Keep these settings identical to the ones in expandPlaylist so both paths build
				// the same kind of playlist.
				expander.folder = "Radio4953/radio_playlist_151528_130378_4953";
				expander = expander.withResources(this,
						R.array.Radio4953_track_files,
						R.array.Radio4953_track_titles,
						R.array.Radio4953_track_descriptions,
						R.array.Radio4953_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {

			// After recreation the expandable flags come from the bundle; they are only recomputed
			// on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio4953_track_types,
						R.array.Radio4953_track_files);
				needRefreshAction = playlistExpandable;
			}

			// refreshMenuItem is still null during onCreate. This call therefore only sets
			// refreshSpinning, and onCreateOptionsMenu starts the spinner later.
			if (Radio4953_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Associate the sound volume buttons with the correct stream

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad layout

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Set the theme colors

		applyThemeColors(-1);
		
	}	// end onCreate

	/** The current screen rotation. */
	private int rotation = -1;

	/**
	 * An accent of -1 means the color is resolved from the toolbar theme. Opaque white
	 * (0xFFFFFFFF) is also -1 as an int, so a white foreground takes the theme path. If the theme
	 * attribute is missing, themeColor keeps its previous value, which starts as 0xDFFFFFFF.
	 */
	private void applyThemeColors(int accent) {
		if (accent == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				accent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
				themeColor = accent;
			}
		} else {
			themeColor = accent;
		}

		themeColorAlt = themeColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			themeColorAlt = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeRes), themeColor);
		}

		ImageView playMedia = (ImageView) findViewById(R.id.play);
		if (playMedia != null) {
			playMedia.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseMedia = (ImageView) findViewById(R.id.pause);
		if (pauseMedia != null) {
			pauseMedia.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById((R.id.track_title));
		if (trackTitleView != null) {
			trackTitleView.setTextColor(themeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(themeColor);
		}
		ImageView stopMedia = (ImageView) findViewById(R.id.stop);
		if (stopMedia != null) {
			stopMedia.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/** Launches the process of loading the playlist.  */
	private void loadPlaylist(long maxAge) {

		// The playlist manager broadcasts when the playlist is loaded or not loaded.

		Intent loaderIntent = new Intent(EXPANDER_ACTION_LOAD,
				null, this, Radio4953_PlaylistManager.class) ;
		// "Radio4953_playlist.json" must match the name used in expandPlaylist, savePlaylist and
		// the createLoadIntent call, or load and save would use different files.
		loaderIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio4953_playlist.json") ;
		loaderIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loaderIntent) ;
	}

	/** Launches the process of expanding the playlist. */
	private void expandPlaylist() {

		// The playlist manager expands the playlist and saves it afterwards.

		Intent saveIntent = new Intent(
				EXPANDER_ACTION_EXPAND,
				null,
				getApplicationContext(),
				Radio4953_PlaylistManager.class
		) ;

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this) ;
		expander.folder = "Radio4953/radio_playlist_151528_130378_4953";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName() ;

		// Hand the playlist to the manager

		Radio4953_PlaylistManager.setCurrentPlaylist(expander.build());

		// The playlist itself travels through the static setCurrentPlaylist call above, not in the
		// intent. That call must come before startService. Only the resource ids, the file name
		// and the save flag go in as extras.
		saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio4953_track_files) ;
		saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio4953_track_titles) ;
		saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio4953_track_descriptions) ;
		saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio4953_track_types) ;
		saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio4953_playlist.json") ;
		saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true) ;
		startService(saveIntent) ;

		// Start the refresh spinner

		updateRefreshAction();

	}	// end expandPlaylist

	/** Refreshes the list display. */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		// Set up the adapter

		if (recyclerView.getAdapter() == null) {
			// The adapter is created only once. Later refreshes just swap the playlist into it.
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, R.layout.audio_list_row_radio4953));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Set scroll position

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// This restores the position stored under "listIndex" by savePlaybackState. It is 0 if
			// nothing was saved.
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}

		// If we have an audio service, start pending playback

		if (playlist != null && audioService != null) {
			// A requested track plays only if the service is stopped, or paused on a different
			// playlist. Otherwise the request is dropped so it does not fire again later.
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) ;
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThis)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) ;
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThis)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/** Updates the indicator to show that we are getting the list. */
	private void updateRefreshAction() {
		// Without a menu item yet, refreshSpinning records that the spinner must start once
		// onCreateOptionsMenu finds the item.
		boolean needAnimation = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			needAnimation = true;
		}
		refreshSpinning = needAnimation;
	}

	/** Stops the indicator showing that we are getting the list. */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/** Handles the recycler view click. */
	@Override
	public void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio4953");
	}

	/** Plays the track specified by the index. */
	private void playTrackAt(int position) {

		// Set the new track index on the playlist

		if (playlist != null) {
			// The current index changes even if the adapter lookup below then fails.
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item == null) {
			return ;
		}

		// Tell the service how to play the current track

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			// Player type 3 is used in every call and extra this activity sends to the service.
			// Keep all of them the same.
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playerIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playerIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);

			// Start the service with the proper intent

			startService(playerIntent);
			// Clearing the cached title view makes updatePlaybackUi refresh the title from the
			// service. It only calls setTrackTitle while trackTitleView is null.
			trackTitleView = null ;
			// Binding with the play intent leaves the UI update to onServiceConnected. When
			// already bound, the UI is updated right away.
			if (!playerBound) {
				playerBindPending = true ;
				bindService(
						playerIntent,
						playerConnection,
						Context.BIND_AUTO_CREATE
				);
			} else {
				updatePlaybackUi() ;
			} // end if not playerBound
		} // end if the audioService is initialized
	}	// end playTrackAt

	/** Builds the context menu for a list item. */
	@Override
	public void onItemContextMenu(ContextMenu menu, final int position) {
		// The group ids added here must match the cases in onContextItemSelected. The item id
		// carries the list position.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return ;
		}

		// Retrieve the track title for the context menu

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Show ringtone menu item if appropriate

		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		// Show notification sound menu item if appropriate

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		// Show alarm menu item if appropriate

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		// Show share menu item if appropriate

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

	}	// end onItemContextMenu

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Items without an ID are left to the superclass

		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item) ;
		}

		// Determine which item was selected

		int groupId = item.getGroupId();
		AudioItem audioItem;
		// The group id picks the action and the item id carries the list position. Only cases 11,
		// 14 and 15 leave the switch with break, so only they reach the analytics event after it.
		// Every other handled case returns true on its own.
		switch (groupId) {
			case 1 :
				if (ringtoneEnabled) {
					// WRITE_SETTINGS comes first. onActivityResult continues with the storage
					// permission once it is granted.
					if (canWriteSettings()) {
						requestStoragePermissionFor(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true ;
				}
				return true ;
			case 2 :
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true ;
				}
				return true ;
			case 3 :
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				return true ;
			case 4 : {
				if (shareEnabled) {
					Intent shareIntent = null;
					int stringId = 0;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = buildTrackLabel(audioItem) ;
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ColorNames.getName(this, defaultAccent));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							stringId = R.string.error_could_not_get_selected_item;
						}
					} else {
						stringId = R.string.error_no_playlist;
					}
					if (stringId != 0) {
						Toast.makeText(this, stringId,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				return true;
			} // end case share track info
			case 6 :
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingAudioItem must be set before showDialog, because onPrepareDialog
						// reads it to start the fetch.
						pendingAudioItem = audioItem;
						showDialog(OBTAINING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			case 11 :
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. PendingIntents that differ
						// only in extras are treated as equal, so with flags 0 a reused code would
						// hand back an earlier intent carrying another track's index.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
								Radio4953_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
						}
						// The load intent goes in as a PendingIntent with its own request code,
						// separate from the play intent's code.
						Intent loadIntent = Radio4953_PlaylistManager.createLoadIntent(this, "Radio4953_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise the same request is
						// sent as a command intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			case 12 :
				if (playlist != null) {
					audioItem = playlist.getItem(position);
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
				return true;
			case 13 :
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				return true;
			case 14 :
			case 15 :
				playTrackAt(position);
				break;
			case 16 :
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 17 :
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 18 :
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19 :
				if (playlist != null) {
					audioItem = playlist.getItem(position);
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
				return true;
			default :
				return super.onContextItemSelected(item) ;
		}

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio4953");

		return true ;
	}	// end onContextItemSelected

	/**
	 * These are managed dialogs. onCreateDialog runs once per id and onPrepareDialog on every
	 * show. removeDialog throws the instance away, so the next showDialog builds it and runs the
	 * fetch again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG : {
				LayoutInflater inflater = LayoutInflater.from(this) ;
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null) ;
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel (DialogInterface dialog) {
								showingTrackInfo = false ;
							}
						});
				dialog = builder.create() ;
				break ;
			}
			case OBTAINING_TRACK_INFO_DIALOG : {	// begin get track info dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the running fetch and drops the dialog, so the next
						// show runs onPrepareDialog again.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingAudioItem = null;
							removeDialog(OBTAINING_TRACK_INFO_DIALOG);
						}
					} // end onCancel
				});
				dialog = progressDialog;
				break;
			} // end get track info dialog
			default : {
				dialog = super.onCreateDialog(id);
				break;
			}
		} // switch which dialog
		return dialog ;
	} // end onCreateDialog

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog) ;
		switch (id) {
			case TRACK_INFO_DIALOG :
				// Fields are only filled while showingTrackInfo is set. Each section is hidden
				// when its value is null or empty.
				if (showingTrackInfo && trackInfoView != null) {

					// Fill in the fields

					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						        trackInfoTitle : 
                                getString(R.string.track_has_no_title) ;
							titleView.setText(text);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading) ;
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);			
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading) ;
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);			
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading) ;
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);			
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading) ;
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading) ;
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the text is laid out.
								// Before layout there is no content height to scroll into.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
				                        scrollView.scrollTo(0, trackInfoScrollY) ;
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case OBTAINING_TRACK_INFO_DIALOG:
				// pendingAudioItem is copied into a final local because the callbacks below run
				// later, after the field has been cleared.
				final AudioItem audioItem = pendingAudioItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// An address equal to lastBadHtml skips the network fetch and shows empty
						// metadata. A null uri also counts as "not different" and takes this path.
						if (isDifferentFromLastBad(audioItem.url)) {
							pendingAudioItem = audioItem;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoResultListener(this, audioItem));
							currentTask = streamInfoTask;
							streamInfoTask.execute(new String[]{audioItem.url});
						} else {
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					} else { // files and other non-stream items
						pendingAudioItem = audioItem;
						// The listener fills the track-info fields from the file's tags and shows
						// the info dialog.
						MetadataTrackInfoListener listener = new MetadataTrackInfoListener(this, audioItem);
						if (audioItem.isAsset()) {
							MetadataLoader metadataLoader = new MetadataLoader(listener);
							currentTask = metadataLoader;
							try {
								String filePath = audioItem.url;
								// A folder is prefixed to the asset path: folder "audio" and uri
								// "a.mp3" give "audio/a.mp3". A null or empty folder leaves the
								// uri unchanged.
								String folder = playlist != null ? playlist.folder : "Radio4953/radio_playlist_151528_130378_4953";
								if (folder != null && !"".equals(folder)) {
									filePath = folder + "/" + filePath;
								}
								AssetManager assets = getAssets();
								// openFd throws IOException for assets stored compressed in the
								// package. The catch then shows the info dialog with only the
								// title and description.
								AssetFileDescriptor descriptor = assets.openFd(filePath);
								metadataLoader.execute(new AssetFileDescriptor[]{descriptor});
							} catch (IOException ioException) {
								ioException.printStackTrace();
								currentTask = null;
								pendingAudioItem = null;
								if (handler != null) {
									handler.post(new TrackInfoErrorRunnable(this, audioItem));
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							currentTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{audioItem.url});
						}
					}
				} else {
					// removeDialog is posted rather than called directly because this dialog is
					// still being prepared for display.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(OBTAINING_TRACK_INFO_DIALOG);
							}
						});
					}
					Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		} // switch which dialog
	} // end onPrepareDialog
	
	/** Handles the playback control buttons. */
	@Override
	public void onClick(View view) {
		int id;
		if (view != null) {
			id = view.getId();
		} else {
			return;
		}
		if (id == R.id.play) {	// begin play
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
				startService(playIntent) ;
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio4953");
			}
		} else if (id == R.id.pause) {		// begin pause
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {		// begin stop
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {		// begin prev
			// Prev and next go to the service only when it plays this playlist. Otherwise they
			// just move the local selection without starting playback.
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
					startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {		// begin next
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
					startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		} // end if which element
	}	// end onClick

	/** Sets up the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only while the playlist is expandable. refreshSpinning restarts
		// the spinner after the menu is rebuilt.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				updateRefreshAction();
			}
		}else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true) ;
	}


	/** Handles item selections. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean changed = false ;
		switch (item.getItemId()) {
			case R.id.share : {
				String shareText = "" ;
				// Share text comes, in order, from: the service's now-playing text plus a web
				// address, then the current list item's label, then a generic label built from the
				// default accent.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (shareText.length() > 0) {
							shareText += " " ;
						}
						shareText += audioItem.url;
					}
				}
				else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							ColorNames.getName(this, defaultAccent));
				}
				final Intent shareIntent =  new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				changed = true ;
				break;
			}
			case R.id.refresh : {
				// The list position is saved before expanding, so refreshList can scroll back to
				// it.
				savePlaybackState();
				expandPlaylist() ;
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio4953");
				Analytics.trackDiagnostic("Radio", "Refresh", null);
				changed = true ;
				break;
			}
			case R.id.shuffle_mode_on :
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break ;
			case R.id.shuffle_mode_off : 
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break ;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					changed = true ;
				}
				break ;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					changed = true ;
				}
				break ;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					changed = true ;
				}
				break ;
			case R.id.stop :
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				changed = true ;
				break ;
			case R.id.goto_current_track :
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				changed =true ;
				break ;
		}

		// Process the item if one of the available choices was selected

		if (changed) {
			return true;
		}
		else if (!super.onOptionsItemSelected(item)) {
			return false;
		} else {
	        return true;
		}
	}	// end onOptionsItemSelected

	/** Loads the content ad. */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad() ;
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}	// end onDelayedAdLoad

	/** Binds to the audio service and registers the receivers. */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the player type

		playerType = PodcastPreferences.getPlayerType(this) ;

		// Bind to the audio player service if we have not already bound

		if (!playerBound &&
				!playerBindPending) {
			// The pending flag is set before bindService so that another onStart or playTrackAt
			// does not bind a second time before the connection arrives. Only onStop clears it.
			playerBindPending = true ;
			Intent startIntent = new Intent(
	        		"com.mivorio.dev130378.app151528.audio.action.START",
	        		null,
	        		this,
	        		AudioService.class);
			// bindService does not deliver this intent to onStartCommand. The START action and the
			// player type reach the service only through its bind call.
			startIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			bindService(
					startIntent,
					playerConnection, 
					Context.BIND_AUTO_CREATE);
		}	// end if not bound yet

		// Register a receiver so we can respond to changes in the audio state

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED") ;
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register a receiver so we can respond to changes in the ringtone status

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register a receiver so we can handle changes in the playlist

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// On the first start audioService is still null, so this does nothing until the connection
		// arrives. After a restart the reference held from before is still set.
		updatePlaybackUi();
	}	// end onStart

	/** Bound to the audio player service. */
	private ServiceConnection playerConnection = new ServiceConnection() {  // begin player connection

		/** Called when we bind to the audio player service. */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder audioBinder = (ServiceBinder) binder;
			audioService = (AudioService) audioBinder.serviceRef.get();
			playerBound = true ;

			// Update the playback user interface

			updatePlaybackUi() ;

			// If playback is paused, blink the time display

			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start() ;
				}
			}

			// Share the playlist with the service

			if (playlist != null && audioService != null) {
				// An empty service playlist is replaced by ours. If the service already holds the
				// same playlist, its instance is adopted, so the list shows the index and state
				// the service tracks.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || 
						servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {

						// Use the service's playlist

						playlist = servicePlaylist ;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					} // end if playlists are compatible 
				}

				// If we should auto-play, start the music.
				// Use the auto-play index if we have one

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				} else if (autoPlayPending) {
					playTrackAt(0) ;
					autoPlayPending = false ;
				}	// end if auto-play
			}	// end if audio service is set up
		}	// end onServiceConnected

		/** Called when we lose the connection to the audio player service. */
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			playerBound = false ;
		}
	};	// End player connection

	/** Bound to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		/** Called when we bind to the audio cache service. */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder audioBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) audioBinder.serviceRef.get();
			cacheBound = true ;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio4953_cache.dat") ;
		}

		/** Called when we lose the connection to the audio cache service. */
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false ;
			// The reader is cleared when the cache service drops the connection.
			cacheReader = null ;
		}
	};	// End audio cache service connection
	
	/** Reports if the service is playing this activity's playlist. */
	private boolean isPlayingPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}	// end isPlayingPlaylist

	/** Update the playback user interface. */
	private void updatePlaybackUi()
	{
		// Controls only follow the service while it plays this activity's playlist. Another
		// playlist playing leaves them as they are.
		if (audioService == null ||
				!isPlayingPlaylist()) {
			return ;
		}

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			// A position of -1 means there is no position, and it is shown as "0:00".
			setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying() &&
					timeCurrentView != null) {
				// progressUpdater posts itself again every second for as long as the service
				// reports playing.
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}	// end updatePlaybackUi

	private boolean blinkState = false;

	private final Handler handler = new Handler();

	/**
	 * statusText is kept so the title survives recreation through the instance state, and so the
	 * stopped-state checks can compare it with the no_track placeholder.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle ;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/** Blinks the time display while paused. */
	private PeriodicRunner blinkTimer = new PeriodicRunner(
			new Runnable() {
				@Override
				public void run() {
					// Each tick flips the time display between visible and invisible. Every place
					// that stops the timer also sets it back to VISIBLE, since it may stop while
					// invisible.
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(blinkState ?
								View.VISIBLE : View.INVISIBLE);
						blinkState = !blinkState;
					}
				}
			}) ;

	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// If we are playing this playlist, hide play button, show pause button.
		// Otherwise, show play button, hide pause button.

		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/** Receives broadcasts from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
	        // Broadcasts for any other playlist are ignored, so several activities can listen to
	        // the same service.
	        String action = intent.getAction();

	        // Ignore broadcasts unless this playlist is playing

	        if (!isPlayingPlaylist()) {
			    return ;
	        }

        	// Determine which action we are looking at

        	if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {	// begin state change
		        String playbackStr = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
		        intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing (null) or is not a PlaybackState
                // constant name. Senders must always put the enum name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStr) ;

		        switch(playbackState)
		        {
			        case Stopped:	// begin stopped
				        if (progressBar == null) {
				        	progressBar = (SeekBar)findViewById(R.id.seekbar);
				        }
				        if (progressBar != null) {
					        progressBar.setProgress(0);
				        }
			        	setTimeText("0:00") ;
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
				        // On stop a real title is cleared, but the no_track placeholder is left in
				        // place.
				        if (statusText != null &&
				        		!statusText.equals(getString(R.string.no_track))) {
				        	setTrackTitle("") ;
				        }
				        break;	// end stopped
			        case Playing:	// begin playing
				        updatePlaybackUi();
				        updatePlayPauseButtons(true) ;
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;	// end playing
			        case Paused:	// begin paused
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;	// end paused
			        case Preparing : { // begin preparing
				        if (audioService != null) {
					        setTrackTitle(audioService.getNowPlayingText());
				        }
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
				        if (progressBar != null) {
					        progressBar.setProgress(0);
				        }
				        setTimeText("0:00") ;
				        break ;
			        }	// end preparing
			        default :	// begin default
				        break;	// end default
		        }	// end switch state
		        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
		        if (adapter != null) {
			        adapter.notifyDataSetChanged();
		        }
			}	// end state change
        	else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {	// begin track changed

        	}	// end track changed
			else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {	// begin text changed
				String title = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. While the service is stopped, a real title
				// is replaced with "" unless the placeholder is already showing.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null &&
            				audioService.getState() == AudioService.PlaybackState.Stopped) {
	    				if (statusText != null &&
	    						!statusText.equals(getString(R.string.no_track))) {
	                		title = "" ;
	    				}
	            	}
				}
				setTrackTitle(title);
			}	// end text changed
        	else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {	// begin position changed
	        	// Handle the position change

				if (progressBar != null) {
					// A missing SEEK_POSITION extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					String posStr = TimeFormatter.format(position);
					setTimeText(posStr);
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					String posStr = TimeFormatter.format(position);
					setTimeText(posStr);
				}

	        }	// end position changed
			else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
		        	setTrackTitle(errorMessage) ;
				}
			}	// end error broadcast
		}	// end onReceive       	
    }

    /** Receives broadcasts from the ringtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {

            String action = intent.getAction() ;

            // Handle the operation

            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {	// begin set ringtone broadcast
            	
            }	// end set ringtone broadcast
            else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {	// begin error broadcast
            	
            }	// end error broadcast
    	}	// end onReceive   	
    }

    /** Receives broadcasts from the playlist loader/saver service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {

    		String action = intent.getAction() ;

    		// synced is worked out before the playlist field is replaced below. It is true when
    		// the service has no playlist or holds the old one, and it decides whether the service
    		// is handed the new instance.
    		boolean synced = (audioService != null &&
    				(audioService.getPlaylist() == null ||
    				audioService.getPlaylist().isSameAs(playlist))) ;
    	    // Every loaded or expanded playlist is set to the saved repeat mode and to the shuffle
    	    // mode from getPlaylistMode, replacing whatever modes it was saved with.
    	    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			Playlist currentPlaylist ;

    		// Call the appropriate routine

 			if ("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {	// begin load broadcast
 				currentPlaylist = Radio4953_PlaylistManager.getCurrentPlaylist() ;
			 	if (currentPlaylist != null) {

				    playlist = currentPlaylist;
				    playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = shuffleMode;

				    // Carry the service's playback state over to the new playlist

				    syncWithServicePlaylist(playlist);

				    // Refresh the list in the user interface

				    refreshList() ;

				    // The loaded playlist is saved again, which also hands it to the manager
				    // through setCurrentPlaylist.
				    savePlaylist() ;
				    if (synced) {
				    	audioService.setPlaylist(playlist);
				    	audioService.playerType = 3;
				    }
				    updatePlaybackUi();
					if (audioService != null &&
							isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
 			}	// end load broadcast
 			else if ("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {	// begin not loaded broadcast
 				// A playlist that could not be loaded is rebuilt by expansion. The return skips
 				// the rest of the handler.
 				expandPlaylist();
 				return ;
 			}
 			else if ("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {	// begin expand broadcast
			 	currentPlaylist = Radio4953_PlaylistManager.getCurrentPlaylist();
			 	if (currentPlaylist != null) {

				    playlist = currentPlaylist;
				    playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = shuffleMode;

				    // Carry the service's playback state over to the new playlist

				    syncWithServicePlaylist(playlist);

				    // Refresh the list in the user interface

				    refreshList() ;

				    if (synced) {
				    	audioService.setPlaylist(playlist);
				    	audioService.playerType = 3;
				    }
			    }
				// The spinner stops even when no playlist came back from the manager.
				stopRefreshAnimation();
 			}	// end expand broadcast
 			else if ("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {	// begin saved broadcast
 			}	// end saved broadcast
 			else if ("com.mivorio.dev130378.app151528.Radio4953.PlaylistManager.broadcast.ERROR".equals(action)) {	// begin error broadcast
 				String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS") ;
 				if (status != null) {
 					// valueOf throws on a STATUS string that is not a PlaylistStatus name.
 					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status) ;
 					switch (playlistStatus) {
						case ERROR_SAVING:
						// Load and save errors leave the screen unchanged. Only an expansion error
						// needs to stop the spinner.
						case ERROR_LOADING:
							break ;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
 					}
 				}
 			}	// end error broadcast
    	}	// end onReceive
    }	// end PlaylistManagerReceiver

    /** Receives broadcasts from the cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
        }	// end onReceive
    }

	/** Brings the cache states in line with the playlist and the player. */
	final class CacheSyncTask extends AsyncTask {
		/** The activity to notify. */
		Radio4953 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			// outOfSpace turns true whenever any cache entry is changed. onPostExecute then
			// redraws the list.
			boolean outOfSpace = false;
			if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
					boolean wifi = NetworkState.isCacheAvailable();
					boolean mobile = NetworkState.isDownloadAllowed();
					if (activity.audioService != null) {

						// Playlist exists, cache exists, player exists

						boolean threaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
						AudioItem currentItem = threaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
						int numTracks = activity.playlist.size();
						for (int i = 0; i < numTracks && !isCancelled(); ++i) {
							AudioItem item;
							item = activity.playlist.getItem(i);
							if (item != null) {
								String trackName = item.url;
								boolean current = item.isSameAs(currentItem);
								if (activity.audioCacheService.hasCacheEntry(trackName)) {
									CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackName);
									if (cacheItem.cached) {
										// A kept entry loses its flag unless Wi-Fi is connected
										// and its file exists. A DOWNLOADED entry is flagged under
										// the same test, and otherwise falls back to NONE.
										if (!(wifi && activity.isCachedFilePresent(cacheItem.fileName))) {
											activity.audioCacheService.setItemFlag(trackName, false);
											outOfSpace = true;
										}
									} else {
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
											if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
												activity.audioCacheService.setItemFlag(trackName, true);
											} else {
												activity.audioCacheService.setItemStatus(trackName,
														CacheItem.CacheState.NONE);
											}
											outOfSpace = true;
										}
									}
									CacheItem.CacheState cacheState = cacheItem.state;
									// Queued entries are queued again only on a mobile connection,
									// and only for downloadable items that are not live streams.
									if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable() &&
												!item.type.isLiveStream()) {
											activity.audioCacheService.download(item.url);
										}
									} else if (cacheState == CacheItem.CacheState.PLAYING ||
											cacheState == CacheItem.CacheState.STREAMING) {
										// Entries still marked playing or streaming that are not
										// the service's current item are set to STOPPED.
										if (!threaded || !current) {
											activity.audioCacheService.setItemStatus(trackName, CacheItem.CacheState.STOPPED);
											outOfSpace = true;
										}
									}
								}
								// The current item's status follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged
								// otherwise.
								if (threaded && current) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemStatus(trackName, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setItemStatus(trackName, CacheItem.CacheState.PLAYING);
										}
										outOfSpace = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(trackName, CacheItem.CacheState.PAUSED);
										outOfSpace = true;
									}
								}
							}
						}
					} else {
						int numTracks = activity.playlist.size();
						for (int i = 0; i < numTracks && !isCancelled(); ++i) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String trackName = item.url;
								if (activity.audioCacheService.hasCacheEntry(trackName)) {
									CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackName);
									if (cacheItem.cached) {
										if (!(wifi && activity.isCachedFilePresent(cacheItem.fileName))) {
											activity.audioCacheService.setItemFlag(trackName, false);
											outOfSpace = true;
										}
									} else {
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
											if (wifi && activity.isCachedFilePresent(cacheItem.fileName)) {
												activity.audioCacheService.setItemFlag(trackName, true);
											} else {
												activity.audioCacheService.setItemStatus(trackName,
														CacheItem.CacheState.NONE);
											}
											outOfSpace = true;
										}
									}
								}
							}
						}
					}
				}
			}
			return (outOfSpace) ? new Boolean(true) : new Boolean(false) ;
		}	// end doInBackground
		@Override
		protected final void onPostExecute(Object arg) {
			// A cancelled task, as cancelled in onStop, does not touch the list.
			if (!isCancelled()) {
				Boolean result = (Boolean)arg ;
				if (result.booleanValue()) {
					RecyclerView.Adapter adapter = (activity.recyclerView != null) ? activity.recyclerView.getAdapter() : null ;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}	// end onPostExecute
	}	// end CacheSyncTask

	/** Reports if the cached file with the given name exists. */
	private boolean isCachedFilePresent(String fileName) {
		// A null or empty file name counts as absent. The full path comes from the cache service.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/** Moves the service's playback position and state onto the given playlist and hands it to the service. */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					// A playlist that is not the same as the service's returns here without
					// reaching setPlaylist below, so the service keeps playing its own list. The
					// index repair runs only when the two are the same playlist but not equal in
					// content.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index may not point at the item it is actually playing. The
					// item is then looked up in the new playlist, first by identity and then by
					// uri. If both give -1, isValidIndex fails and the new playlist keeps its own
					// index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist whenever the
				// service has a playlist at all.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	/** Cancels the track info task and releases the service. */
	@Override
	protected void onDestroy()
	{
		// Cancelling the fetch keeps its callbacks from posting dialogs on a destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingAudioItem = null;
        audioService = null;
        super.onDestroy() ;
	}	// end onDestroy

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can restore it.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop() ;

		// Save the playlist unless the manager is already saving or expanding it

		if (playlistExpandable && !Radio4953_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist() ;
		}
		
		// Cancelling here makes onPostExecute skip its list refresh.
		if (cacheTask != null) {
			cacheTask.cancel(true) ;
			cacheTask = null ;
		}
	    
		// Unbind from the player service

	    if (playerBound || playerBindPending) {
	        unbindService(playerConnection);
	        playerBound = false ;
	        playerBindPending = false ;
	    }	// end if bound to player

		// Release the receiver

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}	// end if audio receiver

		// Release the ringtone receiver

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null ;
		}	// end if ringtone receiver

		// Release the playlist loader/saver receiver

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null ;
		}	// end if playlist receiver

		// Dropping these view references makes the next updatePlaybackUi look the views up again
		// and refresh the title.
		trackTitleView = null ;
		progressBar = null ;

		// The blink timer starts again from onServiceConnected after the next bind.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		
		stopRefreshAnimation();
	}	// end onStop
	
	/** Reloads or re-expands the playlist when the activity restarts. */
	@Override
	protected void onRestart() {
		super.onRestart() ;
		// On restart an EXPANDED status triggers a new expansion and SAVED reloads with a one-day
		// age limit. Any other status does nothing.
		if (playlistExpandable) {
			AdHelper.reset() ;
			PlaylistStatus status = Radio4953_PlaylistManager.readStatus(this) ;
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist() ;
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1)) ;
			}
		}
	}	// end onRestart
	
	/** Save the activity state before potentially losing it. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState) ;
		// pendingAudioItem is saved only while a fetch is in progress. onCreate treats its
		// presence as track info starting.
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is only read while it is showing. Otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview) ;
			if (view != null) {
				trackInfoScrollY = view.getScrollY() ;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY) ;
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable) ;
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRequestArg", pendingRequestArg);
		outState.putString("StatusText", statusText);
	}	// end onSaveInstanceState

	/** Does nothing when the user leaves the activity. */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Restore the activity state after potentially losing it. */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState) ;
	}	// end onRestoreInstanceState
		
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		return super.onPrepareOptionsMenu(menu) ;
	}	// end onPrepareOptionsMenu
	
	/** Saves the list position and the playback state. */
	private void savePlaybackState() {

		if (layoutManager != null) {

			// Determine the first visible position

			int position = layoutManager.findFirstCompletelyVisibleItemPosition() ;
			if (position == -1) {
				position = 0 ;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE) ;
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit() ;
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", position) ;
			        if (playlist != null) {
			        	// currentTrack may be saved as -1 when no track is selected.
			        	prefsEditor.putString("playerState", playlist.playerState.name()) ;
			        	prefsEditor.putInt("currentTrack", playlist.getCurrentIndex()) ;
			        }
					// commit writes synchronously before returning.
					prefsEditor.commit() ;
				}
			}
		}
	}	// end savePlaybackState

	/**
	 * Resume the Activity process.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	} // end onResume

	/** Handle the retained non-configuration instance. */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        retainingConfig = true ;
		return super.onRetainCustomNonConfigurationInstance() ;
	}	// end onRetainCustomNonConfigurationInstance

	/**
	 * Returns the activity's analytics event name.
	 * @return The analytics event name.
	 */
	private static String analyticsEventName() {
		// This always gives "radio_event".
		return "Radio".toLowerCase() + "_event" ;
	}

	/** Updates the progress bar and time once a second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
	        	// The updater stops rescheduling itself once the service is no longer playing.
	        	if (progressBar == null) {
	        		progressBar = (SeekBar)findViewById(R.id.seekbar);
	        	}
	        	if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position) ;
						setTimeText(TimeFormatter.format(position)) ;
					} else {
						progressBar.setProgress(position) ;
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position)) ;
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
	        	}
			} // end if
		} // end run
	}; // end progressUpdater

	/** Builds text for the chooser. */
	private String buildTrackLabel(AudioItem audioItem) {
		// Example: title "Song", album "Live", artist "Band", shoutcast "News" gives "Song (Live,
		// Band, News)". With only an artist it gives "Song (Band)". A web address is appended
		// after a space. With no title, the uri alone is used without brackets. A non-empty result
		// goes through R.string.listening_to.
		String title;
		String shortTitle = "";
		boolean haveArtist = false;
		boolean haveAlbum = false;
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				String shoutcastTitle = audioItem.year;
				boolean haveShoutcastTitle = false;
				if (shoutcastTitle != null && shoutcastTitle.length() > 0) {
					haveShoutcastTitle = true;
				}
				if (haveAlbum || haveArtist || haveShoutcastTitle) {
					shortTitle = title + " (";
					if (haveAlbum) {
						shortTitle += album;
						if (haveArtist) {
							shortTitle += ", " + artist;
						}
						if (haveShoutcastTitle) {
							shortTitle += ", " + shoutcastTitle;
						}
					} else if (haveArtist) {
						shortTitle += artist;
						if (haveShoutcastTitle) {
							shortTitle += ", " + shoutcastTitle;
						}
					} else if (haveShoutcastTitle) {
						shortTitle += shoutcastTitle;
					}
					shortTitle += ")";
				} else {
					shortTitle = title;
				}
				if (audioItem.showsUrl()) {
					if (shortTitle.length() > 0) {
						shortTitle += " ";
					}
					shortTitle += audioItem.url;
				}
			} else {
				title = audioItem.url;
				if (title != null && title.length() > 0) {
					shortTitle = audioItem.url;
				}
			}
		}
		return shortTitle.length() > 0 ? getString(R.string.listening_to, shortTitle) : "";
	}

	/** The current task to sync the playlist to the cache. */
	private CacheSyncTask cacheTask ;

	// SHARED PREFERENCES -------------------------------------------------------------------------

	/**
	 * Returns shared preferences for the audio activity.
	 *
	 * @return shared preferences for the audio activity.
	 */
	private SharedPreferences getPrefs() {
		// This file is shared under a fixed name, unlike getPreferences, which is private to this
		// activity and holds "listIndex".
		return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the shuffle mode for the playlist: the saved one, else the playlist's or service's.
	 *
	 * @return the shuffle mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode ;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the repeat mode.
	 * @param newRepeatMode the new repeat mode.
	 * @param message the message to show the user. Ignored if the message is null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
	{
		if (audioService != null) {	// begin if got audio service
			// The repeat mode is written to the service, to the local playlist and to the
			// preferences.
			audioService.setRepeatMode(newRepeatMode) ;
		}	// end if got audio service
		if (playlist != null) {	// begin if playlist set
			playlist.repeatMode = newRepeatMode ;
		}	// end if playlist set
		SharedPreferences prefs = getPrefs() ;
		if (prefs != null) {	// begin if got preferences
			SharedPreferences.Editor prefsEditor = prefs.edit() ;
			if (prefsEditor != null) {	// begin if got editor
				prefsEditor.putString("REPEAT_MODE", newRepeatMode.name()) ;
				prefsEditor.commit() ;
			}	// end if got editor
		}	// end if got preferences

		// Display what we are doing

		if (message != null && message.length() > 0) {	// begin if got message
			showToast(message) ;
		}	// end if got message
	}	// end setRepeatMode

	/**
	 * Saves the playlist mode.
	 *
	 * @param newShuffleMode the new playlist mode.
	 * @param message the message to show the user. Ignored if the message is null or empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String message) {
		if (playlist != null) {	// begin if playlist set
			playlist.shuffleMode = newShuffleMode ;
		}	// end if playlist set
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			// The shuffle mode is set on both objects, which may be the same instance after
			// onServiceConnected adopts the service's playlist.
			servicePlaylist.shuffleMode = newShuffleMode;
		}
		SharedPreferences prefs = getPrefs() ;
		if (prefs != null) {	// begin if got preferences
			SharedPreferences.Editor prefsEditor = prefs.edit() ;
			if (prefsEditor != null) {	// begin if got editor
				prefsEditor.putString("PLAYLIST_MODE", newShuffleMode.name()) ;
				prefsEditor.commit() ;
			}	// end if got editor
		}	// end if got preferences

		// Display what we are doing

		if (message != null && message.length() > 0) {	// begin if got message
			showToast(message) ;
		}	// end if got message
	}	// end setPlaylistMode

	/** Shows a short message, reusing one toast. */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// One toast is reused, so quick changes replace the text instead of queuing
				// messages.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Saves the playlist. */
	private void savePlaylist() {

		// The playlist manager saves the playlist and broadcasts when it is saved.

		Intent saveIntent = new Intent(
				EXPANDER_ACTION_SAVE,
				null,
				this,
				Radio4953_PlaylistManager.class
		) ;
		saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio4953_playlist.json") ;

		// This is the same static handoff as in expandPlaylist. It must happen before startService
		// so the manager saves this playlist.
		Radio4953_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent) ;
	}

	/** Shows the track info. */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
		// The task fields are cleared before the UI work is posted.
		currentTask = null;
		pendingAudioItem = null;

		// The dialog is shown from the handler.

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(OBTAINING_TRACK_INFO_DIALOG);

					String titleText = null;
					String streamText = "";
					if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
						titleText = audioItem.title;
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (streamMetadata.getSongTitle().length() > 0) {
							// The result is the item title, two line separators, then the stream
							// title.
							titleText = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
						} else {
							titleText = audioItem.title;
						}
						// A status of 0 shows offline, and any other value shows online.
						streamText = getString((streamMetadata.status != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						streamText += lineSeparator +
								getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					}

					// Show the streaming info

					trackInfoTitle = titleText;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = streamText;
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					String trackInfoStatus = "";
					if (isDifferentFromLastBad(audioItem.url)) {
						trackInfoStatus = "Valid 7.html";
					} else {
						trackInfoStatus = "Invalid 7.html";
					}
					Analytics.trackDiagnostic("Radio", "Show Track Info", trackInfoStatus);
				}
			});
		}
	}

	/** Reports if the passed address is different from the last bad one. */
	private boolean isDifferentFromLastBad(String fileName) {
		// A null address is never "different", so its metadata is never fetched.
		return fileName != null && !fileName.equals(lastBadHtml);
	}

	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/** Requests permission to write to external storage, then sets the item as a sound. */
	private void requestStoragePermissionFor(final int type, final int position) {
		// The pending values are stored first because the rationale dialog answers later. Its OK
		// button uses pendingRequestCode as the request code.
		pendingRequestCode = type;
		pendingRequestArg = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request) ;
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio4953.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			} // end if we should show the rationale
		} else {
			// When the permission is already held, the sound is set at once and the pending values
			// are cleared.
			switch (type) {
				case 1:
					setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			} // end switch type of content request
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}	// end all is well
	}	// end requestStoragePermissionFor

	/** Handles the result of the storage permission request. */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// Pending values are cleared after every result, including a denial.
		int type = 0;
		switch (requestCode) {
			case WRITE_TO_STORAGE_PERMISSION_REQUEST_CODE_RINGTONE :
				// grantResults can be empty when the request was interrupted, and that counts as
				// not granted.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_RINGTONE ;
					setItemAsRingtone(pendingRequestArg, type);
				}
				break ;
			case WRITE_TO_STORAGE_PERMISSION_REQUEST_CODE_NOTIFICATION :
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_NOTIFICATION ;
					setItemAsRingtone(pendingRequestArg, type);
				}
				break;
			case WRITE_TO_STORAGE_PERMISSION_REQUEST_CODE_ALARM :
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_ALARM ;
					setItemAsRingtone(pendingRequestArg, type);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/** If true, the device may have a phone service (also when it can't be asked). */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Asks the ringtone service to set the item as a sound. */
	private void setItemAsRingtone(int position, int type) {

		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return ;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				// Live streams cannot be set as a sound and are refused with a message.
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(
									R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return ;
				}
				if (!hasPhoneService() &&
						type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class) ;
				intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item) ;
				intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder) ;
				intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type) ;
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/** Returns a localized name for a ringtone type. */
	private String getRingtoneTypeName(int type) {
		int resId ;
		switch (type) {
			// Any type other than the three RingtoneManager constants throws.
			default:
				throw new IllegalArgumentException("Invalid type: " + type) ;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}
		return getString(resId) ;
	}

	/** Determines if we can write settings.
	 *
	 * @return If true, we can write settings.
	 */
	private boolean canWriteSettings() {
		// Before Android M, WRITE_SETTINGS is granted at install, so this is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingRequestCode = type;
		pendingRequestArg = position;
			String message = getString(R.string.write_settings_permission_request) ;
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package name in this uri must equal the application id, or the
							// settings page will not open for this app.
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			};
			showPermissionDialog(message, listener, cancelListener);
		}	// end requestWriteSettingsPermission

	/** Continues a pending request once the write settings permission was granted. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// The request resumes only when both pending values are set. A value of -1 means
				// nothing is pending.
				if (pendingRequestCode != -1 &&
						pendingRequestArg != -1) {
					requestStoragePermissionFor(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Radio4953.this) ;
		AlertDialog dialog = builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create() ;
		dialog.show();
	}

/**
 * Fills the radio's track-info fields from the loaded metadata, closes dialog 3 and shows dialog
 * 2.
 */
final class MetadataTrackInfoListener implements MetadataListener {
	final Radio4953 radio;
	final AudioItem item;

	MetadataTrackInfoListener(Radio4953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata result) {
		radio.removeDialog(OBTAINING_TRACK_INFO_DIALOG);
		radio.currentTask = null;
		radio.trackInfoTitle = item.title;
		// With a null result, artist, album and year are set to empty strings, so earlier values
		// are always overwritten.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingAudioItem = null;
		radio.showDialog(TRACK_INFO_DIALOG);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

/**
 * Used when track info cannot be read. It shows dialog 2 with only the title and description; all
 * other fields are blank.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio4953 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio4953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(OBTAINING_TRACK_INFO_DIALOG);
		radio.currentTask = null;
		radio.pendingAudioItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(TRACK_INFO_DIALOG);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio4953 radio;
	final AudioItem item;

	TrackInfoResultListener(Radio4953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata info) {
		radio.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
		switch (errorCode) {
			case -3 :
			case -1 :
				radio.lastBadHtml = error;
		}
	}
}

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class UnableToGetInfoRunnable implements Runnable {
	final Radio4953 radio;

	UnableToGetInfoRunnable(Radio4953 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(OBTAINING_TRACK_INFO_DIALOG);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
