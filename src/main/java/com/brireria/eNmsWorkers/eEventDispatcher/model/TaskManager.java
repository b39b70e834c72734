package com.brireria.eNmsWorkers.eEventDispatcher.model;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.rules.StatefulRule;
import com.brireria.eNetworkManagementSystem.core.rules.utils.EventCorrelationDispatcher;
import com.brireria.eNetworkManagementSystem.core.rules.utils.EventWindow;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleInvoker;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.FilterService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNetworkManagementSystem.utils.concurrent.CustomizableThreadFactory;
import com.brireria.eNetworkManagementSystem.utils.rules.EventBuffer;
import com.brireria.eNmsWorkers.eEventDispatcher.buffers.CollectorEventBuffer;
import com.brireria.eNmsWorkers.eEventDispatcher.buffers.DatabaseEventBuffer;
import com.brireria.eNmsWorkers.eEventDispatcher.comparators.EventComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Task manager for Event Dispatcher Worker. Executes main loop of the application. <br />
 * Main responsibility of the class:
 * Request events from {@link EventBuffer} (Collector Event buffer and Database Event Buffer), push them to eventWindow,
 * update filters from NMS Server and execute the processing rules.
 * 
 */
public class TaskManager implements Runnable, Killable {
  
  /** Logger for the class. */
  private static final Logger logger = Logger.getLogger(TaskManager.class);
  
  /** Maximum number of events that can be stored in window (buffer of `active`events). */
  private static final int MAX_PACKAGE_SIZE = 900;
  
  /** Number of event buffer observers. */
  private static final int EVENT_BUFFER_OBSERVERS_COUNT = 2;
  
  /** Await termination of event buffer observers timeout in @see AWAIT_TERMINATION_TIMEOUT_UNIT */
  private static final long AWAIT_TERMINATION_TIMEOUT = 5;
  
  /** Event buffer observers termination timeout measurement unit. */
  private static final TimeUnit AWAIT_TERMINATION_TIMEOUT_UNIT = TimeUnit.SECONDS;
  
  /** Rules execution timeout unit. */
  private static final TimeUnit RULE_EXECUTION_TIMEOUT_UNIT = TimeUnit.MINUTES;
  
  /** Coefficient of the rules timeout count:
   * RESULT_TIMEOUT = (R * W_CURRENT) / RULE_EXECUTION_TIMEOUT_DENOMINATOR
   * R - number of filters with similar priority in current cycle;
   * W_CURRENT - number of events in the window right before starting iterating rules with current priority;
   * @see RULE_EXECUTION_TIMEOUT_UNIT; */
  private static final int RULE_EXECUTION_TIMEOUT_DENOMINATOR = 10;
  
  /** Default rule processing timeout in minutes. */
  private static final int DEFAULT_RULE_EXECUTION_TIMEOUT = 5;

  /** Collector event buffer. */
  private final EventBuffer<EventDTO> collectorEventBuffer;
  
  /** Database event buffer. */
  private final EventBuffer<EventDTO> databaseEventBuffer;
  
  /** Filters that can store some data between rule executions. */
  private final Map<Long, StatefulRule> statefulRules = new HashMap<Long, StatefulRule>();
  
  /** Remote service manager for obtaining remote services. */
  private final RemoteServiceManager remoteServiceManager;
  
  /** Hash table with parameters that are delivered separately for every rule. */
  private final Map<String, Object> externalParameters;
  
  /** Buffer of events ready to be processed (can be processed as a whole). */
  private final EventWindow eventWindow;
  
  /** Thread pool for executing rules. */
  private final ExecutorService ruleExecutor;
  
  /** Updates rule scripts according to the filters. */
  private final JRubyScriptUpdater jrubyScriptUpdater;
  
  /** Creates instances of {@link EventBufferObserver} and executes them. */
  private final ExecutorService eventBufferObserversExecutor;

  /**
   * Collection of unprocessed events, which are stored in collector and database event buffers. This is the place where
   * events from the buffers are gathered in TaskManager.
   */
  private final Collection<EventDTO> unprocessedEventsCollection = new ArrayList<EventDTO>();
  
  /** Lock object used in getUnprocessedEvents and EventBufferObserver. */
  private final Lock unprocessedEventsLock = new ReentrantLock();
  
  /** Lock Condition object used in getUnprocessedEvents and EventBufferObserver. */
  private final Condition isEmptyCondition = unprocessedEventsLock.newCondition();
  
