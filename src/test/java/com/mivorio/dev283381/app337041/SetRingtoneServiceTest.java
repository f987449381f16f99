/*
 * Tests SetRingtoneService by calling onHandleIntent directly with the extras a screen sends, then
 * reading the last broadcast the application recorded. For the asset case a ContentProvider is
 * registered under the media store's authority; it keeps every insert and delete, so the test can
 * check the copied file, the inserted entry and the default ringtone URI that comes from it. The
 * error case registers no provider and expects the error broadcast with no ringtone set.
 */
package com.mivorio.dev283381.app337041;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The media store's stand-in: takes every insert as an audio entry, records deletes. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Inserts are kept in order; a row's id is its position counted from 1.
         */
        final List<ContentValues> inserted = new ArrayList<ContentValues>();
        final List<String> deleted = new ArrayList<String>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Records only the first selection argument; the asset test expects that to be the copied
         * file's path.
         */
        @Override public int delete(Uri uri, String s, String[] a) { deleted.add(a[0]); return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The first insert returns id 1, which the asset test compares against the default
            // ringtone URI.
            return ContentUris.withAppendedId(uri, inserted.size());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service with the intent a screen's setAsSound sends; returns the last broadcast. */
    private Intent setAsRingtone(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER", "Radio56344")
                .putExtra("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // create() runs onCreate, then onHandleIntent runs on this thread, so all of the work and
        // broadcasts are done before the list is read.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException if the service sent no broadcast at all.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        // Registering under MediaStore.AUTHORITY sends the service's media-store inserts and
        // deletes to this provider.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        Intent result = setAsRingtone(new AudioItem("Bundled tune", "tune.wav", "", PlayerType.ASSET, null));

        assertEquals("com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET", result.getAction());
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        ContentValues entry = store.inserted.get(0);
        assertEquals("Bundled tune", entry.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the public Ringtones directory, and its bytes must equal
        // the asset read from the assets folder by a relative path, so the test depends on its
        // working directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), copy.getParentFile());
        assertEquals(copy.getPath(), store.deleted.get(0));
        assertArrayEquals(Files.readAllBytes(Paths.get("assets/Radio56344/tune.wav")), Files.readAllBytes(copy.toPath()));
        // Expected URI: the media content URI for the copy's path plus id 1, the id the provider
        // gave the first insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingFileBroadcastsError() {
        // A path that does not exist must end in the ERROR broadcast and leave the default
        // ringtone unset.
        Intent result = setAsRingtone(new AudioItem("Gone", "/sdcard/missing.wav", "", PlayerType.FILE, null));

        assertEquals("com.mivorio.dev283381.app337041.SetRingtoneService.ERROR", result.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
