/*
 * Tests the DMS controller against an in-process DMSServer started once per class on a free local
 * port with admin/admin credentials. Before each test, a configuration pointing at that server
 * with manual scan is saved through the router. route sends routed requests, call runs an action
 * directly as admin, and dms uses the server's own REST API to set up or inspect folders, types
 * and documents. The absorption test chains a buyer with a DMS input folder, the DMSAbsorption
 * actor and getDocuments, then polls both the server and the DOCUMENT_BEANS collection for the
 * moved documents.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorRef;

import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.actors.messages.DMSStringMessage;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.scheduler.DMSAbsorption;
import com.fasterxml.jackson.databind.JsonNode;

import dms.DMSServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Observer;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import play.inject.BindingKey;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;
import testutil.TestApp;

/**
 * The DMS web services against an in-process DMS stand-in (bulk limit 2) that the stored configuration names.
 */
public class WSDMSTest {

    /**
     * Shared by all tests; created in startDMS and stopped in stopDMS.
     */
    private static DMSServer dms;
    private static int port;

    @BeforeClass
    public static void startDMS() throws Exception {
        port = freePort();
        dms = new DMSServer("127.0.0.1", port, "admin", "admin", 2).start();
    }

    @AfterClass
    public static void stopDMS() {
        dms.stop();
    }

    @Before
    public void configure() {
        // Resets the configuration, since some tests save other ports or fields.
        assertEquals(200, saveConfig(port, false).status());
    }

    @Test
    public void connectionAndConfiguration() throws Exception {
        List<Object> notifications = new ArrayList<>();
        // Records each key that SharedVariables notifies while the saves below run.
        Observer observer = (o, key) -> notifications.add(key);
        SharedVariables.getInstance().addObserver(observer);
        try {
            // From the saved manual scan, the three saves emit AUTO_SCAN (off to on), UPDATED (on
            // to on) and MANUAL_SCAN (on to off); the @Before save came before the observer, so it
            // is not recorded.
            saveConfig(port, true);
            saveConfig(port, true);
            saveConfig(port, false);
        } finally {
            // Removed in finally so the observer can't collect notifications from later tests.
            SharedVariables.getInstance().deleteObserver(observer);
        }
        assertEquals(List.of("DMS_CONFIG_AUTO_SCAN", "DMS_CONFIG_UPDATED", "DMS_CONFIG_MANUAL_SCAN"), notifications);
        JsonNode config = Json.parse(TestApp.body(route("GET", "/ws/dms/getDMSConfig", null)));
        assertEquals(Integer.toString(port), config.get("port").asText());
        assertTrue(config.get("canValidate").asBoolean());
        assertEquals("Connexion OK", TestApp.body(route("GET", "/ws/dms/checkConnexion", null)));
        // A JSON null body is refused with 400.
        assertEquals(400, route("POST", "/ws/dms/saveDMSConfig", Json.parse("null")).status());
        // a new configuration replaces the stored one, with the fields it leaves out
        route("POST", "/ws/dms/saveDMSConfig", Json.parse("{\"protocol\":\"http://\",\"login\":\"admin\",\"autoScan\":false}"));
        // path gives a missing node, whose textValue is null, so this checks that the port field
        // is gone.
        assertNull(Json.parse(TestApp.body(route("GET", "/ws/dms/getDMSConfig", null))).path("port").textValue());

        // A port that nothing listens on makes checkConnexion answer 500; the next test's @Before
        // restores the working port.
        saveConfig(freePort(), false);
        Result failed = route("GET", "/ws/dms/checkConnexion", null);
        assertEquals(500, failed.status());
        assertEquals("Connexion Failed", TestApp.body(failed));
    }

