package com.brireria.eNmsWorkers.core.remote;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.SerializerFactory;
import com.brireria.eNetworkManagementSystem.core.utils.EncryptedHttpInvokerProxyFactoryBean;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.remoting.caucho.HessianProxyFactoryBean;

/**
 * Connects with remote eNms application available via webservice interface.
 * One instance can spawn multiple services.
 * <br><br>
 * Main class for making connection with remote eNms services.
 * Once configured, one can spawn as many proxy beans as possible, via
 * multi-purpose remote services.
 * 
 */
public class RemoteBeanFactory {

	/**
	 * Base address. Service paths start with "/" and are appended directly, so it should have no
	 * trailing slash.
	 */
	private String server;
	private String encryptionKey;

	/** Initializes RemoteBeanFactory with server address. 
	 */
	public RemoteBeanFactory(final String server) {
		this.server = server;
		// No key, so getEncryptedBean always throws on this instance.
		this.encryptionKey = null;
	}
	
	/**
	 * Initializes RemoteBeanFactory with server address and encryption key.
	 */
	public RemoteBeanFactory(final String server, final String encryptionKey) {
		this.server = server;
		this.encryptionKey = encryptionKey;
	}
	
	/**
	 * Creates a&nbsp;proxy bean of HessianProxyFactoryBean.
	 * 
	 * @param <T>
	 *            Result type.
	 * 
	 * @param path
	 *            Path of service.
	 * @param iface
	 *            Class definition of service.
	 * 
	 * @return Proxy of HessianProxyFactoryBean
	 */
	public <T> T getBean(final String path, final Class<T> iface) {
		// Overload is off, and the factory's own serializer and timeout defaults are kept.
		return getBean(path, iface, false);
	}
	
	/**
	 * Creates a&nbsp;proxy bean of HessianProxyFactoryBean.
	 * 
	 * @param <T>
	 *            Result type.
	 * 
	 * @param path
	 *            Path of service.
	 * @param iface
	 *            Class definition of service.
	 * @param useOverload
	 *            Turn on/off Hessian overload.
	 * 
	 * @return Proxy of HessianProxyFactoryBean
	 */
	public <T> T getBean(final String path, final Class<T> iface,
						final Boolean useOverload) {
		return getBean(path, iface, useOverload, null, null);
	}
	
	/**
	 * Creates a&nbsp;proxy bean of HessianProxyFactoryBean.
	 * 
	 * @param <T>
	 *            Result type.
	 * 
	 * @param path
	 *            Path of service.
	 * @param iface
	 *            Class definition of service.
	 * @param useOverload
	 *            Turn on/off Hessian overload.
	 * @param timeout
	 *            Read timeout
	 * @param serializerFactory
	 *            Custom serializer factory
	 * 
	 * @return Proxy of HessianProxyFactoryBean
	 */
	public <T> T getBean(final String path, final Class<T> iface,
			final Boolean useOverload, final Long timeout, final AbstractSerializerFactory serializerFactory) {
		final HessianProxyFactoryBean factory = new HessianProxyFactoryBean();

		// useOverload must not be null, since it is unboxed here.
		if (useOverload) {
			factory.setOverloadEnabled(true);
		}

		factory.setServiceUrl(server + path);
		factory.setServiceInterface(iface);
		factory.afterPropertiesSet();

		if (serializerFactory != null) {
			// The custom factory is added to a fresh Hessian SerializerFactory, so the standard
			// serializers stay available alongside it.
			final SerializerFactory hessianSerializerFactory = new SerializerFactory();
			hessianSerializerFactory.addFactory(serializerFactory);
			
			factory.setSerializerFactory(hessianSerializerFactory);
		}

		// A null timeout keeps the factory's default.
		if (timeout != null) {
			factory.setReadTimeout(timeout);
		}

		return iface.cast(factory.getObject());
	}

	
	/**
	 * Creates a&nbsp;proxy bean of EncryptedHttpInvokerProxyFactoryBean.
	 * 
	 * @param <T>
	 *            Result type.
	 * 
	 * @param path
	 *            Path of service.
	 * @param iface
	 *            Class definition of service.
	 * @param timeout
	 *            Proxy timeout.
	 * 
	 * @return Proxy of EncryptedHttpInvokerProxyFactoryBean
	 */
	public <T> T getEncryptedBean(final String path, final Class<T> iface,
			final int timeout) {
		// Fails before any proxy is built, instead of on the first remote call.
		if (encryptionKey == null) {
			throw new BeanInitializationException(
					"Encryption key can't be null.");
		}

		final EncryptedHttpInvokerProxyFactoryBean factory = new EncryptedHttpInvokerProxyFactoryBean();
		factory.setEncryptionKey(encryptionKey);
		factory.setServiceUrl(server + path);
		factory.setServiceInterface(iface);
		// The value is passed as given, with no unit conversion here.
		factory.setTimeout(timeout);
		factory.afterPropertiesSet();

		return iface.cast(factory.getObject());
	}
	
}
