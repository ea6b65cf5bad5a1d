/*
 * Each request runs through the IntentService worker in order: onHandleIntent reads the item,
 * asset folder and sound type from the intent and picks the public folder for that type. It then
 * copies the track there from the app's assets or over HTTP, replaces the media store row for that
 * path and makes the new row the default sound. Every failure sends one ERROR broadcast and stops,
 * so no later step runs and the default sound stays as it was.
 */
package com.MinoVik.SongsAppMusics;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Stores a track in the public ringtones, notifications or alarms folder, adds it to the media
 * store and makes it the default sound of that type. The outcome is broadcast as RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.MinoVik.SongsAppMusics.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Sent in the success broadcast as the string form of the media store row's content URI.
     */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    /**
     * Either a localized message from resources or the toString of the exception that stopped the
     * copy.
     */
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone; any value other than 2 or 4 is also
        // stored in the ringtones folder by getDirectoryType.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.url == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        String fileName = Uri.parse(item.url).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            sendError(getString(R.string.unable_to_determine_filename));
            return;
        }
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        File file = new File(directory, fileName);
        try {
            // The result is not checked: if the folder cannot be made, opening the output file
            // throws an IOException, which is reported below.
            directory.mkdirs();
            // Asset paths are relative to the folder extra when it is non-empty, e.g. folder
            // "tones" and url "bell.mp3" open "tones/bell.mp3".
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : openUrl(item.url);
            try {
                copy(in, file);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // For an HTTP failure the message reads like "java.io.IOException: HTTP 404 <url>".
            sendError(e.toString());
            return;
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // For types 1, 2 and 4 exactly one of these three flags is true, matching the folder the
        // file was copied to.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A row left by an earlier copy to the same path is replaced.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            sendError(getString(R.string.unable_to_add_to_media_store, path));
            return;
        }
        // The same type value picks both the folder above and which default (ringtone,
        // notification or alarm) is replaced.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent broadcastIntent = new Intent(ACTION_RINGTONE_SET);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
        broadcastIntent.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The type registered for the file's extension, else "audio/*". */
    private static String getMimeType(String fileName) {
        // The last dot is used, so "a.b.MP3" looks up "mp3" after lower-casing.
        int dot = fileName.lastIndexOf('.');
        String mimeType = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US))
                : null;
        return mimeType != null ? mimeType : "audio/*";
    }

    private static InputStream openUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request; any status but 200, including other 2xx codes, is
        // treated as a failure.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + url);
        }
        // The caller closes this stream once the copy ends.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read may return fewer bytes than the buffer holds, so only count bytes are written;
            // -1 marks the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The error broadcast carries the same category as the success broadcast, so one filter can
     * receive both outcomes.
     */
    private void sendError(String message) {
        Intent broadcastIntent = new Intent(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
