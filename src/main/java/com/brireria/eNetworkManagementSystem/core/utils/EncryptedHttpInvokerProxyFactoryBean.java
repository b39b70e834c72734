/*
 * Builds a Spring HTTP invoker proxy whose calls pass through a request executor configured with a
 * DES key and a read timeout, both taken from the setters.
 */
package com.brireria.eNetworkManagementSystem.core.utils;

import com.brireria.sso.remoting.SecureHttpInvokerRequestExecutor;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * Proxy of an NMS service exported through the encrypted HTTP invoker: the invocations travel
 * DES-encrypted with the given key.
 */
public class EncryptedHttpInvokerProxyFactoryBean extends HttpInvokerProxyFactoryBean {

	private String encryptionKey;
	private int timeout;

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	/**
	 * The read timeout of a call in milliseconds; 0 waits without limit.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void afterPropertiesSet() {
		// The executor is built and initialized before the parent's afterPropertiesSet, so both
		// setters must have run first; a timeout that was never set stays 0.
		SecureHttpInvokerRequestExecutor executor = new SecureHttpInvokerRequestExecutor();
		executor.setDesEncryptionKey(encryptionKey);
		executor.setReadTimeout(timeout);
		executor.afterPropertiesSet();
		setHttpInvokerRequestExecutor(executor);
		super.afterPropertiesSet();
	}
}