    @Test
    public void typesMetadatasAndUsers() throws Exception {
        // Form-encoded save with an empty id creates a new type on the DMS for INVOICE documents.
        Result created = form("name=WSDMSTest%20invoices&id=&docType=INVOICE");
        assertEquals("OK", TestApp.body(created));
        JsonNode config = Json.parse(TestApp.body(route("GET", "/ws/dms/getDMSConfig", null)));
        String typeId = config.get("dmsTypes").get(0).get("id").asText();
        assertTrue(config.get("canValidate").asBoolean());
        // The metadata pushed to the new type match the stored bindings one for one.
        JsonNode pushed = dms("GET", "/types/" + typeId + "/metadata", null);
        assertTrue(pushed.size() > 0);
        assertEquals(pushed.size(), config.get("captureToDMSes").size());
        assertTrue(TestApp.body(route("GET", "/ws/dms/getDMSTypes", null)).contains("WSDMSTest invoices"));

        JsonNode metadatas = Json.parse(TestApp.body(route("GET", "/ws/dms/getDMSMetadatas/" + typeId + "/INVOICE", null)));
        assertEquals(pushed.get(0).get("name").asText(), metadatas.get(0).get("idCaptureField").asText());
        // An unknown type fails with 500 through the router; an empty type id called directly
        // gives 400.
        assertEquals(500, route("GET", "/ws/dms/getDMSMetadatas/unknown/INVOICE", null).status());
        assertEquals(400, TestApp.inject(WSDMS.class).getDMSMetadatas("", "INVOICE").status());

        // Choosing an existing type clears that document type's bindings and stops validation until they are set.
        String existing = dms("POST", "/types", Json.parse("{\"name\":\"WSDMSTest existing\"}")).get("id").asText();
        form("name=WSDMSTest%20existing&id=" + existing + "&docType=INVOICE");
        config = Json.parse(TestApp.body(route("GET", "/ws/dms/getDMSConfig", null)));
        assertEquals(existing, config.get("dmsTypes").get(0).get("id").asText());
        assertEquals(1, config.get("dmsTypes").size());
        assertEquals(0, config.get("captureToDMSes").size());
        assertFalse(config.get("canValidate").asBoolean());

        // The server's admin login is listed and flagged as a system user.
        JsonNode users = Json.parse(TestApp.body(route("GET", "/ws/dms/getDMSUsers", null)));
        assertEquals("admin", users.get(0).get("login").asText());
        assertTrue(users.get(0).get("system").asBoolean());
    }

    @Test
    public void foldersBrowseCreateRename() throws Exception {
        WSDMS ws = TestApp.inject(WSDMS.class);
        // A folder is created under the parent given by DMSParentFolder; the answer carries its
        // new iddms.
        JsonNode folder = Json.parse(TestApp.body(call(Json.parse("{\"DMSFolder\":{\"name\":\"WSDMSTest folder\"},\"DMSParentFolder\":{\"iddms\":\"root\"}}"), ws::createDMSFolder)));
        String id = folder.get("iddms").asText();
        // "_" lists the root, which now holds the new folder.
        assertTrue(TestApp.body(call(null, () -> ws.getDMSItems("_"))).contains("\"iddms\":\"" + id + "\""));
        // Without a parent and without an iddms, the call is refused with 400.
        assertEquals(400, call(Json.parse("{\"DMSFolder\":{\"name\":\"orphan\"}}"), ws::createDMSFolder).status());

        // The same action with an iddms and no parent renames that folder instead of creating one.
        JsonNode renamed = Json.parse(TestApp.body(call(Json.parse("{\"DMSFolder\":{\"iddms\":\"" + id + "\",\"name\":\"WSDMSTest renamed\"}}"), ws::createDMSFolder)));
        assertEquals("WSDMSTest renamed", renamed.get("name").asText());
        assertTrue(dms("GET", "/folders/root/children", null).toString().contains("\"id\":\"" + id + "\",\"name\":\"WSDMSTest renamed\""));
        // The new folder is empty, so its listing is "[]".
        assertEquals("[]", TestApp.body(call(null, () -> ws.getDMSItems(id))));
    }

    /**
     * The watcher's tick leaves documents in place while the licence refuses them; getDocuments counts them and moves
     * them, in batches of the bulk limit, into the existing processing folder (named in another case), and hands each
     * to capture with its DMS id.
     */
    @Test
    public void absorption() throws Exception {
        WSThirdParts thirdParts = TestApp.inject(WSThirdParts.class);
        // An input folder with a PROCESS subfolder; each document gets content from dms with a
        // null body, which sends "%PDF-1.4".
        String input = dms("POST", "/folders", Json.parse("{\"parentId\":\"root\",\"name\":\"WSDMSTest input\"}")).get("id").asText();
        String process = dms("POST", "/folders", Json.parse("{\"parentId\":\"" + input + "\",\"name\":\"PROCESS\"}")).get("id").asText();
        List<String> documents = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String id = dms("POST", "/documents", Json.parse("{\"name\":\"scan" + i + ".pdf\",\"folderId\":\"" + input + "\"}")).get("id").asText();
            dms("PUT", "/documents/" + id + "/content", null);
            documents.add(id);
        }
        // Registers a buyer whose DMS input is that folder; the body returned is the buyer id.
        String buyerId = TestApp.body(call(Json.parse("{\"buyer\":{\"name\":\"WSDMSTest buyer\",\"dmsfolderInput\":[{\"dmsFolder\":{\"iddms\":\""
                + input + "\"}}]}}"), () -> {
                    try {
                        return thirdParts.editBuyerList();
                    } catch (Exception e) {
                        // editBuyerList declares checked exceptions, which a Supplier can't throw.
                        throw new IllegalStateException(e);
                    }
                }));

