/*
 * Remote interface through which a collector's task status is fetched as one DiagnosticInfoDTO.
 */
package com.brireria.eNmsWorkers.diagnostic;

/**
 * What a collector reports of its recent work; exported over RMI.
 */
public interface DiagnosticRemoteService {

	DiagnosticInfoDTO getTasksStatus();
}
