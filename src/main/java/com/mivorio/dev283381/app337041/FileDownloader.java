/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage
 * through broadcast intents keyed by the source URI. onHandleIntent reads the request extras,
 * calls downloadFile, then announces either cancellation or success. downloadFile resolves the
 * target file, holds a Wi-Fi lock, announces the start, opens the connection through HttpUtil and
 * hands it to a DownloadTask. Cancel requests arrive in onStartCommand on the main thread and set
 * the shared cancelled flag and the task's own flag, which the worker sees, so fromUri and
 * cancelled are volatile.
 */
package com.mivorio.dev283381.app337041;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public static final String ACTION_DOWNLOADING = "com.mivorio.dev283381.app337041.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_PROGRESS = "com.mivorio.dev283381.app337041.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_CANCELLED = "com.mivorio.dev283381.app337041.FileDownloader.broadcast.CANCELLED";

	public static final String ACTION_ERROR = "com.mivorio.dev283381.app337041.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev283381.app337041.extra.ERROR_MESSAGE";

	public static final String ACTION_DOWNLOADED = "com.mivorio.dev283381.app337041.FileDownloader.broadcast.DOWNLOADED";

	public static final String EXTRA_FROM_URI = "com.mivorio.dev283381.app337041.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev283381.app337041.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev283381.app337041.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev283381.app337041.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev283381.app337041.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev283381.app337041.extra.AUTOPLAY";

	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev283381.app337041.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev283381.app337041.extra.TOTAL_BYTES";

	private static final String ACTION_CANCEL = "com.mivorio.dev283381.app337041.FileDownloader.action.CANCEL";

	/**
	 * The name given to IntentService names its worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Written by the worker for each request and read by onStartCommand to decide whether a cancel
	 * request targets the running download.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;

	/**
	 * The running DownloadTask; onStartCommand and onDestroy set its cancelled flag from the main
	 * thread while the worker uses it.
	 */
	DownloadTask task;


	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand has handled a cancel already; IntentService queues it here as well.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
		} else {
			// An IllegalArgumentException from downloadFile, when no file name can be guessed, is
			// not caught here.
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

			// Cancellation is checked first, so a cancelled run reports cancelled even when a file
			// was returned; a null file without cancellation means downloadFile has already
			// broadcast the error.
			if (cancelled) {
				broadcastCancelled(fromUri);
			} else if (file != null) {
				// Announce success.
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancel the current download if active.
		cancelled = true;
		if (task != null) {
			task.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {

				String cancelledByUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A null URI cancels whatever is running, an empty one matches nothing, and any
				// other value must equal the current fromUri, so cancelling one URL while another
				// downloads is ignored.
				if (cancelledByUri == null || (cancelledByUri.length() > 0 && cancelledByUri.equals(fromUri))) {
					cancelled = true;
					if (task != null) {
						task.cancelled = true;
					}
					broadcastCancelled(fromUri);
					stopSelf();
				}
			}
		}

		// The cancel intent is still passed on, so IntentService queues it; onHandleIntent returns
		// at once for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Package-private, so other code in the package can send progress with the same extras.
	 */
	final void broadcastProgress(String uri, long downloadedBytes, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}

	private void broadcastError(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {

		// Sanity Check
		if (uri == null || path == null) {
			return null;
		}

		File file = new File(path);
		// A directory target gets a file name guessed from the URI and appended to it.
		if (file.isDirectory()) {
			String fileName = URLUtil.guessFileName(uri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, fileName);
		}

		// With overwrite off, an existing file is returned untouched, and the caller still
		// broadcasts it as downloaded.
		if (!overwrite && file.exists()) {
			return file;
		}

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {

			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in the finally block frees the
					// lock however often acquire ran.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				// The resolved absolute path is what the downloading broadcast carries.
				path = file.getAbsolutePath();

				Intent intent = new Intent();
				intent.setAction(ACTION_DOWNLOADING);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, path);
				sendBroadcast(intent);

				task = new DownloadTask(this, uri);
				DownloadTask downloadTask = task;
				if (uri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpUtil.openConnection(uri, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					// The content-type check runs only when a list was supplied; a rejected type
					// becomes a FileNotFoundException, an IOException, so the catch below reports
					// it as an error.
					if (unacceptableMimeTypes != null && HttpUtil.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpUtil.download(connection, file, downloadTask);
				}
				return file;

			} catch (IOException e) {
				// Every IOException is reported through ACTION_ERROR with its message, and the
				// method then returns null.
				e.printStackTrace();
				broadcastError(uri, e.getMessage());
			}
		} finally {
			// The finally block runs on every exit, including uncaught exceptions, so the lock is
			// not left held.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}
}
