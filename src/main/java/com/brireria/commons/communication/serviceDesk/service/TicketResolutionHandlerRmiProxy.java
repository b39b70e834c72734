/*
 * A serializable handler that holds only an RMI URL. When it is called, it builds a Spring RMI
 * proxy for TicketResolutionHandler at that URL and forwards the call.
 */
package com.brireria.commons.communication.serviceDesk.service;

import java.io.Serializable;

import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * A ticket resolution handler that travels to the console and calls the real one back over RMI,
 * at rmi://address:port/serviceId. Equal when it calls the same service.
 */
public class TicketResolutionHandlerRmiProxy implements TicketResolutionHandler, Serializable {

	private static final long serialVersionUID = 1L;

	private final String url;

	public TicketResolutionHandlerRmiProxy(String address, String port, String serviceId) {
		url = "rmi://" + address + ":" + port + "/" + serviceId;
	}

	public void handleTicketResolved(Long ticketId, Object data) {
		// A new proxy is built on every call, so only the URL is serialized and each callback
		// looks the service up again.
		RmiProxyFactoryBean factory = new RmiProxyFactoryBean();
		factory.setServiceUrl(url);
		factory.setServiceInterface(TicketResolutionHandler.class);
		factory.afterPropertiesSet();
		((TicketResolutionHandler) factory.getObject()).handleTicketResolved(ticketId, data);
	}

	@Override
	public boolean equals(Object other) {
		// Equality and hash use only the URL, so two proxies for the same service count as one map
		// key.
		return other instanceof TicketResolutionHandlerRmiProxy && url.equals(((TicketResolutionHandlerRmiProxy) other).url);
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}
}