  /** Lock Condition object used in getUnprocessedEvents and EventBufferObserver. */
  private final Condition isNotEmptyCondition = unprocessedEventsLock.newCondition();
  
  /** Dispatcher of event correlation. */
  private final EventCorrelationDispatcher eventCorrelationDispatcher;
  
  /** Timestamp of the last filter change. */
  private long filterChangedTimestamp = 0;
  
  /** Timestamp of the last device change. */
  private long deviceChangedTimestamp = 0;
  
  /** List of filters known to the dispatcher. */
  private Collection<FilterDTO> filters;
  
  /** Marker showing, should task manager be stopped as soon as possible? */
  private volatile boolean shutdown = false;

  /** Constructor.
   * @param remoteServiceManager - service of the remote connection.
   * @param scriptsPath - path to scripts.
   * @param collectorEventBuffer - collector event buffer.
   * @param databaseEventBuffer - database event buffer.
   * @param admConsoleUrl - url of ADM console.
   * @param address - IP address of ED (on what interface ED is working)
   * @param rmiRegistryPort - RMI registry port.
   * @param encryptionKey - encryption key.  */
  public TaskManager(RemoteServiceManager remoteServiceManager, File scriptsPath,
      CollectorEventBuffer collectorEventBuffer, DatabaseEventBuffer databaseEventBuffer,
      String admConsoleUrl, String address, Integer rmiRegistryPort, String encryptionKey) {
    this.remoteServiceManager = remoteServiceManager;
    this.collectorEventBuffer = collectorEventBuffer;
    this.databaseEventBuffer = databaseEventBuffer;    
    jrubyScriptUpdater = new JRubyScriptUpdater(scriptsPath);
    eventWindow = new EventWindow();
    eventCorrelationDispatcher = new EventCorrelationDispatcher(eventWindow,
        (EventService) this.remoteServiceManager.get(EventService.class));
    // A cached pool gives each rule of one priority its own thread, so all of them run at once
    // under a single timeout.
    ruleExecutor = Executors.newCachedThreadPool(new CustomizableThreadFactory("RuleThread_", true,
        "ProcessingRules", 5));
    eventBufferObserversExecutor = Executors.newFixedThreadPool(EVENT_BUFFER_OBSERVERS_COUNT,
        new CustomizableThreadFactory("EventBufferObserver", true, "EventBufferObservers", 5));

    eventBufferObserversExecutor.submit(new EventBufferObserver(this.collectorEventBuffer,
        "CollectorEventBufferObserverThread"));
    eventBufferObserversExecutor.submit(new EventBufferObserver(this.databaseEventBuffer,
        "DatabaseEventBufferObserverThread"));    
    // shutdown only refuses new tasks. Both observers keep running until
    // terminateEventBufferObservers interrupts them.
    eventBufferObserversExecutor.shutdown();

    // Putting external parameters into the map.
    Map<String, Object> temp = new HashMap<String, Object>();
    // The trailing separator lets rules append a script file name directly.
    temp.put("script.default_dir", scriptsPath.getAbsolutePath() + File.separator);
    temp.put("admConsole.serverAddress", admConsoleUrl);
    temp.put("ed.address", address);
    // rmiRegistryPort must not be null, because toString is called on it here.
    temp.put("ed.rmiRegistryPort", rmiRegistryPort.toString());
    temp.put(EventCorrelationDispatcher.class.getName(), eventCorrelationDispatcher);
    temp.put("realm.rsa.encryption.private_exponent", encryptionKey);
    // The map is read-only because the same instance is given to every RuleInvoker.
    externalParameters = Collections.unmodifiableMap(temp);

  }

