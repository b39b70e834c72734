/*
 * Builds a pair of DES/CBC/PKCS5Padding ciphers from one key, one for encryption and one for
 * decryption, both set up with the same fixed eight-byte IV. Because of that, any instance built
 * from the same key can read what another wrote. The constructors only turn the key into a
 * SecretKey and pass it to init. encrypt and decrypt then copy a stream through a cipher stream
 * using buf, and the getters hand the ready ciphers to callers that wrap streams themselves.
 */
package com.brireria.sso.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encrypts and decrypts streams with DES in CBC mode
 * 
 * Uses a fixed initialization vector
 *
 */
public class DesEncrypter {
	protected Logger logger = Logger.getLogger(getClass());
	private Cipher ecipher;
	private Cipher dcipher;

	
	/**
	 * Constructor
	 * 
	 * @param key Key
	 * @throws GeneralSecurityException 
	 */
	public DesEncrypter(String key) throws GeneralSecurityException {
		// Create DES encrypter based on predefined key
		byte[] bytes = new byte[8];
		// Only the first eight characters count, each cast to its low byte: for "secretkey9" the
		// key bytes are those of "secretke". A shorter key leaves the remaining bytes zero.
		for (int i = 0; i < key.length() && i < bytes.length; i++) {
			bytes[i] = (byte) key.charAt(i);
		}
		
		SecretKey secretKey = new SecretKeySpec(bytes, "DES");
		init(secretKey);
	}

	/**
	 * Constructor
	 * 
	 * @param key generated key
	 * @throws GeneralSecurityException 
	 */
	public DesEncrypter(SecretKey key) throws GeneralSecurityException {
		init(key);
	}
	
	/**
	 * Both ciphers take the same key and IV, as CBC decryption only recovers data encrypted under
	 * that same pair. The four listed failures are logged with their stack trace and rethrown
	 * unchanged; any other GeneralSecurityException passes through unlogged.
	 */
	private void init(SecretKey key) throws GeneralSecurityException {
		// fixed initialization vector
		byte[] iv = new byte[] { (byte) 0x8E, 0x12, 0x39, (byte) 0x9C, 0x07,
				0x72, 0x6F, 0x5A };
		IvParameterSpec paramSpec = new IvParameterSpec(iv);

		try {
			ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			
			// CBC requires an initialization vector
			getEcipher().init(Cipher.ENCRYPT_MODE, key, paramSpec);
			getDcipher().init(Cipher.DECRYPT_MODE, key, paramSpec);
		} catch (NoSuchAlgorithmException e) {
			logger.error(e,e);
			throw e;
		} catch (NoSuchPaddingException e) {
			logger.error(e,e);						
			throw e;
		} catch (InvalidKeyException e) {
			logger.error(e,e);
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			logger.error(e,e);
			throw e;
		}
	}

	/**
	 * Copy buffer used by both encrypt and decrypt, so each read moves at most 1024 bytes.
	 */
	byte[] buf = new byte[1024];

	/**
	 * Encrypts the given inputStream
	 * 
	 * @param in Stream to be encrypted
	 * @param out Stream to write encrypted data to
	 * @throws IOException
	 */
	public void encrypt(InputStream in, OutputStream out) throws IOException {
		try {
			// Bytes written to out will be encrypted
			out = new CipherOutputStream(out, getEcipher());

			// Read in the cleartext bytes and write to out to encrypt
			int numRead = 0;
			// read returns -1 only at end of stream; a zero-byte read writes nothing and the loop
			// continues.
			while ((numRead = in.read(buf)) >= 0) {								
				out.write(buf, 0, numRead);			
			}
			// Closing runs the cipher's final step, which pads and writes the last block and also
			// closes the caller's stream. With PKCS5 padding, 20 input bytes become 24, and 16
			// become 24 as well, because a whole padding block is added.
			out.close();
		} catch (IOException e) {
			logger.error(e,e);
			throw e;
		}
	}

	/**
	 * Decrypts the given inputStream
	 * 
	 * @param in Stream to be decrypted
	 * @param out Stream to write decrypted data to
	 * @throws IOException
	 */
	public void decrypt(InputStream in, OutputStream out) throws IOException {
		try {
			// Bytes read from in will be decrypted
			in = new CipherInputStream(in, getDcipher());

			// Read in the decrypted bytes and write the cleartext to out
			int numRead = 0;
			while ((numRead = in.read(buf)) >= 0) {
				out.write(buf, 0, numRead);
			}
			// Only out is closed here; the caller still owns the original input stream.
			out.close();
		} catch (IOException e) {
			logger.error(e,e);
			throw e;
		}
	}

	//---------------------------------------------
	//---------------------------------------------
	//-------------   Getters ---------------------
	//---------------------------------------------
	//---------------------------------------------
	public Cipher getEcipher() {
		return ecipher;
	}

	public Cipher getDcipher() {
		return dcipher;
	}
}
