/*
 * Extends the common remote user services with lookups of users and managers by group and of a
 * group by id.
 */
package com.brireria.eadministratorconsole.remote.service;

import com.brireria.common.dto.UserDTO;
import com.brireria.common.dto.UserGroupDTO;
import com.brireria.common.service.RemoteCommonUserServices;

import java.util.Collection;

public interface RemoteUserServices extends RemoteCommonUserServices {

	public Collection<UserDTO> getUsersInGroup(long userGroupId);
	
	/**
	 * Takes the group as a whole UserGroupDTO, whereas getUsersInGroup takes only a primitive long
	 * id.
	 */
	public Collection<UserDTO> getManagersInGroup(UserGroupDTO userGroupId);
	
	public UserGroupDTO getUserGroupById(long id);
}
