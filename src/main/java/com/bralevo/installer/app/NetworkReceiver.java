/*
 * Callback pair for when a network connection becomes available or goes down.
 */
package com.bralevo.installer.app;

public interface NetworkReceiver {

	void onConnectionAvailable();

	void onConnectionDown();
}
