/*
 * Keeps users in the USERS collection through Jongo: lists all of them, finds one by login and
 * saves one.
 */
package com.drarotro.easycapture.core.dao.user.mongoImpl;

import com.google.common.collect.Lists;
import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.users.User;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

public class UserDAOmongoImpl implements UserDAO {

    private final MongoCollection users;

    @Inject
    public UserDAOmongoImpl(@Named("mongo.db") AppMongoDatabase pDatabase) {
        this.users = pDatabase.get("USERS");
    }

    @Override
    public Iterable<User> getUsers() {
        // Copies all users into a list.
        return Lists.newArrayList(users.find().as(User.class).iterator());
    }

    @Override
    public User getUserByLogin(String pLogin) {
        // Gives null when no user has that login; if several share it, findOne returns one of
        // them.
        return users.findOne("{login: #}", pLogin).as(User.class);
    }

    @Override
    public void save(User pUser) {
        users.save(pUser);
    }
}
