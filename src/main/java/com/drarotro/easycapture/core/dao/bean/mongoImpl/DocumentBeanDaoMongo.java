/*
 * Stores document beans in DOCUMENT_BEANS and hands their recognised pages to
 * DocumentDetectionDao, so a bean and its pages are saved and removed together. Loaded beans get
 * the detection DAO attached, so their recognised document can fetch pages later. Document numbers
 * come from an atomic counter in COUNTERS_COLLECTION. The lock flags on beans are cleared per user
 * and console or globally, and the reinterpretation query locks matching beans for the capture
 * server. Filtering and paging of invoices load every match and work on it in memory.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.template.DocumentType;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.Find;
import org.jongo.MongoCollection;

import play.Logger;

/**
 * Keeps the beans in DOCUMENT_BEANS and their pages through the detection DAO.
 */
public class DocumentBeanDaoMongo implements DocumentBeanDao {

    /**
     * Filter value meaning "no filter", compared ignoring case by isAll.
     */
    private static final String ALL = "ALL";

    /**
     * Written into userEditingID and userEditingName when beans are locked for reinterpretation.
     */
    private static final String SYSTEM_USER = "SYSTEM_CAPTURE_SERVER";

    private final AppMongoDatabase database;

    private final MongoCollection collection;

    private final DocumentDetectionDao documentDetectionDao;

    @Inject
    public DocumentBeanDaoMongo(@Named("mongo.db") final AppMongoDatabase pDatabase,
            final DocumentDetectionDao pDocumentDetectionDao) {
        this.database = pDatabase;
        this.collection = pDatabase.get("DOCUMENT_BEANS");
        this.documentDetectionDao = pDocumentDetectionDao;
    }

    @Override
    public DocumentBean getById(final String pId) {
        // Loads the plain bean first, then attaches the page DAO only when a bean was found.
        final DocumentBean bean = getByIdWithoutRPages(pId);
        if (bean != null) {
            addRPageDAOToRDocument(bean);
        }
        return bean;
    }

    @Override
    public DocumentBean getByIdWithoutRPages(final String pId) {
        // Null or malformed ids short-circuit to null; new ObjectId would throw on them.
        if (pId == null || !ObjectId.isValid(pId)) {
            return null;
        }
        return collection.findOne(new ObjectId(pId)).as(DocumentBean.class);
    }

    @Override
    public void save(final DocumentBean pBean) {
        // The bean document is written before its pages.
        collection.save(pBean);
        if (pBean.getRdocument() != null) {
            // pollNewPages hands over the pages added since the last save; each goes to the
            // detection DAO, which replaces any page with the same bean id and number.
            pBean.getRdocument().pollNewPages().forEach(documentDetectionDao::save);
        }
    }

    @Override
    public void saveWithoutRpage(final DocumentBean pBean) {
        // Only the bean document is written; the detection collection is not touched.
        collection.save(pBean);
    }

    @Override
    public void remove(final DocumentBean pBean) {
        // A bean that was never saved has no id, and then nothing is removed.
        if (pBean.getId() != null) {
            collection.remove(new ObjectId(pBean.getId()));
            // Deletes every page stored under the bean's id, whatever its number.
            documentDetectionDao.removePages(pBean.getId());
        }
    }

    @Override
    public long getNextSequence() {
        // findAndModify on the "docId" counter with update $inc seq by 1, returnNew true and
        // upsert true: the first call creates the counter and returns 1, later calls return 2, 3
        // and so on. Mongo applies each call atomically, so concurrent callers get distinct
        // numbers.
        final DBObject counter = database.getDB().getCollection("COUNTERS_COLLECTION").findAndModify(
                new BasicDBObject("_id", "docId"), null, null, false,
                new BasicDBObject("$inc", new BasicDBObject("seq", 1)), true, true);
        // Read as Number and widened, so an int or a long stored in seq both work.
        return ((Number) counter.get("seq")).longValue();
    }

    @Override
    public int unlockDocumentsFromUserAndClientID(final String pLogin, final String pConsoleID) {
        // Only beans locked by this login from this console are unlocked; multi updates all of
        // them, and getN gives how many were matched.
        return collection.update("{locked: true, userEditingIDUser: #, userEditingID: #}", pLogin, pConsoleID)
                .multi().with("{$set: {locked: false}}").getN();
    }

    @Override
    public int unlockDocuments() {
        try {
            // A database error is logged and reported as 0, the same result as when nothing was
            // locked.
            return collection.update("{locked: true}").multi().with("{$set: {locked: false}}").getN();
        } catch (final RuntimeException e) {
            Logger.error("Can't unlock documents", e);
            return 0;
        }
    }

