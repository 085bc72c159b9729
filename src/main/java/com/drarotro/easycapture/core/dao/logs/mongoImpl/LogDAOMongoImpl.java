/*
 * Saves each Log into the LOGS collection of the injected "mongo.db" database through Jongo; save
 * inserts a new document, or replaces the stored one with the same id.
 */
package com.drarotro.easycapture.core.dao.logs.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.logs.LogDAO;
import com.drarotro.easycapture.core.model.logs.Log;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

public class LogDAOMongoImpl implements LogDAO {

    private final MongoCollection logs;

    @Inject
    public LogDAOMongoImpl(@Named("mongo.db") AppMongoDatabase pDatabase) {
        this.logs = pDatabase.get("LOGS");
    }

    @Override
    public void save(Log pLog) {
        logs.save(pLog);
    }
}
