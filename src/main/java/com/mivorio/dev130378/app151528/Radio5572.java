/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to AudioService as intents, while reading
 * the service's state through a bound reference. Radio5572_PlaylistManager does the loading,
 * expanding and saving in the background and reports back through local broadcasts.
 * PlaylistManagerReceiver handles those broadcasts by swapping in the new playlist and handing it
 * to the service, and AudioServiceReceiver keeps the title, time, seek bar and buttons in step
 * with playback. onStart binds the service and registers the receivers, and onStop undoes both, so
 * UI updates only arrive while the screen is started. Track info is fetched by background tasks
 * behind a progress dialog and then shown in a second dialog, and setting a sound goes through a
 * write-settings check, then a storage-permission check, before SetRingtoneService is started.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * All user input goes through this one activity. It is the click listener for the control views
 * handled in onClick, and the playlist adapter's item-click and context-menu listener.
 */
public class Radio5572 extends MivorioActivity
implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    ///////////////////////////////////////////////////////////////
    // MivorioActivity interface
    //

    @Override
    protected void setContentView() {
        // Supplies the layout that onCreate searches for the music_controls stub, the recycler and
        // the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same "Radio" literal is the category of every Analytics call in this class.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5572_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the shared static theme helper reports the
        // material theme for this activity.
        return helper.hasTheme(this, "material") ? true : false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ///////////////////////////////////////////////////////////////
    // System event overrides
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result of the system write-settings screen opened by requestWriteSettings is
        // handled here. If the permission is now granted and a sound request is still stored, it
        // continues into the storage-permission step. If not, both stored values go back to -1, so
        // a later result cannot act on a stale choice.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values are -1 when the flow was cancelled or already finished, and then
                // nothing further happens even though writing is allowed.
                if (permissionRequest != -1 && permissionTrack != -1) {
                    // Succeeded after write settings request
                    applyWithPermission(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        // Every result, including this one, is still passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }   // onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through this manager,
        // and before onStop, which unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        final int titleId = R.string.Radio5572_activity_title;
        setToolbarTitle(titleId);

        // Inflates the radio control bar into the stub. setInflatedId(-1) means no new id is
        // applied, so the inflated root keeps the id its own layout gives it. If inflation gives
        // no view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached, and the null checks let the control layout
        // leave any of them out. Only these three views get this activity as their click listener
        // here.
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
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // recyclerView is dereferenced without a null check here and in onContextItemSelected,
        // playTrackAt, onClick and the receivers, so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as unset. The ColorNames default fills it, and the share code
        // later turns it into a name for its fallback "listening to" text.
        if (accentColor == -1) {
            accentColor = ColorNames.getDefault(this);
        }

        boolean showingDialogs = false;

        // Restores the dialog, title, menu and permission state written by onSaveInstanceState. A
        // non-null pendingItem means a track-info fetch was in progress, and it is treated like an
        // open dialog when the playlist's maximum age is chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
            lastBadHtml = savedInstanceState.getString(KEY_TRACKINFO_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACKINFO);
            if (pendingItem != null) {
                showingDialogs = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // setTitleText also stores the text back into statusText and caches the title view
                // for later updates.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            // -1 is the idle value of both permission fields, so a missing key means no sound
            // request was pending.
            permissionRequest = savedInstanceState.getInt("PermissionRequest", -1);
            permissionTrack = savedInstanceState.getInt("PermissionTrack", -1);
        }

        Intent intent = getIntent();
        // Autoplay is read only on first creation. After recreation, autoPlayTrack keeps its field
        // default of -1, so a restored screen never restarts the intent's track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Nothing in this method asks for autoplay of track 0, so only an index from the launch
        // intent can start playback once the service connects or the list loads.
        autoPlayPending = false;

        // While the manager is idle for this playlist, choose between loading a saved, expandable
        // playlist from disk and building a fixed one straight from the resource arrays.
        if (!Radio5572_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio5572_track_types,
                    R.array.Radio5572_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the options menu, and is saved so the menu
                // looks the same after recreation.
                needRefresh = playlistExpandable;
                // A saved playlist is accepted if it is at most one day (86,400,000 ms) old. With
                // the info dialog showing, or a fetch being restored, 0 is passed as the maximum
                // age instead.
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showingDialogs) {
                    maxAgeMillisecs = 0;
                }
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // in the shared asset folder, so the list can be filled at once. Shuffle comes
                // from the saved preference, repeat starts OFF, and the id is the class name,
                // which expandPlaylist also uses so that both builds count as the same list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio5572/radio_playlist_151528_130378_5572";
                expander = expander.withResources(this,
                        R.array.Radio5572_track_files,
                        R.array.Radio5572_track_titles,
                        R.array.Radio5572_track_descriptions,
                        R.array.Radio5572_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                loadPlaylistView();
            }
        } else {    // Still loading/expanding/saving
            // While the manager is still busy, only a fresh launch recomputes the expandable flag,
            // because after recreation the saved values are already in place. The playlist itself
            // arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio5572_track_types,
                        R.array.Radio5572_track_files);
                needRefresh = playlistExpandable;
            }
            // During an expansion, the refresh item's action view is expanded now, or flagged so
            // onCreateOptionsMenu expands it once the menu exists.
            if (Radio5572_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is recorded in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the control color from the toolbar theme rather than
        // from a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Builds each of the two managed dialogs. Their contents are filled in onPrepareDialog every
     * time they are shown. trackInfoView is kept so that onPrepareDialog and onSaveInstanceState
     * can reach the dialog's text fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_SHOW_TRACKINFO:
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, /*root=*/null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState
                            // from recording an open dialog, so recreation will not treat it as
                            // showing.
                            showingTrackInfo = false;
                        }
                    }
                ).
                setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                ).
                create();
            break;
        case DIALOG_GETTING_TRACKINFO:
            ProgressDialog pdialog = new ProgressDialog(this);
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch and forgets the pending item,
            // so onSaveInstanceState will not carry a half-done fetch into a new instance.
            // removeDialog discards the dialog so the next showDialog builds and prepares a fresh
            // one. All of this happens only when a task is running.
            pdialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                }
            );
            dialog = pdialog;
            break;
        default:
            // Unknown ids are left to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled, the share item is always shown in the action bar with the share
        // icon. Otherwise it is removed so it never appears in the overflow.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only when the playlist can be re-expanded, and its reference is
        // stored for the two refresh-animation methods. If an expansion began before the menu
        // existed, the pending flag makes stopRefreshAnimation run now that refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                stopRefreshAnimation();
            }
        } else {
            // Clearing refreshItem makes both refresh-animation methods fall back to the pending
            // flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same content container used in onCreate.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any running track-info task is cancelled and the pending item dropped before the
        // activity goes. The service reference is cleared here, while unbinding happens earlier,
        // in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true. Cases that set it false, and unknown ids, fall through to the
        // superclass at the end.
        boolean handled = true;
        switch (item.getItemId()) {
        // The go-to-current-track action only shows a toast on this screen.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // Refresh saves the list position and player state first, then asks the manager to
            // re-expand the playlist from resources. The result returns as PLAYLIST_EXPANDED and
            // replaces the list.
            savePlaybackState();
            expandPlaylist();
            // Analytics
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio",
                                 "Refresh",
                                 "Radio5572");
            Analytics.trackDiagnostic("Radio", "Refresh", null);
            break;
        case R.id.repeat_mode_all:
            // The repeat items need a playlist. Without one, handled becomes false and the
            // superclass gets the item instead.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, /*message*/null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, /*message*/null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, /*message*/null);
            } else {
                handled = false;
            }
            break;
        // The share text is chosen in this order. If the service has a track, it is the service's
        // now-playing text (unless that equals no_track), followed by the current item's URL when
        // the item shows URLs. If not, it is buildTrackLabel of the UI playlist's current track.
        // If still empty, it is a "listening to" line naming the accent color. For example, title
        // "News" with a shown URL "u" gives listening_to("News") + " u".
        case R.id.share:
            {
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                    {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        // A space goes before the URL only when there is already a title, so a
                        // track with no usable title shares the bare URL.
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += item2.url;
                    }
                } else if (playlist != null &&
                           playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    subject = buildTrackLabel(item2);
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                                        ColorNames.getName(this, accentColor));
                }
                // A plain-text ACTION_SEND with no chooser. The system decides how to present the
                // apps that can take the text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
            }
            break;
        case R.id.shuffle_mode_off:
            // Shuffle changes are applied and saved here, but handled stays false, so the
            // superclass also receives these items.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, /*message*/null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, /*message*/null);
            handled = false;
            break;
        case R.id.stop:
            // The stop request is sent as a started-service intent using the service's own stop
            // action and class. Nothing happens while no service has connected.
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass());
                startService(intent);
            }
            break;
        default:
            handled = false;
            break;
        }
        // Unhandled items return whatever the superclass reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }   // onOptionsItemSelected

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are saved on every pause, so they survive even when
        // onStop is never reached.
        savePlaybackState();

        // Cleared here and set again only by onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_SHOW_TRACKINFO:
            // The title is always shown, using track_has_no_title when empty. Artist, album, year,
            // shoutcast and description each show their heading, divider and text only when the
            // text is non-empty, and hide all three otherwise. This way a reused dialog never
            // shows sections left over from the previous track.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }
                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out. trackInfoScrollY holds the position saved by onSaveInstanceState,
                        // and is 0 for freshly fetched info.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        case DIALOG_GETTING_TRACKINFO: {
                // Starts the fetch for pendingItem each time the progress dialog is shown. A live
                // stream queries stream metadata unless its URL equals lastBadHtml, in which case
                // empty metadata is shown straight away. Asset tracks are read from the APK
                // through a file descriptor. Any other track goes to RemoteInfoTask with its URL.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String url = item.url;
                        // isNewTrackInfo is also false for a null URL, so such a stream skips the
                        // query and shows only its title and description.
                        if (!isNewTrackInfo(url)) {
                            // No need to download again; the stream didn't reply last time either
                            StreamMetadata md = StreamMetadata.empty();
                            showTrackInfo(item, md);
                        } else {
                            pendingItem = item;
                            StreamInfoTask task =
                                new StreamInfoTask(new Radio5572_StreamInfoListener(this, item));
                            infoTask = task;
                            task.execute(url);
                        }
                    } else {    // Non-streams: Compute using AsyncTask
                        pendingItem = item;
                        Radio5572_MetadataTrackInfoListener callback = new Radio5572_MetadataTrackInfoListener(this, item);
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(callback);
                            infoTask = task;
                            String path;
                            try {
                                String fileName = item.url;
                                // The asset path is folder + "/" + file name, or just the file
                                // name when the folder is empty. For example, folder "a/b" with
                                // url "x.mp3" gives "a/b/x.mp3". Without a playlist, the same
                                // constant folder used to build it is assumed.
                                String folder = playlist != null ? playlist.folder : "Radio5572/radio_playlist_151528_130378_5572";
                                if (folder == null || "".equals(folder)) {
                                    path = fileName;
                                } else {
                                    path = folder + "/" + fileName;
                                }
                                AssetManager mgr = getAssets();
                                AssetFileDescriptor fd = mgr.openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                // A missing asset clears the task state. The dialog swap is posted
                                // so it happens after onPrepareDialog returns, and it replaces the
                                // progress dialog with the info dialog, which shows whatever
                                // fields were already set.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACKINFO);
                                                showDialog(DIALOG_SHOW_TRACKINFO);
                                                Analytics.trackDiagnostic("Radio",
                                                                     "Show Track Info",
                                                                     "Error");
                                            }
                                        }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // Showing a progress dialog but nothing to download
                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACKINFO);
                                    showDialog(DIALOG_SHOW_TRACKINFO);
                                }
                            }
                        );
                    }
                    Analytics.trackDiagnostic("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults)
    {
        // The request code is the 1, 2 or 3 type code passed by applyWithPermission, and
        // permissionTrack holds the playlist index chosen from the context menu. The sound is set
        // only if the first result was granted. A denial or an empty result array does nothing.
        switch (requestCode) {
        case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending permission state is cleared whatever the outcome, including for codes that went
        // to the superclass.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning from stopped, an expandable playlist is refreshed according to the
        // manager's stored status. EXPANDED re-runs the expansion, SAVED reloads with the one-day
        // age limit, and any other status leaves the list as it is. AdHelper.reset is called first
        // in both cases.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio5572_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }   // onRestoreInstanceState

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change. onPause
        // clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The superclass saves first, then this screen's own keys are added. Every key written
        // here is read back in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is written only when set. On restore, its presence marks a fetch in
        // progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACKINFO, pendingItem);
        }
        savedInstanceState.putString(KEY_TRACKINFO_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putInt("PermissionRequest", permissionRequest);
        savedInstanceState.putInt("PermissionTrack", permissionTrack);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds AudioService with BIND_AUTO_CREATE unless it is already bound or a bind is
        // pending. bindRequested stops a second bind while the first connection has not arrived.
        // The START action and player type 3 travel in the bind intent. Player type 3 is also
        // written to the service's playerType field each time this screen hands it a playlist.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
            new Intent("com.mivorio.dev130378.app151528.audio.action.START",
                       null,
                       this,
                       AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
            bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // AudioService broadcasts
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null, so repeated
            // starts do not register duplicates. onStop unregisters each receiver and nulls its
            // field.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app151528.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            // The ringtone receiver listens for the result and error broadcasts from
            // SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager broadcasts
        if (playlistReceiver == null) {
            // These five manager broadcasts drive every playlist replacement on this screen. See
            // PlaylistManagerReceiver.
            IntentFilter f = new IntentFilter("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, f);
            }
        }

        // Does nothing until onServiceConnected has set audioService. On a restart with a live
        // reference, it refreshes title, time and buttons at once.
        updatePlaybackUi();
    }   // onStart

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is written back on every stop, unless the manager is already
        // saving it.
        if (playlistExpandable && !Radio5572_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind also counts, since bindService was already called even if
        // onServiceConnected has not run. Both flags are then reset, so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling titleView makes updatePlaybackUi take the title from the service again at the
        // next start. The seek bar is looked up again when it is next needed.
        titleView = null;
        seekBar = null;
        // The pause blink is stopped, and the time is left visible in case the blink had hidden
        // it.
        if (progressUpdater != null) {
            progressUpdater.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }
        // Clears the refresh item's expanded action view and the pending flag, so a new screen
        // start does not expand it.
        startRefreshAnimation();
    }   // onStop

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary of -1 means no swatch color, which leaves the control bar background
        // untouched. The accent goes to applyToolbarColor, where -1 again means use the theme
        // color.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    ///////////////////////////////////////////////////////////////
    // Playlist adapter callbacks
    //

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other position is passed to playTrackAt and logged
        // as a Play event.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio5572");
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // The menu's group id encodes the action and the item id encodes the playlist position,
        // and onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share. The ringtone entry also needs hasPhone. An invalid
        // position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set by onItemContextMenu and uses the item id as the playlist
        // index. An item id of -1 goes to the superclass untouched. Groups 11 to 19 are not added
        // by onItemContextMenu; they handle downloading, cache and playback actions. Unknown
        // groups go to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                switch (groupId) {
                case 1:
                    // The three sound choices need write-settings permission first. With it,
                    // applyWithPermission checks storage permission and sets the sound. Without
                    // it, requestWriteSettings sends the user to system settings, and
                    // onActivityResult continues from there. A disallowed type just breaks and
                    // returns true.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(1, itemId);
                            return true;
                        }
                        requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(2, itemId);
                            return true;
                        }
                        requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(3, itemId);
                            return true;
                        }
                        requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String label = buildTrackLabel(track);
                                // buildTrackLabel returns "" for a track with neither title nor
                                // URL, and then the accent-color "listening to" line is shared
                                // instead.
                                String text = label.length() == 0
                                        ? getString(R.string.listening_to, ColorNames.getName(this, accentColor))
                                        : label;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                    // Downloads a non-live, downloadable track and arranges for it to be played
                    // afterwards. The cache service receives a PendingIntent for AudioService
                    // carrying the index, player type, playlist id, manager prefix, title and a
                    // nested PendingIntent that reloads the saved playlist file. Each
                    // PendingIntent gets its own RequestCodes.next() code so they stay distinct.
                    case 11:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist list = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app151528.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                                if (list != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_ID",
                                            list.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio5572_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app151528.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio5572_PlaylistManager.createLoadIntent(this,
                                        "Radio5572_playlist.json");
                                playIntent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // A bound cache service receives the request directly.
                                    // Otherwise an explicit DOWNLOAD intent goes to
                                    // AudioCacheService with AUTOPLAY true and the pending play
                                    // intent. Either break leaves both switches and reaches the
                                    // Play analytics event below.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track.url, false, true, service);
                                        break;
                                    }
                                    Intent download = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
                                    download.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY_INTENT", service);
                                    startService(download);
                                    break;
                                }
                                // Reached only when getService returned null. A toast is shown and
                                // the action counts as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    case 12:
                        // Starts a download without autoplay, with the same route as group 11:
                        // direct to a bound cache service, otherwise through an intent.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.url);
                                    return true;
                                }
                                Intent download = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
                                download.putExtra("com.mivorio.dev130378.app151528.extra.AUTOPLAY", false);
                                startService(download);
                                return true;
                            }
                        }
                        return true;
                    case 13:
                        // Cancelling a download needs a bound cache service. Without one the
                        // choice is silently consumed.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.url);
                                return true;
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        // Both groups play the chosen track and then fall out of the switch to the
                        // Play event below.
                        playTrackAt(itemId);
                        break;
                    case 16:
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing. Autoplay is turned off before the
                        // request.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                    case 18:
                        // Resets a track's saved position to 0. For the service's current track,
                        // the service position is reset too, plus the cache progress if the cache
                        // service is bound. For any other track, only the cache progress is reset,
                        // which needs the cache service. The list is redrawn only if something
                        // changed.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if (a != null) {
                                    a.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    case 19:
                        // A bound cache service deletes the cached file directly. Otherwise an
                        // explicit DELETE intent is started with the track URL.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(track.url);
                                    return true;
                                }
                                Intent delete = new Intent("com.mivorio.dev130378.app151528.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev130378.app151528.extra.FROM_URI", track.url);
                                startService(delete);
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                    }
                    // Reached only by groups 14 and 15 and by the two group-11 breaks. Every other
                    // inner case returns before this point.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio5572");
                    return true;
                }
            } else if (playlist != null) {
                // Track info: the item is parked in pendingItem, and onPrepareDialog for the
                // progress dialog starts the fetch. Missing items are ignored, and true is still
                // returned.
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACKINFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////
    // Audio service connection + broadcast receivers
    //

    // Receive state changes from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service is playing some other playlist, so
            // playback started elsewhere cannot change this screen's controls.
            String action = intent.getAction();

            // Do not post if we're not playing the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app151528.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName =
                    intent.getStringExtra("com.mivorio.dev130378.app151528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
                // and NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(playbackStateName);

                switch (playbackState) {
                // Paused starts the time blink. Playing and Preparing stop it and leave the time
                // visible, so a finished pause never leaves the time hidden.
                case Paused:
                    updatePlayControls(false);
                    if (progressUpdater != null) {
                        progressUpdater.start();
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayControls(true);
                    if (progressUpdater != null && timeView != null) {
                        progressUpdater.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Preparing:
                    // Preparing shows the service's now-playing text and resets the seek bar and
                    // time to zero, while the pause button already shows.
                    if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTitleText(title);
                    }
                    updatePlayControls(true);
                    if (progressUpdater != null && timeView != null) {
                        progressUpdater.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    // Stopped looks up the seek bar if needed, zeroes it and the time, shows the
                    // play button, and blanks the title unless it already reads no_track.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayControls(false);
                    if (progressUpdater != null && timeView != null) {
                        progressUpdater.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText("");
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws all rows, so each row's playing marker follows the
                // service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated even when no seek bar has been looked up yet.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app151528.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                }
            } else if ("com.mivorio.dev130378.app151528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.mivorio.dev130378.app151528.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track, which matches the Stopped
                // branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev130378.app151528.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.broadcast.ERROR".equals(action)) {
                // Error messages replace the title. A missing message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev130378.app151528.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }   // onReceive
    }   // AudioServiceReceiver

    ///////////////////////////////////////////////////////////////
    // AudioCache internals
    //

    private final Handler handler = new Handler();

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * The activity whose playlist and services are read. It must be set before execute, since
         * doInBackground dereferences it at once.
         */
        Radio5572 host;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            // Runs off the main thread and walks every playlist item until done or cancelled,
            // bringing each cache entry in line with the files on disk and with the player. The
            // result reports whether any entry was changed.
            boolean changes = false;
            if (host.playlist != null && host.audioCacheService != null) {
                // The cache and download checks are read once per run, not per item.
                boolean canUseCache = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (host.audioService != null) {
                    // When the service plays this playlist, each item is compared with the
                    // service's current item. Otherwise AudioItem.empty() is the comparison item.
                    boolean isPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem s;
                    if (isPlaylist) {
                        s = host.audioService.getCurrentItem();
                    } else {
                        s = AudioItem.empty();
                    }
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isSame = item.isSameAs(s);

                            if (host.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                // A cached entry loses its fixed flag when its file is missing or
                                // the cache cannot be used. A DOWNLOADED entry without the flag
                                // gets the flag if its file exists, or otherwise falls back to
                                // NONE, and either case counts as a change.
                                if (cacheItem.cached) { // Also check for file existence
                                    if (!(canUseCache && host.cacheFileExists(cacheItem.fileName))) {
                                        host.audioCacheService.setItemFlag(uri, /*isFixed=*/false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && host.cacheFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setItemFlag(uri, /*isFixed=*/true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued, downloadable, non-live items start downloading when
                                // downloads are allowed. PLAYING or STREAMING entries that are not
                                // the service's current track on this playlist become STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isSame)) {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                            // Reset of playing status
                            if (isPlaylist && isSame) {
                                CacheItem.CacheState newStatus = null;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                if (newStatus != null) {
                                    host.audioCacheService.setItemStatus(uri, newStatus);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player, only the file-existence checks run. No queued
                    // downloads start and no playing states change.
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;

                            if (host.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) { // Also check for file existence
                                    if (!(canUseCache && host.cacheFileExists(cacheItem.fileName))) {
                                        host.audioCacheService.setItemFlag(uri, /*isFixed=*/false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && host.cacheFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setItemFlag(uri, /*isFixed=*/true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changes);
        }   // doInBackground

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && result) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter a = host.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }   // CacheSyncTask

    private boolean cacheFileExists(String path) {
        // False without a cache service or with a null or empty name. Otherwise it checks that the
        // file exists at the path the service maps the name to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Receive state changes from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }   // onReceive
    }   // AudioCacheServiceReceiver

    // Receive state changes from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.SetRingtoneService.ERROR".equals(action)) {
            }
        }   // onReceive
    }   // SetRingtoneReceiver

    ///////////////////////////////////////////////////////////////
    // Audio service connection + broadcast receivers
    //

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's reference, marks it bound, refreshes the UI, and
            // resumes the time blink if the service is paused on this playlist.
            audioService =
                (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressUpdater != null) {
                            progressUpdater.start();
                        }
                    }
                }
            }
            // A service with no playlist, or an empty one, is given this playlist. A service
            // holding the same list keeps its own object, and the UI and adapter switch to it, so
            // both read the one playlist the service holds. Either way autoplay is turned off on
            // the service.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(p);
                    }
                }
                // Then a track index from the launch intent is played once and reset to -1.
                // Failing that, track 0 is played if autoPlayPending is set.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the cache service selects the shared audio_cache.dat store first and
            // then loads and merges Radio5572_cache.dat, in that order.
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_PREFS_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops loadTask.
            loadTask = null;
        }
    };

    // Hands the new playlist to AudioService, keeping its current track where possible
    private void syncServicePlaylist(Playlist nextPlaylist) {
        // Skipped when the service's playlist equals the UI playlist, which both callers have
        // already set to nextPlaylist. A service holding an unrelated list is left alone. For a
        // matching list held as a different object, the service's current track is found in the
        // new list, first by item and then by URL, and made current there. For example, a service
        // on index 4 whose item is at index 2 in the reloaded list makes index 2 current.
        if (audioService != null && nextPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                    if (!curPlaylist.equals(playlist)) {
                    if (!curPlaylist.isSameAs(nextPlaylist)) {
                        return;
                    }
                    int trackIndex = curPlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while the item at that index is
                    // still the service's current item. Otherwise the new list is searched.
                    if (trackIndex == -1
                            || !AudioItem.areSame(curPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = nextPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = nextPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An invalid index, including -1 when the search fails, leaves the new list's
                    // own current index unchanged.
                    if (nextPlaylist.isValidIndex(trackIndex)) {
                        nextPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the new list reports what the service is doing,
                // before the service receives the list.
                nextPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(nextPlaylist);
            audioService.playerType = 3;
        }
    }

    // Receive state changes from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both take the manager's current playlist, apply the saved repeat
            // mode and the resolved shuffle mode, hand it to the service and refresh the list.
            // LOADED also writes the playlist back to disk and refreshes the playback UI. EXPANDED
            // clears the refresh state. NOT_LOADED falls back to expansion, and an error while
            // expanding also clears the refresh state.
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is checked against the old UI playlist before it is replaced. The
                // service gets the new list below only if it had none or was playing the old one.
                boolean samePlaylist = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = true;
                }

                // The loaded playlist's repeat and shuffle modes are overridden. Repeat is the
                // saved mode, and shuffle comes from getPlaylistMode().
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A null result from the manager changes nothing, and for LOADED that includes the
                // playback UI update.
                Playlist newPlaylist = Radio5572_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    loadPlaylistView();

                    // Commit to disk
                    savePlaylist();

                    // Repeats the hand-over for a service that had no list or the old one,
                    // whatever syncServicePlaylist decided.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressUpdater != null) {
                                    progressUpdater.start();
                                }
                            }
                        }
                    }
                }   // playlist not null
            } else if ("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = true;
                }

                // As in LOADED, repeat comes from the REPEAT_MODE preference (OFF when unset), and
                // valueOf throws on an unknown saved name.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio5572_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    loadPlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }   // playlist not null

                // Clears the refresh item's expanded state even when no playlist came back.
                startRefreshAnimation();
            } else if ("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        startRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                    }
                }
            }
        }   // onReceive
    }   // PlaylistManagerReceiver

    /**
     * Each field is non-null exactly while its receiver is registered. onStart creates and
     * registers it, and onStop unregisters it and sets the field to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    ///////////////////////////////////////////////////////////////
    // TrackInfo internals
    //

    int trackInfoScrollY;
    /**
     * These are the texts shown by the track info dialog. onSaveInstanceState saves them and
     * onCreate restores them, so a recreated dialog shows the same info.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when track info is chosen and cleared when
     * the result is shown, the fetch fails, or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. Cancelling the progress dialog and onDestroy cancel it, and a result
     * clears it.
     */
    Cancelable infoTask;
    /**
     * The URL compared by isNewTrackInfo. It is declared volatile, so a write from any thread is
     * seen by the main thread reading it.
     */
    volatile String lastBadHtml;

    // Fills the track info fields from the item and its stream metadata, then shows the dialog
    private void showTrackInfo(final AudioItem item, final StreamMetadata m) {
        // Clears the task state at once. The dialog work is posted to handler, which was created
        // along with the activity, so it runs on that thread's looper.
        infoTask = null;

        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACKINFO);
                        // Null metadata, or the shared empty instance (compared by reference),
                        // shows only the item title and blanks the stream section.
                        if (m == null || m == StreamMetadata.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        } else {
                            final String nl = System.getProperty("line.separator");

                            final String nowPlaying = m.getSongTitle();
                            // When the stream reports a song, it appears two line breaks below the
                            // station title. A status of 0 reads offline and anything else online,
                            // followed by current and unique listeners, peak, maximum and bitrate,
                            // one per line.
                            if (nowPlaying.length() > 0) {
                                trackInfoTitle = item.title + nl + nl + m.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            int resId;
                            String serverStatus;
                            if (m.status != 0) {
                                resId = R.string.metadata_status_online;
                            } else {
                                resId = R.string.metadata_status_offline;
                            }
                            serverStatus = getString(resId);

                            trackInfoShoutcast =
                                serverStatus + nl +
                                getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, m.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, m.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, m.bitrate);
                        }
                        // Stream info has no artist, album or year, so these are blanked to hide
                        // their sections. The description comes from the item, and the scroll
                        // starts at the top.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACKINFO);
                        // The diagnostic label depends on whether the item's URL differs from
                        // lastBadHtml at the moment the dialog opens.
                        Analytics.trackDiagnostic("Radio",
                                             "Show Track Info",
                                             isNewTrackInfo(item.url) ? "Valid 7.html" :
                                             "Invalid 7.html");
                    }
                }
            );
        }
    }   // showTrackInfo

    // Builds the "listening to" text for sharing a track
    private String buildTrackLabel(AudioItem item) {
        // Adds artist, album and year in parentheses, leaving out the empty ones. For example,
        // "Song", "", "B", "1999" gives "Song (B, 1999)", and title "Song" with uri "u" and no
        // details gives "Song u". With no title, the uri alone is used. A non-empty result is
        // wrapped in the listening_to string.
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            s = s + year;
                        }
                    } else {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    title = s + ")";
                }
                label = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    label = item.url;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    ///////////////////////////////////////////////////////////////
    // Toast/notification internals
    //

    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Initialize only if needed
            if (toast == null) {
                // One Toast is created on first use and reused, with only its text swapped for
                // each message. Null or empty messages are ignored.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////
    // Menu item internals
    //

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and to the UI playlist, then saves it under REPEAT_MODE,
        // where playlist loads read it back. commit writes synchronously before the optional
        // toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Shuffle is set on the UI playlist and on the service's playlist, which may be a
        // different object. It is saved under PLAYLIST_MODE, which getPlaylistMode reads before
        // anything else.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist np = null;
        if (audioService != null) {
            np = audioService.getPlaylist();
        }
        if (np != null) {
            np.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Play controls internals
    //

    int accentColor = -1;

    // Controls playing by triggering AudioService actions
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the UI playlist to the service and starts playback at the playlist's
            // current index, or 0 without a playlist. Nothing happens until the service has
            // connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                        new Intent(audioService.getPlayAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app151528.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio",
                                         "Play",
                                         "Radio5572");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // they just move the UI playlist's current index and redraw, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getNextAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, which prefers the saved preference, so it
                // flips the last saved choice and shows a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF. Repeat cycles OFF to ONE_TRACK,
                // ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast each time.
                Playlist.RepeatMode repeatMode =
                    playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }   // onClick

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The fallback used until applyToolbarColor sets a color from the theme or from a swatch.
     */
    private int controlColor = 0xDFFFFFFF;

    private int controlTint = 0xDFFFFFFF;

    /**
     * With -1, the control color becomes the text color of the toolbar theme, and keeps its
     * previous value when that theme attribute is missing. Any other value is used as it is.
     * controlTint starts equal to it and is recomputed by ThemeUtils.getActiveColor when the theme
     * exists. Play, pause, stop, title and time are all tinted with controlColor.
     */
    private void
    applyToolbarColor(int controlColor) {
        if (controlColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttr));
                this.controlColor = controlColor;
            }
        } else {
            this.controlColor = controlColor;
        }
        controlTint = this.controlColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            controlTint = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeAttr), this.controlColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Title font color matches button color
        {
            TextView v = (TextView)findViewById(R.id.track_title);
            if (v != null) {
                v.setTextColor(this.controlColor);
            }
        }
        {
            TextView v = (TextView)findViewById(R.id.time_current);
            if (v != null) {
                v.setTextColor(this.controlColor);
            }
        }
        {
            ImageView v = (ImageView)findViewById(R.id.stop);
            if (v != null) {
                v.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }   // applyToolbarColor

    private SeekBar seekBar;

    private TextView timeView;
    /**
     * The next visibility the blink will apply. It is toggled on each tick of progressUpdater.
     */
    private boolean timeVisible = false;

    private TextView titleView;

    private String statusText;

    private void savePlaylist() {
        // The SAVE intent carries only the file name. The playlist itself is passed through
        // Radio5572_PlaylistManager.setCurrentPlaylist just before the service is started.
        Intent srv = new Intent("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.action.SAVE",
                                null,
                                this,
                                Radio5572_PlaylistManager.class);
        srv.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                     "Radio5572_playlist.json");
        Radio5572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(srv);
    }

    private void setTitleText(String t) {
        // statusText mirrors the title so it survives recreation and so the Stopped handling can
        // compare it against no_track.
        statusText = t;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(t);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Property accessor/manipulator internals
    //

    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in a preferences file named after ACTIVITY_NAME. This file
        // is separate from the getPreferences file used for list position and player state.
        return getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
    }

    private LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Set when the refresh item's action view had to be expanded before the menu existed.
     * onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists, and keeps the refresh item in the menu.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private boolean retainingConfig;

    private View trackInfoView;

    private int displayRotation = -1;

    /**
     * Resolution order: the saved PLAYLIST_MODE, then the UI playlist's mode, then the service's,
     * and SEQUENTIAL when none of these exists. valueOf throws on an unknown saved name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isNewTrackInfo(String uri) {
        // False for a null URL or for the URL stored in lastBadHtml, so a stream that gave nothing
        // last time is not queried again.
        boolean isNew = uri != null && !uri.equals(lastBadHtml);
        return isNew;
    }

    private void savePlaybackState() {
        // Saves the first fully visible row (0 when none is) and, with a playlist, its player
        // state and current index. These go to the activity's getPreferences file, and
        // loadPlaylistView scrolls back to listIndex.
        if (layoutManager != null) {
            int firstWhole = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstWhole == RecyclerView.NO_POSITION) {
                firstWhole = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstWhole);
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
     * Lower-cases the category, giving "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound and its playlist isSameAs the UI playlist. All
        // broadcast handling, prev/next and the pause button depend on it.
        return
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android 6.0 (M), writing system settings needs no runtime grant, so it is treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * The write-settings screen's result code, kept apart from the 1 to 3 storage-permission
     * codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private boolean hasPhone() {
        TelephonyManager t = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
        // phone, which hides the ringtone entry and blocks TYPE_RINGTONE in setRingtone.
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * These gate the sound entries in the context menu and their handlers. shareAllowed gates the
     * share entry, and shareMenuEnabled gates the action-bar share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * These codes double as context-menu group ids and storage-permission request codes, so
     * onRequestPermissionsResult and applyWithPermission can map each back to a RingtoneManager
     * type.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE     = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM        = 3;

    /**
     * Both are -1 when idle. They are set when a sound request starts and cleared when it
     * finishes, is denied or is cancelled, and they are saved across recreation.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which switches on the button pressed. Dismissing the
        // dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Sets the ringtone once storage permission is granted, asking for it otherwise
    private void applyWithPermission(int request, int track) {
        // The request is stored first so the rationale dialog and onRequestPermissionsResult can
        // use it. Without storage permission, a rationale is shown when Android asks for one,
        // otherwise permission is requested directly, and the method returns. The sound is then
        // set from onRequestPermissionsResult. With permission, the sound is set now and the
        // pending state is cleared.
        permissionRequest = request;
        permissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio5572.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
                                    return;
                                default:
                                    permissionRequest = -1;
                                    permissionTrack = -1;
                                    return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        switch (request) {
        case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
            setRingtone(track, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
            setRingtone(track, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    // Asks the user to allow writing system settings
    private void requestWriteSettings(int request, int track) {
        // OK opens the system write-settings screen for this package, and onActivityResult
        // continues with the stored request. Cancel or dismiss resets it.
        permissionRequest = request;
        permissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app151528"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            return;
                        default:
                            permissionRequest = -1;
                            permissionTrack = -1;
                            return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    private void setRingtone(int track, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and, for TYPE_RINGTONE, a phone. Each failure shows its own toast. On success,
        // SetRingtoneService receives the item, the playlist folder and the type.
        boolean externalStorageAvailable = false;
        final String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent srv = new Intent(this, SetRingtoneService.class);
                            srv.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM", item);
                            srv.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            srv.putExtra("com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(srv);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }   // setRingtone

    private String getRingtoneTypeLabel(int type) {
        String s;
        // Only the three RingtoneManager types have labels. Any other type throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            s = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            s = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            s = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }   // getRingtoneTypeLabel

    private void playTrackAt(int position) {
        // Makes position current in the UI playlist, then takes the item from the adapter. With an
        // item and a service, it hands the playlist over and starts PLAY with that index. Without
        // an adapter item or a service it does nothing further.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = a != null ? (AudioItem) a.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent;

                intent =
                    new Intent(audioService.getPlayAction(),
                               /*uri=*/null,
                               this,
                               /*class=*/audioService.getClass());

                intent.putExtra("com.mivorio.dev130378.app151528.extra.TRACK_INDEX", position);

                startService(intent);

                // Discard old title
                titleView = null;
                // If the service is not bound yet, the same intent is also bound.
                // onServiceConnected then refreshes the UI, so the refresh here happens only when
                // already bound.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }   // playTrackAt

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Both must use these same constants.
     */
    private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_HTML = "LastBad7Html";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch extra holding the track index to play once both the service and the list are ready.
     * If it is absent, -1 means none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist. The title is taken from the service
        // only when no title view is cached. The time shows the position, or 0:00 when the
        // position is -1 or there is no track. While playing, any earlier progressRunnable post is
        // removed and a new one scheduled one second later.
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String text = "0:00";
                    if (pos != -1) {
                        text = TimeFormatter.format(pos);
                    }
                    setTimeText(text);
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.removeCallbacks(progressRunnable);
                            timeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {    // !hasTrack
                    setTimeText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    private void updatePlayControls(boolean isPlaying) {
        // Display the pause button only while the current playlist plays
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null) {
                if (showPause) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        }

        {
            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null) {
                if (showPause) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    }   // updatePlayControls

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and time once, then reposts itself every 1000 ms while the
            // service is playing. It stops on its own when playback stops or when there is no
            // service reference.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                } else {
                    // Clear time display
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                } else {
                    // Clear time display
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };  // progressRunnable

    // Blinks the time display while paused
    private PeriodicRunner progressUpdater =
        new PeriodicRunner(new Runnable() {
            @Override
            public void run() {
                // Each tick applies timeVisible and then flips it, so the time alternates between
                // visible and invisible.
                if (timeView != null) {
                    timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

    private void stopRefreshAnimation() {
        // Expands the refresh item's action view. If the menu is not built yet, the flag makes
        // onCreateOptionsMenu do it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void startRefreshAnimation() {
        // Collapses the refresh item's action view if there is one, and always clears the pending
        // flag so a later menu build does not expand it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startPlaylistLoad(long maxAge) {
        // Asks the manager to load the saved playlist file if it is no older than maxAge
        // milliseconds. The result returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // triggers expansion.
        Intent srv = new Intent("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.action.LOAD",
                                null,
                                this,
                                Radio5572_PlaylistManager.class);
        srv.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                     "Radio5572_playlist.json");
        srv.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(srv);
    }

    private boolean playlistExpandable;

    private void expandPlaylist() {
        // Puts a playlist, built without the resource arrays but with the same folder, modes and
        // id as onCreate's fixed build, into the manager's current slot. Then it starts EXPAND
        // with the four resource ids, the file name and a flag to save afterwards, and expands the
        // refresh item's action view.
        Intent srv = new Intent("com.mivorio.dev130378.app151528.Radio5572.PlaylistManager.action.EXPAND",
                                null,
                                getApplicationContext(),
                                Radio5572_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio5572/radio_playlist_151528_130378_5572";

        {
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.id = getClass().getName();
            Radio5572_PlaylistManager.setCurrentPlaylist(builder.build());

            srv.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILES_RES_ID",
                         R.array.Radio5572_track_files);
            srv.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TITLES_RES_ID",
                         R.array.Radio5572_track_titles);
            srv.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Radio5572_track_descriptions);
            srv.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         R.array.Radio5572_track_types);

            srv.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.FILENAME",
                         "Radio5572_playlist.json");
        }

        srv.putExtra("com.mivorio.dev130378.app151528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(srv);

        stopRefreshAnimation();
    }

    private void loadPlaylistView() {
        // Creates the adapter on first use and swaps the playlist into it later, then scrolls back
        // to the row saved by savePlaybackState.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_radio5572);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // autoPlayTrack is started only while the service is stopped, or is paused on another
        // playlist. Either way it is reset to -1, so it fires at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no index and no pending flag, the method returns here without touching
                // autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }   // loadPlaylistView

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    ///////////////////////////////////////////////////////////////
    // Constants
    //

    private static final String ACTIVITY_NAME = "com.mivorio.dev130378.app151528.AudioActivity";

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * The per-screen cache file merged into the shared cache store once the cache service
     * connects.
     */
    private static final String CACHE_FILENAME = "Radio5572_cache.dat";
    private static final String CACHE_PREFS_FILENAME = "audio_cache.dat";

    ///////////////////////////////////////////////////////////////
    // Properties
    //

    private AudioService audioService;

    /**
     * Set by cacheConnection. Every use in this class checks it for null first.
     */
    private AudioCacheService audioCacheService;

    private int toolbarColor;

    /**
     * Re-read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // playlist is the list the UI is displaying
    private Playlist playlist;
    protected RecyclerView recyclerView;

    private Cancelable loadTask;

    private boolean cacheBound;

    private boolean autoPlayPending;
    /**
     * -1 means none. It is set only from the launch intent and reset to -1 after use.
     */
    private int autoPlayTrack = -1;

    ///////////////////////////////////////////////////////////////
    // Fields
    //

    private static MivorioActivity.ThemeHelper helper = new MivorioActivity.ThemeHelper();
    private static boolean enabled;
    static {
        enabled = true;
    }

    /**
     * Static entry points that take the activity explicitly and reach its private track-info
     * state: showing stream results, and resetting the scroll, task and pending item.
     */
    static void showStreamInfo(Radio5572 radio, AudioItem item, StreamMetadata result) { radio.showTrackInfo(item, result); }
    static void resetTrackInfoScroll(Radio5572 radio) { radio.trackInfoScrollY = 0; }
    static void clearTrackInfoTask(Radio5572 radio) { radio.infoTask = null; }
    static void clearTrackInfoItem(Radio5572 radio) { radio.pendingItem = null; }
}
