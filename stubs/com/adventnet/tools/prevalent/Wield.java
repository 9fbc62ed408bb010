// Stand-in for the licence check, which no registry serves. It validates nothing: validateInvoke
// always refuses, so the tool runs as an unlicensed install does. No key, setting, file or date
// passes it.
package com.adventnet.tools.prevalent;

public class Wield {
	private static final Wield INSTANCE = new Wield();
	private String language;
	private String country;
	private String bundleName;
	private String searchPath;
	private String productName;

	public static Wield getInstance() {
		return INSTANCE;
	}

	public void setLocale(String language, String country) {
		this.language = language;
		this.country = country;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public void validateInvoke(String title, String home, boolean showDialog, String libDir, boolean exitOnFailure) throws Exception {
		throw new Exception("License could not be validated: no licence server is reachable from this stand-in (" + searchPath + ")");
	}

	public String getProductName() {
		return productName;
	}
}
