package com.briritia.lagunissasabyanoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset
 * of the AUDIO_FOLDER folder, a file, or a web link) into the public Ringtones, Notifications or
 * Alarms folder, adds the copy to the MediaStore flagged for that use, and sets it as the
 * system's default of that type. Broadcasts RINGTONE_SET when done, or ERROR when a step fails.
 * The screens ask for the write-settings grant and the storage permission first.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.briritia.lagunissasabyanoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        try {
            InputStream in = openTrack(item, folder);
            try {
                Uri uri = addToMediaStore(in, item, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // the track cannot be read or stored, or a permission was withdrawn
        }

        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        Uri uri = Uri.parse(item.uri);
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream("file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    /**
     * Stores the track under its file name in the type's public folder, replacing an earlier copy
     * of that name, and returns its MediaStore entry. From Android 10 the MediaStore makes the
     * file and the copy is written through it; before, the file is written and then registered.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        String folder = getTypeFolder(type);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            removeEntries(resolver, collection, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, folder + "/");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
            Uri uri = resolver.insert(collection, values);
            if (uri != null) {
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
            return uri;
        }

        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // The MediaStore deletes a file with its entry, so the earlier entry goes before the copy
        removeEntries(resolver, collection, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
        file.getParentFile().mkdirs();
        try {
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(collection, values);
    }

    private static String getTypeFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void removeEntries(ContentResolver resolver, Uri collection, String selection,
                                      String... selectionArgs) {
        Cursor cursor = resolver.query(collection, new String[]{BaseColumns._ID}, selection,
                selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                    } catch (SecurityException e) {
                        // not this install's copy: the MediaStore gives the new one another name
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
