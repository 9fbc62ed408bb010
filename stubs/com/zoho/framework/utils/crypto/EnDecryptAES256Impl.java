// Stand-in for the framework's AES-256 implementation, which no registry serves: AES-256-GCM
// under a key derived here, the output being Base64 of the IV followed by the cipher text. Null
// and "" come back as given; text this class did not encrypt fails to decrypt.
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl {
	private static final int IV_LENGTH = 12;
	private static SecretKeySpec key;

	public String encrypt(String text) throws Exception {
		if (text == null || text.isEmpty()) {
			return text;
		}
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public String decrypt(String text) throws Exception {
		if (text == null || text.isEmpty()) {
			return text;
		}
		byte[] in = Base64.getDecoder().decode(text);
		if (in.length <= IV_LENGTH) {
			throw new IllegalArgumentException("Not an encrypted value");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static synchronized SecretKeySpec key() throws Exception {
		if (key == null) {
			PBEKeySpec spec = new PBEKeySpec("changedbserver-standin".toCharArray(), "conf".getBytes(StandardCharsets.UTF_8), 10000, 256);
			key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
		}
		return key;
	}
}
