package stubs.nms;

import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNetworkManagementSystem.utils.Reloadable;

import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * Part of the NMS server stand-in: what the NMS does to a worker through the RMI services the
 * worker registered with it.
 * <p>
 * Usage: <code>WorkerControl kill|reload rmi://host:port/name</code>
 */
public class WorkerControl {

	public static void main(String[] args) {
		if (args.length != 2 || !(args[0].equals("kill") || args[0].equals("reload"))) {
			System.err.println("Usage: WorkerControl kill|reload rmi://host:port/name");
			System.exit(2);
		}
		boolean kill = args[0].equals("kill");
		RmiProxyFactoryBean factory = new RmiProxyFactoryBean();
		factory.setServiceUrl(args[1]);
		factory.setServiceInterface(kill ? Killable.class : Reloadable.class);
		factory.afterPropertiesSet();
		if (kill) {
			((Killable) factory.getObject()).kill();
		} else {
			((Reloadable) factory.getObject()).invokeReload();
		}
		System.out.println(args[0] + " sent to " + args[1]);
	}
}
