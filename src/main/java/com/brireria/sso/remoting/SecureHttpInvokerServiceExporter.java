/*
 * Server-side counterpart of the client executor: it DES-decrypts incoming invocation bodies and
 * encrypts the results under the desEncryptionKey property, around the streams Spring's exporter
 * reads and writes. The client's key must match in its first eight characters, since DesEncrypter
 * uses only those together with a fixed IV. afterPropertiesSet lets the parent finish its setup
 * and then checks that the key yields working ciphers. Each request afterwards gets new ciphers
 * through streamEncrypter.
 */
package com.brireria.sso.remoting;

import com.brireria.sso.crypto.DesEncrypter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;

/**
 * Server-side secure remoting invoker.
 * Automatically encrypts/decrypt remote invocations.
 * To use this invoker wrap your service in the invoker bean and export using servlet
 * <p><code>
 *  &lt;bean id="httpInvoker" class="com.brireria.sso.remoting.SecureHttpInvokerServiceExporter"&gt;
 * 		&lt;property name="service" ref="serverService" /&gt;
 * 		&lt;property name="serviceInterface" value="com.brireria.sso.sample.service.ServerService" /&gt;
 * 		&lt;property name="desEncryptionKey" value="YOUR_ENCRYPTION_KEY" /&gt;
 * &lt;/bean&gt;
 * 
 * &lt;bean name="/hessianService/foo" class="com.brireria.sso.remoting.SecureHttpInvokerServiceExporter"&gt;
 * 		&lt;property name="service" ref="serverService" /&gt;
 * 		&lt;property name="serviceInterface" value="com.brireria.sso.sample.service.ServerService" /&gt;
 * 		&lt;property name="desEncryptionKey" value="YOUR_ENCRYPTION_KEY" /&gt;
 * &lt;/bean&gt;
 * </code>
 * </p>
 *
 */
public class SecureHttpInvokerServiceExporter extends HttpInvokerServiceExporter {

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
	protected InputStream decorateInputStream(HttpServletRequest request, InputStream is) throws IOException {
		// Request body from the client, which encrypted it under the same key with its own output
		// cipher.
		return new CipherInputStream(is, streamEncrypter().getDcipher());
	}
	
	@Override
	protected OutputStream decorateOutputStream(HttpServletRequest request, HttpServletResponse response, OutputStream os) throws IOException {
		// Response stream back to the client; it must be closed so the last padded block is
		// written, or the client misses the final block.
		return new CipherOutputStream(os, streamEncrypter().getEcipher());
	}

	@Override
	public void afterPropertiesSet() {
		// The parent's own setup runs first, before any cipher is built.
		super.afterPropertiesSet();
		try {
			// Fails startup with a RuntimeException if the key cannot produce DES ciphers; a null
			// key instead throws NullPointerException from key.length(), which is not wrapped.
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
			// Lets a cipher setup failure surface as an IOException through the decorate methods,
			// which may throw only that type.
			throw new IOException(e);
		}
	}
}
