/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to a bound AudioService. The playlist is either built at once from resource
 * arrays or loaded and expanded by Radio4950_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver keeps the title, time text,
 * seek bar and buttons in step with the service. Binding and receiver registration start in
 * onStart and are undone in onStop. Context menu actions set ringtones behind settings and storage
 * permissions, share text, show track info through two dialogs, and manage downloads through
 * AudioCacheService, while shuffle and repeat choices persist in a private preferences file.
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

/**
 * Acts as the click listener for its own control buttons and as the item and context-menu listener
 * for the PlaylistAdapter, which receives this activity in refreshList.
 */
public class Radio4950 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Holds -1 until onCreate resolves it from ColorNames; the resolved value names the fallback
	 * share text when no track text is available.
	 */
	int defaultColor = -1;
    /**
     * Menu group of a ringtone action waiting for a permission (1 ringtone, 2 notification, 3
     * alarm), or -1 when nothing is pending; saved in the instance state so it survives the round
     * trip to the system settings screen.
     */
    private int permissionRequestCode = -1;
    /**
     * List position paired with permissionRequestCode; both are set together and cleared together
     * to -1 once the action runs, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    
	private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    
	private int controlsColor;
	private String statusText;
    
    /**
     * Created once in showToast and reused, so a new message replaces the text of the toast
     * already shown instead of stacking another one.
     */
    private Toast toast = null;
    
    // Dynamic Theme colors
    private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	
    /**
     * Each receiver is non-null only while registered; onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True only after onServiceConnected; bindRequested is set as soon as bindService is called,
	 * so onStart does not bind twice and onStop still unbinds when the connection has not arrived
	 * yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These flags decide which actions onItemContextMenu offers and which ones
	 * onContextItemSelected carries out; as initialised here only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	
	/**
	 * Visibility phase for the next blinker run; it flips on each run so the time text alternates
	 * between shown and hidden.
	 */
	private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    
    /**
     * Blinks the current time text while playback is paused; the receivers start it on Paused and
     * stop it on the other states, restoring the text to visible, and onDestroy stops it.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
        	if (currentTimeView != null) {
        		currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        		titleBlinkVisible = !titleBlinkVisible;
        	}
        }
    });
    
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SyncCacheTask syncTask;
	private Cancelable serviceTask;
	
	/**
	 * True when the resource arrays need expanding through the playlist manager; it picks the
	 * load, save and refresh path in onCreate, onStop, onRestart and the menu.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are present;
	 * onServiceConnected and refreshList consume it and reset it to false.
	 */
	private boolean startPlaybackPending;
	
	/**
	 * Refresh menu item whose action view shows progress; it is null before the menu exists and
	 * after the item is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that refresh progress should appear as soon as the refresh item exists, because
	 * expansion can start in onCreate before the options menu is built.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;

    private int displayRotation = -1;
    
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; it is played once when the
     * service and the list are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;
	
	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance shares one ThemeHelper for the check in isParentReachable.
	 */
	private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needed before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio4950_activity_title);
        
        // The radio controls are inflated into a ViewStub; setInflatedId(-1) leaves the inflated
        // root with the id from the radio_controls layout rather than giving it a new one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(-1);
        	View inflated = stub.inflate();
        	if (inflated == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        
        // Each button is looked up only if not already cached and wired only if the layout has it,
        // so a layout without one of the buttons does not crash.
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        if (stopButton == null)
        	stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        	stopButton.setOnClickListener(this);
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        
        // The -1 check resolves the default color only once per instance.
        if (defaultColor == -1) {
        	defaultColor = ColorNames.getDefault(this);
		}
        
   		boolean trackInfoPending;
        // Restores the track-info dialog state, status text, refresh flags and pending permission
        // data written by onSaveStreamInstanceState, using the same keys.
        if (savedInstanceState != null) {
        	// Restore value of members from saved state
        	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.showingTrackInfo = trackInfoPending;
        	lastBadTrackInfo = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	// A restored pendingItem means a track-info fetch was in flight, which counts as
        	// pending track info as well.
        	if (pendingItem != null) {
        		trackInfoPending = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTitleText(statusText);
        	}
        	
        	refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        	permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
        	pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
        	trackInfoPending = false;
        }
        Intent launchIntent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not auto-play the same
        // track again.
        if (launchIntent != null && savedInstanceState == null) {
        	autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        	launchIntent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // If the playlist manager is already loading, no new load is started; the expandable flag
        // is worked out on a fresh start only and the progress indicator is shown while expansion
        // runs.
        if (!Radio4950_PlaylistManager.isLoading(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio4950_track_types, R.array.Radio4950_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// maxAge is 24 × 60 × 60 × 1000 = 86,400,000 ms (one day) normally, and 0 when the
	        	// track-info dialog was showing or being fetched at recreation.
	        	long maxAge = (!this.showingTrackInfo && !trackInfoPending) ? (24L * 60L * 60L * 1000L) : 0L;
	        	loadPlaylist(maxAge);
	        } else {
		        // Builds the playlist at once from four parallel resource arrays, with automatic
		        // source, the stored shuffle order, repeat off and the class name as id, then
		        // hands it to the adapter through refreshList.
		        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		        builder.folder = "Radio4950/radio_playlist_151528_130378_4950";
		        builder = builder.withResources(this, R.array.Radio4950_track_files, R.array.Radio4950_track_titles, R.array.Radio4950_track_descriptions, R.array.Radio4950_track_types);
		        builder.source = Playlist.PlaylistSource.AUTOMATIC;
		        builder.shuffleMode = getPlaybackOrder();
		        builder.repeatMode = Playlist.RepeatMode.OFF;
		        builder.id = getClass().getName();
		        playlist = builder.build();
		        refreshList();
	        }
        } else {
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Radio4950_track_types, R.array.Radio4950_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	if (Radio4950_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
        }        
        
        // Control audio through the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the AdView, if appropriate 
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Remember the current display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, so the rotation stays at -1 in that case.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }

		// Apply the theme's default accent color
        applyToolbarColor(-1);        
    }
	
	
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio4950_activity_title); 
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio"; 
	}	

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The parent activity counts as reachable only when the shared helper reports the
		// "material" theme for this context.
		return parentChecker.hasTheme(this, "material");
	}
	
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Intentionally does not call the parent method
	}
	
	
	/**
	 * Negative indices are ignored; any other index starts playback through playTrack before the
	 * analytics event is recorded.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) return;
		
		playTrack(index);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio4950");
	}
	
	
	/**
	 * Each added item uses its group id for the action and its item id for the list position,
	 * which onContextItemSelected decodes. The track-info entry (group 6) appears only when the
	 * row has an item, and the ringtone entry also needs a phone.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
    		if (item != null) {
        		menu.setHeaderTitle(item.title);
        		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    		} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		
        	if (ringtoneAllowed && isPhoneAvailable()) {
        		menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationAllowed) {
        		menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmAllowed) {
        		menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareAllowed) {
        		menu.add(4, index, 0, R.string.audio_context_menu_share);
        	}
		}
    }


	/**
	 * Reads the list position from the item id and the action from the group id; -1 goes straight
	 * to the superclass. A known group whose conditions fail falls through to return true, so the
	 * event is still consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int group = item.getGroupId();
			AudioItem audioItem;
			switch (group) {
				// Setting a sound needs two grants on newer systems: write-settings first, handled
				// by requestWriteSettingsThenApply, then storage permission, handled by
				// applyWithPermission.
				case 1:
				{ // Set Ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							applyWithPermission(1, index);
						} else {
							requestWriteSettingsThenApply(1, index);
						}
					    return true;
					}
				}
				    break;
					
				case 2:
				{ // Set Notification
					if (notificationAllowed) {
						if (canWriteSettings()) {
							applyWithPermission(2, index);
						} else {
							requestWriteSettingsThenApply(2, index);
						}
					    return true;
					}
				}
					break;
					
				case 3:
				{ // Set Alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							applyWithPermission(3, index);
						} else {
							requestWriteSettingsThenApply(3, index);
						}
					    return true;
					}
				}
					break;
					
				case 4:
				{ // Share
					if (shareAllowed) {
						// The share text comes from getNowPlayingText; when that is empty it falls
						// back to "listening to" the default color name, and an error toast
						// replaces the chooser when no item or playlist exists.
						Intent intent = null;
				        if (playlist != null) {
				        	AudioItem item2 = playlist.getItem(index);
				    		if (item2 != null) {
				    			String nowPlayingText = getNowPlayingText(item2);
				    			if (nowPlayingText.length() == 0) {
				        			nowPlayingText = getString(R.string.listening_to, ColorNames.getName(this, defaultColor));
				        		}
				    			intent = new Intent(Intent.ACTION_SEND);
				    			intent.setType("text/plain");
				    			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				    		} else {
				        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    		}
				        } else {
				    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				        }
				        if (intent != null) {
				        	startActivity(intent);
				        }
				        return true;
					}
				}
					break;
					
				// Stores the row as pendingItem and shows DIALOG_GET_INFO; onPrepareDialog starts
				// the matching fetch and later swaps to the stream-info dialog.
				case 6:
				{ // Show Track Info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							item2.type.isLiveStream();
				        	pendingItem = item2;
							showDialog(DIALOG_GET_INFO);
						}
					}
				}
					break;
					
				// Download and play: builds a play intent for the service, wraps it in a
				// PendingIntent and hands it to the cache service, which fires it after the
				// download. Live streams and non-downloadable items are skipped.
				case 11:
				{ // Download and play
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent here takes its own request code from
							// RequestCodes.next, so the play and playlist-load PendingIntents stay
							// separate.
							int pendingIntentId = RequestCodes.next();
							Playlist playlistCopy = playlist;
							String itemTitle = audioItem.title;
							
							Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
							if (playlistCopy != null) {
								intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlistCopy.id);
							}
			                String actionPrefix = Radio4950_PlaylistManager.getActionPrefix(); 
							intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
							if (itemTitle != null && !itemTitle.isEmpty()) {
								intent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", itemTitle);
							}
							// A second PendingIntent is attached so the service can reload the
							// saved playlist file when it needs it.
							Intent loadIntent = Radio4950_PlaylistManager.createLoadIntent(this, "Radio4950_playlist.json");
							PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", loadPending);
							PendingIntent serviceIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
							
							// When the cache service is not bound, it is started with an intent
							// carrying the same URL, autoplay flag and PendingIntent.
							if (serviceIntent != null) {
								// Start the download and autoplay
				        		if (cacheService != null) {
				        			cacheService.startDownload(audioItem.url, false, true, serviceIntent);
				        		} else {
				        			// Start the audio cache service if it isn't running
									intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", serviceIntent);
				        			startService(intent);
				        		}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							    return true;
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio4950");
					        return true;
						}
					}
				}
					break;
					
				// Plain download with autoplay off; the cache service is used directly when bound,
				// otherwise it is started by intent.
				case 12:
				{ // Download
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			        		if (cacheService != null) {
			        			cacheService.download(audioItem.url);
			        		} else {
			        			// Start the audio cache service if it isn't running
			        			Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
			        			startService(intent);
			        		}
					        return true;
						}
					}
				}
					break;
					
				// Cancelling needs the bound cache service; without it the case falls through and
				// still reports the event as handled.
				case 13:
				{ // Stop download
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
					        return true;
						}
					}
				}
					break;
					
				case 14:
				case 15:
				{ // Play
					playTrack(index);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio4950");
			        return true;
				}
					
				// Pause applies only when this row is the track the service is currently on in
				// this same playlist; autoplay is turned off before the pause action is sent.
				case 16: // Pause
				{
			        if (audioService != null && playlist != null) {
			        	boolean isPlayingThisPodcast = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			        	if (isPlayingThisPodcast) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
					    	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					    	startService(intent);
				            return true;
			        	}
			        }
				}
					break;
					
				case 17: // Stop
				{
			        if (audioService != null && playlist != null) {
			        	boolean isPlayingThisPodcast = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			        	if (isPlayingThisPodcast) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
					    	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					    	startService(intent);
				            return true;
			        	}
			        }
				}
					break;
					
				// Reset rewinds the service when this row is the current track and zeroes the
				// stored progress for the row's URI in the cache. The list is redrawn only when
				// one of these changed something.
				case 18: // Reset
				{
					if (audioService != null && playlist != null) {
						boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean needNotify;
						if (isNowPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							needNotify = true;
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
							}
						} else {
							needNotify = false;
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
								needNotify = true;
							}
						}
						
						if (needNotify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
						        return true;
							}
						}
					}
				}
					break;
					
				// Delete goes through the bound cache service when present, otherwise it starts
				// the service with a DELETE intent for the item URL.
				case 19: // Delete
				{
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
				        		cacheService.deleteCache(audioItem.url);
				        		return true;
							}
							Intent intent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
							startService(intent);
					        return true;
						}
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
	 * Inflates the radio menu, pins Share as an action or removes it, and keeps Refresh only when
	 * needRefreshAction is true. If a refresh started before the menu existed, its progress is
	 * shown now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null) {
	            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	item.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        } else {
        	menu.removeItem(R.id.share);
        }
        
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	

	/**
	 * Handled items return true directly; items marked unhandled are offered to the superclass,
	 * and false comes back only when it also declines. The shuffle items are marked unhandled
	 * after changing mode, so the superclass sees them too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        switch (item.getItemId()) {
        	case R.id.goto_current_track:
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		break;

        	case R.id.refresh:
        		savePreferences();
        		refreshPlaylist();
        		getAnalyticsEventName();
        		getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio4950");
        		Analytics.trackDiagnostic("Radio", "Refresh", null);
        		break;
        		
        	case R.id.repeat_mode_all:
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			} else {
    				handled = false;
    			}
        		break;
        			
        	case R.id.repeat_mode_off:
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.OFF, null);
    			} else {
    				handled = false;
    			}
        		break;
        			
        	case R.id.repeat_mode_single:
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			} else {
    				handled = false;
    			}
        		break;
        		
        	// Share text comes first from the service's now-playing text, ignoring the no-track
        	// placeholder and adding the URL when the item shows it, then from the playlist's
        	// current item, then from the default color name.
        	case R.id.share:
        	    String nowPlayingText = "";
		        if (audioService != null && audioService.hasTrack()) {
		    		String nowPlaying = audioService.getNowPlayingText();
		    	        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
		    	        	nowPlayingText = getString(R.string.listening_to, nowPlaying); 
		    	        }
		    		AudioItem audioItem = audioService.getCurrentItem();
		    		if (audioItem != null && audioItem.showsUrl()) {
		        		if (nowPlayingText.length() > 0) {
		        			nowPlayingText += " ";
		        		}
        				nowPlayingText += audioItem.url;
		    		}
		    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    		AudioItem item2 = playlist.getCurrentItem();
		        	nowPlayingText = getNowPlayingText(item2);
		    	}
	    	    if (nowPlayingText.length() == 0) {
	    		nowPlayingText = getString(R.string.listening_to, ColorNames.getName(this, defaultColor));
		    	}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
        		break;
        			
        	case R.id.shuffle_mode_off:
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    			handled = false;
    			break;

        	case R.id.shuffle_mode_on:
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    			handled = false;
    			break;
    		        			
        	// Stop is sent only when the service is bound; without it nothing happens and the item
        	// still counts as handled.
        	case R.id.stop:
    			if (audioService != null) {
		    		AudioService service = audioService;
		    		Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
		    		startService(stopIntent);
    			}
    			break;
    		        			
    		default:
    			handled = false;
        }
        
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
            	return false;
            }
        }
        
		return true;
	}
	
	
	/**
	 * Play hands this playlist to the service and sends its current index (0 without a playlist).
	 * Previous and next go to the service only when it plays this playlist; otherwise they just
	 * move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 3;
    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    			intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
    			startService(intent);
    			getAnalyticsEventName();
    			getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio4950");
    		}
    	
		} else if (id == R.id.pause) {
    		if (audioService != null) {
    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			startService(intent);
    		}
    	
		} else if (id == R.id.stop) {
    		if (audioService != null) {
    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(intent);
    		}
    	
		} else if (id == R.id.prev) {
    		if (isPlayingThisPlaylist()) {
    			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    			startService(intent);
    		} else if (playlist != null) {
    			playlist.previous();
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	
		} else if (id == R.id.next) {
    		if (isPlayingThisPlaylist()) {
    			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    			startService(intent);
    		} else if (playlist != null) {
    			playlist.advance(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    		
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
	 * Cancels any running track-info fetch and stops the blinker, so neither reaches this activity
	 * after it is destroyed.
	 */
	@Override
    protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
        super.onDestroy();
    }
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves the list scroll position and player state each time the activity leaves the
		// foreground.
		savePreferences();

        configChanging = false;
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	
	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
	 * view only while track info is showing; otherwise the last stored offset is kept.
	 */
	private void onSaveStreamInstanceState(Bundle savedInstanceState) {
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadTrackInfo);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
		savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		onSaveStreamInstanceState(savedInstanceState);
	}
	

	/**
	 * Binds to the audio service once, registers the three local receivers only if they are not
	 * registered yet, and then syncs the controls with whatever the service is doing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this); 
        
		if (!serviceBound && !bindRequested) {
		    bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter bfilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			bfilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			bfilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			bfilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			bfilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			bfilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	broadcastManager.registerReceiver(audioServiceReceiver, bfilter);
		    }
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter sfilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			sfilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			sfilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, sfilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter sfilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.broadcast.PLAYLIST_LOADED");
			sfilter.addAction("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			sfilter.addAction("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.broadcast.PLAYLIST_SAVED");
			sfilter.addAction("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			sfilter.addAction("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.broadcast.ERROR");
			sfilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, sfilter);
			}
		}

        updatePlaybackUi();
	}
	
	
	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
	 * unbinds if bound or a bind was requested, and unregisters all receivers. It also drops the
	 * cached title and seek bar views so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Radio4950_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
        if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        titleView = null;
    	progressBar = null;
    	hideRefreshProgress();
	}
	
	
	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll position
	 * lives instead in the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
	}	
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Defaults to OFF when nothing is stored; valueOf throws if the stored string names no
	 * RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	
	
	/**
	 * True only when both exist and the service holds a playlist that isSameAs this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	
	/**
	 * A missing TelephonyManager counts as available; only a device reporting PHONE_TYPE_NONE is
	 * treated as having no phone.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	

	/**
	 * Below Marshmallow (API 23) write-settings access cannot be revoked at runtime, so it is
	 * reported as granted.
	 */
	private boolean canWriteSettings() {	
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);    
		} else {
			canWrite = true;
		}
		return canWrite;
	}
	
	
	/**
	 * True only when the cache service is bound, a file name is given and the file exists at the
	 * path the cache service builds for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}
	
	
	/**
	 * Stores the pending action, then asks the user; on OK it opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles. Any other
	 * button or a cancel clears the pending action.
	 */
	private void requestWriteSettingsThenApply(final int requestCode, final int position) {
		// Request permission and wait for it before setting ringtone
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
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
						        permissionRequestCode = -1;
						        pendingTrackIndex = -1;
							    break;
			    		}
				}},
        		new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface dialog) {
		    	        permissionRequestCode = -1;
		    	        pendingTrackIndex = -1;
		    	    }});
	}

	
	/**
	 * On return from the background, the playlist manager's stored status decides the next step:
	 * EXPANDED starts a fresh expansion, SAVED reloads the file with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio4950_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist((24L * 60L * 60L * 1000L));
			}
		}
	}
	
	
	/**
	 * Connection for the audio service; its callbacks set audioService and serviceBound and bring
	 * the service and this activity to one shared playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		 
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder)service;
	        // The service is taken from the binder's reference, and get() may give null, so later
	        // steps check audioService again.
	        audioService = (AudioService)binder.serviceRef.get();
        	serviceBound = true;
        	
        	// Update the play/pause state
        	updatePlaybackUi();
        	// A paused service playing this list makes the time text blink straight away.
        	if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        		if (blinker != null) {
	    			blinker.start();
        		}
        	}
        	
        	// Restore the now-playing list
        	if (playlist != null && audioService != null) {
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		// If the service already has a non-empty playlist with the same identity, its
	    		// object is adopted so both sides share the current index; if the service has none
	    		// or an empty one, it is given this activity's playlist.
	    		if (servicePlaylist != null && servicePlaylist.size() != 0) {
	    			if (playlist.isSameAs(servicePlaylist)) {
		        		playlist = servicePlaylist;
		    			audioService.playerType = 3;
			    		audioService.setAutoPlay(false);
			    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.setPlaylist(servicePlaylist);
			    		}
	    			}
	    		} else {
		    		audioService.setPlaylist(playlist);
	    			audioService.playerType = 3;
		    		audioService.setAutoPlay(false);
				}
	    		
				// A launch-intent track wins over the generic start request; both flags are
				// cleared so the start happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
    				playTrack(0);
					startPlaybackPending = false;
				}
        	}
	    }
	    
	    
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        serviceBound = false;
	    }
	    
	};
		
	
	/**
	 * Connection for the cache service; on connect it selects the shared cache file and merges
	 * this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		 
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder)service;
	        cacheService = (AudioCacheService)binder.serviceRef.get();
        	cacheBound = true;

        	// Load the file that holds resume positions and cache info
        	cacheService.selectCache("audio_cache.dat");
        	cacheService.loadAndMerge("Radio4950_cache.dat");
	    }
	    
	    
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	cacheBound = false;
	    	serviceTask = null;
	    }
	    
	};
		
	

	@Override
	protected void onResume() {
		super.onResume();
	}



	/**
	 * Dialog ids for the managed-dialog API: the stream-info dialog shows the result and the
	 * get-info dialog shows progress while it is fetched.
	 */
	static final int DIALOG_STREAM_INFO	= 2;
	private static final int DIALOG_GET_INFO = 3;
	
	/**
	 * View of the stream-info dialog, kept so onPrepareDialog and the instance-state save can
	 * reach its fields and scroll view.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; it is set before showDialog(DIALOG_GET_INFO) and cleared
	 * when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	Cancelable infoTask;
	/**
	 * URL compared by isNewTrackInfo; a matching live-stream URL skips the network query. It is
	 * volatile so a value written on another thread is seen here.
	 */
	volatile String lastBadTrackInfo;
	

	/**
	 * Stream-info builds an alert around a freshly inflated trackInfoView; closing it either way
	 * clears showingTrackInfo. Get-info builds an indeterminate progress dialog whose cancel stops
	 * the fetch and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_STREAM_INFO:
				LayoutInflater trackLayoutInflater = LayoutInflater.from(this);
				trackInfoView = trackLayoutInflater.inflate(R.layout.audio_track_info, null);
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
						}})
					.create();
				
			case DIALOG_GET_INFO:
				ProgressDialog pdialog = new ProgressDialog(this);
			 	pdialog.setMessage(getString(R.string.getting_track_info));
			 	pdialog.setIndeterminate(true);
			 	pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_INFO);
						}
					}
				});
			 	return pdialog;
		}
		
		return super.onCreateDialog(id);
	}
	

	/**
	 * Fills the stream-info dialog from the trackInfo strings each time it is shown; an empty
	 * field hides its heading, divider line and text together.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_STREAM_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tview = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tview != null) {
						// An empty title is replaced by the no-title string, so the title row
						// always has text.
						tview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View sview = trackInfoView.findViewById(R.id.artist_heading);
					View slview = trackInfoView.findViewById(R.id.artist_line);
					tview = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (sview != null) {
							sview.setVisibility(View.GONE);
						}
						if (slview != null) {
							slview.setVisibility(View.GONE);
						}
						if (tview != null) {
							tview.setVisibility(View.GONE);
						}
					} else {
						if (sview != null) {
							sview.setVisibility(View.VISIBLE);
						}
						if (slview != null) {
							slview.setVisibility(View.VISIBLE);
						}
						if (tview != null) {
							tview.setText(trackInfoArtist);
							tview.setVisibility(View.VISIBLE);
						}
					}
					
					sview = trackInfoView.findViewById(R.id.album_heading);
					slview = trackInfoView.findViewById(R.id.album_line);
					tview = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (sview != null) {
							sview.setVisibility(View.GONE);
						}
						if (slview != null) {
							slview.setVisibility(View.GONE);
						}
						if (tview != null) {
							tview.setVisibility(View.GONE);
						}
					} else {
						if (sview != null) {
							sview.setVisibility(View.VISIBLE);
						}
						if (slview != null) {
							slview.setVisibility(View.VISIBLE);
						}
						if (tview != null) {
							tview.setText(trackInfoAlbum);
							tview.setVisibility(View.VISIBLE);
						}
					}
					
					sview = trackInfoView.findViewById(R.id.year_heading);
					slview = trackInfoView.findViewById(R.id.year_line);
					tview = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (sview != null) {
							sview.setVisibility(View.GONE);
						}
						if (slview != null) {
							slview.setVisibility(View.GONE);
						}
						if (tview != null) {
							tview.setVisibility(View.GONE);
						}
					} else {
						if (sview != null) {
							sview.setVisibility(View.VISIBLE);
						}
						if (slview != null) {
							slview.setVisibility(View.VISIBLE);
						}
						if (tview != null) {
							tview.setText(trackInfoYear);
							tview.setVisibility(View.VISIBLE);
						}
					}
					
					sview = trackInfoView.findViewById(R.id.shoutcast_heading);
					slview = trackInfoView.findViewById(R.id.shoutcast_line);
					tview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (sview != null) {
							sview.setVisibility(View.GONE);
						}
						if (slview != null) {
							slview.setVisibility(View.GONE);
						}
						if (tview != null) {
							tview.setVisibility(View.GONE);
						}
					} else {
						if (sview != null) {
							sview.setVisibility(View.VISIBLE);
						}
						if (slview != null) {
							slview.setVisibility(View.VISIBLE);
						}
						if (tview != null) {
							tview.setText(trackInfoShoutcast);
							tview.setVisibility(View.VISIBLE);
						}
					}
					
					sview = trackInfoView.findViewById(R.id.description_heading);
					slview = trackInfoView.findViewById(R.id.description_line);
					tview = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (sview != null) {
							sview.setVisibility(View.GONE);
						}
						if (slview != null) {
							slview.setVisibility(View.GONE);
						}
						if (tview != null) {
							tview.setVisibility(View.GONE);
						}
					} else {
						if (sview != null) {
							sview.setVisibility(View.VISIBLE);
						}
						if (slview != null) {
							slview.setVisibility(View.VISIBLE);
						}
						if (tview != null) {
							tview.setText(trackInfoDescription);
							tview.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the view has not been laid out
								// during prepare; scrolling at once could be clamped to zero.
								scrollView.post(new Runnable() { 
								    @Override
								    public void run() { 
								    	scrollView.scrollTo(0, trackInfoScrollY);
								    } 
								});
							}
						}
					}
				}
				break;
				
			// Starts the fetch that fits the item: live streams use StreamInfoTask, bundled assets
			// use MetadataLoader on an asset descriptor, and other items use RemoteInfoTask. Each
			// task is stored in infoTask so it can be cancelled.
			case DIALOG_GET_INFO:
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					boolean isUrl = audioItem.type.isLiveStream();
					if (isUrl) {
						// A live stream whose URL matches lastBadTrackInfo skips the query and
						// shows the dialog at once with empty metadata.
						if (isNewTrackInfo(audioItem.url)) {
				        	pendingItem = audioItem;
							Radio4950_StreamInfoListener streamListener = new Radio4950_StreamInfoListener(this, audioItem);
							StreamInfoTask streamTask = new StreamInfoTask(streamListener);
							infoTask = streamTask;
							streamTask.execute(new String[]{audioItem.url});
							return;
						}
						
						showTrackInfo(audioItem, StreamMetadata.empty());
							
					} else {
			        	pendingItem = audioItem;
						Radio4950_MetadataTrackInfoListener listener = new Radio4950_MetadataTrackInfoListener(this, audioItem);
						if (audioItem.isAsset()) {
							MetadataLoader assetTask = new MetadataLoader(listener);
							infoTask = assetTask;
	                        try {
	                        	String canonicalPath = audioItem.url; 
	                        	// Asset paths are relative to the playlist folder; for example a
	                        	// folder "music" and URL "a.mp3" open "music/a.mp3". Without a
	                        	// playlist the fixed folder used at build time is used.
	                        	String folder = playlist != null ? playlist.folder : "Radio4950/radio_playlist_151528_130378_4950";
	                            if (folder != null && !"".equals(folder)) {
	                                canonicalPath = folder + "/" + canonicalPath;
	                            }
                            	assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(canonicalPath)});
	                        } catch (IOException e) {
	                            e.printStackTrace();
								infoTask = null;
								pendingItem = null;

								// Removing the dialog is posted rather than done at once, because
								// this code runs while the same dialog is being prepared.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_INFO);
											Toast.makeText(Radio4950.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
										}});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{audioItem.url});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
					    	@Override
					    	public void run() {
					    		removeDialog(DIALOG_GET_INFO);
					    		Toast.makeText(Radio4950.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
					    	}});
					}
		    		Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	
	/**
	 * True for any non-null URL except the one stored as the last bad result.
	 */
	private boolean isNewTrackInfo(String ipAddress) {
		return ipAddress != null && !ipAddress.equals(lastBadTrackInfo);
	}
	

	/**
	 * Receives fetch results, clears the in-flight state and posts the dialog switch to the
	 * main-thread handler, so it can be called from a background callback.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_INFO);
					
					String eol = System.getProperty("line.separator");
					// Only a null result or one that is the same reference as StreamMetadata.empty()
					// counts as no metadata.
					if (result == null || result == StreamMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						// With metadata, the song title goes under the item title after a blank
						// line; for example "Station" and "Song" give "Station", an empty line,
						// then "Song".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + eol + eol + result.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						
						// The stats block lists online or offline status, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
				    showDialog(DIALOG_STREAM_INFO);
		    		Analytics.trackDiagnostic("Radio", "Show Track Info", isNewTrackInfo(audioItem.url) ? "Valid 7.html" : "Invalid 7.html");
				}});
		}
	}


	/**
	 * Request codes 1 to 3 match the context-menu groups and map to ringtone, notification and
	 * alarm types. The pending action is cleared afterwards in every branch, the default one
	 * included.
	 */
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		switch (permsRequestCode) {
			case 1: // Ringtone
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
				break;
					
			case 2: // Notification Sound
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
				break;
				
			case 3: // Alarm Sound
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
				break;
				
			default:
		        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
		}
		
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
	}
	
	
	/**
	 * Request 50 is the write-settings screen; if access is now granted the stored action
	 * continues to the storage-permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
    		if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    applyWithPermission(permissionRequestCode, pendingTrackIndex);
                }
    		} else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
    		}
        }
        
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Stores the pending action, then needs storage permission. If missing, it shows a rationale
	 * dialog or asks the system directly, and onRequestPermissionsResult finishes the job; if
	 * already granted, it sets the sound at once and clears the pending state.
	 */
	private void applyWithPermission(final int requestCode, final int position) {
		// Request permission and wait for it before setting ringtone
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	showConfirmDialog(getString(R.string.file_save_permission_request),
		    			new DialogInterface.OnClickListener() {
				    		@Override
				    		public void onClick(DialogInterface dialog, int which) {
					    		switch (which) {
					    		    case DialogInterface.BUTTON_POSITIVE:
		    				            // permissionRequestCode is read when the button is
		    				            // pressed, so it has to still hold the code stored at the
		    				            // start of this method.
		    				            ActivityCompat.requestPermissions(Radio4950.this,
		    				                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    				                    permissionRequestCode);
					    		    	break;
					    		    default:
		    				        	permissionRequestCode = -1;
		    				        	pendingTrackIndex = -1;
									    break;
					    		}
		    		        }},
		    			new DialogInterface.OnCancelListener() {
		    	    	    @Override
		    	    	    public void onCancel(DialogInterface dialog) {
		    	    	    	permissionRequestCode = -1;
		    	    	    	pendingTrackIndex = -1;
		    		        }});
		    } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestCode);
		    }
	    } else {
	    	switch (requestCode) {
	    		case 1:
	    			setAsRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
	    			break;
				case 2:
	    			setAsRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
	    			break;		    	
				case 3:
					setAsRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
	    			break;
				default:
					break;
	    	}
        	permissionRequestCode = -1;
        	pendingTrackIndex = -1;
	    }
    }
	
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant in its which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, clickListener)
          .setNegativeButton(android.R.string.cancel, clickListener)
          .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	
	/**
	 * A background color of -1 means no swatch color, so the controls keep their background and
	 * only the text color is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
	        controlsColor = bgColor;
	        LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
	        if (layout != null) {
	        	layout.setBackgroundColor(controlsColor);
	        }
        }
        
        applyToolbarColor(textColor);
	}


	/**
	 * A text color of -1 takes the toolbar theme's text color. The secondary color is derived from
	 * the accent through the theme and stays equal to the accent when no toolbar theme is set.
	 */
	private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
        } else {
        	accentColor = textColor;
        }
        
		secondaryColor = accentColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
		}
		ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
        	image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
        	image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(accentColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
        	image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
	}

	
	/**
	 * Updates the controls from service broadcasts, but only while the service plays this
	 * activity's playlist; broadcasts about other playlists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Update the UI with info from the Service
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) return;
			
			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState.
				switch (AudioService.PlaybackState.valueOf(statusStr)) {
					// Preparing shows the service's now-playing text, switches to the pause button
					// and resets the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
		            	if (progressBar != null) {
		            		progressBar.setProgress(0);
		            	}
		            	setCurrentTimeText("0:00");
						break;
	            	// Stopped resets progress and time, shows the play button and blanks any real
	            	// title; the no-track placeholder is left as it is.
	            	case Stopped:
	            		if (progressBar == null)
	            			progressBar = (SeekBar)findViewById(R.id.seekbar);
		            	if (progressBar != null) {
		            		progressBar.setProgress(0);
		            	}
		            	setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						
						// Stop and reset the display
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
		            	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		            		setTitleText("");
			            }
		            	break;
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
						break;
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					}
						break;
 					default:
					    break;
				}
				// Rows are redrawn after each state change so the adapter can mark the playing
				// row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
            	if (progressBar != null) {
            		int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
            		progressBar.setProgress(position);
                	setCurrentTimeText(TimeFormatter.format(position));
            		
            	} else {
            		int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                	setCurrentTimeText(TimeFormatter.format(seekPosition));
            	}
			} else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track placeholder; a real text while stopped blanks
				// the title instead, matching the Stopped handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTitleText(text);
			} else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
        		if (message != null) {
        			setTitleText(message);
        		}
        	}
		}
		

	}
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
        }
        
	}
	
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}


	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a failed load falls back to expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the old local list.
				boolean shouldUpdateService = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					shouldUpdateService = true;
				}
	    		// The new list takes the stored repeat and shuffle settings, is matched to the
	    		// service's current track, and is attached to the adapter and saved.
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode playbackMode = getPlaybackOrder();
	    		Playlist sharedPlaylist = Radio4950_PlaylistManager.getSharedPlaylist();
	    		if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = playbackMode;
		    		selectPlaylistInService(playlist);
					refreshList();
					savePlaylist();
					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
					}
					updatePlaybackUi();
					
		        	if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
		        		if (blinker != null) {
			    			blinker.start();
		        		}
		        	}
	        	}
				
			} else if ("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
				
			} else if ("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case but without saving here, because refreshPlaylist asked
				// the manager to save after expanding.
				boolean shouldUpdateService = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					shouldUpdateService = true;
				}
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode playbackMode = getPlaybackOrder();
	    		Playlist sharedPlaylist = Radio4950_PlaylistManager.getSharedPlaylist();
	    		if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = playbackMode;
		    		selectPlaylistInService(playlist);
					refreshList();
					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
    					audioService.playerType = 3;
					}
	        	}
	        	hideRefreshProgress();
				
			} else if ("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
        		if (message != null) {
        			PlaylistStatus status = PlaylistStatus.valueOf(message); 
        			switch (status) {
        				case ERROR_SAVING:
        					break;
        				case ERROR_LOADING:
        					break;
        				case ERROR_EXPANDING:
				        	hideRefreshProgress();
        					break;
        				default:
        					break;
        			}
        		}
			}
		}
		
		
		/**
		 * Hands a new playlist to the service while keeping the track it is on. If the service
		 * holds another object with the same identity, the current index comes from the service
		 * list when its item matches the service's current item, otherwise from a search by item
		 * and then by URL.
		 */
		private void selectPlaylistInService(Playlist podcastList) {
			if (audioService != null && podcastList != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					if (!servicePlaylist.equals(playlist)) {
						// A service list with a different identity is left alone, and the new list
						// is not handed over.
						if (!servicePlaylist.isSameAs(podcastList)) {
							return;
						}

						int currentTrack = servicePlaylist.getCurrentIndex();
						if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								// Try to match the item
								currentTrack = podcastList.indexOf(currentItem);
								if (currentTrack == -1) {
									currentTrack = podcastList.indexOfUrl(currentItem.url);
								}
							} else {
								currentTrack = -1;
							}
						}
						if (podcastList.isValidIndex(currentTrack)) {
							podcastList.setCurrentIndex(currentTrack);
						}
					}
					
					podcastList.playerState = audioService.getState();
				}
				
				audioService.setPlaylist(podcastList);
    			audioService.playerType = 3;
			}
		}
		
	} 
	
	/**
	 * The stored preference wins; without one the playlist's mode, then the service's mode, then
	 * SEQUENTIAL is used.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playbackOrder = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
		if (playbackOrder == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playbackOrder;
	}
	
	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with what the service is playing. The activity field must be set before execute, and
	 * onPostExecute redraws the list when any entry changed.
	 */
	final class SyncCacheTask extends AsyncTask<Object, String, Boolean> {

		Radio4950 activity;
		
		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist mediaPlaylist = activity.playlist;
			boolean needNotify = false;
			
			if (mediaPlaylist != null && activity.cacheService != null) {
				boolean networkEnabled = NetworkState.isCacheAvailable();
				boolean wifiEnabled = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty(); 
					
					int n = activity.playlist.size();
					needNotify = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUrl = audioItem.url;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasCacheEntry(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.cached) {
									// A cached flag is kept only when the cache is available and
									// the file exists; otherwise it is cleared.
									if (!(networkEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(itemUrl, false);
										needNotify = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									needNotify = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading once downloads are allowed;
								// playing or streaming marks on items that are no longer current
								// become STOPPED.
								if (wifiEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							        	activity.cacheService.download(audioItem.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
									// This item is no longer being played
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									needNotify = true;
								}
							}
							
							// Update the cache state of the item currently being played
							if (samePlaylist && isCurrentItem) {
								// The current item is marked STREAMING, PLAYING or PAUSED from the
								// service; a service that is neither playing nor paused leaves the
								// entry unchanged.
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(itemUrl, state);
								needNotify = true;
							}
						}
					}
				} else {
					int n = activity.playlist.size();
					needNotify = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUrl = audioItem.url;
							if (activity.cacheService.hasCacheEntry(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.cached) {
									if (networkEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(itemUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								needNotify = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			return Boolean.valueOf(needNotify);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task never touches the list, so a task cancelled in onStop has no effect
			// after the activity stops.
			if (!isCancelled()) {
				if (result.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
		
}

	
	/**
	 * Expands the refresh action view when the item exists; otherwise it records the request so
	 * onCreateOptionsMenu shows the progress later.
	 */
	private void showRefreshProgress() {
		boolean pendingRefresh = true;
		if (refreshItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pendingRefresh = false;
		}
		refreshInProgress = pendingRefresh;
	}
	
	private void hideRefreshProgress() {
		if (refreshItem != null) {
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Runs only while the service plays this playlist. The title is set only if the title view is
	 * not cached yet, and the one-second progress updater is restarted while playing after any
	 * earlier post is removed, so only one update chain runs.
	 */
	private void updatePlaybackUi() {
    	if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
	        	if (titleView == null) {
	        		setTitleText(audioService.getNowPlayingText());
	        	}
	        	
	        	int seekPosition = audioService.getPosition();
	        	setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
	            
	            if (audioService.isPlaying() && currentTimeView != null) {
	            	currentTimeView.removeCallbacks(progressUpdater);
	            	currentTimeView.postDelayed(progressUpdater, 1000);
	            }
	        	
			} else {
            	setCurrentTimeText("0:00");
			}

        	updatePlayPauseButtons(audioService.isPlaying());
    	}
	}
	
	
	/**
	 * Moves the playlist cursor even when the service or adapter is missing, then sends a play
	 * action for the position. If the service is not bound yet, it binds with the same intent and
	 * leaves the UI update to onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
    	}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    	if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
    		audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
    		startService(intent);
	    	
	    	// Clearing the cached title view makes the next updatePlaybackUi set the title again.
	    	titleView = null;
	    	
	    	if (!serviceBound) {
	    		bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
	    	}
	    	updatePlaybackUi();
    	}
	}
	
	
	/**
	 * The playlist reaches the manager service through its static shared slot, which has to be
	 * filled before the save intent starts.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.action.SAVE", null, this, Radio4950_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio4950_playlist.json");
        Radio4950_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}


	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.action.LOAD", null, this, Radio4950_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio4950_playlist.json");		
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. A pending auto-play track starts only if the service is stopped, or
	 * paused on a different playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio4950);
			recyclerView.setAdapter(adapter);
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
		    }
        }
		
		// Get saved scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	
		if (playlist != null && audioService != null) {
	        if (autoPlayTrack >= 0) {
	    		boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
	        	if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
		        }
				autoPlayTrack = -1;
				
	        } else {
	        	// Without a launch track or a start request there is nothing to play, so
	        	// startPlaybackPending is not touched.
	        	if (!startPlaybackPending) {
	        		return;
	        	}
	    		boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
	        	if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(0);
		        }
	        }
			startPlaybackPending = false;
		}
	}
	
	
	/**
	 * Publishes a skeleton playlist with the current settings as the shared playlist, then asks
	 * the manager to expand the four resource arrays into it and save the result. Progress stays
	 * visible until the expansion broadcast or its error arrives.
	 */
	private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio4950.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio4950_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio4950/radio_playlist_151528_130378_4950";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio4950_PlaylistManager.setSharedPlaylist(builder.build());
		
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio4950_track_files);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio4950_track_titles);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio4950_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio4950_track_types);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio4950_playlist.json");		
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	
	
    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), the player state and the current
     * track; commit writes them at once.
     */
    private void savePreferences() {
        if (layoutManager != null) {
        	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (index == RecyclerView.NO_POSITION) {
        		index = 0;
        	}
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
	        		editor.putInt("listIndex", index);
	
					// Save the player state and current track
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
	 * The play button shows unless the service is playing this playlist; for example, with the
	 * service playing another list the play button shows and the pause button is hidden.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
    	boolean displayPlayButton = !isPlaying || !isPlayingThisPlaylist();
	    	
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
	        if (displayPlayButton) {
	        	playButton.setVisibility(View.VISIBLE);
	        } else {
	        	playButton.setVisibility(View.GONE);
	        }
        }
	    	
        if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	        if (displayPlayButton) {
		    	pauseButton.setVisibility(View.GONE);
		    } else {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
        }
	}


	/**
	 * statusText keeps the last title even when the view is missing, so it can be saved in the
	 * instance state and compared by the receivers.
	 */
	private void setTitleText(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	
	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
        if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
        }
	}
	

	/**
	 * Applies the mode to both the local and the service playlist objects, which may be the same
	 * object, and stores it so getPlaybackOrder sees it later.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
        
		SharedPreferences prefs = getPrefs();
        if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
        }
        
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes through the service's setter but is written directly on the local playlist, then
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
        }
        
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	

	/**
	 * Checks that external storage is mounted, that the item exists and is not a live stream, and
	 * that a ringtone has a phone, showing a toast for each failure. SetRingtoneService does the
	 * actual work.
	 */
	private void setAsRingtoneOfType(int position, int ringtoneType) {
		boolean isExternalStorageWritable = "mounted".equals(Environment.getExternalStorageState());
		if (isExternalStorageWritable) {
			if (playlist != null) {
				AudioItem item2 = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item2 != null) {
					if (item2.type.isLiveStream()) {
						Toast.makeText(Radio4950.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						
					} else {
						if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Radio4950.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						
						Intent intent = new Intent(Radio4950.this, SetRingtoneService.class);
		    		    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item2);
		    		    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    		    intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		        		startService(intent);
					}
				} else {
					Toast.makeText(Radio4950.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio4950.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio4950.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}
	
	
    /**
     * Updates the seek bar and time text once a second and reposts itself only while the service
     * is playing, so pausing or stopping ends the chain. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
            	if (audioService != null) {
	            	if (progressBar == null)
	            		progressBar = (SeekBar)findViewById(R.id.seekbar);
	            	
	            	if (progressBar != null) {
		            	int seekPosition = audioService.getPosition();
						if (seekPosition != -1) {
							progressBar.setProgress(seekPosition);
                        	setCurrentTimeText(TimeFormatter.format(seekPosition));
	            		} else {
		            		progressBar.setProgress(seekPosition);
                        	setCurrentTimeText("0:00");
	            		}
                        
		            	if (audioService.isPlaying()) {
		                	progressBar.postDelayed(progressUpdater, 1000);
		                }
		            	
	            	} else {
			        	int seekPosition = audioService.getPosition();
						if (seekPosition != -1) {
                        	setCurrentTimeText(TimeFormatter.format(seekPosition));
	            		} else {
                        	setCurrentTimeText("0:00");
	            		}
                        
		            	if (audioService.isPlaying()) {
		                	currentTimeView.postDelayed(progressUpdater, 1000);
		                }
	            	}
        		}
            }
    };


	/**
	 * Builds "listening to" text from the title with any artist, year and album in brackets, plus
	 * the URL when the item shows it. For example, title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)"; without a title the URL alone is used, and with neither the result is "".
	 */
	private String getNowPlayingText(AudioItem nowPlaying) {
    	String nowPlayingText = "";
		if (nowPlaying != null) {
			String name = nowPlaying.title;
			if (name != null && name.length() > 0) {
				String artist = nowPlaying.artist;
				String year = nowPlaying.year;
				String album = nowPlaying.album;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				if (hasArtist || hasYear || hasAlbum) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += ", " + year;
						}
						if (hasAlbum) {
							name += ", " + album;
						}
					} else {
						if (hasYear) {
							name += year;
							if (hasAlbum) {
								name += ", " + album;
							}
						} else {
							if (hasAlbum) {
								name += album;
							}
						}
					}
					name += ")";
				}
				if (nowPlaying.showsUrl()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += nowPlaying.url;
				}
				nowPlayingText = name;
			} else {
				String url = nowPlaying.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = nowPlaying.url;
				}
			}
		} 

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	
	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
    	return "Radio".toLowerCase() + "_event";
	}
}
