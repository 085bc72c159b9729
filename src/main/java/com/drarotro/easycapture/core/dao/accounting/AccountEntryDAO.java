package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;

public interface AccountEntryDAO {

    /**
     * The newest entry of the document, or null.
     */
    AccountEntry getLastFromDocumentBean(String pDocumentBeanId);

    /**
     * Deletes the document's entries that are not exported yet, also from the waiting bundles that hold them.
     */
    void deleteCurrentAccountEntryByDocummentBean(String pDocumentBeanId);

    /**
     * The stored entries made as modified copies of the given entry.
     */
    Iterable<AccountEntry> getAlreadyModifiedEntry(AccountEntry pAccountEntry);

    AccountEntry getById(String pId);

    /**
     * The unexported entries of a context that no bundle holds.
     */
    Iterable<AccountEntry> getUnbundledEntries(String pBuyerID, FinancialPeriod pFinancialPeriod, Ledger pLedger);

    /**
     * Counts the unexported entries, of one buyer or of all when the buyer is null.
     */
    long countUnexportedEntries(String pBuyerID);

    void save(AccountEntry pAccountEntry);

    void delete(String pId);

    void setExportedByBundle(String pBundleID);

    void removeBundleID(String pBundleID);
}
