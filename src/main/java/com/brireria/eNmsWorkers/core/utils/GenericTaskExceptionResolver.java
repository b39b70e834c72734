/*
 * Turns a failure raised during data collection into a DataCollectionStatus, records a WorkerInfo
 * entry with CollectorDiagnosticService, and logs the caller's errorMessage together with details
 * of the throwable. The instanceof checks run from top to bottom, so a throwable that matches
 * several branches is handled by the first one. Anything unmatched is reported as
 * COLLECTION_FAILED, with its stack trace logged at debug level.
 */
package com.brireria.eNmsWorkers.core.utils;

import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.exception.VxProbingException;
import com.brireria.eNetworkManagementSystem.core.exception.VxSNMPUncheckedException;
import com.brireria.eNetworkManagementSystem.core.exception.VxUnexpectedValueException;
import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;
import com.brireria.eNmsWorkers.core.model.WorkerInfo;
import com.brireria.eNmsWorkers.core.service.CollectorDiagnosticService;

import org.apache.log4j.Logger;

/**
 * GenericResolver of the actual exception
 */
public class GenericTaskExceptionResolver {

    /**
     * The returned status is null only when a VxSNMPUncheckedException carries an error code other
     * than -1 to -4; in that case nothing is recorded or logged.
     */
    public static DataCollectionStatus resolveThrowable(Throwable t, Logger logger, String errorMessage) {
        DataCollectionStatus collectionStatus = null;
        if(t instanceof VxSNMPUncheckedException) {
            switch (((VxSNMPUncheckedException) t).getErrorCode()) {
                // Code -1 maps to COLLECTION_TIMEOUT and logs at debug level, the same handling as
                // the TimeoutException and InterruptedException branches below.
                case -1:
                    collectionStatus = DataCollectionStatus.COLLECTION_TIMEOUT;
                    CollectorDiagnosticService.addWorkerInfo(new WorkerInfo("no value", 1));
                    logger.debug(errorMessage + "\n" + ((VxSNMPUncheckedException) t).getMessage());
                    break;
                // Codes -3 and -2 share one branch, which stores the exception message in the
                // WorkerInfo and logs it at error level.
                case -3:
                case -2:
                    collectionStatus = DataCollectionStatus.COLLECTION_FAILED;
                    CollectorDiagnosticService.addWorkerInfo(new WorkerInfo(((VxSNMPUncheckedException) t).getMessage(),
                            2));
                    logger.error(errorMessage + "\n" + ((VxSNMPUncheckedException) t).getMessage());
                    break;
                case -4:
                    collectionStatus = DataCollectionStatus.COLLECTION_FAILED;
                    String exceptionString = ((VxSNMPUncheckedException) t).getMessage();
                    // For code -4 the cause text is appended after the message, so both appear:
                    // message "m" with cause c gives "m\n" followed by c.toString().
                    if (((VxSNMPUncheckedException) t).getCause() != null)
                        exceptionString += "\n" + t.getCause().toString();
                    CollectorDiagnosticService.addWorkerInfo(new WorkerInfo(errorMessage +
                            exceptionString, 2));
                    logger.error(errorMessage +
                            exceptionString);
                    break;
            }
        } else if(t instanceof VxUnexpectedValueException){
            collectionStatus = DataCollectionStatus.COLLECTION_UNEXPECTED_VALUE;
            CollectorDiagnosticService.addWorkerInfo(new WorkerInfo("unexpected value", 3));
            logger.debug(errorMessage + "\n" + ((VxUnexpectedValueException) t).getMessage());
        } else if(t instanceof TimeoutException){
            collectionStatus = DataCollectionStatus.COLLECTION_TIMEOUT;
            CollectorDiagnosticService.addWorkerInfo(new WorkerInfo("no value", 1));
            logger.debug(errorMessage + "\n" + ((TimeoutException) t).getMessage());
        } else if(t instanceof InterruptedException){
            collectionStatus = DataCollectionStatus.COLLECTION_TIMEOUT;
            CollectorDiagnosticService.addWorkerInfo(new WorkerInfo("no value", 1));
            logger.debug(errorMessage + "\n" + t.getMessage());
        } else if (t instanceof VxProbingException) {
            collectionStatus = DataCollectionStatus.COLLECTION_PROBING_ERROR;
            String exceptionString = ((VxProbingException) t).getMessage();
            // Here and in the next branch the cause text replaces the exception message instead of
            // being appended to it.
            if (t.getCause() != null)
                exceptionString = t.getCause().toString();
            CollectorDiagnosticService.addWorkerInfo(new WorkerInfo(errorMessage +
                    exceptionString, 2));
            logger.error(errorMessage + "\n" + exceptionString);
        } else if(t instanceof VxGeneralException) {
            collectionStatus = DataCollectionStatus.COLLECTION_FAILED;
            String exceptionString = ((VxGeneralException) t).getMessage();
            if (t.getCause() != null)
                exceptionString = t.getCause().toString();
            CollectorDiagnosticService.addWorkerInfo(new WorkerInfo(errorMessage +
                    exceptionString, 2));
            logger.error(errorMessage + "\n" + exceptionString);
        } else {
            // Fallback for any other throwable; unlike the typed branches, its WorkerInfo carries
            // a fixed text rather than the error message.
            collectionStatus = DataCollectionStatus.COLLECTION_FAILED;
            logger.debug(errorMessage);
            logger.debug(t, t);

            CollectorDiagnosticService.addWorkerInfo(new WorkerInfo("no value", 2));
        }
        return collectionStatus;
    }


}
