/*
 * start() creates one NmsData shared by the services, puts each service behind its own servlet
 * through export(), adds the jar list and download servlets, then starts Jetty on the URL's host
 * and port, with the URL's path as context path ("/" when the path is empty). export() wraps the
 * service in a proxy that logs each call with its arguments and unwraps an
 * InvocationTargetException, so the service's own exception is logged and rethrown. It then places
 * the exporter, set up with the given key, at /remoting/encrypted/ followed by the name.
 */
package stubs.nms;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.CounterService;
import com.brireria.eNetworkManagementSystem.core.service.CredentialService;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.FilterService;
import com.brireria.eNetworkManagementSystem.core.service.ListenerService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedApplicationService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.service.MibService;
import com.brireria.eNetworkManagementSystem.core.service.ModuleService;
import com.brireria.eNetworkManagementSystem.core.service.ProbingObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.service.SensorService;
import com.brireria.eNetworkManagementSystem.core.service.TreeViewService;
import com.brireria.eNetworkManagementSystem.core.service.WorkerServiceRegistrator;
import com.brireria.eNetworkManagementSystem.utils.FileUtils;
import com.brireria.lazyloading.core.service.CollectionExpanderService;
import com.brireria.sso.remoting.SecureHttpInvokerServiceExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.jar.JarFile;

import javax.servlet.ServletException;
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

/**
 * Stand-in for the NMS server, the host the workers take their configuration from and report to.
 * It serves, on the address of the workers' nmsServer setting, the encrypted HTTP-invoker services
 * at /remoting/encrypted/... (with the key of realm.rsa.encryption.private_exponent) answering from
 * the data file (nms.stub.dataFile) held in memory, and the servlets that list and hand out the
 * plug-in and rule jars of two folders (nms.stub.pluginDir, nms.stub.ruleDir). It logs each call.
 */
public class NmsServer {

	private static final Logger logger = Logger.getLogger(NmsServer.class);

	public static void main(String[] args) throws Exception {
		DOMConfigurator.configure(NmsServer.class.getClassLoader().getResource("log4j.xml"));
		XmlBeanFactory context = new XmlBeanFactory(new ClassPathResource("applicationContext.xml"));
		VxPropertyConfigurer settings = (VxPropertyConfigurer) context.getBean("propertyConfigurer");
		Server server = start(new URL(settings.getProperty("nmsServer")),
				settings.getProperty("realm.rsa.encryption.private_exponent"),
				new File(settings.getProperty("nms.stub.dataFile")), new File(settings.getProperty("nms.stub.pluginDir")),
				new File(settings.getProperty("nms.stub.ruleDir")));
		server.join();
	}

