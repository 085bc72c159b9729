/*
 * Checks a login and password against the stored user and, when they match, adds to that user's
 * rights those of each stored group whose name is in the user's group list.
 */
package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.User;

import javax.inject.Inject;

public class UserService {

    private final UserDAO userDAO;
    private final GroupDAO groupDAO;

    @Inject
    public UserService(UserDAO pUserDAO, GroupDAO pGroupDAO) {
        this.userDAO = pUserDAO;
        this.groupDAO = pGroupDAO;
    }

    /**
     * @return the user with these credentials, carrying the page rights of its groups, or null
     *         when they are not accepted
     */
    public User checkUserAuthentication(String pLogin, String pPassword) {
        User user = userDAO.getUserByLogin(pLogin);
        // An unknown login and a wrong password both give null, so the caller can't tell them
        // apart.
        if (user == null || !user.checkPassword(pPassword)) {
            return null;
        }
        for (Group group : groupDAO.getGroups()) {
            if (user.getGroups().contains(group.getName())) {
                user.getRights().addAll(group.getRights());
            }
        }
        return user;
    }
}
