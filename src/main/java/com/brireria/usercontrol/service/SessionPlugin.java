/*
 * Declares a session hook holding the authenticated UserDTO, a rights map, and session tracking by
 * ID and IP for counts and elapsed time.
 */
package com.brireria.usercontrol.service;

import com.brireria.common.dto.UserDTO;

import java.util.Map;

public interface SessionPlugin {
	public static final String SESSION_USER_ATTRIBUTE_NAME = "authenticatedUser";
	public static final String RIGHTS_CONFIGURATION = "rightsConfiguration";
	
	/**
	 * Raw Map, so key and value types are unchecked at compile time.
	 */
	public abstract Map getRightsMap();
		
	abstract public UserDTO getUser();
	
	abstract public void setUser(UserDTO user);
	
	abstract public void addSession(String sessionID, String IP);
	
	abstract public void removeSession(String sessionID, String IP);
	
	abstract public int getSessionCount(String ip);

	abstract public Boolean isSessionManagementEnabled();
	
	abstract public Long getTimeElapsed(String sessionID);
	
}
