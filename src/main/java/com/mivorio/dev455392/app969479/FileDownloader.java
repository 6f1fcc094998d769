/*
 * Downloads one URL per queued intent on IntentService's worker thread and reports each stage as a
 * local broadcast (downloading, progress, downloaded, error, cancelled) carrying the request's
 * extras plus the source and target. onHandleIntent reads the extras, and downloadFile resolves
 * the target file, holds a Wi-Fi lock and hands the transfer to UrlDownloader with a
 * ProgressReporter. Cancel requests arrive through onStartCommand on the main thread, which sets
 * the volatile cancelled flags shared with the worker thread and the reporter. onCreate must run
 * before any broadcast, because it sets broadcastManager.
 */
package com.mivorio.dev455392.app969479;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.mivorio.dev455392.app969479.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app969479.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app969479.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev455392.app969479.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app969479.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev455392.app969479.FileDownloader.broadcast.CANCELLED";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app969479.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app969479.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app969479.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app969479.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app969479.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app969479.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app969479.extra.ERROR_MESSAGE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app969479.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app969479.extra.TIMESTAMP";

	/**
	 * Set in onCreate; every broadcast goes through it, so the broadcasts stay inside this app's
	 * process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand or onDestroy and read on the worker thread
	 * after downloadFile returns; volatile makes that write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * The source and timestamp of the request being handled, which onStartCommand compares against
	 * each cancel request.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	/**
	 * Replaced by every call to downloadFile that reaches the transfer, so a cancel can flag the
	 * reporter of the running download.
	 */
	volatile ProgressReporter listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		// A null here sends no error broadcast; onHandleIntent has already sent one for these
		// inputs before calling.
		if (fromUri == null || toPath == null) return null;
		File toFile = new File(toPath);
		// For a directory target the name is guessed from the URL, so directory d and a URL ending
		// in /a.pdf give d/a.pdf.
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			// This is thrown before the try block and is not an IOException, so it sends no error
			// broadcast and propagates out of onHandleIntent.
			if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, fileName);
		}
		// An existing file is returned as a success without any network access or DOWNLOADING
		// broadcast, and onHandleIntent then reports it as downloaded.
		if (!overwrite && toFile.exists()) return toFile;
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock whatever
				// happened before.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String toFilePath = toFile.getAbsolutePath();
			Intent broadcastIntent;
			{
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					// The request's extras go in first, so the FROM_URI and TO_PATH set next
					// override them; TO_PATH becomes the resolved absolute file path rather than
					// the directory that was passed.
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
			}
			broadcastManager.sendBroadcast(broadcastIntent);
			// Assigned before the transfer starts so a cancel arriving mid-download can reach this
			// reporter; it keeps its own copy of the request intent.
			listener = new ProgressReporter(fromUri, new Intent(intent));
			UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
		} catch (IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), intent);
			return null;
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		}
		return toFile;
	}

	@Override
	public void onDestroy() {
		// Marks both flags, so a transfer still running gets true from the next onProgress call.
		cancelled = true;
		if (listener != null) listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request is handled in onStartCommand
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (sourceUri == null || toPath == null) {
			sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		final File result = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked only after downloadFile returns; when set, CANCELLED is sent instead of
		// DOWNLOADED even if a file was produced.
		if (cancelled) {
			sendCancelled(sourceUri, intent);
			return;
		}
		// A null result means an error was already broadcast, so nothing more is sent.
		if (result != null) {
			final String fromUri = sourceUri;
			final String toFilePath = result.getAbsolutePath();
			Intent broadcastIntent;
			{
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
			}
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel request older than the current download does not apply to it
				boolean major = cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp;
				// The && terms bind first, so a cancel with no FROM_URI stops whatever is running,
				// while one with a URI must match sourceUri and be major; with timestamp 100,
				// cancelTime 90 is ignored, while 100, 120 or 0 applies.
				if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(sourceUri) && major) {
					cancelled = true;
					if (listener != null) listener.cancelled = true;
					sendCancelled(sourceUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, including a cancel request, still goes to IntentService, which queues it
		// for onHandleIntent; that skips a cancel request.
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendCancelled(String fromUri, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			// A cancel request may carry no extras at all
			broadcastIntent.putExtras(intent);
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendError(String fromUri, String message, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private final class ProgressReporter implements UrlDownloader.ProgressListener {
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;
		/**
		 * Stays 0 until setTotalBytes is called, which makes the threshold fall back to its 2 MiB
		 * floor.
		 */
		private long totalBytes;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getUpdateThreshold() {
			// The larger of 5% of the total and 2 MiB: a 100 MiB file gives 5,242,880 bytes, while
			// a 10 MiB file gives 524,288, so 2,097,152 is used.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no further PROGRESS broadcasts are sent, and the returned flag lets
			// the caller see the cancellation.
			if (!cancelled) {
				final String fromUri = this.fromUri;
				final long totalBytes = this.totalBytes;
				Intent originalIntent = this.originalIntent;
				Intent broadcastIntent;
				{
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PROGRESS);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (originalIntent != null) {
						broadcastIntent.putExtras(originalIntent.getExtras());
					}
					broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
					broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
					broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				}
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return cancelled;
		}
	}
}
