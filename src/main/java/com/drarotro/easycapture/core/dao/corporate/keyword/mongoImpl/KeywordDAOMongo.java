/*
 * Reads and writes each buyer's keywords in KEYWORDS_COLLECTION through Jongo, matching on the
 * buyerId field. Lookups for several buyers use a single $in query and copy the result into a
 * list.
 */
package com.drarotro.easycapture.core.dao.corporate.keyword.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.corporate.keyword.KeywordDAO;
import com.drarotro.easycapture.core.model.part.keyword.Keywords;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

public class KeywordDAOMongo implements KeywordDAO {

    private final MongoCollection keywords;

    @Inject
    public KeywordDAOMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.keywords = pDatabase.get("KEYWORDS_COLLECTION");
    }

    @Override
    public Keywords getByBuyerId(final String pBuyerId) {
        // Null when the buyer has no keywords; if several documents share the buyerId, one of them
        // is returned.
        return keywords.findOne("{buyerId: #}", pBuyerId).as(Keywords.class);
    }

    @Override
    public List<Keywords> getByBuyerIds(final Collection<String> pBuyerIds) {
        // An empty collection of ids gives an empty list, as $in with no values matches nothing; a
        // buyer with several documents contributes each of them.
        return Lists.newArrayList(keywords.find("{buyerId: {$in: #}}", pBuyerIds).as(Keywords.class).iterator());
    }

    @Override
    public void save(final Keywords pKeywords) {
        // Inserts keywords without an id, giving them one, and replaces the stored document
        // otherwise.
        keywords.save(pKeywords);
    }
}
