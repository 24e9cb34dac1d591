/*
 * Read-only value object: the constructor fills every field once and only getters expose them.
 */
package com.zenrivo.watchcontrol.item;

/**
 * What the phone reports to the update server: app version and package, device, model, IMEI and
 * locale.
 */
public class PhoneStateItem {
	private int localVersion;
	private String packageName;
	private String deviceName;
	private String modelName;
	private String imei;
	private String locale;

	/**
	 * Arguments are positional and all but the first are Strings, so swapping two of them compiles
	 * silently and sends wrong data.
	 */
	public PhoneStateItem(int localVersion, String packageName, String deviceName,
			String modelName, String imei, String locale) {
		this.localVersion = localVersion;
		this.packageName = packageName;
		this.deviceName = deviceName;
		this.modelName = modelName;
		this.imei = imei;
		this.locale = locale;
	}

	public int getLocalVersion() {
		return localVersion;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getModelName() {
		return modelName;
	}

	public String getImei() {
		return imei;
	}

	public String getLocale() {
		return locale;
	}
}
