/*
 * Reads, saves and decrements the licence held in the LICENCES_INFO collection through Jongo.
 */
package com.drarotro.easycapture.core.dao.licence.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;

import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

/**
 * The licence is the one document of its collection.
 */
public class LicencesInfoDAOmongoImpl implements LicencesInfoDAO {

    private final MongoCollection licences;

    @Inject
    public LicencesInfoDAOmongoImpl(@Named("mongo.db") AppMongoDatabase pDatabase) throws UnknownHostException {
        this.licences = pDatabase.get("LICENCES_INFO");
    }

    @Override
    public LicencesInfo getLicencesInfo() {
        return licences.findOne().as(LicencesInfo.class);
    }

    @Override
    public void save(LicencesInfo pLicencesInfo) {
        licences.save(pLicencesInfo);
    }

    @Override
    public boolean decreaseNbDoc() {
        // Filter and $inc run as one findAndModify, so concurrent callers can't drive nbDoc below
        // 0: with nbDoc 1 the first call gets the document and true, the next finds nothing and
        // gets false.
        return licences.findAndModify("{nbDoc: {$gt: 0}}").with("{$inc: {nbDoc: -1}}").as(LicencesInfo.class) != null;
    }
}
