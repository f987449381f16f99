/*
 * Runs an audio download cache as an Android service: a map from source URIs to cached files,
 * saved to and restored from named cache files. onStartCommand turns intents into calls on the
 * map, while persistence and downloads are delegated to the AudioCacheSaver, AudioCacheLoader and
 * FileDownloader services. Their result broadcasts come back through the three receiver classes
 * registered in onCreate, and those receivers write the shared fields loading, loadingFile,
 * saving, savingFile, pendingFile, loadedFile and cacheMap directly. Switching cache files goes
 * through pendingFile: the current file is saved first, and the requested one is loaded once the
 * save reports back. Outcomes reach the rest of the app as AudioCache broadcasts, and the
 * TrackInfoLoader methods delegate to the current map, with fallbacks once onDestroy has cleared
 * it.
 */
package com.mivorio.dev283381.app337041;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements TrackInfoLoader {

    CacheListener listener;
    /**
     * The current URI-to-file map. It is created in the constructor, possibly replaced in
     * onCreate, replaced by the loader receiver on LOADED and set to null in onDestroy, which is
     * why the delegating methods null-check it.
     */
    TrackInfoLoader cacheMap;
    /**
     * Cache file to load once the running save reports back; the empty string means nothing is
     * waiting.
     */
    String pendingFile = "";
    /**
     * Name given to the last AudioCacheLoader start, kept until its result broadcast arrives;
     * loader replies for any other name are dropped.
     */
    String loadingFile;
    /**
     * Plays the same role as loadingFile for AudioCacheSaver, and lets startSaving skip a second
     * save of a name that is already being saved.
     */
    String savingFile;
    boolean loading;
    boolean saving;
    /**
     * Cache file whose contents are in cacheMap. It stays empty until the first matching LOADED
     * broadcast and is the file saved in onDestroy.
     */
    String loadedFile = "";
    private final Handler handler = new Handler();
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;

    /**
     * Creates a map up front so cacheMap is usable before onCreate runs.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM are accepted but change nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev283381.app337041.AudioCache.action.START")) {
            // service started -- do nothing
        } else if (action.equals("com.mivorio.dev283381.app337041.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name, and
            // LOAD_CACHE below does the same.
            if (filename == null || filename.length() == 0) {
                startSaving("com.mivorio.dev283381.app337041_cache.dat");
            } else {
                startSaving(filename);
            }
        } else if (action.equals("com.mivorio.dev283381.app337041.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                startLoading("com.mivorio.dev283381.app337041_cache.dat");
            } else {
                startLoading(filename);
            }
        } else if (action.equals("com.mivorio.dev283381.app337041.AudioCache.action.SET_ITEM")) {
            // setting single items is not handled here
        } else if (action.equals("com.mivorio.dev283381.app337041.AudioCache.action.DOWNLOAD")) {
            String fileUri = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FROM_URI");
            boolean forceOverwrite = intent.getBooleanExtra("com.mivorio.dev283381.app337041.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", false);
            startDownload(fileUri, forceOverwrite, autoplay);
        } else if (action.equals("com.mivorio.dev283381.app337041.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.mivorio.dev283381.app337041.extra.FROM_URI");
            deleteFromCache(fileUri);
        }
        // With START_NOT_STICKY, Android does not recreate the service to redeliver a command if
        // the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // These static fields, used by NetworkUtils and AudioCacheMap, are set here before any map
        // or network call needs them; the folder is an "audio" subdirectory of the app's cache
        // directory.
        NetworkUtils.context = getApplicationContext();
        AudioCacheMap.cacheFolder = new File(getCacheDir(), "audio").getPath();
        // A map that is the static AudioCacheMap.emptyMap is swapped for a fresh instance, so this
        // service's listener is never set on that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            this.cacheMap = new AudioCacheMap();
        }
        cacheMap.setListener(new ServiceCacheListener(this));
        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field again, so registrations stay paired.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev283381.app337041.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev283381.app337041.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev283381.app337041.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev283381.app337041.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev283381.app337041.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Saving and loading state starts cleared once each receiver is listening, so no
                // stale name can block startSaving or startLoading.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app337041.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev283381.app337041.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev283381.app337041.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and later the receivers are registered as not exported, so broadcasts from other
     * apps are not delivered to them; older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no saver, loader or downloader broadcast reaches
        // this instance after this point.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Saves the loaded cache file one last time. saving and savingFile were cleared above, so
        // startSaving's duplicate check cannot skip this save, and nothing is saved if loadedFile
        // is empty. The map goes into the intent before cacheMap is nulled below, and no receiver
        // is left here to hear the result.
        startSaving(loadedFile);
        if (cacheMap != null) {
            cacheMap.setListener((CacheListener)null);
        }
        // From here on, the TrackInfoLoader methods return their fallbacks, and startDownload,
        // startLoading and startSaving do nothing.
        cacheMap = null;
    }

    /**
     * Each broadcast helper sends an implicit intent in the default category, carrying the file
     * name or URI it reports on.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Puts its argument under the FILE extra; FileDownloaderReceiver passes the downloader's error
     * message here.
     */
    final void broadcastFileError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action with an empty FILE extra, for use when no file or message is
     * known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * These TrackInfoLoader methods forward to cacheMap and become no-ops, or return NONE, false,
     * an empty item or an empty string, once onDestroy has set it to null.
     */
    @Override
    public final void setFilePath(String fromUri, String absolutePath) {
        if (cacheMap != null) {
            cacheMap.setFilePath(fromUri, absolutePath);
        }
    }

    @Override
    public final void setCached(String fromUri, boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, isCached);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheState cacheStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, cacheStatus);
        }
    }

    @Override
    public final void setProgress(String fromUri, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, value);
        }
    }

    @Override
    public final void setProgressStatus(String fromUri, int value, CacheState cacheStatus) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, value, cacheStatus);
        }
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        return (cacheMap != null) ? cacheMap.getStatus(fromUri) : CacheState.NONE;
    }

    /**
     * Returns true when the item is already on disk or a download was handed to FileDownloader.
     * Returns false for a null or empty URI, a cleared map, or no network. Example: a cached URI
     * whose file exists, with forceOverwrite false, becomes READY and gets an ALREADY_IN_CACHE
     * broadcast without any network check. If that file has been removed from disk, the call falls
     * through and downloads it again.
     */
    public final boolean startDownload(String fromUri, boolean forceOverwrite, boolean autoplay) {
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!forceOverwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(fromUri, CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev283381.app337041.extra.TO_PATH", filePath);
                    intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);

                    return true;
                }
            }
            // The status stays QUEUED until FileDownloaderReceiver sees DOWNLOADING, and the cache
            // folder is created before the target path is generated.
            if (NetworkUtils.isConnected()) {
                cacheMap.setStatus(fromUri, CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getCacheFolder());
                cacheDir.mkdirs();
                String filePath = cacheMap.createFilePath(fromUri);
                // The generated path is stored in the map first, and the intent reads it back from
                // there.
                cacheMap.setFilePath(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev283381.app337041.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev283381.app337041.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev283381.app337041.extra.OVERWRITE", false);
                ArrayList<String> uams = new ArrayList<>();
                uams.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev283381.app337041.extra.UNACCEPTABLE_MIME_TYPES", uams);
                startService(intent);
                result = true;
            }
        }
        return result;
    }

    /**
     * Only a DOWNLOADING item gets a cancel request; QUEUED and every other status are left alone.
     * Any CANCELLED broadcast the downloader sends back is recorded by FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState cacheStatus = cacheMap.getStatus(fromUri);
            if (cacheStatus == CacheState.QUEUED) {
                // queued items are not cancelled
            } else if (cacheStatus == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev283381.app337041.FileDownloader.action.CANCEL", null,
                        this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the network is connected and the URI is marked cached, even if its
     * stored path is empty; otherwise returns false. An existing file is deleted asynchronously by
     * FileDeleteTask, with DeleteCallback given the URI and path. A file that is already gone from
     * disk is simply marked uncached and READY at once.
     */
    public final boolean deleteFromCache(String fromUri) {
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A connection is required before anything is deleted; offline calls return false and
            // change nothing.
            if (NetworkUtils.isConnected()) {
                if (cacheMap.isCached(fromUri)) {
                    String filePath = cacheMap.getFilePath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, fromUri, filePath));
                            task.execute(filePath);
                        } else {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final boolean isTracked(String fromUri) {
        return (cacheMap != null) ? cacheMap.isTracked(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cacheMap != null) ? cacheMap.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getFileName(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFileName(fromUri) : "";
    }

    @Override
    public final String createFilePath(String fromUri) {
        return (cacheMap != null) ? cacheMap.createFilePath(fromUri) : "";
    }

    @Override
    public final String getFilePath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFilePath(fromUri) : "";
    }

    @Override
    public final String getCacheFolder() {
        return (cacheMap != null) ? cacheMap.getCacheFolder() : "";
    }

    /**
     * Carries both the message and the URI, unlike broadcastFileError, which sets only the FILE
     * extra.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.FILE", fromUri);
        sendBroadcast(intent);

    }

    /**
     * The status is sent as the enum constant's name string, such as "DOWNLOADING", not as the
     * enum value.
     */
    final void broadcastStatusChange(String fromUri, CacheState cacheStatus) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.STATUS", cacheStatus.name());
        intent.putExtra("com.mivorio.dev283381.app337041.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app337041.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev283381.app337041.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for filename unless that same name is already loading. A different
     * name replaces loadingFile, so the loader receiver will then ignore the earlier load's reply.
     * loading stays true until a LOADED, CANCELLED or ERROR reply for this name arrives.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev283381.app337041.extra.FILENAME", filename);
                loading = true;
                loadingFile = filename;
                startService(intent);
                // A pending file that is now being loaded no longer needs to wait for a save.
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Makes filename the active cache file. Example: with loadedFile "a.dat", requestFile("b.dat")
     * sets pendingFile to "b.dat" and saves "a.dat"; when the saver reports back for "a.dat",
     * AudioCacheSaverReceiver calls startLoading("b.dat"). With nothing loaded yet it loads at
     * once, and asking for the file already loaded clears any pending request.
     */
    public final void requestFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                startLoading(filename);
            } else if (!filename.equals(loadedFile)) {
                // save the current cache first, then load the requested one
                pendingFile = filename;
                startSaving(loadedFile);
            } else {
                // file is already loaded; nothing pending
                pendingFile = "";
            }
        }
    }

    /**
     * Sends the whole current map to AudioCacheSaver as a Parcelable extra, together with the
     * target name. A request for a name already being saved is skipped until the saver receiver
     * clears savingFile, and a null or empty name or a cleared map does nothing.
     */
    private void startSaving (String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.mivorio.dev283381.app337041.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
                intent.putExtra("com.mivorio.dev283381.app337041.extra.FILENAME", filename);
                saving = true;
                savingFile = filename;
                startService(intent);
            }
        }
    }

    /**
     * Stores this listener in the service's own field; the map's listener is set separately in
     * onCreate and by the loader receiver.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }
}
