/*
 * Tests setting a row's track as ringtone, notification or alarm sound from the screen's context
 * menu. A content provider registered under the media store authority records each inserted row
 * and hands back a URI numbered by insertion count. Broadcasts of the set-ringtone service are
 * collected in answers. Before each test the provider is emptied, storage is mounted, writing
 * settings is allowed and storage permission is granted. Each test then takes away one of these,
 * or leaves all in place, and checks the file copy, the media row, the default sound or the toast
 * shown.
 */
package com.mivorio.dev679314.app844633;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the two broadcast actions listened for, RINGTONE_SET and ERROR.
     */
    private static final String RINGTONE = "com.mivorio.dev679314.app844633.SetRingtoneService.";
    private final Context app = RuntimeEnvironment.getApplication();
    private Screen screen;
    private List<Intent> answers;

    /**
     * The device's media store: it takes the sounds added to it and knows their types.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can read what the provider instance stored; launch clears it because
         * Robolectric keeps static fields from one test to the next.
         */
        static final List<ContentValues> added = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added.add(values);
            // The URI ends in the 1-based insertion count, so the first insert returns a URI
            // ending in 1.
            return Uri.withAppendedPath(uri, String.valueOf(added.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Maps a URI from insert back to its row: last segment 1 reads added index 0.
            return added.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void launch() throws Exception {
        MediaStoreProvider.added.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore.AUTHORITY so the app's media store inserts and type lookups
        // reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = new Screen();
        // Registered before the screen launches, so every broadcast sent from then on is
        // collected.
        answers = Screen.listen(app, RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        screen.launch(null);
    }

    private void allowWriteSettings(boolean allowed) {
        // Denial is set as MODE_ERRORED, which the app reads as write settings not allowed.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Picks a set-as item of the context menu of a row: 1 ringtone, 2 notification, 3 alarm.
     */
    private void pick(int group, int position) {
        // The position becomes the item id, and the group picks the kind of sound.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.activity.onContextItemSelected(item);
        // The condition never holds, so the host runs the whole 300 ms, letting the pick's pending
        // work finish.
        screen.host.runUntil(() -> false, 300);
    }

    @Test
    public void eachKindOfSoundIsCopiedAddedAndMadeTheDefault() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Index i pairs menu group i + 1 with types[i] and folders[i].
        for (int i = 0; i < 3; ++i) {
            pick(i + 1, 0);
            // Copied into a final local so the lambda can use it; the wait is for the (i + 1)th
            // broadcast.
            int count = i + 1;
            screen.await(() -> answers.size() == count);
            assertEquals(RINGTONE + "RINGTONE_SET", answers.get(i).getAction());
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone.ogg");
            // The copy in the public folder has the same length as the bundled asset
            // Audio377876/tone.ogg.
            assertEquals(app.getAssets().openFd("Audio377876/tone.ogg").getLength(), file.length());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default for this type is the (i + 1)th media store insert; for example, the
            // alarm at i = 2 ends in 3.
            assertEquals(String.valueOf(count), uri.getLastPathSegment());
            assertEquals(file.getAbsolutePath(), MediaStoreProvider.added.get(i).getAsString(MediaStore.MediaColumns.DATA));
        }
    }

    @Test
    public void writeSettingsAreAskedForInTheSettingsScreen() throws Exception {
        // With write settings denied, picking the alarm shows a dialog whose positive button leads
        // to the system settings screen.
        allowWriteSettings(false);
        pick(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idleFor(0);
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // The result code is 0, yet the sound is then set, so the outcome follows the permission
        // as granted by then.
        shadowOf(screen.activity).receiveResult(settings, 0, null);
        screen.await(() -> answers.size() == 1);
        assertEquals(RINGTONE + "RINGTONE_SET", answers.get(0).getAction());
    }

    @Test
    public void refusalsAreToldAndNothingIsSet() throws Exception {
        // Row 2 is the live stream, and group 2 asks for the notification sound.
        pick(2, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With no phone type the ringtone is refused before anything is copied.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(1, 0);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(3, 0);
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage permission denied, the request's answer is fed back as denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(3, 0);
        screen.activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        screen.host.runUntil(() -> false, 300);
        assertTrue(answers.isEmpty());
        // After each refusal no broadcast came and no default alarm was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
