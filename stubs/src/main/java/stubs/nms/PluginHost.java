/*
 * A command-line entry point that starts a worker context from applicationContext.xml and sends
 * the log to target/work/host.log, so that standard output holds only the result. It wraps the
 * worker's core module in a proxy that answers getManagedObjectService and getDevicesByTypeName
 * from the NMS services, and hands that proxy to every loaded plug-in. It then picks the target by
 * a plug-in's simple class name, or else loads the named class, building it with a proxied
 * ModuleService when it has such a constructor. It calls the first public method whose name and
 * argument count fit, converting each text argument by its parameter's type. The result, or the
 * argument array for a void method, is printed recursively, with DTOs printed by their getters and
 * ones already printed shown as "(above)". The exit status is 2 for too few arguments, 1 when the
 * call throws, and 0 otherwise.
 */
package stubs.nms;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.service.ModuleService;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.module.CoreConnectionEnhancer;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.ManagedObjectSupported;
import com.brireria.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;
import com.brireria.eNmsWorkers.core.common.CorePropertiesDefinition;
import com.brireria.eNmsWorkers.core.common.WorkerRunner;

import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.io.ClassPathResource;

/**
 * Part of the NMS server stand-in: the NMS's side of its plug-ins, for one call. It loads the
 * plug-in jars from the stand-in as a worker does, hands them a core connection over the databases
 * and the NMS's services, runs one host call on one plug-in (by its class's simple name) or plug-in
 * action (by its class name) and prints what it returns (a call without result: the objects it
 * filled); its log goes to target/work/host.log.
 * <p>
 * Usage: <code>PluginHost plugin|actionClass call [arguments]</code>. An argument of a device type
 * is a device id or address, of a managed object type a managed object id, of SNMPCredentialData
 * the device whose SNMP credential it is; a collection takes the rest of the arguments (specific
 * data as code=value), and the parameter of <code>process</code> a ModbusRequestConfiguration from
 * property=value pairs.
 */
public class PluginHost extends WorkerRunner<CorePropertiesDefinition> {

	private static final PrintStream out = System.out;
	private static final Set<Object> printed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	private Collection<ManagedObjectSpecificDataDTO> moSpecificData;

	public PluginHost() {
		super("PluginHost");
	}

	public static void main(String[] args) throws Throwable {
		if (args.length < 2) {
			out.println("Usage: PluginHost plugin|actionClass call [arguments]");
			System.exit(2);
		}
		System.setProperty("file.rootPath", System.getProperty("file.rootPath", "target/work/host"));
		// the log goes to a file, so that the output is the call's result
		Logger.getRootLogger().removeAllAppenders();
		Logger.getRootLogger().addAppender(new FileAppender(new PatternLayout("%d{ISO8601} %-5p [%t] %c{1} - %m%n"),
				"target/work/host.log"));
		PluginHost host = new PluginHost();
		host.init(new ClassPathResource("applicationContext.xml"), CorePropertiesDefinition.class, true);
		int status = 0;
		try {
			host.handCoreConnection();
			print(host.call(args[0], args[1], Arrays.copyOfRange(args, 2, args.length)), "");
		} catch (Throwable t) {
			out.println("failed: " + (t instanceof InvocationTargetException ? t.getCause() : t));
			status = 1;
		}
		System.exit(status);
	}

