/*
 * Starts one embedded Jetty server for the whole class, with a single servlet that hands every
 * request to a SecureHttpInvokerServiceExporter wrapping an in-memory EchoService. Each test
 * builds Spring HTTP invoker proxies whose request executor is a SecureHttpInvokerRequestExecutor,
 * through proxy(key). The static server and url set in startServer are shared by all tests and
 * stay up until stopServer. The only thing that differs between an answered call and a refused one
 * is the key the proxy's executor is given.
 */
package com.brireria.sso.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * A call made through the encrypted request executor reaches a service exported by the
 * encrypted service exporter only when both sides share the key.
 */
public class SecureHttpInvokerTest {

	public interface EchoService {
		String echo(String text);
	}

	private static Server server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		final SecureHttpInvokerServiceExporter exporter = new SecureHttpInvokerServiceExporter();
		exporter.setServiceInterface(EchoService.class);
		exporter.setService(new EchoService() {
			public String echo(String text) {
				return "echo: " + text;
			}
		});
		exporter.setDesEncryptionKey("serverKey");
		// Outside a Spring container nothing calls afterPropertiesSet, so it is called here, after
		// all the setters.
		exporter.afterPropertiesSet();

		// Port 0 lets the operating system pick a free port, and the chosen one is read back from
		// getURI once the server has started.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				// Every request to this path, whatever its HTTP method, goes to the exporter.
				exporter.handleRequest(request, response);
			}
		}), "/remoting/encrypted/echo");
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + server.getURI().getPort() + "/remoting/encrypted/echo";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Builds a new executor and proxy on every call, so a proxy with a wrong key never shares
	 * state with one that has the right key. Both afterPropertiesSet calls are needed because no
	 * container runs them.
	 */
	private EchoService proxy(String key) {
		SecureHttpInvokerRequestExecutor executor = new SecureHttpInvokerRequestExecutor();
		executor.setDesEncryptionKey(key);
		executor.afterPropertiesSet();
		HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		factory.setServiceUrl(url);
		factory.setServiceInterface(EchoService.class);
		factory.setHttpInvokerRequestExecutor(executor);
		factory.afterPropertiesSet();
		return (EchoService) factory.getObject();
	}

	@Test
	public void callWithTheSameKeyGetsTheAnswer() {
		EchoService service = proxy("serverKey");
		assertEquals("echo: first", service.echo("first"));
		// A second call on the same proxy shows that one executor serves more than one request.
		assertEquals("echo: second", service.echo("second"));
	}

	@Test
	public void callWithAnotherKeyDoesNotGetThroughNorSpoilsTheNextCall() {
		try {
			// A key other than the server's must end in Spring's RemoteAccessException. A normal
			// answer reaches fail, and an exception of any other type makes the test error out.
			proxy("otherKey").echo("hello");
			fail("a call encrypted with another key was answered");
		} catch (RemoteAccessException expected) {
		}
		// A fresh proxy with the right key still gets its answer, showing that the refused call
		// left the shared server and exporter usable.
		assertEquals("echo: after", proxy("serverKey").echo("after"));
	}
}
