/*
 * Shows a radio playlist in a list and controls AudioService playback from buttons, row taps and
 * context-menu items. onCreate either builds the Playlist straight from resource arrays or asks
 * Radio20440_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs the
 * result. onStart binds AudioService and registers three local broadcast receivers; onStop undoes
 * all of this, so service callbacks only arrive while the screen is started. AudioServiceReceiver
 * turns service broadcasts into the title, time, seek bar and play/pause views. A ringtone request
 * survives permission prompts in pendingRingtoneType and pendingItemIndex, which are also kept in
 * saved instance state.
 */
package com.mivorio.dev130378.app151528;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
 * Serves as click listener for the control buttons and as the adapter's row-tap and context-menu
 * listener, so all user input passes through this class.
 */
public class Radio20440 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity carries the
     * "material" theme.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * Set by onToolbarSwatchReady and used as the background of the music_controls layout.
     */
    private int swatchColor;
    /**
     * -1 means no default theme chosen yet; onCreate fills it from ColorNames.getDefault, and both
     * share paths use its name as fallback text when a track yields no text.
     */
    int defaultTheme =  -1;
    /**
     * -1 means no request is pending. Holds a CONTEXT_* id, not a RingtoneManager type, while a
     * storage or write-settings prompt is open, so the result callbacks can finish the job.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position for the pending ringtone request; -1 when none. Always set and cleared
     * together with pendingRingtoneType.
     */
    private int pendingItemIndex = -1;
    /**
     * Last text given to setTitleText, kept even when the title view is missing; it is saved and
     * restored, and the Stopped handling compares it with no_track.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeView;

    /**
     * One toast is reused so a new message replaces the shown one instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Starting value only; applyThemeColor, which onCreate calls, overwrites it.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean audioBindRequested = false;
    private boolean cacheBound;
    /**
     * These flags gate both adding a context-menu item in onItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped by the blinker on every tick to alternate the time view between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * True when the resource arrays describe a playlist that must be expanded; then the list comes
     * through the manager service, onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; consumed by
     * refreshList or the service connection.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was wanted before the options menu existed;
     * onCreateOptionsMenu starts it then.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item in the options menu; when false the item is removed.
     */
    private boolean refreshNeeded;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; used to swap
     * dialogs from the track-info paths.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
	private ServiceConnection audioConnection;

    private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list this screen shows. It can be replaced by the service's copy when both describe the
     * same list, or by the manager's list after a load or expand.
     */
    private Playlist playlist;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh start; -1 once used or when
     * absent. It takes priority over autoPlayFirst.
     */
    private int autoPlayTrack = -1;
    private int initialOrientation = -1;

    /**
     * Null until onCreateOptionsMenu runs with refreshNeeded set; the spinner helpers test it to
     * decide whether to animate now or defer.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheListeners connectTask;

    /**
     * Lower-cases the prefix, giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Both connections are built once here so every bindService and unbindService call passes the
	 * same object, which unbinding requires.
	 */
	public Radio20440()
	{
		audioConnection = new ServiceConnection()
	    {
	        @Override
	        public final void onServiceConnected(ComponentName className, IBinder service)
            {
	            // The binder carries the service instance in serviceRef; later steps still test
	            // audioService for null.
	            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	            audioBound = true;

                // Refreshing first makes the title and time reflect whatever the service is
                // already playing.
                refreshPlaybackUi();

                // A service that is paused on this screen's playlist is shown by blinking the time
                // view.
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }

				if (playlist != null && audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					// The service has no list yet, so it gets this one without auto play.
					if (serviceList == null || serviceList.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else
					{
						// Only when both describe the same list does the activity take the
						// service's copy, so the shown current row and state match the service; a
						// different list is left alone.
						if (playlist.isSameAs(serviceList))
						{
							// Use PlaylistManager's version, if available.
							playlist = serviceList;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
								playlistAdapter.setPlaylist(serviceList);
							}
						}
					}

					// Pending auto play is honoured once, now that the service exists. For
					// example, an AutoPlayTrack extra of 2 plays track 2 and resets autoPlayTrack
					// to -1 and autoPlayFirst to false, so a later reconnect does not start it
					// again.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst)
					{
						playTrack(0);
						autoPlayFirst = false;
					}
				}
	        }
	
	        @Override
	        public final void onServiceDisconnected(ComponentName className)
            {
	            // Only the flag changes; audioService keeps its reference until onDestroy.
	            audioBound = false;
	        }
		};

        cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;

                // Selects the shared cache file, then merges this screen's own cache file into it.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Radio20440_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;
                // The connect task is dropped along with the binding.
                connectTask = null;
            }
        };
	}

	/**
	 * ringType here is a CONTEXT_* id (1, 2 or 3). The pending fields are stored first because,
	 * without storage permission, the work finishes later in onRequestPermissionsResult, which
	 * uses the same id as request code.
	 */
	private void setRingtoneOrSound(final int ringType, int itemIndex)
    {
        pendingRingtoneType = ringType;
        pendingItemIndex = itemIndex;
        final Activity activity = this;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Without permission nothing is set now: either an explanation dialog runs first, or the
        // system prompt is shown directly.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
                DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Permission needed to save to external storage.
                                ActivityCompat.requestPermissions(activity, new String[]{permission}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request.
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // Request permission without displaying a dialog.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, ringType);
            }
        }
        else
        {
            int setType;
            // Maps the CONTEXT_* id to the RingtoneManager type setRingtone expects; an unknown id
            // sets nothing but still clears the pending fields below.
            switch (ringType)
            {
                case CONTEXT_RINGTONE:
                    setType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(itemIndex, setType);
                    break;

                case CONTEXT_NOTIFICATION_SOUND:
                    setType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(itemIndex, setType);
                    break;

                case CONTEXT_ALARM_SOUND:
                    setType = RingtoneManager.TYPE_ALARM;
                    setRingtone(itemIndex, setType);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than
     * ageMillisecs; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate and onRestart pass 86,400,000 ms, which is 24 * 60 * 60 * 1000.
     */
    private void loadPlaylistWithMaxAge(long ageMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.action.LOAD", null, this, Radio20440_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio20440_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    //-----------------------------------------------------------------
    // TRACK INFO
    //
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while a request is outstanding and saved so a
     * recreated activity can continue it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Cancelable infoTask;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * A live stream whose url equals this value skips the network fetch and shows empty metadata;
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Builds the share text. Title "Song", artist "Band", year "1999" and no album give "Song
     * (Band, 1999)"; a title alone gives "Song". Without a title the URL is used, or an empty
     * string. A non-empty result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part joins whatever of artist, album and year exists with ",
                // ": album and year alone give "Song (Album, 1999)", year alone gives "Song
                // (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            text += album;
                            if (hasYear)
                            {
                                text += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            text += year;
                        }
                    }

                    text += ")";
                }
                else
                {
                    text = title;
                }

                // Items that show their url get it appended after a space, so "Song (Band)"
                // becomes "Song (Band)" plus a space and the url.
                if (item.showsUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.url;
                }
            }
            else
            {
                text = item.url;
                if (text == null || text.length() <= 0)
                {
                    text = "";
                }
            }
        }

        // An empty result is returned unformatted so callers can tell it apart and substitute
        // their own fallback text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The request counts as finished as soon as this is called, so the task and item are cleared
     * at once. The dialog swap is posted so it runs on the handler's thread whatever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @SuppressWarnings("deprecation")
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown so the two
                    // never stack.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String delim = System.getProperty("line.separator");

                    // Without usable metadata the title is the item's title alone; otherwise the
                    // song title follows after a blank line, for example "Station", two line
                    // separators, then "Tune".
                    trackInfoTitle = (metadata == null || metadata == StreamMetadata.empty() || metadata.getSongTitle().length() <= 0) ?
                            item.title : item.title + delim + delim + metadata.getSongTitle();

                    // The metadata summary has one line each for online status (online when status
                    // is non-zero), current and unique listeners, peak, maximum and bitrate; with
                    // no metadata it is empty, which hides that section in onPrepareDialog.
                    trackInfoShoutcast = (metadata == null || metadata == StreamMetadata.empty()) ? "" :
                            getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
                                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delim +
                                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delim +
                                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + delim +
                                    getString(R.string.metadata_bitrate, metadata.bitrate);

                    // Artist, album and year are emptied so their dialog sections stay hidden for
                    // this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // onPrepareDialog only fills the view while this is true, and it is saved so a
                    // recreated activity reopens the dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The diagnostic label records whether the url differs from lastBadHtml.
                    String valid = isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackDiagnostic("Radio", "Show Track Info", valid);
                }
            });
        }
    }

    private boolean isNewTrackInfoHtml(String html)
    {
        // A null lastBadHtml makes every non-null string count as new; a null argument is never
        // new.
        return html != null && !html.equals(lastBadHtml);
    }

    //-----------------------------------------------------------------
    // INTENTS
    //

    private void requestWriteSettings(int ringtoneType, int position)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog,int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User clicked Yes, navigate to the interface.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(message, listener, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track where possible.
     */
    private void assignPlaylistToService(Playlist newList)
    {
        // When the service already has a list, a list that is neither this screen's list nor the
        // same list is left untouched by returning early.
        if (audioService != null && newList != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                // When the service already holds this screen's list, only the player state is
                // carried over below.
                if (!current.equals(playlist))
                {
                    if (!current.isSameAs(newList))
                    {
                        return;
                    }

                    // Finds the service's current track in the new list: the old index is kept if
                    // it still points at the service's current item, otherwise the item is
                    // searched by identity and then by url. An item at index 4 of the old list
                    // that sits at 3 in the new one makes 3 the new current index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newList.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newList.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that was not found, such as -1, leaves the new list's current index
                    // unchanged.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state so state-dependent UI stays
                // consistent.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both the local list and the service's list, then stores it under
     * PLAYLIST_MODE, which getPlaybackOrder reads back first.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffle, String message)
    {
        Playlist list;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
        }

        list = (audioService != null) ? audioService.getPlaylist() : null;
        if (list != null)
        {
            list.shuffleMode = shuffle;
        }

        SharedPreferences sp = getAudioPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so a following getPlaybackOrder sees the new value.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, the local list through its field; the stored
     * REPEAT_MODE is what PlaylistManagerReceiver applies to freshly loaded lists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        SharedPreferences sp = getAudioPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeat.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        // OK and Cancel share one listener that tells them apart by the button id; back or outside
        // taps go to cancelListener instead.
        AlertDialog dialog = builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create();
        dialog.show();
    }

    private void updatePlayPauseVisibility(boolean playing)
    {
        // Pause shows only when playing and the service is on this screen's list; in every other
        // case play shows. The buttons are looked up lazily because the controls come from a
        // ViewStub.
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            View view = findViewById(R.id.play);
            playButton = (ImageButton) view;
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            View view = findViewById(R.id.pause);
            pauseButton = (ImageButton) view;
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the specified string in a toast.
     *
     * @param s string to display in a toast.
     */
    private void showToast(String s)
    {
        // Null or empty strings show nothing.
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void setTimeText(String s)
    {
        // The view is looked up on first use and stays cached until released; a missing view makes
        // the call a no-op.
        if (timeView == null)
        {
            View view = findViewById(R.id.time_current);
            timeView = (TextView) view;
        }

        if (timeView != null)
        {
            timeView.setText(s);
        }
    }

    /**
     * -1 means take the text color from the toolbar theme; if the theme attribute resolves to 0,
     * textColor keeps its previous value. The resulting color then tints the play, pause and stop
     * icons and colours the title and time text.
     */
    private void applyThemeColor(int color)
    {
        // If no text color has been specified, allow the theme to choose one.
        if (color == -1)
        {
            int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resourceId != 0)
            {
                Context style = ThemeUtils.createThemedContext(this, resourceId);
                color = ThemeUtils.getTextColor(style);
                textColor = color;
            }
        }
        else
        {
            textColor = color;
        }

        // tintColor starts equal to textColor and becomes the theme's active color when a toolbar
        // theme exists.
        tintColor = textColor;

        int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resourceId != 0)
        {
            Context style = ThemeUtils.createThemedContext(this, resourceId);
            tintColor = ThemeUtils.getActiveColor(style, textColor);
        }

        ImageView imageView;

        View view = findViewById(R.id.play);
        imageView = (ImageView) view;
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        imageView = (ImageView) view;
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        view = findViewById(R.id.track_title);
        textView = (TextView) view;
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        view = findViewById(R.id.time_current);
        textView = (TextView) view;
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * ringType here is a RingtoneManager type. Success hands the work to SetRingtoneService and
	 * returns; live streams and ringtones on devices without telephony show their own toast and
	 * return; every other failure falls through to the single toast at the end.
	 */
	private void setRingtone(int item, int ringType)
	{
        String string;
        // External storage must be mounted before any other check is made.
        boolean mounted = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
        if (mounted)
		{
			AudioItem selectedItem = null;
			if (playlist != null)
			{
                // An invalid position leaves selectedItem null, which reports
                // error_could_not_get_selected_item.
                if (playlist.isValidIndex(item))
				{
					selectedItem = playlist.getItem(item);
				}

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						string = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType));
						Toast.makeText(this, string, Toast.LENGTH_LONG).show();
						return;
					}

                    // Ringtones can't be set on devices without telephony.
                    if (!hasTelephony() && ringType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

					// Start ringtone/notification sound creation.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", selectedItem);
					// The playlist folder travels with the item so the service can find the
					// track's file.
					intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", ringType);
					startService(intent);
					return;
				}
				else
				{
					string = getString(R.string.error_could_not_get_selected_item);
				}
			}
			else
			{
				string = getString(R.string.error_no_playlist);
			}
		}
		else
		{
			string = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringType));
		}

		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}
	
	private void setTitleText(String text)
	{
		// statusText is updated even when the view is missing, so saved state and the Stopped
		// check see the latest text.
		statusText = text;
		if (titleView == null)
		{
			View view = findViewById(R.id.track_title);
			titleView = (TextView) view;
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

    /**
     * Marks the position as current on the local list and sends the service a play intent carrying
     * it. Nothing is sent when the adapter, its item at that position, or the service is missing.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;

        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position): null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes the next refreshPlaybackUi write the service's
            // now-playing text, because it only sets the title when titleView is null.
            titleView = null;
            // A service reference without a live binding, as after a disconnect, is rebound with
            // the same intent, and onServiceConnected refreshes the UI.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns the display name for the specified ringtone/sound type.
     */
    private String getRingtoneTypeName(int type)
    {
        int res;
        // Only the three RingtoneManager types have names; anything else throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Stores a template list (folder, order, repeat off, class name as id) as the manager's last
     * playlist, then asks the manager to expand the resource arrays and save the result. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio20440_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio20440/" + "radio_playlist_151528_130378_20440";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The new list keeps the user's stored shuffle order while repeat always starts off.
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio20440_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID", R.array.Radio20440_track_files);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio20440_track_titles);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio20440_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio20440_track_types);
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio20440_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * position and consumes any pending auto play.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio20440));
		}
		else
		{
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;

            if (playlistAdapter != null)
            {
				playlistAdapter.setPlaylist(playlist);
			}
		}

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null)
        {
            // listIndex is written by savePlaybackState; 0 scrolls to the top when nothing was
            // saved.
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isSame): playback starts when the
                // service is stopped, or paused on another list. A service paused on this same
                // list is not restarted, yet autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(0);
                }
            }

            // Cleared whenever both playlist and service exist, even when the autoPlayTrack branch
            // ran.
            autoPlayFirst = false;
        }
	}

    private SharedPreferences getAudioPrefs()
    {
        // A preferences file shared by name, so shuffle and repeat settings are read from the same
        // place everywhere.
        return getSharedPreferences("com.mivorio.dev130378.app151528.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; without one the mode comes from the local list, then the
     * service, and SEQUENTIAL only when neither exists. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences sp = getAudioPrefs();
        String stored = (sp != null) ? sp.getString("PLAYLIST_MODE", null) : null;
        if (stored != null)
        {
            shuffle = Playlist.ShuffleMode.valueOf(stored);
        }
        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is completely visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Player state and current track are stored alongside the scroll position
                        // only when a playlist exists.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // Service broadcasts and controls apply to this screen only while this returns true.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) writing settings needs no runtime grant, so the check passes.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? android.provider.Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	private void startRefreshAnimation()
	{
        // Before the menu exists the spinner cannot run, so the wish is recorded in
        // progressPending for onCreateOptionsMenu.
        if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		    progressPending = false;
        }
		else
        {
            progressPending = true;
        }
	}

	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
	    {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }

	    // Cleared whether or not a menu item existed, so a deferred start is cancelled too.
	    progressPending = false;
	}

	private void refreshPlaybackUi()
	{
        if (audioService != null)
        {
            // Nothing is updated while the service plays another list.
            if (isPlayingPlaylist())
            {
                if (audioService.hasTrack())
                {
                    // The title is only written when the view is not cached yet, which is after
                    // creation, playTrack or onStop.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    // A position of -1 shows as "0:00".
                    setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                    if (audioService.isPlaying() && timeView != null)
                    {
                        // Removing before posting keeps one pending updater, so repeated refreshes
                        // do not multiply the one-second ticks.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
	}

	private void savePlaylist()
	{
		// The manager's last playlist is set to this list before SAVE is sent; the result comes
		// back as PLAYLIST_SAVED or ERROR.
		Intent intent = new Intent("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.action.SAVE", null, this, Radio20440_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME", "Radio20440_playlist.json");

		// Keep local copy.
		Radio20440_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
	}

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (pos < 0)
        {
            return;
        }

        playTrack(pos);

        // Track event.
        String activity = getAnalyticsEventName();
        String category = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio20440");
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id names the action and its item id is the row position, which
        // onContextItemSelected reads back. Invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(CONTEXT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(CONTEXT_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(CONTEXT_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The first three values also serve as permission request codes and as setRingtoneOrSound's
     * ringType.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_CACHE = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Ids passed to showDialog and removeDialog and dispatched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	@Override
	protected String getActivityTitleForAnalytics()
    {
		return getString(R.string.Radio20440_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
    {
		return "Radio"; 
	}

	/**
	 * Registered in onStart and unregistered in onStop, so it only runs while the screen is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioService.PlaybackState state;
            int position;
            String text;

            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                // Ignore messages from different service.
                return;
            }
            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action))
            {
                text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                state = AudioService.PlaybackState.valueOf(text);

                switch (state)
                {
                    case Playing:
                        // The refresh restarts the progress updater; blinking stops and the time
                        // view is made visible because a blink tick may have left it hidden.
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Pause shows while preparing; seek bar and time restart from zero for the
                        // new track.
                        updatePlayPauseVisibility(true);
                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            // The seek bar is looked up lazily because onStop releases it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    case Paused:
                        // Blinking the time view marks the paused state.
                        updatePlayPauseVisibility(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Rows are redrawn on every state change so the current row's display follows
                    // the service.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek bar and time show the same position; without a seek bar only the
                    // time is updated.
                    position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message; non-empty text while stopped is
                // cleared, as the Stopped branch does, unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Simulate text cleared operation.
                        nowPlaying = "";
                    }
                }

                setTitleText(nowPlaying);
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action))
            {
                text = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    // The error message replaces the title; a missing message leaves it unchanged.
                    setTitleText(text);
                }
            }
        }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{ 
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action);
            }
        }
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced: true when the service has no list or holds
                // one matching the old local list.
                boolean shouldStartPlayback = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Loaded and expanded lists always get the saved repeat mode and the current
                // shuffle order.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = getPlaybackOrder();

                // The loaded list is read from the manager's last playlist, not from the intent;
                // when it is null nothing changes.
                Playlist localPlaylist = Radio20440_PlaylistManager.getLastPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    assignPlaylistToService(playlist);
                    refreshList();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (shouldStartPlayback)
                    {
                        // Covers the case where assignPlaylistToService returned early: the
                        // service held the old list, which the new one does not match, yet it
                        // should follow this screen.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as for a loaded list, except no save is sent here because the
                // expand request already asked the manager to save after expanding.
                boolean shouldStartPlayback = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = getPlaybackOrder();

                Playlist localPlaylist = Radio20440_PlaylistManager.getLastPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    assignPlaylistToService(playlist);
                    refreshList();
                    if (shouldStartPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (text != null)
                {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING needs
                    // handling, because only expansion runs the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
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
     * Updates seek bar and time from the service position and reposts itself after 1000 ms while
     * the service is playing; it stops when playback stops or the service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int pos;
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
                pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    // A position of -1 goes to the seek bar as-is while the time reads "0:00".
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                pos = audioService.getPosition();
                if (pos != -1)
                {
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; the callers stop it and restore
     * visibility when playback resumes or the screen stops.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
                blinkState = ! blinkState;
            }
        }
    });


    /*
     ********************************************************************************************************
     * MivorioActivity methods
     ********************************************************************************************************
     */

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.hasTheme(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // The parent class names come from a string array resource.
        return res.getStringArray(R.array.activity_000_classes);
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;

        super.onCreate(savedInstanceState);
        // Obtained before onStart registers any receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio20440_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The controls layout is inflated into the music_controls stub; with NO_ID the
            // inflated view keeps the id from its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated, so they are looked up here and wired
        // to onClick.
        if (playButton == null)
        {
            View view = findViewById(R.id.play);
            playButton = (ImageButton) view;
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            View view = findViewById(R.id.pause);
            pauseButton = (ImageButton) view;
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            View view = findViewById(R.id.stop);
            stopButton = (ImageButton) view;
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the whole view when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1)
        {
            defaultTheme = ColorNames.getDefault(this);
        }

        // These keys mirror the ones written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // Restore the track info state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        }

        intent = this.getIntent();
        if (intent != null)
        {
            // Auto play is honoured only on a fresh start, so recreating the activity does not
            // restart a track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, an expandable list is loaded with a 24-hour maximum age, or 0
        // while a track-info dialog is showing or pending; a plain list is built from the
        // resources right here.
        if (!Radio20440_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio20440_track_types, R.array.Radio20440_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylistWithMaxAge((! showingTrackInfo && trackInfoItem == null) ? (long)(24 * 60 * 60 * 1000) : 0);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio20440/" + "radio_playlist_151528_130378_20440";
                expander = expander.withResources(this, R.array.Radio20440_track_files, R.array.Radio20440_track_titles, R.array.Radio20440_track_descriptions, R.array.Radio20440_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh start recomputes expandability and a recreation
            // keeps the restored value; a running expansion resumes the spinner.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio20440_track_types, R.array.Radio20440_track_files);
            }

            if (Radio20440_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The rotation at creation is kept in initialOrientation.
            this.initialOrientation = display.getRotation();
        }

        // -1 lets the toolbar theme choose the text color.
        applyThemeColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view so a recreated dialog opens where the user
        // left it.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
        outState.putInt("PendingItemIndex", pendingItemIndex);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load any new ads.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);
    }

	@Override
	protected void onStart()
	{
		super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The guard prevents a second bind while one is pending or active.
        if (! audioBound && ! audioBindRequested)
        {
            audioBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field so the next onStart registers a new one.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app151528.Radio20440.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has no effect until the service connects, since refreshPlaybackUi needs audioService.
        refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists depend on the manager's stored status: EXPANDED triggers a fresh
		// expansion, SAVED reloads the file with a 86,400,000 ms (24-hour) maximum age.
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Radio20440_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
        super.onResume();
    }

	@Override
	protected void onPause()
	{
		super.onPause();
        // The scroll position and playback state are stored every time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

	@Override
	protected void onStop()
	{
		super.onStop();

        // The list is saved on stop unless the manager is already saving.
        if (playlistExpandable && ! Radio20440_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a binding that was requested but never connected.
        if (audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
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

		// Blinking stops and the time view is left visible so it is not stuck hidden on return.
		if (blinker != null)
		{
			blinker.stop();
		}

		if (timeView != null)
		{
			timeView.setVisibility(View.VISIBLE);
		}

		// Releasing cached views makes the next refresh look them up again and rewrite the title.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy()
	{
        // A pending info fetch is cancelled before the activity goes away.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int color)
	{
		// -1 means no swatch; the controls background then keeps its current color.
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColor(color);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes are the CONTEXT_* ids used by setRingtoneOrSound; each maps to its
        // RingtoneManager type and uses the stored position. A denial or an empty result array
        // sets nothing.
        switch (requestCode)
        {
            case CONTEXT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending fields are cleared whatever the result, including for other request codes.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen, the stored request is retried only if writing is now
        // allowed; setRingtoneOrSound may then ask for storage permission in turn.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            // Resume the action that needed the permission.
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                {
                    setRingtoneOrSound(pendingRingtoneType, pendingItemIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);

    	// The share item is pinned to the action bar with its icon when visible, and removed
    	// otherwise.
    	if (this.shareVisible)
    	{
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null)
		    {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
		    }
		}
    	else
    	{
			menu.removeItem(R.id.share);
    	}  

    	// The refresh item is kept only when refreshNeeded; a spinner requested earlier starts now
    	// that the item exists.
    	if (refreshNeeded)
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
    	
    	boolean superResult = super.onCreateOptionsMenu(inflater, menu, true);
	    return superResult;
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position stored by onItemContextMenu; -1 marks items that are not
        // row actions.
        int index = item.getItemId();
        if  (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        switch (item.getGroupId())
        {
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Ringtone-type actions first need the write-settings grant on API 23 and
                    // later, then storage permission inside setRingtoneOrSound.
                    if (canWriteSettings())
                    {
                        setRingtoneOrSound(CONTEXT_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettings(CONTEXT_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneOrSound(CONTEXT_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettings(CONTEXT_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneOrSound(CONTEXT_ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettings(CONTEXT_ALARM_SOUND, index);
                    }
                }
                break;

            case CONTEXT_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                // An item that yields no text is shared as the listening_to
                                // message with the default theme name.
                                text = getString(R.string.listening_to, ColorNames.getName(this, defaultTheme));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            String s = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String s = getString(R.string.error_no_playlist);
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Only the item is stored here; onPrepareDialog starts the fetch when the
                        // progress dialog is shown.
                        this.trackInfoItem = audioItem;
                        this.showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Separate request codes keep the play and load pending intents distinct,
                        // so one does not replace the other.
                        final int reqId = RequestCodes.next();
                        Playlist listCopy = this.playlist;
                        final String title = audioItem.title;

                        Intent audioIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", index);
                        audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                        if (listCopy != null)
                        {
                            audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID", listCopy.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX", Radio20440_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                        }

                        // This intent is used to load the playlist in the main UI activity if this is tapped.
                        Intent loadIntent = Radio20440_PlaylistManager.createLoadIntent(this, "Radio20440_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The play intent is wrapped so the cache service can start playback of
                        // this track once the download finishes.
                        final PendingIntent pending = PendingIntent.getService(this, reqId, audioIntent, 0);
                        if (pending != null)
                        {
                            // A bound cache service is called directly; otherwise the download is
                            // requested with an intent carrying the same auto-play pending intent.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.url, false, true, pending);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", pending);
                                this.startService(cacheIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Track event.
                        String activity = getAnalyticsEventName();
                        String category = getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio20440");
                    }
                }
                break;

            case CONTEXT_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Same as caching but without auto play.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;

            case CONTEXT_CANCEL:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case CONTEXT_PLAY:
            case CONTEXT_RESUME:
            {
                playTrack(index);

                // Track event.
                String activity = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio20440");
            }
            break;

            case CONTEXT_PAUSE:
                if (audioService != null && playlist != null)
                {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the chosen row is the service's current track
                    // on this list.
                    if (same && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;

            case CONTEXT_STOP:
                if (audioService != null && playlist != null)
                {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;

            case CONTEXT_RESET:
                if (audioService != null && playlist != null)
                {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    // For the current track the service position is rewound too; in both cases a
                    // bound cache service has the stored progress set to 0 and the rows redrawn.
                    if (same && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        boolean update = false;
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            update = true;
                        }

                        if (update)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(index), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case CONTEXT_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // The cache entry is deleted directly through the bound service, or
                        // through a DELETE intent when not bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", audioItem.url);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean result = false;

	    switch (item.getItemId())
		{
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();

                String event = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio20440");
                Analytics.trackDiagnostic("Radio", "Refresh", null);
                result = true;
            }

            break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

	    	case R.id.share:
				{
					String text = "";
					// The service's now-playing text is preferred unless it is the no_track
					// message; without a service track the local current item is used.
					if (audioService != null && audioService.hasTrack())
					{
						String s = audioService.getNowPlayingText();
						if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, s);
						}

						// If the user is playing a live stream, we attempt to add the URL by default.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.showsUrl())
						{
							if (text.length() > 0)
							{
								text += " ";
							}
							
							text += audioItem.url;
						}
					}
					else
					{
				        if (playlist != null && playlist.getCurrentIndex() != -1)
				        {
				        	AudioItem currentItem = playlist.getCurrentItem();
				        	text = buildNowPlayingText(currentItem);
				        }
					}

			        // With no text at all, the default theme name is shared instead.
			        if (text.length() == 0)
                    {
                        text = getString(R.string.listening_to, ColorNames.getName(this, defaultTheme));
                    }

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);

    		        startActivity(intent);
                    result = true;
				}

	    		break;
	    		
	    	case R.id.repeat_mode_single:
	    		// Repeat options need a playlist; without one result stays false and the item goes
	    		// to the superclass.
	    		if (playlist != null)
	    		{
		    		Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
		    		setRepeatMode(repeat, null);
                    result = true;
	    		}
	    		
	    		break;
	    		
	    	case R.id.repeat_mode_all:
	    		if (playlist != null)
	    		{
		    		Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
		    		setRepeatMode(repeat, null);
                    result = true;
	    		}
	    		
	    		break;
	    		
	    	case R.id.repeat_mode_off:
	    		if (playlist != null)
	    		{
		    		Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
		    		setRepeatMode(repeat, null);
                    result = true;
	    		}
	    		
	    		break;

            // Shuffle options leave result false, so the superclass also receives the item.
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    setPlaybackOrder(shuffle, null);
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaybackOrder(shuffle, null);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
				break;
		}
	    
	    if (! result)
	    {
		    return super.onOptionsItemSelected(item) ? true : false;
	    }
	    else
	    {
	    	return true;
	    }
	}

	@Override
	public void onClick(View v)
	{
        int id;

        if (v == null)
		{
			return;
		}

		id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index of the local list is played, or 0 when there is no list.
                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
				startService(intent);

                // Track event.
                String activity = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio20440");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
            // Previous and next go to the service only while it plays this list; otherwise only
            // the local current row moves and the list is redrawn.
            if (isPlayingPlaylist())
            {
				Intent intent;

                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					String s = getString(R.string.error_no_playlist);
					Toast.makeText(this, s, Toast.LENGTH_LONG).show();
				}
			}		
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					String s = getString(R.string.error_no_playlist);
					Toast.makeText(this, s, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffle = getPlaybackOrder();
			// Anything other than SEQUENTIAL switches to SEQUENTIAL, so the toggle always ends on
			// one of the two modes.
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffle = Playlist.ShuffleMode.SHUFFLE;
	    		String message = getString(R.string.audio_shuffle_is_on);
	    		setPlaybackOrder(shuffle, message);
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
	    		String message = getString(R.string.audio_shuffle_is_off);
	    		setPlaybackOrder(shuffle, message);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A missing list or mode counts as OFF; taps cycle OFF to ONE_TRACK to ALL_TRACKS and
			// back to OFF, each with its own toast.
			Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	    	switch (repeat)
	    	{
	    		case OFF:
		    		repeat = Playlist.RepeatMode.ONE_TRACK;
		    		String message = getString(R.string.repeating_current_song);
		    		setRepeatMode(repeat, message);
	    			break;

	    		case ONE_TRACK:
		    		repeat = Playlist.RepeatMode.ALL_TRACKS;
		    		message = getString(R.string.repeating_all_songs);
		    		setRepeatMode(repeat, message);
	    			break;

	    		case ALL_TRACKS:
		    		repeat = Playlist.RepeatMode.OFF;
		    		message = getString(R.string.repeat_is_off);
		    		setRepeatMode(repeat, message);
	    			break;

	    		default:
	    			break;
	    	}
		}
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder;

        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears the item and removes
                // the dialog so a later showDialog builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Radio20440.this.infoTask != null)
                        {
                            Radio20440.this.infoTask.cancel(true);
                            Radio20440.this.infoTask = null;
                            Radio20440.this.trackInfoItem = null;

                            Radio20440.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return progress;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState
                // reach into it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                return builder.
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing state, so it is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, metadata, description) shows its
                // heading, divider and text only when its text is non-empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    View view = trackInfoView.findViewById(R.id.title_text);
                    TextView text = (TextView) view;
                    if (text != null)
                    {
                        // An empty title falls back to track_has_no_title.
                        String s = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(s);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    text = (TextView) view;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    text = (TextView) view;
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    text = (TextView) view;
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    text = (TextView) view;
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    text = (TextView) view;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is applied after layout, when the description's
                                // height is known, so the saved offset can be reached.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GET_TRACK_INFO:
                if (trackInfoItem != null)
                {
                    final AudioItem pending = trackInfoItem;
                    // A live stream whose url equals lastBadHtml gets empty metadata at once; any
                    // other live stream is queried by StreamInfoTask.
                    if (trackInfoItem.type.isLiveStream())
                    {
                        if (!isNewTrackInfoHtml(trackInfoItem.url))
                        {
                            showTrackInfo(pending, StreamMetadata.empty());
                        }
                        else
                        {
                            this.trackInfoItem = pending;
                            StreamInfoTask task = new StreamInfoTask(new Radio20440_StreamInfoListener(this, pending));
                            this.infoTask = task;
                            task.execute(new String[]{pending.url});
                        }
                    }
                    else
                    {
                        this.trackInfoItem = pending;
                        final Radio20440_MetadataTrackInfoListener listener = new Radio20440_MetadataTrackInfoListener(this, pending);

                        // Asset items are read from the app's assets through MetadataLoader; other
                        // items are fetched remotely.
                        if (pending.isAsset())
                        {
                            MetadataLoader task = new MetadataLoader(listener);
                            infoTask = task;
                            try
                            {
                                String url = pending.url;
                                // The asset path is the folder plus the file name, so folder
                                // "Radio20440/radio_playlist_151528_130378_20440" and url "a.mp3"
                                // open "Radio20440/radio_playlist_151528_130378_20440/a.mp3"; an
                                // empty folder leaves the url alone.
                                String folderName = (playlist != null) ? playlist.folder : "Radio20440/" + "radio_playlist_151528_130378_20440";
                                if (folderName != null && !"".equals(folderName))
                                {
                                    url = folderName + "/" + url;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex)
                            {
                                // The dialog swap is posted to the handler, like the other paths
                                // that end the request; the info shows the item's own title and
                                // description.
                                ex.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio20440_AssetErrorTrackInfoRunnable(this, pending));
                                }
                            }
                        }
                        else
                        {
                            // Read the info from the remote file.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{pending.url});
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // through the handler and the case is logged.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @SuppressWarnings("deprecation")
                            @Override
                            public final void run()
                            {
                                Radio20440.this.removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }

                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping this instance; onPause resets it to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Runs on a background thread and reconciles each playlist item's cache entry with the files
     * and with the service's playback, using the activity held in its activity field.
     * onPostExecute redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Radio20440, Radio20440, Boolean>
    {
        Radio20440 activity;

        @Override
        protected final Boolean doInBackground(Radio20440[] params)
        {
            boolean changed = false;

            // Sync the cache state of each playlist item.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean networkAvailable = NetworkState.isAvailable();
                boolean wifiAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    boolean shouldDownload;
                    String url;
                    AudioItem item;

                    int count = activity.playlist.size();
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // it early.
                    for (int ii = 0; ii < count && ! isCancelled(); ++ii)
                    {
                        item = activity.playlist.getItem(ii);

                        if (item != null)
                        {
                            url = item.url;
                            // With the service on another list the current item is
                            // AudioItem.empty(), so no row counts as current.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            boolean contains = activity.cacheService.hasCacheEntry(url);
                            if (contains)
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached entry whose file check fails is unflagged.
                                if (cacheItem.cached)
                                {
                                    // Check if file has been deleted.
                                    boolean fileExists = networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState type = cacheItem.state;

                                // Queued entries are downloaded when downloads are allowed, but
                                // only for downloadable items that are not live streams.
                                if (wifiAvailable && type == CacheItem.CacheState.QUEUED)
                                {
                                    shouldDownload = item.isDownloadable() && ! item.type.isLiveStream();
                                    if (shouldDownload)
                                    {
                                        // Start queued downloads once Wi-Fi is available.
                                        activity.cacheService.download(item.url);
                                    }
                                }
                                else if (type == CacheItem.CacheState.PLAYING || type == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked playing or streaming that is no longer
                                    // current is marked STOPPED.
                                    if (!isSame || !isCurrentItem)
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isSame && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file reconciliation runs; playback statuses are
                    // left as they are.
                    String url;
                    AudioItem item;

                    int count = activity.playlist.size();
                    for (int ii = 0; ii < count && ! isCancelled(); ++ii)
                    {
                        item = activity.playlist.getItem(ii);

                        if (item != null)
                        {
                            url = item.url;

                            boolean contains = activity.cacheService.hasCacheEntry(url);
                            if (contains)
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    // Check if file has been deleted.
                                    boolean fileExists = networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task or a pass that changed nothing leaves the list untouched.
            if (! isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
