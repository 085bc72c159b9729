/*
 * Keeps user groups in the GROUPS collection of the injected "mongo.db" database through Jongo.
 */
package com.drarotro.easycapture.core.dao.user.mongoImpl;

import com.google.common.collect.Lists;
import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.model.users.Group;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

public class GroupDAOmongoImpl implements GroupDAO {

    private final MongoCollection groups;

    @Inject
    public GroupDAOmongoImpl(@Named("mongo.db") AppMongoDatabase pDatabase) {
        this.groups = pDatabase.get("GROUPS");
    }

    @Override
    public Iterable<Group> getGroups() {
        // Loads every group into a list, so the result can be iterated more than once and holds
        // the whole collection in memory.
        return Lists.newArrayList(groups.find().as(Group.class).iterator());
    }

    @Override
    public void save(Group pGroup) {
        groups.save(pGroup);
    }
}