	public static Server start(URL address, String key, File dataFile, File pluginDir, File ruleDir) throws Exception {
		NmsData data = new NmsData(dataFile);
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath(address.getPath().isEmpty() ? "/" : address.getPath());
		export(handler, key, "RemoteSensorService", SensorService.class, new NmsServices.Sensors(data));
		export(handler, key, "RemoteDeviceService", DeviceService.class, new NmsServices.Devices(data));
		export(handler, key, "RemoteAlarmService", AlarmService.class, new NmsServices.Alarms(data));
		export(handler, key, "RemoteEventService", EventService.class, new NmsServices.Events(data));
		export(handler, key, "RemoteFilterService", FilterService.class, new NmsServices.Filters(data));
		export(handler, key, "RemoteManagedObjectStatusService", ManagedObjectStatusService.class,
				new NmsServices.ManagedObjectStatuses());
		export(handler, key, "RemoteProbingObjectStatusService", ProbingObjectStatusService.class,
				new NmsServices.ProbingObjectStatuses());
		export(handler, key, "RemoteCounterService", CounterService.class, new NmsServices.Counters(data));
		export(handler, key, "RemoteCredentialService", CredentialService.class, new NmsServices.Credentials(data));
		export(handler, key, "WorkerServiceRegistrator", WorkerServiceRegistrator.class, new NmsServices.Registrator());
		export(handler, key, "RemoteManagedObjectService", ManagedObjectService.class, new NmsServices.ManagedObjects(data));
		export(handler, key, "RemoteModuleService", ModuleService.class, new NmsServices.Modules(data));
		// TreeViewService and CollectionExpanderService get anonymous implementations with empty
		// bodies, backed by no data.
		export(handler, key, "RemoteTreeViewService", TreeViewService.class, new TreeViewService() { });
		export(handler, key, "RemoteManagedApplicationService", ManagedApplicationService.class,
				new NmsServices.ManagedApplications(data));
		export(handler, key, "RemoteMibService", MibService.class, new NmsServices.Mibs(data));
		export(handler, key, "RemoteCollectionExpanderService", CollectionExpanderService.class,
				new CollectionExpanderService() { });
		export(handler, key, "RemoteListenerService", ListenerService.class, new NmsServices.Listener());
		handler.addServlet(new ServletHolder(new JarListServlet(pluginDir)), "/pluginListServlet");
		handler.addServlet(new ServletHolder(new JarDownloadServlet(pluginDir, "pluginFileName")), "/downloadPluginServlet");
		handler.addServlet(new ServletHolder(new JarListServlet(ruleDir)), "/ruleListServlet");
		handler.addServlet(new ServletHolder(new JarDownloadServlet(ruleDir, "ruleFileName")), "/downloadRuleServlet");

		Server server = new Server(new InetSocketAddress(address.getHost(), address.getPort()));
		server.setHandler(handler);
		server.start();
		logger.info("NMS server stand-in serves " + address);
		return server;
	}

	public static <T> void export(ServletContextHandler handler, String key, final String name,
			final Class<T> serviceInterface, final T service) {
		final SecureHttpInvokerServiceExporter exporter = new SecureHttpInvokerServiceExporter();
		exporter.setServiceInterface(serviceInterface);
		exporter.setService(Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						logger.info(String.format("%s.%s%s", name, method.getName(),
								args == null ? "()" : Arrays.deepToString(args).replace('[', '(').replace(']', ')')));
						try {
							return method.invoke(service, args);
						} catch (InvocationTargetException e) {
							logger.error(name + "." + method.getName() + " failed", e.getCause());
							throw e.getCause();
						}
					}
				}));
		exporter.setDesEncryptionKey(key);
		exporter.afterPropertiesSet();
		handler.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				exporter.handleRequest(request, response);
			}
		}), "/remoting/encrypted/" + name);
	}

	/**
	 * Lists the jars of a folder, one "name;build" line each, the build being the jar's
	 * Implementation-Build (the collectors download a jar again when it differs from theirs).
	 */
	static class JarListServlet extends HttpServlet {
		private final File folder;

		JarListServlet(File folder) {
			this.folder = folder;
		}

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			logger.info("Listing the jars of " + folder);
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			File[] jars = folder.listFiles();
			if (jars != null) {
				Arrays.sort(jars);
				for (File jar : jars) {
					if (jar.getName().endsWith(".jar")) {
						JarFile jarFile = new JarFile(jar);
						out.println(jar.getName() + ";" + FileUtils.getManifestMainAttribute(jarFile, "Implementation-Build"));
						jarFile.close();
					}
				}
			}
		}
	}

	/**
	 * Hands out the file of the folder named by the posted key=name (a name may lead into a
	 * sub-folder, as manifest class paths do).
	 */
	static class JarDownloadServlet extends HttpServlet {
		private final File folder;
		private final String key;

		JarDownloadServlet(File folder, String key) {
			this.folder = folder;
			this.key = key;
		}

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String name = request.getParameter(key);
			File file = new File(folder, name == null ? "" : name).getCanonicalFile();
			logger.info("Handing out " + file);
			// A name whose canonical file lies outside the folder, such as "../x.jar", is answered
			// 404, as are a missing name and a name that is not an existing file.
			if (name == null || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, String.valueOf(name));
				return;
			}
			response.setContentType("application/java-archive");
			InputStream in = new FileInputStream(file);
			OutputStream out = response.getOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) > 0;) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
		}
	}
}
