/*
 * Declares user-group lookups: every group, a collection of Long ids for a user id, and one group
 * by id.
 */
package com.brireria.eadministratorconsole.remote.service;

import com.brireria.common.dto.UserGroupDTO;

import java.util.Collection;

public interface RemoteUserGroupService {
	Collection<UserGroupDTO> getAllGroups();
	
	Collection<Long> getUserGroups(Long userId);
	
	UserGroupDTO getById(long id);
}
