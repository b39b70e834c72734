package stubs.console;

import com.brireria.common.dto.UserDTO;
import com.brireria.commons.communication.core.utils.CommunicationServiceManager;
import com.brireria.commons.communication.dto.CommunicationModuleProfileDTO;
import com.brireria.commons.communication.sms.service.SmsCommunicationService;
import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eadministratorconsole.communication.module.fenberenServiceDesk.FenberenServiceDeskCommunicationProvider;
import com.brireria.eadministratorconsole.communication.module.smsScript.SmsScriptCommunicationProvider;
import com.brireria.eadministratorconsole.core.communication.AbstractCommunicationProvider;
import com.brireria.eadministratorconsole.core.notifications.Message;
import com.brireria.eadministratorconsole.core.notifications.MessageContent;
import com.brireria.eadministratorconsole.core.notifications.NotificationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

import stubs.nms.NmsServer;

/**
 * Stand-in for the administrator console, the host of the communication modules. It creates the
 * tree's two providers (the service desk and the SMS script), hands them their default profiles
 * from its data file (console.stub.dataFile, read at each use: "module.active" and
 * "module.parameter" lines), and serves, at admConsole.serverAddress, each module's service over
 * the encrypted HTTP invoker at /remoting/encrypted/communication/&lt;module&gt; with the name of its
 * interface at /communicationInterface?module=&lt;module&gt;, logging each call.
 * <p>
 * Usage: <code>AdminConsole</code> serves; <code>AdminConsole sms text phone...</code> sends a text
 * to users of those phone numbers through the running console's SMS module, with its profile.
 */
public class AdminConsole {

	private static final Logger logger = Logger.getLogger(AdminConsole.class);
	static final String SMS = "FenberenSmsScript";

	public static void main(String[] args) throws Exception {
		DOMConfigurator.configure(AdminConsole.class.getClassLoader().getResource("log4j.xml"));
		XmlBeanFactory context = new XmlBeanFactory(new ClassPathResource("applicationContext.xml"));
		VxPropertyConfigurer settings = (VxPropertyConfigurer) context.getBean("propertyConfigurer");
		String address = settings.getProperty("admConsole.serverAddress");
		String key = settings.getProperty("realm.rsa.encryption.private_exponent");
		File profiles = new File(settings.getProperty("console.stub.dataFile"));
		if (args.length > 2 && args[0].equals("sms")) {
			Set<UserDTO> recipients = new LinkedHashSet<UserDTO>();
			for (int i = 2; i < args.length; i++) {
				UserDTO user = new UserDTO();
				user.setUser_login("user" + (i - 1));
				user.setUser_phone(args[i]);
				recipients.add(user);
			}
			SmsCommunicationService sms = (SmsCommunicationService) new CommunicationServiceManager(address, key)
					.getRemoteCommunicationService(SMS, false);
			sms.send(new Message(recipients, new MessageContent(args[1])), profile(profiles, SMS));
			System.out.println("message sent to " + SMS + " for " + (args.length - 2) + " recipient(s)");
		} else {
			start(new URL(address), key, profiles).join();
		}
	}

	public static Server start(URL address, String key, final File profiles) throws Exception {
		NotificationService notifications = new NotificationService() {
			public CommunicationModuleProfileDTO getDefaultProfile(String moduleKey) {
				return profile(profiles, moduleKey);
			}
		};
		final Map<String, AbstractCommunicationProvider<?>> providers = new HashMap<String, AbstractCommunicationProvider<?>>();
		providers.put("FenberenServiceDesk", new FenberenServiceDeskCommunicationProvider());
		providers.put(SMS, new SmsScriptCommunicationProvider());
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath(address.getPath().isEmpty() ? "/" : address.getPath());
		for (Map.Entry<String, AbstractCommunicationProvider<?>> provider : providers.entrySet()) {
			provider.getValue().setNotificationService(notifications);
			export(handler, key, provider.getKey(), provider.getValue());
		}
		handler.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				AbstractCommunicationProvider<?> provider = providers.get(request.getParameter("module"));
				if (provider == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getParameter("module"));
					return;
				}
				response.setContentType("text/plain");
				response.getWriter().println(provider.getServiceInterface().getName());
			}
		}), "/communicationInterface");
		Server server = new Server(new InetSocketAddress(address.getHost(), address.getPort()));
		server.setHandler(handler);
		server.start();
		logger.info("Administrator console stand-in serves " + address);
		return server;
	}

	private static <S> void export(ServletContextHandler handler, String key, String module,
			AbstractCommunicationProvider<S> provider) {
		NmsServer.export(handler, key, "communication/" + module, provider.getServiceInterface(), provider.getService());
	}

	/**
	 * The module's profile from the data file, null when the file names none.
	 */
	public static CommunicationModuleProfileDTO profile(File profiles, String moduleKey) {
		Properties lines = new Properties();
		try {
			FileInputStream in = new FileInputStream(profiles);
			try {
				lines.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + profiles, e);
		}
		if (lines.getProperty(moduleKey + ".active") == null) {
			return null;
		}
		CommunicationModuleProfileDTO profile = new CommunicationModuleProfileDTO();
		profile.setActive(Boolean.parseBoolean(lines.getProperty(moduleKey + ".active")));
		profile.setParameters(new HashMap<String, String>());
		for (String name : lines.stringPropertyNames()) {
			if (name.startsWith(moduleKey + ".")) {
				profile.getParameters().put(name.substring(moduleKey.length() + 1), lines.getProperty(name));
			}
		}
		return profile;
	}
}
