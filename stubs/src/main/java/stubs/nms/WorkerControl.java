/*
 * Builds a Spring RMI proxy for the interface chosen by the command word and the URL in the second
 * argument, then makes one call through it: kill, reload, print the diagnostic tasks status, or
 * add one event built from the remaining arguments.
 */
package stubs.nms;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNetworkManagementSystem.utils.Reloadable;
import com.brireria.eNetworkManagementSystem.utils.rules.EventBuffer;
import com.brireria.eNmsWorkers.diagnostic.DiagnosticRemoteService;

import java.util.Arrays;
import java.util.Date;

import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * Part of the NMS server stand-in: what the NMS does to a worker through the RMI services the
 * worker registered with it: stop it, have it reload, ask a collector's diagnostics, or hand the
 * Event Dispatcher an event.
 * <p>
 * Usage: <code>WorkerControl kill|reload|diagnose rmi://host:port/name</code>, or
 * <code>WorkerControl event rmi://host:port/CollectorEventsBuffer oid sourceIp severity description
 * [managedObjectId [varbindOid=value...]]</code>
 */
public class WorkerControl {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
		String command = args.length > 1 ? args[0] : "";
		Class<?> service = command.equals("kill") && args.length == 2 ? Killable.class
				: command.equals("reload") && args.length == 2 ? Reloadable.class
						: command.equals("diagnose") && args.length == 2 ? DiagnosticRemoteService.class
						: command.equals("event") && args.length >= 6 ? EventBuffer.class : null;
		if (service == null) {
			System.err.println("Usage: WorkerControl kill|reload|diagnose rmi://host:port/name");
			System.err.println("       WorkerControl event rmi://host:port/CollectorEventsBuffer oid sourceIp severity description [managedObjectId [varbindOid=value...]]");
			System.exit(2);
		}
		RmiProxyFactoryBean factory = new RmiProxyFactoryBean();
		factory.setServiceUrl(args[1]);
		factory.setServiceInterface(service);
		factory.afterPropertiesSet();
		if (service == Killable.class) {
			((Killable) factory.getObject()).kill();
		} else if (service == Reloadable.class) {
			((Reloadable) factory.getObject()).invokeReload();
		} else if (service == DiagnosticRemoteService.class) {
			System.out.println(((DiagnosticRemoteService) factory.getObject()).getTasksStatus().getInfo());
		} else {
			EventDTO event = new EventDTO();
			event.setDate(new Date());
			event.setOid(args[2]);
			event.setSourceIP(args[3]);
			event.setSeverity(Integer.valueOf(args[4]));
			event.setDescription(args[5]);
			if (args.length > 6) {
				event.setParentMO(Long.valueOf(args[6]));
				AdditionalInfoDTO info = new AdditionalInfoDTO();
				for (String varbind : Arrays.asList(args).subList(7, args.length)) {
					info.addInfo("varbind", varbind.substring(0, varbind.indexOf('=')), varbind.substring(varbind.indexOf('=') + 1));
				}
				event.setInfo(info);
			}
			((EventBuffer<EventDTO>) factory.getObject()).add(event);
		}
		System.out.println(command + " sent to " + args[1]);
	}
}
