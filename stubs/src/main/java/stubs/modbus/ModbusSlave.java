package stubs.modbus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.apache.log4j.Logger;

/**
 * Stand-in for a Modbus TCP slave device, read by the Modbus plug-in (ModbusDevice, ModbusSensor,
 * ModbusCounter): jamod's ModbusTCPListener serving a SimpleProcessImage (coils, discrete inputs,
 * holding and input registers, 0-based) built from a data file (stubs/modbus-slave.txt), on the
 * address and port given there. It answers function codes 1-4 for any unit id. The process image
 * sits in jamod's process-wide ModbusCoupler, so one slave at a time per JVM.
 * <p>
 * Usage: <code>ModbusSlave [data file]</code>
 */
public class ModbusSlave {

	private static final Logger logger = Logger.getLogger(ModbusSlave.class);

	private String address = "127.0.0.1";
	private int port = 15020;
	private int unitId = 1;
	private final TreeMap<Integer, Boolean> coils = new TreeMap<Integer, Boolean>();
	private final TreeMap<Integer, Boolean> discretes = new TreeMap<Integer, Boolean>();
	private final TreeMap<Integer, Integer> holdings = new TreeMap<Integer, Integer>();
	private final TreeMap<Integer, Integer> inputs = new TreeMap<Integer, Integer>();
	private ModbusTCPListener listener;

