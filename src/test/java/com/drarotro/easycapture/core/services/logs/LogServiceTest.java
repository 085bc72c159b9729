/*
 * Creates a buyer through BuyerService, deletes it as admin through the WSThirdParts endpoint,
 * then reads the LOGS collection for the entry whose referenceId is that buyer's id and checks its
 * action, topic, login, message and date.
 */
package com.drarotro.easycapture.core.services.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import controllers.WSThirdParts;

import org.junit.Test;

import play.mvc.Http;
import testutil.TestApp;

/**
 * A logged action (a buyer deleted) is stored by LogActor, at the latest when purgeLogService returns.
 */
public class LogServiceTest {

    @Test
    public void loggedActionIsStored() throws Exception {
        Buyer buyer = new Buyer();
        buyer.setName("log test buyer");
        // The id returned here is the one the delete call and the LOGS lookup both use.
        String id = TestApp.inject(BuyerService.class).addEditBuyer(buyer, TestApp.user("admin"));
        WSThirdParts ws = TestApp.inject(WSThirdParts.class);
        assertEquals(200, TestApp.call(new Http.RequestBuilder().method("DELETE"), TestApp.user("admin"), () -> ws.deleteBuyer(id)).status());

        TestApp.inject(LogService.class).purgeLogService();
        // If no entry has this referenceId, findOne returns null and the next assertion fails.
        DBObject log = MongoUtil.getAppMongoDatabase().getDB().getCollection("LOGS").findOne(new BasicDBObject("referenceId", id));
        assertEquals("DELETE", log.get("action"));
        assertEquals("BUYERS", log.get("topic"));
        assertEquals("admin", log.get("login"));
        assertNotNull(log.get("message"));
        assertNotNull(log.get("date"));
    }
}
