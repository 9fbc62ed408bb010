/*
 * Finds the install through the server.home system property and reads single settings from
 * conf/install.conf; the one shared instance keeps no state.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * The install's own data: its folder (the server.home system property) and the settings in
 * conf/install.conf.
 */
public class SDDataManager {
	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	/** A standalone tool reads the same install files as the server, so nothing changes here. */
	public static void setStandAlone(Boolean isStandAlone) {
	}

	/** The install folder, ending in the separator. */
	public String getRootDir() {
		String home = System.getProperty("server.home");
		// server.home must be set, else endsWith throws NullPointerException; e.g. /opt/sd becomes
		// /opt/sd/ on Unix.
		return home.endsWith(File.separator) ? home : home + File.separator;
	}

	public String getProductName() throws Exception {
		return getInstallSetting("product.name");
	}

	public String getBuildNumber() throws Exception {
		return getInstallSetting("build.number");
	}

	/** A setting of conf/install.conf, or null when it is not there. */
	public String getInstallSetting(String key) throws Exception {
		// Loaded afresh on every call, so edits show at once; a missing file throws instead of
		// giving null.
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(getRootDir() + "conf" + File.separator + "install.conf")) {
			settings.load(in);
		}
		return settings.getProperty(key);
	}
}
