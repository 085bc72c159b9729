/*
 * Sends GET requests through the router of the full application with an optional Authorization
 * header and an optional clientID header, and checks each status together with its exact body. In
 * the test, each kind of bad input stops at a different step: a missing or unreadable header gives
 * an empty 401, bad credentials or a foreign clientID give INVALID_USER, and a missing clientID
 * gives 400. Only a request that passes every step reaches the licence check, which answers
 * NO_LICENCE because no licence is stored. The static helpers are public so that other tests can
 * build the same requests.
 */
package controllers.authentication;

import static org.junit.Assert.assertEquals;

import com.drarotro.common.OBContext;
import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.users.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;
import testutil.TestApp;

/**
 * The authentication and licence gate, from the start: no licence is stored, so a valid user ends at NO_LICENCE.
 */
public class BasicAuthenticationActionTest {

    /**
     * Either header is left off when its argument is null, which is how the test builds requests
     * without credentials or without a clientID.
     */
    public static Result get(final String pUri, final String pAuthorization, final String pClientID) {
        Http.RequestBuilder request = new Http.RequestBuilder().method("GET").uri(pUri);
        if (pAuthorization != null) {
            request.header("Authorization", pAuthorization);
        }
        if (pClientID != null) {
            request.header("clientID", pClientID);
        }
        return Helpers.route(TestApp.get(), request);
    }

    public static String basic(final String pCredentials) {
        // ISO-8859-1 maps each character to one byte before Base64, so for example "admin:admin"
        // is encoded as those 11 bytes.
        return "Basic " + Base64.getEncoder().encodeToString(pCredentials.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static String clientID(final User pUser) {
        // The id is the one SharedVariables generates for this user in the WEBSERVICE context, the
        // same value the gate later checks.
        return SharedVariables.getInstance().getGeneratedID(pUser, OBContext.WEBSERVICE);
    }

    public static void assertAnswer(final int pStatus, final String pBody, final Result pResult) {
        assertEquals(pStatus, pResult.status());
        assertEquals(pBody, TestApp.body(pResult));
    }

    @Test
    public void gateAnswersFromTheStart() {
        String sessions = "/ws/capture/getSessions";
        String admin = basic("admin:admin");
        String clientID = clientID(TestApp.user("admin"));
        assertAnswer(401, "", get(sessions, null, clientID));
        // "!!" is not valid Base64, and like a missing header it gives 401 with an empty body.
        assertAnswer(401, "", get(sessions, "Basic !!", clientID));
        // The user name ends at the first ':', so this reads as user admin with password
        // "admin:x", which is wrong.
        assertAnswer(401, "INVALID_USER", get(sessions, basic("admin:admin:x"), clientID));
        assertAnswer(401, "INVALID_USER", get(sessions, basic("admin:wrong"), clientID));
        assertAnswer(401, "INVALID_USER", get(sessions, basic("nobody:admin"), clientID));
        // Without a clientID the gate answers 400, with the empty id appended after "Bad Id : ".
        assertAnswer(400, "Bad Id : ", get(sessions, admin, null));
        // A clientID that getGeneratedID did not make for this user does not verify.
        assertAnswer(401, "INVALID_USER", get(sessions, admin, "console-own-id"));
        // The user is built but never saved, so its generated id does not belong to the admin
        // caller.
        assertAnswer(401, "INVALID_USER", get(sessions, admin, clientID(new User("someone", "else"))));
        assertAnswer(401, "NO_LICENCE", get(sessions, admin, clientID));
        // A password may hold ':'; the user name ends at the first one.
        User colon = new User("colon", "pass:word");
        TestApp.inject(UserDAO.class).save(colon);
        // The user name is "colon" and the rest, "pass:word", is the password, so the request gets
        // past authentication to the licence check.
        assertAnswer(401, "NO_LICENCE", get(sessions, basic("colon:pass:word"), clientID(colon)));
        // LightAuthenticationAction makes the clientID itself.
        assertAnswer(401, "NO_LICENCE", get("/ws/general/getApplicationMode", admin, null));
        assertAnswer(401, "INVALID_USER", get("/ws/general/getApplicationMode", basic("admin:wrong"), null));
    }
}
