/*
 * Implements account storage on a MongoDB collection through Jongo, where each # placeholder is
 * bound to the next argument in order. Lists and searches sort by account number and page with
 * skip and limit.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.model.Autocomplete;

import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;
import org.jongo.MongoCollection;

public class AccountDAOMongo implements AccountDAO {

    private final MongoCollection collection;

    @Inject
    public AccountDAOMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.collection = pDatabase.get("ACCOUNT_COLLECTION");
    }

    @Override
    public Iterable<Account> getAccounts(final String pBuyerID, final int pLimit, final int pPage) {
        // Pages start at 0: page 2 with a limit of 20 skips 40 accounts and returns the next 20.
        return collection.find("{buyerID: #}", pBuyerID).sort("{number: 1}").skip(pLimit * pPage).limit(pLimit).as(Account.class);
    }

    @Override
    public Iterable<Account> getAccountAutocomplete(final String pBuyerID, final String pTextToSearch, final int pNbMax,
                                                    final Autocomplete.SearchMode pSearchMode, final String pType, final int pPage) {
        // Pattern.quote makes the search text match literally, so a dot or bracket is not a regex
        // operator; START_WITH anchors it at the start, any other mode matches it anywhere, and
        // option i ignores case for both number and label.
        final String regex = (pSearchMode == Autocomplete.SearchMode.START_WITH ? "^" : "") + Pattern.quote(pTextToSearch);
        return collection.find("{buyerID: #, type: #, $or: [{number: {$regex: #, $options: 'i'}}, {label: {$regex: #, $options: 'i'}}]}",
                pBuyerID, pType, regex, regex).sort("{number: 1}").skip(pNbMax * pPage).limit(pNbMax).as(Account.class);
    }

    @Override
    public Account getByNumber(final String pBuyerID, final String pNumber) {
        return collection.findOne("{buyerID: #, number: #}", pBuyerID, pNumber).as(Account.class);
    }

    @Override
    public void save(final Account pAccount) {
        collection.save(pAccount);
    }

    @Override
    public void delete(final String pId) {
        // A null or malformed id is ignored instead of making ObjectId throw.
        if (pId != null && ObjectId.isValid(pId)) {
            collection.remove(new ObjectId(pId));
        }
    }

    @Override
    public void deleteByBuyer(final String pBuyerID) {
        // Removes every account of the buyer in one call.
        collection.remove("{buyerID: #}", pBuyerID);
    }
}
