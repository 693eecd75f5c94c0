/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls.
 * Each command goes to AudioService as an intent, and the service's state comes back to the screen
 * through local broadcasts. The playlist is either built directly from resource arrays or loaded
 * and expanded by Radio194488_PlaylistManager; its PLAYLIST_* broadcasts replace the playlist
 * field, pass it to the bound service through syncServicePlaylist and refresh the adapter. onStart
 * binds the service and registers three receivers, and onStop undoes both and saves the playlist,
 * so broadcasts only update the screen between those two calls. Per-track actions come from a
 * context menu whose group id names the action and whose item id carries the playlist position.
 * Track details go through a progress dialog (id 3) whose onPrepareDialog starts a loader, and the
 * loader's listener fills the trackInfo fields and opens the info dialog (id 2).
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

/**
 * The activity is its own click, context-menu and item-click listener. refreshPlaylistAdapter
 * passes this for all three roles when it creates the PlaylistAdapter, so list taps arrive in
 * onItemClick and long presses in onItemContextMenu.
 */
public class Radio194488 extends MivorioActivity
implements View.OnClickListener,
	PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter.ItemClickListener
{
	/**
	 * Holds the refresh menu item only while needRefresh is true at menu creation, and is null
	 * otherwise. When it is null, startRefreshAnimation records the request in progressPending
	 * instead of expanding an action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was requested before the options menu existed.
	 * onCreateOptionsMenu replays it, and it is saved and restored with the instance state so a
	 * recreated activity keeps showing progress.
	 */
	private boolean progressPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
	 * when the playlist came from the expandable path.
	 */
	private boolean needRefresh;
	/**
	 * The last text given to setTrackTitle. It is saved so the title line survives recreation, and
	 * the Stopped and now-playing handlers compare it with the no_track string before blanking the
	 * title.
	 */
	private String statusText;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays. It gates loading
	 * through the playlist manager in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	
	private static boolean enabled = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the "material" theme is in use.
	 */
	private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();
	
	private LocalBroadcastManager broadcastManager;
    
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog's ScrollView. Each new track resets it to 0,
	 * onSaveInstanceState reads it from the live view, and onPrepareDialog scrolls back to it
	 * after layout.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are the text of dialog 2. showTrackInfo, TrackMetadataListener or
	 * TrackInfoErrorRunnable fills them before showDialog(2), and onPrepareDialog hides any
	 * section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is set before showDialog(3), read by
	 * onPrepareDialog to choose a loader, and cleared when a result or failure arrives; it is
	 * saved as a Parcelable so a recreated activity starts the load again.
	 */
	AudioItem pendingTrack;
	/**
	 * The running track-info loader, or null. The progress dialog's cancel listener and onDestroy
	 * call cancel(true) on it, and every result path sets it back to null.
	 */
	Cancelable trackInfoLoader;
	/**
	 * Written by TrackInfoResultListener.onError for error codes -3 and -1 and read by
	 * isNewTrackInfoHtml; a stream URL equal to it skips the stream lookup. It is volatile so a
	 * write on any thread is visible to the main thread.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * -1 means unset; onCreate replaces it with ColorNames.getDefault, and both share paths use
	 * its ColorNames name as the message when no track text is available.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Default colours until applyThemeColor derives them from the toolbar theme or from the
	 * toolbar swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentTint = 0xDFFFFFFF;
	
    /**
     * One Toast is created lazily and reused by showToast, so each new mode message replaces the
     * previous text instead of creating another toast.
     */
    private Toast toast = null;
	/**
	 * True while the track-info dialog should be on screen. OK and cancel clear it, it is saved
	 * across recreation, and onCreate starts the playlist load with a max age of 0 when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind in flight, so
	 * onStart does not bind twice and onStop unbinds even before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries in onItemContextMenu and the matching cases
	 * in onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Rotation of the default display when the activity was created; it stays -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Remember which sound type and playlist position to set while a permission prompt or the
	 * write-settings screen is open. -1 in either means nothing pending; both are saved in
	 * instance state and reset after each outcome.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;
	/**
	 * The REQUEST_ values double as context-menu group ids and as runtime-permission request
	 * codes, which lets onRequestPermissionsResult map a result back to the sound type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * A CacheSyncTask in progress; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask backgroundTask;
	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh start only. Either it or
	 * autoPlayPending is consumed once, by whichever of onServiceConnected or
	 * refreshPlaylistAdapter first finds both a playlist and a bound service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * The playlist shown by the adapter. PlaylistManager broadcasts replace it, and
	 * onServiceConnected swaps in the service's own instance when both are the same list.
	 */
	private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the activity; dialog work from loader callbacks goes through it.
	 */
	private final Handler mainHandler = new Handler();
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheListeners metadataTask;
	/**
	 * Each run shows or hides the elapsed-time view and flips blinkVisible, giving a blink while
	 * paused. Handlers that stop it set the view back to VISIBLE, so it is never left hidden.
	 */
	private PeriodicRunner blinker = new PeriodicRunner(new Runnable()
		{
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	
	/**
	 * Supplies the repeat mode for playlists built by the expander in onCreate and reloadPlaylist.
	 */
	private static Playlist.RepeatMode RepeatMode_OFF() { return Playlist.RepeatMode.OFF; }
	
	/**
	 * Example: title "Song", album "A", artist "B", year empty and a URL gives "Song (A, B) url",
	 * which is then placed in the listening_to string. A track without a title uses its URL alone;
	 * a null item, or one with neither title nor URL, yields an empty string.
	 */
	private String formatTrackTitle(AudioItem item)
	{
		String title = "";
		
		if (item != null)
		{
			final String trackTitle = item.title;
		
			// A missing or empty title drops to the URL branch, where a track with title null and
			// URL "u" gives "u" before wrapping.
			if (trackTitle != null && trackTitle.length() > 0)
			{
				title = trackTitle;
				
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum  = album != null  && album.length()  > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear   = year != null   && year.length()   > 0;
				
				// Parts are joined with ", " in album, artist, year order, skipping empties; for
				// example album empty, artist "B" and year "1999" give "Song (B, 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					
					if (hasAlbum)
					{
						title += album;
						
						if (hasArtist)
							title += ", " + artist;
						
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					
					title += ")";
				}
				
				// The URL is added after the bracket only when the item says it shows its URL,
				// separated by one space.
				if (item.showsUrl())
				{
					if (title.length() > 0)
						title += " ";
					
					title += item.url;
				}
			}
			else // Use URL for the title
			{
				final String url = item.url;
				
				if (url != null && url.length() > 0)
				{
					title = item.url;
				}
			}
		}
		
		// Only a non-empty result is placed in the listening_to string, so callers can test the
		// length for zero and use their own fallback.
		if (title.length() > 0)
			title = getString(R.string.listening_to, title);
		
		return title;
	}
	
	/**
	 * Needs WRITE_EXTERNAL_STORAGE before setAsSound runs. With the permission granted it sets the
	 * sound at once and clears the pending pair; otherwise it asks for it, using the sound type as
	 * the request code so onRequestPermissionsResult knows which RingtoneManager type to apply.
	 */
	private void setSoundWithPermission(int type, int position)
	{
		pendingRequestType = type;
		pendingRequestValue = position;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the user first sees a confirm dialog,
			// and only OK goes on to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE: // OK
								ActivityCompat.requestPermissions(
									Radio194488.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType
								);
								break;
								
							// Any unexpected button falls through to the cancel handling and
							// clears the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE: // Cancel
							case DialogInterface.BUTTON_NEUTRAL: // Nothing
								pendingRequestType = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestValue = -1;
					}
				});
			}
			else
			{
				// No rationale needed: ask straight away, and the pending pair stays set until
				// onRequestPermissionsResult uses and clears it.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Maps the menu request type to a RingtoneManager type; an unknown type sets nothing
			// but still clears the pending pair.
			switch (type)
			{
				case REQUEST_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case REQUEST_NOTIFICATION_SOUND:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case REQUEST_ALARM_SOUND:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestType = -1;
			pendingRequestValue = -1;
		}
	}
	
	/**
	 * Asks Radio194488_PlaylistManager to load the saved playlist file. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
	 * from resources instead. onCreate passes 0 while track info is on screen and 86,400,000 ms,
	 * one day, otherwise.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		final Intent putItemsIntent = new Intent("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.action.LOAD", null, this, Radio194488_PlaylistManager.class);
		
		putItemsIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194488_playlist.json");
		putItemsIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(putItemsIntent);
	}
	
	/**
	 * Runs as a TrackInfoResultListener result or directly with the empty sentinel. It clears the
	 * loader and pending track at once, then posts the UI work to the main handler, which removes
	 * the progress dialog, fills the fields and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoLoader = null;
		pendingTrack = null;
		
		if (mainHandler != null)
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					
					// StreamMetadata.empty() is a shared sentinel compared by identity. Both null
					// and the sentinel mean no stream data, which leaves the listener section
					// empty.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						final String newline = System.getProperty("line.separator");
						
						// A non-empty song title is added below the item title after two line
						// separators; item "Station" with song "Tune" gives "Station", a blank
						// line, then "Tune".
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						
						// Five lines: online or offline chosen by a non-zero status, current and
						// unique listeners, peak, maximum and bitrate, each from its own string
						// resource.
						trackInfoShoutcast =
							getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// A stream has no artist, album or year here, so those sections are blanked
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					showDialog(2);
					
					// The diagnostic label records whether the item's URL differs from the last
					// error reason stored by the stream listener.
					final boolean htmlValid = isNewTrackInfoHtml(item.url);
					
					Analytics.trackDiagnostic("Radio", "Show Track Info", htmlValid ? "Valid 7.html" : "Invalid 7.html");
				}
			});
	}
	
	/**
	 * OK and Cancel share one listener that tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener, so every exit is handled.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}
	
    /**
     * The play and pause buttons swap visibility, so exactly one shows when both are found. Pause
     * shows only when playing and the service's playlist is this activity's; for any other list
     * the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
    	final boolean isPlayingCurrentList = isPlaying && isPlaybackActiveForPlaylist();
    	
    	if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
        {
        	if (isPlayingCurrentList)
        		playButton.setVisibility(View.GONE);
        	else
        		playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
        	if (isPlayingCurrentList)
        		pauseButton.setVisibility(View.VISIBLE);
        	else
        		pauseButton.setVisibility(View.GONE);
        }
    }
	
	/**
	 * False for a null URL or one equal to the stored error reason, so onPrepareDialog shows the
	 * dialog without stream data rather than retrying the lookup.
	 */
	private boolean isNewTrackInfoHtml(String url)
	{
		return url != null && !url.equals(lastBadTrackInfoHtml);
	}
	
	/**
	 * Opens the system write-settings screen for this package with request code 50 after the user
	 * confirms. onActivityResult checks canWriteSettings again and resumes through
	 * setSoundWithPermission with the remembered type and position.
	 */
	private void requestWriteSettingsThenSet(int type, int position)
	{
		pendingRequestType = type;
		pendingRequestValue = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE: // OK
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
							
							startActivityForResult(intent, 50);
							break;
							
						default:
						case DialogInterface.BUTTON_NEGATIVE: // Cancel
						case DialogInterface.BUTTON_NEUTRAL: // Nothing
							pendingRequestType = -1;
							pendingRequestValue = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingRequestValue = -1;
				}
			});
	}
	
	/**
	 * Null or empty messages are ignored, so callers may pass null to change a mode silently.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
	        if (toast != null)
	        {
	            toast.setText(msg);
	            toast.show();
	        }
		}
	}
	
	/**
	 * With -1 the text colour comes from the toolbar_theme attribute's themed context; if that
	 * attribute resolves to 0 the previous textColor stays. Any other value is used as given.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			final int theme = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app151528.R.attr.toolbar_theme);

			if (theme != 0)
			{
        		textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
        	}
		}
		else
		{
			textColor = color;
		}
		
		// accentTint starts as the text colour and is replaced by the theme's active colour when a
		// toolbar theme exists.
		accentTint = textColor;
		
		final int theme = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app151528.R.attr.toolbar_theme);
        
		if (theme != 0)
		{
			accentTint = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, theme), textColor);
		}
    	
        // The play, pause and stop icons are tinted with SRC_IN, so only their shape is kept and
        // all three take textColor.
        final ImageView playView = (ImageView) findViewById(R.id.play);
    
        if (playView != null)
        	playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
    
        if (pauseView != null)
        	pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        
        final TextView titleView = (TextView) findViewById(com.mivorio.dev130378.app151528.R.id.track_title);
        
        if (titleView != null)
        	titleView.setTextColor(textColor);
        
        final TextView timeView = (TextView) findViewById(com.mivorio.dev130378.app151528.R.id.time_current);
        
        if (timeView != null)
        	timeView.setTextColor(textColor);
        
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        
        if (stopView != null)
        	stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
	
	@Override
	protected boolean isParentReachable()
	{
		// Up navigation to a parent is offered only under the "material" theme.
		return activityHelper.hasTheme(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activities are named by the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 50, from the write-settings screen, is handled here; everything still
		// goes on to the superclass.
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					// Both pending values must be set; this resumes the flow through the
					// storage-permission step, which sets the sound.
					if (pendingRequestType != -1 && pendingRequestValue != -1)
						setSoundWithPermission(pendingRequestType, pendingRequestValue);
				}
				else
				{
					// Write access was not granted, so the remembered request is dropped.
					pendingRequestType = -1;
					pendingRequestValue = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					// The service is given this playlist before the play intent so it plays this
					// list, starting at the current index, or at 0 when there is no playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						
						final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						
						playIntent.putExtra(
							"com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0
						);
						
						playIntent.putExtra(
							"com.mivorio.dev130378.app151528.extra.PLAYER_TYPE",
							3
						);
						
						startService(playIntent);
						
						getEventName();
						getActivityTitleForAnalytics();
						// Every play path in this activity logs the same category, action and
						// label.
						Analytics.trackEvent("Radio", "Play", "Radio194488");
					}
					break;
					
				case R.id.pause:
					if (audioService != null)
					{
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						
						startService(pauseIntent);
					}
					break;
					
				case R.id.stop:
					if (audioService != null)
					{
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						
						startService(stopIntent);
					}
					break;
					
				case R.id.prev:
					// If the service is playing this playlist it moves the track; otherwise only
					// the local index moves and the adapter redraws so the highlight follows.
					if (isPlaybackActiveForPlaylist())
					{
						final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					
						startService(previousIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
					
				case R.id.next:
					if (isPlaybackActiveForPlaylist())
					{
						final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
					
				case com.mivorio.dev130378.app151528.R.id.indicator_shuffle:
					// The mode read from preferences decides the toggle: SEQUENTIAL turns shuffle
					// on, and any other mode turns it off, each with a toast.
					if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev130378.app151528.R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev130378.app151528.R.string.audio_shuffle_is_off));
					}
					break;
					
				case com.mivorio.dev130378.app151528.R.id.indicator_repeat:
				{
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
					// or mode counts as OFF.
					Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					
					switch (mode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev130378.app151528.R.string.repeating_current_song));
							break;
							
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev130378.app151528.R.string.repeating_all_songs));
							break;
							
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev130378.app151528.R.string.repeat_is_off));
							break;
					}
					
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onItemContextMenu adds entries as (group, position), so the item id is the playlist
		// position and the group id the action.
		final int position = item.getItemId();
		
		if (position == -1)
			return super.onContextItemSelected(item);
		
		final int groupId = item.getGroupId();
		
		// Both branches do the same thing: keep the item and show the progress dialog, and
		// onPrepareDialog then chooses the loader by the item's type.
		if (groupId == 6) // Track info
		{
			if (playlist != null)
			{
				final AudioItem item2 = playlist.getItem(position);
			
				if (item2 != null)
				{
					if (item2.type.isLiveStream())
					{
						pendingTrack = item2;
						showDialog(3);
					}
					else
					{
						pendingTrack = item2;
						showDialog(3);
					}
				}
			}
			
			return true;
		}
		
		switch (groupId)
		{
			// Each sound type first needs write-settings access, then storage permission; either
			// step may open UI and finish later through the pending pair.
			case REQUEST_RINGTONE:
				if (canSetRingtone)
				{
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_RINGTONE, position);
					else
						requestWriteSettingsThenSet(REQUEST_RINGTONE, position);
				}
				break;
                
			case REQUEST_NOTIFICATION_SOUND:
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsThenSet(REQUEST_NOTIFICATION_SOUND, position);
				}
				break;
				
            case REQUEST_ALARM_SOUND:
                if (canSetAlarmSound)
                {
                	if (canWriteSettings())
                		setSoundWithPermission(REQUEST_ALARM_SOUND, position);
                	else
						requestWriteSettingsThenSet(REQUEST_ALARM_SOUND, position);
                }
                break;
                
            // The share text comes from formatTrackTitle; an item with no title or URL falls back
            // to the accent colour's name inside listening_to.
            case 4: // Share
            	if (canShare)
            	{
                    Intent shareIntent = null;
                    
                	if (playlist != null)
                	{
                		final AudioItem item2 = playlist.getItem(position);
                		
                		if (item2 != null)
                		{
                			String message = formatTrackTitle(item2);
            		
                			if (message.length() == 0)
                				message = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                			
                			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                			shareIntent.setType("text/plain");
            				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
                	
                	if (shareIntent != null)
                	{
                		startActivity(shareIntent);
                	}
            	}
                break;

			// Download and play: the play intent is wrapped in a PendingIntent and handed to the
			// cache service, to be fired when the download completes. A second PendingIntent for a
			// playlist load goes inside it. Separate RequestCodes values keep the two
			// PendingIntents from matching each other.
			case 11: // Download and play
				if (playlist != null)
				{
					final AudioItem item2 = playlist.getItem(position);
					
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						final int requestCode = RequestCodes.next();
						final Playlist playlist2 = playlist;
                		final String trackTitle = item2.title;
						final Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
						
                		playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
                		playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                		
						if (playlist2 != null)
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist2.id);
						
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio194488_PlaylistManager.getActionPrefix());
						
						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", trackTitle);
                		
                		final Intent putItemsIntent = Radio194488_PlaylistManager.createLoadIntent(this, "Radio194488_playlist.json");
                		final PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), putItemsIntent, 0);
                		
                		playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                		
                		final PendingIntent intent2 = PendingIntent.getService(this, requestCode, playIntent, 0);
						
                		if (intent2 != null)
                		{
							// A bound cache service is called directly; otherwise the same request
							// goes as a DOWNLOAD intent with the autoplay flag and intent as
							// extras.
							if (audioCacheService != null)
								audioCacheService.startDownload(item2.url, false, true, intent2);
							else
							{
								final Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
								downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", intent2);
								
								startService(downloadIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio194488");
                		}
                		else
                			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                	}
				}
				break;

			// Same checks as download-and-play, with autoplay off and no play intent.
			case 12: // Download
				if (playlist != null)
				{
					final AudioItem item2 = playlist.getItem(position);

					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.download(item2.url);
						else
						{
							final Intent downloadIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
							downloadIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
							
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13: // Cancel download
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem item2 = playlist.getItem(position);
				
					if (item2 != null)
						audioCacheService.cancelDownload(item2.url);
				}
				break;

			// Both groups simply play the track at this position.
			case 14: // Play
			case 15: // Download and play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio194488");
				break;

			case 16: // Pause
				// Pause and stop act only when the service is playing this playlist and the
				// position is its current track, and they turn the service's autoplay off.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					
					startService(pauseIntent);
				}
				break;
				
			case 17: // Stop
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(stopIntent);
				}
				break;
		
			// For the current track the service position resets too; for any track the cached
			// progress for its URI is set to 0 when the cache service is bound. The list redraws
			// only if something changed.
			case 18: // Reset progress
				if (audioService != null && playlist != null)
				{
					boolean mustRefreshView = false;
					
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						
						mustRefreshView = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						mustRefreshView = true;
					}
					
					if (mustRefreshView)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							
							return true;
						}
					}
				}
				break;
		
			// Removes the item's cached file, directly through the bound service or else by a
			// DELETE intent.
			case 19: // Delete from the cache
				if (playlist != null)
				{
					final AudioItem item2 = playlist.getItem(position);
					
					if (item2 != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCache(item2.url);
						else
						{
							final Intent deleteIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							
							deleteIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
							startService(deleteIntent);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(com.mivorio.dev130378.app151528.R.string.Radio194488_activity_title);
		
		// The controls stub is inflated with radio_controls; an inflated id of -1 (View.NO_ID)
		// lets the inflated layout keep its own id.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			
			final View stubView = stub.inflate();

            if (stubView == null)
            {
            	stub.setVisibility(View.GONE);
            }
		}

		// Buttons are looked up only if not already cached, then wired to onClick.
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
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		
		recyclerView.setLayoutManager(layoutManager);
		
		// The default accent colour is fetched only while the field still holds -1.
		if (accentColor == -1)
			accentColor = ColorNames.getDefault(this);
		
		boolean pendingTrackInfo = false;
        
        // Restores what onSaveInstanceState wrote. A restored pending track means a track-info
        // load was under way; it affects the max age chosen below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            
            // Restores the title line without asking the service.
            if (statusText != null)
            	setTrackTitle(statusText);
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingRequestValue = savedInstanceState.getInt("PendingRequestValue", -1);
        }
		
		final Intent intent = getIntent();
		
		// The autoplay extra is read only on a fresh start, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is idle: an expandable playlist is loaded from its file and arrives by
		// broadcast, while any other playlist is built here from the resource arrays and shown at
		// once.
		if (!Radio194488_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app151528.R.array.Radio194488_track_types, com.mivorio.dev130378.app151528.R.array.Radio194488_track_files);
			
			if (playlistExpandable)
			{
				needRefresh = true;
				// Track info showing or pending selects a max age of 0; otherwise 86,400,000 ms
				// (one day).
				startPlaylistLoad((showingTrackInfo || pendingTrackInfo) ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.folder = "Radio194488/radio_playlist_151528_130378_194488";
				expander = expander.withResources(
					this,
					com.mivorio.dev130378.app151528.R.array.Radio194488_track_files,
					com.mivorio.dev130378.app151528.R.array.Radio194488_track_titles,
					com.mivorio.dev130378.app151528.R.array.Radio194488_track_descriptions,
					com.mivorio.dev130378.app151528.R.array.Radio194488_track_types
				);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = RepeatMode_OFF();
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is busy, so its result will arrive through the receiver registered in
			// onStart. On a fresh start the flags are worked out here, and a running expansion
			// shows the refresh animation.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app151528.R.array.Radio194488_track_types, com.mivorio.dev130378.app151528.R.array.Radio194488_track_files);
				needRefresh = playlistExpandable;
			}
			
			if (Radio194488_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

        // Use STREAM_MUSIC as the default audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        
        AdHelper.loadAd(this, adLayout);
        
		// Records the rotation at creation; it stays -1 if no display is returned.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 makes applyThemeColor take colours from the toolbar theme until a swatch arrives.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 inflates its view once per creation and keeps it in trackInfoView, where
			// onPrepareDialog fills it and onSaveInstanceState reads its scroll; OK or cancel
			// clear showingTrackInfo.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
            
			// Dialog 3 is an indeterminate progress dialog. Cancelling it stops the loader and
			// removes the dialog, but only while a loader exists.
			case 3:
				// Track info progress dialog
				final ProgressDialog progressDialog = new ProgressDialog(this);
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoLoader != null)
							{
								trackInfoLoader.cancel(true);
								trackInfoLoader = null;
								pendingTrack = null;
								
								// Removing the dialog makes the next showDialog(3) create a fresh
								// one.
								removeDialog(3);
							}
						}
					});
				
				return progressDialog;
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// With sharing on, the share item always shows as an action with its icon; otherwise it is
		// removed.
		if (showShareAction)
		{
			final MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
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
		
		// The refresh item is kept only when a refresh is possible, and a progress request made
		// before the menu existed is replayed now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        
        AdHelper.loadAd(this, adLayout);
	}
	
	@Override
	protected void onDestroy()
	{
		// An unfinished track-info load is cancelled so its listener does not touch this finishing
		// activity.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		
		pendingTrack = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; valid ones play and are logged like a play button press.
		if (position < 0)
			return;
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio194488");
	}
	
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position)
	{
		// Entries are added only for a valid index. Each uses the action as its group and the
		// position as its id, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem selectedItem = playlist.getItem(position);
			
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (canSetRingtone && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			
			if (canSetNotificationSound)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			
			if (canSetAlarmSound)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (canShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that leave handled false, including both shuffle items, are passed on to the
		// superclass.
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
				
			case R.id.refresh:
				// The scroll position is saved first, then the playlist is expanded again from
				// resources with the refresh animation running.
				savePlaybackState();
				reloadPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio194488");
				Analytics.trackDiagnostic("Radio", "Refresh", null);
				handled = true;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			
			case R.id.share:
			{
                Intent sendIntent = null;
				String title = "";
	            
				// The service's now-playing text is used unless it is empty or equals the no_track
				// string; a URL is added when the current item shows it. Without a track the
				// playlist's current item goes through formatTrackTitle instead.
				if (audioService != null && audioService.hasTrack())
				{
					title = audioService.getNowPlayingText();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, title);
					else
						title = "";
					
					final AudioItem item2 = audioService.getCurrentItem();
					
					if (item2 != null && item2.showsUrl())
					{
						if (title.length() > 0)
							title += " ";
						
						title += item2.url;
					}
				}
				else if (playlist != null)
				{
					final int index = playlist.getCurrentIndex();
					
					if (index != -1)
					{
						title = formatTrackTitle(playlist.getCurrentItem());
					}
				}
				
				// An empty title falls back to the accent colour name, so the share text is never
				// empty.
				if (title.length() == 0)
					title = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
				
				sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			
			case R.id.stop:
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(stopIntent);
				}
				
				handled = true;
				break;
				
			default:
				handled = false;
				break;
        }
		
		if (!handled)
		{
	        if (super.onOptionsItemSelected(item))
	        {
	            return true;
	        }
	        else
	        {
	            return false;
	        }
		}
		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and player state are saved each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainedInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
			{
                // Each section follows the same rule: non-empty text shows its heading, divider
                // and text, and empty or null text hides all three.
                if (showingTrackInfo && trackInfoView != null)
				{
                	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                	
                	// An empty title shows the track_has_no_title string instead.
                	if (textView != null)
                		textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                	
                	final View heading = trackInfoView.findViewById(R.id.artist_heading);
                	final View line = trackInfoView.findViewById(R.id.artist_line);
                	textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                	
                	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                	{
                		if (heading != null) heading.setVisibility(View.VISIBLE);
                		if (line != null) line.setVisibility(View.VISIBLE);
                		
                    	if (textView != null)
                    	{
                    		textView.setText(trackInfoArtist);
                			textView.setVisibility(View.VISIBLE);
                    	}
                	}
                	else
                	{
                		if (heading != null) heading.setVisibility(View.GONE);
                		if (line != null) line.setVisibility(View.GONE);
                		
                    	if (textView != null)
                			textView.setVisibility(View.GONE);
                	}
                	
                	final View heading2 = trackInfoView.findViewById(R.id.album_heading);
                	final View line2 = trackInfoView.findViewById(R.id.album_line);
                	textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                	
                	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                	{
                		if (heading2 != null) heading2.setVisibility(View.VISIBLE);
                		if (line2 != null) line2.setVisibility(View.VISIBLE);
                		
                    	if (textView != null)
                    	{
                    		textView.setText(trackInfoAlbum);
                			textView.setVisibility(View.VISIBLE);
                    	}
                	}
                	else
                	{
                		if (heading2 != null) heading2.setVisibility(View.GONE);
                		if (line2 != null) line2.setVisibility(View.GONE);
                		
                    	if (textView != null)
                    		textView.setVisibility(View.GONE);
                	}
                	
                	final View heading3 = trackInfoView.findViewById(R.id.year_heading);
                	final View line3 = trackInfoView.findViewById(R.id.year_line);
                	textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                	
                	if (trackInfoYear != null && trackInfoYear.length() > 0)
                	{
                		if (heading3 != null) heading3.setVisibility(View.VISIBLE);
                		if (line3 != null) line3.setVisibility(View.VISIBLE);
                		
                    	if (textView != null)
                    	{
                    		textView.setText(trackInfoYear);
                			textView.setVisibility(View.VISIBLE);
                    	}
                	}
                	else
                	{
                		if (heading3 != null) heading3.setVisibility(View.GONE);
                		if (line3 != null) line3.setVisibility(View.GONE);
                		
                    	if (textView != null)
                    		textView.setVisibility(View.GONE);
                	}
                	
                	final View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                	final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                	textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                	
                	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                	{
                		if (heading4 != null) heading4.setVisibility(View.VISIBLE);
                		if (line4 != null) line4.setVisibility(View.VISIBLE);
                		
                    	if (textView != null)
                    	{
                    		textView.setText(trackInfoShoutcast);
                			textView.setVisibility(View.VISIBLE);
                    	}
                	}
                	else
                	{
                		if (heading4 != null) heading4.setVisibility(View.GONE);
                		if (line4 != null) line4.setVisibility(View.GONE);
                		
                    	if (textView != null)
                    		textView.setVisibility(View.GONE);
                	}
                	
                	final View heading5 = trackInfoView.findViewById(R.id.description_heading);
                	final View line5 = trackInfoView.findViewById(R.id.description_line);
                	textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                	
                	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                	{
                		if (heading5 != null) heading5.setVisibility(View.VISIBLE);
                		if (line5 != null) line5.setVisibility(View.VISIBLE);
                		
                    	if (textView != null)
                    	{
                    		textView.setText(trackInfoDescription);
                			textView.setVisibility(View.VISIBLE);

                			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                			
                			if (scrollView != null)
                			{
                				// Restore the scroll position once the view has been laid out
                				scrollView.post(new Runnable()
                					{
                						public void run()
                						{
						                    scrollView.scrollTo(0, trackInfoScrollY);
						                }
                					});
                			}
                    	}
                	}
                	else
                	{
                		if (heading5 != null) heading5.setVisibility(View.GONE);
                		if (line5 != null) line5.setVisibility(View.GONE);
                		
                    	if (textView != null)
                    		textView.setVisibility(View.GONE);
                	}
                }
                
				break;
			}
			
			case 3:
			{
				// Track info progress dialog
				final AudioItem track = pendingTrack;
				
				if (track != null)
				{
					// Live streams use StreamInfoTask unless their URL matches the last error
					// reason, in which case the dialog opens at once without stream data.
					if (track.type.isLiveStream())
					{
						if (isNewTrackInfoHtml(track.url))
						{
							pendingTrack = track;
							
							final StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoResultListener(this, track));
							
							trackInfoLoader = streamTask;
							streamTask.execute(new String[] { track.url });
						}
						else
							showTrackInfo(track, StreamMetadata.empty());
						
						break;
					}
					
					pendingTrack = track;
					
					// Null metadata leaves artist, album and year blank, so the dialog always opens
					// with at least the title and description.
					final MetadataListener listener = new TrackMetadataListener(this, track);
					
					if (track.isAsset())
					{
						final MetadataLoader loader = new MetadataLoader(listener);
						
						trackInfoLoader = loader;
						
						try
						{
							String url = track.url;
							final String directory = playlist != null ? playlist.folder : null;
							
							// An asset path is prefixed with the playlist folder; a folder "F" and
							// url "a.mp3" become "F/a.mp3", and an empty folder leaves the url as
							// is.
							if (directory != null && !"".equals(directory))
								url = directory + "/" + url;
							
							// openFd throws for assets stored compressed in the APK; the catch
							// below then opens the dialog with the item's own fields.
							loader.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							trackInfoLoader = null;
							pendingTrack = null;
							
							if (mainHandler != null)
								mainHandler.post(new TrackInfoErrorRunnable(this, track));
						}
						
						break;
					}
					
					// Items that are neither live streams nor assets are read remotely by
					// RemoteInfoTask with the same listener.
					final RemoteInfoTask remoteLoader = new RemoteInfoTask(listener);
					
					trackInfoLoader = remoteLoader;
					remoteLoader.execute(new String[] { track.url });
				}
				else
				{
					// With no pending track there is nothing to load, so the progress dialog is
					// removed on the next loop pass and a toast says so.
					if (mainHandler != null)
						mainHandler.post(new TrackInfoToastRunnable(this));
					
					Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				
				break;
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type given to requestPermissions. A first result of
		// granted sets that sound at the stored position; an empty grantResults array sets
		// nothing.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending pair is cleared for every request code, granted or not.
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react. EXPANDED triggers a fresh expansion, SAVED triggers a
		// load with a one-day max age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();
			
			final PlaylistStatus loadStatus = Radio194488_PlaylistManager.readStatus(this);
			
			if (loadStatus == PlaylistStatus.EXPANDED)
			{
				reloadPlaylist();
			}
			else if (loadStatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears it.
		retainedInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
        // Only a real pending track is stored; getParcelable returns null for a missing key, so
        // onCreate sees no pending load.
        if (pendingTrack != null)
        	outState.putParcelable("GettingTrackInfo", pendingTrack);
        
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
        	final View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	
        	if (scrollView != null)
        	{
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
    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    	outState.putInt("PendingRequestType", pendingRequestType);
    	outState.putInt("PendingRequestValue", pendingRequestValue);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Get the current player type preference
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to AudioService if we have not already done so
		if (!serviceBound && !serviceBinding)
		{
			// The flag is set before binding so a second onStart before the connection arrives
			// does not bind again.
			serviceBinding = true;
			
			final Intent startIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
			
			startIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			// The START intent carries player type 3; BIND_AUTO_CREATE creates the service if it
			// is not running.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered with LocalBroadcastManager only when its field is null, and
		// onStop unregisters it and nulls the field, keeping registration one-to-one.
		if (audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
        // Does nothing until audioService is set and playing this playlist; onServiceConnected
        // calls it again.
        updatePlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Radio194488_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (backgroundTask != null)
		{
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		
		// Unbinding also covers a bind still in flight, and both flags reset so onStart binds
		// again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		
		// Dropping the cached title view makes the next updatePlaybackUi set the title again.
		trackTitleView = null;
		seekBar = null;
		
		// The blinker is stopped and the time view left visible, so it does not stay hidden
		// mid-blink.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A swatch colour of -1 leaves the controls' background alone; the text colour is passed
		// on, where -1 again means derive it from the theme.
		if (color != -1)
		{
			toolbarColor = color;
			
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColor(textColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.mivorio.dev130378.app151528.R.string.Radio194488_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	/**
	 * Expands the playlist from resource arrays in Radio194488_PlaylistManager. A playlist
	 * carrying only folder, modes and id is set as the manager's current one, while the array ids
	 * go in the intent; SAVE_AFTER_EXPANDING asks the manager to write the result, which comes
	 * back as PLAYLIST_EXPANDED.
	 */
	private void reloadPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194488_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.folder = "Radio194488/radio_playlist_151528_130378_194488";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = RepeatMode_OFF();
		expander.id = getClass().getName();
		Radio194488_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev130378.app151528.R.array.Radio194488_track_files);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev130378.app151528.R.array.Radio194488_track_titles);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev130378.app151528.R.array.Radio194488_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev130378.app151528.R.array.Radio194488_track_types);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194488_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; afterwards only its playlist is swapped, which keeps
			// the RecyclerView's adapter instance.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194488));
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				// Scrolls to the list position saved by savePlaybackState, or to 0 if none was
				// stored.
				final int listIndex = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			
			// Autoplay/continue play
			if (playlist != null && audioService != null)
			{
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so it does not interrupt this list. The request is consumed either way.
				if (autoPlayTrack >= 0)
				{
					final boolean matched = playlist.isSameAs(audioService.getPlaylist());
					
					if (audioService.isStopped() || (audioService.isPaused() && !matched))
						playTrack(autoPlayTrack);
					
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					final boolean matched = playlist.isSameAs(audioService.getPlaylist());
					
					if (audioService.isStopped() || (audioService.isPaused() && !matched))
						playTrack(0);

					autoPlayPending = false;
				}
			}
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// A named preferences file for the shuffle and repeat modes, separate from the activity's
		// getPreferences file that holds the list position.
		return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode is applied to this playlist and to the service's playlist, then stored by name
		// under PLAYLIST_MODE with a synchronous commit.
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		
		final SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service takes the mode through setRepeatMode, the local playlist by assignment; the
		// name is stored under REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		final SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private Playlist.ShuffleMode currentShuffleMode()
	{
		final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// A stored name wins; Enum.valueOf throws IllegalArgumentException for a name that is not
		// a ShuffleMode. Without one the order is playlist, then service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved, or 0 when none is fully visible (NO_POSITION).
			int currentList = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (currentList == RecyclerView.NO_POSITION)
				currentList = 0;
			
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", currentList);
					
					if (playlist != null)
					{
						// Player state and current index are stored only when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlaybackActiveForPlaylist()
	{
		// True only when the service is bound and holds the same list as this activity; most UI
		// updates and broadcasts depend on it.
		return
			audioService != null &&
			playlist != null &&
	    	playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isCachedFileAvailable(String fileName)
	{
		// Needs the bound cache service and a non-empty name; the file is then checked on disk at
		// the service's cache path.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	// Hands the loaded playlist to the service, keeping its current track where the service's playlist is the same one
	private void syncServicePlaylist(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				// If the service already holds this very playlist object, index matching is
				// skipped. A different object is used only when it is the same list as the loaded
				// one; otherwise the method returns and the service keeps its playlist.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSameAs(loaded))
						return;
					
					int index = servicePlaylist.getCurrentIndex();
					
					// The service's index is kept only if it still points at the service's current
					// item; otherwise the item is looked up in the loaded list by identity, then
					// by URL. Example: current item at index 2 in the old list but 5 in the loaded
					// one gives 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem current = audioService.getCurrentItem();
						
						if (current != null)
						{
							index = loaded.indexOf(current);
							
							if (index == -1)
								index = loaded.indexOfUrl(current.url);
						}
						else
						{
							index = -1;
						}
					}
					
					// An index that is not found (-1) or out of range leaves the loaded list's own
					// current index unchanged.
					if (loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}
				
				loaded.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}
	
	private boolean canWriteSettings()
	{
		// From Android M onward write-settings needs the user's grant; earlier versions report
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		
		return true;
	}
	
	private boolean hasTelephony()
	{
		final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// without.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void startRefreshAnimation()
	{
		// With no menu item yet, the request is recorded and onCreateOptionsMenu starts the
		// animation later.
		if (refreshMenuItem != null)
		{
  			MenuItemCompat.expandActionView(refreshMenuItem);
  			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
  			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressPending = false;
	}
	
	private void updatePlaybackUi()
	{
		// Only acts while the service plays this playlist. The title is set only when
		// trackTitleView is null, which onStop and playTrack arrange.
		if (audioService != null && isPlaybackActiveForPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				
				final int position = audioService.getPosition();
				
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Any earlier post is removed before scheduling, so only one progress loop
					// runs at a time.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void savePlaylist()
	{
		final Intent saveIntent = new Intent("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.action.SAVE", null, this, Radio194488_PlaylistManager.class);
		
		saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio194488_playlist.json");
		// The manager takes the playlist from its static current-playlist slot, so it is set
		// before the SAVE intent is sent.
		Radio194488_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	private String getSoundTypeName(int type)
	{
		final int resId;
		
		// Maps a RingtoneManager type to its display string; other values throw
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = com.mivorio.dev130378.app151528.R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = com.mivorio.dev130378.app151528.R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				resId = com.mivorio.dev130378.app151528.R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}
	
	private void setTimeText(String text)
	{
		// The time view is looked up once and cached; it stays null if the layout lacks it.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(com.mivorio.dev130378.app151528.R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTrackTitle(String text)
	{
		// statusText is kept even when the view is missing, so it can still be saved and restored.
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(com.mivorio.dev130378.app151528.R.id.track_title);
        
        if (trackTitleView != null)
        	trackTitleView.setText(text);
	}
	
	private void playTrack(int position)
	{
		// The index moves even if the service is unbound, but playback needs both an adapter item
		// and a bound service.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			playIntent.putExtra(
				"com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
			
			startService(playIntent);
			// Clearing the cached title view lets updatePlaybackUi write the new track's title.
			trackTitleView = null;
			
			// Rebind
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}
	
	private void setAsSound(int position, int type)
	{
        // Checks run in order: external storage mounted, playlist present, valid item, not a live
        // stream, and telephony for ringtones only. Each failure shows its own toast, and success
        // hands item, folder and type to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	if (playlist != null)
        	{
        		final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        		
        		if (item != null)
        		{
        			if (!item.type.isLiveStream())
        			{
	    				if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
	    				{
	    	                final Intent intent = new Intent(this, SetRingtoneService.class);
	    	                
	    	                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
	    	                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    	                intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
	    	                startService(intent);
	    				}
	    				else
	    				{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    				}
        			}
        			else
        			{
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        			}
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
        else
        {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Runs on an AsyncTask background thread and reconciles each playlist item's cache entry with
	 * the files on disk and the service's playback state. It returns a Boolean saying whether the
	 * list changed, and onPostExecute redraws the adapter on the main thread. owner is used
	 * without a null check, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio194488 owner;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateAdapter = false;
			
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// A cached file counts as available only when NetworkState.isCacheAvailable() is
				// true and the file exists.
				final boolean onWifi = NetworkState.isCacheAvailable();
				final boolean hasInternet = NetworkState.isDownloadAllowed();
				
				if (owner.audioService != null)
				{
					final boolean playingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When this list is not the service's, the track is compared with
					// AudioItem.empty(), so items are matched against that empty item rather than
					// a live track.
					final AudioItem currentTrack = playingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = owner.playlist.size();
					
					// The loop checks isCancelled each pass, so onStop's cancel(true) ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem track1 = owner.playlist.getItem(i);
						
						if (track1 != null)
						{
							final String uri1 = track1.url;
							final boolean matchesCurrentTrack = track1.isSameAs(currentTrack);
							
							if (owner.audioCacheService.hasCacheEntry(uri1))
							{
								final CacheItem cache = owner.audioCacheService.getCacheItem(uri1);
								
								// An entry marked cached whose file is unavailable loses its
								// cached flag.
								if (cache.cached)
								{
									final boolean isFileAvailable = onWifi && owner.isCachedFileAvailable(cache.fileName);
									
									if (!isFileAvailable)
									{
										owner.audioCacheService.setItemFlag(uri1, false);
										updateAdapter = true;
									}
								}
								else if (cache.state == CacheItem.CacheState.DOWNLOADED)
								{
									final boolean isFileAvailable = onWifi && owner.isCachedFileAvailable(cache.fileName);
									
									if (isFileAvailable)
									{
										owner.audioCacheService.setItemFlag(uri1, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(uri1, CacheItem.CacheState.NONE);
									}
									
									updateAdapter = true;
								}
								
								final CacheItem.CacheState cacheState = cache.state;
								
								// With downloads allowed, queued downloadable non-stream items are
								// downloaded now.
								if (hasInternet && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (track1.isDownloadable() && !track1.type.isLiveStream())
										owner.audioCacheService.download(track1.url);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!playingList || !matchesCurrentTrack))
								{
									owner.audioCacheService.setItemStatus(uri1, CacheItem.CacheState.STOPPED);
									updateAdapter = true;
								}
							}
							
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (playingList && matchesCurrentTrack)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setItemStatus(uri1, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setItemStatus(uri1, CacheItem.CacheState.PLAYING);
									
									updateAdapter = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(uri1, CacheItem.CacheState.PAUSED);
									updateAdapter = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file reconciliation runs; continue skips items
					// with nothing to change, so the redraw flag stays untouched for them.
					final int count = owner.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem track1 = owner.playlist.getItem(i);
						
						if (track1 != null)
						{
							final String uri1 = track1.url;
							
							if (owner.audioCacheService.hasCacheEntry(uri1))
							{
								final CacheItem cache = owner.audioCacheService.getCacheItem(uri1);
								
								if (cache.cached)
								{
									final boolean isFileAvailable = onWifi && owner.isCachedFileAvailable(cache.fileName);
									
									if (isFileAvailable)
										continue;
									
									owner.audioCacheService.setItemFlag(uri1, false);
								}
								else
								{
									if (cache.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									
									final boolean isFileAvailable = onWifi && owner.isCachedFileAvailable(cache.fileName);
									
									if (isFileAvailable)
									{
										owner.audioCacheService.setItemFlag(uri1, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(uri1, CacheItem.CacheState.NONE);
									}
								}
								
								updateAdapter = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				final AudioCacheService cache = owner.audioCacheService;
			}
			
			return new Boolean(updateAdapter);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean updateAdapter = (Boolean) result;
			
			// A cancelled task or a false result leaves the list as it is.
			if (!isCancelled() && updateAdapter && owner.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
			
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds the old one, so it is handed the new instance below.
				final boolean referencePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat mode comes from preferences with OFF as default; shuffle comes from
				// currentShuffleMode, so loaded lists keep the user's modes.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				final Playlist otherPlaylist = Radio194488_PlaylistManager.getCurrentPlaylist();
				
				if (otherPlaylist != null)
				{
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// The loaded list is saved straight back through the manager.
					savePlaylist();
					
					if (referencePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					// Blink the progress indicator while paused
					if (audioService != null && isPlaybackActiveForPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the playlist is expanded from resources instead.
				reloadPlaylist();
			}
			else if ("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean referencePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				final Playlist otherPlaylist = Radio194488_PlaylistManager.getCurrentPlaylist();
				
				if (otherPlaylist != null)
				{
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					
					if (referencePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app151528.Radio194488.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusText = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				
				if (statusText != null)
				{
					// Enum.valueOf throws for an unknown status. Only ERROR_EXPANDING stops the
					// refresh animation; load and save errors change nothing.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
							
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
							
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
	        final String action = intent.getAction();
	        
	        if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
	        else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action))
	        {
	        }
	    }
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
	        final String action = intent.getAction();
	        
	        // Broadcasts are ignored unless the service is bound and playing this playlist, so
	        // another list's playback does not change this screen.
	        if (!isPlaybackActiveForPlaylist())
	        	return;
	        
	        if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action))
			{
	        	final String status = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
	        	intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
	        	// valueOf throws when the STATE extra is missing or unknown.
	        	final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
	        	
	        	switch (state)
	        	{
	        		// Playing shows the pause button, starts the progress loop through
	        		// updatePlaybackUi, and stops the blinker with the time visible.
	        		case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
	        			break;
	        			
	        		// Paused shows the play button and starts blinking the elapsed time.
	        		case Paused:
	        			updatePlayPauseButtons(false);
						
						if (blinker != null)
							blinker.start();
						
	        			break;
	        			
	        		// Preparing puts the service's now-playing text in the title, shows pause, and
	        		// resets seek bar and time to zero.
	        		case Preparing:
	        			if (audioService != null)
	        				setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setTimeText("0:00");
	        			break;
	        			
	        		case Stopped:
						if (seekBar == null)
				            seekBar = (SeekBar) findViewById(R.id.seekbar);
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setTimeText("0:00");
						
						updatePlayPauseButtons(false);
						
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stopped track's title is blanked unless it already shows the no_track
						// string; "Tune" becomes "", while the no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		        			setTrackTitle("");
						
	        			break;
	        			
	        		default:
	        			break;
	        	}
	        	
				// Every state change redraws the list so row states match the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is in milliseconds; the seek bar moves only if it has been looked
				// up, but the time text always updates.
				if (seekBar != null)
				{
			        final int msec = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
        		
		    		seekBar.setProgress(msec);
		    		setTimeText(TimeFormatter.format(msec));
				}
				else
				{
					final int msec = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
		    		setTimeText(TimeFormatter.format(msec));
				}
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows no_track. When the service is stopped and the title is not
				// already no_track, the title is blanked instead, the same rule as in Stopped.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				
    			setTrackTitle(text);
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
	    }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
	    {
	    }
	}
    
	private ServiceConnection playerConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
            // The binder's serviceRef supplies the AudioService instance; the connection then
            // counts as bound.
            final ServiceBinder binder = (ServiceBinder) service;
            
            audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			
			// Start the blinker
			if (audioService != null && isPlaybackActiveForPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}
			
            // Set the playlist if any
            if (playlist != null && audioService != null)
            {
            	final Playlist retainedPlaylist = audioService.getPlaylist();
            	
            	// An empty or missing service playlist receives this one. If it is the same list,
            	// the service's instance is adopted so its index and state carry over; a different
            	// non-empty list is left in place.
            	if (retainedPlaylist == null || retainedPlaylist.size() == 0)
            	{
                	audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
            	}
            	else if (playlist.isSameAs(retainedPlaylist))
            	{
            		playlist = retainedPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
            		
            		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            		
            		if (adapter != null)
            		{
            			adapter.setPlaylist(retainedPlaylist);
            		}
            	}
            	
            	// Autoplay waits for the connection: a requested track plays once, otherwise the
            	// first track if autoplay is pending.
            	if (autoPlayTrack >= 0)
            	{
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		autoPlayPending = false;
            	}
            	else if (autoPlayPending)
            	{
            		playTrack(0);
            		autoPlayPending = false;
            	}
            }
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
        {
			// Only the bound flag changes; audioService keeps its last value until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
            final ServiceBinder binder = (ServiceBinder) service;
            
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
            
			// The shared cache file is selected first, then this activity's cache file is merged
			// into it, so the order matters.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio194488_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
        {
			cacheBound = false;
			metadataTask = null;
		}
	};
	
	/**
	 * Shows the service position, rescheduling itself every 1000 ms only while playing. It posts
	 * on the seek bar when present, otherwise on the time view; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
		        if (seekBar != null)
		        {
					final int msec = audioService.getPosition();
				
			        if (msec != -1)
			        {
		        		// Update the seek bar position
		        		seekBar.setProgress(msec);
		        		setTimeText(TimeFormatter.format(msec));
			        }
			        else
			        {
		        		seekBar.setProgress(msec);
		        		setTimeText("0:00");
			        }
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
		        }
		        else
		        {
					final int msec = audioService.getPosition();
				
			        if (msec != -1)
		        		setTimeText(TimeFormatter.format(msec));
			        else
		        		setTimeText("0:00");
					
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
		        }
			}
		}
	};

/**
 * Connects StreamInfoTask to the activity: a result goes to showTrackInfo, which posts the dialog
 * work to the main handler.
 */
final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

        private final Radio194488 radio;
        private final AudioItem item;

        TrackInfoResultListener(Radio194488 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(StreamMetadata result)
        {
            radio.showTrackInfo(item, result);
        }


        @Override
        public final void onError(String reason, int code)
        {
            // Only codes -3 and -1 keep the reason.
	        if (code == -3 || code == -1)
		            radio.lastBadTrackInfoHtml = reason;
        }
    }

/**
 * Used for both asset and remote metadata. It removes the progress dialog, fills the fields from
 * the metadata, or blanks artist, album and year when metadata is null, then opens dialog 2.
 */
final class TrackMetadataListener implements MetadataListener {

        private final Radio194488 radio;
        private final AudioItem item;

        TrackMetadataListener(Radio194488 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

		@Override
		public final void onMetadataLoaded(MediaMetadata metadata) {
        	radio.removeDialog(3);

            radio.trackInfoLoader = null;
            radio.trackInfoTitle = item.title;
            if (null != metadata)
            {
            	radio.trackInfoArtist = metadata.artist;
            	radio.trackInfoAlbum = metadata.album;
            	radio.trackInfoYear = metadata.year;
            }
            else
            {
            	radio.trackInfoArtist = "";
            	radio.trackInfoAlbum = "";
            	radio.trackInfoYear = "";
            }
			radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            // The pending track is cleared so a later recreation does not restart a finished load.
            radio.pendingTrack = null;
            radio.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		}
    }

/**
 * Posted to the main handler when an asset cannot be opened, so the dialog is changed on the main
 * thread with the item's own fields.
 */
final class TrackInfoErrorRunnable implements Runnable {

        private final Radio194488 radio;
        private final AudioItem item;

		TrackInfoErrorRunnable(Radio194488 radio, AudioItem item)
		{
		    this.radio = radio;
		    this.item = item;
		}


    	@Override
    	public final void run() {
	    	// Show the item's own title and description without further info.
	    	radio.removeDialog(3);
        	radio.trackInfoLoader = null;
            radio.pendingTrack = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

/**
 * Posted when dialog 3 is prepared with no pending track: it removes the progress dialog and shows
 * the unable_to_get_track_info toast.
 */
final class TrackInfoToastRunnable implements Runnable {

        private final Radio194488 radio;

		TrackInfoToastRunnable(Radio194488 radio)
		{
		    this.radio = radio;
		}


        @Override
        public final void run() {
        	radio.removeDialog(3);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
