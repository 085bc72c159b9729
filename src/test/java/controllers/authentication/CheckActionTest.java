/*
 * Points the MongoDB factory at a local port where nothing listens, requests an invoice image, and
 * expects a 500 whose JSON errorType is MONGODB_CONNEXION_REFUSED. The factory gets the running
 * configuration back in a finally block, and a last request checks that this error is gone once
 * the factory is restored.
 */
package controllers.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.common.utils.MongoUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.typesafe.config.ConfigFactory;

import java.net.ServerSocket;

import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;
import testutil.TestApp;

/**
 * The health check answers MONGODB_CONNEXION_REFUSED while MongoDB can't be reached.
 */
public class CheckActionTest {

    private static Result png() {
        // The invoice id only has to be well formed, since the request is about whether the
        // database can be reached.
        return Helpers.route(TestApp.get(), new Http.RequestBuilder().method("GET").uri("/ws/invoice/5c0e9d4b2f8f3a1b2c3d4e5f/image/png/0"));
    }

    @Test
    public void mongoDownGives500() throws Exception {
        // Starts the application, if it is not running yet, before its Mongo factory is replaced.
        TestApp.get();
        int deadPort;
        // Port 0 asks the system for a free port; the socket closes when the try block ends, so
        // nothing is listening there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Keeps the live configuration so that the finally block can put it back for later tests.
        Configuration running = ConfigurationFactory.getInstance().getConfiguration();
        MongoUtil.createMongoFactory(new Configuration(ConfigFactory.parseString("tools.data.mongodb.protocol=\"mongodb://\", "
                + "tools.data.mongodb.url=\"127.0.0.1\", tools.data.mongodb.port=" + deadPort)));
        try {
            Result result = png();
            assertEquals(500, result.status());
            JsonNode error = Json.parse(TestApp.body(result));
            assertEquals("MONGODB_CONNEXION_REFUSED", error.get("errorType").asText());
        } finally {
            MongoUtil.createMongoFactory(running);
        }
        // With the factory back on the real configuration, the same request no longer reports a
        // refused connection.
        assertFalse(TestApp.body(png()).contains("MONGODB_CONNEXION_REFUSED"));
    }
}