  @Override
  public void run() {
    try {
      logger.info("TaskManager started.");
      // List of unprocessed events
      Collection<EventDTO> unprocessedEvents = null;
      Collection<EventDTO> processedEvents = new ArrayList<EventDTO>();
      Collection<EventDTO> invalidEvents = new ArrayList<EventDTO>();
      updateFilters(true);
      // This is a ring of the last 100 cycle durations. The average is logged once every 100
      // cycles.
      long[] processingCycleLength = new long[100];
      int processingCycleCounter = 0;
      while (!Thread.interrupted() && !shutdown) {
        try {
          try {
            unprocessedEvents = getUnprocessedEvents();
            long processingCycleStart = System.currentTimeMillis();
            logger.debug("Starting loop.. : " + new Date());

            //If there is unprocessed events in internal buffer, we iterate through them and process each one
            if (unprocessedEvents != null && !unprocessedEvents.isEmpty()) {
              for (EventDTO event : unprocessedEvents) {
                if (event != null) {
                  // An event the window rejects is reported as processed through invalidEvents, so
                  // the buffers do not hand it out again.
                  if (eventWindow.add(event)) {
                    // The window can be empty right after accepting an event; rules are then
                    // skipped for that event.
                    if (eventWindow.isEmpty()) {
                      logger.debug("Event window is empty.");
                      continue;
                    }
                    logger.debug("Processing " + eventWindow.size() + " event(s).");
                    boolean reloadStatefulRules = false;
                    // Filter and device changes are polled once per accepted event, so a change
                    // takes effect before the next rule run.
                    if (updateFilters(false)) {
                      reloadStatefulRules = true;
                    }
                    executeRulesStack(reloadStatefulRules);

                    logger.debug("Saving processed events into DB and removing them from event window...");
                    Collection<EventDTO> temp =
                        eventWindow.saveAndRemoveProceededEvents((EventService) remoteServiceManager.get(EventService.class));
                    if (temp != null) {
                      processedEvents.addAll(temp);
                    }
                    logger.debug("Saving processed events into DB and removing them from event window finished.");
                  } else {
                    // event rejected by the event window is stored as invalid
                    invalidEvents.add(event);
                  }
                }
              }
            }
            if (logger.isDebugEnabled()) {
              logger.debug("Event window size at the end of processing cycle: " + eventWindow.size());
            }
            processingCycleLength[processingCycleCounter] = System.currentTimeMillis() - processingCycleStart;
            processingCycleCounter++;
            if (processingCycleCounter % processingCycleLength.length == 0) {
              processingCycleCounter = 0;
              long sum = 0;
              for (int i = 0; i < processingCycleLength.length; i++) {
                sum += processingCycleLength[i];
              }
              logger.info(String.format("Average length of last %d processing cycles: %d ms.",
                  processingCycleLength.length, sum / processingCycleLength.length));
            }
          } catch (InterruptedException e) {
            logger.info("Task manager thread is interrupted.");
            break;
          } catch (Throwable t) {
            // Errors raised while shutting down end the loop instead of being logged as failures.
            if (shutdown) {
              break;
            }
            logger.error(t, t);
          }
        } finally {
          // This runs after every cycle, even a failed one. Processed and invalid events go to
          // both buffers whatever their source, then the lists are cleared for the next cycle.
          try {
            if (processedEvents != null) {
              databaseEventBuffer.addToProcessedEvents(processedEvents);
              collectorEventBuffer.addToProcessedEvents(processedEvents);
            }
            if (invalidEvents != null) {
              databaseEventBuffer.addToProcessedEvents(invalidEvents);
              collectorEventBuffer.addToProcessedEvents(invalidEvents);
            }
            unprocessedEvents = null;
            processedEvents.clear();
            invalidEvents.clear();
          } catch (Throwable t) {
            logger.error(t, t);
          }
        }
      }
    } finally {
      // Observers are stopped first so no new events arrive while rule tasks are drained.
      terminateEventBufferObservers();
      terminateRuleTasks();
      logger.info("TaskManager finished.");
    }
  }

  /** Terminates EventBufferObservers. */
  private void terminateEventBufferObservers() {
    // shutdownNow interrupts the observers, which is what ends their await or sleep.
    eventBufferObserversExecutor.shutdownNow();
    try {
      boolean terminated = eventBufferObserversExecutor.awaitTermination(AWAIT_TERMINATION_TIMEOUT,
          AWAIT_TERMINATION_TIMEOUT_UNIT);
      if (terminated) {
        logger.info("Event buffer observers terminated successfully.");
      } else {
        logger.warn("Cannot terminate event buffer observers.");
      }
    } catch (InterruptedException e) {
      logger.warn("Awaiting event buffer observers termination interrupted.");
    }
  }

  /** Terminates active RuleTasks. */
  private void terminateRuleTasks() {
    // shutdown does not interrupt running rules. They get at most AWAIT_TERMINATION_TIMEOUT
    // seconds before a warning is logged.
    ruleExecutor.shutdown();
    try {
      boolean terminated =
          ruleExecutor.awaitTermination(AWAIT_TERMINATION_TIMEOUT, AWAIT_TERMINATION_TIMEOUT_UNIT);
      if (terminated) {
        logger.info("All rule tasks terminated successfully.");
      } else {
        logger.warn("Cannot terminate all rule tasks.");
      }
    } catch (InterruptedException e) {
      logger.warn("Awaiting rule tasks termination interrupted.");
    }
  }