    @Override
    public Iterable<DocumentBean> getDocumentOnReinterpretation() {
        final List<DocumentBean> beans = new ArrayList<>();
        try {
            // The cursor is copied into a list inside the try, so a read error returns the beans
            // copied before it and an empty list when it happens at once.
            collection.find("{state: #}", DocumentState.REINTERPRETATION.name()).as(DocumentBean.class)
                    .forEach(beans::add);
        } catch (final RuntimeException e) {
            Logger.error("Can't read documents in reinterpretation", e);
        }
        return beans;
    }

    @Override
    public Iterable<String> getDocumentsToReinterpret(final Iterable<Buyer> pBuyers,
            final Iterable<ThirdPart> pThirdParts, final boolean pAllThirdParts, final boolean pEmptyThirdPart) {
        // pBuyers must not be null; a null pThirdParts is treated as an empty set.
        final Set<String> buyerIds = new HashSet<>();
        pBuyers.forEach(b -> buyerIds.add(b.getId()));
        final Set<String> thirdPartIds = new HashSet<>();
        if (pThirdParts != null) {
            pThirdParts.forEach(t -> thirdPartIds.add(t.getId()));
        }
        final List<String> ids = new ArrayList<>();
        // The projection loads only buyer, thirdPart and _id, so the other fields of these beans
        // are left unset.
        for (final DocumentBean bean : collection.find("{state: #, locked: false}", DocumentState.WORKFLOW_DONE.name())
                .projection("{buyer: 1, thirdPart: 1}").as(DocumentBean.class)) {
            final String thirdPartId = bean.getThirdPart() == null ? null : bean.getThirdPart().getId();
            // && binds tighter than ||. Example: buyer B1 in the set, no third part,
            // pAllThirdParts false and pEmptyThirdPart true, so the bean is taken; with third part
            // T2 not in the set it is skipped.
            if (bean.getBuyer() != null && buyerIds.contains(bean.getBuyer().getId()) && (pAllThirdParts
                    || thirdPartIds.contains(thirdPartId) || pEmptyThirdPart && thirdPartId == null)) {
                ids.add(bean.getId());
            }
        }
        // Each selected bean is updated one by one, after the whole cursor has been read.
        for (final String id : ids) {
            // Moves the bean to REINTERPRETATION and locks it under the capture server's name,
            // clearing userEditingIDUser.
            collection.update(new ObjectId(id)).with(
                    "{$set: {state: #, locked: true, userEditingID: #, userEditingName: #, userEditingIDUser: null}}",
                    DocumentState.REINTERPRETATION.name(), SYSTEM_USER, SYSTEM_USER);
        }
        return ids;
    }

    @Override
    public Iterable<DocumentBean> getFiltredInvoices(final User pUser, final int pLimit, final int pPage,
            final String pBuyer, final DocumentType pDocumentType, final String pState) {
        // Every matching bean is loaded, and paging is then applied to that list in memory.
        final List<DocumentBean> beans = filter(pBuyer, pDocumentType, pState);
        // A negative limit returns every match, as the interface's -1 does.
        if (pLimit < 0) {
            return beans;
        }
        // Page is 0-based: limit 20 and page 2 skip 40 beans and return the 41st to the 60th; the
        // long cast keeps page * limit from overflowing int.
        return beans.stream().skip((long) pPage * pLimit).limit(pLimit).collect(Collectors.toList());
    }

    @Override
    public long countFiltredInvoices(final User pUser, final String pBuyer, final DocumentType pDocumentType,
            final String pState) {
        // Counts by loading every match, using the same filter as getFiltredInvoices.
        return filter(pBuyer, pDocumentType, pState).size();
    }

    /**
     * Beans of the type, newest first; the buyer is compared on the stored buyer's id.
     */
    private List<DocumentBean> filter(final String pBuyer, final DocumentType pDocumentType, final String pState) {
        final Find find;
        // The state filter is sent to Mongo only when it is not "all"; it is matched against the
        // stored state name.
        if (isAll(pState)) {
            find = collection.find("{documentType: #}", pDocumentType.name());
        } else {
            find = collection.find("{documentType: #, state: #}", pDocumentType.name(), pState);
        }
        final List<DocumentBean> beans = new ArrayList<>();
        for (final DocumentBean bean : find.sort("{documentNumber: -1}").as(DocumentBean.class)) {
            // The buyer filter runs in Java on each loaded bean; a bean without a buyer passes
            // only when the buyer filter is "all".
            if (isAll(pBuyer) || bean.getBuyer() != null && pBuyer.equals(bean.getBuyer().getId())) {
                beans.add(bean);
            }
        }
        return beans;
    }

    private static boolean isAll(final String pFilter) {
        // Null, "" and "all" in any case all mean no filter.
        return pFilter == null || pFilter.isEmpty() || ALL.equalsIgnoreCase(pFilter);
    }

    @Override
    public void addRPageDAOToRDocument(final DocumentBean pBean) {
        // A bean without a recognised document is left as it is.
        if (pBean.getRdocument() != null) {
            pBean.getRdocument().setDocumentDetectionDao(documentDetectionDao);
        }
    }
}
