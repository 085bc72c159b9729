/*
 * Stores accounting entry bundles in MongoDB through Jongo. A bundle's context is its buyer,
 * financial period and ledger; the ledger and period are embedded, so queries match them on their
 * _id, which toObjectId builds. AccountEntryDAOMongo uses the same helper for entries.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.MongoCollection;

public class AccountEntryBundleDAOMongo implements AccountEntryBundleDAO {

    private final MongoCollection collection;

    @Inject
    public AccountEntryBundleDAOMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.collection = pDatabase.get("ACCOUNT_ENTRY_BUNDLE_COLLECTION");
    }

    /**
     * The stored form of an embedded ledger's or period's id, so that a context is matched on it.
     */
    static ObjectId toObjectId(final Object pLedgerOrPeriod) {
        // Anything that is neither a Ledger nor a FinancialPeriod, null included, gives null.
        String id = null;
        if (pLedgerOrPeriod instanceof Ledger) {
            id = ((Ledger) pLedgerOrPeriod).getId();
        } else if (pLedgerOrPeriod instanceof FinancialPeriod) {
            id = ((FinancialPeriod) pLedgerOrPeriod).getId();
        }
        // A null id gives a null parameter, which in MongoDB matches documents where the field is
        // null or missing; an id that is not valid hex makes new ObjectId throw
        // IllegalArgumentException.
        return id != null ? new ObjectId(id) : null;
    }

    @Override
    public AccountEntryBundle getByID(final String pId) {
        return pId != null && ObjectId.isValid(pId) ? collection.findOne(new ObjectId(pId)).as(AccountEntryBundle.class) : null;
    }

    @Override
    public AccountEntryBundle getGoodBundleForAccountEntry(final String pBuyerID, final FinancialPeriod pFinancialPeriod,
                                                           final Ledger pLedger, final String pModifiedBundleID) {
        // Null and empty both mean a bundle with no source: the query then matches a source field
        // that is null or absent.
        final String source = pModifiedBundleID == null || pModifiedBundleID.isEmpty() ? null : pModifiedBundleID;
        return collection.findOne("{buyerID: #, state: #, 'financialPeriod._id': #, 'ledger._id': #, accountEntryBundleSourceIfModified: #}",
                pBuyerID, AccountEntryBundle.STATE.WAITING.name(), toObjectId(pFinancialPeriod), toObjectId(pLedger), source)
                .as(AccountEntryBundle.class);
    }

    @Override
    public Iterable<AccountEntryBundle> getBundles(final String pBuyerID, final AccountEntryBundle.STATE pState, final int pLimit,
                                                   final int pPage) {
        // Clauses and parameters are added in the same order so each # takes its own value; with
        // neither filter the query is {} and matches every bundle.
        final List<String> clauses = new ArrayList<>();
        final List<Object> params = new ArrayList<>();
        if (pBuyerID != null) {
            clauses.add("buyerID: #");
            params.add(pBuyerID);
        }
        if (pState != null) {
            clauses.add("state: #");
            params.add(pState.name());
        }
        // Newest first by creationDate, then pages from 0 of pLimit bundles each.
        return collection.find("{" + String.join(", ", clauses) + "}", params.toArray()).sort("{creationDate: -1}")
                .skip(pLimit * pPage).limit(pLimit)
                .as(AccountEntryBundle.class);
    }

    @Override
    public void save(final AccountEntryBundle pBundle) {
        collection.save(pBundle);
    }

    @Override
    public void delete(final String pId) {
        // A null or malformed id is ignored.
        if (pId != null && ObjectId.isValid(pId)) {
            collection.remove(new ObjectId(pId));
        }
    }
}
