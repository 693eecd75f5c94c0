/*
 * Handles each request on the IntentService worker thread. It maps the type to a label and a
 * shared directory, refuses the cases it cannot serve, then has saveSound insert a media store row
 * and stream the sound into it, and sets the returned URI as the default for that type. Past the
 * null intent check, each outcome ends in a toast posted to the main thread and a local broadcast:
 * RINGTONE_SET on success, ERROR through fail otherwise. saveSound deletes the row it inserted
 * when copying fails.
 */
package com.mivorio.dev130378.app151528;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone (type 1), notification sound (2) or alarm sound (4): it
 * adds the track to the media store in the shared folder for that kind of sound, copies it there
 * and makes it the default. Live streams are refused, as are sounds without external storage and a
 * ringtone on a device without a phone. The result is shown as a toast and broadcast as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev130378.app151528.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev130378.app151528.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev130378.app151528.SetRingtoneService.ERROR";

    /**
     * Bound to the main looper so toast can be called from the worker thread, which has no looper
     * for Toast.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone; the constants are 1, 2 and 4, and any other value,
        // such as 3, is refused before the item is looked at.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName;
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                fail(getString(R.string.error_invalid_parameters));
                return;
        }
        // Checks run in this order, so an item failing several gets only the first message; a live
        // stream on a device without storage reports the live stream.
        if (item == null || item.url == null || item.url.length() == 0) {
            fail(getString(R.string.error_could_not_get_selected_item));
        } else if (item.type.isLiveStream()) {
            fail(getString(R.string.unable_to_set_live_stream, typeName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fail(getString(R.string.unable_to_set_no_external_storage, typeName));
        } else if (type == RingtoneManager.TYPE_RINGTONE && !hasPhone()) {
            fail(getString(R.string.unable_to_set_ringtone_on_wifi));
        } else {
            try {
                // The last path segment is both the file name and the fallback title: a URL ending
                // in sounds/bell.mp3 gives bell.mp3.
                String name = Uri.parse(item.url).getLastPathSegment();
                if (name == null || name.length() == 0) {
                    throw new IOException(getString(R.string.unable_to_determine_filename));
                }
                String title = item.title != null && item.title.length() > 0 ? item.title : name;
                Uri uri = saveSound(item, folder, name, title, directory, type);
                // Runs only after saveSound has finished copying, so the default is set to a fully
                // written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                toast(getString(R.string.sound_set, title, typeName));
                send(BROADCAST_RINGTONE_SET);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                fail(getString(R.string.unable_to_set_sound, typeName));
            }
        }
    }

    /**
     * Adds the track to the media store in the shared folder for the sound type, flagged as that
     * type of sound, and copies into its file an asset (relative to the playlist's folder) or a
     * remote file. Before Android 10 the app names the file itself.
     */
    private Uri saveSound(AudioItem item, String folder, String name, String title, String directory, int type)
            throws IOException {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only the flag matching the type is true, and IS_MUSIC is false so the row is not marked
        // as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the store places the file from a display name and a relative path;
        // earlier the absolute path goes in DATA, so the folder is created first.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Nothing has been inserted, so a null URI needs no cleanup.
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        HttpURLConnection connection = null;
        try {
            File file = null;
            if (Build.VERSION.SDK_INT < 29) {
                // Before Android 10 the path recorded for the row is read back and written to
                // directly; from 10 on file stays null and the output stream comes from the
                // resolver.
                Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                try {
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw new IOException("No file for " + uri);
                    }
                    file = new File(cursor.getString(0));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                file.getParentFile().mkdirs();
            }
            InputStream in;
            // Assets are opened relative to the playlist folder when one is given: folder sounds
            // and url bell.mp3 open sounds/bell.mp3.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else if (item.isDownloadable()) {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status but 200 aborts before anything is written, and the outer catch then
                // deletes the row.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
                }
                in = connection.getInputStream();
            } else {
                throw new IOException("Unsupported address " + item.url);
            }
            OutputStream out;
            try {
                out = file == null ? resolver.openOutputStream(uri) : new FileOutputStream(file);
                if (out == null) {
                    throw new IOException("No output for " + uri);
                }
            } catch (IOException | RuntimeException e) {
                // The input is already open but the finally below is not reached yet, so it is
                // closed here before rethrowing.
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Nested so the input is closed even when closing the output throws.
                try {
                    out.close();
                } finally {
                    in.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Removes the media store row inserted above, so a failed copy does not leave an empty
            // or partial sound listed.
            resolver.delete(uri, null, null);
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return uri;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone, so only a reported PHONE_TYPE_NONE
        // blocks a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void fail(String message) {
        toast(message);
        send(BROADCAST_ERROR);
    }

    private void send(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void toast(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
