package com.bralevo.installer.app;

/** Told by Model when connectivity changes. */
public interface NetworkReceiver {

	void onConnectionAvailable();

	void onConnectionDown();
}
