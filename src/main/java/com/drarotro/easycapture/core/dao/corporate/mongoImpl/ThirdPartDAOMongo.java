/*
 * Reads and writes third parts in the THIRDPARTS_COLLECTION of the injected "mongo.db" database
 * through Jongo, whose # placeholders bind the arguments that follow. An id that is null or not a
 * valid ObjectId gives null or false without any query being sent.
 */
package com.drarotro.easycapture.core.dao.corporate.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.Find;
import org.jongo.MongoCollection;

public class ThirdPartDAOMongo implements ThirdPartDAO {

    private final MongoCollection thirdParts;

    @Inject
    public ThirdPartDAOMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.thirdParts = pDatabase.get("THIRDPARTS_COLLECTION");
    }

    @Override
    public ThirdPart getById(final String pId) {
        if (pId == null || !ObjectId.isValid(pId)) {
            return null;
        }
        return thirdParts.findOne(new ObjectId(pId)).as(ThirdPart.class);
    }

    @Override
    public List<ThirdPart> getByBuyers(final Collection<String> pBuyerIds, final AThirdPart.THIRD_PART_TYPE pType) {
        // A null type drops the type filter, so every third part of those buyers comes back; an
        // empty id collection matches nothing.
        final Find find = pType == null ? thirdParts.find("{buyerId: {$in: #}}", pBuyerIds)
                : thirdParts.find("{buyerId: {$in: #}, type: #}", pBuyerIds, pType);
        return Lists.newArrayList(find.as(ThirdPart.class).iterator());
    }

    @Override
    public List<ThirdPart> getByBuyerAndName(final String pBuyerId, final AThirdPart.THIRD_PART_TYPE pType, final Pattern pName,
            final int pSkip, final int pLimit) {
        // The pattern is matched as a regular expression on name; sorting before skip and limit
        // keeps pages stable, e.g. skip 20, limit 10 gives the 21st to 30th names.
        return Lists.newArrayList(thirdParts.find("{buyerId: #, type: #, name: #}", pBuyerId, pType, pName).sort("{name: 1}")
                .skip(pSkip).limit(pLimit).as(ThirdPart.class).iterator());
    }

    @Override
    public void save(final ThirdPart pThirdPart) {
        thirdParts.save(pThirdPart);
    }

    @Override
    public boolean remove(final String pId) {
        return pId != null && ObjectId.isValid(pId) && thirdParts.remove(new ObjectId(pId)).getN() > 0;
    }
}
