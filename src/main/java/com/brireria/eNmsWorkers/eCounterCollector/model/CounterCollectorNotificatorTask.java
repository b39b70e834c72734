/*
 * Sends queued text messages as UDP datagrams to one destination host and port. Producers add
 * strings to the static queue shared by every instance, and run() drains it one message at a time.
 * It sleeps a minute whenever the queue is empty. Each message gets a freshly created socket bound
 * to the configured local address and port. Any exception is logged and the polling loop starts
 * again.
 */
package com.brireria.eNmsWorkers.eCounterCollector.model;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

@Deprecated
public class CounterCollectorNotificatorTask implements Runnable {

    /**
     * Static, so every task instance and every producer share one queue; getBufferQueue returns
     * this same object.
     */
    public static ConcurrentLinkedQueue<String> bufferQueue = new ConcurrentLinkedQueue<String>();

    private static final Logger logger = Logger
            .getLogger(CounterCollectorNotificatorTask.class);

    private String destinationAddress;

    /**
     * Used when the destination port is not given to a constructor.
     */
    private int destinationPort = 514;

    private String localAddress = "127.0.0.1";

    /**
     * Port 0 lets DatagramSocket bind to a system-chosen ephemeral port.
     */
    private int localPort = 0;

    @Override
    public void run() {
        while (true) {

            try {
                while (true) {

                    // An empty queue costs a 60 second wait, so a message added just after the
                    // check can wait up to a minute before it is sent.
                    if (bufferQueue.isEmpty()) {
                        Thread.sleep(60 * 1000);
                        continue;
                    }

                    String messaged = bufferQueue.poll();
                    // getBytes uses the platform default charset, so the bytes sent depend on the
                    // JVM's encoding.
                    byte[] buf = messaged.getBytes();
                    DatagramPacket pack = new DatagramPacket(buf, buf.length);
                    InetAddress inetLocalAddress = InetAddress
                            .getByName(localAddress);
                    InetAddress inetDestinationAddress = InetAddress
                            .getByName(destinationAddress);
                    pack.setAddress(inetDestinationAddress);
                    pack.setPort(destinationPort);
                    pack.setData(buf);
                    // Binding to the local address picks the interface the datagram leaves from;
                    // both host names are resolved again for every message.
                    DatagramSocket udpSocket = new DatagramSocket(localPort,
                            inetLocalAddress);
                    udpSocket.send(pack);
                    udpSocket.close();

                }
            } catch (Exception e) {
                // The outer loop resumes polling after the log, so one bad message or unresolvable
                // host does not stop the thread.
                logger.error(e, e);
            }
        }
    }

    public CounterCollectorNotificatorTask(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public CounterCollectorNotificatorTask(String destinationAddress,
            int destinationPort) {
        this(destinationAddress);
        this.destinationPort = destinationPort;
    }

    public CounterCollectorNotificatorTask(String destinationAddress,
            int destinationPort, String localAddress, int localPort) {
        this(destinationAddress, destinationPort);
        this.localAddress = localAddress;
        this.localPort = localPort;
    }

    public synchronized ConcurrentLinkedQueue<String> getBufferQueue() {
        return bufferQueue;
    }

}
