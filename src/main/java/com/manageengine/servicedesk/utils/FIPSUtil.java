/*
 * Reads fips.enabled from conf/install.conf on each call; an absent setting, or any value other
 * than true ignoring case, means off.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

public class FIPSUtil {

	/** FIPS mode is fips.enabled in conf/install.conf. */
	public static boolean isFIPSModeEnabled() throws Exception {
		return Boolean.parseBoolean(SDDataManager.getInstance().getInstallSetting("fips.enabled"));
	}
}
