/*
 * Runs SetRingtoneService synchronously on an intent that carries an AudioItem, a folder name and
 * a RingtoneManager type. It then reads back what the service left in the media store and in the
 * system's default-ringtone setting. setRingtone returns the action of the service's last
 * broadcast. query pulls the folder, title and the three type flags of a media entry. One test
 * follows a readable local file through all three types and a repeat. The other shows that an
 * unreadable asset ends in an error broadcast with no entry and no default.
 */
package com.briritia.lagunissasabyanoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Both the extra keys and the broadcast actions checked below are this prefix plus a suffix.
     */
    private static final String PREFIX = "com.briritia.lagunissasabyanoffline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** Runs the service on the item; returns the action it broadcast. */
    private String setRingtone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the broadcasts exist when
        // the next line reads them.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts. If the service sent none, the index is -1 and get
        // throws.
        Intent result = sent.get(sent.size() - 1);
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        return result.getAction();
    }

    /**
     * Column order matters to the callers: 0 is the relative path, 1 the title, and 2 to 4 the
     * ringtone, notification and alarm flags.
     */
    private Cursor query(Uri uri) {
        return resolver.query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
    }

    @Test
    public void copiesTheTrackAndMakesItTheDefaultOfEachType() throws Exception {
        File track = File.createTempFile("track", ".mp3");
        byte[] sound = {1, 2, 3, 4, 5};
        Files.write(track.toPath(), sound);
        AudioItem item = new AudioItem("file://" + track.getPath(), "Track 1", "", AudioItem.TrackType.LOCAL_FILE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setRingtone(item, types[i]));

            // the system's default of the type is the new entry: the copy, in the type's folder, flagged for it
            Uri entry = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor cursor = query(entry)) {
                assertTrue(cursor.moveToFirst());
                assertEquals(folders[i] + "/", cursor.getString(0));
                assertEquals("Track 1", cursor.getString(1));
                // The three flags are joined into a string. For the notification pass (i == 1)
                // only IS_NOTIFICATION is 1, giving "010".
                assertEquals(i == 0 ? "100" : i == 1 ? "010" : "001",
                        "" + cursor.getInt(2) + cursor.getInt(3) + cursor.getInt(4));
            }
            try (InputStream in = resolver.openInputStream(entry)) {
                // The copy must hold exactly the five bytes written above.
                assertArrayEquals(sound, in.readAllBytes());
            }
        }

        // setting it again replaces the earlier copy in that folder
        assertEquals(PREFIX + "RINGTONE_SET", setRingtone(item, RingtoneManager.TYPE_RINGTONE));
        try (Cursor cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            // Four successful calls leave three entries, one per folder. The repeat in the
            // ringtone folder replaced its copy instead of adding a fourth.
            assertEquals(3, cursor.getCount());
        }
    }

    @Test
    public void failingCopyBroadcastsErrorAndChangesNothing() {
        // No asset of this name exists, so the copy fails.
        AudioItem missing = new AudioItem("missing.mp3", "Gone", "", AudioItem.TrackType.ASSET);
        assertEquals(PREFIX + "ERROR", setRingtone(missing, RingtoneManager.TYPE_ALARM));
        try (Cursor cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            assertEquals(0, cursor.getCount());
        }
        // No alarm default was set before, and the failure must leave it unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
