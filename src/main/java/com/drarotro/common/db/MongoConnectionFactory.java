package com.drarotro.common.db;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;

/**
 * Holds the Mongo client opened from the configured address and opens the application database on it.
 */
public class MongoConnectionFactory {

    // Short timeouts: the connection is checked on every CheckAction request.
    private static final int TIMEOUT_MS = 2000;

    private final MongoClient client;

    public MongoConnectionFactory(final String pUri) {
        MongoClientOptions.Builder options = MongoClientOptions.builder()
                .serverSelectionTimeout(TIMEOUT_MS).connectTimeout(TIMEOUT_MS);
        this.client = new MongoClient(new MongoClientURI(pUri, options));
    }

    public AppMongoDatabase openDatabase(final String pDatabaseName) {
        return new AppMongoDatabase(client.getDB(pDatabaseName));
    }
}
