/*
 * Keeps diagnostic entries from every worker in one static queue shared by all instances, and
 * reports per-worker counts over the last five minutes. addWorkerInfo appends an entry and, at
 * most once per 600000 ms, trims old entries from the head. getTasksStatus reads the queue without
 * the lock, relying on the weakly consistent iterator of ConcurrentLinkedQueue.
 */
package com.brireria.eNmsWorkers.core.service;

import com.brireria.eNmsWorkers.core.model.WorkerInfo;
import com.brireria.eNmsWorkers.diagnostic.DiagnosticInfoDTO;
import com.brireria.eNmsWorkers.diagnostic.DiagnosticRemoteService;

import java.util.concurrent.ConcurrentLinkedQueue;

public class CollectorDiagnosticService implements DiagnosticRemoteService {

	private static ConcurrentLinkedQueue<WorkerInfo> diagnosticQueue = new ConcurrentLinkedQueue<WorkerInfo>();
	private String workerName;
	private static long oldestDate = System.currentTimeMillis(); 

	/**
	 * Static synchronization makes concurrent adders take turns, so only one of them runs the trim
	 * at a time.
	 */
	public static synchronized void addWorkerInfo(WorkerInfo info){
		diagnosticQueue.offer(info);
		if(oldestDate < System.currentTimeMillis() - 600000){
			oldestDate = System.currentTimeMillis();
			// Polls from the head while entries are more than 400000 ms older than the new mark,
			// so entries from roughly the last 6.7 minutes stay.
			for(WorkerInfo i = diagnosticQueue.poll(); oldestDate - i.getDiagnosticTime().getTime() > 400000; i = diagnosticQueue.poll());
		}
		
	}
	
	/**
	 * Gets workerName.
	 * @return value of workerName
	 */
	public String getWorkerName() {
		return workerName;
	}

	/**
	 * Sets workerName.
	 * @param workerName the value to set
	 */
	public void setWorkerName(String workerName) {
		this.workerName = workerName;
	}

	@Override
	public DiagnosticInfoDTO getTasksStatus() {
		StringBuilder sb = new StringBuilder();
		sb.append("Over the last 5 minutes " + workerName +" collect ");
		int dataNum = 0;
		int timeoutNum = 0;
		long now = System.currentTimeMillis();
		for(WorkerInfo i : diagnosticQueue){
			// For example, an entry 200000 ms old is counted and one 350000 ms old is not. Types
			// other than 0 (data) and 1 (timeout) are ignored.
			if(now - i.getDiagnosticTime().getTime() < 300000){
				if(i.getDiagnosticType() == 0)dataNum++;
				else if(i.getDiagnosticType() == 1)timeoutNum++;
			} 
		}
		sb.append(dataNum + " data and ");
		sb.append(timeoutNum + " timeouts.");
		
		DiagnosticInfoDTO info = new DiagnosticInfoDTO();
		info.addInfo("status", sb.toString());
		return info;
	}
	
}
