/*
 * Registers clients directly on the SharedVariables singleton, then lists and removes them through
 * WSCapture actions that TestApp.call runs as the admin user. The limit is derived from the
 * clients already present, so earlier state does not change the outcome. The steps depend on their
 * order: later registrations rely on slots freed by earlier removals. The ids it added are
 * unregistered at the end.
 */
package com.drarotro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.model.users.User;
import com.fasterxml.jackson.databind.JsonNode;

import controllers.WSCapture;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import testutil.TestApp;

/**
 * Sessions: the clients the licence counts, as WSCapture lists and removes them.
 */
public class SharedVariablesTest {

    /**
     * Runs getSessions and asserts 200 and that no session's user has a password, then collects
     * every clientID value found anywhere in the JSON tree.
     */
    private static List<String> sessionIDs(final User pUser, final WSCapture pWs) {
        Result result = TestApp.call(new Http.RequestBuilder(), pUser, pWs::getSessions);
        assertEquals(200, result.status());
        JsonNode sessions = Json.parse(TestApp.body(result));
        sessions.forEach(session -> assertFalse(session.get("user").has("password")));
        return sessions.findValuesAsText("clientID").stream().collect(Collectors.toList());
    }

    private static Result removeSession(final User pUser, final WSCapture pWs, final JsonNode pBody) {
        return TestApp.call(new Http.RequestBuilder().method("POST").bodyJson(pBody), pUser, pWs::removeSession);
    }

    @Test
    public void sessionsAreCountedListedAndRemoved() {
        SharedVariables shared = SharedVariables.getInstance();
        WSCapture ws = TestApp.inject(WSCapture.class);
        User admin = TestApp.user("admin");
        // This leaves three free slots: with 2 clients already present, max is 5, so sessions-1,
        // sessions-2 and test-client fill it and sessions-3 is refused.
        int max = shared.getClients().size() + 3;
        assertEquals(LicenceResult.OK, shared.registerClient("sessions-1", "console", admin, max));
        // A known clientID is refreshed, not counted twice.
        assertEquals(LicenceResult.OK, shared.registerClient("sessions-1", "console", admin, max));
        assertEquals(LicenceResult.OK, shared.registerClient("sessions-2", "", admin, max));
        assertEquals(LicenceResult.OK, shared.registerClient("test-client", "", admin, max));
        assertEquals(LicenceResult.TOO_MANY_CONNECTION, shared.registerClient("sessions-3", "", admin, max));

        List<String> ids = sessionIDs(admin, ws);
        // Exactly one sessions-1 entry shows that the second registration refreshed it.
        assertEquals(1, ids.stream().filter("sessions-1"::equals).count());
        assertTrue(ids.contains("sessions-2") && ids.contains("test-client"));

        // The first removal gives 200, the repeat gives 404 because the id is gone, and a body
        // without clientID gives 400.
        assertEquals(200, removeSession(admin, ws, Json.parse("{\"clientID\": \"sessions-1\"}")).status());
        assertEquals(404, removeSession(admin, ws, Json.parse("{\"clientID\": \"sessions-1\"}")).status());
        assertEquals(400, removeSession(admin, ws, Json.newObject()).status());
        // unRegisterClient frees the caller's own slot ("test-client" in TestApp.call).
        assertEquals(200, TestApp.call(new Http.RequestBuilder().method("DELETE"), admin, ws::unRegisterClient).status());
        ids = sessionIDs(admin, ws);
        // Both the removal by id and the caller's own unregistration took effect.
        assertFalse(ids.contains("sessions-1") || ids.contains("test-client"));
        // With two slots freed, sessions-3 now fits under the same max.
        assertEquals(LicenceResult.OK, shared.registerClient("sessions-3", "", admin, max));
        // Drops the ids still registered by this test so they do not count against later tests.
        shared.unRegisterClient("sessions-2");
        shared.unRegisterClient("sessions-3");
    }
}
