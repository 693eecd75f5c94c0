/*
 * Drives a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, skip and per-row actions to AudioService
 * and AudioCacheService as startService intents. onStart binds AudioService through
 * audioConnection and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them; audioService stays null until onServiceConnected runs, so its uses are guarded
 * by null checks or by isPlaylistPlaying. Loading, expanding and saving the playlist go through
 * Radio136562_PlaylistManager, which hands results back through its static current playlist plus
 * PLAYLIST_* broadcasts that PlaylistManagerReceiver adopts. Track details are fetched behind
 * progress dialog 3 and shown in dialog 2 from the trackInfo* fields, which onSaveInstanceState
 * and onCreate carry across recreation.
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

public class Radio136562 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; read only by isParentReachable to test whether the "material" theme
	 * is in use.
	 */
	private static ThemeHelper themeChecker = new ThemeHelper();
	/**
	 * Holds the html string that TrackInfoResultListener.onError reports for error codes -1 and
	 * -3. isNotLastBadHtml compares a stream URL with it, and on a match onPrepareDialog shows
	 * empty metadata at once instead of starting another StreamInfoTask. It is saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadInfoHtml;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means not chosen yet; onCreate then fills it from ColorNames.getDefault, and the share
	 * paths use ColorNames.getName with it as fallback text.
	 */
	int themeIndex = -1;
	/**
	 * True while details dialog 2 should be on screen. The dialog's OK and cancel listeners clear
	 * it, onPrepareDialog fills nothing while it is false, and it is saved so a recreated activity
	 * still counts as showing track info.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo* strings are the text shown in dialog 2. setTrackInfo, TrackInfoErrorRunnable
	 * and TrackMetadataListener fill them before showDialog(2), and onPrepareDialog hides a
	 * section's heading, divider and text whenever its string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	/**
	 * Vertical scroll of the details dialog's scroll view. onSaveInstanceState captures it while
	 * the dialog shows, onPrepareDialog reapplies it, and each fresh result resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. onPrepareDialog for dialog 3 reads it to start the
	 * fetch; a non-null value restored in onCreate also counts as restored track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running detail fetch. The progress dialog's cancel listener and onDestroy cancel it; success
	 * and error paths set it back to null.
	 */
	Cancelable trackInfoTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed. startRefreshAnimation falls back to the refreshAnimating flag while it is null.
	 */
	private MenuItem refreshMenuItem;
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private ImageButton stopButton;

	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * When true, refreshList or onServiceConnected starts track 0. onCreate resets it to false.
	 */
	private boolean autoStartPending;

	private SeekBar seekBar;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;
	/**
	 * pendingPermissionType and pendingTrackIndex hold a ringtone, notification or alarm request
	 * (type 1, 2 or 3 and a row position) while the write-settings screen or the storage
	 * permission prompt is open. -1 means no request; both are saved in the instance state so the
	 * request survives recreation.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private CacheListeners cacheListeners;
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
	 * playlist is expandable.
	 */
	private boolean needsRefreshAction;
	private Toast toast = null;
	/**
	 * Records a refresh animation requested before the refresh item existed, so
	 * onCreateOptionsMenu can start it once the item is found. Saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * ARGB colour applied to the play, pause and stop icons and the title and time text until
	 * applyThemeColors resolves one from the toolbar theme.
	 */
	private int defaultColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * serviceBinding is true from bindService until onStop, and serviceBound from
	 * onServiceConnected until onStop or onServiceDisconnected; onStart checks both so it never
	 * binds twice.
	 */
	private boolean cacheServiceBound;
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and the Stopped handling compares it with the no_track string.
	 */
	private String statusText;
	private View trackInfoView;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * A no-argument Handler attaches to the looper of the thread that constructs the activity, the
	 * main thread, so runnables posted to it may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; stays -1 if no default display is returned.
	 */
	private int initialRotation = -1;
	/**
	 * Row to start playing, read from the "AutoPlayTrack" extra on a fresh launch only.
	 * refreshList or onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound to the adapter, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();

		Analytics.trackEvent("Radio", "Play", "Radio136562");
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// The menu's group id names the action and its item id carries the row position, so
		// onContextItemSelected can recover both. For example, row 5 with ringtones enabled adds
		// an item with group 1 and id 5.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track-info entry is added only when the row has an item; without one the header
			// falls back to a generic title.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone entries also need telephony, since hasPhoneSupport is false on devices whose
		// phone type is none.
		if (ringtoneEnabled && hasPhoneSupport()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio136562_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected boolean isParentReachable() {
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened from requestWriteSettingsPermission.
		// If permission was granted, the stored request resumes; otherwise the pending pair is
		// cleared so a later permission result cannot act on it.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		// Buttons are matched by view id, so any view registered with this listener must carry one
		// of the ids below.
		int id = v.getId();
		Intent serviceIntent = null;

		if (id == R.id.play) {
			// Play hands the service the activity's playlist and starts at its current index, or 0
			// when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				serviceIntent
						.putExtra(
								"com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra(
						"com.mivorio.dev130378.app151528.extra.PLAYER_TYPE",
						3);
				startService(serviceIntent);

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();

				Analytics.trackEvent("Radio", "Play", "Radio136562");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}

		} else if (id == R.id.prev) {
			// When the service is already playing this playlist it moves itself; otherwise only
			// the local current index steps back and the list is redrawn to show the new
			// selection, without starting playback.
			if (isPlaylistPlaying()) {
				serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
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
		} else if (id == R.id.next) {
			// Same split as previous: the service advances when it holds this playlist, otherwise
			// only the local selection moves, with reason MANUAL.
			if (isPlaylistPlaying()) {
				serviceIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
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
			// Toggles between SEQUENTIAL and SHUFFLE, using getPlaylistMode so the current mode
			// comes from the playlist, the service or the stored preference.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode,
						getString(R.string.audio_shuffle_is_on));
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(
						repeatMode,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode,
						getString(R.string.repeat_is_off));
				break;
			default:
				return;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onItemContextMenu; -1 marks items that did not
		// come from that scheme, and those go to the superclass.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent serviceIntent;

		// Cases that break out of the switch still return true at the end; only unknown groups and
		// id -1 reach the superclass.
		switch (groupId) {
		case 1:
			// For groups 1 to 3 a disabled feature just breaks. Otherwise the request runs now if
			// settings may be written, or the write-settings dialog stores it first.
			if (!ringtoneEnabled) {
				break;
			}

			if (canWriteSettings()) {
				setSoundWithPermission(1, position);
			} else {
				requestWriteSettingsPermission(1, position);
			}

			return true;
		case 2:
			if (!notificationEnabled) {
				break;
			}

			if (canWriteSettings()) {
				setSoundWithPermission(2, position);
			} else {
				requestWriteSettingsPermission(2, position);
			}

			return true;
		case 3:
			if (!alarmEnabled) {
				break;
			}

			if (canWriteSettings()) {
				setSoundWithPermission(3, position);
			} else {
				requestWriteSettingsPermission(3, position);
			}

			return true;
		case 4:
			if (!shareEnabled) {
				break;
			}

			// Shares the selected row rather than the playing track. buildNowPlayingText returns
			// an empty string when the item has neither title nor URL, and the themed name is used
			// instead.
			Intent shareIntent = null;

			if (playlist != null) {
				AudioItem shareItem = playlist.getItem(position);

				if (shareItem != null) {
					String nowPlaying = buildNowPlayingText(shareItem);

					if (nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeIndex));
					}

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}

			if (shareIntent != null) {
				startActivity(shareIntent);
				return true;
			}
			break;
		case 6:
			// Stores the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
			// actual fetch.
			if (this.playlist != null) {
				AudioItem item1 = playlist.getItem(position);

				if (item1 != null) {
					PlayerType audioFile = item1.type;
					boolean livePlayer = audioFile.isLiveStream();
					trackInfoItem = item1;
					showDialog(3);
				}
			}
			break;
		case 11:
			// Download-then-play applies only to downloadable items that are not live streams.
			if (playlist == null) {
				break;
			}

			AudioItem curItem = playlist.getItem(position);

			if (curItem == null) {
				break;
			}

			if (!curItem.isDownloadable()) {
				break;
			}

			if (curItem.type.isLiveStream()) {
				break;
			}

			// Builds a PendingIntent that later tells AudioService to play this row and carries a
			// second PendingIntent that reloads the saved playlist file. Each gets its own
			// RequestCodes.next() value so that, with flags 0, neither is matched to another
			// pending intent and reused with old extras.
			int requestCode = RequestCodes.next();
			Playlist currentPlaylist = playlist;
			String eventTitle = curItem.title;
			serviceIntent = new Intent(
					"com.mivorio.dev130378.app151528.audio.action.PLAY",
					null, this, AudioService.class);
			serviceIntent
					.putExtra(
							"com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
							position);
			serviceIntent
					.putExtra(
							"com.mivorio.dev130378.app151528.extra.PLAYER_TYPE",
							3);

			if (currentPlaylist != null) {
				serviceIntent
						.putExtra(
								"com.mivorio.dev130378.app151528.extra.PLAYLIST_ID",
								currentPlaylist.id);
			}

			serviceIntent
					.putExtra(
							"com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
							Radio136562_PlaylistManager.getActionPrefix());

			if (eventTitle != null && !eventTitle.isEmpty()) {
				serviceIntent.putExtra(
						"com.mivorio.dev130378.app151528.extra.TITLE",
						eventTitle);
			}

			Intent playlistIntent = Radio136562_PlaylistManager
					.createLoadIntent(this,
							"Radio136562_playlist.json");
			serviceIntent
					.putExtra(
							"com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									RequestCodes.next(),
									playlistIntent, 0));
			PendingIntent autoPlayIntent = PendingIntent.getService(this,
					requestCode, serviceIntent, 0);

			// Without the play PendingIntent nothing could start playback after the download, so
			// the download is not queued.
			if (autoPlayIntent == null) {
				Toast.makeText(this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				return true;
			}

			// A bound cache service is called directly; otherwise the same request goes out as a
			// DOWNLOAD intent carrying the URL, the autoplay flag and the PendingIntent.
			if (audioCacheService != null) {
				audioCacheService.startDownload(curItem.url,
						false, true, autoPlayIntent);
			} else {
				Intent queueIntent = new Intent(
						"com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
				queueIntent.putExtra(
						"com.mivorio.dev130378.app151528.extra.FROM_URI",
						curItem.url);
				queueIntent.putExtra(
						"com.mivorio.dev130378.app151528.extra.AUTOPLAY",
						true);
				queueIntent.putExtra(
						"com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT",
						autoPlayIntent);
				startService(queueIntent);
			}

			String downloadEventName = getEventName();
			String downloadActivityTitle = getActivityTitleForAnalytics();

			Analytics.trackEvent("Radio", "Play", "Radio136562");
			return true;
		case 12:
			// Download only: the same checks as group 11, with autoplay false and no
			// PendingIntent.
			if (playlist == null) {
				break;
			}

			AudioItem item3 = playlist.getItem(position);

			if (item3 == null) {
				break;
			}

			if (!item3.isDownloadable()) {
				break;
			}

			if (item3.type.isLiveStream()) {
				break;
			}

			if (audioCacheService != null) {
				audioCacheService.download(item3.url);
			} else {
				Intent queueIntent = new Intent(
						"com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
				queueIntent.putExtra(
						"com.mivorio.dev130378.app151528.extra.FROM_URI",
						item3.url);
				queueIntent.putExtra(
						"com.mivorio.dev130378.app151528.extra.AUTOPLAY",
						false);
				startService(queueIntent);
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service; without it the request falls through and
			// is still reported as handled.
			if (this.playlist != null && audioCacheService != null) {
				AudioItem item2 = playlist.getItem(position);

				if (item2 != null) {
					String cancelUri = item2.url;
					audioCacheService.cancelDownload(cancelUri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);

			String playEventName = getEventName();
			String playActivityTitle = getActivityTitleForAnalytics();

			Analytics.trackEvent("Radio", "Play", "Radio136562");
			break;
		case 16:
			// Pause, and stop in group 17, act only when the service is playing this playlist and
			// the row is its current track; autoplay is switched off first.
			if (audioService == null) {
				break;
			}

			if (playlist == null) {
				break;
			}

			if (!isPlaylistPlaying() || !playlist.isCurrentIndex(position)) {
				break;
			}

			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			serviceIntent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
			startService(serviceIntent);

			return true;
		case 17:
			if (audioService == null) {
				break;
			}

			if (playlist == null) {
				break;
			}

			if (!isPlaylistPlaying() || !playlist.isCurrentIndex(position)) {
				break;
			}

			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			serviceIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(serviceIntent);

			return true;
		case 18:
			if (audioService == null) {
				break;
			}

			if (playlist == null) {
				break;
			}

			// Resets a row's saved position. For the current track of the playing playlist the
			// service position is reset too; any reset through the cache service stores progress 0
			// for that row's URI. The list is redrawn only if something changed.
			boolean isCurrentPlaylist = isPlaylistPlaying()
					&& playlist.isCurrentIndex(position);
			boolean changed = false;

			if (isCurrentPlaylist) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				audioService.resetPosition();

				if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
				}

				changed = true;
			} else if (audioCacheService != null) {
				audioCacheService.setProgress2(playlist.getUri(position), 0);
				changed = true;
			}

			if (!changed) {
				break;
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter == null) {
				break;
			}

			adapter.notifyDataSetChanged();

			return true;

		case 19:
			if (playlist == null) {
				break;
			}

			// Deletes the cached copy for the row's URL, directly through the bound cache service
			// or through a DELETE intent.
			AudioItem deleteItem = playlist.getItem(position);

			if (deleteItem == null) {
				break;
			}

			String deleteUri = deleteItem.url;

			if (audioCacheService != null) {
				audioCacheService.deleteCache(deleteUri);
			} else {
				Intent queueIntent = new Intent(
						"com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
						null, getApplicationContext(),
						AudioCacheService.class);
				queueIntent.putExtra(
						"com.mivorio.dev130378.app151528.extra.FROM_URI",
						deleteUri);
				startService(queueIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio136562_activity_title);
		// The controls layout is inflated into the stub before the buttons are looked up, because
		// play, pause and stop live in radio_controls. Passing -1 to setInflatedId leaves the
		// inflated root with its own id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			View inflatedStub = controlsStub.inflate();

			if (inflatedStub == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the following calls dereference it without a
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ColorNames.getDefault(this);
		}

		// restoredTrackInfo becomes true when the dialog was showing or a fetch item was saved; it
		// later switches the playlist load to a maximum age of 0.
		boolean restoredTrackInfo = false;

		if (savedInstanceState != null) {
			restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			lastBadInfoHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				restoredTrackInfo = true;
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
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}

		Intent intent = getIntent();

		// Read only on a fresh launch, so a rotation does not replay the autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;

		// If the manager is already loading or expanding, no second request is sent; its broadcast
		// will deliver the playlist, and only an expansion restarts the refresh animation.
		if (Radio136562_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio136562_track_types, R.array.Radio136562_track_files);
				needsRefreshAction = playlistExpandable;
			}

			if (Radio136562_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// An expandable playlist is loaded from its saved file. On a plain launch the maximum
			// age is 86400000 ms, 24 hours; with track info showing or restored it is 0.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio136562_track_types, R.array.Radio136562_track_files);

			if (playlistExpandable) {
				needsRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? (long) 86400000
						: 0L);
			} else {
				// A non-expandable playlist is built in memory from the resource arrays, in the
				// current shuffle mode with repeat OFF, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio136562/radio_playlist_151528_130378_136562";
				expander = expander.withResources(this,
						R.array.Radio136562_track_files,
						R.array.Radio136562_track_titles,
						R.array.Radio136562_track_descriptions,
						R.array.Radio136562_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track details; its inflated view is kept in trackInfoView because
		// onPrepareDialog fills it and onSaveInstanceState reads its scroll position. Both of its
		// exits clear showingTrackInfo.
		switch (id) {
		case 2:
			LayoutInflater li = LayoutInflater.from(this);
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialogInterface,
										int i) {

									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialogInterface) {

							showingTrackInfo = false;
						}
					}).create();
		// Dialog 3 is the indeterminate wait shown while details load. Cancelling it stops the
		// running task, forgets the item and removes the dialog so no result is applied after the
		// user gave up.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialogInterface) {

							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the action bar with an icon, or removed when sharing
		// through the menu is off.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(2);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(2);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed, and a refresh
		// requested before the menu existed is started here.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels any detail fetch so no result arrives after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position is saved before the playlist is replaced, so refreshList can
			// scroll back to it afterwards.
			savePositionState();
			expandPlaylist();

			String eventName = getEventName();
			String activityTitle = getActivityTitleForAnalytics();

			Analytics.trackEvent("Radio", "Refresh", "Radio136562");

			Analytics.trackDiagnostic("Radio", "Refresh", null);
			break;
		case R.id.repeat_mode_all:
			if (null != playlist) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}

			break;
		case R.id.repeat_mode_off:
			if (null != playlist) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}

			break;
		case R.id.repeat_mode_single:
			if (null != playlist) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}

			break;
		// Prefers what the service is playing: its now-playing text wrapped in listening_to, plus
		// the item URL when showsUrl allows it. Without a service track it uses the playlist's
		// current item; with neither it names the theme colour.
		case R.id.share:
			Intent shareIntent = null;
			String nowPlaying = "";
			boolean shared = false;

			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();

				if (nowPlayingText != null
						&& nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.showsUrl()) {
					String uri = currentItem.url;

					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}

					nowPlaying = nowPlaying + uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(currentItem);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeIndex));
			}

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			shared = true;

			if (shared) {
				startActivity(shareIntent);
			}
			break;
		// Both shuffle cases leave handled false, so after the mode change the item also reaches
		// the superclass.
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.stop:
			if (null != audioService) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}

			break;
		default:
			handled = false;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position and playback state every time the activity leaves the
		// foreground.
		savePositionState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled only while showingTrackInfo is true and its view exists. Each section
		// is shown with its text when the string is non-empty and hidden entirely otherwise.
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (titleTextView != null) {
				String titleText = trackInfoTitle != null
						&& trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
				titleTextView.setText(titleText);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistDivider = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistDivider != null) {
					artistDivider.setVisibility(View.VISIBLE);
				}

				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}

				if (artistDivider != null) {
					artistDivider.setVisibility(View.GONE);
				}

				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumDivider = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (albumDivider != null) {
					albumDivider.setVisibility(View.VISIBLE);
				}

				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}

				if (albumDivider != null) {
					albumDivider.setVisibility(View.GONE);
				}

				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearDivider = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearDivider != null) {
					yearDivider.setVisibility(View.VISIBLE);
				}

				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}

				if (yearDivider != null) {
					yearDivider.setVisibility(View.GONE);
				}

				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastDivider != null) {
					shoutcastDivider.setVisibility(View.GONE);
				}

				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastDivider != null) {
					shoutcastDivider.setVisibility(View.VISIBLE);
				}

				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionDivider != null) {
					descriptionDivider.setVisibility(View.VISIBLE);
				}

				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// The scroll is posted so that it runs after the dialog has laid out the new
					// text; scrolling at once would act on the old content height.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						scrollView.post(new Runnable() {

							public void run() {

								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					} else {
						return;
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}

				if (descriptionDivider != null) {
					descriptionDivider.setVisibility(View.GONE);
				}

				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else {
			// Dialog 3 starts the fetch. A missing item closes the dialog with a toast from a
			// posted runnable, since the dialog is still being prepared.
			if (id != 3) {
				return;
			}

			final AudioItem infoItem = trackInfoItem;
			if (infoItem == null) {
				if (handler != null) {
					handler.post(new TrackInfoToastRunnable(
							this));
				}

				Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
				return;
			}

			// A stream URL that matches the last bad html shows the dialog with empty metadata
			// straight away; any other stream is queried by StreamInfoTask.
			if (infoItem.type.isLiveStream()) {
				if (!isNotLastBadHtml(infoItem.url)) {
					showTrackInfo(infoItem, StreamMetadata.empty());
					return;
				}

				trackInfoItem = infoItem;
				TrackInfoResultListener streamInfoListener = new TrackInfoResultListener(this, infoItem);
				StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { infoItem.url });
			} else {
				trackInfoItem = infoItem;

				TrackMetadataListener trackMetadataListener = new TrackMetadataListener(this, infoItem);
				// Asset files are opened under the playlist folder when it is non-empty; for
				// folder "music" and file "a.mp3" the path is "music/a.mp3". An IOException clears
				// the fetch state and shows the item's own title and description.
				if (infoItem.isAsset()) {
					MetadataLoader metadataLoader = new MetadataLoader(trackMetadataListener);
					trackInfoTask = metadataLoader;
					try {
						String fileName = infoItem.url;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					} catch (IOException ioe) {
						ioe.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new TrackInfoErrorRunnable(
									this, infoItem));
						}
					}
				} else {
					// Other files have their metadata read from the URL by RemoteInfoTask.
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
							trackMetadataListener);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { infoItem.url });
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int grantResults[]) {
		// The request code is the type given to requestPermissions in setSoundWithPermission; code
		// 3 becomes sound type 4 because setTrackAsSound and getSoundTypeName use 4 for alarms.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 1);
			}
		}
			break;
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 2);
			}
		}
			break;
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 4);
			}
		}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after any result, granted or not, including codes passed
		// to the superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are resynchronised. A status of EXPANDED expands again and
		// SAVED reloads the file with a 24-hour maximum age.
		if (!playlistExpandable) {
			return;
		}

		AdHelper.reset();

		PlaylistStatus playlistStatus = Radio136562_PlaylistManager.readStatus(this);

		if (playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (playlistStatus == PlaylistStatus.SAVED) {
			loadPlaylist((long) 86400000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadInfoHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll position is captured only while the dialog shows; otherwise no
		// "TrackInfoScrollY" is written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);

			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);

		bundle.putBoolean("NeedRefreshAction", needsRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
		bundle.putInt("PendingPermissionType", pendingPermissionType);
		bundle.putInt("PendingTrackIndex", pendingTrackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read on each start, so a preference change takes effect when the
		// screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind while a connection is pending; playTrack may also
		// have started one.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev130378.app151528.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start registers exactly one fresh instance.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");

			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");

			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Does nothing until the service is bound and holds this playlist; onServiceConnected
		// calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, which would
		// write the file itself.
		if (playlistExpandable
				&& !Radio136562_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again; a pending bind is unbound
		// as well.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Stops progress updates posted on the time view; the view references are dropped so they
		// are looked up again later.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		stopBlinking();

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int combinedColor) {
		// -1 means no swatch colour, so the controls background is left as it was and only the
		// text colours are applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(combinedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int textColor) {
		// -1 takes the text colour from the toolbar theme; if that theme attribute is missing,
		// defaultColor keeps its previous value. Any other value is used directly.
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				defaultColor = textColor;
			}
		} else {
			defaultColor = textColor;
		}

		tintColor = defaultColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			Context toolbarThemeId = ThemeUtils.createThemedContext(this, themeId);
			int controlsTextColor = defaultColor;
			tintColor = ThemeUtils.getActiveColor(toolbarThemeId, controlsTextColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN so only their shape takes the colour.
		ImageView playImageView = (ImageView) findViewById(R.id.play);

		if (playImageView != null) {
			playImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

		if (pauseImageView != null) {
			pauseImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(defaultColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(defaultColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);

		if (stopImageView != null) {
			stopImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist() {
		// Publishes an empty playlist with this screen's folder, mode and id as the manager's
		// current playlist, then sends the resource array ids to expand into it. The manager is
		// asked to save afterwards and answers with PLAYLIST_EXPANDED or ERROR, which stop the
		// refresh animation.
		Intent intent = new Intent(
				"com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio136562_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.folder = "Radio136562/radio_playlist_151528_130378_136562";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio136562_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio136562_track_files);
		intent.putExtra(
				"com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio136562_track_titles);
		intent.putExtra(
				"com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio136562_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio136562_track_types);

		intent.putExtra(
				"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
				"Radio136562_playlist.json");
		intent.putExtra(
				"com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Precedence: the activity's playlist, then the service's mode, then the stored
		// "PLAYLIST_MODE" preference, defaulting to SEQUENTIAL. valueOf throws
		// IllegalArgumentException for a stored string that is not a constant name; setShuffleMode
		// writes name() so the value round-trips.
		Playlist.ShuffleMode mode = null;

		if (null == mode) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()));
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Uses the activity's playlist or the stored "REPEAT_MODE" preference, defaulting to OFF;
		// the service is not consulted.
		if (playlist != null) {
			return playlist.repeatMode;
		}
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void savePlaylist() {
		// The manager takes the playlist from its static current playlist, so that is set before
		// the SAVE intent starts.
		Intent intent = new Intent(
				"com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.action.SAVE",
				null, this, Radio136562_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
				"Radio136562_playlist.json");
		Radio136562_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds a playlist that isSameAs this one, even if playback is
		// paused or stopped; it does not mean audio is playing.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTrackAsSound(int position, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, and telephony for ringtones (type 1). type must be 1, 2 or 4, because failure
		// messages use getSoundTypeName, which throws for any other value.
		String externalStorageState = Environment.getExternalStorageState();

		if (!"mounted".equals(externalStorageState)) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = playlist.isValidIndex(position) ? playlist
				.getItem(position) : null;

		if (selectedItem == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		PlayerType audioFile = selectedItem.type;

		if (audioFile.isLiveStream()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneSupport() && type == 1) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder and the type, and reports back
		// through RINGTONE_SET or ERROR broadcasts.
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent
				.putExtra(
						"com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM",
						selectedItem);
		ringtoneIntent.putExtra(
				"com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		ringtoneIntent.putExtra(
				"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE",
				type);

		startService(ringtoneIntent);
	}

	private void setTimeText(String text) {
		// The time view is looked up lazily and the text is dropped if the layout has none.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime write-settings grant exists, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
				.canWrite(this) : true;
	}

	private boolean hasPhoneSupport() {
		// Phone type 0 is PHONE_TYPE_NONE; without a TelephonyManager the device is treated as a
		// phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return telephonyManager != null ? telephonyManager.getPhoneType() != 0
				: true;
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver expand the playlist instead.
		Intent loadPlaylistIntent = new Intent(
				"com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.action.LOAD",
				null, this, Radio136562_PlaylistManager.class);
		loadPlaylistIntent
				.putExtra(
						"com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
						"Radio136562_playlist.json");
		loadPlaylistIntent
				.putExtra(
						"com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	private void playTrack(int position) {
		// The local selection moves even when playback cannot start, so the row stays highlighted.
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter)
				.getItem(position) : null;

		// Playback needs both the adapter's item at that row and a bound service.
		if (audioItem == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		serviceIntent.putExtra(
				"com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
				position);

		startService(serviceIntent);
		// Clearing trackTitleView makes updatePlaybackUi rewrite the title, because it sets the
		// title only when that field is null.
		trackTitleView = null;

		// Without a connection the play intent is also used to bind, and onServiceConnected
		// refreshes the controls once the service is available.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceIntent, audioConnection,
					BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	private void updatePlaybackUi() {
		// Only the playlist the service is playing is reflected in the controls.
		if (audioService != null && isPlaylistPlaying()) {

			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 shows "0:00".
				int pos = audioService.getPosition();

				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}

				// Earlier progressUpdater posts are removed first, so repeated calls keep a single
				// one-second update loop.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when no title view exists, so it can be saved and shown later.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when audio is playing from this screen's playlist; in every
		// other case play shows, so exactly one of the two is visible when both exist.
		boolean playlistPlaying = false;

		if (playing && isPlaylistPlaying()) {
			playlistPlaying = true;
		}

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}

		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isNotLastBadHtml(String url) {
		// A null URL counts as bad, so it never starts a stream query.
		if (url == null || url.equals(lastBadInfoHtml)) {
			return false;
		}
		return true;
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty file name and an existing file at the
		// path the service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private void requestWriteSettingsPermission(final int type, int position) {
		// The request is stored first because the system settings screen returns through
		// onActivityResult with code 50, not to this method.
		pendingPermissionType = type;
		pendingTrackIndex = position;

		int settingsResId;
		settingsResId = R.string.write_settings_permission_request;

		showPermissionDialog(getString(settingsResId),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// -1 is DialogInterface.BUTTON_POSITIVE and opens the write-settings
						// screen for this package; -2, any other button, or cancelling the dialog
						// drops the pending request.
						switch (which) {
						case -1:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev130378.app151528"));
							startActivityForResult(intent, 50);
							break;
						case -2:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons; it tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						clickListener)
				.setNegativeButton(android.R.string.cancel,
						clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void savePositionState() {
		if (this.layoutManager != null) {
			// The first fully visible row is saved, or 0 when no row is fully visible and the call
			// returns -1.
			int index = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			// getPreferences uses a file private to this activity, separate from the shared file
			// behind getPrefs.
			SharedPreferences sharedPreferences = getPreferences(0);
			if (sharedPreferences != null) {
				SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);

					// Playback state and current track are saved only when a playlist exists.
					if (playlist != null) {
						AudioService.PlaybackState playState = playlist.playerState;
						prefsEditor.putString("playerState", playState.name());

						int trackIndex = playlist.getCurrentIndex();
						prefsEditor.putInt("currentTrack", trackIndex);
					}

					prefsEditor.commit();
				}
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on the first call and given the new playlist on later calls.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_radio136562));
		} else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		// Scrolls back to the row saved by savePositionState, or to the top.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// An autoplay row plays only if the service is stopped, or paused on a different
			// playlist. autoPlayTrack is cleared either way; with autoPlayTrack 2 and the service
			// paused on this playlist, nothing plays and it still becomes -1.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoStartPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing requested the method returns before clearing autoStartPending,
				// which is already false.
				return;
			}

			autoStartPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Shared by getPlaylistMode, getRepeatMode and both setters to keep the last chosen modes.
		return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The mode is written to the activity's playlist, to the service's playlist, which may be
		// a different object, and to preferences. The toast appears only for a non-empty message,
		// which menu items do not pass.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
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

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service is updated through its own setter, unlike shuffle, which writes the service
		// playlist's field.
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

	private String getSoundTypeName(int type) {
		int resId;

		// Maps sound types to names: 1 ringtone, 2 notification sound, 4 alarm sound; any other
		// type throws IllegalArgumentException.
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";

		if (audioItem != null) {
			String title = audioItem.title;

			// With a title, non-empty album, artist and year follow in parentheses, joined by ",
			// ". Title "A", album empty, artist "B" and year "1999" give "A (B, 1999)". The URL
			// follows when showsUrl allows it. Without a title only a non-empty URL is used.
			if (title != null && title.length() > 0) {
				String trackText = title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean noAlbum = false;
				boolean noArtist = false;
				boolean noYear = false;

				if (album == null || album.length() <= 0) {
					noAlbum = true;
				}

				if (artist == null || artist.length() <= 0) {
					noArtist = true;
				}

				if (year == null || year.length() <= 0) {
					noYear = true;
				}

				if (!noAlbum || !noArtist || !noYear) {
					trackText = trackText + " (";

					if (!noAlbum) {
						trackText = trackText + album;

						if (!noArtist) {
							trackText = trackText + ", " + artist;
						}

						if (!noYear) {
							trackText = trackText + ", " + year;
						}
					} else if (!noArtist) {
						trackText = trackText + artist;

						if (!noYear) {
							trackText = trackText + ", " + year;
						}
					} else if (!noYear) {
						trackText = trackText + year;
					}

					trackText = trackText + ")";
				}

				String uri;

				if (audioItem.showsUrl()) {
					if (trackText.length() > 0) {
						trackText = trackText + " ";
					}

					uri = audioItem.url;
					trackText = trackText + uri;
				}

				nowPlayingText = trackText;
			} else {
				String uri = audioItem.url;

				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.url;
				}
			}
		}

		// A non-empty result is wrapped in the listening_to string; an empty one is returned as is.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private void startRefreshAnimation() {
		// Expands the refresh item's action view when the item exists; otherwise refreshAnimating
		// records the request so onCreateOptionsMenu can start it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	private void resetProgress() {
		// Rewinds the seek bar and time text to zero after playback stops.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private void startBlinking() {
		// blinker toggles the time view while the service reports Paused; stopBlinking ends it.
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// The view is forced visible after stopping so a blink cannot leave it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. A service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				// When the service already holds the activity's current playlist object, the index
				// is kept as is. When it holds an unrelated playlist, it is left alone and nothing
				// is handed over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is trusted only while its item still matches the playing
					// item. Otherwise the item is searched in the new list by identity, then by
					// URL; if the service index is 4 but the track now sits at 2, the result is 2.
					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);

							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentTrack.url);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new playlist takes the service's playback state so rows can show it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setSoundWithPermission(int type, int position) {
		// The request is stored before the check because the permission prompt answers through
		// onRequestPermissionsResult, which reads pendingTrackIndex.
		pendingPermissionType = type;
		pendingTrackIndex = position;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				permission);

		if (result != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, an explanation dialog asks first, and OK requests the
			// permission with pendingPermissionType as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case -2:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								case -1:
									ActivityCompat.requestPermissions(
											Radio136562.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingPermissionType);
									break;
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			// The request code is the type, 1 to 3, so onRequestPermissionsResult can tell which
			// sound to set.
			ActivityCompat.requestPermissions(this, new String[] { permission }, type);
			return;
		}

		// With permission already granted the sound is set at once; type 3 maps to sound type 4.
		switch (type) {
		case 1:
			setTrackAsSound(position, 1);
			break;
		case 2:
			setTrackAsSound(position, 2);
			break;
		case 3:
			setTrackAsSound(position, 4);
			break;
		default:
			break;
		}

		// Only this immediate path clears the pending pair; the request paths above keep it for
		// the result callback.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		// One Toast is reused, so fast mode changes replace the text instead of queueing several
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		// The binder carries a reference to the service. After the connection the controls are
		// refreshed and the time starts blinking if this playlist is paused.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, receives this screen's playlist. A
				// service already holding the same playlist wins: its instance replaces the local
				// one so both share the current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
					}
				}

				// Pending autoplay runs now that the service exists, and both requests are cleared
				// so refreshList does not start them again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			// On connect the shared cache "audio_cache.dat" is selected and then this screen's
			// cache file is merged into it; the order matters because the merge targets the
			// selected cache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio136562_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheListeners = null;
		}
	};

	// Toggles the elapsed time on and off so that it blinks while playback is paused.
	private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {

		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the time text, and the seek bar when present, once per second. It posts itself again
	 * only while the service is playing, so a pause ends the loop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);

					String timeText = TimeFormatter.format(currentPosition);
					setTimeText(timeText);
				} else {
					seekBar.setProgress(currentPosition);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					String timeText = TimeFormatter.format(currentPosition);
					setTimeText(timeText);
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		String shoutcastText;

		// Real stream metadata adds the song title after a blank line under the item title and
		// builds a status block of online state, listeners, peak, maximum and bitrate. Without it,
		// only the item title shows.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String divider = System.getProperty("line.separator");

			trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + divider + divider + metadata.getSongTitle() : audioItem.title;

			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ divider + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ divider + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ divider + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ divider + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Streams have no artist, album or year, so those sections are blanked and hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// The fetch state is cleared before posting so a late cancel of dialog 3 finds no task to
		// cancel. The dialog switch runs through the handler on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				public void run() {
					removeDialog(3);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					// The label is computed when the runnable runs, after onError may have
					// recorded this URL.
					String eventLabel = isNotLastBadHtml(audioItem.url) ? "Valid 7.html"
							: "Invalid 7.html";

					Analytics.trackDiagnostic("Radio", "Show Track Info", eventLabel);
				}
			});
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				return;
			} else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Playlist results come back through the manager's static current playlist; these
			// broadcasts only signal that it is ready.
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should take the new list is decided before playlist is
				// replaced: yes when it has none or holds a list the same as the old one.
				boolean syncService = false;

				if (audioService != null) {
					syncService = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist);
				}

				// Repeat and shuffle are read from the old playlist before it is replaced, so the
				// user's choices carry over to the loaded one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist sharedPlaylist = Radio136562_PlaylistManager.getCurrentPlaylist();

				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// The loaded list is saved back at once, which is how the file stays current.
					savePlaylist();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

				return;
			} else if ("com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved file triggers an expansion from the resource arrays.
				expandPlaylist();
				return;
			} else if ("com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Mirrors the loaded case, but does not save because the expansion was requested
				// with SAVE_AFTER_EXPANDING, and it stops the refresh animation even when no
				// playlist arrived.
				boolean syncService = false;

				if (audioService != null) {
					syncService = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist sharedPlaylist = Radio136562_PlaylistManager.getCurrentPlaylist();

				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
				return;
			} else if ("com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if (!"com.mivorio.dev130378.app151528.Radio136562.PlaylistManager.broadcast.ERROR".equals(action)) {
				return;
			}

			// Errors carry a PlaylistStatus name; only ERROR_EXPANDING stops the refresh
			// animation. valueOf throws for a name that is not a constant.
			String statusString = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");

			if (statusString == null) {
				return;
			}

			PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

			switch (playlistStatus) {
			case ERROR_LOADING:
				break;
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this screen's playlist, so another
			// list's playback does not drive these controls.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);

				// The state arrives as a PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

				switch (state) {
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// Stopped rewinds the controls and blanks the title unless it already shows the
				// no_track text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing shows the new track's text, shows the pause button and zeroes progress
				// before audio starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;
				default:
					break;
				}

				// Rows are redrawn on every state change so their playing indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// SEEK_POSITION defaults to 0 when missing; the seek bar is updated only when it
				// exists.
				if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int sec = intent
								.getIntExtra(
										"com.mivorio.dev130378.app151528.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(sec);

						String timeText = TimeFormatter.format(sec);
						setTimeText(timeText);
					} else {
						int sec = intent
								.getIntExtra(
										"com.mivorio.dev130378.app151528.extra.SEEK_POSITION",
										0);
						String timeText = TimeFormatter.format(sec);
						setTimeText(timeText);
					}

					return;
				} else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent
							.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");

					// An empty text shows no_track. After a stop, with a real title still
					// displayed, new text is replaced by an empty title.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {

							nowPlaying = "";
						}
					}

					setTrackTitle(nowPlaying);
					return;
				} else if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
					if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
						// The error message replaces the title so it is visible in the controls.
						String errorMessage = intent.getStringExtra(
								"com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");

						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Reconciles each row's cache entry with the files on disk and with what the service plays,
	 * off the main thread, and returns whether any entry changed. The activity field must be set
	 * before execute, since doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio136562 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean arrayTouched = false;

			// Nothing is checked without a playlist and a bound cache service.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheAvailable = NetworkState.isCacheAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());

					// When the service is on another playlist, curItem is AudioItem.empty()
					// instead of the service's current item.
					AudioItem curItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int pos = 0; pos < count && !isCancelled(); pos++) {
						AudioItem item = activity.playlist.getItem(pos);

						if (item == null) {
							continue;
						}

						String uri = item.url;
						boolean sameAsCurrentItem = item.isSameAs(curItem);

						if (activity.audioCacheService.hasCacheEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							// A cached flag whose file is gone, or whose cache is unavailable, is
							// cleared. A DOWNLOADED entry without the flag gets it back when its
							// file exists, or falls back to NONE when it does not.
							if (cacheItem.cached) {
								if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									arrayTouched = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								arrayTouched = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued downloads start only when downloads are allowed and the item
							// is downloadable and not live. Entries left PLAYING or STREAMING by a
							// row that is not the current track become STOPPED.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.url);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !sameAsCurrentItem)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								arrayTouched = true;
							}
						}

						// The current track's entry follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and unchanged otherwise.
						if (isCurrentPlaylist && sameAsCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}

								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							}

							arrayTouched = true;
						}
					}
				} else {
					// Without a service only the file reconciliation runs.
					int count = activity.playlist.size();

					for (int pos = 0; pos < count && !isCancelled(); pos++) {
						AudioItem item = activity.playlist.getItem(pos);

						if (item != null) {
							String uri = item.url;

							if (activity.audioCacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.cached) {
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
								}

								arrayTouched = true;
							}
						}
					}

				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return arrayTouched;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when the task finished uncancelled and changed at least one
			// entry.
			if (!isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

/**
 * Posted after an asset file cannot be opened: it closes the wait dialog and shows the details
 * dialog with only the item's title and description.
 */
