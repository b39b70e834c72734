/*
 * Registers each remote service under its interface as a JDK dynamic proxy. The proxy's handler
 * forwards every call to the real service. While keep-trying mode is on, a call failing with a
 * RemoteAccessException is repeated after a fixed pause. The mode flag is shared by all proxies
 * and read at each failure, so switching it also affects calls already retrying.
 */
package com.brireria.eNetworkManagementSystem.core.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.remoting.RemoteAccessException;

/**
 * Keeps the service proxies in a map. Each service is handed out wrapped, so that in keep-trying
 * mode a call the NMS cannot be reached for is repeated every few seconds until it gets through.
 */
public class RemoteServiceManagerImpl implements RemoteServiceManager {

	private static final Logger logger = Logger.getLogger(RemoteServiceManagerImpl.class);
	private static final long RETRY_DELAY_SECONDS = 5;

	private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
	/**
	 * Volatile because setKeepTryingMode and the proxy calls may run on different threads.
	 */
	private volatile boolean keepTrying;

	@Override
	public <T> T get(Class<T> serviceInterface) {
		// Answers null when nothing was put for this interface; otherwise the proxy, never the raw
		// service.
		return serviceInterface.cast(services.get(serviceInterface));
	}

	@Override
	public <T> void put(final Class<T> serviceInterface, final T service) {
		services.put(serviceInterface, Proxy.newProxyInstance(serviceInterface.getClassLoader(),
				new Class<?>[] { serviceInterface }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						while (true) {
							try {
								return method.invoke(service, args);
							} catch (InvocationTargetException e) {
								// The reflective wrapper is removed, so callers see the service's
								// own exception; only a RemoteAccessException as the direct cause
								// is retried.
								if (!(keepTrying && e.getCause() instanceof RemoteAccessException)) {
									throw e.getCause();
								}
								logger.warn(String.format("%s.%s could not reach the NMS, retrying: %s",
										serviceInterface.getSimpleName(), method.getName(), e.getCause().getMessage()));
								// There is no attempt limit: the calling thread stays in this loop
								// until a call succeeds or the mode is switched off.
								TimeUnit.SECONDS.sleep(RETRY_DELAY_SECONDS);
							}
						}
					}
				}));
	}

	@Override
	public void setKeepTryingMode(boolean keepTrying) {
		this.keepTrying = keepTrying;
	}
}
