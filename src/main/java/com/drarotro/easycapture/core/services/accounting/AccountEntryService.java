package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the stored accounting entries.
 */
public class AccountEntryService {

    private final AccountEntryDAO accountEntryDAO;

    @Inject
    public AccountEntryService(final AccountEntryDAO pAccountEntryDAO) {
        this.accountEntryDAO = pAccountEntryDAO;
    }

    /**
     * The number of entries not exported yet, of one buyer or of all when the buyer is null.
     */
    public long getNbUnexportedEntries(final String pBuyerID) {
        return accountEntryDAO.countUnexportedEntries(pBuyerID);
    }

    /**
     * The stored entries of the given ids; unknown ids are left out.
     */
    public List<AccountEntry> getAccountEntries(final List<String> pIds) {
        final List<AccountEntry> entries = new ArrayList<>();
        for (String id : pIds) {
            final AccountEntry entry = accountEntryDAO.getById(id);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }
}
