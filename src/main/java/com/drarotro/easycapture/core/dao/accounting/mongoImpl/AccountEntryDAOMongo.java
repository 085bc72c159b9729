/*
 * Stores accounting entries in MongoDB through Jongo, and also edits the bundle collection because
 * WAITING bundles keep copies of their entries in an accountEntries array. An entry is unexported
 * while its export flag is false, and bundled while bundleID is set. setExportedByBundle and
 * removeBundleID act on all entries of one bundle; after removeBundleID those entries show up
 * again in getUnbundledEntries.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;

import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.MongoCollection;

public class AccountEntryDAOMongo implements AccountEntryDAO {

    private final MongoCollection collection;
    /**
     * Same collection as AccountEntryBundleDAOMongo; only deleteCurrentAccountEntryByDocummentBean
     * writes to it here.
     */
    private final MongoCollection bundles;

    @Inject
    public AccountEntryDAOMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.collection = pDatabase.get("ACCOUNT_ENTRY_COLLECTION");
        this.bundles = pDatabase.get("ACCOUNT_ENTRY_BUNDLE_COLLECTION");
    }

    @Override
    public AccountEntry getLastFromDocumentBean(final String pDocumentBeanId) {
        // Sorting by date descending before findOne picks the newest entry of the document.
        return collection.findOne("{documentBeanId: #}", pDocumentBeanId).orderBy("{date: -1}").as(AccountEntry.class);
    }

    @Override
    public void deleteCurrentAccountEntryByDocummentBean(final String pDocumentBeanId) {
        // First the unexported entries themselves, then their copies inside WAITING bundles;
        // bundles in other states keep theirs, and multi applies the $pull to every matching
        // bundle, not just the first.
        collection.remove("{documentBeanId: #, export: false}", pDocumentBeanId);
        bundles.update("{state: #, 'accountEntries.documentBeanId': #}", AccountEntryBundle.STATE.WAITING.name(), pDocumentBeanId).multi()
                .with("{$pull: {accountEntries: {documentBeanId: #, export: false}}}", pDocumentBeanId);
    }

    @Override
    public Iterable<AccountEntry> getAlreadyModifiedEntry(final AccountEntry pAccountEntry) {
        // An entry without an id cannot have copies, and a null parameter would match every entry
        // whose source field is null or missing.
        if (pAccountEntry.getId() == null || pAccountEntry.getId().isEmpty()) {
            return Collections.emptyList();
        }
        return collection.find("{accountEntrySourceIfModified: #}", pAccountEntry.getId()).as(AccountEntry.class);
    }

    @Override
    public AccountEntry getById(final String pId) {
        return pId != null && ObjectId.isValid(pId) ? collection.findOne(new ObjectId(pId)).as(AccountEntry.class) : null;
    }

    @Override
    public Iterable<AccountEntry> getUnbundledEntries(final String pBuyerID, final FinancialPeriod pFinancialPeriod, final Ledger pLedger) {
        // $in with null and '' treats a missing, null or empty bundleID as unbundled.
        return collection.find("{buyerID: #, 'financialPeriod._id': #, 'ledger._id': #, export: false, bundleID: {$in: [null, '']}}",
                pBuyerID, AccountEntryBundleDAOMongo.toObjectId(pFinancialPeriod), AccountEntryBundleDAOMongo.toObjectId(pLedger))
                .as(AccountEntry.class);
    }

    @Override
    public long countUnexportedEntries(final String pBuyerID) {
        if (pBuyerID == null) {
            // A null buyer counts across all buyers rather than matching entries that have no
            // buyer.
            return collection.count("{export: false}");
        }
        return collection.count("{buyerID: #, export: false}", pBuyerID);
    }

    @Override
    public void save(final AccountEntry pAccountEntry) {
        collection.save(pAccountEntry);
    }

    @Override
    public void delete(final String pId) {
        if (pId != null && ObjectId.isValid(pId)) {
            collection.remove(new ObjectId(pId));
        }
    }

    @Override
    public void setExportedByBundle(final String pBundleID) {
        // multi marks every entry of the bundle, not only the first one found.
        collection.update("{bundleID: #}", pBundleID).multi().with("{$set: {export: true}}");
    }

    @Override
    public void removeBundleID(final String pBundleID) {
        // Drops bundleID from every entry of the bundle, so they count as unbundled again.
        collection.update("{bundleID: #}", pBundleID).multi().with("{$unset: {bundleID: ''}}");
    }
}
