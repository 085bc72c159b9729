package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;

public interface AccountEntryBundleDAO {

    AccountEntryBundle getByID(String pId);

    /**
     * The WAITING bundle of the context whose source is the given bundle id (none when null or
     * empty), or null.
     */
    AccountEntryBundle getGoodBundleForAccountEntry(String pBuyerID, FinancialPeriod pFinancialPeriod, Ledger pLedger,
                                                    String pModifiedBundleID);

    /**
     * Bundles, newest first; a null buyer or state does not filter.
     */
    Iterable<AccountEntryBundle> getBundles(String pBuyerID, AccountEntryBundle.STATE pState, int pLimit, int pPage);

    void save(AccountEntryBundle pBundle);

    void delete(String pId);
}
