/*
 * Read-only branding values for the installer start screen. Gson fills the private fields directly
 * by matching JSON names; there are no setters.
 */
package com.bralevo.installer.app.json;

public class Data {

	private String licenseeName;

	private String welcomeScreenText;

	private String installerBGColor;

	private String installerTextColor;

	private String installerIcon;

	public String getLicenseeName() {
		return licenseeName;
	}

	public String getWelcomeScreenText() {
		return welcomeScreenText;
	}

	public String getInstallerBGColor() {
		return installerBGColor;
	}

	public String getInstallerTextColor() {
		return installerTextColor;
	}

	public String getInstallerIcon() {
		return installerIcon;
	}
}
