/*
 * Checks WSCapture in two ways. Routed requests carry Basic credentials and go through the licence
 * gate. Direct calls run an action as admin through TestApp.call and skip that gate. The licence
 * test stores a refused key and shows the gated routes and the document counter staying closed;
 * its finally drops LICENCES_INFO so later tests start with no licence. The settings test restores
 * the outputs and forbidden-character rules it read, and the export test polls an asynchronous
 * database export until it finishes, then deletes its folder.
 */
package controllers;

import static controllers.authentication.BasicAuthenticationActionTest.assertAnswer;
import static controllers.authentication.BasicAuthenticationActionTest.basic;
import static controllers.authentication.BasicAuthenticationActionTest.clientID;
import static controllers.authentication.BasicAuthenticationActionTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAOUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;
import testutil.TestApp;

/**
 * WSCapture: licence and machine before the gate; settings, export, server information behind it.
 */
public class WSCaptureTest {

    /**
     * Asserts 200, then parses the body as JSON.
     */
    private static JsonNode json(final Result pResult) {
        assertEquals(200, pResult.status());
        return Json.parse(TestApp.body(pResult));
    }

    /**
     * Any object body is turned into JSON; the action runs directly as admin, so routing and the
     * licence gate are skipped.
     */
    private static Result call(final String pMethod, final Object pBody, final Supplier<Result> pAction) {
        Http.RequestBuilder request = new Http.RequestBuilder().method(pMethod);
        if (pBody != null) {
            request.bodyJson(Json.toJson(pBody));
        }
        return TestApp.call(request, TestApp.user("admin"), pAction);
    }

    /**
     * Goes through the router with an Authorization header, so the authentication and licence
     * checks run.
     */
    private static Result editLicence(final String pAuthorization, final String pBody) {
        return Helpers.route(TestApp.get(), new Http.RequestBuilder().method("PUT").uri("/ws/general/editLicence")
                .header("Authorization", pAuthorization).bodyJson(Json.parse(pBody)));
    }

    @Test
    public void licenceIsRefusedAndTheGateStaysClosed() {
        LicencesInfoDAO licencesInfoDAO = TestApp.inject(LicencesInfoDAO.class);
        // Machine id of this host, which the stored licence is expected to carry.
        String machineID = SharedVariables.getInstance().getUidcomputer();
        String admin = basic("admin:admin");
        try {
            // The machine id and the licence information are readable without credentials.
            assertAnswer(200, machineID, get("/ws/general/getMachineID", null, null));
            assertAnswer(404, "NO_LICENCE", get("/ws/general/getLicencesInfos", null, null));
            // With no licence stored, the document counter can't grow.
            assertFalse(LicencesInfoDAOUtil.canIncreaseNbDoc(licencesInfoDAO));

            // A wrong password gives 401 before the licence is looked at; an empty body gives 400.
            assertAnswer(401, "INVALID_USER", editLicence(basic("admin:wrong"), "{\"licence\": \"KEY-1\"}"));
            assertEquals(400, editLicence(admin, "{}").status());
            // A valid user with a rejected key gets 403, yet the key is stored, as the next read
            // shows with this machine id and a count of 0.
            assertAnswer(403, "INVALID_LICENCE", editLicence(admin, "{\"licence\": \"KEY-1\"}"));

            JsonNode stored = json(get("/ws/general/getLicencesInfos", null, null));
            assertEquals("KEY-1", stored.get("licence").asText());
            assertEquals(machineID, stored.get("uidComputer").asText());
            assertEquals(0, stored.get("nbDoc").asInt());
            // Routes behind the gate now answer 401 INVALID_LICENCE, even with valid credentials.
            assertAnswer(401, "INVALID_LICENCE", get("/ws/capture/getSessions", admin, clientID(TestApp.user("admin"))));
            assertAnswer(401, "INVALID_LICENCE", get("/ws/general/getApplicationMode", admin, null));
            // The document counter stays closed.
            assertFalse(LicencesInfoDAOUtil.canIncreaseNbDoc(licencesInfoDAO));
            assertFalse(LicencesInfoDAOUtil.increaseNbDoc(licencesInfoDAO));
        } finally {
            // Drops the whole collection so no licence survives this test.
            MongoUtil.getAppMongoDatabase().get("LICENCES_INFO").remove();
        }
    }

