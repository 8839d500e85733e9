package com.bralevo.installer.app;

/** Told by Model when the download ends. */
public interface DownloadCompleteReceiver {

	void onDownloadFailed();

	void onDownloadSucceeded();
}
