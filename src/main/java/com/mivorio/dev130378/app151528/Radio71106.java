/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound audio service,
 * sending play, pause, stop, previous and next commands as service intents. The playlist is either
 * built at once from resource arrays or obtained from a playlist manager service that loads,
 * expands and saves a JSON file and answers with local broadcasts caught by
 * PlaylistManagerReceiver. The playlist and audioService fields are the shared state, and
 * isPlayingPlaylist decides whether the controls follow the service, so a service busy with
 * another playlist leaves this screen alone. Context menu actions set tracks as sounds through a
 * chain of permission checks, share text, fetch track metadata for a dialog, and manage cache
 * downloads. onStart binds the service and registers the receivers; onStop unbinds, unregisters
 * and saves.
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

public class Radio71106 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean trackingEnabled = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether this activity
	 * carries the "material" theme.
	 */
	private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * task callbacks run on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Null until audioServiceConnection connects, and cleared again in onDestroy; nearly every
	 * method checks it before use.
	 */
	private com.mivorio.dev130378.app151528.AudioService audioService;
	/**
	 * serviceBinding is set before bindService is called, so a second onStart does not bind again
	 * while a connection is pending; onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	/**
	 * -1 means no colour resolved yet; onCreate replaces it with the default from ColorNames, and
	 * the share fallback text names this colour.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private int themeColor = -536870913, themeAccentColor = -536870913;
	private View trackInfoView;
	private TextView titleView, timeView;
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private CacheListeners.Listener cacheListener;
	/**
	 * The running metadata task for the track info dialog; it is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo.
	 */
	Cancelable loadTask;
	int trackInfoScrollY;
	/**
	 * Text shown by the track info dialog; an empty or null field hides its whole section, and all
	 * of them are saved in the instance state so the dialog survives recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up; it is saved as a
	 * parcelable so the fetch can start again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * isNewBadHtml compares a stream URL with this value, and a live stream whose URL matches it
	 * skips the metadata fetch and shows empty metadata instead.
	 */
	volatile String lastBadHtml;
	/**
	 * A sound request waiting for a permission, with -1 meaning none; the type uses the context
	 * menu group codes 1, 2 and 3, which setTrackAsSound receives as 1, 2 and 4.
	 */
	private int pendingType = -1, pendingIndex = -1;
	private ImageButton playButton, pauseButton, stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * refreshAnimating records that the refresh animation was asked for before the menu item
	 * existed; needRefresh decides whether the refresh action appears at all.
	 */
	private boolean refreshAnimating, needRefresh, playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These flags decide which entries onItemContextMenu adds and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false,
			alarmAllowed = false, shareAllowed = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	private String statusText;
	private Toast toast = null;
	private com.mivorio.dev130378.app151528.PlayerType playerType = com.mivorio.dev130378.app151528.PlayerType.STREAM;
	private int rotation = -1;
	/**
	 * Index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is used
	 * once by onServiceConnected or updateAdapter and then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service; on connect it decides which playlist the service and the
	 * activity share and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The binder carries a reference to the service object, so calls go straight to it
			// instead of through intents.
			Radio71106.this.audioService = (com.mivorio.dev130378.app151528.AudioService)((ServiceBinder)binder).serviceRef.get();
			Radio71106.this.serviceBound = true;
			Radio71106.this.updatePlaybackUi();
			// If the service is paused on this playlist when the connection comes up, the elapsed
			// time starts blinking at once instead of waiting for the next state broadcast.
			if(Radio71106.this.audioService != null && Radio71106.this.isPlayingPlaylist()
					&& Radio71106.this.audioService.getState() == com.mivorio.dev130378.app151528.AudioService.PlaybackState.Paused)
			{
				Radio71106.this.startBlinking();
			}
			if(Radio71106.this.playlist != null && Radio71106.this.audioService != null)
			{
				final Playlist servicePlaylist = Radio71106.this.audioService.getPlaylist();
				// A service that already holds a non-empty playlist with the same content keeps
				// its own instance, and the activity and adapter switch to that object so both see
				// one current index and state.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service's playlist differs in content, nothing is handed over and
					// the service keeps playing its own list.
					if(Radio71106.this.playlist.isSameAs(servicePlaylist))
					{
						Radio71106.this.playlist = servicePlaylist;
						Radio71106.this.audioService.playerType = 3;
						Radio71106.this.audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)Radio71106.this.recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// A service with no playlist, or an empty one, takes the activity's playlist;
					// auto-play is turned off so the handoff alone starts nothing.
					Radio71106.this.audioService.setPlaylist(Radio71106.this.playlist);
					Radio71106.this.audioService.playerType = 3;
					Radio71106.this.audioService.setAutoPlay(false);
				}
				// A requested track takes priority over autoPlayFirst; both flags are cleared so
				// the auto-play cannot happen twice.
				if(Radio71106.this.autoPlayTrack >= 0)
				{
					Radio71106.this.playTrack(Radio71106.this.autoPlayTrack);
					Radio71106.this.autoPlayTrack = -1;
					Radio71106.this.autoPlayFirst = false;
					return;
				}
				if(Radio71106.this.autoPlayFirst)
				{
					Radio71106.this.playTrack(0);
					Radio71106.this.autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			Radio71106.this.serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it selects the shared "audio_cache.dat" cache
	 * and then merges in this activity's own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			Radio71106.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Radio71106.this.cacheBound = true;
			Radio71106.this.audioCacheService.selectCache("audio_cache.dat");
			Radio71106.this.audioCacheService.loadAndMerge("Radio71106_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			Radio71106.this.cacheBound = false;
			// The cache listener is dropped along with the connection.
			Radio71106.this.cacheListener = null;
		}
	};

	// Toggles the elapsed time on and off while playback is paused
	private PeriodicRunner blinker = new PeriodicRunner(new Runnable()
	{
		@Override
		public void run()
		{
			if(Radio71106.this.timeView != null)
			{
				if(Radio71106.this.blinkOn)
				{
					Radio71106.this.timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					Radio71106.this.timeView.setVisibility(View.INVISIBLE);
				}
				// blinkOn starts false, so the first tick hides the time, and each tick after that
				// swaps visibility.
				Radio71106.this.blinkOn = !Radio71106.this.blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so a pause or stop ends the polling by itself.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(Radio71106.this.audioService == null)
			{
				return;
			}
			if(Radio71106.this.seekBar != null)
			{
				final int position = Radio71106.this.audioService.getPosition();
				// A position of -1 means the service has none; the bar gets -1, which a
				// ProgressBar clamps to its minimum, and the time text shows "0:00".
				if(position != -1)
				{
					Radio71106.this.seekBar.setProgress(position);
					Radio71106.this.setTimeText(TimeFormatter.format(position));
				}
				else
				{
					Radio71106.this.seekBar.setProgress(position);
					Radio71106.this.setTimeText("0:00");
				}
				if(Radio71106.this.audioService.isPlaying())
				{
					Radio71106.this.seekBar.postDelayed(Radio71106.this.progressRunnable, 1000L);
				}
				return;
			}
			// If seekBar is null, only the time text is updated, and the next poll is posted on
			// timeView instead.
			final int position = Radio71106.this.audioService.getPosition();
			if(position != -1)
			{
				Radio71106.this.setTimeText(TimeFormatter.format(position));
			}
			else
			{
				Radio71106.this.setTimeText("0:00");
			}
			if(Radio71106.this.audioService.isPlaying())
			{
				Radio71106.this.timeView.postDelayed(Radio71106.this.progressRunnable, 1000L);
			}
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions are ignored, so a row without a valid position starts no playback and
	 * sends no analytics event.
	 */
	@Override
	public void onItemClick(final int position)
	{
		if(position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71106");
	}

	/**
	 * The menu item id is set to the playlist position and the group id to the action, so
	 * onContextItemSelected gets the index from getItemId and the action from getGroupId: 1
	 * ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
	 */
	@Override
	public void onItemContextMenu(final ContextMenu menu, final int position)
	{
		if(playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		final AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices that report telephony, as well as when
		// ringtoneAllowed is set.
		if(ringtoneAllowed && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio71106_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.mivorio.dev130378.app151528.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 comes from the system write-settings screen opened by
	 * requestWriteSettingsPermission; once the permission is granted, the stored sound request
	 * moves on to the storage permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch(requestCode)
		{
		case 50:
			if(canWriteSettings())
			{
				if(pendingType != -1 && pendingIndex != -1)
				{
					requestSoundPermissionAndSet(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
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
	public void onClick(final View v)
	{
		if(v == null)
		{
			return;
		}
		final int id = v.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// Play pushes this playlist to the service before starting it, so pressing play
				// takes over from any other playlist; the track index is the local current index,
				// or 0 with no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio71106");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// When the service is playing this playlist, previous goes to the service; otherwise
			// only the local current index moves back and the list redraws, with no playback.
			if(isPlayingPlaylist())
			{
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingPlaylist())
			{
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Only SEQUENTIAL turns into SHUFFLE; any other mode turns into SEQUENTIAL.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a
			// null mode counts as OFF, so the first press gives ONE_TRACK.
			final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode)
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
		}
	}

	/**
	 * The item id holds the playlist index set in onItemContextMenu, so -1 marks an item from
	 * elsewhere and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int index = item.getItemId();
		if(index == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch(item.getGroupId())
		{
		// Setting a sound needs the system write-settings permission first; only with it does the
		// flow go on to the storage permission and the actual set.
		case 1:
			if(ringtoneAllowed)
			{
				if(canWriteSettings())
				{
					requestSoundPermissionAndSet(1, index);
				}
				else
				{
					requestWriteSettingsPermission(1, index);
				}
				return true;
			}
			return true;
		case 2:
			if(notificationAllowed)
			{
				if(canWriteSettings())
				{
					requestSoundPermissionAndSet(2, index);
				}
				else
				{
					requestWriteSettingsPermission(2, index);
				}
				return true;
			}
			return true;
		case 3:
			if(alarmAllowed)
			{
				if(canWriteSettings())
				{
					requestSoundPermissionAndSet(3, index);
				}
				else
				{
					requestWriteSettingsPermission(3, index);
				}
				return true;
			}
			return true;
		case 4:
			if(!shareAllowed)
			{
				return true;
			}
			Intent shareIntent = null;
			if(this.playlist != null)
			{
				final AudioItem listItem = this.playlist.getItem(index);
				if(listItem != null)
				{
					// buildNowPlayingText returns "" only when the item has neither a title nor a
					// URL, and in that case the shared text names the accent colour instead.
					String s = buildNowPlayingText(listItem);
					if(s.length() == 0)
					{
						final String colorName = com.mivorio.dev130378.app151528.ColorNames.getName(this, accentColor);
						s = getString(R.string.listening_to, colorName);
					}
					shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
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
			if(shareIntent != null)
			{
				startActivity(shareIntent);
				return true;
			}
			return true;
		// Shows progress dialog 3; onPrepareDialog for that id reads pendingItem and starts the
		// metadata fetch.
		case 6:
			if(this.playlist != null)
			{
				final AudioItem item2 = this.playlist.getItem(index);
				if(item2 != null)
				{
					item2.type.isLiveStream();
					this.pendingItem = item2;
					showDialog(3);
				}
			}
			return true;
		// Download-then-play, offered only for downloadable, non-live items: a PendingIntent to
		// the audio service's PLAY action carries the index, playlist id, manager prefix, title
		// and a nested PendingIntent that reloads the playlist file, and it is handed to the cache
		// download as the auto-play intent.
		case 11:
			if(this.playlist != null)
			{
				final AudioItem item2 = this.playlist.getItem(index);
				if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
				{
					// Each PendingIntent gets a new request code; with flags 0, an equal intent
					// under the same code would return the existing PendingIntent with its old
					// extras.
					final int actionId = RequestCodes.next();
					final Playlist savedPlaylist = this.playlist;
					final String title = item2.title;
					final Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
						null, this, com.mivorio.dev130378.app151528.AudioService.class);
					autoPlayIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
						index);
					autoPlayIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
					if(savedPlaylist != null)
					{
						autoPlayIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID",
							savedPlaylist.id);
					}
					autoPlayIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
							com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty())
					{
						autoPlayIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE",
								title);
					}
					final Intent loadIntent = com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.buildLoadIntent(this, "Radio71106_playlist.json");
					final int loadRequestId = RequestCodes.next();
					final PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestId, loadIntent, 0);
					autoPlayIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
							pendingLoadIntent);
					final PendingIntent autoPlayIntent2 = PendingIntent.getService(this, actionId, autoPlayIntent, 0);
					if(autoPlayIntent2 != null)
					{
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent that starts the cache service.
						if(this.audioCacheService != null)
						{
							this.audioCacheService.startDownload(item2.url, false, true, autoPlayIntent2);
						}
						else
						{
							final Intent cacheDownload = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), com.mivorio.dev130378.app151528.AudioCacheService.class);
							cacheDownload.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI",
									item2.url);
							cacheDownload.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
							cacheDownload.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", autoPlayIntent2);
							this.startService(cacheDownload);
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
						return true;
					}
					// This break is the only path in this case that reaches the analytics call
					// after the switch; every other path returns at once.
					break;
				}
			}
			return true;
		// A plain download with no auto-play, again only for downloadable, non-live items.
		case 12:
			if(this.playlist != null)
			{
				final AudioItem item2 = this.playlist.getItem(index);
				if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
				{
					if(this.audioCacheService != null)
					{
						this.audioCacheService.download(item2.url);
					}
					else
					{
						final Intent intent3 = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), com.mivorio.dev130378.app151528.AudioCacheService.class);
						intent3.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
						intent3.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
						this.startService(intent3);
					}
				}
			}
			return true;
		// Cancelling needs a bound cache service; without one, the request is silently ignored.
		case 13:
			if(this.playlist != null && this.audioCacheService != null)
			{
				final AudioItem item2 = this.playlist.getItem(index);
				if(item2 != null)
				{
					this.audioCacheService.cancelDownload(item2.url);
				}
			}
			return true;
		// Both groups play the chosen track and then break, so the play event is sent to
		// analytics.
		case 14:
		case 15:
			playTrack(index);
			break;
		// Pause is sent only when the service holds a playlist with the same content and the index
		// is valid; the index does not choose which track pauses.
		case 16:
			if(this.audioService != null && this.playlist != null)
			{
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isValidIndex(index);
				if(samePlaylist)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					final Intent intent4 = new Intent(this.audioService.getPauseAction(), null, this, this
							.audioService.getClass());
					this.startService(intent4);
				}
			}
			return true;
		case 17:
			if(this.audioService != null && this.playlist != null)
			{
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isValidIndex(index);
				if(samePlaylist)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					final Intent intent4 = new Intent(this.audioService.getStopAction(), null, this, this
							.audioService.getClass());
					this.startService(intent4);
				}
			}
			return true;
		// Resetting the position zeroes the service position when the service holds this playlist,
		// and zeroes the cached progress for the item's URI when the cache service is bound; the
		// list redraws only if one of these happened.
		case 18:
			if(this.audioService != null && this.playlist != null)
			{
				boolean updated = false;
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isValidIndex(index);
				if(samePlaylist)
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.resetPosition();
					if(this.audioCacheService != null)
					{
						this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
					}
					updated = true;
				}
				else if(this.audioCacheService != null)
				{
					this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
					updated = true;
				}
				if(updated)
				{
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Deletes the item's cached file, directly through the bound cache service or through a
		// DELETE intent when it is not bound.
		case 19:
			if(this.playlist != null)
			{
				final AudioItem item2 = this.playlist.getItem(index);
				if(item2 != null)
				{
					if(this.audioCacheService != null)
					{
						this.audioCacheService.deleteCache(item2.url);
					}
					else
					{
						final Intent intent5 = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
							null, this.getApplicationContext(), com.mivorio.dev130378.app151528.AudioCacheService.class);
						intent5.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item2.url);
						this.startService(intent5);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only through the breaks in groups 11, 14 and 15; all other groups return inside
		// the switch.
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio71106");
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers all three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio71106_activity_title);
		// The controls stub is filled with the radio layout; an inflated id of -1 (View.NO_ID)
		// keeps the ids inside that layout, which the button lookups below need.
		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			if(viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if(this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if(this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if(this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		if(this.stopButton == null)
		{
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if(this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.accentColor == -1)
		{
			this.accentColor = com.mivorio.dev130378.app151528.ColorNames.getDefault(this);
		}
		// True when the saved state had the info dialog showing or a metadata fetch pending;
		// either one makes the playlist load ignore the saved file's age.
		boolean isLive;
		if(savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isLive = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingItem != null)
			{
				isLive = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			this.pendingType = savedInstanceState.getInt("PendingType", -1);
			this.pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
			if(this.statusText != null)
			{
				this.setTitleText(this.statusText);
			}
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			isLive = false;
		}
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// replay it.
		final Intent i = this.getIntent();
		if(i != null && savedInstanceState == null)
		{
			this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;
		// When the playlist manager is idle, an expandable playlist is loaded from its JSON file
		// and arrives later by broadcast, while any other playlist is built right here from the
		// resource arrays.
		if(!com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio71106_track_types, R.array.Radio71106_track_files);
			if(this.playlistExpandable)
			{
				needRefresh = true;
				// With no dialog state the saved file may be up to 86,400,000 ms old (24 × 60 × 60
				// × 1000, one day); otherwise the maximum age is 0.
				final boolean needOnlineInfo = !this.showingTrackInfo && !isLive;
				long maxAgeInMillisecs;
				if(needOnlineInfo)
				{
					maxAgeInMillisecs = 86400000;
				}
				else
				{
					maxAgeInMillisecs = 0;
				}
				loadPlaylist(maxAgeInMillisecs);
			}
			else
			{
				// Built synchronously, so the adapter can be set up at once without waiting for a
				// broadcast.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio71106/radio_playlist_151528_130378_71106";
				final Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Radio71106_track_files,
						R.array.Radio71106_track_titles, R.array.Radio71106_track_descriptions,
						R.array.Radio71106_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();
				playlist = builder.build();
				this.updateAdapter();
			}
		}
		else
		{
			// While the manager is busy, the playlist comes from its broadcast; a fresh start
			// still works out whether the refresh action should show, and an ongoing expansion
			// shows the refresh animation.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio71106_track_types,
						R.array.Radio71106_track_files);
				needRefresh = playlistExpandable;
			}
			if(com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.isExpanding(this))
			{
				this.startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		// "window" is the WINDOW_SERVICE name; the rotation is recorded once at creation.
		final Display display = ( (WindowManager)getSystemService("window")).getDefaultDisplay();
		if(display != null)
		{
			this.rotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to take the text colour from the toolbar theme attribute.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch(id)
		{
		// The inflated view is kept in a field so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll offset; OK and cancel both clear
		// showingTrackInfo so the dialog is not brought back after recreation.
		case 2:
			//track info dialog
			final LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(com.mivorio.dev130378.app151528.R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						Radio71106.this.showingTrackInfo = false;
					}

				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						Radio71106.this.showingTrackInfo = false;
					}

				})
				.create();
		// Cancelling the progress dialog stops the fetch, forgets the pending item and removes the
		// managed dialog, so it is not restored with the activity.
		case 3:
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(this.getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface d)
				{
					if(Radio71106.this.loadTask != null)
					{
						Radio71106.this.loadTask.cancel(true);
						Radio71106.this.loadTask = null;
						Radio71106.this.pendingItem = null;
						Radio71106.this.removeDialog(3);
					}
				}

			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is always shown as a toolbar action, with the share icon.
		if(this.showShareAction)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.mivorio.dev130378.app151528.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when needRefresh is set; an animation asked for before the
		// menu existed starts here, once the item is known.
		if(this.needRefresh)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshAnimating)
			{
				this.startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	protected void onDestroy()
	{
		if(this.loadTask != null)
		{
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.pendingItem = null;
		if(this.blinker != null)
		{
			this.blinker.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Each case sets handled; false passes the item on to the superclass, and the shuffle
		// cases take that path after changing the mode.
		boolean handled = true;
		switch(item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list position is saved before expansion starts, so updateAdapter can scroll back to
		// it when the expanded playlist arrives.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio71106");
			Analytics.trackDiagnostic("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.stop:
			if(audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		// The service's now-playing text is preferred whenever the service has a track, with the
		// item URL appended when the item shows it; otherwise the local current item is used, and
		// an empty result falls back to the accent colour name.
		case R.id.share:
			String shareText = "";
			if(audioService != null && audioService.hasTrack())
			{
				final String trackTitle = audioService.getNowPlayingText();
				if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackTitle);
				}
				final AudioItem item2 = audioService.getCurrentItem();
				if(item2 != null)
				{
					if(item2.showsUrl())
					{
						if(shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += item2.url;
					}
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if(shareText.length() == 0)
			{
				final String colorName = com.mivorio.dev130378.app151528.ColorNames.getName(this, accentColor);
				shareText = getString(R.string.listening_to, colorName);
			}
			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if(!handled)
		{
			if(!super.onOptionsItemSelected(item))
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
		// The scroll position and current track are stored on every pause; updateAdapter reads the
		// position back.
		savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
		case 2:
			//track info
			if(!this.showingTrackInfo || this.trackInfoView == null)
			{
				return;
			}
			View headerView = this.trackInfoView.findViewById(R.id.title_text);
			if(headerView != null)
			{
				String text = this.trackInfoTitle;
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.track_has_no_title);
				}
				((TextView)headerView).setText(text);
			}
			headerView = this.trackInfoView.findViewById(R.id.artist_heading);
			final View line = this.trackInfoView.findViewById(R.id.artist_line);
			View view = this.trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when the value is non-empty, and hides all three otherwise.
			if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if(view != null)
				{
					((TextView)view).setText(this.trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			headerView = this.trackInfoView.findViewById(R.id.album_heading);
			final View line2 = this.trackInfoView.findViewById(R.id.album_line);
			view = this.trackInfoView.findViewById(R.id.album_text);
			if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if(line2 != null)
				{
					line2.setVisibility(View.VISIBLE);
				}
				if(view != null)
				{
					((TextView)view).setText(this.trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if(line2 != null)
				{
					line2.setVisibility(View.GONE);
				}
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			headerView = this.trackInfoView.findViewById(R.id.year_heading);
			final View line3 = this.trackInfoView.findViewById(R.id.year_line);
			view = this.trackInfoView.findViewById(R.id.year_text);
			if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if(line3 != null)
				{
					line3.setVisibility(View.VISIBLE);
				}
				if(view != null)
				{
					((TextView)view).setText(this.trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if(line3 != null)
				{
					line3.setVisibility(View.GONE);
				}
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
			view = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if(line4 != null)
				{
					line4.setVisibility(View.VISIBLE);
				}
				if(view != null)
				{
					((TextView)view).setText(this.trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if(line4 != null)
				{
					line4.setVisibility(View.GONE);
				}
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			headerView = this.trackInfoView.findViewById(R.id.description_heading);
			final View line5 = this.trackInfoView.findViewById(R.id.description_line);
			view = this.trackInfoView.findViewById(R.id.description_text);
			if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if(line5 != null)
				{
					line5.setVisibility(View.VISIBLE);
				}
				if(view != null)
				{
					((TextView)view).setText(this.trackInfoDescription);
					view.setVisibility(View.VISIBLE);
					final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if(scroller != null)
					{
						// The scroll is posted because the text just set has not been laid out
						// yet, so scrolling now would be clamped to the old content height.
						scroller.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroller.scrollTo(0, Radio71106.this.trackInfoScrollY);
							}

						});
					}
				}
			}
			else
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if(line5 != null)
				{
					line5.setVisibility(View.GONE);
				}
				if(view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			return;
		// Picks the metadata source: live streams use StreamInfoTask unless the URL matches
		// lastBadHtml, bundled assets use MetadataLoader on an asset file descriptor, and
		// everything else uses RemoteInfoTask on the URL.
		case 3:
			//progress
			final AudioItem item = this.pendingItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					if(this.isNewBadHtml(item.url))
					{
						final AudioItem savedItem = item;
						this.pendingItem = savedItem;
						// Start a task to get title and other metadata
						final StreamInfoTask task = new StreamInfoTask(new Radio71106_StreamInfoListener(this, item));
						this.loadTask = task;
						task.execute(item.url);
						return;
					}
					this.showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				final AudioItem savedItem = item;
				this.pendingItem = savedItem;
				final MetadataListener listener = new Radio71106_MetadataTrackInfoListener(this, item);
				if(item.isAsset())
				{
					final MetadataLoader task2 = new MetadataLoader(listener);
					this.loadTask = task2;
					try
					{
						final String fileName = item.url;
						final String folder = Radio71106.this.playlist != null ? Radio71106.this.playlist.folder : null;
						// A folder of "Radio71106/radio_playlist_151528_130378_71106" and a file
						// "a.mp3" give "Radio71106/radio_playlist_151528_130378_71106/a.mp3"; a
						// null or empty folder leaves the bare file name.
						final String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task2.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetName) });
						return;
					}
					catch(final IOException e)
					{
						// If the asset cannot be opened, the task and pending item are cleared and
						// an error runnable is posted instead of a dialog.
						e.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if(handler != null)
						{
							handler.post(new Radio71106_AssetErrorTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				final RemoteInfoTask task2 = new RemoteInfoTask(listener);
				this.loadTask = task2;
				task2.execute(item.url);
				return;
			}
			// With no pending item, for example when the item was not restored, an error runnable
			// is posted and a diagnostic is logged.
			if(handler != null)
			{
				handler.post(new Radio71106_UnableToGetTrackInfoRunnable(this));
			}
			Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
			return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the sound types passed to requestPermissions (1, 2 or 3), and 3
	 * becomes setTrackAsSound type 4; a grant result of 0 is PERMISSION_GRANTED. The pending
	 * request is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch(requestCode)
		{
		case 1:
			if(grantResults.length > 0 && grantResults[0] == 0)
			{
				this.setTrackAsSound(this.pendingIndex, 1);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == 0)
			{
				this.setTrackAsSound(this.pendingIndex, 2);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == 0)
			{
				this.setTrackAsSound(this.pendingIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return to the activity, an expandable playlist is refreshed from the manager's last
	 * status: EXPANDED expands again, and SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(this.playlistExpandable)
		{
			AdHelper.reset();
			final PlaylistStatus status = com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise no offset is saved
		// and onCreate falls back to 0.
		if(this.showingTrackInfo && this.trackInfoView != null)
		{
			final View scroller = this.trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null)
			{
				this.trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
		outState.putInt("PendingType", this.pendingType);
		outState.putInt("PendingIndex", this.pendingIndex);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only if neither bound nor binding; the START intent carries player type 3, the
		// same value every handoff here uses.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this,
				com.mivorio.dev130378.app151528.AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so start and stop stay paired.
		if(audioServiceReceiver == null)
		{
			final IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if(ringtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if(playlistReceiver == null)
		{
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// A no-op until the service is bound; onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved here only when the manager is not already saving or expanding it.
		if(playlistExpandable && !com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The title and seek bar references are dropped so they are looked up again, and the title
		// rewritten by updatePlaybackUi, after the next start.
		titleView = null;
		seekBar = null;
		if(timeView != null)
		{
			// Stops the once-a-second position polling while the activity is not visible.
			timeView.removeCallbacks(progressRunnable);
		}
		stopRefreshAnimation();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Protected Methods

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int titleColor)
	{
		// -1 means no swatch colour, so the controls keep their background and only the title
		// colour is applied.
		if(swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods

	private String buildNowPlayingText(final AudioItem listItem)
	{
		String nowPlaying = "";
		if(listItem != null)
		{
			String text = listItem.title;
			if(text != null && text.length() > 0)
			{
				final String artist = listItem.artist, album = listItem.album, year = listItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if(hasArtist)
					{
						text += artist;
						if(hasAlbum)
						{
							text += ", " + album;
						}
						if(hasYear)
						{
							text += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						text += album;
						if(hasYear)
						{
							text += ", " + year;
						}
					}
					else if(hasYear)
					{
						text += year;
					}
					text += ")";
				}
				if(listItem.showsUrl())
				{
					if(text.length() > 0)
					{
						text += " ";
					}
					text += listItem.url;
				}
				nowPlaying = text;
			}
			else
			{
				text = listItem.url;
				if(text != null && text.length() > 0)
				{
					nowPlaying = listItem.url;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	private void applyToolbarTheme(final int titleColor)
	{
		// -1 takes the text colour of the toolbar_theme attribute; if that attribute resolves to
		// 0, themeColor keeps its previous value.
		if(titleColor == -1)
		{
			final int rawTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app151528.R.attr.toolbar_theme);
			if(rawTheme != 0)
			{
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, rawTheme));
			}
		}
		else
		{
			this.themeColor = titleColor;
		}
		this.themeAccentColor = this.themeColor;
		final int rawTheme2 = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app151528.R.attr.toolbar_theme);
		if(rawTheme2 != 0)
		{
			this.themeAccentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, rawTheme2), this.themeColor);
		}
		// The play, pause and stop icons are tinted with SRC_IN, so only their shape keeps and the
		// colour comes entirely from themeColor.
		ImageView image = (ImageView)findViewById(R.id.play);
		if(image != null)
		{
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if(image != null)
		{
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if(text != null)
		{
			text.setTextColor(this.themeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if(text != null)
		{
			text.setTextColor(this.themeColor);
		}
		image = (ImageView)findViewById(R.id.stop);
		if(image != null)
		{
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install time, so the check
		// always passes.
		if(Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Expansion goes through the playlist manager: it receives a base playlist and the resource
	 * array ids, is told to save after expanding, and the result comes back as a PLAYLIST_EXPANDED
	 * broadcast.
	 */
	private void expandPlaylist()
	{
		final Intent serviceIntent = new Intent("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio71106/radio_playlist_151528_130378_71106";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		// The base playlist is stored in the manager before the service is started, so the manager
		// holds it when the intent arrives.
		com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.setLoadedPlaylist(expander.build());
		serviceIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71106_track_files);
		serviceIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71106_track_titles);
		serviceIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio71106_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71106_track_types);
		serviceIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio71106_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", 0);
	}

	/**
	 * The saved PLAYLIST_MODE preference wins, then the local playlist's mode, then the service's,
	 * and SEQUENTIAL last; a stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		final String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(mode != null)
		{
			return mode;
		}
		if(playlist != null)
		{
			mode = playlist.shuffleMode;
		}
		else if(audioService != null)
		{
			mode = audioService.getShuffleMode();
		}
		else
		{
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Only types 1, 2 and 4 are accepted, so callers must turn the alarm group code 3 into 4
	 * first, or this throws.
	 */
	private String getSoundTypeName(final int soundType)
	{
		int resId;
		switch(soundType)
		{
		case 4:
			resId = R.string.alarm_sound;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 1:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private boolean hasTelephony()
	{
		final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a device that reports
		// PHONE_TYPE_NONE is treated as lacking it.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isCachedFile(final String uri)
	{
		// True only when the cache service is bound and the path it gives for the URI exists on
		// disk.
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getCachePath(
			uri)).exists();
	}

	private boolean isNewBadHtml(final String uri)
	{
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	private void loadPlaylist(final long maxAgeInMillisecs)
	{
		final Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.action.LOAD", null,
			this, com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio71106_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}

	private void requestSoundPermissionAndSet(final int type, final int index)
	{
		// The request is recorded first, so permission callbacks and dialog handlers know what to
		// finish or clear.
		this.pendingType = type;
		this.pendingIndex = index;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0)
		{
			// With the storage permission already granted, the sound is set at once (group codes
			// 1, 2 and 3 become types 1, 2 and 4) and the pending request is cleared.
			switch(type)
			{
			case 2:
				this.setTrackAsSound(index, 2);
				break;
			case 1:
				this.setTrackAsSound(index, 1);
				break;
			case 3:
				this.setTrackAsSound(index, 4);
				break;
			}
			this.pendingType = -1;
			this.pendingIndex = -1;
		}
		else if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch(which)
						{
						// -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; the request code is
						// pendingType, which onRequestPermissionsResult switches on.
						case -1:
							ActivityCompat.requestPermissions(Radio71106.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						case -2:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
		}
		else
		{
			// With no rationale needed, the system dialog is requested directly, using the sound
			// type as the request code.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
		}
	}

	private void requestWriteSettingsPermission(final int type, final int index)
	{
		this.pendingType = type;
		this.pendingIndex = index;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					switch(which)
					{
					// Opens the system write-settings page for this package; the answer comes back
					// through onActivityResult with request 50.
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					case -2:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}

	private void resetProgress()
	{
		// The only place seekBar is looked up, so after onStop clears it the bar is found again on
		// the next reset.
		if(this.seekBar == null)
		{
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if(this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void savePlaylist()
	{
		final Intent serviceIntent = new Intent("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.action.SAVE", null,
			this, com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio71106_playlist.json");
		// The current playlist is stored in the manager before the SAVE intent goes out, so the
		// manager can save it.
		com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(serviceIntent);
	}

	private void savePlaylistState()
	{
		if(this.layoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0; the current track index and
			// player state are saved too, and commit writes at once.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1)
			{
				index = 0;
			}
			final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The mode goes to the local playlist and to the service's playlist, which may be the same
	 * object, and is persisted, so getPlaylistMode returns it on every later read.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String msg)
	{
		if(this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if(this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Callers from the options menu pass null, so those changes show no toast.
		if(msg != null && msg.length() > 0)
		{
			this.showToast(msg);
		}
	}

	/**
	 * REPEAT_MODE is read back by PlaylistManagerReceiver and applied to every playlist it loads
	 * or expands.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg)
	{
		if(this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if(this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(msg != null && msg.length() > 0)
		{
			this.showToast(msg);
		}
	}

	private void setTimeText(final String text)
	{
		if(this.timeView == null)
		{
			this.timeView = (TextView)this.findViewById(R.id.time_current);
		}
		if(this.timeView != null)
		{
			this.timeView.setText(text);
		}
	}

	private void setTitleText(final String text)
	{
		// statusText is saved across recreation, and the Stopped state handling compares it with
		// the no-track text.
		this.statusText = text;
		if(this.titleView == null)
		{
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if(this.titleView != null)
		{
			this.titleView.setText(text);
		}
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(final String text)
	{
		if(text == null || text.length() == 0)
		{
			return;
		}
		// A single Toast is reused, so quick toggles replace its text instead of queueing up
		// several toasts.
		if(this.toast == null)
		{
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if(this.toast != null)
		{
			this.toast.setText(text);
			this.toast.show();
		}
	}

	/**
	 * Called by the metadata listeners; it clears the task state at once, while the dialog work is
	 * posted to the main thread: the progress dialog is dropped, the fields are filled, the scroll
	 * is reset and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata meta)
	{
		this.loadTask = null;
		this.pendingItem = null;
		if(this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Radio71106.this.removeDialog(3);
					Radio71106.this.setTrackInfoText(item, meta);
					Radio71106.this.trackInfoScrollY = 0;
					Radio71106.this.showingTrackInfo = true;
					Radio71106.this.showDialog(2);
					Analytics.trackDiagnostic("Radio", "Show Track Info", (Radio71106.this.isNewBadHtml(
						item.url) ? "Valid 7.html" : "Invalid 7.html"));
				}

			});
		}
	}

	private void setTrackAsSound(final int index, final int type)
	{
		// Setting a sound needs mounted external storage; live streams are refused, and a ringtone
		// is refused on devices without telephony.
		if("mounted".equals(Environment.getExternalStorageState()))
		{
			if(this.playlist != null)
			{
				AudioItem item = null;
				if(this.playlist.isValidIndex(index))
				{
					item = this.playlist.getItem(index);
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if(!this.hasTelephony() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The ringtone service gets the item, the playlist folder and the type;
						// its outcome arrives as RINGTONE_SET or ERROR broadcasts to
						// SetRingtoneReceiver.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackInfoText(final AudioItem item, final StreamMetadata meta)
	{
		// Metadata is compared by identity with StreamMetadata.empty(), so the empty placeholder
		// gets only the item title and no stream section.
		if(meta != null && meta != StreamMetadata.empty())
		{
			final String lineDelim = System.getProperty("line.separator");
			final String songTitle = meta.getSongTitle();
			// With a song title, the dialog shows the item title, a blank line and then the song;
			// an empty song title leaves just the item title.
			this.trackInfoTitle = (songTitle.length() > 0) ? item.title + lineDelim + lineDelim + songTitle : item.title;
			int id = R.string.metadata_status_offline;
			// A status of 0 shows the offline label, and any other value the online label.
			if(meta.status != 0)
			{
				id = R.string.metadata_status_online;
			}
			this.trackInfoShoutcast = getString(id)
					+ lineDelim
					+ this.getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)
					+ lineDelim
					+ this.getString(R.string.metadata_peak_listeners, meta.peakListeners)
					+ lineDelim
					+ this.getString(R.string.metadata_max_listeners, meta.maxListeners)
					+ lineDelim
					+ this.getString(R.string.metadata_bitrate, meta.bitrate);
		}
		else
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared, so the info dialog hides those sections.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private void startBlinking()
	{
		if(this.blinker != null)
		{
			this.blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Does nothing while timeView is null; when it runs, the time is left visible so the
		// blinker does not leave it hidden.
		if(this.blinker != null && this.timeView != null)
		{
			this.blinker.stop();
			this.timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startRefreshAnimation()
	{
		// If the refresh item exists, its action view expands now; otherwise refreshAnimating
		// stays true so onCreateOptionsMenu starts it later.
		boolean startAnimation = true;
		if(this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startAnimation = false;
		}
		this.refreshAnimating = startAnimation;
	}

	private void stopRefreshAnimation()
	{
		if(this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping track of what the service is
	 * playing. If the service holds a different playlist object, the new one must have the same
	 * content or the method returns without a handoff. The service's current index is kept if it
	 * still points at the playing item; otherwise the item is looked up by identity and then by
	 * URL. The new playlist also takes the service's state.
	 */
	private void syncPlaylist(final Playlist newPlaylist)
	{
		if(this.audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				if(!servicePlaylist.equals((Object)this.playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						final AudioItem current = this.audioService.getCurrentItem();
						if(current != null)
						{
							index = newPlaylist.indexOf(current);
							if(index == -1)
							{
								index = newPlaylist.indexOfUrl(current.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			// A service with no playlist also gets the new one here.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private void updateAdapter()
	{
		if(this.recyclerView == null)
		{
			return;
		}
		if(this.recyclerView.getAdapter() == null)
		{
			// The adapter is created once with the radio row layout; later calls only swap the
			// playlist inside it.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio71106));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// Scrolls back to the position savePlaylistState stored, or to 0 if there is none.
			final int index = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}
		}
		if(this.playlist != null && this.audioService != null)
		{
			if(this.autoPlayTrack >= 0)
			{
				// A requested track plays only while the service is stopped, or paused on a
				// playlist with different content, so playback in progress is never interrupted;
				// the request is used up either way.
				final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Auto-play proceeds only while the service is stopped, or while it is paused on a
				// different playlist.
				if(this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
				{
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayFirst)
				{
					return;
				}
				final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
				{
					this.playTrack(0);
				}
			}
			// autoPlayFirst is cleared only once both the playlist and the service exist, so an
			// early call leaves it for onServiceConnected.
			autoPlayFirst = false;
		}
	}

	private void updatePlaybackUi()
	{
		// Updates the controls only while the service is playing this playlist.
		if(audioService != null && isPlayingPlaylist())
		{
			if(audioService.hasTrack())
			{
				// The title is written only when titleView is null, which playTrack and onStop
				// arrange so that a new track or a restart refreshes it.
				if(this.titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				final String text = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(text);
				if(audioService.isPlaying() && timeView != null)
				{
					// Removing the callback first keeps only one polling chain running.
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(final boolean playing)
	{
		// Playing counts only for this playlist, so exactly one of the play and pause buttons is
		// visible, and play shows whenever the service plays something else.
		final boolean playing2 = playing && isPlayingPlaylist();
		if(this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if(this.playButton != null)
		{
			if(playing2)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if(this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null)
		{
			if(playing2)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String getEventName()
	{
		// Always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Private methods with no annotations and not overrides

	private boolean isPlayingPlaylist()
	{
		// Compares playlist content with isSameAs rather than identity, so a reloaded copy of the
		// same list still counts.
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private void playTrack(final int index)
	{
		if(this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}
		// The item is taken from the adapter, and playback starts only if that item exists and the
		// service is known.
		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing titleView makes the next updatePlaybackUi write the new track's title.
			titleView = null;
			// Normally bound by now; if not, binding is started with the play intent, and
			// onServiceConnected updates the UI.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist becomes the activity's
	 * playlist, a missing file starts an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			int autoPlay = 0;
			if("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if(audioService != null)
				{
					// Checked before the playlist is replaced: the new one goes to the service
					// only if the service has no playlist or holds one with the same content as
					// the old one.
					autoPlay = (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)) ? 1 : 0;
				}
				// The saved repeat mode (OFF by default) and the shuffle mode are applied to every
				// loaded playlist, whatever the file contains.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist savedPlaylist = com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.getLoadedPlaylist();
				if(savedPlaylist != null)
				{
					Radio71106.this.playlist = savedPlaylist;
					Radio71106.this.playlist.repeatMode = repeatMode;
					Radio71106.this.playlist.shuffleMode = shuffleMode;
					syncPlaylist(Radio71106.this.playlist);
					updateAdapter();
					// The loaded playlist is saved again at once.
					savePlaylist();
					if(autoPlay != 0)
					{
						// autoPlay is non-zero only when audioService was checked non-null above,
						// so this call cannot hit a null service.
						audioService.setPlaylist(Radio71106.this.playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if(Radio71106.this.audioService != null && isPlayingPlaylist()
							&& Radio71106.this.audioService.getState() == com.mivorio.dev130378.app151528.AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if(audioService != null)
				{
					autoPlay = (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)) ? 1 : 0;
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist savedPlaylist = com.mivorio.dev130378.app151528.Radio71106_PlaylistManager.getLoadedPlaylist();
				if(savedPlaylist != null)
				{
					Radio71106.this.playlist = savedPlaylist;
					Radio71106.this.playlist.repeatMode = repeatMode;
					Radio71106.this.playlist.shuffleMode = shuffleMode;
					syncPlaylist(Radio71106.this.playlist);
					updateAdapter();
					if(autoPlay != 0)
					{
						audioService.setPlaylist(Radio71106.this.playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev130378.app151528.Radio71106.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// The status string must name a PlaylistStatus constant, or valueOf throws.
					final PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch(statusEnum)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{

		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action))
			{

			}
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts about any other playlist are ignored, so the controls show only this
			// playlist's playback.
			if(!Radio71106.this.isPlayingPlaylist())
			{
				return;
			}
			if("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				final com.mivorio.dev130378.app151528.AudioService.PlaybackState newState =
					com.mivorio.dev130378.app151528.AudioService.PlaybackState.valueOf(state);
				switch(newState)
				{
				// Preparing shows the pause button, hides no time, resets progress to 0 and takes
				// the title from the service.
				case Preparing:
					if(audioService != null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared on stop unless it already shows the no-track text.
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTitleText("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list, so rows can show the new playback state.
				final RecyclerView.Adapter adapter = Radio71106.this.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position arrives in the broadcast; 0 is used when the extra is missing.
					final int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					final int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else
			{
				String text = null;
				if("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows the no-track string, and while the service
					// is stopped any other text is replaced by an empty title unless the title
					// already shows the no-track text.
					if(text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if(audioService != null
							&& audioService.getState() == com.mivorio.dev130378.app151528.AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
					setTitleText(text);
				}
				else if(!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action))
				{
					if("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action))
					{
						// Errors replace the title only when they carry a message.
						text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
						if(text != null)
						{
							setTitleText(text);
						}
					}
				}
			}
		}

	}

	/**
	 * Task to synchronise downloads and cache and the device storage
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio71106 owner;

		@Override
		protected final Object doInBackground(final Object[] args)
		{
			boolean modified = false;
			if(this.owner.playlist != null && this.owner.audioCacheService != null)
			{
				// A file counts as present only when isCacheAvailable is true and the file exists,
				// so when this is false every cached flag is cleared.
				final boolean online = NetworkState.isCacheAvailable();
				final boolean isAllowed = NetworkState.isDownloadAllowed();
				if(this.owner.audioService != null)
				{
					modified = false;
					final boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					// For another playlist, AudioItem.empty() stands in for the playing item, so
					// no row matches it as current.
					final AudioItem playerItem = (!samePlaylist) ? AudioItem.empty() : this.owner.audioService.getCurrentItem();
					final int trackCount = this.owner.playlist.size();
					for(int i = 0; i < trackCount && !this.isCancelled(); ++i)
					{
						final AudioItem item = this.owner.playlist.getItem(i);
						if(item != null)
						{
							final String uri = item.url;
							final boolean currentItem = item.isSameAs(playerItem);
							if(this.owner.audioCacheService.hasCacheEntry(uri))
							{
								final CacheItem cached = this.owner.audioCacheService.getCacheItem(uri);
								// A cached entry whose file is gone loses its flag; a DOWNLOADED
								// entry gets the flag when its file exists and returns to NONE
								// when it does not.
								if(cached.cached)
								{
									boolean fileExists = false;
									if(online && this.owner.isCachedFile(cached.fileName))
									{
										fileExists = true;
									}
									if(!fileExists)
									{
										this.owner.audioCacheService.setItemFlag(uri, false);
										modified = true;
									}
								}
								else if(cached.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if(online && this.owner.isCachedFile(cached.fileName))
									{
										fileExists = true;
									}
									if(fileExists)
									{
										this.owner.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								final CacheItem.CacheState state = cached.state;
								// Queued entries start downloading only while downloads are
								// allowed, and only for downloadable, non-live items.
								if(isAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										this.owner.audioCacheService.download(item.url);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item is set to STOPPED.
									if(!samePlaylist || !currentItem)
									{
										this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current item's cache status follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and nothing changes when
							// stopped.
							if(samePlaylist && currentItem)
							{
								if(this.owner.audioService.isPlaying())
								{
									if(this.owner.audioService.isStreaming())
									{
										this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if(this.owner.audioService.isPaused())
								{
									this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the file check runs, and playback states are left
					// alone.
					final int trackCount = this.owner.playlist.size();
					for(int i = 0; i < trackCount && !this.isCancelled(); ++i)
					{
						final AudioItem item = this.owner.playlist.getItem(i);
						if(item != null)
						{
							final String uri = item.url;
							if(this.owner.audioCacheService.hasCacheEntry(uri))
							{
								final CacheItem cached = this.owner.audioCacheService.getCacheItem(uri);
								if(cached.cached)
								{
									boolean fileExists = false;
									if(online && this.owner.isCachedFile(cached.fileName))
									{
										fileExists = true;
									}
									if(!fileExists)
									{
										this.owner.audioCacheService.setItemFlag(uri, false);
										modified = true;
									}
								}
								else if(cached.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									if(online && this.owner.isCachedFile(cached.fileName))
									{
										fileExists = true;
									}
									if(fileExists)
									{
										this.owner.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean modified = (Boolean)result;
			// The list redraws only if the task was not cancelled, something changed and the list
			// still exists.
			if(!this.isCancelled() && modified && this.owner.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
