/*
 * Downloads files on the IntentService worker thread, one queued Intent at a time, reading source
 * URI, target path and options from extras. Progress goes out through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), each copying the request's extras so
 * receivers can match it. Cancel requests are handled in onStartCommand on the main thread while a
 * download runs. They set volatile flags on the service and on the current ProgressBroadcaster,
 * whose publishProgress hands the flag back to Downloader. onCreate must set broadcastManager
 * before any request is handled, since every report uses it.
 */
package com.mivorio.dev616728.app618328;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread
	 * to decide whether a cancel applies; volatile makes the latest value visible across threads.
	 */
	private volatile String downloadUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy; checked after downloadFile returns so CANCELLED is
	 * sent instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download and kept here so a cancel arriving on the main thread can flag
	 * the running transfer.
	 */
	ProgressBroadcaster progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Nullable
	private File downloadFile(@Nullable String fromUri, @Nullable String toPath, @Nullable String acceptContentType, @Nullable Collection<String> unacceptableMimeTypes, boolean overwriteExisting, @Nullable Intent sourceIntent) {
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			// A directory target gets a name from the URI, e.g. "/sdcard/dl" and a URI ending in
			// "/b.zip" give "/sdcard/dl/b.zip".
			if (toFile.isDirectory()) {
				//noinspection ConstantConditions
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, fileName);
			}

			// Takes this early return before the Wi-Fi lock and the DOWNLOADING broadcast, yet
			// onHandleIntent still reports DOWNLOADED.
			if (!overwriteExisting && toFile.exists()) {
				return toFile;
			}

			// Keeps Wi-Fi active during the transfer. Without reference counting, one release
			// frees it however often it was acquired. An acquire failure is only logged and the
			// download still runs.
			WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

			try {
				if (wifiLock != null) {
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException e) {
						//noinspection CallToPrintStackTrace
						e.printStackTrace();
					}
				}

				String toPathAbs = toFile.getAbsolutePath();

				// Copies the request extras first, so the URI and absolute path put after them
				// replace any same-named values.
				Intent broadcastIntent = new Intent(BROADCAST_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null) {
					broadcastIntent.putExtras(sourceIntent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, toPathAbs);
				broadcastManager.sendBroadcast(broadcastIntent);

				progressListener = new ProgressBroadcaster(fromUri, new Intent(sourceIntent));
				Downloader.download(fromUri, toFile, acceptContentType, unacceptableMimeTypes, progressListener);

				return toFile;
			}
			catch (IOException e) {
				//noinspection CallToPrintStackTrace
				e.printStackTrace();

				// Only an IOException is reported this way. The null return then makes
				// onHandleIntent send no DOWNLOADED broadcast.
				broadcastError(fromUri, e.getMessage(), sourceIntent);
			}
			finally {
				// Runs on success, error or unchecked exception, so the lock never outlives the
				// download.
				if (wifiLock != null) {
					if (wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		}
		return null;
	}

	private void broadcastError(@Nullable String fromUri, @Nullable String errorMessage, @Nullable Intent sourceIntent) {
		Intent broadcastIntent = new Intent(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			broadcastIntent.putExtras(sourceIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastCancelled(@Nullable String fromUri, @Nullable Intent sourceIntent) {
		Intent broadcastIntent = new Intent(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			broadcastIntent.putExtras(sourceIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running transfer so its next publishProgress reports cancellation even though
		// no cancel Intent arrived.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand; queued here, it is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptContentTypes = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Missing parameters end the request with an ERROR broadcast and no download.
		if (downloadUri == null || toPath == null) {
			broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(downloadUri, toPath, acceptContentTypes, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a download finishing after a cancel reports CANCELLED
		// rather than DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(downloadUri, intent);
			return;
		}
		if (file != null) {
			Intent broadcastIntent = new Intent(BROADCAST_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A cancel request older than the current download does not apply to it
				boolean match = true;
				// E.g. a cancel stamped 1000 against a download stamped 2000 does not match; a
				// zero on either side always matches.
				if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
					match = false;
				}
				// Without a URI every download is cancelled, otherwise only the matching one
				if (fromUri != null && (fromUri.length() == 0 || !fromUri.equals(downloadUri) || !match)) {
					return super.onStartCommand(intent, flags, startId);
				}

				cancelled = true;
				if (progressListener != null) {
					progressListener.cancelled = true;
				}

				broadcastCancelled(downloadUri, intent);
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Turns Downloader's progress callbacks into PROGRESS broadcasts for one download and carries
	 * the cancel flag back to it.
	 */
	private final class ProgressBroadcaster implements Downloader.ProgressCallback {
		private long totalBytes;
		private String fromUri;
		private Intent sourceIntent;
		/**
		 * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
		 * hence volatile.
		 */
		volatile boolean cancelled;

		ProgressBroadcaster(@Nullable String fromUri, @Nullable Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final boolean publishProgress(long totalBytesTransferred) {
			if (!cancelled) {
				Intent broadcastIntent = new Intent(BROADCAST_PROGRESS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null) {
					broadcastIntent.putExtras(sourceIntent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, totalBytesTransferred);
				// Stays 0 until setTotalBytes is called.
				broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Downloader receives the flag as the return value; once it is set, no further
			// PROGRESS broadcasts are sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		// 5% of the total size, but at least 2 MB
		@Override
		public final int getChunkSize() {
			// E.g. 100 MB total gives 5 MB chunks, 10 MB gives 0.5 MB, raised to 2 MB, and an
			// unknown total of 0 also gives 2 MB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
	}

	/**
	 * Keys shared by request Intents and the broadcasts sent back, so senders and receivers must
	 * use these exact strings.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev616728.app618328.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev616728.app618328.extra.TO_PATH";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev616728.app618328.extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev616728.app618328.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev616728.app618328.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev616728.app618328.extra.OVERWRITE";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev616728.app618328.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev616728.app618328.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev616728.app618328.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev616728.app618328.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev616728.app618328.FileDownloader.broadcast.CANCELLED";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev616728.app618328.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev616728.app618328.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev616728.app618328.extra.ERROR_MESSAGE";
	public static final String ACTION_CANCEL = "com.mivorio.dev616728.app618328.FileDownloader.action.CANCEL";
}
