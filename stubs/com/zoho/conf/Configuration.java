// Stand-in for the framework's configuration lookup, which no registry serves: a key is read as
// the system property of that name (the start sets app.home).
package com.zoho.conf;

public class Configuration {
	public static String getString(String key) {
		return System.getProperty(key);
	}
}
