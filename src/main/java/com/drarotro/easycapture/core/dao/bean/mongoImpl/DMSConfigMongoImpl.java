/*
 * Stores the DMS configuration through one upserting update and reads it back with an unfiltered
 * findOne.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

/**
 * Keeps the DMS configuration as the only document of DMS_CONFIG_COLLECTION.
 */
public class DMSConfigMongoImpl implements DMSConfigDAO {

    private final MongoCollection collection;

    @Inject
    public DMSConfigMongoImpl(@Named("mongo.db") AppMongoDatabase pDatabase) {
        collection = pDatabase.get("DMS_CONFIG_COLLECTION");
    }

    @Override
    public DMSConfig getDMSConfig() {
        // Null when the collection is empty, as the interface requires.
        return collection.findOne().as(DMSConfig.class);
    }

    @Override
    public void save(DMSConfig dmsConfig) {
        // The empty query matches any document and, without multi, only one is replaced by the
        // marshalled config; upsert inserts it when the collection is empty, so the collection
        // never grows past one document.
        collection.update("{}").upsert().with("#", dmsConfig);
    }
}
