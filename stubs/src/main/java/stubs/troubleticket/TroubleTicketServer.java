package stubs.troubleticket;

import com.brireria.configuration.VxPropertyConfigurer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.ws.Endpoint;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the trouble-ticket system the console's service-desk module (TicketServiceInvoker)
 * talks to: its SOAP web service TicketResource, a jaxws-rt endpoint on the JDK's HTTP server
 * answering from a {@link TicketDesk}. The WSDL is served at the URL of the setting
 * troubleticket.stub.address (the module profile's WS_URL) and the service at that URL without
 * ".wsdl"; the data file is troubleticket.stub.dataFile. On the same host and port, plain-text
 * pages let a user act as the system's staff: GET /tickets lists the tickets, GET
 * /resolve?ticket=N&amp;resolution=NAME_OR_ID resolves one.
 */
public class TroubleTicketServer {

	private static final Logger logger = Logger.getLogger(TroubleTicketServer.class);

	public static void main(String[] args) throws Exception {
		DOMConfigurator.configure(TroubleTicketServer.class.getClassLoader().getResource("log4j.xml"));
		XmlBeanFactory context = new XmlBeanFactory(new ClassPathResource("applicationContext.xml"));
		VxPropertyConfigurer settings = (VxPropertyConfigurer) context.getBean("propertyConfigurer");
		String address = settings.getProperty("troubleticket.stub.address");
		String dataFile = settings.getProperty("troubleticket.stub.dataFile");
		start(new URL(address != null ? address : "http://127.0.0.1:9250/eTroubleticketing-fds/ws/ticketService.wsdl"),
				new File(dataFile != null ? dataFile : "stubs/troubleticket-data.txt"));
	}

	/**
	 * Serves the WSDL at the URL, the service and the staff pages until the process ends.
	 */
	public static HttpServer start(URL wsdlUrl, File dataFile) throws IOException {
		final TicketDesk desk = new TicketDesk(dataFile);
		String wsdlPath = wsdlUrl.getPath();
		String servicePath = wsdlPath.endsWith(".wsdl") ? wsdlPath.substring(0, wsdlPath.length() - 5) : wsdlPath + "/service";
		final URL serviceWsdl = new URL(wsdlUrl.getProtocol(), wsdlUrl.getHost(), wsdlUrl.getPort(), servicePath + "?wsdl");

		HttpServer server = HttpServer.create(new InetSocketAddress(wsdlUrl.getHost(), wsdlUrl.getPort()), 0);
		// Several threads: the WSDL page asks the service on the same server.
		server.setExecutor(Executors.newCachedThreadPool());
		Endpoint.create(desk).publish(server.createContext(servicePath));
		server.createContext(wsdlPath, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = serviceWsdl.openStream();
				try {
					ByteArrayOutputStream wsdl = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						wsdl.write(buffer, 0, n);
					}
					reply(exchange, 200, "text/xml; charset=UTF-8", wsdl.toByteArray());
				} finally {
					in.close();
				}
			}
		});
		server.createContext("/tickets", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, 200, "text/plain; charset=UTF-8", desk.listTickets().getBytes("UTF-8"));
			}
		});
		server.createContext("/resolve", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = new HashMap<String, String>();
				String raw = exchange.getRequestURI().getRawQuery();
				for (String pair : raw != null ? raw.split("&") : new String[0]) {
					String[] nameAndValue = pair.split("=", 2);
					query.put(URLDecoder.decode(nameAndValue[0], "UTF-8"),
							nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
				}
				int code = 200;
				String text;
				try {
					text = desk.resolve(Long.parseLong(query.get("ticket")), query.get("resolution"));
				} catch (IllegalArgumentException e) {
					code = 400;
					text = "Usage: /resolve?ticket=N&resolution=NAME_OR_ID (" + e.getMessage() + ")";
					logger.info("Staff: resolve failed, " + e.getMessage());
				}
				reply(exchange, code, "text/plain; charset=UTF-8", (text + "\n").getBytes("UTF-8"));
			}
		});
		server.start();
		logger.info("Trouble-ticket stand-in serves its WSDL at " + wsdlUrl + ", the staff pages at http://"
				+ wsdlUrl.getHost() + ":" + wsdlUrl.getPort() + "/tickets and /resolve");
		return server;
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
