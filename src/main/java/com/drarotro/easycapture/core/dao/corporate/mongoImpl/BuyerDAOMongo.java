/*
 * Reads and writes buyers in BUYERS_COLLECTION through Jongo and returns the query results as
 * lists. Lookups by id return null for null or malformed ids, while removal wraps Mongo failures
 * in DaoDatabaseException.
 */
package com.drarotro.easycapture.core.dao.corporate.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.google.common.collect.Lists;
import com.mongodb.MongoException;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.MongoCollection;

public class BuyerDAOMongo implements BuyerDAO {

    private final MongoCollection buyers;

    @Inject
    public BuyerDAOMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.buyers = pDatabase.get("BUYERS_COLLECTION");
    }

    @Override
    public Buyer getBuyerById(final String pId) {
        // Null or malformed ids return null without querying.
        if (pId == null || !ObjectId.isValid(pId)) {
            return null;
        }
        return buyers.findOne(new ObjectId(pId)).as(Buyer.class);
    }

    @Override
    public List<Buyer> getAll() {
        // The cursor is copied into a list.
        return Lists.newArrayList(buyers.find().as(Buyer.class).iterator());
    }

    @Override
    public List<Buyer> getShareableBuyers() {
        // Only buyers whose thirdPartSharable field is true.
        return Lists.newArrayList(buyers.find("{thirdPartSharable: true}").as(Buyer.class).iterator());
    }

    @Override
    public void save(final Buyer pBuyer) {
        // Inserts a buyer without an id, which it then gets, and replaces the stored buyer
        // otherwise.
        buyers.save(pBuyer);
    }

    @Override
    public void remove(final Buyer pBuyer) {
        try {
            // A null or malformed id makes new ObjectId throw IllegalArgumentException, which is
            // not a MongoException and so passes through unwrapped.
            buyers.remove(new ObjectId(pBuyer.getId()));
        } catch (MongoException e) {
            // Mongo failures are rethrown unchecked, with the buyer's id in the message.
            throw new DaoDatabaseException("Can't remove buyer " + pBuyer.getId(), e);
        }
    }
}
