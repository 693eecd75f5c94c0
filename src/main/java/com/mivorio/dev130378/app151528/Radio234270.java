/*
 * Shows a list of audio tracks with play, pause and stop controls, and drives playback through a
 * bound AudioService. The list is either built at once from resource arrays or obtained from the
 * Radio234270_PlaylistManager service, which loads, expands and saves it and replies by local
 * broadcast to PlaylistManagerReceiver; each new list is then handed to the service through
 * syncServicePlaylist. AudioServiceReceiver copies playback state, position and now-playing text
 * into the control bar, but only while the service plays this activity's list. Service binding and
 * the three receivers are set up in onStart and released in onStop, and list position is saved in
 * onPause. Context menu entries share a track, set it as a sound after settings and storage
 * permission checks, manage its cached copy, or fetch track info shown in progress dialog 3 and
 * result dialog 2.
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

public class Radio234270 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Registered in onStart for the ringtone-set and error actions sent back after setAsSound
	 * starts SetRingtoneService; neither branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: LOADED adopts and saves the new list, NOT_LOADED
	 * falls back to building it from resources, EXPANDED adopts it without saving and stops the
	 * spinner, and ERROR stops the spinner when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the service's list
				// with the old list. It stays false without a bound service, which keeps the
				// setPlaylist call below from running on a null service; a service with no list
				// counts as the same so it receives the new one.
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.isSameAs(Radio234270.this.playlist)) {
						samePlaylist = true;
					}
				}
				// Each load takes the saved repeat mode. Shuffle comes from getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio234270_PlaylistManager.getCurrentPlaylist();
				// When getCurrentPlaylist yields null, this activity keeps its current list and nothing is
				// refreshed or saved.
				if (newPlaylist != null) {
					Radio234270.this.playlist = newPlaylist;
					Radio234270.this.playlist.repeatMode = repeatMode;
					Radio234270.this.playlist.shuffleMode = shuffleMode;

					// this.playlist already points at the new list here, so inside
					// syncServicePlaylist the field and the argument are the same object and the
					// service's list is compared against the new one.
					syncServicePlaylist(Radio234270.this.playlist);

					// Show updated list.
					refreshList();

					// Only the LOADED path saves here; the EXPANDED path relies on the
					// SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
					savePlaylist();

					// audioService is non-null whenever samePlaylist is true, because samePlaylist
					// can only be set inside the null check above.
					if (samePlaylist) {
						// Update the service with the new data.
						audioService.setPlaylist(Radio234270.this.playlist);
						audioService.playerType = 3;
					}

					// Update the seekbar and time position.
					updatePlaybackUi();

					// Restores the blinking time text when the service is paused on this list,
					// matching what onServiceConnected does after binding.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState psmState = audioService.getState();
						if (psmState == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the list is rebuilt from the resource arrays;
				// expandPlaylist also shows the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as LOADED, minus the save and the playback UI refresh. The
				// spinner is hidden even when the manager returns no list.
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.isSameAs(Radio234270.this.playlist)) {
						samePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio234270_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio234270.this.playlist = newPlaylist;
					Radio234270.this.playlist.repeatMode = repeatMode;
					Radio234270.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio234270.this.playlist);

					// Show updated list.
					refreshList();

					if (samePlaylist) {
						// Update the service with the new data.
						audioService.setPlaylist(Radio234270.this.playlist);
						audioService.playerType = 3;
					}
				}

				// Stop the refresh spinner.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status text that is not a PlaylistStatus name; a missing
				// extra is ignored. Only ERROR_EXPANDING changes the screen, by stopping the
				// spinner that expandPlaylist started.
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Remove spinner.
							hideRefreshSpinner();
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
	 * Mirrors AudioService broadcasts into the control bar. Every action is dropped unless the
	 * service is playing this activity's list, so another screen's playback never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore events from the AudioService while it plays another
			// playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw, since it receives null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Playing:
						// updatePlaybackUi restarts the once-a-second progressUpdater chain, which
						// stops itself whenever the service is not playing.
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null) {
							// Stop blinking.
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					case Preparing:
						if (audioService != null) {
							// A new track is being prepared, so the title is taken from the
							// service and the position is reset to 0:00 before any position
							// broadcast arrives.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null) {
							// Stop blinking.
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					case Paused:

						// progressUpdater stops rescheduling on its own once isPlaying is false,
						// so only the buttons and the blinking need changing.
						updatePlayPauseButtons(false);

						// Blink the time while paused.
						if (blinkController != null) {
							blinkController.start();
						}

						break;
					case Stopped:
						// seekBar is only ever looked up here, because onStop clears the cached
						// reference.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkController != null && timeCurrentView != null) {
							// Stop blinking.
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Clears the title after a stop, unless it already shows the no-track
						// text, which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					default:
						break;
				}

				// Rebinds every row so that rows showing the playback state match the new state;
				// recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar stays null until a Stopped broadcast has looked it up, so before that
				// only the time text follows the position.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {

					int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string. A non-empty text is blanked
				// while the service is stopped, unless the title already reads no-track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
				// The error message replaces the now-playing title; a broadcast without a message
				// leaves the title unchanged.
				String msg = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Queried by isParentReachable to test whether the "material" theme is active.
	 */
	private static ThemeHelper sharedHelper = new ThemeHelper();

	private static boolean defaultEnabled = true;

	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * For title "Song", no album, artist "Band" and year "1999", the text is "Song (Band, 1999)",
	 * followed by a space and the URL when showUrl is true. With no title the URL alone is used;
	 * with neither, the result is an empty string.
	 */
	private String buildListeningText(AudioItem item) {
		String result = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			result = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean showAlbum = album != null && album.length() > 0;
			boolean showArtist = artist != null && artist.length() > 0;
			boolean showYear = year != null && year.length() > 0;
			// Album comes first, then artist, then year, joined by ", ". For example title "Song",
			// album "Live", no artist and year "1999" give "Song (Live, 1999)".
			if (showAlbum || showArtist || showYear) {
				result += " (";
				if (showAlbum) {
					result += album;
					if (showArtist) {
						result += ", " + artist;
					}
					if (showYear) {
						result += ", " + year;
					}
				} else if (showArtist) {
					result += artist;
					if (showYear) {
						result += ", " + year;
					}
				} else if (showYear) {
					result += year;
				}
				result += ")";
			}
			// A URL is appended after a space only when the item asks for it; with a title present
			// the result is never empty at this point.
			if (item.showsUrl()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += item.url;
			}
		} else if (item != null && item.url != null && item.url.length() > 0) {
			result = item.url;
		}
		// The empty result is returned unwrapped so callers can detect it and fall back to a text
		// built from the theme color name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}
	/**
	 * Created in onCreate; many methods call getAdapter on it without a null check, so it must
	 * exist before any receiver or service callback runs.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * On connection this takes the service from the binder, refreshes the controls, then either
	 * seeds an empty service with this list or adopts the service's copy of the same list, and
	 * finally performs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// get may return null, which is why the code below checks audioService before using
			// it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Update the progress, track title, play/pause/stop buttons.
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState psmState = audioService.getState();
				if (psmState == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets this list with autoplay off. When the service already
				// holds the same list, its object is adopted instead, since it carries the
				// service's current index and state, and the adapter is pointed at it.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceList)) {
					// Probably a newer version.
					playlist = serviceList;
					Playlist pl = playlist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Refresh list with updated playback info.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(pl);
					}
				}
				// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. It is
				// reset to -1 after one use so a later reconnect does not start the track again;
				// autoPlayPending starts track 0 instead.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack); // -1 = no autoplay.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private int toolbarColor;
	/**
	 * On connection the generic audio cache file is selected first and the activity's own cache
	 * file is merged into it, so the merge lands in the selected cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio234270_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			// Drops the pending cache listeners together with the connection.
			pendingInfoTask = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible. Stopping it can leave the text
	 * hidden, which is why each caller that stops it also sets the view back to VISIBLE.
	 */
	private PeriodicRunner blinkController = new PeriodicRunner(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Stays -1 until onCreate fills in the default color; its name is used as the share text when
	 * a track gives none.
	 */
	int themeColor = -1;


	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheUpdateTask infoTask;
	private View trackInfoView;
	/**
	 * The track info fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
	 * saved and restored across recreation so the dialog can be rebuilt.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved in the bundle; when restored, onCreate
	 * loads the playlist with a max age of 0 instead of a day.
	 */
	AudioItem pendingItem;
	private CacheListeners pendingInfoTask;
	/**
	 * The running info fetch; cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	Cancelable currentInfoTask;
	/**
	 * A URL equal to this value gets no stream query; empty metadata is shown at once instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Request code 1, 2 or 3 selects ringtone, notification or alarm sound and the argument holds
	 * the list position; both are -1 when nothing is pending. They survive the settings screen,
	 * the permission dialog and recreation through the bundle.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * Replaced in applyToolbarTheme by the toolbar theme's text color or by the swatch text color;
	 * the secondary tint starts equal to it.
	 */
	private int toolbarTint = -536870913;
	private int toolbarTintSecondary = toolbarTint;
	/**
	 * serviceBinding becomes true when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set and resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the ringtone, notification and alarm menu entries and their handlers; with
	 * these values the context menu offers track info and share.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean shareMenuVisible = true;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is requested before the refresh menu item exists, so
	 * onCreateOptionsMenu can start it later; saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The refresh item is kept in the menu only when this is true, which onCreate sets for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean progressVisible = false;
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * List position to start once the service and list are both ready; -1 means no request.
	 */
	private int autoPlayTrack = -1;
	boolean showingTrackInfo;
	private AudioService audioService;
	private Playlist playlist;
	private SeekBar seekBar;
	/**
	 * Views are found lazily and cached. playTrack clears trackTitleView so that the next
	 * updatePlaybackUi, finding it null, reloads the title from the service.
	 */
	private TextView timeCurrentView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Last text given to setTrackTitle, kept even without a view so onSaveInstanceState can
	 * restore it.
	 */
	private String statusText;
	/**
	 * Copies the service position into the seek bar and time text, then reposts itself one second
	 * later while the service plays. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * A key of -1 takes the text color of the toolbar_theme attribute; any other key is used
	 * directly as the tint. The tint colors the play, pause and stop icons and the title and time
	 * text; views missing from the layout are skipped.
	 */
	private void applyToolbarTheme(int key) {
		if (key == -1) {
			int tr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tr != 0) {
				toolbarTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tr));
			}
		} else {
			toolbarTint = key;
		}
		toolbarTintSecondary = toolbarTint;
		int tr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tr != 0) {
			toolbarTintSecondary = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, tr), toolbarTint);
		}

		// Apply tint to the media control buttons...
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarTint);
		}
		v = (ImageView) findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the mode on the activity's list, on the service's list and under PLAYLIST_MODE, which
	 * getPlaylistMode reads first. A null or empty status shows no toast, which is how the options
	 * menu calls it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}
	/**
	 * The service gets the mode through setRepeatMode rather than by writing its list. The
	 * REPEAT_MODE preference is what PlaylistManagerReceiver applies to every loaded list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	// Hands the new playlist to the service, carrying over the current
	// track and playback state when it is another version of the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			AudioService service = audioService;
			Playlist serviceList = service.getPlaylist();
			if (serviceList != null) {
				// Reached only when the service holds a different object from the activity's list
				// field.
				if (!serviceList.equals(playlist)) {
					// A list that is not the same as the new one belongs to other playback and is
					// left untouched, without handing the service anything.
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					// When the service list's index does not point at the item actually playing,
					// the item is looked up in the new list by item and then by URL. For example,
					// a track with URL U at index 4 of the old list and index 2 of the new one
					// makes index 2 current.
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), service.getCurrentItem())) {
						AudioItem item = service.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, from a missing item or no current item, leaves the new
					// list's own current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copy current playback state to 'playlist', so that
				// playback will resume.
				newPlaylist.playerState = service.getState();
			}
			// Reached when the service had no list or held the same list.
			service.setPlaylist(newPlaylist);
			service.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the cache
	 * location for that path.
	 */
	private boolean hasCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Checks run in order: external storage mounted, a list present, a valid position, not a live
	 * stream, and phone capability when a ringtone is asked for. Only then is SetRingtoneService
	 * started with the item, its folder and the type. getSoundTypeName throws for any type other
	 * than alarm, notification or ringtone.
	 */
	private void setAsSound(int position, int type) {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Can't set a live stream.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent svc = new Intent(this, SetRingtoneService.class);
							svc.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
							svc.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							svc.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
							startService(svc);
						} else {
							// Can't set a ringtone on a device without a
							// phone capability.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
	 * The index is set even without a service, so a later press of the play button starts this
	 * track. Playback needs both an adapter item at the position and a service; the play action
	 * carries TRACK_INDEX.
	 */
	private void playTrack(int position) {
		Playlist pl = playlist;
		if (pl != null) {
			pl.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// Trigger playback.
			AudioService svc = audioService;
			svc.setPlaylist(pl);
			svc.playerType = 3;
			svc.setAutoPlay(false);

			String service = audioService.getPlayAction();
			Intent intent = new Intent(service, null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);

			startService(intent);

			trackTitleView = null;

			// Binding with the play intent covers the case where the service is not bound yet;
			// once bound, the controls are refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}

		}
	}
	/**
	 * Creates the adapter once and later only swaps its list, then scrolls to the row saved as
	 * listIndex by savePlaybackState.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234270);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int pos = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		if (playlist != null && audioService != null) {
			// Autoplay only starts when the service is stopped, or paused on another list, so it
			// never interrupts this list's paused track. The request is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the request before asking so the asynchronous answer can be matched. With permission
	 * already granted it dispatches at once; otherwise a rationale dialog or the system prompt
	 * follows, and the grant arrives in onRequestPermissionsResult under the same code.
	 */
	private void checkStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't
				// block this thread waiting for the user's response!
				// After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button clicked.
								ActivityCompat.requestPermissions(Radio234270.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// No button clicked, or canceled.
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, dialogClickListener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 mean ringtone, notification and alarm, the same mapping used by the
			// context menu groups and onRequestPermissionsResult.
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The positive and negative buttons share one listener, which tells them apart by the which
	 * argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause is shown and play hidden only when playing is true and the service plays this list; in
	 * every other case play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean thisList;
		if (playing && isPlayingThisPlaylist()) {
			thisList = true;
		} else {
			thisList = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE; list position and player state go to getPreferences
	 * instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Asks the playlist manager to load the saved JSON list, accepting it up to maxAgeInMillis
	 * old. The outcome is handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		String action = "com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.action.LOAD";
		Intent intent = new Intent(action, null, this, Radio234270_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio234270_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * A saved mode wins; otherwise the activity's list, then the service, then SEQUENTIAL. If the
	 * activity's list has a null mode, null is returned. A saved text that is not a ShuffleMode
	 * name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences pref = getAudioPreferences();
		String savedMode = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when no TelephonyManager is available, so only a reported phone type of
		// NONE blocks ringtones.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores a list built without resources as the manager's current list, then asks the manager
	 * to expand it from the four resource arrays and save it afterwards. The spinner runs until
	 * EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();

		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.action.EXPAND", null, context, Radio234270_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio234270/radio_playlist_151528_130378_234270";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// PlaylistManagerReceiver replaces this with the saved REPEAT_MODE once the expanded list
		// arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio234270_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234270_track_files);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234270_track_titles);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234270_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234270_track_types);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio234270_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}


	/**
	 * A value of -1 means no row is fully visible; it is stored as 0. Nothing is saved without a
	 * layout manager. playlist.playerState must be non-null, or name() throws.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Uses keys in the same preferences file that refreshList reads listIndex
						// from.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager saves whatever list is set as current, so the list is set before the service is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.action.SAVE", null, this, Radio234270_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio234270_playlist.json");
		Radio234270_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * False when the service or the list is missing; gates the broadcast handling and every
	 * playback UI update.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API level 23 no grant is needed, so writing settings is assumed allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50; onActivityResult resumes with the storage check if the grant was given.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// No button clicked, or canceled.
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, dialogClickListener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}
	/**
	 * One Toast is reused so that quick toggles replace its text instead of queueing toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	/**
	 * If the refresh item exists its action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		boolean progressNow = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressNow = false;
		}
		startProgressWhenReady = progressNow;
	}
	/**
	 * The dialog work is posted to the Handler created with the activity, so callers may run it
	 * from another thread. It removes progress dialog 3, fills the track info fields and shows
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		currentInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // Progress dialog.
					String info7Message;
					// StreamMetadata.empty() is compared by reference; onPrepareDialog passes it
					// when no stream query is made.
					if (info != null && info != StreamMetadata.empty()) {
						String crlf = System.getProperty("line.separator");
						String airingNow = info.getSongTitle();
						// For title "Jazz" and song "Tune" the title becomes "Jazz", two line
						// separators, then "Tune".
						if (airingNow.length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + airingNow;
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; listener counts and bitrate follow,
						// each on its own line.
						info7Message = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						info7Message = "";
					}
					trackInfoShoutcast = info7Message;
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for info shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					if (isNewTrackInfoHtml(item.url)) {
						Analytics.trackDiagnostic("Radio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackDiagnostic("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Does nothing unless the service plays this list. The title is reloaded only when
	 * trackTitleView is null, and callbacks are removed before posting so two progress chains
	 * never run together.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {

				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Clears the deferred flag too, so a later onCreateOptionsMenu does not start the spinner
	 * again.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		// Log an event.
		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio234270");
	}

	/**
	 * The group id names the action and the item id carries the list position, which
	 * onContextItemSelected reads back. Nothing is added for an invalid position.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		Playlist data = playlist;
		if (data != null && data.isValidIndex(position)) {
			AudioItem item = data.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				// A null item still gets a generic header, and the sound and share entries below
				// are still added.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio234270_activity_title);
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
		return sharedHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen. With the grant, the stored request
	 * continues to the storage check; both stored values must be set. Without it the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					checkStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop send actions to the service. Previous and next go through the service
	 * only when it plays this list; otherwise they move this list's own current index and redraw,
	 * so a later play starts there.
	 */
	@Override
	public void onClick(View view) {

		// Handle clicks for buttons.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) { // Play.
				AudioService svc = audioService;
				if (svc != null) {
					svc.setPlaylist(playlist); // Use the list from this
												// activity, not the list from
												// the service!
					svc.playerType = 3;
					// Load the list and play the file.
					String intentService = svc.getPlayAction();
					Intent playIntent = new Intent(intentService, null, this, svc.getClass());
					// Without a list the index is 0.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio234270");
				}
			} else if (viewId == R.id.pause) { // Pause.
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) { // Stop.
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent stopIntent = new Intent(action, null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					String action = audioService.getPreviousAction();
					Intent prevIntent = new Intent(action, null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					String action = audioService.getNextAction();
					Intent nextIntent = new Intent(action, null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; the toast names the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing list or mode
				// counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the list position set in onItemContextMenu; -1 goes to the superclass.
		int position = menuItem.getItemId();
		if (position != -1) {
			int groupId = menuItem.getGroupId();
			// Track info: the item is kept in pendingItem and dialog 3 is shown, whose
			// onPrepareDialog starts the fetch.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3); // Progress dialog.
					}
				}
			} else {
				switch (groupId) {
					case 1: {
						// Set as ringtone.
						if (ringtoneAllowed) {
							// Writing settings is checked before storage, so the sound request
							// goes through both permissions in that order.
							if (canWriteSettings()) {
								checkStoragePermission(1, position);
							} else {
								requestWriteSettingsPermission(1, position);
							}
						}
						break;
					}
					case 2: {
						// Set as notification sound.
						if (notificationAllowed) {
							if (canWriteSettings()) {
								checkStoragePermission(2, position);
							} else {
								requestWriteSettingsPermission(2, position);
							}
						}
						break;
					}
					case 3: {
						// Set as alarm sound.
						if (alarmAllowed) {
							if (canWriteSettings()) {
								checkStoragePermission(3, position);
							} else {
								requestWriteSettingsPermission(3, position);
							}
						}
						break;
					}
					case 4: {
						// Share text and URL.
						if (shareAllowed) {
							String msg = "";
							Intent sendIntent = null;
							String typeValue = "text/plain";
							String extraKey = Intent.EXTRA_TEXT;
							if (playlist != null) {
								AudioItem item = playlist.getItem(position);
								if (item != null) {
									msg = buildListeningText(item);
									// An empty listening text falls back to the theme color name.
									if (msg.length() == 0) {
										msg = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
									}
									sendIntent = new Intent();
									sendIntent.setAction(Intent.ACTION_SEND);
									sendIntent.setType(typeValue);
									sendIntent.putExtra(extraKey, msg);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (sendIntent != null) {
								startActivity(sendIntent);
							}
						}
						break;
					}
					// Builds a play intent for this track, plus a pending intent that reloads the
					// saved playlist, and hands both to the cache service so playback can follow
					// the download. Each PendingIntent gets its own request code from
					// RequestCodes.next so the two stay separate.
					case 11: {
						// Play later.
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null && item.isDownloadable()) {
								if (!item.type.isLiveStream()) {
									int nextRequestCode = RequestCodes.next();
									Playlist playlist = this.playlist;
									String title = item.title;
									Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
									intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
									intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
									if (playlist != null) {
										intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", playlist.id);
									}
									intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio234270_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										intent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
									}
									Intent playlistIntent = Radio234270_PlaylistManager.createLoadIntent(this, "Radio234270_playlist.json");
									PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
									intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

									PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, intent, 0);
									if (pendingIntent != null) {
										// With the cache service unbound, the same request goes as
										// a DOWNLOAD intent with AUTOPLAY set.
										if (audioCacheService != null) {
											audioCacheService.startDownload(item.url, false, true, pendingIntent);
										} else {
											String intentAction = "com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD";
											Intent svc = new Intent(intentAction, null, getApplicationContext(), AudioCacheService.class);
											svc.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
											svc.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
											svc.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(svc);
										}
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										// Returns early, so no play event is logged for a failed
										// request.
										return true;
									}
									// Log an event.
									buildEventName();
									getActivityTitleForAnalytics();
									Analytics.trackEvent("Radio", "Play", "Radio234270");
								}
							}
						}
						break;
					}
					case 12: {
						// Cache local copy.
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null && item.isDownloadable()) {
								if (!item.type.isLiveStream()) {
									// Downloads a copy without autoplay; live streams and items
									// that are not downloadable are skipped.
									if (audioCacheService != null) {
										audioCacheService.download(item.url);
									} else {
										String intentAction = "com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD";
										Intent svc = new Intent(intentAction, null, getApplicationContext(), AudioCacheService.class);
										svc.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
										svc.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
										startService(svc);
									}
								}
							}
						}
						break;
					}
					case 13: {
						// Cancelling needs a bound cache service; there is no intent fallback for
						// it.
						if (playlist != null && audioCacheService != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								audioCacheService.cancelDownload(item.url);
							}
						}
						break;
					}
					case 14:
					case 15: {
						playTrack(position);

						// Log an event.
						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio234270");
						break;
					}
					// Pause only acts on the current track of this list while the service plays
					// it.
					case 16: {
						if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							String intentPause = audioService.getPauseAction();
							Intent pauseIntent = new Intent(intentPause, null, this, audioService.getClass());
							startService(pauseIntent);
						}
						break;
					}
					case 17: {
						if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							String intentStop = audioService.getStopAction();
							Intent stopIntent = new Intent(intentStop, null, this, audioService.getClass());
							startService(stopIntent);
						}
						break;
					}
					// Rewinds the service when this is its current track, and in every case with a
					// bound cache service resets the stored progress for the URL to 0 and redraws.
					case 18: {
						boolean refreshList = false;
						if (audioService != null && playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPosition();
								if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.getUri(position), 0);
								}
								refreshList = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(position), 0);
								refreshList = true;
							}
							if (refreshList) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}
					case 19: {
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								if (audioCacheService != null) {
									// With the cache service unbound, deletion is sent as a DELETE
									// intent instead.
									audioCacheService.deleteCache(item.url);
								} else {
									String intentAction = "com.mivorio.dev130378.app151528.AudioCache.action.DELETE";
									Intent svc = new Intent(intentAction, null, getApplicationContext(), AudioCacheService.class);
									svc.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", item.url);
									startService(svc);
								}
							}
						}
						break;
					}
					default: {
						return super.onContextItemSelected(menuItem);
					}
				}
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		// Every handled group, including those whose checks fail, reports the item as consumed.
		return true;
	}

	/**
	 * Builds the controls and list view, restores saved dialog and request state, reads autoplay
	 * from the launching intent, then obtains the playlist either from the manager or directly
	 * from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio234270_activity_title);

		// The control bar is inflated from a stub; when inflation gives no view the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(0xFFFFFFFF);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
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

		// Create a RecyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // Improve performance.

		// Set the layout manager for the RecyclerView.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation picks the default color, since it is -1 until set here.
		if (themeColor == -1) {
			themeColor = ColorNames.getDefault(this);
		}
		boolean havePendingTask = false;

		// Restores the track info dialog contents, the pending fetch, the title, the spinner and
		// refresh flags and any pending permission request.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				havePendingTask = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
		}
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so recreation does not trigger autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not expanding, an expandable list is loaded from the saved JSON and
		// a fixed one is built from resources at once. While it is expanding, the activity waits
		// for the broadcast and shows the spinner.
		if (!Radio234270_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio234270_track_types, R.array.Radio234270_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day. A max age of 0 is used when the track info dialog or a
				// fetch was restored.
				loadPlaylist(!showingTrackInfo && !havePendingTask ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio234270/radio_playlist_151528_130378_234270";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio234270_track_files, R.array.Radio234270_track_titles, R.array.Radio234270_track_descriptions, R.array.Radio234270_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On recreation the restored flag values are kept instead of being computed again.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio234270_track_types, R.array.Radio234270_track_files);
			}
			if (Radio234270_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the theme's toolbar text color until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog for a fetch. Cancelling dialog
	 * 3 stops the fetch and removes the dialog, but only while a fetch is running.
	 */
	@Override
	protected Dialog onCreateDialog(int keyCode) {
		switch (keyCode) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				Dialog dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						// Both closing paths clear showingTrackInfo, so onSaveInstanceState no
						// longer reads the dialog's scroll offset.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface pendingDialog) {
						showingTrackInfo = false;
					}
				}).create();
				return dialog;
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentInfoTask != null) {
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				break;
		}
		return super.onCreateDialog(keyCode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar with an icon, or removed when
		// shareMenuVisible is false.
		if (shareMenuVisible) {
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
		// The refresh item is kept only for expandable lists; a spinner requested before the menu
		// existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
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
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);
	}

	/**
	 * Stops a running fetch; audioService is dropped so no later callback uses this activity's
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position before asking for a new expansion. The shuffle items leave
	 * consumed false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// Save list position.
				savePlaybackState();

				expandPlaylist();

				// Log an event.
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio234270");

				// Log a status.
				Analytics.trackDiagnostic("Radio", "Refresh", null);
				consumed = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.share: {
				String msg = "";
				AudioService svc = audioService;
				// The service's now-playing text is used whenever it has a track, even from
				// another list; otherwise the activity's current item supplies the text.
				if (svc != null && svc.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem track = svc.getCurrentItem();
					if (track != null && track.showsUrl()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += track.url;
					}
				} else {
					Playlist pl = playlist;
					if (pl != null && pl.getCurrentIndex() != -1) {
						AudioItem track = playlist.getCurrentItem();
						msg = buildListeningText(track);
					}
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent stopIntent = new Intent(action, null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			}
			default:
				break;
		}
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list position and player state each time the activity is left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Save list position and playlist info.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * For dialog 2 it fills the title and shows the artist, album, year, stream and description
	 * sections only when their text is non-empty. For dialog 3 it starts the matching fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int keyCode, Dialog dialog) {
		super.onPrepareDialog(keyCode, dialog);
		switch (keyCode) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								Runnable scrollTask = new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								};
								// Posting waits for the layout pass so the restored scroll offset
								// is applied to measured content.
								sv.post(scrollTask);
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Live streams get a stream info query on the URL unless it matches lastBadHtml. Asset
			// items are read through an asset file descriptor, and others by a remote info task;
			// results reach showTrackInfo through the listeners.
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					boolean live = item.type.isLiveStream();
					if (live) {
						// Live streams are queried for SHOUTcast style info.
						String url = item.url;

						if (isNewTrackInfoHtml(url)) {
							pendingItem = item;
							Radio234270_StreamInfoListener listener = new Radio234270_StreamInfoListener(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							currentInfoTask = streamInfoTask;
							streamInfoTask.execute(url);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;
						Radio234270_MetadataTrackInfoListener listener = new Radio234270_MetadataTrackInfoListener(this, item);
						String filename;
						if (item.isAsset()) {
							MetadataLoader metadataLoader = new MetadataLoader(listener);
							currentInfoTask = metadataLoader;
							try {
								filename = item.url;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									// With folder "f" and URL "a.mp3" the asset name becomes
									// "f/a.mp3"; a null or empty folder keeps the URL as it is.
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								metadataLoader.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								currentInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio234270_AssetErrorTrackInfoRunnable(this, item));
								}
							}
						} else {
							filename = item.url;
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							currentInfoTask = remoteInfoTask;
							remoteInfoTask.execute(filename);
						}
					}
				} else {
					// No item to query, for example after recreation without one; a runnable
					// reports the failure.
					if (handler != null) {
						handler.post(new Radio234270_UnableToGetTrackInfoRunnable(this));
					}

					Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The grant result is matched by request code to the sound type; the position comes from the
	 * stored pendingRequestArg. The pending values are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the saved manager status decides the next step: re-expand after an
		// expansion, or reload the saved list after a save.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio234270_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The dialog's scroll offset is read live only while it is shown; otherwise no offset is
	 * stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingRequestArg", pendingRequestArg);
	}
	/**
	 * Binds the service with a START intent unless binding is bound or under way, and registers
	 * each receiver once, since onStop nulls them. The final updatePlaybackUi does nothing until a
	 * service is connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app151528.Radio234270.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();

	}

	/**
	 * Saves an expandable list unless the manager reports being busy, then unbinds, unregisters
	 * all three receivers, clears cached views and stops the blinking and progress callbacks so
	 * nothing touches the views while stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio234270_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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
		trackTitleView = null;
		seekBar = null;

		if (blinkController != null) {
			blinkController.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		hideRefreshSpinner();
	}

	/**
	 * A primary color of -1 leaves the control bar background unchanged; a text color of -1 makes
	 * applyToolbarTheme use the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout head = (LinearLayout) findViewById(R.id.music_controls);
			if (head != null) {
				head.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist items up to date.
	final class CacheUpdateTask extends AsyncTask<Void, Void, Object> {
		/**
		 * Must be set before execute; doInBackground reads the activity's list and services
		 * through it.
		 */
		Radio234270 activity;
		@Override
		protected final Object doInBackground(Void... unused) {
			Playlist list = activity.playlist;
			boolean listChanged = false;

			if (list != null && activity.audioCacheService != null) {
				boolean wifi = NetworkState.isCacheAvailable();
				boolean network = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for the
					// current track.
					AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// Cancellation is checked before each item, so a cancelled task stops partway
					// through.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							boolean isCurrentTrack = track.isSameAs(currentTrack);
							if (activity.audioCacheService.hasCacheEntry(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.cached) { // It's marked. File
														// should already exist.
									if (!(wifi && activity.hasCachedFile(item.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										listChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.hasCachedFile(item.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}

								CacheItem.CacheState state = item.state;
								if (network && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							if (samePlaylist && isCurrentTrack) {
								AudioCacheService s = activity.audioCacheService;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A stopped service leaves the current track's cache state
										// unchanged.
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								s.setItemStatus(uri, newState);
								listChanged = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							if (activity.audioCacheService.hasCacheEntry(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.cached) { // It's marked. File
														// should already exist.
									if (wifi && activity.hasCachedFile(item.fileName)) {
										// A cached entry whose file still exists needs no change,
										// so listChanged is not set.
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && activity.hasCachedFile(item.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								listChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService s = activity.audioCacheService;
			}
			// Boxed so onPostExecute can unpack it as a Boolean.
			return new Boolean(listChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the whole list only when something changed and the
		 * task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean listChanged = (Boolean) result;
			if (!isCancelled()) {
				if (listChanged) {
					// Refresh the list.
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
}
