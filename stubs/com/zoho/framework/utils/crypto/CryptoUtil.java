// Stand-in for the framework's crypto entry point, which no registry serves: it hands encrypt and
// decrypt to the implementation set last.
package com.zoho.framework.utils.crypto;

public class CryptoUtil {
	private static EnDecryptAES256Impl instance = new EnDecryptAES256Impl();

	public static void setEnDecryptInstance(EnDecryptAES256Impl enDecrypt) {
		instance = enDecrypt;
	}

	public static String encrypt(String text) throws Exception {
		return instance.encrypt(text);
	}

	public static String decrypt(String text) throws Exception {
		return instance.decrypt(text);
	}
}
