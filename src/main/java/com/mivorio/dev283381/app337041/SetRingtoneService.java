package com.mivorio.dev283381.app337041;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist's folder, a file on a server or a local file) to the public folder of that kind of
 * sound, adds it to the media store as one and sets it as the default, then broadcasts
 * RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev283381.app337041.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_TYPE";

    public static final String ACTION_RINGTONE_SET = "com.mivorio.dev283381.app337041.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.mivorio.dev283381.app337041.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        String kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        }

        String action = ACTION_ERROR;
        try {
            final File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    Environment.getExternalStoragePublicDirectory(directory));
            final String path = file.getAbsolutePath();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            values.put(kindColumn, true);

            // A copy set before is replaced, not listed twice.
            final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            final Uri soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null) {
                throw new IOException("The media store did not take " + path);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Unable to set the sound", e);
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the item's audio into the directory, under the last segment of its URI.
     * @param folder the asset folder of the item's playlist, if any
     */
    private File copy(AudioItem item, String folder, File directory) throws IOException {
        final String uri = item.getUri();
        final InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? uri : folder + "/" + uri);
        } else if (URLUtil.isNetworkUrl(uri)) {
            in = new URL(uri).openStream();
        } else {
            in = new FileInputStream(Uri.parse(uri).getPath());
        }

        final File file = new File(directory, Uri.parse(uri).getLastPathSegment());
        try {
            directory.mkdirs();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
