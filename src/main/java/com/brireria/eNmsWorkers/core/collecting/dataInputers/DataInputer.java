package com.brireria.eNmsWorkers.core.collecting.dataInputers;

import java.util.List;

/**
 * Interface representing data inputer (class that process data to be saved).
 *
 * @param <T> the type of elements in input list
 */
public interface DataInputer<T> {

    /**
     * Processes list of data to save.
     *
     * @param resultsToSave input list of data to save
     * @return returns true if data was processed successfully (false otherwise)
     */
    boolean process(List<T> resultsToSave);

    /**
     * Closes data inputer.
     */
    void close();
}
