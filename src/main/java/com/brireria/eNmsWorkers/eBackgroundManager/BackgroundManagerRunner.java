/*
 * Starts the background manager process and keeps it running until its scheduler thread ends. main
 * sets up logging, reads system properties and builds the runner. init then loads the Spring
 * context, takes the runnable "taskScheduler" bean and wraps it in a daemon thread. It also starts
 * an RMI registry and exposes this object as a Killable service. main starts that thread, joins
 * it, and exits with 0 once it ends, or with 1 on any other throwable. kill interrupts the same
 * thread through the static taskSchedulerThread field, which links init, main and kill.
 */
package com.brireria.eNmsWorkers.eBackgroundManager;

import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNmsWorkers.core.common.WorkerRunner;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

public class BackgroundManagerRunner extends WorkerRunner<PropertiesDefinition> implements Killable {
    private static final Logger logger = Logger.getLogger(BackgroundManagerRunner.class);
    
    private static final String taskSchedulerThreadName = "TaskScheduler";
    private static final String taskSchedulerBeanName = "taskScheduler";
    
    /**
     * Static so that the static main and the anonymous task in kill can reach the thread that init
     * creates.
     */
    private static Thread taskSchedulerThread;
    
    public BackgroundManagerRunner() {
    	super("BackgroundManager");
    }

    public static void main(String[] args) {
        try {
            BackgroundManagerRunner.configureLogger("log4j.bm.debug.xml", new String[] {"NMS_WORKER_DEBUG", "NMS_BM_DEBUG"});
            readSystemProperties();
            
            BackgroundManagerRunner runner = new BackgroundManagerRunner();
            taskSchedulerThread = runner.init(new ClassPathResource("applicationContext.xml"), PropertiesDefinition.class);
            taskSchedulerThread.start();
            // The scheduler thread is a daemon, so this join is what keeps the JVM alive while
            // scheduling runs.
            taskSchedulerThread.join();
            System.exit(0);
        } catch (InterruptedException ie) {
            logger.info(String.format("Thread '%s' was interrupted. Shutting down Background Manager...", taskSchedulerThreadName));
            try {
                // Waits two seconds before forcing exit; a second interrupt during this wait is
                // ignored.
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {}
            System.exit(0);
        } catch (Throwable t) {
            logger.error(t, t);
            System.exit(1);
        }
    }
    
	public Thread init(ClassPathResource resource, Class<PropertiesDefinition> propertiesClass) {

		// factory and remoteServiceManager are used right below, so the inherited setup has to run
		// first.
		init(resource, propertiesClass, false);
    	try {
        logger.debug("Initializing task scheduler.");
        // The bean must implement Runnable, or the cast throws ClassCastException, which goes to
        // the catch below.
        Runnable taskScheduler = (Runnable)factory.getBean(taskSchedulerBeanName);
        
        logger.debug("Starting task scheduler daemon thread named: " + taskSchedulerThreadName);
        taskSchedulerThread = new Thread(taskScheduler, taskSchedulerThreadName);
        // As a daemon it does not hold the JVM open by itself; main's join provides the wait.
        taskSchedulerThread.setDaemon(true);

        startRmiRegistry();
        logger.debug("Exposing killable service.");
        // The RMI name is built from Killable and workerId, so it includes this worker's id.
        exposeService(Killable.class, this,
                Constants.getRmiServiceName(Killable.class, workerId));
        remoteServiceManager.setKeepTryingMode(false);
        return taskSchedulerThread;
    	}
    	catch (Throwable t) {
    		// Any failure above, including a bad bean cast, is passed to exitError, and the caller
    		// then gets null.
    		exitError(t.getMessage(),t);
    		return null;
    	}
        
    }

    @Override
    public void kill() {
        logger.info("Shutting down.");
        // Null until init has created the thread, so a kill before that only logs.
        if (taskSchedulerThread != null) {
            // Interrupt the scheduler thread after a short delay from a separate daemon thread
            Runnable finalizationTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // kill returns at once, and the interrupt reaches the scheduler about
                            // a second later.
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {}
                        taskSchedulerThread.interrupt();
                    } catch (Throwable t) {
                        logger.warn(t.getMessage());
                    }
                }
            };
            Thread t = new Thread(finalizationTask);
            // Daemon so this helper never keeps the JVM from exiting.
            t.setDaemon(true);
            t.start();
        }
    }
}
