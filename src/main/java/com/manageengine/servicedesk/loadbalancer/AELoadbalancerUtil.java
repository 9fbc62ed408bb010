/*
 * Reads conf/loadbalancer.conf afresh on every call and copies install files to the folders of the
 * secondary app servers named there; the shared instance keeps no state.
 */
package com.manageengine.servicedesk.loadbalancer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The install's load-balancer settings, conf/loadbalancer.conf: enabled, primary, and for each
 * secondary app server appserver.NAME.home, the install folder it is reached at.
 */
public class AELoadbalancerUtil {
	private static final AELoadbalancerUtil INSTANCE = new AELoadbalancerUtil();

	public static AELoadbalancerUtil getInstance() {
		return INSTANCE;
	}

	public boolean isEnabledFromFile() {
		// An absent key parses as false, but a missing file throws UncheckedIOException rather
		// than returning false.
		return Boolean.parseBoolean(settings().getProperty("enabled"));
	}

	public boolean isPrimaryFromFile() {
		return Boolean.parseBoolean(settings().getProperty("primary"));
	}

	/** Copies each file, named relative to this install, into the same place in the secondary's install. */
	public void copyFilesToAppserver(String name, String appserverId, String[] files) throws Exception {
		String home = settings().getProperty("appserver." + name + ".home");
		// Checked before any copy, so an unknown name copies nothing; appserverId appears only in
		// the message.
		if (home == null) {
			throw new Exception("No install folder set for app server " + name + " [" + appserverId + "] in conf/loadbalancer.conf");
		}
		for (String file : files) {
			// e.g. conf/database_params.conf goes from this install's conf folder to the same
			// relative path under home, creating folders and replacing an existing file.
			File target = new File(home, file);
			target.getParentFile().mkdirs();
			// A failed copy stops the loop and leaves the earlier files copied.
			Files.copy(new File(SDDataManager.getInstance().getRootDir(), file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private Properties settings() {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "loadbalancer.conf")) {
			settings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return settings;
	}
}
