/*
 * Checks that the admin user and the ADMINISTRATORS group each exist exactly once, and that
 * running OBGlobal's initUserSystem again adds no duplicates. It then checks that authentication
 * accepts only the exact login and password pair and returns a user carrying the group's page
 * rights.
 */
package com.drarotro.easycapture.core.services.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.OBGlobal;
import com.drarotro.easycapture.core.model.users.Rights.PageRight;
import com.drarotro.easycapture.core.model.users.User;

import java.lang.reflect.Method;

import org.jongo.MongoCollection;
import org.junit.Test;

import testutil.TestApp;

/**
 * Default users, created once at the first start, and the credentials check.
 */
public class UserServiceTest {

    @Test
    public void defaultUsersOnce() throws Exception {
        MongoCollection users = MongoUtil.getAppMongoDatabase().get("USERS");
        MongoCollection groups = MongoUtil.getAppMongoDatabase().get("GROUPS");
        assertEquals(1, users.count("{login: 'admin'}"));
        assertEquals(1, groups.count("{name: 'ADMINISTRATORS'}"));
        // What a second start runs: the collections hold entries, so nothing is added.
        Method initUserSystem = OBGlobal.class.getDeclaredMethod("initUserSystem");
        initUserSystem.setAccessible(true);
        initUserSystem.invoke(TestApp.inject(OBGlobal.class));
        assertEquals(1, users.count("{login: 'admin'}"));
        assertEquals(1, groups.count("{name: 'ADMINISTRATORS'}"));
        // No user record holds the plain password 'admin', even though logging in with 'admin'
        // succeeds.
        assertEquals(0, users.count("{password: 'admin'}"));
    }

    @Test
    public void credentialsAreChecked() {
        UserService userService = TestApp.inject(UserService.class);
        User admin = userService.checkUserAuthentication("admin", "admin");
        assertEquals("admin", admin.getLogin());
        // The group's rights come with the user.
        assertTrue(admin.canAccessPage(PageRight.PAGE_RIGHT.ACCOUNTS_ENTRY));
        // The check is case-sensitive: 'Admin' is refused.
        assertNull(userService.checkUserAuthentication("admin", "Admin"));
        assertNull(userService.checkUserAuthentication("admin", ""));
        assertNull(userService.checkUserAuthentication("nobody", "admin"));
    }
}
