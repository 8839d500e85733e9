/*
 * Builds a single vertical screen in code and exposes it as a passive view driven by a Presenter.
 * onCreate adds every widget once, wires both buttons to presenter callbacks, shows the start
 * screen, then creates the Presenter and its Model. From then on the navigateTo methods swap which
 * children are visible, while the setters fill in branding, progress and dialogs.
 */
package com.bralevo.installer.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class InstallerActivity extends Activity {

	Presenter presenter;
	LinearLayout layout;
	ImageView icon;
	TextView licenseeName, welcomeScreenText;
	Button download, install;
	ProgressBar checking, progress;
	/**
	 * Holds only the latest alert shown; hideDialogs dismisses this one.
	 */
	AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		icon = add(new ImageView(this));
		licenseeName = add(new TextView(this));
		welcomeScreenText = add(new TextView(this));
		download = add(new Button(this));
		download.setText("Download");
		// The lambda reads presenter at click time, so it works even though presenter is assigned
		// further down in onCreate.
		download.setOnClickListener(v -> presenter.onDownloadClick());
		checking = add(new ProgressBar(this));
		progress = add(new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal));
		install = add(new Button(this));
		install.setText("Install");
		install.setOnClickListener(v -> presenter.onInstallClicked());
		setContentView(layout);
		// This is only the default screen: presenter.onCreate runs afterwards, and any screen it
		// picks replaces this one.
		navigateToStartScreen();
		presenter = new Presenter(this);
		// The model is attached before presenter.onCreate, the first presenter call made here.
		presenter.model = new Model(this);
		presenter.onCreate();
	}

	/**
	 * Appends to layout in call order, which fixes the on-screen order. It returns the same view
	 * with its own type, so a field can be assigned in one step.
	 */
	private <T extends View> T add(T view) {
		layout.addView(view);
		return view;
	}

	@Override
	protected void onDestroy() {
		// The presenter is told first, while the activity is still alive.
		presenter.onDestroy();
		super.onDestroy();
	}

	/**
	 * Hides every child of layout, then makes only the given views visible; with no arguments the
	 * screen is left blank, as navigateToEmptyScreen uses.
	 */
	private void show(View... views) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			layout.getChildAt(i).setVisibility(View.GONE);
		}
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void navigateToStartScreen() {
		show(icon, licenseeName, welcomeScreenText, download);
	}

	public void navigateToEmptyScreen() {
		show();
	}

	public void navigateToCheckingScreen() {
		show(checking);
	}

	public void navigateToLoadingScreen() {
		show(progress);
	}

	public void navigateToInstallScreen() {
		show(install);
	}

	public void setIcon(String url) {
		Picasso.with(this).load(url).into(icon);
	}

	public void setLicenseeName(String name) {
		licenseeName.setText(name);
	}

	public void setWelcomeScreenText(String text) {
		welcomeScreenText.setText(text);
	}

	public void setBackgroundColor(String color) {
		// Color.parseColor accepts forms like #RRGGBB and throws IllegalArgumentException on
		// anything it cannot parse.
		layout.setBackgroundColor(Color.parseColor(color));
	}

	public void setTextColor(String color) {
		// The text color applies to both text views; the buttons keep their default.
		licenseeName.setTextColor(Color.parseColor(color));
		welcomeScreenText.setTextColor(Color.parseColor(color));
	}

	public void setDownloadProgress(Integer percent) {
		progress.setProgress(percent);
	}

	private void alert(String message, String button, DialogInterface.OnClickListener listener) {
		// The dialog cannot be cancelled, so it closes only through its single button, and that
		// button's listener decides what happens next.
		dialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton(button, listener).show();
	}

	public void showErrorDialog(DialogInterface.OnClickListener listener) {
		alert("Update failed", "Support", listener);
	}

	public void showNetworkIsNotAvailableDialog(DialogInterface.OnClickListener listener) {
		alert("Network not available", "Retry", listener);
	}

	public void hideDialogs() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void navigateToSupport(String url, String backgroundColor, String textColor) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void navigateToInstallActivity(String uri) {
		// The package-archive MIME type routes the file to the system installer, and the read
		// grant lets the installer open the content URI.
		startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
	}

	public void navigateToPermissionsActivity(Bundle extras) {
	}

	public void finishInstaller() {
		finish();
	}
}