final class TrackInfoErrorRunnable
implements Runnable {
    final Radio136562 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio136562 radio136562, AudioItem audioItem) {
        this.owner = radio136562;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

/**
 * Routes StreamInfoTask results into the activity. Metadata goes to showTrackInfo; errors with
 * code -1 or -3 record their html in lastBadInfoHtml so the next request for that stream skips the
 * query.
 */
final class TrackInfoResultListener
implements StreamInfoTask.ResultListener {
    final Radio136562 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio136562 radio136562, AudioItem audioItem) {
        this.owner = radio136562;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadInfoHtml = html;
        }
    }
}

/**
 * Closes the wait dialog and tells the user that no track info could be fetched.
 */
final class TrackInfoToastRunnable
implements Runnable {
    final Radio136562 owner;

    TrackInfoToastRunnable(Radio136562 radio136562) {
        this.owner = radio136562;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/**
 * Receives MetadataLoader and RemoteInfoTask results: it closes the wait dialog, fills title and
 * description from the item and artist, album and year from the metadata, or blanks them when it
 * is null, then opens the details dialog.
 */
final class TrackMetadataListener
implements MetadataListener {
    final Radio136562 owner;
    final AudioItem item;

    TrackMetadataListener(Radio136562 radio136562, AudioItem audioItem) {
        this.owner = radio136562;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (mediaMetadata != null) {
            this.owner.trackInfoArtist = mediaMetadata.artist;
            this.owner.trackInfoAlbum = mediaMetadata.album;
            this.owner.trackInfoYear = mediaMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The text fields are set before showDialog, so the dialog opens with this item's text.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
}
