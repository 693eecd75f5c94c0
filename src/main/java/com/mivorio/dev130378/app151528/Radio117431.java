/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService.
 * The PlaylistManager service loads, expands and saves the list, and its results come back as
 * local broadcasts to PlaylistManagerReceiver, which swaps the `playlist` field and hands it to
 * the service. The `playlist` field is shared state: the service may hold the same object, and
 * most actions first check isCurrentPlaylistActive before acting on the player. Receivers and the
 * service binding are set up in onStart and released in onStop. Context-menu sound actions go
 * through a write-settings check, then a storage-permission check, before setAsSound starts
 * SetRingtoneService; track info runs progress dialog 3, then a metadata task, then showTrackInfo
 * and dialog 2.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter, so all user input arrives through the methods below.
 */
public class Radio117431 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Text shown in track-info dialog 2. showTrackInfo fills these fields, and onSaveInstanceState
	 * and onCreate carry them across recreation so onPrepareDialog can redraw the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description in dialog 2. It is read from the live view in
	 * onSaveInstanceState and re-applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
	 * and onCreate treats a restored value as a pending fetch, which sets the playlist load max
	 * age to 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task. Cancelling dialog 3 or destroying the activity cancels it and sets it
	 * to null; showTrackInfo clears it once results arrive.
	 */
	Cancelable trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * isNewHtml compares URLs against this value; a live stream whose URL equals it shows empty
	 * metadata without a network fetch. Being volatile, a value written on another thread is seen
	 * here without extra locking.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources describe a list that PlaylistManager must expand. It gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean needsAutoPlay;
	private boolean retainingInstance;
	private CacheListeners cacheListeners;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu reads it and starts the progress then.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * lists.
	 */
	private boolean needRefreshAction;
	/**
	 * List shown by the adapter. After a load or a service connection it may be the same object
	 * the AudioService plays, so changes to it can reach the player directly.
	 */
	private Playlist playlist;
	private Toast toast = null;
	private View trackInfoView;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBindRequested stops onStart and
	 * playTrack from binding a second time while a bind is still pending, and onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	/**
	 * Nothing in this class sets these flags, so as initialized the context menu offers share and
	 * track info but none of the three sound items.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Blink phase for the time view; titleBlinker flips it after each run.
	 */
	private boolean titleBlinkVisible = false;
	private TextView currentTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	/**
	 * Created with the activity on the main thread, so task callbacks can post dialog changes back
	 * to the UI thread through it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Track to start once both the list and the service are ready; -1 means none. It comes from
	 * the "AutoPlayTrack" intent extra on a fresh start only and is cleared after one use.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Makes the elapsed-time view blink while paused. Each run applies the current phase and then
	 * flips it; starting from false, the first run hides the view and the second shows it again.
	 */
	private PeriodicRunner titleBlinker = new PeriodicRunner(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It re-posts itself only while the service reports
	 * playing, so pausing or stopping ends the loop. A position of -1 is passed to the seek bar as
	 * is and shows as "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

  /**
   * Only the "material" theme lets the toolbar navigate up to a parent.
   */
  protected boolean isParentReachable()
  {
      return activityHelper.hasTheme(this, "material");
  }

  protected boolean getHandleCustomWindowColor() 
  { 
  	return false;
  }

	/**
	 * "Radio".toLowerCase() gives "radio", so this returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio117431_activity_title);
	}
  
	protected boolean isToolbarEnabled()
	{
		 return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Class names read from a string-array resource; the base activity uses them to find parent
	 * screens.
	 */
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
  /**
   * Static, so one helper instance is shared by all instances of this activity.
   */
  private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

	private static boolean enabledFlag = true;
	/**
	 * -1 means unset; onCreate replaces it with ColorNames.getDefault. Its name is used as share
	 * text when no track text exists.
	 */
	int themeColor = -1;
	/**
	 * Pending sound request across permission screens. pendingPermissionRequest holds the kind (1
	 * ringtone, 2 notification, 3 alarm) and pendingPermissionType holds the playlist index. -1 in
	 * both means nothing is pending, and both are saved in instance state so they survive the
	 * settings round trip.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is kept even without a view, saved across recreation,
	 * and compared with the no_track string to decide whether a stopped player clears the title.
	 */
	private String statusText;

	/**
	 * A color of -1 leaves the controls background as it is. The text color is applied in every
	 * case, and applyColors turns -1 into a theme-derived color.
	 */
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyColors(textColor);
	}

	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * With textColor -1, the text color comes from the toolbar_theme attribute's themed context;
	 * if that attribute is 0, the previous this.textColor stays. The accent is the active color
	 * from the same theme, falling back to the text color. SRC_IN tints the play, pause and stop
	 * icons.
	 */
	private void applyColors(int textColor)
	{
    if (textColor == -1)
    {
    	int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0)
    	{
    		Context oldContext = this;
      	Context newContext = ThemeUtils.createThemedContext(oldContext, toolbarTheme);
      	textColor = ThemeUtils.getTextColor(newContext);
      	this.textColor = textColor;
    	}
    }
    else
    	this.textColor = textColor;

  	accentColor = this.textColor;
  	int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
  	if (toolbarTheme != 0)
  	{
  		Context oldContext = this;
    	Context newContext = ThemeUtils.createThemedContext(oldContext, toolbarTheme);
    	accentColor = ThemeUtils.getActiveColor(newContext, this.textColor);
  	}

    ImageView imageView;
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
    	imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
    	imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

    TextView textView;
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
    	textView.setTextColor(this.textColor);

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
    	textView.setTextColor(this.textColor);

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null)
    	imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Selects the track in the list, then plays it only when the adapter has an item there and the
	 * service is connected. Starting the service with the play action and index keeps it running
	 * beyond the binding. titleView is set to null so refreshPlaybackUi, which writes the title
	 * only while titleView is null, picks up the new track's text.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (a != null)
			item = (AudioItem)a.getItem(trackIndex);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			bindIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackIndex);
			startService(bindIntent);  
			titleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(bindIntent,  playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the `which` button code.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request, then asks the user. OK opens the system write-settings screen for this
	 * package, and onActivityResult resumes the flow when it returns; Cancel, any other button or
	 * dismissing the dialog drops the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionRequest = type;
		pendingPermissionType = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
					// 50 is the request code checked in onActivityResult
					startActivityForResult(intent, 50);
					break;
				}

				default:
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Three paths. If permission is granted, the sound is set at once and the pending request
	 * cleared. If not granted and a rationale is due, a dialog comes first. Otherwise the request
	 * goes out straight away. In both requesting paths the request code equals the sound kind, so
	 * onRequestPermissionsResult maps codes 1 to 3 back to sound types.
	 */
	private void checkStoragePermission(int type, int index)
	{
		pendingPermissionRequest = type;
		pendingPermissionType = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
							ActivityCompat.requestPermissions(Radio117431.this, permissions, pendingPermissionRequest);
							break;
						}

						default:
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else
			{
				String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, type);
			}
		}
		else
		{
			// Request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
			switch (type)
			{
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Asks PlaylistManager to load the saved JSON list, passing maxAgeMillis; onCreate passes 0 or
	 * one day. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startLoadPlaylist(long maxAgeMillis)
	{
		Intent bindIntent = new Intent("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.action.LOAD", null, this, Radio117431_PlaylistManager.class);
		bindIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio117431_playlist.json");
		bindIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(bindIntent);
	}

	/**
	 * On connect, the service is taken from the binder's serviceRef, which can yield null, so each
	 * use checks for it. The service playlist then decides the next step: an empty one gets ours,
	 * an equivalent one replaces ours so both share one object, and a different one is left alone.
	 * Any pending autoplay runs last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null)
			{
				// A paused player for this list makes the time blink right after reconnecting.
				if (isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					titleBlinker.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0)
				{
					audioService.setPlaylist(Radio117431.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (Radio117431.this.playlist.isSameAs(playlist))
				{
					Radio117431.this.playlist = playlist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
					if (a != null)
						a.setPlaylist(playlist);
				}
	
				// An explicit autoplay index takes precedence over needsAutoPlay, which starts
				// track 0. Both are cleared so playback is not started again on a later
				// connection.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					needsAutoPlay = false;
				}
				else if (needsAutoPlay)
				{
					playTrack(0);
					needsAutoPlay = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * selectCache must run before loadAndMerge so the per-activity cache file merges into the
	 * selected audio_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio117431_cache.dat");
		}

		// Dropping cacheListeners on disconnect keeps them from pointing at a dead service.
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheListeners = null;
		}
	};

	/**
	 * True only when the service plays a list that Playlist.isSameAs treats as this activity's
	 * list; most UI updates and receiver actions depend on it.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds "listening to" text from title, details and URI. Example: title "Song", album "A",
	 * artist "B", no year, uri "u" gives "Song (A, B) u" inside the listening_to string. An empty
	 * text is returned unwrapped.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details follow a fixed order, album, then artist, then year, joined by ", " and
				// skipping missing parts. For example, artist "B" and year "1999" with no album
				// give "Song (B, 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = "";
					if (hasAlbum)
					{
						details = details + album;
						if (hasArtist)
							details = details + ", " + artist;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasArtist)
					{
						details = details + artist;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear)
						details = details + year;

					title += " (" + details + ")";
				}
				text = title;
				if (item.showsUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += item.url;
				}
			}
			else
			{
				String uri = item.url;
				if (uri != null && uri.length() > 0)
					text = item.url;
			}
		}
		if (text.length() > 0)
			text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Reconciles cache entries with files on disk and with the player state off the UI thread, and
	 * returns whether any entry changed. The `activity` field must be assigned before execute,
	 * because doInBackground dereferences it. The loops check isCancelled, so onStop's cancel
	 * stops them between items.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio117431 activity;

		@Override
		protected Boolean doInBackground(Void ... args)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheOnly = NetworkState.isCacheAvailable();
				boolean allowDownloads = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When another list is playing, the current item is AudioItem.empty(), so the
					// isCurrent test below compares against that item.
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					changed = false;
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasCacheEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (!cacheOnly || !activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheOnly && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries download only while downloads are allowed and the
								// item is downloadable and not a live stream. A PLAYING or
								// STREAMING entry that is not the current item of the active list
								// is marked STOPPED.
								if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.url);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!sameList || !isCurrent)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Only the current item of the playing list mirrors the player state
							if (sameList && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					changed = false;
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (activity.audioCacheService.hasCacheEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (!cacheOnly || !activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheOnly && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task or an unchanged result skips the full list redraw.
			if (!isCancelled() && changed.booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if (a != null)
						a.notifyDataSetChanged();
				}
			}
		}

		protected void onCancelled()
		{
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Ignores every broadcast unless this activity's list is the one in the service, so another
	 * player screen's events do not change this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isCurrentPlaylistActive())
				return;

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on null
				// or any other text.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (titleBlinker != null && currentTimeView != null)
					{
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// Stop resets the time and buttons, and clears the title unless it already reads
				// no_track. The seek bar is looked up again because onStop sets it to null.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (titleBlinker != null && currentTimeView != null)
					{
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (titleBlinker != null && currentTimeView != null)
					{
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused keeps the position and shows the play button; the blinker then flashes
				// the elapsed time until the next state change stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null)
						titleBlinker.start();
					break;
				}
				// Every state change redraws the list so row play states follow the player.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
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

	/**
	 * Registered in onStart for both SetRingtoneService results; the handlers are empty.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Neither result needs any handling here
			if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Assumes a phone when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhone()
	{
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				hasPhone = false;
		}
		return hasPhone;
	}

	/**
	 * Accepts only the three RingtoneManager types; setAsSound passes nothing else, and any other
	 * value throws.
	 */
	private String getSoundName(int type)
	{
		int typeResId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:			typeResId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION:	typeResId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM:				typeResId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeResId);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and a phone for ringtones. Each failure shows a toast. Passing all checks hands the item,
	 * the playlist folder and the type to SetRingtoneService, which reports back through
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int which, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
					else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and cached; calls made before the layout exists do
	 * nothing.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Pause shows only when playing and this list is the active one. For example, if the service
	 * plays another screen's list, isPlaying true still leaves Play visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean currentSong = isPlaying && isCurrentPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (currentSong)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (currentSong)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private TextView titleView;
	private int displayRotation = -1;

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches the
	 * saved instance state.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * One Toast is reused, so a quick run of messages replaces the text rather than queueing
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu m)
	{
		boolean result = super.onPrepareOptionsMenu(m);
		return result;
	}

	/**
	 * Updates the service and this playlist, then stores the mode under "REPEAT_MODE", which
	 * getRepeatMode reads when no playlist exists. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private SharedPreferences getPlayerPreferences()
	{
  	return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Precedence: this playlist's mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode mode = null;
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

	/**
	 * Without a playlist, falls back to the stored "REPEAT_MODE", defaulting to OFF; a stored name
	 * that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		if (playlist != null)
			return playlist.repeatMode;
		return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Both this playlist and the service's playlist are updated, since they may be different
	 * objects for the same list. The mode is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null)
			p.shuffleMode = shuffleMode;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Null is never new. Any other URL is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only with a connected cache service and a non-empty name whose resolved cache path
	 * exists on disk.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Hands the newly loaded list to the service while keeping its place. If the service holds a
	 * different list that Playlist.isSameAs does not match, it returns untouched. Otherwise the
	 * current index comes from the service's own index when that still points at the playing item,
	 * else from searching the new list by item, then by URL. For example, index 4 holding another
	 * item and the playing item found at 2 gives setCurrentIndex(2).
	 */
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.equals((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// Keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUrl(current.url);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the player's state, which savePosition later stores by name.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Puts an empty list built for this folder into PlaylistManager, then asks it to expand from
	 * the four resource arrays and save the JSON afterwards. The refresh progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void refreshPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio117431_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio117431/radio_playlist_151528_130378_117431";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio117431_PlaylistManager.setCurrentPlaylist(expander.build());
	
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio117431_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio117431_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio117431_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio117431_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio117431_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	
		syncRefreshProgress();
	}

	/**
	 * Creates the adapter once and later only swaps its list. The scroll comes back from
	 * "listIndex", which savePosition stores. A pending autoplay starts only when the service is
	 * stopped, or paused on another list, so it never interrupts this list's own playback; the
	 * request is cleared either way.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio117431));
		else
		{
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null)
				a.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSameAs(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
				needsAutoPlay = false;
			}
			else if (needsAutoPlay)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSameAs(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(0);
				needsAutoPlay = false;
			}
		}
	}

	/**
	 * The playlist must be handed to PlaylistManager before the SAVE intent is sent, since the
	 * manager saves its current playlist.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.action.SAVE", null, this, Radio117431_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio117431_playlist.json");
		Radio117431_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Codes 1 to 3 match the sound kinds used as request codes in checkStoragePermission. The
	 * pending request is cleared after any result, including codes passed to the superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			break;
		}

		case 2:
		{
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}

		case 3:
		{
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Before onCreateOptionsMenu has run, refreshMenuItem is null, so the flag records the request
	 * and onCreateOptionsMenu expands the item later.
	 */
	private void syncRefreshProgress()
	{
		progressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * From API 23 writing system settings needs a runtime grant checked with
	 * Settings.System.canWrite; earlier versions grant it at install.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
		// Back from the write-settings screen: a grant continues with the storage check if a
		// request is still pending, and a refusal drops it.
		case 50:
		{
			if (canWriteSettings())
			{	
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
					checkStoragePermission(pendingPermissionRequest, pendingPermissionType);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION saved as 0, in this activity's own
	 * preferences, separate from the player preferences used for repeat and shuffle.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// playlist.playerState must be non-null here, since name() is called on it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Acts only for the active list. The title is taken from the service only while titleView is
	 * null, which happens after playTrack or onStop. removeCallbacks comes before postDelayed so
	 * repeated calls never run two polling loops at once.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isCurrentPlaylistActive())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Negative positions are ignored; others play and log one analytics event.
	 */
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		String activityName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio117431");
	}

	/**
	 * Each entry's item id is the list position, so onContextItemSelected gets the index back from
	 * getItemId and the action from the group id.
	 */
	public void onItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			// Menu groups: 6 = track info, 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * An id of -1 goes to the superclass. Cases that decline with break still return true at the
	 * end, so only the default case and id -1 reach the superclass.
	 */
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int which = menuItem.getItemId();
		if (which == -1)
			return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId())
		{
		case 1:	// set as ringtone
		{
			// A sound request first needs write-settings access; then checkStoragePermission asks
			// for storage, and the sound is set once both are granted.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					checkStoragePermission(1, which);
				else
					requestWriteSettingsPermission(1, which);
				return true;
			}
			break;
		}

		case 2:	// set as notification sound
		{
			if (notificationEnabled)
			{
				if (canWriteSettings())
					checkStoragePermission(2, which);
				else
					requestWriteSettingsPermission(2, which);
				return true;
			}
			break;
		}

		case 3:	// set as alarm sound
		{
			if (alarmEnabled)
			{
				if (canWriteSettings())
					checkStoragePermission(3, which);
				else
					requestWriteSettingsPermission(3, which);
				return true;
			}
			break;
		}

		case 4:	// share
		{
			if (shareEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(which);
					if (item != null)
					{
						String itemText = getNowPlayingText(item);
						// An item with no title or URL shares listening_to with the theme color
						// name instead.
						if (itemText.length() == 0)
							itemText = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (shareIntent != null)
				{
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		}

		// Stores the item and opens progress dialog 3; onPrepareDialog starts the fetch, and
		// showTrackInfo follows.
		case 6:	// track info
		{
    	if (playlist != null)
    	{
    		AudioItem item = playlist.getItem(which);
    		if (item != null)
    		{
    			boolean isLive = item.type.isLiveStream();
    			trackInfoItem = item;
      		showDialog(3);
    		}
    	}
    	break;
  	}

		// Builds a play intent for this track, with the list id, the manager prefix, the title and
		// a nested PendingIntent that loads the saved list, and hands it to the cache service as
		// the autoplay intent for the download. Each PendingIntent gets its own code from
		// RequestCodes.next(). Without a bound cache service, the same request goes out as a
		// DOWNLOAD intent.
		case 11:	// download, then play
		{
			if (playlist != null)
			{
				AudioItem current = playlist.getItem(which);
				if (current != null && current.isDownloadable() && !current.type.isLiveStream())
				{
					int requestCode = RequestCodes.next();
					Playlist p = playlist;
					String title = current.title;
					Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", which);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
					if (p != null)
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", p.id);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio117431_PlaylistManager.getPrefsName());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
					Intent loadIntent = Radio117431_PlaylistManager.createLoadIntent(this, "Radio117431_playlist.json");
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null)
					{
						if (audioCacheService != null)
							audioCacheService.startDownload(current.url, false, true, service);
						else
						{
							Intent i = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", current.url);
							i.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", service);
							startService(i);
						}

						String activityName = getEventName();
						String activityTitle = getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio117431");

						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		}

		// Plain download of a non-live, downloadable item, through the bound cache service or a
		// DOWNLOAD intent.
		case 12:	// download
		{
        if (playlist != null)
    		{
    			AudioItem current = playlist.getItem(which);
    			if (current != null && current.isDownloadable() && !current.type.isLiveStream())
    			{
    				if (audioCacheService != null)
    					audioCacheService.download(current.url);
    				else
    				{
    					Intent i = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    					i.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", current.url);
    					i.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
    					startService(i);
    				}
    				return true;
    			}
    		}
    		break;
			}

		// Cancelling needs the bound cache service; with none, the case declines.
		case 13:	// cancel download
		{
    		if (playlist != null && audioCacheService != null)
    		{
    			AudioItem current = playlist.getItem(which);
    			if (current != null)
    			{
    				audioCacheService.cancelDownload(current.url);
    				return true;
    			}
    		}
    		break;
			}

		case 14:
		case 15:	// play
		{
			playTrack(which);

			String activityName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio117431");

			return true;
		}

		// Pause and stop act only on the current item of the active list; any other row declines.
		case 16:	// pause
		{
			if (audioService != null && playlist != null)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (sameList && playlist.isCurrentIndex(which))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
			}
			break;
		}

		case 17:	// stop
		{
			if (audioService != null && playlist != null)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (sameList && playlist.isCurrentIndex(which))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
			}
			break;
		}

		// For the current item of the active list, resets both the player position and the stored
		// cache progress. For any other row, only the cache progress is reset, which needs the
		// cache service. The list redraws after a reset.
		case 18:	// reset progress
		{
			boolean reset = false;
			if (audioService != null && playlist != null)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (sameList && playlist.isCurrentIndex(which))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
    			audioService.resetPosition();
					if (audioCacheService != null)
						audioCacheService.setProgress2(playlist.getUri(which), 0);
					reset = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getUri(which), 0);
					reset = true;
				}
			}
			if (reset)
			{
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null)
        {
        	a.notifyDataSetChanged();
        	return true;
        }
			}
			break;
		}

		// Removes the cached file through the bound service, or sends a DELETE intent when none is
		// bound.
		case 19:	// delete download
		{
    		if (playlist != null)
    		{
    			AudioItem current = playlist.getItem(which);
    			if (current != null)
    			{
    				if (audioCacheService != null)
    					audioCacheService.deleteCache(current.url);
    				else
    				{
    					Intent i = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    					i.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", current.url);
    					startService(i);
    				}
    				return true;
    			}
    		}
    		break;
			}

		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Play starts the list's current index, or 0 with no playlist. Prev and next go to the service
	 * when this list is active; otherwise they only move the selection locally and redraw. The
	 * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	public void onClick(View v)
	{
		if (v == null)
			return;
		switch (v.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
				startService(i);

				String activityName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio117431");
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		case R.id.prev:
			if (isCurrentPlaylistActive())
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		case R.id.next:
			if (isCurrentPlaylistActive())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		case R.id.indicator_shuffle:
		{
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		}
		case R.id.indicator_repeat:
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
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
			}
			break;
		}
		}
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, and the
	 * recycler exists before updateAdapter may run. Saved state is restored next, then the list
	 * source is chosen. An idle manager loads an expandable list or builds a fixed one from
	 * resources at once. A busy manager leaves the list to its broadcasts and shows progress if it
	 * is expanding.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

  	setToolbarTitle(R.string.Radio117431_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
	  	controls.setLayoutResource(R.layout.radio_controls);
	  	// NO_ID leaves the inflated root with the id from the radio_controls layout instead of an
	  	// id taken from the stub.
	  	controls.setInflatedId(View.NO_ID);
	  	View v = controls.inflate();
	  	if (v == null)
	  		controls.setVisibility(View.GONE);
		}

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

		if (themeColor == -1)
			themeColor = ColorNames.getDefault(this);

		boolean trackInfoIsNew = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoIsNew = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
		}

		Intent i = getIntent();
		// Read only on a fresh start, so recreating the activity does not start the track again.
		if (i != null && savedInstanceState == null)
		{
			autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);

			boolean fromNotification = i.getBooleanExtra("fromNotification", false);
		}

		needsAutoPlay = false;
		if (!Radio117431_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio117431_track_types, R.array.Radio117431_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 0;
				// A track-info dialog that was showing or being fetched forces max age 0;
				// otherwise a saved list up to one day old is used.
				if (!showingTrackInfo && !trackInfoIsNew)
					maxAge = 86400000L;	// one day
				startLoadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio117431/radio_playlist_151528_130378_117431";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio117431_track_files, R.array.Radio117431_track_titles, R.array.Radio117431_track_descriptions, R.array.Radio117431_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaybackOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio117431_track_types, R.array.Radio117431_track_files);
			}
			if (Radio117431_PlaylistManager.isExpanding(this))
				syncRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyColors(-1);
	}

	/**
	 * Dialog 2 inflates its view once and keeps it in trackInfoView for onPrepareDialog and the
	 * scroll save; OK or cancel clear showingTrackInfo so it does not reopen after recreation.
	 * Cancelling dialog 3 stops the fetch and removes the dialog so the next showDialog(3) builds
	 * it fresh.
	 */
	@Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog ids: 2 = track info, 3 = getting track info
    switch (id)
    {
    case 2:
    {
  		LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
      {
	      public void onClick(DialogInterface dialog, int whichButton)
	      {
	      	Radio117431.this.showingTrackInfo = false;
	      }
  		}).setOnCancelListener(
      new DialogInterface.OnCancelListener()
      {
      	public void onCancel(DialogInterface dialog)
      	{
	      	Radio117431.this.showingTrackInfo = false;
      	}
      })
      	.create();
    }

    case 3:
    {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
      	public void onCancel(DialogInterface dialog)
      	{
      		if (trackInfoTask != null)
      		{
      			trackInfoTask.cancel(true);
      			trackInfoTask = null;
      			trackInfoItem = null;
      			Radio117431.this.removeDialog(3);
      		}
      	}
      });
      return dialog;
    }
    }

    return super.onCreateDialog(id);
  }

  /**
   * Runs on every showDialog. For dialog 2, each optional field hides its heading, divider line
   * and text when empty. For dialog 3, it starts the fetch each time the dialog is prepared.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
  	super.onPrepareDialog(id, dialog);

  	switch (id)
  	{
  	case 2:
  	{
  		if (showingTrackInfo && trackInfoView != null)
  		{
    		TextView textView;
    		View heading;
    		View line;

    		textView = (TextView)trackInfoView.findViewById(R.id.title_text);
      	if (textView != null)
      	{
      		String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
      		textView.setText(text);
      	}

    		heading = trackInfoView.findViewById(R.id.artist_heading);
    		line = trackInfoView.findViewById(R.id.artist_line);
    		textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
      	{
      		if (heading != null)
      			heading.setVisibility(View.VISIBLE);
      		if (line != null)
      			line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
      	}
      	else
      	{
      		if (heading != null)
      			heading.setVisibility(View.GONE);
      		if (line != null)
      			line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
      	}

    		heading = trackInfoView.findViewById(R.id.album_heading);
    		line = trackInfoView.findViewById(R.id.album_line);
    		textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
      	{
      		if (heading != null)
      			heading.setVisibility(View.VISIBLE);
      		if (line != null)
      			line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
      	}
      	else
      	{
      		if (heading != null)
      			heading.setVisibility(View.GONE);
      		if (line != null)
      			line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
      	}

    		heading = trackInfoView.findViewById(R.id.year_heading);
    		line = trackInfoView.findViewById(R.id.year_line);
    		textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      	if (trackInfoYear != null && trackInfoYear.length() > 0)
      	{
      		if (heading != null)
      			heading.setVisibility(View.VISIBLE);
      		if (line != null)
      			line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
      	}
      	else
      	{
      		if (heading != null)
      			heading.setVisibility(View.GONE);
      		if (line != null)
      			line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
      	}

    		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    		line = trackInfoView.findViewById(R.id.shoutcast_line);
    		textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
      	{
      		if (heading != null)
      			heading.setVisibility(View.VISIBLE);
      		if (line != null)
      			line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
      	}
      	else
      	{
      		if (heading != null)
      			heading.setVisibility(View.GONE);
      		if (line != null)
      			line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
      	}

    		heading = trackInfoView.findViewById(R.id.description_heading);
    		line = trackInfoView.findViewById(R.id.description_line);
    		textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
      	{
      		if (heading != null)
      			heading.setVisibility(View.VISIBLE);
      		if (line != null)
      			line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
            	// The scroll is posted because the description's new text has not been laid out
            	// yet, and scrolling earlier would be limited by the old content height.
            	scroll.post(new Runnable()
            	{
							public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
            }
          }
      	}
      	else
      	{
      		if (heading != null)
      			heading.setVisibility(View.GONE);
      		if (line != null)
      			line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
      	}
  		}
  		break;
  	}

  	case 3:
  	{
  		if (trackInfoItem != null)
  		{
  			final AudioItem item = trackInfoItem;
  			// Live streams fetch stream status unless the URL matches lastBadHtml, which gives
  			// empty metadata at once. Other items read tags from a bundled asset, or from the URL
  			// through RemoteInfoTask.
  			if (item.type.isLiveStream())
  			{
  				boolean validUrl = isNewHtml(item.url);
  				if (validUrl)
  				{
  					trackInfoItem = item;
  					StreamInfoTask task = new StreamInfoTask(new Radio117431_StreamInfoListener(this, item));
  					trackInfoTask = task;
  					task.execute(new String[] { item.url });
  				}
  				else
  					showTrackInfo(item, StreamMetadata.empty());
  			}
  			else
  			{
  				trackInfoItem = item;
  				MetadataListener metadataListener = new Radio117431_MetadataTrackInfoListener(this, item);
  				if (item.isAsset())
  				{
  					MetadataLoader loader = new MetadataLoader(metadataListener);
  					trackInfoTask = loader;
  					try
  					{
  						String filename = item.url;
  						String path = playlist != null ? playlist.folder : null;
  						// The asset path joins the folder and file name; for example, folder "f"
  						// and "a.mp3" give "f/a.mp3". A null or empty folder uses the file name
  						// alone.
  						String fullPath = path != null && !"".equals(path) ? path + "/" + filename : filename;
  						loader.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
  					}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
	      			trackInfoItem = null;
			      	if (uiHandler != null)
			      		uiHandler.post(new Runnable()
			        {
			        	public void run()
			        	{
			          	showTrackInfo(item, StreamMetadata.empty());
			          }
			        });
						}
  				}
  				else
  				{
  					RemoteInfoTask loader = new RemoteInfoTask(metadataListener);
  					trackInfoTask = loader;
  					loader.execute(new String[] { item.url });
  				}
  			}
  		}
  		else
  		{
    		// With no item to fetch, dialog 3 is removed by a posted call after prepare returns
    		// and a diagnostic is logged.
    		if (uiHandler != null)
        	uiHandler.post(new Runnable()
        {
        	public void run()
        	{
  					removeDialog(3);
    			}
        });
  			Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
  		}
  	}
  	}
  }

	/**
	 * Clears the task state at once, then does the UI work on the main thread through uiHandler,
	 * since task listeners call it. With metadata, the title gets the song after a blank line, for
	 * example "Station", blank line, "X". The status block lists online state, current and unique
	 * listeners, peak, max and bitrate. Artist, album and year are always emptied; then dialog 2
	 * opens.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
  	trackInfoTask = null;			
  	trackInfoItem = null;
  	if (uiHandler != null)
    	uiHandler.post(new Runnable()
      {
	      public void run()
	      {
	      	Radio117431.this.removeDialog(3);
		    	// The empty check compares by reference with StreamMetadata.empty().
		    	if (metadata != null && metadata != StreamMetadata.empty())
		    	{
		      	String delimiter = System.getProperty("line.separator");
		    		trackInfoTitle =  metadata.getSongTitle().length() > 0 ? item.title + delimiter + delimiter + metadata.getSongTitle() : item.title;
		      	String info;
		        info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
		        info += delimiter;
		      	info += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
		        info += delimiter;
		      	info += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
		        info += delimiter;
		      	info += getString(R.string.metadata_max_listeners, metadata.maxListeners);
		        info += delimiter;
		        info += getString(R.string.metadata_bitrate, metadata.bitrate);
		        trackInfoShoutcast = info;
		    	}
		    	else
		    	{
		    		trackInfoTitle = item.title;
		    		trackInfoShoutcast = "";
		    	}
		    	trackInfoArtist = "";
		    	trackInfoAlbum = "";
		    	trackInfoYear = "";
		    	trackInfoDescription = item.description;
	    		trackInfoScrollY = 0;
	    		showingTrackInfo = true;
	    		showDialog(2);
	      	boolean validHtml = isNewHtml(item.url);
	    		Analytics.trackDiagnostic("Radio", "Show Track Info", validHtml ? "Valid 7.html" : "Invalid 7.html");
	      }
      });
	}

	/**
	 * The scroll is read from the live view only while dialog 2 shows; otherwise no
	 * TrackInfoScrollY is written and onCreate restores 0.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				int scrollY = scroll.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		outState.putInt("PendingPermissionType", pendingPermissionType);
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Share uses the service's text, wrapped in listening_to unless it is no_track, plus the URL
	 * when the item shows it. Without a track it uses the list's current item, and with no text
	 * the theme color name. Refresh saves the scroll first so updateAdapter restores it. The
	 * shuffle cases leave handled false, so the superclass also receives them.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

	  int id = item.getItemId();
	  switch (id)
		{
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		}

		case R.id.refresh:
		{
			savePosition();

			refreshPlaylist();
			
			String activityName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio117431");
			Analytics.trackDiagnostic("Radio", "Refresh", null);
			
			handled = true;
			break;
		}

		case R.id.share:
		{
			String text = "";
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					String content = getString(R.string.listening_to, trackTitle);
					text = content;
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null)
				{
					if (item2.showsUrl())
					{
						if (text.length() > 0)
							text += " ";
						text += item2.url;
					}
				}
			}
			else if (playlist != null)
			{
				if (playlist.getCurrentIndex() != -1)
					text = getNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
				
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(i);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}

		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Share is forced into the toolbar, or removed when disabled. The refresh item is kept only
	 * when needRefreshAction is set, and a progress request recorded earlier by
	 * syncRefreshProgress starts now.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				syncRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll and playback position on each pause so updateAdapter can restore them.
	 */
	protected void onPause()
	{
		super.onPause();
		savePosition();

		retainingInstance = false;
	}

	/**
	 * For expandable lists only: an EXPANDED manager status starts a new expand, and SAVED reloads
	 * the file with a one-day max age.
	 */
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Radio117431_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				startLoadPlaylist(86400000L);
		}
	}

	protected void onResume()
	{
		super.onResume();
	}

	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference; onStop has already
	 * released the binding.
	 */
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	public void onDelayedAdLoad()
  {
  	super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds only when no bind is active or pending. Each receiver is registered only when its
	 * field is null, matching the unregister-and-null in onStop. refreshPlaybackUi at the end
	 * covers a service that is still connected.
	 */
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's list. needsUpdate is decided against the old
	 * list before it is replaced. Repeat and shuffle are read before the swap, since both getters
	 * consult the current playlist first. LOADED also saves the list; EXPANDED skips that, because
	 * the expand request already saves, and hides progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean needsUpdate = false;
				if (audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.isSameAs(playlist))
						needsUpdate = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist newPlaylist = Radio117431_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					updateAdapter();

					savePlaylist();

					// needsUpdate can only be true when the service was non-null above, so
					// audioService is set here.
					if (needsUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null)
					{
						if (isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
							titleBlinker.start();
					}
				}
			}
			else if ("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so the list is expanded from resources again.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needsUpdate = false;
				if (audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.isSameAs(playlist))
						needsUpdate = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist newPlaylist = Radio117431_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);

					updateAdapter();

					if (needsUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app151528.Radio117431.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// The STATUS extra must name a PlaylistStatus constant. Only expand errors end
					// the refresh progress; load and save errors change nothing here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
					{
						hideRefreshProgress();
						break;
					}
					}
				}
			}
		}
	}

	/**
	 * Saves the list unless the manager is already saving or expanding. Unbinds when bound or when
	 * a bind is still pending, so a bind requested before connecting is released too. titleView
	 * and seekBar are set to null so later calls look them up again.
	 */
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio117431_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blinker and the progress updater stop here; onServiceConnected and refreshPlaybackUi
		// start them again after the next bind.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressRunnable);
		}

		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Supplies the audio_main layout for the base activity's content.
	 */
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Called by the helper classes Radio117431_StreamInfoListener, Radio117431_MetadataTrackInfoListener and
	// Radio117431_AssetErrorTrackInfoRunnable.
	static void showStreamInfo(Radio117431 owner, AudioItem item, StreamMetadata metadata) { owner.showTrackInfo(item, metadata); }

	/**
	 * Static helpers in this class let the track-info helper classes change private fields; this
	 * one makes the next dialog open at the top.
	 */
	static void resetTrackInfoScroll(Radio117431 owner) { owner.trackInfoScrollY = 0; }

	static void clearTrackInfoTask(Radio117431 owner) { owner.trackInfoTask = null; }

	static void clearTrackInfoItem(Radio117431 owner) { owner.trackInfoItem = null; }
}
