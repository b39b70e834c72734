/*
 * Declares user operations callable remotely: full and light user listings, lookup by id,
 * authentication with or without a client IP, saving with or without image, logout with or without
 * IP, and password reminders.
 */
package com.brireria.common.service;

import com.brireria.common.dto.SimpleUserDTO;
import com.brireria.common.dto.UserDTO;

import java.rmi.Remote;
import java.util.Collection;

public interface RemoteCommonUserServices extends Remote {

	public Collection<UserDTO> getAllUsers() ;
	
	public UserDTO authenticateUser(String name, String password) ;
	
	public UserDTO authenticateUserWithIP(String name, String password, String ip) ;
	
	public void saveUser(UserDTO user) ;

	public UserDTO saveUserWithImage(UserDTO user);
	
	public void logoutUser(SimpleUserDTO  user) ;
	
	public void logoutUserWithIP(SimpleUserDTO  user, String sIP) ;
	
	public UserDTO getById(long id);
	
	public void remindUserPassword(String login);
	
	public Collection<UserDTO> getAllUsersLight(); 
}
