/*
 * Stores recognised pages in DOCUMENT_DETECTIONS through Jongo, with at most one page per pair of
 * bean id and page number. Saving first deletes the page stored under that pair and then inserts,
 * and reads, deletes and text search go through the same docId and numPage fields.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.model.rdocument.RPage;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

/**
 * Keeps the recognised pages in DOCUMENT_DETECTIONS, keyed by (docId, numPage).
 */
public class DocumentDetectionDaoMongo implements DocumentDetectionDao {

    private final MongoCollection collection;

    @Inject
    public DocumentDetectionDaoMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.collection = pDatabase.get("DOCUMENT_DETECTIONS");
    }

    @Override
    public void save(final RPage pPage) {
        // Removing first keeps one page per pair; saving page 3 of a bean twice leaves only the
        // second copy.
        removePage(pPage.getDocId(), pPage.numPage);
        collection.insert(pPage);
    }

    @Override
    public RPage getPage(final String pBeanId, final int pNumPage) {
        return collection.findOne("{docId: #, numPage: #}", pBeanId, pNumPage).as(RPage.class);
    }

    @Override
    public void removePage(final String pBeanId, final int pNumPage) {
        // Removes at most the pages stored under this one pair.
        collection.remove("{docId: #, numPage: #}", pBeanId, pNumPage);
    }

    @Override
    public void removePages(final String pBeanId) {
        collection.remove("{docId: #}", pBeanId);
    }

    @Override
    public Iterable<String> getDocumentIfContains(final String pText) {
        final Set<String> ids = new LinkedHashSet<>();
        // Pattern.quote makes the search text a literal, so "a.b" matches only "a.b"; option i
        // ignores case, and only docId is loaded. An empty text matches every page.
        collection.find("{text: {$regex: #, $options: 'i'}}", Pattern.quote(pText)).projection("{docId: 1}")
                .as(RPage.class).forEach(p -> ids.add(p.getDocId()));
        return ids;
    }
}
