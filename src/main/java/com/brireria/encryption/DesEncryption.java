/*
 * Turns stored Base64 text back into a password. It MIME-decodes the text, runs the bytes through
 * DesEncrypter's decrypt with a fixed key, and collects the output in memory.
 */
package com.brireria.encryption;

import com.brireria.sso.crypto.DesEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Decrypts the passwords the NMS stores encrypted: DES with the users' key, Base64-encoded, as
 * the updater's password cipher task writes them.
 */
public class DesEncryption {

	/** The key the updater's CipherCustomPasswordsTask encrypts passwords with. */
	private static final String USER_DES_KEY = "CHANGEME";

	public static String decryptPassword(String encryptedPassword) {
		// Null passes through as null, so an unset password stays unset.
		if (encryptedPassword == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new DesEncrypter(USER_DES_KEY).decrypt(
					new ByteArrayInputStream(Base64.getMimeDecoder().decode(encryptedPassword)), out);
			// toString decodes the bytes with the platform's default charset.
			return out.toString();
		} catch (Exception e) {
			// Any decode or decrypt failure, such as malformed Base64, comes out as one unchecked
			// exception that carries the cause.
			throw new IllegalArgumentException("Cannot decrypt the password.", e);
		}
	}
}
