package com.drarotro.easycapture;

import static org.junit.Assert.assertEquals;

import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.MongoUtil;

import org.junit.Test;

import testutil.TestApp;

/**
 * Server start: OBGlobal runs at start, with MongoDB connected, and seeds the document counter once.
 */
public class OBGlobalTest {

    @Test
    public void startSeedsTheCounter() {
        TestApp.get();
        assertEquals(MongoDBStatus.CONNECTED, SharedVariables.getInstance().getMongodbStatus());
        assertEquals(1, MongoUtil.getAppMongoDatabase().get("COUNTERS_COLLECTION").count("{_id: 'docId'}"));
    }
}
