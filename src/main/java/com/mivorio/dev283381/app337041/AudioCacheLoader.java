/*
 * Background service that reads the JSON cache file and answers each request with a single
 * broadcast. A LOADED broadcast carries the parsed map, and an ERROR broadcast carries no map;
 * both carry the filename used. A missing file counts as an empty cache rather than an error.
 */
package com.mivorio.dev283381.app337041;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map from the file FILENAME names in app storage and broadcasts it with
 * LOADED; a file not saved yet gives an empty map, an unreadable one ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing or empty filename falls back to the same default file AudioCacheSaver writes.
        String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            filename = "com.mivorio.dev283381.app337041_cache.dat";
        }
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed back, so receivers can tell which file the result is for.
        result.putExtra("com.mivorio.dev283381.app337041.extra.FILENAME", filename);
        try {
            AudioCacheMap map;
            // FileNotFoundException is an IOException, so this inner catch must come first to turn
            // a missing file into an empty map instead of ERROR.
            try {
                map = AudioCacheMap.fromJson(new JSONObject(read(filename)));
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            result.setAction("com.mivorio.dev283381.app337041.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.mivorio.dev283381.app337041.extra.AUDIO_CACHE", map);
        } catch (IOException | JSONException e) {
            result.setAction("com.mivorio.dev283381.app337041.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }

    private String read(String filename) throws IOException {
        InputStream in = openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Decoded as UTF-8, the encoding AudioCacheSaver writes.
        return bytes.toString("UTF-8");
    }
}
