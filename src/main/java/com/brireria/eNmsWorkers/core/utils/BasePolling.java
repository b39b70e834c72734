/*
 * Runs a daemon thread that loops forever, asking a subclass for new cache items and merging them
 * into a shared collection. Each cycle calls poll() and, if the result is non-empty, adds it to
 * cache under a lock on that collection while tracking the highest item index seen. It then evicts
 * expired items under the same lock and sleeps for the configured period, 30 seconds by default.
 */
package com.brireria.eNmsWorkers.core.utils;

import com.brireria.eNetworkManagementSystem.core.dto.CacheItem;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class BasePolling<T extends CacheItem> extends Thread {

    private static final Logger logger = Logger.getLogger(BasePolling.class);
    protected Collection<T> cache;
    protected Collection<T> cacheToSync;
    protected TimeUnit pollingPeriodUnit = TimeUnit.SECONDS;
    protected int pollingPeriodDuration = 30;
    /**
     * Highest getIndex() merged so far. It starts at 0 and only grows: merging items indexed 5 and
     * then 3 leaves it at 5.
     */
    protected long lastCacheItemIndex = 0;
    protected abstract Collection<T> poll();

    public BasePolling(Collection<T> cacheToProcess) {
        // Daemon status lets the JVM exit even though run() never returns.
        this.setDaemon(true);
        this.cache = cacheToProcess;
    }

    public BasePolling(Collection<T> cacheToProcess, TimeUnit pollingPeriodUnit, int pollingPeriodDuration) {
        this(cacheToProcess);
        this.pollingPeriodUnit = pollingPeriodUnit;
        this.pollingPeriodDuration = pollingPeriodDuration;
    }

    @Override
    public void run() {

        while (true) {

            cacheToSync = poll();

            if (cacheToSync != null) {
                if (cacheToSync.size() > 0) {
                    logger.trace("Received new worker notification.");
                    processResult();
                    logger.trace("Worker notification processed correctly.");
                }
                // Eviction runs after every non-null poll, even an empty one, so expired items
                // still age out when nothing new arrives. A null poll skips both merging and
                // eviction.
                manageCache();
            }

            sleep();
        }
    }

    private void sleep() {
        logger.trace("Worker polling thread is going to sleep.");
        try {
            pollingPeriodUnit.sleep(pollingPeriodDuration);
        } catch (InterruptedException e) {
            logger.error("Worker polling thread interrupter.");
            // The unchecked exception escapes run() and ends this polling thread.
            throw new RuntimeException();
        }
    }

    protected void manageCache(){
        if (cache !=null) {
            synchronized (cache) {
                if (cache != null) {
                    Iterator<T> it = cache.iterator();
                    while (it.hasNext()) {
                        T item = it.next();
                        // Items whose expiry is now or earlier (compareTo <= 0) are removed
                        // through the iterator, which avoids a ConcurrentModificationException.
                        if (item.getExpiryDate().compareTo(new Date()) <= 0) {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    protected void processResult() {

        if (cacheToSync != null && cacheToSync.size() != 0) {

            synchronized (cache) {
                for (T cacheItem : cacheToSync) {
                    cache.add(cacheItem);
                    if (lastCacheItemIndex < cacheItem.getIndex()) {
                        lastCacheItemIndex = cacheItem.getIndex();
                    }
                }
            }
            // Clearing also empties the very collection poll() returned, so that collection has to
            // support clear().
            cacheToSync.clear();
        } else {
            logger.trace("There are not any new notifications.");
        }

    }
}
