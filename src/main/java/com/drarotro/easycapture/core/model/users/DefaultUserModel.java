package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.model.users.Rights.PageRight;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The groups and users created at the first start: an administrators group with every page right,
 * and its user "admin" (password "admin").
 */
public class DefaultUserModel {

    private static final String ADMINISTRATORS = "ADMINISTRATORS";

    private final List<Group> groups;
    private final List<User> users;

    public DefaultUserModel() {
        groups = Collections.singletonList(new Group(ADMINISTRATORS, Arrays.asList(PageRight.PAGE_RIGHT.values())));
        User admin = new User("admin", "admin");
        admin.getGroups().add(ADMINISTRATORS);
        users = Collections.singletonList(admin);
    }

    public Iterable<Group> getGroups() {
        return groups;
    }

    public Iterable<User> getUsers() {
        return users;
    }
}
