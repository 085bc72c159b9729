/*
 * Reads and writes a buyer's accounts: paged lists, a text search on number or label, lookup by
 * number, and deletion of one account or of all of a buyer's.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.model.Autocomplete;

public interface AccountDAO {

    /**
     * In the Mongo implementation pages start at 0 and skip pLimit times pPage accounts.
     */
    Iterable<Account> getAccounts(String pBuyerID, int pLimit, int pPage);

    /**
     * The buyer's accounts of the type whose number or label matches the text.
     */
    Iterable<Account> getAccountAutocomplete(String pBuyerID, String pTextToSearch, int pNbMax,
                                             Autocomplete.SearchMode pSearchMode, String pType, int pPage);

    Account getByNumber(String pBuyerID, String pNumber);

    void save(Account pAccount);

    void delete(String pId);

    void deleteByBuyer(String pBuyerID);
}
