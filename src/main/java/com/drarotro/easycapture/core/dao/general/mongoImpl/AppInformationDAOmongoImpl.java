/*
 * Keeps the application information in APP_INFORMATION_COLLECTION through Jongo, reading the first
 * document and writing with an upsert on the empty query.
 */
package com.drarotro.easycapture.core.dao.general.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.model.general.AppInformation;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

/**
 * Keeps the AppInformation as the only document of APP_INFORMATION_COLLECTION.
 */
public class AppInformationDAOmongoImpl implements AppInformationDAO {

    private final MongoCollection collection;

    @Inject
    public AppInformationDAOmongoImpl(@Named("mongo.db") AppMongoDatabase pDatabase) {
        collection = pDatabase.get("APP_INFORMATION_COLLECTION");
    }

    @Override
    public AppInformation getAppInformation() {
        AppInformation appInformation = collection.findOne().as(AppInformation.class);
        // The default is not stored until save is called.
        return appInformation != null ? appInformation : new AppInformation();
    }

    @Override
    public void save(AppInformation appInformation) {
        // The empty query matches the first document; upsert inserts one only when the collection
        // is empty, so no second document is created.
        collection.update("{}").upsert().with(appInformation);
    }
}