	/**
	 * Hands the plug-ins the core connection the NMS gives them: the worker's core module, and the
	 * devices by type name and the managed object service of the NMS.
	 */
	private void handCoreConnection() {
		final ManagedObjectService managedObjects = remoteServiceManager.get(ManagedObjectService.class);
		ICoreModule core = (ICoreModule) Proxy.newProxyInstance(ICoreModule.class.getClassLoader(), new Class<?>[] {
				ICoreModule.class, ManagedObjectSupported.class, CoreConnectionEnhancer.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("getManagedObjectService")) {
					return managedObjects;
				} else if (method.getName().equals("getDevicesByTypeName")) {
					Collection<ManagedDeviceDTO> result = new ArrayList<ManagedDeviceDTO>();
					for (DeviceDTO device : remoteServiceManager.get(DeviceService.class).getDevicesByFilter(
							Arrays.asList((String) args[0]), null, null, null)) {
						ManagedDeviceDTO managedDevice = managedObjects.getManagedDeviceByNmsDevice(device);
						if (managedDevice != null) {
							result.add(managedDevice);
						}
					}
					return result;
				}
				return method.invoke(coreModule, args);
			}
		});
		for (Object plugin : plugins.values()) {
			((Plugin) plugin).setCoreReference(core);
		}
	}

	private Object call(String targetName, String call, String[] args) throws Throwable {
		Object target = null;
		for (Object plugin : plugins.values()) {
			if (plugin.getClass().getSimpleName().equals(targetName)) {
				target = plugin;
			}
		}
		if (target == null) {
			Class<?> action = Thread.currentThread().getContextClassLoader().loadClass(targetName);
			try {
				target = action.getConstructor(ModuleService.class).newInstance(moduleService());
			} catch (NoSuchMethodException e) {
				target = action.getConstructor().newInstance();
			}
		}
		moSpecificData = target instanceof MoSpecificDataAware ? ((MoSpecificDataAware) target).getMoSpecificData() : null;
		for (Method method : target.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			boolean takesRest = types.length > 0 && (Collection.class.isAssignableFrom(types[types.length - 1])
					|| (call.equals("process") && types.length == 2));
			if (method.getName().equals(call) && (types.length == args.length || (takesRest && args.length >= types.length - 1))) {
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					List<String> rest = Arrays.asList(args).subList(Math.min(i, args.length), args.length);
					values[i] = call.equals("process") && i == 1 ? request(rest)
							: argument(types[i], method.getGenericParameterTypes()[i], i < args.length ? args[i] : null, rest);
				}
				Object result = method.invoke(target, values);
				// a call without result fills the objects it is given
				return method.getReturnType() == void.class ? values : result;
			}
		}
		throw new IllegalArgumentException(targetName + " has no " + call + " taking " + args.length + " arguments");
	}

	/**
	 * The NMS's module service as the actions see it: the properties of a managed object come from
	 * the plug-in of its subtype, the rest from the NMS.
	 */
	private ModuleService moduleService() {
		final ModuleService nms = remoteServiceManager.get(ModuleService.class);
		return (ModuleService) Proxy.newProxyInstance(ModuleService.class.getClassLoader(),
				new Class<?>[] { ModuleService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("loadManagedObjectPropertiesData")) {
							for (Object plugin : plugins.values()) {
								if (((Plugin) plugin).getDeviceType().equals(args[0])) {
									return ((Plugin) plugin).loadManagedObjectPropertiesData((ManagedObjectDTO) args[1]);
								}
							}
						}
						return method.invoke(nms, args);
					}
				});
	}

	private Object argument(Class<?> type, Type genericType, String arg, List<String> rest) {
		if (type == String.class) {
			return arg;
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(arg);
		} else if (type == Integer.class || type == int.class) {
			return Integer.valueOf(arg);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(arg);
		} else if (type == SNMPCredentialData.class) {
			return new SNMPCredentialData(device(arg).getDefaultCredentialByType(CredentialType.SNMP));
		} else if (DeviceDTO.class.isAssignableFrom(type) || type == Object.class) {
			return device(arg);
		} else if (ManagedObjectDTO.class.isAssignableFrom(type)) {
			return remoteServiceManager.get(ManagedObjectService.class).getManagedObjectById(Long.valueOf(arg));
		}
		// a collection: of strings, or of specific data
		Type element = ((ParameterizedType) genericType).getActualTypeArguments()[0];
		if (element == String.class) {
			return new ArrayList<String>(rest);
		}
		List<ManagedObjectSpecificDataDTO> data = new ArrayList<ManagedObjectSpecificDataDTO>();
		for (String each : rest) {
			ManagedObjectSpecificDataDTO item = new ManagedObjectSpecificDataDTO();
			item.setCode(each.substring(0, each.indexOf('=')));
			item.setValue(each.substring(each.indexOf('=') + 1));
			// the NMS hands the plug-in its specific data as the plug-in defines it, names included
			for (ManagedObjectSpecificDataDTO defined : moSpecificData != null ? moSpecificData
					: new ArrayList<ManagedObjectSpecificDataDTO>()) {
				if (item.getCode().equals(defined.getCode())) {
					item.setName(defined.getName());
				}
			}
			data.add(item);
		}
		return data;
	}

	/**
	 * The parameter of process: a ModbusRequestConfiguration from property=value pairs.
	 */
	private static Object request(List<String> properties) throws Exception {
		Object request = Thread.currentThread().getContextClassLoader()
				.loadClass("com.brireria.eNetworkManagementSystem.model.ModbusRequestConfiguration").getConstructor().newInstance();
		BeanWrapperImpl wrapper = new BeanWrapperImpl(request);
		for (String each : properties) {
			wrapper.setPropertyValue(each.substring(0, each.indexOf('=')), each.substring(each.indexOf('=') + 1));
		}
		return request;
	}

	/**
	 * A device by id, or by address.
	 */
	private DeviceDTO device(String arg) {
		return arg.matches("\\d+") ? remoteServiceManager.get(DeviceService.class).getDeviceById(Long.valueOf(arg), true)
				: remoteServiceManager.get(ModuleService.class).getDeviceData(arg);
	}

	/**
	 * Prints a result: collections, arrays and maps item by item, the project's DTOs by their
	 * properties, plug-ins by name, anything else as text.
	 */
	private static void print(Object result, String indent) {
		if (result instanceof String[]) {
			out.println(indent + Arrays.toString((String[]) result));
		} else if (result instanceof Collection || result instanceof Object[]) {
			Collection<?> items = result instanceof Collection ? (Collection<?>) result : Arrays.asList((Object[]) result);
			out.println(indent + items.size() + " item(s)");
			for (Object item : items) {
				print(item, indent + "  ");
			}
		} else if (result instanceof byte[]) {
			StringBuilder hex = new StringBuilder();
			for (byte b : (byte[]) result) {
				hex.append(String.format("%02x ", b));
			}
			out.println(indent + hex.toString().trim());
		} else if (result instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
				out.println(indent + entry.getKey() + " =");
				print(entry.getValue(), indent + "  ");
			}
		} else if (result instanceof Plugin) {
			out.println(indent + "plug-in " + ((Plugin) result).getPluginName() + " (" + result.getClass().getName() + ")");
		} else if (result != null && result.getClass().getName().contains(".dto.") && !printed.add(result)) {
			out.println(indent + result.getClass().getSimpleName() + " (above)");
		} else if (result != null && result.getClass().getName().contains(".dto.")) {
			out.println(indent + result.getClass().getSimpleName());
			for (Method getter : result.getClass().getMethods()) {
				if (getter.getParameterTypes().length == 0 && getter.getDeclaringClass() != Object.class
						&& getter.getName().matches("(get|is)[A-Z].*")) {
					Object value;
					try {
						value = getter.invoke(result);
					} catch (Exception e) {
						value = "?";
					}
					if (value instanceof Collection || (value != null && value.getClass().getName().contains(".dto."))) {
						out.println(indent + "  " + getter.getName().replaceFirst("^(get|is)", "") + ":");
						print(value, indent + "    ");
					} else {
						out.println(indent + "  " + getter.getName().replaceFirst("^(get|is)", "") + " = " + value);
					}
				}
			}
		} else {
			out.println(indent + result);
		}
	}
}
