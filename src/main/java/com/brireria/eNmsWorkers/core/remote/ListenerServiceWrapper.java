/*
 * Puts each incoming SQL event on an unbounded queue so the caller does not wait on the remote
 * call; one background thread, started in the constructor, drains the queue in batches and passes
 * each batch to the wrapped ListenerService. After forwarding, the thread calls notifyAll on every
 * event in the batch, so a caller can wait on an event object until it has been sent.
 * onPostSqlEvents splits a list back into single-event calls, which then enqueue.
 */
package com.brireria.eNmsWorkers.core.remote;

import com.brireria.eNetworkManagementSystem.core.listener.sql.AbstractPostSqlEvent;
import com.brireria.eNetworkManagementSystem.core.listener.sql.PostSqlDeleteEvent;
import com.brireria.eNetworkManagementSystem.core.listener.sql.PostSqlInsertEvent;
import com.brireria.eNetworkManagementSystem.core.listener.sql.PostSqlUpdateEvent;
import com.brireria.eNetworkManagementSystem.core.service.ListenerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ListenerServiceWrapper implements ListenerService {
	private Thread thread;
	
	private static Logger logger = Logger.getLogger(ListenerServiceWrapper.class);
	private BlockingQueue<AbstractPostSqlEvent> queue = new LinkedBlockingQueue<AbstractPostSqlEvent>();
	
	public ListenerServiceWrapper(final ListenerService service) {
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					List<AbstractPostSqlEvent> list = new ArrayList<AbstractPostSqlEvent>();
					try {
						AbstractPostSqlEvent event = null;
						// take blocks until at least one event exists, then poll collects whatever
						// else is already queued without blocking, so events arriving together go
						// out in one call.
						list.add(queue.take());
						while((event = queue.poll()) != null){
							list.add(event);
						}
					} catch (InterruptedException e) {
						logger.error(e.getMessage(), e);
						// An interrupt ends the loop and with it the worker thread.
						break;
					}
					
					try {
						service.onPostSqlEvents(list);
					} catch (RuntimeException e) {
						logger.error(e.getMessage(), e);
					}
					
					// Waiters are woken even when forwarding failed.
					for (AbstractPostSqlEvent event : list) {
						synchronized (event) {
							event.notifyAll();
						}
					}
				}
			}
		}, "ListenerServiceWrapper");
		
		thread.start();
	}
	
	public void onPostSqlDelete(PostSqlDeleteEvent event) {
		try {
			synchronized (event) {
				queue.put(event);
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void onPostSqlInsert(PostSqlInsertEvent event) {
		try {
			synchronized (event) {
				queue.put(event);
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void onPostSqlUpdate(PostSqlUpdateEvent event) {
		try {
			synchronized (event) {
				queue.put(event);
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void onPostSqlEvents(List<AbstractPostSqlEvent> list) {
		// Events of any other subtype are skipped.
		for (AbstractPostSqlEvent event : list) {
			if (event instanceof PostSqlDeleteEvent) {
				onPostSqlDelete((PostSqlDeleteEvent)event);
			} else if (event instanceof PostSqlInsertEvent) {
				onPostSqlInsert((PostSqlInsertEvent)event);
			} else if (event instanceof PostSqlUpdateEvent) {
				onPostSqlUpdate((PostSqlUpdateEvent)event);
			}
		}
	}

}
