package com.drarotro.common.db;

import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.SharedVariables;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;

import org.jongo.Jongo;
import org.jongo.MongoCollection;

import play.Logger;

/**
 * Handle on the application's Mongo database: Jongo collections, and the raw database for GridFS.
 */
public class AppMongoDatabase {

    private final DB db;
    private final Jongo jongo;

    public AppMongoDatabase(final DB pDb) {
        this.db = pDb;
        this.jongo = new Jongo(pDb);
    }

    public MongoCollection get(final String pCollectionName) {
        return jongo.getCollection(pCollectionName);
    }

    public DB getDB() {
        return db;
    }

    /**
     * Pings the server and stores the result as the MongoDB status of SharedVariables.
     */
    public void checkDbConnection() {
        MongoDBStatus status;
        try {
            db.command(new BasicDBObject("ping", 1)).throwOnError();
            status = MongoDBStatus.CONNECTED;
        } catch (RuntimeException e) {
            Logger.warn("MongoDB is not reachable: " + e.getMessage());
            status = MongoDBStatus.DISCONNECTED;
        }
        SharedVariables.getInstance().setMongodbStatus(status);
    }
}
