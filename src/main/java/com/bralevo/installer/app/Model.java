/*
 * Backs the installer with configuration and the platform download service. It loads branding and
 * update endpoints from an assets JSON file, fetches update metadata, enqueues the APK download
 * and checks the file against an MD5. The download id and expected hash live in the activity's
 * private preferences, so a new activity instance can resume watching the same download. Every
 * status, progress and file query reads that stored id. Blocking work runs on the io scheduler and
 * polling runs on the main thread, and onDestroy unregisters the broadcast receivers registered
 * here.
 */
package com.bralevo.installer.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.bralevo.installer.app.json.Config;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Model {

	private final InstallerActivity activity;
	private final Config config;
	private final DownloadManager downloadManager;
	/**
	 * Every receiver registered through this Model, kept so onDestroy can unregister them.
	 */
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	/**
	 * Update metadata from the server; null until downloadUpdateInfo succeeds and again after
	 * removeDownload.
	 */
	private JsonObject updateInfo;

	Model(InstallerActivity activity) {
		this.activity = activity;
		try {
			// Any failure to open or parse the asset becomes an unchecked exception, so the
			// activity cannot be created without a readable config.
			config = new Gson().fromJson(new InputStreamReader(activity.getAssets().open("config.json")), Config.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		downloadManager = activity.getSystemService(DownloadManager.class);
	}

	public Config getConfig() {
		return config;
	}

	public Bundle getBundle() {
		return activity.getIntent().getExtras();
	}

	public String getSupportUrl() {
		return "http://localhost:8080/support.html";
	}

	public void createShortcut() {
	}

	public boolean isApplicationInstalledAndVersionSupported() {
		return false;
	}

	public void startApplication() {
	}

	public void writeConfigToExternalStorage() {
	}

	public void deleteConfigFromExternalStorage() {
	}

	public boolean isNetworkAvailable() {
		NetworkInfo info = activity.getSystemService(android.net.ConnectivityManager.class).getActiveNetworkInfo();
		// With no active network this reports unavailable rather than throwing.
		return info != null && info.isConnected();
	}

	public void registerNetworkReceiver(NetworkReceiver receiver) {
	}

	public void registerDownloadCompleteReceiver(DownloadCompleteReceiver receiver) {
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Checks the stored download id rather than any id carried by the broadcast, so
				// every completed download triggers this check; a missing row counts as failed.
				if (status() == DownloadManager.STATUS_SUCCESSFUL) {
					receiver.onDownloadSucceeded();
				} else {
					receiver.onDownloadFailed();
				}
			}
		};
		receivers.add(broadcastReceiver);
		activity.registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public void onDestroy() {
		for (BroadcastReceiver receiver : receivers) {
			activity.unregisterReceiver(receiver);
		}
	}

	private <T> T read(Func1<Cursor, T> column, T none) {
		// Filters by the stored id; with no stored id the query uses -1 and finds no row.
		// Try-with-resources closes the cursor.
		try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId()))) {
			// With no row, this returns the caller's fallback instead of reading an empty cursor.
			return cursor.moveToFirst() ? column.call(cursor) : none;
		}
	}

	private long downloadId() {
		// Returns -1 when no download was recorded or the preferences were cleared.
		return activity.getPreferences(0).getLong("id", -1);
	}

	private int status() {
		return read(c -> c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)), DownloadManager.STATUS_FAILED);
	}

	public Observable<Integer> getDownloadingStatus() {
		return Observable.fromCallable(this::status);
	}

	public Observable<Integer> observeProgress() {
		// Polls once a second on the main thread, starting immediately. DownloadManager orders
		// pending, running and paused below successful and failed above it, so polling stops on
		// both success and failure. The percent is 100 times bytes so far divided by the total,
		// multiplied first, so 1 of 4 bytes gives 25. The max with 1 avoids dividing by zero when
		// the total is 0, and a missing row gives 0.
		return Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
				.takeWhile(tick -> status() < DownloadManager.STATUS_SUCCESSFUL)
				.map(tick -> read(c -> (int) (100 * c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
						/ Math.max(1, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)))), 0));
	}

	public boolean isUpdateInfoDownloaded() {
		return updateInfo != null;
	}

	public Observable<Void> downloadUpdateInfo() {
		// Runs on the io scheduler and delivers on the main thread; network and parse errors reach
		// the subscriber's error path.
		return Observable.<Void>fromCallable(() -> {
			// The base URL and file name are joined with no separator, so the base must end with
			// one.
			updateInfo = new Gson().fromJson(new InputStreamReader(
					new URL(config.getUpdateURL() + config.getUpdateConfigFile()).openStream()), JsonObject.class);
			return null;
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public String downloadUpdate() {
		try {
			// A missing key or a null updateInfo throws a RuntimeException, caught below so the
			// caller gets null instead of a crash.
			String url = updateInfo.get("url").getAsString();
			long id = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url))
					.setDestinationInExternalFilesDir(activity, null, "update.apk"));
			// Storing the id and md5 lets later activity instances and validateUpdate find this
			// download after a restart.
			activity.getPreferences(0).edit().putLong("id", id).putString("md5", updateInfo.get("md5").getAsString()).apply();
			return url;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public Observable<Boolean> validateUpdate() {
		return Observable.fromCallable(() -> {
			// Reading the file through DigestInputStream in 8192-byte chunks updates the digest,
			// so the loop body is empty.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			try (InputStream in = new DigestInputStream(new FileInputStream(Uri.parse(
					read(c -> c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)), "")).getPath()), md5)) {
				while (in.read(new byte[8192]) >= 0) {
				}
			}
			// A positive BigInteger with %032x keeps leading zeros, giving 32 hex digits. The
			// comparison ignores case, and any error, including a missing file, yields false.
			return String.format("%032x", new BigInteger(1, md5.digest())).equalsIgnoreCase(activity.getPreferences(0).getString("md5", ""));
		}).onErrorReturn(e -> false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<String> getDownloadedFileUri() {
		// String.valueOf turns a null URI into the text "null" rather than throwing.
		return Observable.just(String.valueOf(downloadManager.getUriForDownloadedFile(downloadId())));
	}

	public void removeDownload() {
		// Also clears every stored preference, so downloadId falls back to -1 and status reads as
		// failed.
		downloadManager.remove(downloadId());
		activity.getPreferences(0).edit().clear().apply();
		updateInfo = null;
	}
}
