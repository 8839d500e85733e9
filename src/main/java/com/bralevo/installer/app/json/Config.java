/*
 * Maps the installer's JSON configuration through Gson: the nested Data block carries the display
 * values the presenter applies, and the remaining fields give the package, brand, config version,
 * update URL and update config file.
 */
package com.bralevo.installer.app.json;

import com.google.gson.annotations.SerializedName;

public class Config {

	private Data data;
	/**
	 * package is a Java keyword, so the JSON key is bound to packageName; with no setter, only
	 * Gson's field reflection fills it.
	 */
	@SerializedName("package")
	private String packageName;

	private String brand;

	private String configVersion;

	private String updateURL;

	private String updateConfigFile;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getConfigVersion() {
		return this.configVersion;
	}

	public void setConfigVersion(String configVersion) {
		this.configVersion = configVersion;
	}

	public String getUpdateURL() {
		return updateURL;
	}

	public void setUpdateURL(String updateURL) {
		this.updateURL = updateURL;
	}

	public String getUpdateConfigFile() {
		return updateConfigFile;
	}

	public void setUpdateConfigFile(String updateConfigFile) {
		this.updateConfigFile = updateConfigFile;
	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	public String toString() {
		// Lists every field, with data rendered through its own toString.
		return "ClassPojo [" + ", data = " + data + ", package = " + packageName
				+ ", brand = " + brand + ", configVersion = " + configVersion
				+ ", updateURL = " + updateURL + ", updateConfigFile = "
				+ updateConfigFile + "]";
	}
}