	public static void main(String[] args) throws Exception {
		final ModbusSlave slave = start(new File(args.length > 0 ? args[0] : "stubs/modbus-slave.txt"));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				slave.stop();
			}
		});
		// The listener's threads are daemons: the main thread keeps the process alive.
		Thread.currentThread().join();
	}

	/** Reads the data file, then listens on its address and port until stop(). */
	public static ModbusSlave start(File dataFile) throws IOException {
		ModbusSlave slave = new ModbusSlave();
		slave.load(dataFile);
		slave.listen();
		return slave;
	}

	/** Closes the listening socket; connections already open end with their masters. */
	public synchronized void stop() {
		if (listener != null) {
			listener.stop();
			listener = null;
			logger.info("Modbus slave on " + address + ":" + port + " stopped");
		}
	}

	private void load(File file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			int n = 0;
			while ((line = in.readLine()) != null) {
				n++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split("\\s+");
				try {
					parse(f);
				} catch (RuntimeException e) {
					throw new IOException(file + ":" + n + ": bad line '" + line + "': " + e.getMessage());
				}
			}
		} finally {
			in.close();
		}
	}

	private void parse(String[] f) {
		String kind = f[0].toLowerCase();
		if (kind.equals("address")) {
			address = f[1];
		} else if (kind.equals("port")) {
			port = Integer.parseInt(f[1]);
		} else if (kind.equals("unit")) {
			unitId = Integer.parseInt(f[1]);
		} else if (kind.equals("coil")) {
			coils.put(Integer.valueOf(f[1]), Boolean.valueOf(parseBit(f[2])));
		} else if (kind.equals("discrete")) {
			discretes.put(Integer.valueOf(f[1]), Boolean.valueOf(parseBit(f[2])));
		} else if (kind.equals("holding") || kind.equals("input")) {
			putWords(kind.equals("holding") ? holdings : inputs, Integer.parseInt(f[1]), f[2],
					f.length > 3 ? f[3].toLowerCase() : "int16");
		} else {
			throw new IllegalArgumentException("unknown kind " + f[0]);
		}
	}

	private static boolean parseBit(String s) {
		if (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on"))
			return true;
		if (s.equals("0") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("off"))
			return false;
		throw new IllegalArgumentException("not a bit: " + s);
	}

	/** Stores a 16-bit value at index, or a 32-bit one over index (high word) and index + 1. */
	private static void putWords(Map<Integer, Integer> regs, int index, String value, String type) {
		long v;
		if (type.equals("float32")) {
			v = Float.floatToIntBits(Float.parseFloat(value));
		} else {
			v = value.toLowerCase().startsWith("0x") ? Long.parseLong(value.substring(2), 16) : Long.parseLong(value);
		}
		if (type.equals("int16")) {
			if (v < Short.MIN_VALUE || v > 0xFFFF)
				throw new IllegalArgumentException("out of 16-bit range: " + value);
			regs.put(Integer.valueOf(index), Integer.valueOf((int)(v & 0xFFFF)));
		} else if (type.equals("int32") || type.equals("uint32") || type.equals("float32")) {
			if (v < Integer.MIN_VALUE || v > 0xFFFFFFFFL)
				throw new IllegalArgumentException("out of 32-bit range: " + value);
			regs.put(Integer.valueOf(index), Integer.valueOf((int)((v >> 16) & 0xFFFF)));
			regs.put(Integer.valueOf(index + 1), Integer.valueOf((int)(v & 0xFFFF)));
		} else {
			throw new IllegalArgumentException("unknown type " + type);
		}
	}

	/** Size of a table: one past its highest index (gaps read as 0). */
	private static int size(TreeMap<Integer, ?> m) {
		return m.isEmpty() ? 0 : m.lastKey().intValue() + 1;
	}

	private void listen() throws IOException {
		SimpleProcessImage image = new SimpleProcessImage();
		for (int i = 0; i < size(coils); i++)
			image.addDigitalOut(new SimpleDigitalOut(Boolean.TRUE.equals(coils.get(Integer.valueOf(i)))));
		for (int i = 0; i < size(discretes); i++)
			image.addDigitalIn(new SimpleDigitalIn(Boolean.TRUE.equals(discretes.get(Integer.valueOf(i)))));
		for (int i = 0; i < size(holdings); i++) {
			Integer v = holdings.get(Integer.valueOf(i));
			image.addRegister(new SimpleRegister(v == null ? 0 : v.intValue()));
		}
		for (int i = 0; i < size(inputs); i++) {
			Integer v = inputs.get(Integer.valueOf(i));
			image.addInputRegister(new SimpleInputRegister(v == null ? 0 : v.intValue()));
		}
		ModbusCoupler coupler = ModbusCoupler.getReference();
		coupler.setProcessImage(image);
		coupler.setMaster(false);
		coupler.setUnitID(unitId);

		final InetAddress inet = InetAddress.getByName(address);
		// jamod binds in its own thread and only prints a failure, so the port is tried here first.
		ServerSocket probe = new ServerSocket();
		try {
			probe.setReuseAddress(true);
			probe.bind(new InetSocketAddress(inet, port));
		} catch (IOException e) {
			throw new IOException("Modbus slave cannot listen on " + address + ":" + port + ": " + e.getMessage(), e);
		} finally {
			probe.close();
		}
		// The listener's thread pool and accept thread inherit the daemon flag of the thread that
		// makes them, so a stopped slave leaves nothing that keeps a JVM (a test run) alive.
		final ModbusTCPListener[] made = new ModbusTCPListener[1];
		Thread maker = new Thread("modbus-slave-start") {
			public void run() {
				made[0] = new ModbusTCPListener(4, inet);
				made[0].setPort(port);
				made[0].start();
			}
		};
		maker.setDaemon(true);
		maker.start();
		try {
			maker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		listener = made[0];
		waitListening(inet);
		logger.info("Modbus slave (unit " + unitId + ") on " + address + ":" + port + ": " + size(coils) + " coils, "
				+ size(discretes) + " discrete inputs, " + size(holdings) + " holding and " + size(inputs)
				+ " input registers");
	}

	private void waitListening(InetAddress inet) throws IOException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(inet, port), 500);
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					stop();
					throw new IOException("Modbus slave did not come up on " + address + ":" + port);
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new IOException("interrupted");
				}
			} finally {
				s.close();
			}
		}
	}
}
