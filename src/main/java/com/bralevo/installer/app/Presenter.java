/*
 * Drives the installer screen flow by reacting to activity lifecycle calls and user clicks,
 * querying the injected model and telling the activity which screen or dialog to show. Download
 * state from the model's status queries, the download-complete receiver and the network receiver
 * all funnel into processDownloadingStatus, which picks validation, the start screen or the
 * progress view. The model field is filled by injection after construction, so it is used from
 * lifecycle and callback methods, not from the constructor.
 */
package com.bralevo.installer.app;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.bralevo.installer.app.utils.PermissionUtils;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Presenter {

	InstallerActivity view;
	@Inject
	Model model;

	/**
	 * Click handler passed to each error dialog in this class: it opens support, discards the
	 * current download and returns the UI to the start screen, in that order.
	 */
	DialogInterface.OnClickListener navigateToSupport = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			onSupportClicked();
			model.removeDownload();
			view.navigateToStartScreen();
		}
	};

	@Inject
	Presenter(InstallerActivity view) {
		this.view = view;
	}

	/**
	 * Checked in priority order: an installed, supported application is launched and the installer
	 * closes; missing permissions hand the model's bundle to the permissions activity; only with
	 * permissions granted does it write the config, check the download and start listening for
	 * download and network events.
	 */
	public void onCreate() {
		model.createShortcut();
		if (model.isApplicationInstalledAndVersionSupported()) {
			model.startApplication();
			view.finishInstaller();
		} else if (!PermissionUtils.arePermissionsGranted(view)) {
			view.navigateToPermissionsActivity(model.getBundle());
			view.finishInstaller();
		} else {
			model.writeConfigToExternalStorage();
			model.getDownloadingStatus()
					.subscribe(this::onInitialDownloadStatus);
			model.registerDownloadCompleteReceiver(new DownloadCompleteReceiver() {
				@Override
				public void onDownloadFailed() {
					// A failed download re-queries the status instead of acting directly, so the
					// failure branch of processDownloadingStatus decides between the start screen
					// and the offline dialog.
					retryStatusCheckAfterNetwork(null, 0);
				}

				@Override
				public void onDownloadSucceeded() {
					processDownloadingStatus(DownloadManager.STATUS_SUCCESSFUL);
				}
			});

			// Regaining connectivity re-queries the status; losing it does nothing here, since the
			// offline case is handled whenever a status is processed.
			model.registerNetworkReceiver(new NetworkReceiver() {
				@Override
				public void onConnectionAvailable() {
					retryStatusCheck(null, 0);
				}

				@Override
				public void onConnectionDown() {
				}
			});

			configUI();
		}

	}

	final void onInitialDownloadStatus(Integer status) {
		processDownloadingStatus(status);
	}

	/**
	 * Once the application is present, the config written in onCreate is removed and the installer
	 * closes.
	 */
	public void onStart() {
		if (model.isApplicationInstalledAndVersionSupported()) {
			model.deleteConfigFromExternalStorage();
			view.finishInstaller();
		}
	}

	/**
	 * Each config value is applied only when non-empty, so absent values leave the activity's own
	 * defaults in place; the config and its data must be non-null.
	 */
	private void configUI() {
		String licenseeName = model.getConfig().getData().getLicenseeName();
		String welcomeScreenText = model.getConfig().getData()
				.getWelcomeScreenText();
		String backgroundColor = model.getConfig().getData()
				.getInstallerBGColor();
		String textColor = model.getConfig().getData().getInstallerTextColor();
		String installerIconUrl = model.getConfig().getData().getInstallerIcon();
		if (!TextUtils.isEmpty(installerIconUrl)) {
			view.setIcon(installerIconUrl);
		}
		if (!TextUtils.isEmpty(licenseeName)) {
			view.setLicenseeName(licenseeName);
		}
		if (!TextUtils.isEmpty(welcomeScreenText)) {
			view.setWelcomeScreenText(welcomeScreenText);
		}
		if (!TextUtils.isEmpty(backgroundColor)) {
			view.setBackgroundColor(backgroundColor);
		}
		if (!TextUtils.isEmpty(textColor)) {
			view.setTextColor(textColor);
		}

	}

	final void processDownloadingStatus(Integer status) {
		// Any open dialog is hidden first, so a retry started from one does not leave it on
		// screen.
		view.hideDialogs();
		switch (status) {
		case DownloadManager.STATUS_SUCCESSFUL:
			model.validateUpdate().subscribe(this::onValidationResult);
			break;
		case DownloadManager.STATUS_FAILED:
			view.navigateToStartScreen();
			if (!model.isNetworkAvailable()) {
				view.navigateToEmptyScreen();
				// Offline with a failed download: the dialog's retry queries the status again and
				// comes back through this method.
				view.showNetworkIsNotAvailableDialog(this::retryStatusCheckAfterNetwork);
			}
			break;
		// Covers every status other than success and failure, for example STATUS_RUNNING or
		// STATUS_PENDING; offline it blanks the screen and offers a retry, online it streams
		// progress into the view.
		default:
			view.navigateToLoadingScreen();
			if (!model.isNetworkAvailable()) {
				view.navigateToEmptyScreen();
				view.showNetworkIsNotAvailableDialog(this::retryStatusCheck);
			} else {
				model.observeProgress().subscribe(this::onProgressUpdate);
			}
			break;
		}
	}

	final void onRetryDownloadStatus(Integer status) {
		processDownloadingStatus(status);
	}

	/**
	 * Takes the OnClickListener parameters so it can be passed to the network dialog as a method
	 * reference; the network receiver calls it with null and 0, which it ignores.
	 */
	final void retryStatusCheck(DialogInterface dialog, int which) {
		model.getDownloadingStatus().subscribe(this::onRetryDownloadStatus);
	}

	final void onValidationResult(Boolean isValid) {
		if (isValid) {
			view.navigateToInstallScreen();
		} else {
			view.navigateToEmptyScreen();
			view.showErrorDialog(navigateToSupport);
		}
	}

	final void onNetworkRetryStatus(Integer status) {
		processDownloadingStatus(status);
	}

	/**
	 * Same re-query as retryStatusCheck; used from the failed branch and from the download-failed
	 * receiver.
	 */
	final void retryStatusCheckAfterNetwork(DialogInterface dialog, int which) {
		model.getDownloadingStatus().subscribe(this::onNetworkRetryStatus);
	}

	final void onProgressUpdate(Integer progress) {
		view.setDownloadProgress(progress);
	}

	public void onDownloadClick() {
		// Update info is fetched once; when already present the APK download starts straight away,
		// and a fetch error shows the support dialog without starting a download.
		if (!model.isUpdateInfoDownloaded()) {
			view.navigateToCheckingScreen();
			model.downloadUpdateInfo().subscribe(new Subscriber<Void>() {

				@Override
				public void onCompleted() {
					view.navigateToLoadingScreen();
					downloadApk();
				}

				@Override
				public void onError(Throwable e) {
					view.showErrorDialog(navigateToSupport);
				}

				@Override
				public void onNext(Void aVoid) {

				}
			});
		} else {
			view.navigateToLoadingScreen();
			downloadApk();
		}
	}

	/**
	 * The model's downloadUpdate call runs on a new thread; an empty URL counts as failure and the
	 * error dialog is posted to the UI thread. A non-empty URL emits one item, which flatMap swaps
	 * for the model's progress stream observed on the main thread.
	 */
	public void downloadApk() {
		Observable
				.<Void>create(subscriber -> {
					String url = model.downloadUpdate();
					if (TextUtils.isEmpty(url)) {
						subscriber.onError(null);
						view.runOnUiThread(this::showDownloadErrorDialog);
					} else {
						// Download started: switch over to observing its progress
						subscriber.onNext(null);
						subscriber.onCompleted();
					}
				})
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(new Func1<Void, Observable<Integer>>() {
					@Override
					public Observable<Integer> call(Void aVoid) {
						return model.observeProgress();
					}
				})
				.subscribe(this::onDownloadProgress, this::onDownloadError);
	}

	final void showDownloadErrorDialog() {
		view.showErrorDialog(navigateToSupport);
	}

	final void onDownloadError(Throwable error) {
		view.showErrorDialog(navigateToSupport);
	}

	final void onDownloadProgress(Integer progress) {
		view.setDownloadProgress(progress);
	}

	public void onSupportClicked() {
		// The support screen is themed with the installer's background and text colors from the
		// config.
		view.navigateToSupport(model.getSupportUrl(), model.getConfig()
				.getData().getInstallerBGColor(), model.getConfig().getData()
				.getInstallerTextColor());
	}

	public void onInstallClicked() {
		// Installation goes through the model's downloaded-file URI, handed to the install
		// activity once emitted.
		model.getDownloadedFileUri().subscribe(this::onInstallUriReady);
	}

	final void onInstallUriReady(String uri) {
		view.navigateToInstallActivity(uri);
	}

	public void onDestroy() {
		model.onDestroy();
	}

	public void onResume() {
		// Same check as onCreate's first branch, so an application installed while the installer
		// was paused is launched on return.
		if (model.isApplicationInstalledAndVersionSupported()) {
			model.startApplication();
			view.finishInstaller();
		}
	}
}
