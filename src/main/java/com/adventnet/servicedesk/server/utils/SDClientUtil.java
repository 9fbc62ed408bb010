/*
 * Probes whether the install's server is up: a TCP connect to localhost on web.port, waiting at
 * most 2000 ms; refusal, timeout or any other IOException means not running.
 */
package com.adventnet.servicedesk.server.utils;

import java.net.InetSocketAddress;
import java.net.Socket;

public class SDClientUtil {

	/** True when the install's web port (web.port in conf/install.conf) accepts a connection on localhost. */
	public boolean isServerAlreadyRunning() throws Exception {
		int port = Integer.parseInt(SDDataManager.getInstance().getInstallSetting("web.port").trim());
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("localhost", port), 2000);
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}
}
