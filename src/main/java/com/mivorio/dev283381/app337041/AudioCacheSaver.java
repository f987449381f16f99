/*
 * Background service that turns the AudioCacheMap passed in the intent into JSON and writes it to
 * private app storage. It answers with a single broadcast, SAVED or ERROR, that echoes the
 * filename so it pairs with AudioCacheLoader's reads.
 */
package com.mivorio.dev283381.app337041;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map AUDIO_CACHE to the file FILENAME names in app storage, then
 * broadcasts SAVED, or ERROR if it can't.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing or empty names fall back to the same default file AudioCacheLoader reads.
        String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            filename = "com.mivorio.dev283381.app337041_cache.dat";
        }
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev283381.app337041.extra.AUDIO_CACHE");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev283381.app337041.extra.FILENAME", filename);
        try {
            // The whole map is serialized to JSON text first, so a JSONException aborts before the
            // file is opened.
            byte[] data = map.toJson().toString().getBytes("UTF-8");
            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                // Closed even when the write fails; the failure still reaches the ERROR branch.
                out.close();
            }
            result.setAction("com.mivorio.dev283381.app337041.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException | JSONException e) {
            result.setAction("com.mivorio.dev283381.app337041.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
