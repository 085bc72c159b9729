package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.core.model.users.User;

public interface UserDAO {

    Iterable<User> getUsers();

    /**
     * @return the user with that login, or null
     */
    User getUserByLogin(String pLogin);

    void save(User pUser);
}
