/*
 * Runs a long-lived service that queues snag downloads from start intents carrying EXTRA_TEXT,
 * from clipboard changes and from captures saved in the capture database. New and restored tasks
 * go through enqueue, which checks the queue size against a limit from preferences before adding a
 * task to downloadQueue and running it on a fixed pool. resumeTask swaps a stopped task for a
 * fresh copy in the same queue slot. A shutdown-event action, or destruction while in the
 * foreground, cancels all tasks, saves and closes the database, resets settings, shuts down both
 * executors and stops the service.
 */
package com.quavitix.app.snagscope;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavitix.app.snagscope.api.ParameterizedCallable;
import com.quavitix.app.snagscope.data.Capture;
import com.quavitix.app.snagscope.data.CaptureDatabase;
import com.quavitix.app.snagscope.util.AppSettings;
import com.quavitix.app.snagscope.util.DebugUtils;
import com.quavitix.app.snagscope.util.UrlUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	
	/**
	 * Downloads share 15 threads, so at most 15 run at once even if the preference limit is
	 * higher; other background work gets an unbounded cached pool.
	 */
	private final ExecutorService downloadExecutor = Executors.newFixedThreadPool(15);
	private final ExecutorService taskExecutor = Executors.newCachedThreadPool();
	final DownloadQueue downloadQueue = new DownloadQueue(this);
	
	private final IBinder binder = new LocalBinder();
	private String maxConcurrentKey;
	
	private ClipboardManager clipboard;
	
	CaptureDatabase captureDatabase;
	
	/**
	 * True once startForeground has run; it blocks a second promotion and capture restore, and
	 * tells onDestroy whether a shutdown is still due.
	 */
	boolean foreground;

	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	
	@Override
	public void onCreate() {
		super.onCreate();
		maxConcurrentKey = getString(R.string.pref_download_max_concurrent);
		captureDatabase = CaptureDatabase.getInstance(this);
		clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		registerClipListener();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean show_notification = true;
		// Intent can be null because START_STICKY lets the system restart the service with a null
		// intent.
		if (intent != null) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			
			// intent details are built here but never logged
			new StringBuilder(" intent.type=").append(intent.getType());
			new StringBuilder(" intent.data=").append(intent.getData());
			new StringBuilder(" intent.extras=").append(DebugUtils.bundleToString(extras));
			
			if (intent.getAction() != null) {
				if (intent.getAction().equals("shutdown-event")) {
					// Passing true stops the service after saving the capture database and
					// resetting settings.
					shutdown(true);
					show_notification = false;
					
					// tell activity to shutdown
					Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
					activityIntent.setAction("shutdown-event");
					LocalBroadcastManager.getInstance(this).sendBroadcast(activityIntent);
				}
			}
			else {
				// An intent with no action is treated as a request to snag the URL in its
				// EXTRA_TEXT.
				if (extras != null) {
					String urlText = extras.getString(Intent.EXTRA_TEXT);
					if (urlText != null) {
						if (startDownload(urlText) != null) {
							a.a.a.a.c.a(this, "Snag started.").show();
						}
					}
				}
			}
		}
		
		// The notification is built only on the first start that is not a shutdown; later starts
		// skip it because foreground is already true.
		if (show_notification && !foreground) {
			ForegroundNotifier notifier = ForegroundNotifier.get(this);
			// The clock value, truncated to int, is the content request code, and the shutdown
			// PendingIntent uses that value plus one so the two codes differ.
			int requestCode = (int)System.currentTimeMillis();
			
			Intent contentIntent = new Intent(notifier.context, MainActivity.class);
			contentIntent.putExtra("fromNotification", true);
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifier.contentIntent = PendingIntent.getActivity(notifier.context, requestCode, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notifier.initialized = true;
			
			Intent shutdownIntent = new Intent(notifier.context, DownloadService.class);
			shutdownIntent.setAction("shutdown-event");
			notifier.shutdownIntent = PendingIntent.getService(notifier.context, requestCode + 1, shutdownIntent, 0);
			
			startForeground(11, notifier.build(0, 0));
			// Restored captures that were mid-download pass through enqueue and so count toward
			// the same limit as new downloads.
			restoreCaptures();
			foreground = true;
		}
		
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterClipListener();
		if (foreground) {
			shutdown(true);
		}
	}
	
	/**
	 * Clears foreground first so a later onDestroy does not repeat this work. With cancel false,
	 * only tasks, the clipboard listener and the executors are stopped; the database and settings
	 * are left alone.
	 */
	public final void shutdown(boolean cancel) {
		foreground = false;
		stopForeground(true);
		
		downloadQueue.cancelAll();
		unregisterClipListener();
		if (cancel) {
			CaptureDatabase cdb = CaptureDatabase.getInstance(this);
			cdb.save();
			cdb.close();
			AppSettings.reset(getApplicationContext());
		}
		
		// The executors are final fields, so once they are shut down this instance cannot run more
		// downloads or tasks.
		downloadExecutor.shutdown();
		taskExecutor.shutdown();
		
		stopSelf();
	}
	
	public final class LocalBinder extends Binder {
	}
	
	
	
	public final DownloadTask startDownload(String urlText) {
		return enqueue(new DownloadTask(this, urlText));
	}
	
	/**
	 * Returns null when the limit is reached or downloadQueue.add refuses the task. With the
	 * default limit of 4 and four tasks queued, 4 < 4 fails and a fifth is refused.
	 */
	private DownloadTask enqueue(DownloadTask downloadTask) {
		if (downloadQueue.size() < maxConcurrent()) {
			if (downloadQueue.add(downloadTask)) {
				try {
					downloadTask.executeOnExecutor(downloadExecutor);
				} catch(RejectedExecutionException ree) {
					a.a.a.a.c.a(this, "Download queue exhausted.").show();
				}
				
				// Returned even if the executor rejected it, so a non-null result only means the
				// task is in the queue.
				return downloadTask;
			}
			else {
				a.a.a.a.c.a(this, "Broadcast already added.").show();
			}
		}
		else {
			a.a.a.a.c.a(this, "Too many snags running.").show();
		}
		
		return null;
	}
	
	/**
	 * Builds a fresh task from the stopped one and puts it in the stopped task's slot, so queue
	 * order and size stay the same; returns null if the limit is reached or the stopped task is no
	 * longer queued.
	 */
	public final DownloadTask resumeTask(DownloadTask stoppedTask) {
		if (downloadQueue.size() < maxConcurrent()) {
			DownloadTask newTask = new DownloadTask(stoppedTask);
			
			// only a task that is still in the queue gets replaced and restarted
			boolean replaced;
			int index = downloadQueue.tasks.indexOf(stoppedTask);
			if (index >= 0) {
				downloadQueue.tasks.set(index, newTask);
				// The task list is edited directly rather than through add, so the change is
				// signalled by hand.
				downloadQueue.notifyChanged();
				replaced = true;
			}
			else {
				replaced = false;
			}
			
			if (replaced) {
				newTask.updateStatus(TaskStatus.RESUMING, null);
				
				try {
					newTask.executeOnExecutor(downloadExecutor);
				} catch(RejectedExecutionException ree) {
					a.a.a.a.c.a(this, "Download queue exhausted.").show();
				}
				
				return newTask;
			}
		}
		else {
			a.a.a.a.c.a(this, "Too many snags running.").show();
		}
		
		return null;
	}
	
	/**
	 * Runs non-download work with no limit check and returns the task whether or not the executor
	 * accepted it.
	 */
	public final BackgroundTask runTask(BackgroundTask backgroundTask){
		try {
			backgroundTask.executeOnExecutor(taskExecutor);
		} catch(RejectedExecutionException ree) {
			a.a.a.a.c.a(this, "Task queue exhausted.").show();
		}
		
		return backgroundTask;
	}
	
	public final boolean hasRequest(SnagRequest request) {
		return downloadQueue.contains(request);
	}
	
	
	
	public final void registerClipListener() {
		if (clipboard != null) {
			// Removing first keeps the listener from being registered twice when this runs more
			// than once.
			clipboard.removePrimaryClipChangedListener(clipListener);
			clipboard.addPrimaryClipChangedListener(clipListener);
		}
	}
	
	public final void unregisterClipListener() {
		if (clipboard != null) {
			clipboard.removePrimaryClipChangedListener(clipListener);
		}
	}
	
	/**
	 * Time of the previous clipboard text change, updated on every such change even when the
	 * change is ignored.
	 */
	private long lastClipTime;
	
	private final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener(){
		@Override
		public final void onPrimaryClipChanged() {
			if (clipboard != null && AppSettings.isClipboardWatchEnabled(getApplicationContext())) {
				ClipData cd = clipboard.getPrimaryClip();
				if (cd != null) {
					ClipData.Item item = cd.getItemAt(0);
					if (item != null && item.getText() != null) {
						String text = item.getText().toString();
						long time = System.currentTimeMillis();
						long delta = time - lastClipTime;
						lastClipTime = time;
						
						// Changes within 500 ms of the previous one are ignored: copies at 0, 300
						// and 900 ms act on the first and third only, since 300 − 0 = 300 and 900
						// − 300 = 600.
						if (delta > 500) {
							// If a snag URL fails to start, the text is still tested as a list URL
							// below.
							if (UrlUtils.isSnagUrl(text) && startDownload(text) != null) {
								a.a.a.a.c.a(DownloadService.this, "Snag started.").show();
								return;
							}
							else if (UrlUtils.isListUrl(text)) {
								// List URLs are resolved asynchronously, and the callback starts
								// only the first result.
								UrlUtils.resolve(text, new ParameterizedCallable<String>() {
									@Override
									public final String call(String... results) throws Exception {
										String url = results[0];
										if (startDownload(url) != null) {
											a.a.a.a.c.a(DownloadService.this, "Snag started.").show();
										}
										return null;
									}
								});
							}
						}
					}
				}
			}
		}
	};
	
	private int maxConcurrent() {
		// Read on every call with a default of 4, so a changed setting applies to the next enqueue
		// or resume.
		return AppSettings.getPreferences(getApplicationContext()).getInt(this.maxConcurrentKey, 4);
	}
	
	private void restoreCaptures() {
		ArrayList<Capture> captures = CaptureDatabase.getInstance(this).loadCaptures();
		if (captures.size() > 0) {
			a.a.a.a.c.a(this, "Restoring captures.").show();
		}
		
		for (Capture capture : captures) {
			TaskStatus moment = capture.status;
			DownloadTask task = new DownloadTask(this, capture);
			// Done, saved or stopped captures return to the queue without running; any other
			// status is marked PREPARING and restarted through enqueue.
			if (moment == TaskStatus.DONE || moment == TaskStatus.SAVED || moment == TaskStatus.STOPPED) {
				task.updateStatus(moment, null);
				downloadQueue.add(task);
			}
			else {
				task.updateStatus(TaskStatus.PREPARING, null);
				enqueue(task);
			}
		}
	}
}
