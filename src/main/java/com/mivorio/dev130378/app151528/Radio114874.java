/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a control bar, an options menu and a per-track context menu for track info, sharing, setting a
 * track as ringtone, notification or alarm sound, and cache downloads. The playlist is either
 * built at once from resource arrays or loaded and expanded by Radio114874_PlaylistManager. The
 * manager hands results back through its static loaded-playlist slot and local broadcasts, which
 * PlaylistManagerReceiver turns into a new adapter list and a synced service playlist. onStart
 * binds the service and registers the local receivers, and onStop saves the playlist and undoes
 * both, so service and broadcast state is live only between them. Track info runs as a chain: a
 * context item stores pendingTrackItem and shows the progress dialog, onPrepareDialog starts a
 * loader, and its listener helpers call showStreamInfo, which swaps in the filled info dialog.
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

public class Radio114874 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether this activity is using the
	 * "material" theme.
	 */
	private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

	/**
	 * The track-info loader currently running, if any. The progress dialog's cancel listener and
	 * onDestroy cancel it, while showTrackInfo and clearTrackInfoTask drop it once a result or an
	 * error is in.
	 */
	Cancelable asyncLoadTask;

	/**
	 * Null until built in onCreate or delivered by PlaylistManagerReceiver, so every use checks
	 * for null. It is compared with the service's playlist through isSameAs, not by reference, to
	 * tell whether the service is playing this list.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy; onServiceDisconnected
	 * leaves the reference in place.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceBindRequested is set as soon as
	 * bindService is called, so onStart cannot bind twice before the connection arrives and onStop
	 * unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Filled by cacheConnection. While it is null the download and delete actions fall back to
	 * starting AudioCacheService with an intent; cancelling a download then does nothing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track list must pass through the playlist manager instead of being built
	 * directly. It decides whether onStop saves the list and onRestart reloads it, and it is kept
	 * across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * The item whose details are being fetched for the track-info dialog. Non-null means the
	 * progress dialog has a load to start; it is saved as a parcelable so a recreated activity
	 * carries the request on.
	 */
	AudioItem pendingTrackItem;
	/**
	 * When true, the first track starts once both the playlist and the service are present;
	 * onCreate resets it and both auto-play paths clear it after use.
	 */
	private boolean needsAutoPlay;
	private boolean retainingInstance;

	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * These flags decide which context-menu entries onItemContextMenu adds and whether
	 * onContextItemSelected acts on the matching group ids, so an action is refused whenever its
	 * flag is off even if a menu item of that group arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * -1 means not yet chosen; onCreate replaces it with ColorNames.getDefault, and its colour
	 * name becomes the share text when nothing better is known.
	 */
	int themeColor = -1;
	/**
	 * textColor tints the control icons and labels in applyThemeColor; accentColor is derived from
	 * it through the toolbar theme.
	 */
	private int textColor = 0xdfffffff;
	private int toolbarColor;
	private int accentColor = 0xdfffffff;

	private CacheListeners infoTask;

	/**
	 * Text shown by the track-info dialog. applyTrackInfo fills these, onPrepareDialog reads them,
	 * and onSaveInstanceState stores them so the dialog can be rebuilt after a configuration
	 * change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoDescription;

	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; while set, onCreate
	 * starts the playlist load with a zero max age.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	private int displayRotation = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start,
	 * with -1 meaning none. It is consumed once, by refreshPlaylistAdapter or onServiceConnected,
	 * whichever first has both playlist and service.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Last text passed to setTitleText, saved so the title survives recreation even when the title
	 * view was not found at the time.
	 */
	private String statusText;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * One Toast reused by showToast, so a quick series of mode changes replaces the visible
	 * message instead of queuing several.
	 */
	private Toast toast = null;

	/**
	 * Non-null only while the options menu holds the refresh item; startRefreshProgress and
	 * stopRefreshProgress expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers that refresh progress was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it later; it is also saved with the instance state.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * pendingPermissionRequest holds 1, 2 or 3 for ringtone, notification or alarm, and
	 * pendingPermissionType holds the track index despite its name; -1 in either means nothing
	 * pending. The pair outlives the permission prompt, the write-settings screen and recreation.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * Compared by isNewBadHtml with a stream URL and saved under the "LastBad7Html" key; declared
	 * volatile, so a write from one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	@Override
	public void onItemClick(int position) {
		// RecyclerView reports -1 (NO_POSITION) for a row that is no longer bound, so negative
		// positions are dropped before playTrack indexes the playlist.
		if (position < 0) return;
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114874");
	}

	/**
	 * The menu item id carries the track position and the group id carries the action, so
	 * onContextItemSelected can recover both from the chosen item. An invalid position or a
	 * missing playlist leaves the menu empty.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if ((null != playlist) && (playlist.isValidIndex(position))) {
			AudioItem audioItem = playlist.getItem(position);
			if (null != audioItem) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the item exists; a null item still gets the
				// other entries under a generic header.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, as judged by hasTelephony.
			if ((ringtoneEnabled) && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio114874_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by setSoundWithPermissionWriteSettings.
	 * If the grant is now present, the stored request resumes through setSoundWithPermission,
	 * which may still ask for storage permission; without the grant the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (50 == requestCode) {
			if (canWriteSettings()) {
				if ((-1 != pendingPermissionRequest) && (-1 != pendingPermissionType)) {
					setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar by view id. Play hands the activity's playlist to the service and
	 * starts it at the playlist's current index, or 0 without a playlist; pause and stop only send
	 * the service actions. Previous and next go to the service when it is on this playlist and
	 * otherwise just move the local index and redraw the list.
	 */
	@Override
	public void onClick(View button) {
		if (null == button) return;
		int id = button.getId();
		if (id == R.id.play) {
			if (null == audioService) return;
			// Setting the playlist before sending PLAY makes the service play this list even when
			// it held another one.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackNumber = (null != playlist) ? playlist.getCurrentIndex() : 0;
			msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", trackNumber);
			msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			startService(msgIntent);
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio114874");
		} else if (id == R.id.pause) {
			if (null == audioService) return;
			Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(msgIntent);
		} else if (id == R.id.stop) {
			if (null == audioService) return;
			Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(msgIntent);
		} else if (id == R.id.prev) {
			// isPlayingPlaylist is true only with a non-null audioService, so the service calls in
			// this branch always have a service.
			if (isPlayingPlaylist()) {
				Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(msgIntent);
			} else {
				if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(msgIntent);
			} else {
				if (null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			// Anything other than SEQUENTIAL counts as on, so a toggle always lands on either
			// SHUFFLE or SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode each time.
			switch (mode) {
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
	 * The item id is the track position set in onItemContextMenu, and -1 marks items without a
	 * position, which go to the base class. Most groups return at once; only group 11 when its
	 * PendingIntent was made, and groups 14 and 15, break out of the switch to log a Play event at
	 * the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent = null;
		int position = menuItem.getItemId();
		if (position == -1) return super.onContextItemSelected(menuItem);
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			case 6:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem) {
						audioItem.type.isLiveStream();
						// Only the item is stored here; showDialog(3) then makes onPrepareDialog
						// start the loader for it.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			case 1:
				if (ringtoneEnabled) {
					// On Android 6.0 and later the write-settings grant comes first; without it
					// the request is parked and the system screen opened, and onActivityResult
					// picks the request up again.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						setSoundWithPermissionWriteSettings(1, position);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						setSoundWithPermissionWriteSettings(2, position);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						setSoundWithPermissionWriteSettings(3, position);
					}
				}
				return true;
			case 4:
				if (shareEnabled) {
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem) {
							String nowPlaying = formatNowPlaying(audioItem);
							// With no title and no URI formatNowPlaying returns "", so the share
							// text falls back to the theme colour's name.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != intent) {
						startActivity(intent);
					}
				}
				return true;
			// Download and then play. The PendingIntent wraps a PLAY request for this position
			// with the playlist id, manager prefix, title and a second PendingIntent that reloads
			// the playlist file, so the player can rebuild its list when the download ends. Each
			// PendingIntent gets its own code from RequestCodes.next, because PendingIntents that
			// differ only in extras would otherwise replace one another.
			case 11:
				if (null != playlist) {
					AudioItem selectedItem = playlist.getItem(position);
					if ((null != selectedItem) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						int reqCode = RequestCodes.next();
						Playlist filePlaylist = playlist;
						String fileTitle = selectedItem.title;
						Intent msgIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
						msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
						msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
						if (null != filePlaylist) {
							msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", filePlaylist.id);
						}
						msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
								Radio114874_PlaylistManager.getPrefix());
						if ((null != fileTitle) && (!fileTitle.isEmpty())) {
							msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", fileTitle);
						}
						Intent loadIntent = Radio114874_PlaylistManager.buildLoadIntent(this, "Radio114874_playlist.json");
						msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, msgIntent, 0);
						if (null != pendingIntent) {
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent to
							// AudioCacheService.
							if (null != audioCacheService) {
								audioCacheService.startDownload(selectedItem.url, false, true, pendingIntent);
							} else {
								Intent startIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
								startIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
								startIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(startIntent);
							}
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						return true;
					}
				}
				return true;
			// Download only, with AUTOPLAY false; live streams and items that are not downloadable
			// are skipped.
			case 12:
				if (null != playlist) {
					AudioItem selectedItem = playlist.getItem(position);
					if ((null != selectedItem) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.download(selectedItem.url);
							return true;
						}
						Intent msgIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
						msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
						startService(msgIntent);
						return true;
					}
				}
				return true;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				if ((null != playlist) && (null != audioCacheService)) {
					AudioItem selectedItem = playlist.getItem(position);
					if (null != selectedItem) {
						audioCacheService.cancelDownload(selectedItem.url);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(position);
				break;
			case 16:
				// Pause and stop apply only to the track the service is currently on in this same
				// playlist; choosing them on any other row does nothing.
				if ((null != audioService) && (null != playlist)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				return true;
			case 17:
				if ((null != audioService) && (null != playlist)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				return true;
			case 18:
				// Rewinds the row's stored progress to 0 in the cache service. If the row is the
				// service's current track the service's own position is reset as well. The list is
				// redrawn only when a reset took place; with no cache service and a different
				// track nothing changes.
				if ((null != audioService) && (null != playlist)) {
					boolean cached = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (null != audioCacheService) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						cached = true;
					} else if (null != audioCacheService) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						cached = true;
					}
					if (cached) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				if (null != playlist) {
					AudioItem selectedItem = playlist.getItem(position);
					if (null != selectedItem) {
						if (null != audioCacheService) {
							audioCacheService.deleteCache(selectedItem.url);
							return true;
						}
						Intent msgIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", selectedItem.url);
						startService(msgIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Reached only from the cases that leave the switch with break.
		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114874");
		return true;
	}

	/**
	 * Control buttons are looked up only after the stub is inflated, because they live in the
	 * inflated layout. Saved state is restored before the playlist decision, since
	 * showingTrackInfo and pendingTrackItem change the load's max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio114874_activity_title);

		boolean addedTrackInfo = false;

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (null != musicControlsStub) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, which keeps the id the inflated root has in its own layout instead
			// of giving it a new one.
			musicControlsStub.setInflatedId(-1);
			View musicControls = musicControlsStub.inflate();
			if (null == musicControls) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (null == stopButton) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (-1 == themeColor) {
			themeColor = ColorNames.getDefault(this);
		}

		// Keys match those written in onSaveInstanceState; absent ints fall back to 0 or -1.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingTrackItem) {
				addedTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
		}

		Intent startIntent = getIntent();
		// Read only on a fresh start so a recreated activity does not replay the launch's
		// auto-play request.
		if ((null != startIntent) && (null == savedInstanceState)) {
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		needsAutoPlay = false;
		// If the manager is idle, an expandable list is loaded from its saved file with a max age
		// of 86,400,000 ms, one day, and arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast. A list that is not expandable is built right here from the resource arrays
		// and shown at once.
		if (!Radio114874_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio114874_track_types, R.array.Radio114874_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long delay = 86400000L;
				// While track info is being shown, take whatever playlist is cached.
				if (showingTrackInfo || addedTrackInfo) {
					delay = 0;
				}
				startPlaylistLoad(delay);
			} else {
				// Folder, modes and the class name as id match expandPlaylist, so a list built
				// here and one built by the manager share an id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio114874/radio_playlist_151528_130378_114874";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio114874_track_files,
						R.array.Radio114874_track_titles, R.array.Radio114874_track_descriptions,
						R.array.Radio114874_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already busy and its broadcast will deliver the playlist; on a fresh
			// start the flags are worked out again, and a running expansion shows the refresh
			// progress.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio114874_track_types, R.array.Radio114874_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio114874_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys then adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColor take the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 is the track-info view, built once and refilled each time in onPrepareDialog; both
	 * its OK button and cancel clear showingTrackInfo. Dialog 3 is the indeterminate progress
	 * shown while a loader runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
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
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel stops the loader and removes the dialog so the next showDialog(3)
						// builds a fresh one; with no loader running the dialog simply closes.
						if (null != asyncLoadTask) {
							asyncLoadTask.cancel(true);
							asyncLoadTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share becomes an action-bar button when enabled and is removed otherwise. The refresh item
	 * stays only when needRefreshAction is set, and a progress request stored in progressWhenReady
	 * starts now that the item can show it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * The loader is cancelled and the item and service references dropped, so a late result has
	 * nothing left to act on.
	 */
	@Override
	protected void onDestroy() {
		if (null != asyncLoadTask) {
			asyncLoadTask.cancel(true);
			asyncLoadTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position and asks the manager for a fresh expansion. Share prefers
	 * the service's now-playing text plus a shareable URL, then the local current item, then the
	 * colour name. Shuffle items set the mode without a toast and still pass on to the base class;
	 * repeat items do so only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114874");
				Analytics.trackDiagnostic("Radio", "Refresh", null);
				break;
			case R.id.share:
				String nowPlaying = "";
				if ((null != audioService) && (audioService.hasTrack())) {
					String text = audioService.getNowPlayingText();
					// The service's no-track placeholder is ignored like empty text, so it never
					// ends up in the shared message.
					if ((null != text) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {
						nowPlaying = getString(R.string.listening_to, text);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.showsUrl())) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.url;
					}
				} else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (null != audioService) {
					Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(msgIntent);
				}
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item) ? true : false;
	}

	/**
	 * Scroll position, player state and current index are written on every pause, so they are
	 * current whenever refreshPlaylistAdapter next reads them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog call, so each showing reflects the latest fields. For dialog 2,
	 * each section's heading, rule and text appear only when the field is non-empty and are
	 * otherwise GONE. For dialog 3 it starts the loader for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if ((showingTrackInfo) && (null != trackInfoView)) {
				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != tv) {
					String title = getString(R.string.track_has_no_title);
					if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					}
					tv.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (null != artistHeadingLine) {
						artistHeadingLine.setVisibility(View.VISIBLE);
					}
					if (null != tv) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.GONE);
					}
					if (null != artistHeadingLine) {
						artistHeadingLine.setVisibility(View.GONE);
					}
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (null != albumHeadingLine) {
						albumHeadingLine.setVisibility(View.VISIBLE);
					}
					if (null != tv) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.GONE);
					}
					if (null != albumHeadingLine) {
						albumHeadingLine.setVisibility(View.GONE);
					}
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (null != yearHeadingLine) {
						yearHeadingLine.setVisibility(View.VISIBLE);
					}
					if (null != tv) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.GONE);
					}
					if (null != yearHeadingLine) {
						yearHeadingLine.setVisibility(View.GONE);
					}
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastHeadingLine) {
						shoutcastHeadingLine.setVisibility(View.VISIBLE);
					}
					if (null != tv) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (null != shoutcastHeadingLine) {
						shoutcastHeadingLine.setVisibility(View.GONE);
					}
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != descriptionHeadingLine) {
						descriptionHeadingLine.setVisibility(View.VISIBLE);
					}
					if (null != tv) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after the new text has been laid out,
						// restoring the position saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (null != descriptionHeadingLine) {
						descriptionHeadingLine.setVisibility(View.GONE);
					}
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingTrackItem;
			if (null != audioItem) {
				// A live stream whose URL equals lastBadHtml skips the network request and shows
				// the dialog with empty metadata; any other URL starts StreamInfoTask.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.url)) {
						pendingTrackItem = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio114874_StreamInfoListener(this, audioItem));
						asyncLoadTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					final MetadataListener listener = new Radio114874_MetadataTrackInfoListener(this, audioItem);
					// Bundled assets are read from the app's assets; other items are fetched by
					// RemoteInfoTask from their URL.
					if (audioItem.isAsset()) {
						MetadataLoader mdl = new MetadataLoader(listener);
						asyncLoadTask = mdl;
						try {
							String fileName = audioItem.url;
							// The asset path joins the playlist folder and the item's file name,
							// so folder "f" and url "a.mp3" give "f/a.mp3"; an empty folder leaves
							// the name alone.
							String audioFolderRes = (null != playlist) ? playlist.folder : "Radio114874/radio_playlist_151528_130378_114874";
							fileName = ((null != audioFolderRes) && (!"".equals(audioFolderRes))) ? audioFolderRes + "/" + fileName : fileName;
							mdl.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();
							asyncLoadTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Radio114874_AssetErrorTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						asyncLoadTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{audioItem.url});
					}
				}
			} else {
				// Without an item there is nothing to load, so the progress dialog is removed on a
				// later loop pass rather than while it is being prepared.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ones setSoundWithPermission passes to requestPermissions, and
	 * pendingPermissionType holds the track index. An empty grantResults, as for an interrupted
	 * request, or a denial does nothing. The pending pair is cleared after every code, including
	 * those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * On return to the screen an expandable list follows what the manager last did: after an
	 * expansion it expands again, after a save it reloads the file with the one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio114874_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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

	/**
	 * Key names must match the ones onCreate reads. The scroll position is taken from the live
	 * view only while the info dialog is shown; otherwise the key is not written and onCreate
	 * reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (null != pendingTrackItem) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (null != trackInfoView)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
	}

	/**
	 * Binding happens once per start; serviceBindRequested stops a second onStart from binding
	 * again before the connection arrives. Each receiver is created and registered only if the
	 * last onStop cleared it, so none is registered twice. updatePlaybackUi then shows the service
	 * state if the service is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (null == setRingtoneReceiver) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * The playlist is saved only when the manager is not already saving or expanding, so two
	 * writes do not overlap. Unbinding clears both binding flags so the next onStart binds again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio114874_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Progress updates and the pause blink restart from onStart and onServiceConnected.
		if (null != titleBlinker) {
			titleBlinker.stop();
		}
		if (null != currentTimeView) {
			currentTimeView.removeCallbacks(progressRunnable);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (null != seekBar) {
			seekBar.removeCallbacks(progressRunnable);
		}
		// Clearing titleView makes the next updatePlaybackUi rewrite the title from the service,
		// since it does so only when titleView is null.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * A primaryColor of -1 keeps the current background; otherwise the music controls take the
	 * toolbar colour. textColor, possibly -1, goes on to applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != musicControls) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Deliberately does not call the base implementation.
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds e.g. "Song (Artist, Album, 1999)". Missing parts are skipped: artist "A" and year
	 * "1999" give "Song (A, 1999)". A shareable item gets " " plus its URI. With no title only the
	 * URI is used. A non-empty result is wrapped in listening_to; an empty one is returned as is.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (null != audioItem) {
			String title = audioItem.title;
			if ((null != title) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				nowPlaying = title;
				if (audioItem.showsUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.url;
				}
			} else {
				String uri = audioItem.url;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = audioItem.url;
				}
			}
		}
		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}
		return nowPlaying;
	}

	/**
	 * -1 asks for the toolbar theme's text colour; if the theme attribute resolves to nothing, the
	 * previous textColor stays. The accent colour starts as the text colour and takes the theme's
	 * active colour when a theme exists. SRC_IN tints each icon in the text colour while keeping
	 * its shape.
	 */
	private void applyThemeColor(int textColor) {
		if (-1 == textColor) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (0 != resId) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		accentColor = this.textColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if ((0 != themeResId)) {
			accentColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeResId), this.textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (null != tv) {
			tv.setTextColor(this.textColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (null != tv) {
			tv.setTextColor(this.textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (null != imageView) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before Android 6.0 (M) apps need no runtime write-settings grant, so the check passes there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * False without a cache service or a file name; otherwise checks that a file exists at the
	 * cache path the service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return (null != audioCacheService) && (null != fileName) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * A configuration playlist with folder, modes and id is handed to the manager through its
	 * static slot, and the intent carries the resource-array ids to expand plus the file to save
	 * into afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, either of which stops
	 * the refresh progress started here.
	 */
	private void expandPlaylist() {
		Intent msgIntent = new Intent("com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio114874_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio114874/radio_playlist_151528_130378_114874";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		String activityClass = getClass().getName();
		expander.id = activityClass;
		Playlist confiturationPlaylist = expander.build();
		Radio114874_PlaylistManager.setLoadedPlaylist(confiturationPlaylist);
		msgIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114874_track_files);
		msgIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114874_track_titles);
		msgIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114874_track_descriptions);
		msgIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114874_track_types);
		msgIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio114874_playlist.json");
		msgIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		startRefreshProgress();
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE, apart from the per-activity preferences used for the
	 * list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The local playlist's mode wins, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Without a playlist the stored REPEAT_MODE is used, defaulting to OFF; valueOf throws if the
	 * stored name is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		if (null != playlist) {
			return playlist.repeatMode;
		}
		return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * No TelephonyManager counts as telephony present; otherwise any phone type except
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null == manager) {
			result = true;
		} else {
			int type = manager.getPhoneType();
			if (type != TelephonyManager.PHONE_TYPE_NONE) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * True when the service holds a playlist isSameAs this one, whatever its playback state, so a
	 * paused or stopped service on this list also counts.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing = false;
		if (null != audioService) {
			if (null != playlist) {
				playing = playlist.isSameAs(audioService.getPlaylist());
			}
		}
		return playing;
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
	 * to the row saved as "listIndex" by savePlaybackState. Auto-play needs both playlist and
	 * service, and starts a track only when the service is stopped, or paused on another playlist,
	 * so a track paused on this list is not replaced.
	 */
	private void refreshPlaylistAdapter() {
		if (null == recyclerView) return;
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114874));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			int trackNumber = preferences.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(trackNumber);
			}
		}

		if ((null != playlist) && (null != audioService)) {
			// autoPlayIndex is used once and reset even if no track was started. With neither
			// request pending the method returns before touching needsAutoPlay.
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (needsAutoPlay) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			needsAutoPlay = false;
		}
	}

	/**
	 * Saves the first fully visible row; RecyclerView.NO_POSITION (-1), when no row is fully
	 * visible, is stored as 0. commit writes synchronously, so the values are stored before the
	 * method returns.
	 */
	private void savePlaybackState() {
		if (null == layoutManager) return;
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == RecyclerView.NO_POSITION) {
			pos = 0;
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putInt("listIndex", pos);
				if (null != playlist) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The current playlist travels through the manager's static slot, not the intent; the intent
	 * names only the JSON file.
	 */
	private void savePlaylistToFile() {
		Intent msgIntent = new Intent("com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.action.SAVE", null,
				this, Radio114874_PlaylistManager.class);
		msgIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio114874_playlist.json");
		Radio114874_PlaylistManager.setLoadedPlaylist(playlist);
		startService(msgIntent);
	}

	/**
	 * Needs mounted external storage, an existing item that is not a live stream, and a phone
	 * radio for ringtones, with its own toast for each failed check. The item, its folder and the
	 * sound type then go to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
			if (null != playlist) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (null != selectedItem) {
					if (!selectedItem.type.isLiveStream()) {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent msgIntent = new Intent(this, SetRingtoneService.class);
							msgIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", selectedItem);
							msgIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							msgIntent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
							startService(msgIntent);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The mode goes to the service, the local playlist and the stored preference, so getRepeatMode
	 * still finds it when there is no playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((null != toastMessage) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml: with lastBadHtml null any URL
	 * gives true, and a null URL always gives false.
	 */
	private boolean isNewBadHtml(String html) {
		boolean result = false;
		if (null != html) {
			if (!html.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The mode goes to the local playlist, to the service's playlist when there is one, and to the
	 * stored PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
		}
		Playlist filePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
		if (null != filePlaylist) {
			filePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((null != toastMessage) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The request and track are stored first so they survive the system prompt. With storage
	 * permission granted the sound is set at once and the pair cleared. Otherwise a rationale
	 * dialog or the system prompt follows, and onRequestPermissionsResult finishes the job with
	 * the request number as request code.
	 */
	private void setSoundWithPermission(int permissionRequest, int trackNumber) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionType = trackNumber;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String prompt = getString(R.string.file_save_permission_request);
				showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio114874.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequest);
			return;
		}
		switch (permissionRequest) {
			case 1:
				setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Stores the pair, then asks before opening the system write-settings screen for this package
	 * with request code 50, which onActivityResult handles. Any answer other than OK, and
	 * cancelling, clear the pair.
	 */
	private void setSoundWithPermissionWriteSettings(int permissionRequest, int trackNumber) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionType = trackNumber;
		String prompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	private void setTimeText(String time) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still survives recreation.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (null == titleView) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(text);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart through its which argument.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Null or empty messages are ignored; the Toast is made once and after that only its text
	 * changes.
	 */
	private void showToast(String message) {
		if ((null == message) || (message.length() <= 0)) return;

		if (null == toast) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (null != toast) {
			toast.setText(message);
			toast.show();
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
	 * LOADED and EXPANDED replace the playlist with the manager's loaded one and carry over the
	 * old repeat and shuffle modes, which are read before the field changes. Only LOADED writes
	 * the list back to file and refreshes the playback UI; EXPANDED stops the refresh progress
	 * instead, its save having been asked for through SAVE_AFTER_EXPANDING. NOT_LOADED falls back
	 * to a full expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Judged on the old playlist before it is replaced: true when the service holds no
				// playlist or one isSameAs the old list, and then the service is handed the new
				// list below.
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio114874_PlaylistManager.getLoadedPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylistToFile();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// If the service is paused on this list, the elapsed time starts blinking
					// again.
					if ((null != audioService) && isPlayingPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTitleBlink();
					}
				}
			} else if ("com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio114874_PlaylistManager.getLoadedPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if (!"com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING
				// changes the UI, by stopping the refresh progress.
				String status = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (null != status) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Keeps the service's playlist and current track in step with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service playlist that is a different object and not isSameAs the new one is left
		// alone, and nothing is attached. Otherwise the service's index is kept when its item is
		// still the service's current item; if not, that item is looked up in the new list, first
		// as an item and then by URL. Not found gives -1, and the new list keeps its own index.
		// The player state is copied and the new list attached.
		if ((null != audioService) && (null != newPlaylist)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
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
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * With the refresh item present its action view is expanded now; otherwise progressWhenReady
	 * makes onCreateOptionsMenu do it once the menu exists.
	 */
	private void startRefreshProgress() {
		boolean refreshStarting;
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshStarting = false;
		} else {
			refreshStarting = true;
		}
		progressWhenReady = refreshStarting;
	}

	/**
	 * expiryInMilliseconds is passed to the manager as MAX_AGE_MILLISECS; the outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long expiryInMilliseconds) {
		Intent msgIntent = new Intent("com.mivorio.dev130378.app151528.Radio114874.PlaylistManager.action.LOAD", null,
				this, Radio114874_PlaylistManager.class);
		msgIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio114874_playlist.json");
		msgIntent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInMilliseconds);
		startService(msgIntent);
	}

	private void stopRefreshProgress() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	// Blinks the elapsed time while playback is paused.
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the main thread; dialog changes from
	 * loaders and the asset error path go through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Each run flips currentTimeView between visible and invisible and does nothing while the view
	 * is unknown; how often it runs is up to PeriodicRunner.
	 */
	private PeriodicRunner titleBlinker = new PeriodicRunner(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeView) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private void startTitleBlink() {
		if (null != titleBlinker) {
			titleBlinker.start();
		}
	}

	/**
	 * Acts only when the time view exists, and leaves it visible so a blink never ends with the
	 * time hidden.
	 */
	private void stopTitleBlink() {
		if ((null != titleBlinker) && (null != currentTimeView)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar at 0, looking it up again if onStop cleared it, and the time at "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Only the task and item are cleared at once; the dialog work is posted to uiHandler, where
	 * the progress dialog is removed, the fields filled, the scroll reset and the info dialog
	 * shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metaData) {
		asyncLoadTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(audioItem, metaData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackDiagnostic("Radio", "Show Track Info",
							isNewBadHtml(audioItem.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * With real metadata the title gains the stream's current song after a blank line, so "Radio"
	 * and "Song" become "Radio", two line separators, "Song", and the listener text lists status,
	 * current and unique listeners, peak, maximum and bitrate, one per line. A nonzero status
	 * counts as online. Artist, album and year are always emptied, so onPrepareDialog hides those
	 * sections.
	 */
	private void applyTrackInfo(AudioItem audioItem, StreamMetadata metaData) {
		String listenerInfo;
		if ((null != metaData) && (metaData != StreamMetadata.empty())) {
			String line = System.getProperty("line.separator");
			if (metaData.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + line + line + metaData.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			String online = getString((metaData.status != 0)
					? R.string.metadata_status_online : R.string.metadata_status_offline);
			listenerInfo = online + line
					+ getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + line
					+ getString(R.string.metadata_peak_listeners, metaData.peakListeners) + line
					+ getString(R.string.metadata_max_listeners, metaData.maxListeners) + line
					+ getString(R.string.metadata_bitrate, metaData.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			listenerInfo = "";
		}
		trackInfoShoutcast = listenerInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Pause shows only when playing and the service is on this playlist; in every other case play
	 * shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playPause = (playing) && (isPlayingPlaylist());

		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setVisibility(playPause ? View.GONE : View.VISIBLE);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setVisibility(playPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Acts only while the service is on this playlist, and a position of -1 shows "0:00". While
	 * playing, the progress loop is scheduled one second later; removing pending callbacks first
	 * keeps repeated calls from starting parallel loops.
	 */
	private void updatePlaybackUi() {
		if ((null != audioService) && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String time = "0:00";
				if (position != -1) {
					time = TimeFormatter.format(position);
				}
				setTimeText(time);

				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Runs once a second while the service plays and reschedules itself on the seek bar, or on the
	 * time view when there is no seek bar; once playback stops it does not repost, so the loop
	 * ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (null != audioService) {
				if (null != seekBar) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The local index is set first, then the item is taken from the adapter; without an item or a
	 * service nothing starts. Clearing titleView makes the next updatePlaybackUi write the new
	 * title. If the service is not bound, it is bound again with the same intent.
	 */
	private void playTrack(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (null != adapter) ? (AudioItem) adapter.getItem(position) : null;
		if ((null != audioItem) && (null != audioService)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			msgIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
			startService(msgIntent);
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// The service comes from the binder's serviceRef. If it already holds a non-empty playlist
		// isSameAs ours, the activity adopts the service's instance and its index; if it holds
		// none or an empty one, it is given ours. A different non-empty playlist is left in place.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if (null != audioService && (isPlayingPlaylist())
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTitleBlink();
			}

			if ((null != playlist) && (null != audioService)) {
				Playlist filePlaylist = audioService.getPlaylist();
				if ((null != filePlaylist) && (filePlaylist.size() != 0)) {
					if (playlist.isSameAs(filePlaylist)) {
						playlist = filePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(filePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track requested by the starting intent takes precedence over auto-play.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					needsAutoPlay = false;
				} else if (needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the audio_cache.dat store and merges the entries of this screen's
		// Radio114874_cache.dat into it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio114874_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			infoTask = null;
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with playback on a
	 * background thread, then redraws the list in onPostExecute when anything changed. It reaches
	 * its owner through the activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Object> {
		Radio114874 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cached flag survives only while isCacheAvailable holds and the file exists. A
		 * DOWNLOADED entry becomes cached under the same test or falls back to NONE. QUEUED
		 * entries download when isDownloadAllowed holds. PLAYING or STREAMING on any other item
		 * becomes STOPPED, and the item the service plays gets STREAMING, PLAYING or PAUSED.
		 * Without a service only the first two checks run.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((null != activity.playlist) && (null != activity.audioCacheService)) {
				boolean hasWifi = NetworkState.isCacheAvailable();
				boolean connected = NetworkState.isDownloadAllowed();
				if (null != activity.audioService) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, playingItem is AudioItem.empty()
					// and samePlaylist is false for the checks that follow.
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Cancellation is checked once per item, so onStop's cancel ends the loop
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (null != audioItem) {
							String fileUri = audioItem.url;
							boolean playingThis = audioItem.isSameAs(playingItem);

							if (activity.audioCacheService.hasCacheEntry(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
								if (cacheItem.cached) {
									if (!(hasWifi && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(fileUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasWifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fileUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (connected && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.url);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!samePlaylist || !playingThis)) {
									activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && playingThis) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (null != audioItem) {
							String fileUri = audioItem.url;
							if (activity.audioCacheService.hasCacheEntry(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
								if (cacheItem.cached) {
									if (!(hasWifi && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(fileUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasWifi && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fileUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		/**
		 * Runs on the main thread after doInBackground; a cancelled task leaves the list alone.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean updateAdapter = (Boolean) result;
			if (!isCancelled()) {
				if ((updateAdapter) && (null != activity.recyclerView)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service is on this playlist. STATE_CHANGED switches
	 * buttons, blink and title by state name and always redraws the list; POSITION_CHANGED moves
	 * the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (null != audioService) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stop clears the title unless it already shows the no-track text.
						if ((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
							setTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text. Non-empty text arriving while the service
				// is stopped and the title shows something other than no-track is blanked, so a
				// stopped player keeps an empty title.
				if ((null == text) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if (!"com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (null != message) {
					setTitleText(message);
				}
			}
		}
	}

	// Called by the helper classes Radio114874_StreamInfoListener, Radio114874_MetadataTrackInfoListener and
	// Radio114874_AssetErrorTrackInfoRunnable.
	static void showStreamInfo(Radio114874 owner, AudioItem item, StreamMetadata metadata) { owner.showTrackInfo(item, metadata); }

	/**
	 * These let the helper classes reset track-info state on the owning activity.
	 */
	static void resetTrackInfoScroll(Radio114874 owner) { owner.trackInfoScrollY = 0; }

	static void clearTrackInfoTask(Radio114874 owner) { owner.asyncLoadTask = null; }

	static void clearTrackInfoItem(Radio114874 owner) { owner.pendingTrackItem = null; }
}