    @Test
    public void settingsReadAndWrite() {
        WSCapture ws = TestApp.inject(WSCapture.class);
        // The mode is returned as plain text, not JSON.
        assertEquals(TestApp.inject(com.drarotro.easycapture.core.services.General.AppService.class).getApplicationMode(),
                TestApp.body(call("GET", null, ws::getApplicationMode)));
        assertTrue(json(call("GET", null, ws::getOutputMethod)).isArray());
        assertTrue(json(call("GET", null, ws::canValidate)).isBoolean());

        // Current settings, written back in finally.
        JsonNode outputs = json(call("GET", null, ws::getStandardOutput));
        JsonNode forbidden = json(call("GET", null, ws::getForbiddenCharProcess));
        try {
            JsonNode one = Json.parse("[{\"outputType\": \"FOLDER\", \"usage\": \"AFTER_VIDEOCODAGE\"}]");
            assertEquals(200, call("PUT", one, ws::setStandardOutput).status());
            assertEquals(one, json(call("GET", null, ws::getStandardOutput)));
            // An object where a list of outputs is expected is refused with 400.
            assertEquals(400, call("PUT", Json.newObject(), ws::setStandardOutput).status());

            JsonNode chars = Json.parse("{\"forbiddenChars\": \"#\", \"replacement\": \"-\"}");
            assertEquals(200, call("PUT", chars, ws::setForbiddenCharProcess).status());
            assertEquals(chars, json(call("GET", null, ws::getForbiddenCharProcess)));
            // A missing body is refused with 400.
            assertEquals(400, call("PUT", null, ws::setForbiddenCharProcess).status());
        } finally {
            call("PUT", outputs, ws::setStandardOutput);
            call("PUT", forbidden, ws::setForbiddenCharProcess);
        }
    }

    @Test
    public void exportHoldsTheCollections() throws Exception {
        WSCapture ws = TestApp.inject(WSCapture.class);
        // Starts the export and returns at once, with the target folder and a state.
        JsonNode status = json(call("POST", null, ws::exportDb));
        File folder = new File(status.get("folder").asText());
        try {
            // Polls every 100 ms for up to 30 s; until DONE, the only state allowed is RUNNING.
            long end = System.currentTimeMillis() + 30000;
            while (!"DONE".equals(status.get("state").asText()) && System.currentTimeMillis() < end) {
                assertEquals("RUNNING", status.get("state").asText());
                Thread.sleep(100);
                status = json(call("GET", null, ws::getExportDbStatus));
            }
            assertEquals("DONE", status.get("state").asText());
            // On completion, the count of collections done equals the total.
            assertEquals(status.get("total").asInt(), status.get("done").asInt());
            String users = new String(Files.readAllBytes(new File(folder, "USERS.json").toPath()), StandardCharsets.UTF_8);
            // The expected text ("login": "admin" with a space) shows the export writes formatted
            // JSON.
            assertTrue(users.contains("\"login\": \"admin\""));
        } finally {
            // Removes the export folder even when the polling or the checks fail.
            FileUtils.deleteDirectory(folder);
        }
    }

    @Test
    public void serverInformationAndObjectID() {
        WSCapture ws = TestApp.inject(WSCapture.class);
        JsonNode info = json(call("GET", null, ws::getInfoServer));
        assertEquals("CONNECTED", info.get("mongodbStatus").asText());
        assertEquals(SharedVariables.getInstance().getUidcomputer(), info.get("machineID").asText());
        assertTrue(info.get("jvm64").asBoolean());
        // getObjectID returns a JSON string holding a valid ObjectId.
        assertTrue(ObjectId.isValid(json(call("GET", null, ws::getObjectID)).asText()));
    }
}
