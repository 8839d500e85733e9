/*
 * Callback pair that reports whether a download ended successfully or not.
 */
package com.bralevo.installer.app;

public interface DownloadCompleteReceiver {

	void onDownloadFailed();

	void onDownloadSucceeded();
}
