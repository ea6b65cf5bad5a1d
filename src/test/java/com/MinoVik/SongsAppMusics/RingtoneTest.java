/*
 * Drives Audio524962's context-menu action that stores a track as the alarm or notification sound.
 * The alarm test passes two gates in order. First comes write-settings access, reached through a
 * confirmation dialog and the system settings screen with request code 50. Then comes the storage
 * runtime permission. After that the test checks the single local broadcast from
 * SetRingtoneService, the row inserted into the recording media provider, and the copied file in
 * the public alarms directory. The refusal test checks the toasts shown for unmounted storage and
 * for a live stream, and confirms that neither case reaches the service or the settings screen.
 */
package com.MinoVik.SongsAppMusics;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set a track as ringtone, notification or alarm sound from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * A single array serves both to grant the permission and as the permissions argument of the
     * result callback.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Host host;
    private Audio524962 screen;
    /**
     * Collects each ACTION_RINGTONE_SET or ACTION_ERROR local broadcast, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final MediaStoreRecord mediaStore = new MediaStoreRecord();

    @Before
    public void start() {
        // Storage starts out mounted, and the refusal test switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's own media provider deletes single items only; this one records the rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        host = new Host();
        screen = Robolectric.buildActivity(Audio524962.class).setup().get();
        host.pump();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent matches only if every category it carries is in the filter, so adding the
        // default category lets intents that carry it through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void alarmPassesBothGatesAndBecomesTheDefaultAlarm() throws Exception {
        allowWriteSettings(false);
        // Group 3 is the alarm action and item id 0 is the first track. With write access denied,
        // this opens a dialog whose positive button leads to the settings screen.
        screen.onContextItemSelected(contextItem(3, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // 50 is the request code the screen uses for the write-settings screen.
        assertEquals(50, settings.requestCode);

        // The mode is switched before the result is delivered, so the next gate the screen reaches
        // is the storage permission request.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(STORAGE[0], request.requestedPermissions[0]);

        shadowOf(host.app).grantPermissions(STORAGE);
        // Both steps are needed: the shadow grant makes later permission checks pass, and the
        // callback resumes the pending action.
        screen.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();

        // Exactly one broadcast means the action succeeded and sent no ACTION_ERROR.
        assertEquals(1, broadcasts.size());
        Intent done = broadcasts.get(0);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, done.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, done.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        // The URI in the broadcast equals the system's default alarm afterwards, which confirms
        // that the default was actually changed.
        assertEquals(done.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI),
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM)));
        // The copy keeps the asset's own file name inside the public Alarms directory.
        File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav");
        assertEquals(1, mediaStore.rows.size());
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(stored.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Only the alarm flag is set on the row; the ringtone flag is stored as false rather than
        // left out.
        assertEquals(Boolean.FALSE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        InputStream asset = host.app.getAssets().open("Audio524962/playlist_965635_739462_524962/track1.wav");
        // Equal sizes show that the whole asset was copied.
        assertEquals(asset.available(), stored.length());
        asset.close();
    }

    @Test
    public void refusalsShowTheirToast() {
        // Both gates are opened first, so only the two refusal reasons can stop the action.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Group 2 is the notification action, and its toast names the missing storage.
        screen.onContextItemSelected(contextItem(2, 0));
        assertEquals("Unable to set the notification sound: no external storage is available",
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // never connected: a live stream is refused before anything is read
        TrackInfoTest.useTracks(host, new AudioItem("Radio One", "", "http://127.0.0.1:9/live", AudioItem.TrackType.STREAM));
        screen.onContextItemSelected(contextItem(3, 0));
        assertEquals("Unable to set the alarm sound: a live stream cannot be stored",
                ShadowToast.getTextOfLatestToast());

        // After pumping, no broadcast and no settings screen show that each refusal stops before
        // the service or the permission flow.
        host.pump();
        assertEquals(0, broadcasts.size());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    /**
     * Sets the write-settings app op for this uid and package. The assertion fails early if
     * Settings.System.canWrite does not follow the mode.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(host.app));
    }

    /** The system's media store: keeps inserted rows, deletes nothing. */
    static class MediaStoreRecord extends ContentProvider {
        /**
         * Holds the inserted values in insertion order, one entry per insert call.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids count up from 1 with each insert, so every returned URI is distinct.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes remove nothing and report zero rows, so rows only ever grow during a test.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The group picks the action (2 for notification, 3 for alarm) and the item id picks the track
     * position.
     */
    private static RoboMenuItem contextItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(track);
        return item;
    }
}