        // The watcher actor is looked up by its qualifier and sent a look-for-new-documents
        // message, then given a second to act.
        ActorRef watcher = TestApp.get().injector().instanceOf(new BindingKey<>(ActorRef.class).qualifiedWith("DMSAbsorption").asScala());
        watcher.tell(new DMSStringMessage(DMSAbsorption.MSG_LOOK_FOR_NEW_DOCUMENTS), null);
        Thread.sleep(1000);
        // 4 children are the three documents plus PROCESS.
        assertEquals(4, dms("GET", "/folders/" + input + "/children", null).size());

        assertEquals("3", TestApp.body(call(null, () -> TestApp.inject(WSDMS.class).getDocuments(buyerId))));
        // Waits up to 5 s (50 × 100 ms) for the moves, which finish after getDocuments answers.
        for (int i = 0; i < 50 && dms("GET", "/folders/" + process + "/children", null).size() < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, dms("GET", "/folders/" + process + "/children", null).size());
        // Only PROCESS is left in the input folder.
        assertEquals(1, dms("GET", "/folders/" + input + "/children", null).size());
        for (String id : documents) {
            // Polls up to 5 s per document for a bean whose dmsOutput.idDMSDocument names it, then
            // requires exactly one.
            for (int i = 0; i < 50 && MongoUtil.getAppMongoDatabase().get("DOCUMENT_BEANS").count("{'dmsOutput.idDMSDocument': #}", id) == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, MongoUtil.getAppMongoDatabase().get("DOCUMENT_BEANS").count("{'dmsOutput.idDMSDocument': #}", id));
        }
        // A well-formed id of no buyer made in this test is refused with 400.
        assertEquals(400, call(null, () -> TestApp.inject(WSDMS.class).getDocuments("5c0e9d4b2f8f3a1b2c3d4e5f")).status());
    }

    /**
     * The port is sent as a JSON string.
     */
    private static Result saveConfig(int pPort, boolean pAutoScan) {
        return route("POST", "/ws/dms/saveDMSConfig", Json.parse("{\"protocol\":\"http://\",\"address\":\"127.0.0.1\",\"port\":\"" + pPort
                + "\",\"login\":\"admin\",\"password\":\"admin\",\"autoScan\":" + pAutoScan + "}"));
    }

    private static Result form(String pBody) {
        // Raw body with a form content type, sent through the router.
        return Helpers.route(TestApp.get(), new Http.RequestBuilder().method("POST").uri("/ws/dms/saveType")
                .bodyRaw(pBody.getBytes()).header("Content-Type", "application/x-www-form-urlencoded"));
    }

    private static Result route(String pMethod, String pUri, JsonNode pBody) {
        Http.RequestBuilder request = new Http.RequestBuilder().method(pMethod).uri(pUri);
        // Routed, so the controller's routes and actions take part.
        return Helpers.route(TestApp.get(), pBody == null ? request : request.bodyJson(pBody));
    }

    private static Result call(JsonNode pBody, Supplier<Result> pAction) {
        // GET when there is no body, otherwise POST with the JSON.
        Http.RequestBuilder request = new Http.RequestBuilder().method(pBody == null ? "GET" : "POST");
        User admin = TestApp.user("admin");
        return TestApp.call(pBody == null ? request : request.bodyJson(pBody), admin, pAction);
    }

    /** A call on the DMS stand-in's own API, as another DMS client would make it. */
    private static JsonNode dms(String pMethod, String pPath, JsonNode pBody) throws Exception {
        // Basic admin:admin. GET sends no body; other methods send the JSON or, when it is null,
        // "%PDF-1.4" as file content. An empty answer becomes null.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api" + pPath))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
                .method(pMethod, "GET".equals(pMethod) ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(pBody == null ? "%PDF-1.4" : pBody.toString())).build();
        String answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return answer.isEmpty() ? null : Json.parse(answer);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. try-with-resources closes the socket before
        // the number is returned, so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
