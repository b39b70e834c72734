/*
 * JAX-WS Service subclass that loads the WSDL from a URL given by the caller and hands out typed
 * TicketResource proxies. The service QName and the port QName share one namespace constant. Both
 * must match the names declared in the WSDL, or creating the service or getting the port fails.
 */
package com.brireria.www.schema.troubleticket;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * The trouble-ticket system's web service, described by the WSDL at the URL it is created with.
 */
@WebServiceClient(name = "TicketResourceService", targetNamespace = "http://www.brireria.com/schema/troubleticket")
public class TicketResourceService extends Service {

	private static final String NAMESPACE = "http://www.brireria.com/schema/troubleticket";

	/**
	 * @throws WebServiceException When the URL is malformed (its message names the
	 *             MalformedURLException) or the WSDL cannot be read.
	 */
	public TicketResourceService(String wsdlUrl) {
		// The string is turned into a URL by a static helper, because no statement may run before
		// the super call.
		super(toUrl(wsdlUrl), new QName(NAMESPACE, "TicketResourceService"));
	}

	private static URL toUrl(String wsdlUrl) {
		try {
			return new URL(wsdlUrl);
		} catch (MalformedURLException e) {
			// Rethrown unchecked, so the constructor needs no throws clause.
			throw new WebServiceException(e);
		}
	}

	@WebEndpoint(name = "TicketResourceSoap11")
	public TicketResource getTicketResourceSoap11() {
		// Every call builds a new proxy for the SOAP 1.1 port; its endpoint address is taken from
		// the WSDL.
		return getPort(new QName(NAMESPACE, "TicketResourceSoap11"), TicketResource.class);
	}
}
