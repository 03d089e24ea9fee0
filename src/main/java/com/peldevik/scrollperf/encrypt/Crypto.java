package com.peldevik.scrollperf.encrypt;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding. The key and the IV both come from the passkey's SHA-256
 * digest, so a Crypto made with the same passkey decrypts what another one encrypted.
 */
public class Crypto {
	public Cipher ecipher;
	public Cipher dcipher;

	public Crypto(String passkey) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(passkey.getBytes());
		SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
		IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
		ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		ecipher.init(Cipher.ENCRYPT_MODE, key, iv);
		dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		dcipher.init(Cipher.DECRYPT_MODE, key, iv);
	}
}