  /**
   * Executes rules stack in their priority order beginning with the rules with the lowest priority number.
   * @param reloadStatefulRules - should we reload stateful rules (those having their state)?
   * @throws InterruptedException - if the rule execution was cancelled by interrupting invoker thread.
   */
  private void executeRulesStack(boolean reloadStatefulRules) throws InterruptedException {
    // With null or no filters, highest is Integer.MAX_VALUE and lowest is Integer.MIN_VALUE, so
    // the loop below never runs.
    int highestPriority = getRuleHighestPriority(filters);
    int lowestPriority = getRulesLowestPriority(filters);
    // Every integer between the two bounds is visited, including gaps. Priorities 1 and 1000 give
    // 1000 passes, each scanning all filters, and most of them find no tasks.
    for (int currentPriority = highestPriority; currentPriority <= lowestPriority; currentPriority++) {
      try {
        long executionStartTimestamp = System.currentTimeMillis();
        List<RuleTask> ruleTasks = createRuleTasks(currentPriority, reloadStatefulRules);
        if (ruleTasks.size() == 0) {
          if (logger.isTraceEnabled()) {
            logger.trace(String.format("Filters with priority = %d not found.", currentPriority));
          }
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug(String.format("Executing %d processing rule(s) with priority = %d started at %s.",
                ruleTasks.size(), currentPriority, new Date().toString()));
          }
          long timeoutDuration = calculateRuleExecutionTimeout(currentPriority, ruleTasks.size());
          if (logger.isDebugEnabled()) {
            logger.debug(String.format("Setting rule execution timeout on %d %s.", timeoutDuration,
                RULE_EXECUTION_TIMEOUT_UNIT.toString()));
          }
          // invokeAll blocks until every task has finished or the timeout has passed, and it
          // cancels tasks still running at the timeout. Futures come back in the same order as
          // ruleTasks, which the paired iterators below rely on.
          List<Future<Long>> ruleTaskFutures =
              ruleExecutor.invokeAll(ruleTasks, timeoutDuration, RULE_EXECUTION_TIMEOUT_UNIT);
          if (ruleTaskFutures != null) {
            Iterator<RuleTask> ruleTasksIterator = ruleTasks.iterator();
            Iterator<Future<Long>> futureIterator = ruleTaskFutures.iterator();
            while (futureIterator.hasNext()) {
              RuleTask ruleTask = ruleTasksIterator.next();
              Future<Long> future = futureIterator.next();
              FilterDTO filter = ruleTask.getFilter();
              // A cancelled future means the rule did not finish within the priority's timeout.
              if (future.isCancelled()) {
                onRuleCancel(filter);
              } else {
                try {
                  Long elapsedTime = future.get();
                  if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Rule '%s' id: '%d' finished normally in %d ms.",
                        filter.getName(), filter.getId(), elapsedTime));
                  }
                } catch (ExecutionException e) {
                  onRuleError(filter, e);
                } catch (CancellationException e) {
                  onRuleCancel(filter);
                }
              }
            }
            if (logger.isDebugEnabled()) {
              logger.debug(String.format("Executing %d processing rule(s) with priority = %d"
                  + " finished in %d ms.", ruleTasks.size(), currentPriority,
                System.currentTimeMillis() - executionStartTimestamp));
            }
          } else {
            logger.error(String.format("List of processing rule futures is null for priority %d.", currentPriority));
          }
        }
      } catch (InterruptedException e) {
        // An interrupt is rethrown so the main loop can stop. Any other failure is only logged and
        // the next priority still runs.
        throw e;
      } catch (Throwable t) {
        logger.fatal(t, t);
      }
    }
  }

  /**
   * Performs reaction to the cancellation of the filter execution.
   * @param filter - cancelled filter. */
  private void onRuleCancel(FilterDTO filter) {
    logger.error(String.format("Rule '%s' id: '%d' was cancelled.", filter.getName(), filter.getId()));
    // The window's events are marked as not fitting this filter, and the stateful instance is
    // dropped so the next cycle builds a fresh one.
    eventWindow.markAllEventsAsNotFit(filter.getId());
    statefulRules.remove(filter.getId());
  }

  /**
   * Performs reaction handling rule execution exception.
   * @param filter - the filter which caused the error.
   * @param exception - the error. */
  private void onRuleError(FilterDTO filter, ExecutionException exception) {
    logger.error(String.format("Rule '%s' id: '%d' finished with an error: %s", filter.getName(),
        filter.getId(), exception.getMessage()), exception);
    // Same reaction as a cancellation: events are marked as not fitting and any cached state for
    // the filter is discarded.
    eventWindow.markAllEventsAsNotFit(filter.getId());
    statefulRules.remove(filter.getId());
  }

  /**
   * Calculates execution timeout for the stack of rules with given parameters.
   * @param currentPriority - priority of this rules stack.
   * @param numberOfRulesWithCurrentPriority - number of rules with this priority.
   * @return rule processing timeout.
   */
  private long calculateRuleExecutionTimeout(int currentPriority, int numberOfRulesWithCurrentPriority) {
    // Timeout is in minutes. 3 rules and 50 events give 150 / 10 = 15. 2 rules and 20 events give
    // 4, which is raised to the default of 5.
    long timeout =
        (numberOfRulesWithCurrentPriority * eventWindow.size()) / RULE_EXECUTION_TIMEOUT_DENOMINATOR;
    timeout = (timeout > DEFAULT_RULE_EXECUTION_TIMEOUT) ? timeout : DEFAULT_RULE_EXECUTION_TIMEOUT;
    return timeout;
  }

  /** Returns list of rules that are to be executed with the same priority on a loop.
   * @param currentPriority - priority the returning rules should have
   * @param reloadStatefulRules - should we reload stateful rules?
   * @return List of rules to be executed on loop, having same priority. */
  private List<RuleTask> createRuleTasks(int currentPriority, boolean reloadStatefulRules) {
    List<RuleTask> result = new ArrayList<RuleTask>();
    if (filters != null) {
      for (FilterDTO filter : filters) {
        try {
          if (filter != null && filter.getPriority() == currentPriority) {
            if (logger.isDebugEnabled()) {
              logger
                  .debug(String.format("Found rule for current priority = %d name: '%s' id: %d", currentPriority, filter
                      .getName(), filter.getId()));
            }
            RuleInvoker ruleInvoker =
                new RuleInvoker(remoteServiceManager, eventWindow, filter, externalParameters);
            // Only StatefulRule instances are ever cached, so for other rules this is null and an
            // instance is created on every cycle.
            Object rule = statefulRules.get(filter.getId());
            // Reload touches cached stateful instances only, and it runs even when the filter is
            // now inactive.
            if (reloadStatefulRules && rule != null) {
              long start = System.currentTimeMillis();
              ruleInvoker.reloadRule((StatefulRule) rule);
              logger.info(String.format("Rule with id: %d reloaded in %d ms.", filter.getId(),
                  System.currentTimeMillis() - start));
            }
            if (filter.isActive()) {
              if (rule == null) {
                long start = System.currentTimeMillis();
                rule = ruleInvoker.createRuleInstance();
                logger.info(String.format("Rule with id: %d created in %d ms.", filter.getId(),
                    System.currentTimeMillis() - start));
                // Non-stateful instances are not kept, so no state survives between cycles for
                // them.
                if (rule instanceof StatefulRule) {
                  statefulRules.put(filter.getId(), (StatefulRule) rule);
                }
              } else {// stateful rule instance exists
                ruleInvoker.setRuleInstance(rule);
              }
              RuleTask ruleTask = new RuleTask(ruleInvoker);
              result.add(ruleTask);
            } else { // rule is inactive
              // Events of an inactive filter are marked as not fitting because no task will be run
              // for it.
              eventWindow.markAllEventsAsNotFit(filter.getId());
              if (logger.isDebugEnabled()) {
                logger.debug(String.format("Rule '%s' id: %d is not active and will not be executed.", filter
                    .getName(), filter.getId()));
              }
            }
          }
        } catch (Throwable t) {
          logger.error(t, t);
          // A filter whose task cannot be built is treated like a failed rule for the current
          // window, but its cached instance is kept.
          eventWindow.markAllEventsAsNotFit(filter.getId());
        }
      }
    }
    return result;
  }

  /**
   * Gets highest priority of rules, which we can iterate.
   *
   * The function iterates through all the rules and returns value of the lowest priority ID.
   * 
   * @return the value of the highest priority.
   */
  private int getRuleHighestPriority(Collection<FilterDTO> filters) {
    int priority = Integer.MAX_VALUE;
    if (filters != null) {
      for (FilterDTO filter : filters) {
        if (filter != null && filter.getPriority() < priority) {
          priority = filter.getPriority();
        }
      }
    }
    return priority;
  }

  /**
   * Gets lowest priority of rules, which we can iterate.
   * 
   * The Function iterates through all the rules and returns value of the highest priority ID.
   * 
   * @return the value of the lowest priority.
   */
  private int getRulesLowestPriority(Collection<FilterDTO> filters) {
    int priority = Integer.MIN_VALUE;
    if (filters != null) {
      for (FilterDTO filter : filters) {
        if (filter != null && filter.getPriority() > priority) {
          priority = filter.getPriority();
        }
      }
    }
    return priority;
  }

  /**
   * Checks if any filter was added, modified or deleted.
   * 
   * The function compares old timestamp , saved in private value with a new one, send from the NmsServer. The new
   * timestamp have to be modified in order to signal changings in filters.
   * 
   * @return true, if filters changed.
   */
  private boolean isFilterChanged() {
    long newFilterChangedTimestamp =
        ((FilterService) remoteServiceManager.get(FilterService.class)).getFilterChangedTimeStamp();
    // Any difference counts as a change, not only a newer value. The first call compares against
    // 0.
    boolean result = this.filterChangedTimestamp != newFilterChangedTimestamp;
    if (result) {
      this.filterChangedTimestamp = newFilterChangedTimestamp;
    }
    return result;
  }

  /**
   * Checks if any device was added, modified or deleted.
   * 
   * The function compares old timestamp , saved in private value with a new one, send from the NmsServer. The new
   * timestamp have to be modified in order to signal changings in devices.
   * 
   * @return true, if devices changed.
   */
  private boolean isDeviceChanged() {
    boolean result = false;
    DeviceService deviceService = (DeviceService) remoteServiceManager.get(DeviceService.class);
    if (deviceService != null) {
      try {
        long newDeviceChangeTimestamp = deviceService.getDeviceChangedTimeStamp();
        result = this.deviceChangedTimestamp != newDeviceChangeTimestamp;
        if (result) {
          this.deviceChangedTimestamp = newDeviceChangeTimestamp;
        }
      } catch (Throwable t) {
        logger.error(t, t);
      }
    } else {
      logger.error("Can't obtain last device change timestamp. Device service is null.");
    }
    return result;
  }

  /**
   * Updates filters and internal dependent groups, if any filter was added, modified or deleted to NMS. Also reports
   * changes of devices.
   * @param forceUpdate is true if forced update
   * @return true, if filters or devices were updated.
   */
  private boolean updateFilters(boolean forceUpdate) {
    boolean isUpdated = false;
    // isFilterChanged runs before forceUpdate is checked, so the stored timestamp is refreshed
    // even on a forced update. Swapping the operands would skip that, and the next cycle would
    // reload everything again.
    if (isFilterChanged() || forceUpdate) {
      logger.info("Updating event correlation groups ...");
      // resetting EventCorrelation group.
      eventCorrelationDispatcher
          .updateEventCorrelationConfiguration((FilterService) remoteServiceManager.get(FilterService.class));
      logger.info("Updating processing rules set...");
      logger.info("Getting collection of filters from NMS server...");
      // getting new filters from NMS server using filter service.
      filters = ((FilterService) remoteServiceManager.get(FilterService.class)).getAllFilters();
      logger.info("Getting collection of filters from NMS server DONE.");
      // A null collection is still passed to the script updater and the window. createRuleTasks
      // and the priority scans treat null as no filters.
      if (filters == null) {
        logger.error("Collection of filters is null.");
      }
      // updating rule scripts.
      jrubyScriptUpdater.updateScripts(filters);
      // resetting event correlation rules.
      eventWindow.updateRules(filters);
      isUpdated = true;
    } else if (isDeviceChanged()) {
      isUpdated = true;
    }
    return isUpdated;
  }

  /**
   * Retrieves events gathered from the event buffers.
   * 
   * The function is used in main loop
   * 
   * @return List of events retrieved from the event buffers.
   * @throws InterruptedException - if the waiting was cancelled by interrupting invoker thread.
   */
  private List<EventDTO> getUnprocessedEvents() throws InterruptedException {
    List<EventDTO> result = new ArrayList<EventDTO>();
    // Any window size other than exactly MAX_PACKAGE_SIZE gives 1, so each call takes at most one
    // event from the shared collection. For example, size 899 gives 1, size 900 gives 0, and size
    // 901 gives 1 again.
    int packageSize = MAX_PACKAGE_SIZE - eventWindow.size() == 0 ? 0 : 1;
    if (packageSize > 0) {
      logger.debug("Getting unprocessed events.");
      // The loop repeats until at least one event is taken. A wake-up from await that finds the
      // collection still empty simply waits again.
      while (result == null || result.isEmpty()) {
        try {
          unprocessedEventsLock.lock();
          if (unprocessedEventsCollection.isEmpty()) {
            // await releases unprocessedEventsLock while waiting, so observers can add events and
            // signal isNotEmptyCondition.
            isNotEmptyCondition.await();
          }
          result.addAll(unprocessedEventsCollection);
          if (!result.isEmpty()) {
            // Events are sorted with EventComparator before the first packageSize are taken, so
            // the event handed to the window is the first in comparator order, not in arrival
            // order.
            Collections.sort(result, new EventComparator());
            if (result.size() > packageSize) {
              List<EventDTO> sublist = new ArrayList<EventDTO>();
              sublist.addAll(result.subList(0, packageSize));
              result = sublist;
            }
            // Only the taken events are removed. The rest stay in the shared collection for later
            // calls.
            unprocessedEventsCollection.removeAll(result);
          }
          // This wakes every observer blocked after handing over a batch, even if events are still
          // queued, so each can fetch its next batch.
          isEmptyCondition.signalAll();
        } finally {
          unprocessedEventsLock.unlock();
        }
      }
      if (result.size() > 0) {
        logger.debug(String.format("%d unprocessed event(s) found.", result.size()));
      }
      return result;
    } else {
      logger.warn("There is no space for new events in event window.");
      TimeUnit.SECONDS.sleep(1);
      return result;
    }
  }

  /** Retrieves unprocessed events from buffer and adds them to unprocessedEventsCollection. */
  private class EventBufferObserver implements Runnable {
    /** Seconds to sleep in case of error. */
    private static final long SLEEP_SEC = 5;
    
    /** Event buffer. */
    private EventBuffer<EventDTO> eventBuffer;
    
    /** Thread name. */
    private String threadName;
    
    /** Constructor.
     * @param eventBuffer - Event buffer the observer uses as source of events
     * @param threadName - Name of this observer thread. */
    public EventBufferObserver(EventBuffer<EventDTO> eventBuffer, String threadName) {
      // A null buffer is rejected here rather than failing later inside the observer thread.
      if (eventBuffer == null) {
        throw new IllegalArgumentException("Event buffer must not be null.");
      }
      this.eventBuffer = eventBuffer;
      this.threadName = threadName;
    }

    @Override
    public void run() {
      try {
        if (threadName != null && !threadName.isEmpty()) {
          Thread.currentThread().setName(threadName);
        }
        while (true) {
          try {
            Collection<EventDTO> events = eventBuffer.getUnprocessedEvents(MAX_PACKAGE_SIZE);
            if (events != null && !events.isEmpty()) {
              try {
                unprocessedEventsLock.lock();
                unprocessedEventsCollection.addAll(events);
                // The observer wakes the main loop, then waits on isEmptyCondition until that loop
                // has taken events. This stops an observer from piling up batch after batch.
                isNotEmptyCondition.signal();
                isEmptyCondition.await();
              } finally {
                unprocessedEventsLock.unlock();
              }
            }
          } catch (InterruptedException e) {
            // shutdownNow interrupts a blocked await here, which ends the observer.
            break;
          } catch (Throwable t) {
            logger.error(t, t);
            // The pause after an error stops a failing buffer from being polled in a tight loop.
            // An interrupt during the sleep reaches the outer catch and ends the observer.
            TimeUnit.SECONDS.sleep(SLEEP_SEC);
          }
        }
      } catch (InterruptedException e) {
        // nothing to do
      } finally {
        logger.debug("Event buffer observer finished.");
      }
    }
  }

  @Override
  public void kill() {
    logger.info("Shutting down task manager of ED.");
    // Only a flag is set. A main loop blocked waiting for events sees it after the wait ends, and
    // running rules are not stopped.
    shutdown = true;
  }
}
