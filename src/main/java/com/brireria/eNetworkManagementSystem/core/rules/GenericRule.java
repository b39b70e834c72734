/*
 * Runs a configurable set of internal rules over the events available to this rule. It groups them
 * into pipelines keyed by event filters built from the embedded GenericRuleParameter collection.
 * configureInternalRules, called from the constructor and from reload, builds one
 * InternalRulesPipeline per parameter group, and each pipeline chains its RuleTask stages through
 * SynchronousQueues. execute filters the available events per pipeline and runs the pipelines
 * concurrently. One CyclicBarrier per event plus a synchronizer thread make events enter the
 * pipelines in date order, each leaving every pipeline before the next enters. Internal rules
 * record outcomes in a private EventWindow, which execute folds back into the shared window under
 * this rule's filter id.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ScenarioDTO;
import com.brireria.eNetworkManagementSystem.core.rules.embeddedParameters.GenericRuleParameter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.utils.EventWindow;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleInvoker;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.utils.concurrent.CustomizableThreadFactory;
import com.brireria.eNetworkManagementSystem.utils.rules.EmbeddedRuleParameter;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Rule(name = "Generic rule", description = "", priority = 0, generalRule = true)
public class GenericRule extends BaseStatefulRule {
	private static final Logger logger = Logger.getLogger(GenericRule.class);
	
	/**
	 * Read by configureInternalRules and getGenericRuleParameterById; when it is null or empty no
	 * pipeline is built and execute does nothing beyond its finally step.
	 */
	@EmbeddedRuleParameter(key = "collection")
	private ArrayList<GenericRuleParameter> genericParameterCollection;
	
	/**
	 * Keys come from GenericRuleParameter.getEventFilter, so two parameter groups whose filters
	 * are equal share one key and the later group replaces the earlier. The map is rebuilt
	 * wholesale on every configureInternalRules.
	 */
	private final Map<EventFilter, InternalRulesPipeline> eventFilterToPipeline = new HashMap<EventFilter, InternalRulesPipeline> ();
	/**
	 * Replaced in execute when a previous interrupt has shut it down with shutdownNow.
	 */
	private ExecutorService pipelineExecutor;
	
	/**
	 * Private window that internal rules mark; filled from the shared window at the start of each
	 * execute, merged back and cleared at its end, and replaced on every configureInternalRules.
	 */
	private EventWindow internalEventWindow;
	/**
	 * Never reset, so internal filter ids keep growing across reloads and stay distinct within one
	 * instance.
	 */
	private long internalRuleIdSequencer = 1;
	/**
	 * Key under which this rule's own filter is handed to each internal rule through its
	 * parameters.
	 */
	public static final String PARENT_FILTER = "PARENT_FILTER";
	
	public GenericRule(FilterDTO rule, Map<String, Object> parameters,
			RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		super(rule, parameters, serviceManager, eventWindow);
		pipelineExecutor = createPipelineExecutor();
		
		// A failure outside a single parameter group leaves the constructor as a RuntimeException.
		configureInternalRules(parameters);
	}

	
	private ExecutorService createPipelineExecutor () {
		// A cached pool gives each pipeline passed to invokeAll its own thread at once, which the
		// barrier scheme in execute relies on: every pipeline holding an event must be able to
		// reach that event's barrier at the same time.
		return Executors.newCachedThreadPool(new CustomizableThreadFactory("Pipeline_", true, "GenericRulePipelines", Thread.NORM_PRIORITY));
	}
	
	/**
	 * Linear search by parameter group id; a null id matches the first parameter whose group id is
	 * also null, and null comes back when nothing matches or the collection is null.
	 */
	private GenericRuleParameter getGenericRuleParameterById (Integer parameterId) {
		GenericRuleParameter result = null;
		if (genericParameterCollection != null) {
			for (GenericRuleParameter ruleParameter : genericParameterCollection) {
				if (parameterId != null) {
					if (parameterId.equals(ruleParameter.getParameterGroupId())) {
						result = ruleParameter;
						break;
					}
				}else {
					if (ruleParameter.getParameterGroupId() == null) {
						result = ruleParameter;
						break;
					}
				}
					
			}
		}
		return result;
	}
	
	/**
	 * Rebuilds all pipeline state from scratch. An error inside one parameter group is logged and
	 * only that group is skipped; any other failure is rethrown as a RuntimeException to the
	 * constructor or reload.
	 */
	private void configureInternalRules (Map<String, Object> externalParameters) {
		try {
			// Base map: a copy of the external parameters plus, when both exist, this rule's
			// filter under PARENT_FILTER. With null external parameters the map stays empty and
			// PARENT_FILTER is not added.
			Map<String, Object> ruleParameters = new HashMap<String, Object> ();
			if (externalParameters != null) {
				ruleParameters.putAll(externalParameters);
				if (filter != null) {
					ruleParameters.put(PARENT_FILTER, filter);
				}
			}
			//Create new internal event window
			internalEventWindow = new EventWindow();
			//Close previous rule pipelines
			for (InternalRulesPipeline pipeline : eventFilterToPipeline.values()) {
				if (pipeline != null) {
					// close shuts down the old pipeline's rule-task executor before clear() drops
					// the pipeline.
					pipeline.close();
				}
			}
			//Clear map
			eventFilterToPipeline.clear();
			//Create rule pipelines
			if (genericParameterCollection != null && !genericParameterCollection.isEmpty()) {
				for (GenericRuleParameter generalRuleParameter : genericParameterCollection) {
					try {
						if (generalRuleParameter == null) {
							logger.warn("Null found in GenericRuleParameter collections. Skipping...");
							continue;
						}
						
						// Group ids become pipeline ids and InternalRulesPipeline rejects a null
						// id, so such entries are dropped here rather than failing later.
						if (generalRuleParameter.getParameterGroupId() == null) {
							logger.warn("ParameterGroupId of GenericRuleParameter is null. Skipping...");
							continue;
						}
						
						logger.debug("Parsing generic rule parameter with id: " + generalRuleParameter.getParameterGroupId());
						
						EventFilter eventFilterBasedOnGeneralRuleParameter = generalRuleParameter.getEventFilter(serviceManager);
						List<Class<? extends BaseStatefulRule>> internalRuleClasses = generalRuleParameter.getActiveInternalRules();
						
						if (eventFilterBasedOnGeneralRuleParameter != null) {
							Map<FilterDTO, BaseStatefulRule> filterToInternalRule = null;
							// With no internal rules the pipeline is still registered with a null
							// rule map. Execute then skips it.
							if (internalRuleClasses != null && !internalRuleClasses.isEmpty()) {
								// LinkedHashMap keeps the order of getActiveInternalRules, which
								// becomes the stage order of the pipeline; the map is later read
								// from a pipeline thread.
								filterToInternalRule = Collections.synchronizedMap(new LinkedHashMap<FilterDTO, BaseStatefulRule> ());
								for (Class<? extends BaseStatefulRule> internalRuleClass : internalRuleClasses) {
									FilterDTO internalFilter = createInternalFilter(internalRuleClass);
									if (internalFilter != null) {
										// Registering the filter lets the internal window track
										// processing status under this internal rule's id, which
										// execute reads back when merging.
										internalEventWindow.addRule(internalFilter);
										RuleInvoker ruleInvoker = new RuleInvoker(serviceManager, internalEventWindow, internalFilter);
										// ruleParameters is never null here, so the first branch
										// always runs. The same map is reused for every internal
										// rule of every group, so each rule is created from the
										// base map plus the parameters of all rules built before
										// it, later keys overriding earlier ones.
										if (ruleParameters != null) {
											ruleParameters.putAll(generalRuleParameter.getInternalRuleParameters(internalRuleClass));
										}else {
											ruleParameters = generalRuleParameter.getInternalRuleParameters(internalRuleClass);
										}
										// A null instance leaves that class out of the map, so the
										// pipeline simply has one stage fewer.
										BaseStatefulRule internalRule = (BaseStatefulRule) ruleInvoker.createRuleInstance(ruleParameters);
										if (internalRule != null) {
											filterToInternalRule.put(internalFilter, internalRule);
										}else {
											logger.error("Creating internal processing rule instance failure." + (internalRuleClass != null ? "Rule class" + internalRuleClass.getName() : "Rule class is null."));
										}
									}else {
										logger.warn("Cannot create filter object for internal rule class. " + (internalRuleClass != null ? "Rule class" + internalRuleClass.getName() : "Rule class is null."));
									}
								}
							}else {
								logger.debug("Internal rules are not defined or whole generic rule record is disabled.");
							}
							Integer pipelineId = generalRuleParameter.getParameterGroupId();
							InternalRulesPipeline pipeline = new InternalRulesPipeline(filterToInternalRule, pipelineId, eventFilterBasedOnGeneralRuleParameter);
							// put returns the pipeline already keyed by an equal filter, which is
							// replaced and only logged.
							InternalRulesPipeline previousInternalRulePipeline = eventFilterToPipeline.put(eventFilterBasedOnGeneralRuleParameter, pipeline);
							if (previousInternalRulePipeline != null) {
								logger.error("One of the intenrnal rule pipeline was overriden.");
							}
						}else {
							logger.warn("One of the internal event filters is null.");
						}
					}catch (Throwable t) {
						logger.error("An error occured during creation of internal rule pipeline for generic rule parameter. Generic rule may not work correctly.", t);
					}
				}
			}else {
				logger.debug("Collection of general rule parameters is null or empty.");
			}
			
		}catch (Throwable t) {
			logger.error(t, t);
			throw new RuntimeException (t);
		}
	}

	/**
	 * Returns a new empty list on each call; event selection happens per pipeline in
	 * internalPreprocessing with the filters keyed in eventFilterToPipeline.
	 */
	protected List<EventFilter> createEventFilters() {
		List<EventFilter> result = new ArrayList<EventFilter> ();
		return result;
	}
	
	
	/**
	 * Builds a synthetic filter holding only a fresh id and a scenario naming the rule class.
	 * Example: with the sequencer at 1, the filter gets id 1, the sequencer moves to 2, and the
	 * log prints 2 - 1 = 1. A null class yields null, which the caller logs and skips.
	 */
	private FilterDTO createInternalFilter (Class<?> clazz) {
		FilterDTO result = null;
		if (clazz != null) {
			result = new FilterDTO ();
			result.setId(internalRuleIdSequencer++);
			result.setScenario(new ScenarioDTO ());
			result.getScenario().setScenarioClassName(clazz.getName());
			logger.debug("Internal rule filter with id: " + (internalRuleIdSequencer - 1) + " created.");
		}else {
			logger.debug("Cannot create filter for null rule class.");
		}
		return result;
	}
	
	/**
	 * The base reload runs first, so configureInternalRules sees the state it leaves, including
	 * the filter put under PARENT_FILTER.
	 */
	@Override
	public void reload(FilterDTO filter, Map<String, Object> ruleParameters) {
		super.reload(filter, ruleParameters);
		configureInternalRules(ruleParameters);
	}
	
	/**
	 * One barrier per event available in the current execute, shared by the synchronizer and every
	 * pipeline's producer and consumer; cleared and refilled before pipelines start.
	 */
	private final Map<EventDTO, CyclicBarrier> eventToBarrierMap = Collections.synchronizedMap(new HashMap<EventDTO, CyclicBarrier> ());

	/**
	 * Runs one batch: filter events per pipeline, copy them into the internal window, run
	 * qualifying pipelines in parallel under the barrier protocol, then translate internal
	 * statuses into the shared window. Whatever happens, the finally block calls
	 * markAllEventsAsNotFit for this rule's filter id.
	 */
	public void execute() {
		try {
			if (eventFilterToPipeline != null && !eventFilterToPipeline.isEmpty()) {
				Map<EventFilter, List<EventDTO>> eventFilterToUnprocessedEvents = internalPreprocessing();
				if (eventFilterToUnprocessedEvents != null && !eventFilterToUnprocessedEvents.isEmpty()) {
					// The internal window receives all events available to this rule, not only
					// those matched by some pipeline filter.
					internalEventWindow.addAll(eventWindow.getAvailableEvents(filter.getId()));
					//Execute pipelines
					Collection<InternalRulesPipeline> pipelinesToExecute = new ArrayList<InternalRulesPipeline> ();
					for (EventFilter eventFilter : eventFilterToUnprocessedEvents.keySet()) {
						InternalRulesPipeline pipeline = eventFilterToPipeline.get(eventFilter);
						List<EventDTO> unprocessedEvents = eventFilterToUnprocessedEvents.get(eventFilter);
						if (pipeline != null) {
							// A pipeline runs only with at least one matched event and at least
							// one internal rule; pipelines built with a null rule map stop here.
							if (unprocessedEvents != null && !unprocessedEvents.isEmpty() && pipeline.filterToRuleMap != null && !pipeline.filterToRuleMap.isEmpty()) {
								pipeline.setUnprocessedEvents(unprocessedEvents);
								pipelinesToExecute.add(pipeline);
							}else {
								logger.debug("Pipeline doesn't contain any internal rules or collection of unprocessed events is empty.");
							}
						}else {
							logger.error("Pipeline not found by event filter.");
						}
					}
					
					List<Future<String>> pipelineFutures = null;
					Thread pipelineSynchronizer = null;
					
					try {
						if (pipelinesToExecute != null && !pipelinesToExecute.isEmpty()) {
							
							eventToBarrierMap.clear();	
							Collection<EventDTO> availableEvents = eventWindow.getAvailableEvents(filter.getId());
							if (availableEvents != null && !availableEvents.isEmpty()) {
								for (EventDTO availableEvent : availableEvents) {
									// Size counts the synchronizer plus one party per pipeline
									// holding the event. Example: an event in pipelines A and B
									// gets a barrier of 3; the first trip needs the synchronizer
									// and both producers, the second the synchronizer and both
									// consumers. An event in no pipeline gets size 1 and trips
									// whenever the synchronizer waits alone.
									int barrierSize = 1;
									for (final InternalRulesPipeline pipeline : pipelinesToExecute) {
										if (pipeline.getUnprocessedEvents() != null && pipeline.getUnprocessedEvents().contains(availableEvent)) {
											barrierSize = barrierSize + 1;
										}
									}
									eventToBarrierMap.put(availableEvent, new CyclicBarrier (barrierSize));
								}
								
								final List<EventDTO> sortedEvents = new ArrayList<EventDTO> (availableEvents);
								// Same comparator that internalPreprocessing uses for each
								// pipeline's list, so the synchronizer and every producer meet the
								// barriers in the same sequence; otherwise parties would wait on
								// different barriers and none would trip.
								Collections.sort(sortedEvents, eventDateComparator);
								
								pipelineSynchronizer = new Thread (new Runnable() {
									@Override
									public void run() {									
										try {
											for (EventDTO event : sortedEvents) {
												if (eventToBarrierMap != null && eventToBarrierMap.get(event) != null) {
													logger.debug("Pipeline synchronizer is awaiting on first barrier.");
													// The first await releases this event into every
													// pipeline holding it; the second waits until it has
													// come out of each, so the next event cannot enter
													// any pipeline before this one has left all of them.
													// A CyclicBarrier resets after each trip, so one
													// barrier serves both phases.
													eventToBarrierMap.get(event).await();
													logger.debug("Pipeline synchronizer is awaiting on second barrier.");
													eventToBarrierMap.get(event).await();
													logger.debug("Pipeline synchronizer is released.");
												}else {
													logger.warn("Synchronization barrier not found!");
												}
											}
										} catch (InterruptedException e) {
											logger.error(e, e);
										} catch (BrokenBarrierException e) {
											logger.error(e, e);
										}
									}
								}, "PipelineSynchronizerThread");							
								// Daemon, so a synchronizer left waiting on a barrier does not
								// keep the JVM alive; it is interrupted only in the
								// InterruptedException handler below.
								pipelineSynchronizer.setDaemon(true);
								pipelineSynchronizer.start();
							}
							
							
							// shutdownNow in the interrupt handler leaves the executor unusable,
							// so a fresh one is created on the next execute.
							if ((pipelineExecutor == null || pipelineExecutor.isShutdown())) {
								logger.debug("Pipeline executor is null or shutdown. Creating new pipeline executor.");
								pipelineExecutor = createPipelineExecutor();
							}
							
							// Blocks until every pipeline returns or an hour passes; each pipeline
							// returns null, so the futures carry no result.
							pipelineFutures = pipelineExecutor.invokeAll(pipelinesToExecute, 1, TimeUnit.HOURS);
						}else {
							logger.debug("No pipelines to execute.");
						}
					}catch (InterruptedException e) {
						if (pipelineSynchronizer != null) {
							logger.debug("Interrupting pipeline synchronizer thread.");
							pipelineSynchronizer.interrupt();
						}
						logger.debug("Shutting down pipeline executor.");
						// Interrupting the synchronizer and the pipeline threads pulls them out of
						// barrier waits; the other parties waiting on such a barrier then get
						// BrokenBarrierException.
						pipelineExecutor.shutdownNow();
						if (pipelineExecutor.isTerminated()) {
							logger.debug("Pipeline executor was terminated successfully.");
						}else {
							logger.warn("Some pipelines are still executed. Pipeline executor wans't termineted successfully.");
						}
						logger.error("Pipeline processing was interrupted. " + e.getMessage(), e);
					}
					
					if (pipelineFutures != null && !pipelineFutures.isEmpty()) {
						Iterator<Future<String>> futureIterator = pipelineFutures.iterator();
						while (futureIterator.hasNext()) {
							Future<String> future = futureIterator.next();
							if (!future.isDone()) {
								logger.error("Pipeline processing has not been finished. It is going to be canceled.");
								if (future.cancel(true)) {
									logger.debug("Pipeline processing canceled correctly.");
								}else {
									logger.error("Pipeline processing cannot be canceled.");
								}
							}
						}
					}
					
					logger.debug("Generic rule pipelines processesing finished.");

					// Per event, the first DELETED or WAITING met in the status map's iteration
					// order wins and is copied to the shared window; with neither, the event is
					// marked processed for this rule. Example: statuses {1: NOT_FIT, 2: WAITING}
					// mark it WAITING; {1: NOT_FIT} alone marks it processed.
					if (internalEventWindow != null && !internalEventWindow.isEmpty()) {
						logger.debug("Merging internal event window with external event window.");
						//add changes to external window
						for (EventDTO event : internalEventWindow.getEvents()) {
							Map<Long, RuleEventWindow.EventProcessingStatus> internalProcessingMap = internalEventWindow.getEventProcessingMapForEvent(event);
							if (internalProcessingMap != null) {
								boolean deleted = false;
								boolean waiting = false;
								for (RuleEventWindow.EventProcessingStatus eventProcessingStatus : internalProcessingMap.values()) {
									if (eventProcessingStatus == RuleEventWindow.EventProcessingStatus.DELETED) {
										eventWindow.markEventAsDeleted(event);
										deleted = true;
										break;
									}else {
										if (eventProcessingStatus == RuleEventWindow.EventProcessingStatus.WAITING) {
											eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.WAITING);
											waiting = true;
											break;
										}
									}
								}
								if (!deleted && !waiting) {
									eventWindow.markEventAsProcessed(event, filter.getId());
								}
							}
						}
					}else {
						logger.debug("Internal event window is empty. There is nothin to merge with external event window.");
					}
					// Cleared so the next execute starts from an empty window;
					// configureInternalRules replaces the window instead.
					internalEventWindow.clear();
				}else {
					logger.debug("All unprocessed events were filtered by internal event filters and none internal rule will be executed.");
				}
			}else {
				logger.debug("Collection of internal rules is null or empty.");
			}
		}catch (Throwable t) {
			logger.error(t, t);
		}finally {
			// Runs after every execute, including runs that threw or found nothing to do.
			eventWindow.markAllEventsAsNotFit(filter.getId());
		}
	}
	
	/**
	 * Returns null when there are no pipelines or no available events; otherwise the map holds
	 * only filters that matched at least one event, each list sorted by eventDateComparator.
	 */
	private Map<EventFilter, List<EventDTO>> internalPreprocessing () {
		Map<EventFilter, List<EventDTO>> eventFilterToUnprocessedEvents = null;
		if (eventFilterToPipeline != null && !eventFilterToPipeline.isEmpty()) {
			Collection<EventDTO> unprocessedEvents = eventWindow.getAvailableEvents(filter.getId());
			if (unprocessedEvents != null && !unprocessedEvents.isEmpty()) {
				eventFilterToUnprocessedEvents = new HashMap<EventFilter, List<EventDTO>> ();
				for (EventFilter eventFilter : eventFilterToPipeline.keySet()) {
					Collection<EventDTO> unprocessedEventsForEventFilter = null;
					if (eventFilter != null) {
						unprocessedEventsForEventFilter = eventFilter.filterEvents(unprocessedEvents);
					}else {
						// A null key would take every available event; configureInternalRules
						// never stores one because it skips null filters.
						unprocessedEventsForEventFilter = new ArrayList<EventDTO> (unprocessedEvents);
					}
					if (unprocessedEventsForEventFilter != null && !unprocessedEventsForEventFilter.isEmpty()) {
						// The cast requires filterEvents to return an ArrayList; any other type
						// throws ClassCastException, which execute's outer catch logs.
						Collections.sort((ArrayList<EventDTO>)unprocessedEventsForEventFilter, eventDateComparator);
						eventFilterToUnprocessedEvents.put(eventFilter, (List<EventDTO>)unprocessedEventsForEventFilter);
					}
				}
			}else {
				logger.debug("Available events for generic rule not found.");
			}
		}else {
			logger.debug("Collection of internal rules is null or empty.");
		}
		return eventFilterToUnprocessedEvents;
	}

	@Override
	public void process(EventDTO event) {
		// Events are handled in batches through execute and the pipelines, never one at a time
		// through this rule.
		throw new UnsupportedOperationException();
	}

	public Map<Locales, String> validateParameter(String parameterAnnotKey) {
		return null;
	}
	
	/**
	 * One parameter group's chain of internal rules. call feeds the matched events through
	 * RuleTask stages linked by SynchronousQueues: a producer puts events in at the head, each
	 * stage takes, processes and passes on, and a consumer drains the tail. Producer and consumer
	 * both wait on the shared per-event barriers.
	 */
	private class InternalRulesPipeline implements Callable<String> {
		private final Logger logger = Logger.getLogger(InternalRulesPipeline.class);
		private final Integer piplineId;
		private EventFilter inputEventFilter;
		private List<EventDTO> unprocessedEvents;
		private ExecutorService internalRuleExecutor;
		private ExecutorService producerConsumerExecutor;
		/**
		 * Null when the group had no active internal rules; insertion order defines stage order.
		 */
		private final Map<FilterDTO, BaseStatefulRule> filterToRuleMap;
		
		private InternalRulesPipeline (Map<FilterDTO, BaseStatefulRule> rules, Integer pipelineId, EventFilter inputEventFilter) {
			if (pipelineId == null) {
				throw new NullPointerException ("Cannot create pipeline with null id.");
			}
			logger.debug("Creating internal rule pipeline with id: " + pipelineId);
			this.piplineId = pipelineId;
			this.inputEventFilter = inputEventFilter;
			this.filterToRuleMap = rules;
			logger.debug("Creating internal rule pipeline with id: " + pipelineId + " finished.");
		}
		
		private ExecutorService createProducerConsumerExecutor () {
			// Two threads so producer and consumer run together; with one, the consumer would
			// never start while the producer waits on a barrier that needs the consumer's arrival
			// for the previous event.
			return Executors.newFixedThreadPool(2, new CustomizableThreadFactory("PipelineHelperThread_", true, "PipelineConsumerProducer", Thread.NORM_PRIORITY));
		}
		
		private ExecutorService createInternalRuleExecutor (int size) {
			// Sized to the number of stages so each stage has its own thread; a stage blocked in
			// put holds its thread, and with fewer threads the next stage could never start to
			// take.
			return Executors.newFixedThreadPool(size, new CustomizableThreadFactory("InternalRule_", true, "InternalRules", Thread.NORM_PRIORITY));
		}
		
		/**
		 * Only the rule-task executor is shut down; call recreates it if this pipeline runs again.
		 */
		private void close () {
			if (internalRuleExecutor != null) {
				internalRuleExecutor.shutdown();
			}
		}
		
		/**
		 * Set by execute before submission; it is the same list held in execute's filter-to-events
		 * map, and call clears it in its finally block.
		 */
		public void setUnprocessedEvents (List<EventDTO> events) {
			unprocessedEvents = events;
		}
		
		public List<EventDTO> getUnprocessedEvents () {
			return unprocessedEvents;
		}

		@Override
		public String call() throws Exception {
			long executionStart = System.currentTimeMillis();
			try {
				Thread.currentThread().setName(String.format("Pipeline_%d_active", piplineId));
				if (unprocessedEvents != null && !unprocessedEvents.isEmpty()) {
					
					if (filterToRuleMap != null && !filterToRuleMap.isEmpty()) {
						List<RuleTask> ruleTasks = new ArrayList<RuleTask> ();
						
						//Create internal rule tasks
						Iterator<FilterDTO> filterIterator = filterToRuleMap.keySet().iterator();
						// The map is non-empty here, so next() has an element; tasks follow the
						// map's insertion order, and a null key or value aborts the whole pipeline
						// through the catch below.
						FilterDTO filter = filterIterator.next();
						BaseStatefulRule rule = filterToRuleMap.get(filter);
						if (filter == null || rule == null) {
							throw new NullPointerException ("At least one of the internal rule instance of filter object is null.");
						}
						RuleTask firstRuleTask = new RuleTask (filter, rule, piplineId);						
						ruleTasks.add(firstRuleTask);
						
						while (filterIterator.hasNext()) {
							filter = filterIterator.next();
							rule = filterToRuleMap.get(filter);
							if (filter == null || rule == null) {
								throw new NullPointerException ("At least one of the internal rule instance of filter object is null.");
							}
							RuleTask ruleTask = new RuleTask (filter, rule, piplineId);
							ruleTasks.add(ruleTask);
						}
						
						if (ruleTasks != null && !ruleTasks.isEmpty()) {
							//Create queues between rule tasks
							SynchronousQueue<EventDTO> pipelineIn = new SynchronousQueue<EventDTO> ();
						    SynchronousQueue<EventDTO> pipelineOut = pipelineIn; 
						    for (RuleTask ruleTask : ruleTasks) {
						    	// Every stage takes exactly as many events as the producer puts;
						    	// with 5 events each stage loops 5 times and the consumer takes 5.
						    	ruleTask.packageSize = unprocessedEvents.size();
						    	ruleTask.inputEventQueue = pipelineOut;
						    	ruleTask.outputEventQueue = new SynchronousQueue<EventDTO> ();
						    	pipelineOut = ruleTask.outputEventQueue;
						    }				    
						    
						    final SynchronousQueue<EventDTO> pipelineInput = pipelineIn;
						    final SynchronousQueue<EventDTO> pipelineOutput = pipelineOut;
						    final int id = piplineId;
						    
						    //Create producer and consumer tasks
							Runnable producer = new Runnable () {
								@Override
								public void run() {
									try {
										Thread.currentThread().setName(String.format("Pipeline_%d_Producer", piplineId));
										// The list is date-sorted like the synchronizer's, so the
										// producer waits on each event's barrier in the same
										// sequence and puts an event in only after its first trip.
										for (EventDTO unprocessedEvent : unprocessedEvents) {
											if (eventToBarrierMap != null && eventToBarrierMap.get(unprocessedEvent) != null) {
												logger.debug("Producer thread is awaiting on synchronization barrier.");
												eventToBarrierMap.get(unprocessedEvent).await();
												logger.debug("Producer thread is released.");
											}else {
												logger.warn("Synchronization barrier not found!");
											}
											pipelineInput.put(unprocessedEvent);
										}
									}catch (java.lang.InterruptedException e) {
										logger.error("Feeding thread interrupted.", e);
									} catch (BrokenBarrierException e) {
										logger.error(e, e);
									}finally {
										logger.debug(String.format("Producer thread is finished for pipeline id: %d", id));
									}
								}
							};
							
							Runnable consumer = new Runnable () {
								@Override
								public void run() {
									try {									
										Thread.currentThread().setName(String.format("Pipeline_%d_Consumer", piplineId));
										// Each await here counts toward the event's second trip,
										// which tells the synchronizer this event has left this
										// pipeline.
										for (int i = 0 ; i < unprocessedEvents.size(); i++) {
											EventDTO processedEvent = pipelineOutput.take();
											if (eventToBarrierMap != null && eventToBarrierMap.get(processedEvent) != null) {
												logger.debug("Consumer thread is awaiting on synchronization barrier.");
												eventToBarrierMap.get(processedEvent).await();
												logger.debug("Consumer thread is released.");
											}else {
												logger.warn("Synchronization barrier not found!");
											}
										}
									}catch (InterruptedException e) {
										logger.error("Consuming thread interrupted.", e);
									} catch (BrokenBarrierException e) {
										logger.error(e, e);
									}finally {
										logger.debug(String.format("Consumer thread is finished for pipeline id: %d", id));
									}
								}
							};
							
							//Execute producer and consumer tasks
							if (producerConsumerExecutor == null || producerConsumerExecutor.isShutdown()) {
								logger.debug("Producer-consumer executor is shutdown. Creating new executor.");
								producerConsumerExecutor = createProducerConsumerExecutor();
							}
							Future<?> producerFuture = producerConsumerExecutor.submit(producer);
							Future<?> consumerFuture = producerConsumerExecutor.submit(consumer);
							
							//Execute rule tasks
							if (internalRuleExecutor == null || internalRuleExecutor.isShutdown()) {
								logger.debug("Internal rule task executor is null or shutdown. Creating new executor.");
								internalRuleExecutor = createInternalRuleExecutor(ruleTasks.size());
							}
							// Blocks this pipeline thread until every stage returns or 50 minutes
							// pass, which stays within the hour execute gives the whole pipeline.
							List<Future<Object>> internalRuleFutures = internalRuleExecutor.invokeAll(ruleTasks, 50, TimeUnit.MINUTES);
							
							boolean internalRuleInterrupting = false;
							if (internalRuleFutures != null && !internalRuleFutures.isEmpty()) {
								Iterator<Future<Object>> futureIterator = internalRuleFutures.iterator();
								while (futureIterator.hasNext()) {
									Future<Object> future = futureIterator.next();
									if (!future.isDone()) {
										internalRuleInterrupting = true;
										logger.error("Pipeline processing has not been finished. It is going to be canceled.");
										if (future.cancel(true)) {
											logger.debug("Pipeline processing canceled correctly.");
										}else {
											logger.error("Pipeline processing cannot be canceled.");
										}
									}
								}
							}
							
							// When any stage did not finish, cancel(true) interrupts the producer
							// and consumer out of their puts, takes or barrier waits.
							if (internalRuleInterrupting) {
								
								if (!producerFuture.isDone()) {
									logger.debug("Canceling pipeline producer thread.");
									producerFuture.cancel(true);
								}
								if (!consumerFuture.isDone()) {
									logger.debug("Canceling pipeline consumer thread.");
									consumerFuture.cancel(true);
								}
								
							}else {
								logger.debug("All internal rule tasks completed in normal way.");
								boolean producerConsumerTasksTerminated = false;
								if (producerFuture.isDone() && consumerFuture.isDone()) {
									producerConsumerTasksTerminated = true;
								}else {
									try {
										logger.debug("Shutting down producer-consumer executor.");
										// shutdown lets the running producer and consumer finish
										// while awaitTermination waits at most a minute; because
										// the executor is now shut down, the check before submit
										// creates a new one on the next run.
										producerConsumerExecutor.shutdown();
										logger.debug("Awaiting termination of producer and consumer tasks...");
										producerConsumerTasksTerminated = producerConsumerExecutor.awaitTermination(1, TimeUnit.MINUTES);
									}catch (InterruptedException t) {
										logger.debug("Shutting down producer-consumer executor.");
										producerConsumerExecutor.shutdownNow();
										if (producerConsumerExecutor.isTerminated()) {
											logger.debug("Producer-consumer executor was terminated successfully.");
										}else {
											logger.warn("Producer and/or consumer threads are still executed. Executor wans't termineted successfully.");
										}
										logger.error(t, t);
									}
								}
								if (!producerConsumerTasksTerminated) {
									if (!producerFuture.isDone()) {
										logger.warn("Producer thread doesn't completed in normal way although internal rule tasks does. Canceling pipeline producer thread.");
										producerFuture.cancel(true);
									}
									if (!consumerFuture.isDone()) {
										logger.warn("Consumer thread doesn't completed in normal way although internal rule tasks does. Canceling pipeline consumer thread.");
										consumerFuture.cancel(true);
									}
								}
							}
						}
					}else {
						logger.debug("No internal rules to execute.");
					}
				}else {
					logger.warn("Pipeline was executed for empty collection of unprocessed events.");
				}
			}catch (java.lang.InterruptedException e) {
				// Reached when this pipeline thread is interrupted, as when execute calls
				// shutdownNow; both executors are then forcibly stopped.
				logger.debug("Shutting down producer-consumer executor.");
				producerConsumerExecutor.shutdownNow();
				if (producerConsumerExecutor.isTerminated()) {
					logger.debug("Producer-consumer executor was terminated successfully.");
				}else {
					logger.warn("Producer and/or consumer threads are still executed. Executor wans't termineted successfully.");
				}
				logger.debug("Shutting down rule task executor.");
				internalRuleExecutor.shutdownNow();
				if (internalRuleExecutor.isTerminated()) {
					logger.debug("Rule task executor was terminated successfully.");
				}else {
					logger.warn("Some rule tasks are still executed. Rule task executor wasn't terminated successfully.");
				}
				logger.error(e, e);
			}catch (Throwable t) {
				logger.error (t, t);
			}finally {
				// Cached-pool threads are reused, so the name is changed to mark this pipeline as
				// finished instead of leaving the active name behind.
				Thread.currentThread().setName(String.format("Pieline_%d_finished", piplineId));
				logger.debug("InternalRulePipeline execution finished in " + (System.currentTimeMillis() - executionStart));
				// Clearing empties the list execute also holds, so no events carry into the next
				// run; unprocessedEvents must be set, which execute ensures before submitting.
				unprocessedEvents.clear();
			}
			return null;
		}

		public Integer getPiplineId() {
			return piplineId;
		}

		public EventFilter getInputEventFilter() {
			return inputEventFilter;
		}	
		
	}
	
	/**
	 * One stage of a pipeline: takes packageSize events from inputEventQueue, runs the wrapped
	 * internal rule on each and hands each to outputEventQueue, in that order.
	 */
	private class RuleTask implements Callable<Object> {
		private final Logger logger = Logger.getLogger(RuleTask.class);
		private FilterDTO filter;
		private BaseStatefulRule wrappedRule;
		private SynchronousQueue<EventDTO> inputEventQueue;
		private SynchronousQueue<EventDTO> outputEventQueue;
		/**
		 * Written by the pipeline thread before invokeAll and read by the stage thread; volatile
		 * makes the write visible there.
		 */
		private volatile int packageSize;
		private int pipelineId;
		
		private RuleTask (FilterDTO filter, BaseStatefulRule rule, int pipelineId) {
			if (filter == null) {
				throw new NullPointerException ("Internal filter passed to rule task is null.");
			}			
			if (rule == null) {
				throw new NullPointerException ("Internal rule passed to rule task is null.");
			}
			this.filter = filter;
			this.wrappedRule = rule;
			this.pipelineId = pipelineId;
		}

		@Override
		public Object call() throws Exception {
			try {
				// Only class names containing a dot rename the thread; for example "a.b.FooRule"
				// in pipeline 3 gives "Pipeline_3_FooRule".
				if (filter.getScenario() != null && filter.getScenario().getScenarioClassName() != null && filter.getScenario().getScenarioClassName().lastIndexOf('.') >= 0) {
					String scenarioClassName = filter.getScenario().getScenarioClassName().substring(filter.getScenario().getScenarioClassName().lastIndexOf('.') + 1);
					Thread.currentThread().setName(String.format("Pipeline_%d_%s", pipelineId, scenarioClassName));
				}
				int processedEventsCounter = 0;
				while (processedEventsCounter < packageSize) {
					EventDTO event = inputEventQueue.take();
					processedEventsCounter = processedEventsCounter + 1;
					
					// One event can be inside several pipelines at once between its two barrier
					// trips, so locking on the event keeps two stages from processing the same
					// object at the same time.
					synchronized(event) {
						try {
							wrappedRule.process(event);
						}catch (Throwable t) {
							logger.error("An error occured during execution of internal rule.", t);
							// A failing rule marks the event NOT_FIT for this stage's internal
							// filter id in the internal window, which the merge in execute then
							// reads.
							internalEventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
						}
					}
					
					// The event is forwarded even after a failure; without the put, the next stage
					// and the consumer would wait for an event that never comes until the timeouts
					// run out.
					outputEventQueue.put(event);
				}
			}catch (InterruptedException ie) {
				// An interrupt ends the stage early, and it returns null just as a normal finish
				// does.
				logger.warn("Internal rule processing interrupted.", ie);
			}catch (Throwable t) {
				logger.error(t, t);
			}
			return null;
		}		
	}
}
