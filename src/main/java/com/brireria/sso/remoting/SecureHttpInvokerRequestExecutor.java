/*
 * Client-side executor for Spring's HTTP invoker that DES-encrypts each outgoing invocation body
 * and decrypts each reply, keyed by the desEncryptionKey property. Spring calls afterPropertiesSet
 * once the key is set. For every call it then wraps the request body with decorateOutputStream and
 * the response with decorateInputStream, and each wrapper gets fresh ciphers from streamEncrypter.
 */
package com.brireria.sso.remoting;

import com.brireria.sso.crypto.DesEncrypter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * Client-side secure remoting http invoker.
 * Automatically encrypts/decrypt remote invocations.
 * To use the invoker apply service url to the proxy bean like:
 * <p>
 * service.url=https://server.example/hessianService/foo
 * </p>
 *
 */
public class SecureHttpInvokerRequestExecutor extends SimpleHttpInvokerRequestExecutor implements InitializingBean {	
	
	private String desEncryptionKey;
	private DesEncrypter desEncrypter;
	
	//---------------------------------------------
	//---------------------------------------------
	//-------------   Getters/Setters -------------
	//---------------------------------------------
	//---------------------------------------------
	
    public void setDesEncryptionKey(String desEncryptionKey) {
		this.desEncryptionKey = desEncryptionKey;
	}

	//---------------------------------------------
	//---------------------------------------------
	//-------------   Overridden methods ----------
	//---------------------------------------------
	//---------------------------------------------
	
    @Override
	protected InputStream decorateInputStream(InputStream is) throws IOException {
    	// Decrypts the server's reply; the server must encrypt with the same key string, since the
    	// IV is fixed inside DesEncrypter.
    	return new CipherInputStream(is, streamEncrypter().getDcipher());
    }
	
	@Override
	protected OutputStream decorateOutputStream(OutputStream os) throws IOException {
		// The returned stream must be closed for the final padded block to reach the server.
		return new CipherOutputStream(os, streamEncrypter().getEcipher());
	}

	public void afterPropertiesSet() {
		try {
			// Building an encrypter here makes a key that cannot produce DES ciphers fail at
			// startup as a RuntimeException, not on the first call.
			desEncrypter = new DesEncrypter(desEncryptionKey);
		} catch (GeneralSecurityException e) {
			logger.error(e);
			throw new RuntimeException(e);
		}		
	}

	// a cipher keeps its state from one stream to the next: each stream gets its own
	private DesEncrypter streamEncrypter() throws IOException {
		try {
			return new DesEncrypter(desEncryptionKey);
		} catch (GeneralSecurityException e) {
			// Wrapped so the decorate methods can keep their IOException-only signatures.
			throw new IOException(e);
		}
	}
}
