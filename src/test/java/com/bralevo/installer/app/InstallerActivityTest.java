/*
 * Robolectric tests that drive the real activity and Model against shadowed system services. One
 * test checks the start screen against the config.json branding. The other walks a full update: a
 * failed metadata fetch, a local metadata file, download progress, a restart that resumes the
 * download, installation, a hash mismatch and the support fallback. Background work runs on real
 * threads, so await polls a condition while idling the main looper.
 */
package com.bralevo.installer.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {

	Application app = RuntimeEnvironment.getApplication();

	ActivityController<InstallerActivity> launch() {
		// The permission is granted before the activity is built, because setup runs create, start
		// and resume in one call.
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		return Robolectric.buildActivity(InstallerActivity.class).setup();
	}

	void await(BooleanSupplier condition) throws Exception {
		// Up to 99 rounds. The sleep gives io-thread work real time to finish, and idleFor
		// advances the main looper so observeOn deliveries and the one-second polling timer fire.
		for (int i = 0; i < 99 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void start() {
		var activity = launch().get();
		var data = activity.presenter.model.getConfig().getData();
		String shown = String.format("%s | %s | background #%06x, text #%06x", activity.licenseeName.getText(), activity.welcomeScreenText.getText(),
				((ColorDrawable) activity.layout.getBackground()).getColor() & 0xffffff, activity.licenseeName.getCurrentTextColor() & 0xffffff);
		System.out.println("Start screen: " + shown);
		assertEquals(String.format("%s | %s | background %s, text %s", data.getLicenseeName(), data.getWelcomeScreenText(),
				data.getInstallerBGColor(), data.getInstallerTextColor()).toLowerCase(), shown.toLowerCase());
		assertTrue(activity.download.isShown());
	}

	@Test
	public void downloadResumeInstallValidateSupportAndTeardown() throws Exception {
		ActivityController<InstallerActivity> first = launch();
		var activity = first.get();
		activity.download.performClick();
		// The first click uses the bundled update URL and is expected to end in a dialog. That
		// dialog is kept so a later new dialog can be told apart.
		await(() -> ShadowDialog.getLatestDialog() != null);
		var noUpdateInfo = ShadowDialog.getLatestDialog();

		Files.writeString(app.getCacheDir().toPath().resolve("update.json"), "{'url':'http://localhost/a','md5':'44b7d352026ef7177875a6cb619d638f'}");
		// Pointing the update base at the cache directory as a file URL lets the metadata fetch
		// read the file written above.
		activity.presenter.model.getConfig().setUpdateURL(app.getCacheDir().toURI() + "");
		activity.download.performClick();
		assertTrue(activity.checking.isShown());
		var downloads = shadowOf(app.getSystemService(DownloadManager.class));
		// The progress screen plus exactly one enqueued request shows that the metadata was read
		// and downloadUpdate ran.
		await(() -> activity.progress.isShown() && downloads.getRequestCount() == 1);
		var request = downloads.getRequest(0);
		shadowOf(request).setTotalSize(4);
		shadowOf(request).setBytesSoFar(1);
		// 1 of 4 bytes traced through observeProgress: 100 * 1 / 4 = 25.
		await(() -> activity.progress.getProgress() == 25);
		first.destroy();
		// Destroying the activity must unregister every download-complete receiver.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

		var resumed = launch().get();
		// A fresh activity finds the stored download id and goes straight to the progress screen.
		assertTrue(resumed.progress.isShown());
		var apk = Path.of(shadowOf(request).getDestination().getPath());
		Files.writeString(apk, "apk");
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The broadcast carries no download id; the Model reads the status of its stored id, which
		// is now successful.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		await(() -> resumed.install.isShown());
		resumed.install.performClick();
		var install = shadowOf(resumed).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent uses the download manager's content URI for id 0, not a file path.
		assertEquals("content://downloads/all_downloads/0", install.getDataString());

		// Changing the file contents makes the MD5 check fail on the next launch.
		Files.writeString(apk, "not the apk");
		var invalid = launch().get();
		await(() -> ShadowDialog.getLatestDialog() != noUpdateInfo);
		// After failed validation, neither action button is visible, only the error dialog.
		assertFalse(invalid.download.isShown() || invalid.install.isShown());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> invalid.download.isShown());
		// Pressing Support returns to the start screen, opens the support URL and removes the
		// download, leaving no requests.
		assertEquals("http://localhost:8080/support.html", shadowOf(invalid).getNextStartedActivity().getDataString());
		assertEquals(0, downloads.getRequestCount());
	}
}
