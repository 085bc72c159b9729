/*
 * Storage of user groups: read all of them, or save one.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.core.model.users.Group;

public interface GroupDAO {

    Iterable<Group> getGroups();

    void save(Group pGroup);
}
