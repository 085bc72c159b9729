package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.LineAccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.google.inject.Inject;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * The buyers' charts of accounts, and the account templates learnt from validated entries.
 */
public class AccountService {

    private final AccountDAO accountDAO;

    @Inject
    public AccountService(final AccountDAO pAccountDAO) {
        this.accountDAO = pAccountDAO;
    }

    /**
     * Learns from a copy of a validated entry the accounts its third party uses for the buyer: the
     * selected template (a new one when none is selected) takes the entry's lines without their
     * amounts, and the account of its VAT line.
     */
    public TemplateAccountEntry changeTemplateAccountEntries(final TemplateAccountEntry pSelected, final AccountEntry pEntryCopy,
                                                             final String pBuyerID, final FlatDocumentIndexes pIndexes) {
        final TemplateAccountEntry template = pSelected != null ? pSelected : new TemplateAccountEntry();
        if (template.getId() == null || template.getId().isEmpty()) {
            template.setId(new ObjectId().toHexString());
        }
        template.setBuyerID(pBuyerID);
        pEntryCopy.cleanEntries();
        for (LineAccountEntry line : pEntryCopy.getLineAccountEntries()) {
            if (line.isVat() && line.getAccount() != null && !line.getAccount().isEmpty()) {
                template.setVatAccount(line.getAccount());
            }
            line.setDebit(0);
            line.setCredit(0);
        }
        template.setLineAccountEntries(pEntryCopy.getLineAccountEntries());
        return template;
    }

    public Iterable<Account> getAccounts(final String pBuyerID, final int pLimit, final int pPage) {
        return accountDAO.getAccounts(pBuyerID, pLimit, pPage);
    }

    public Iterable<Account> getAccountAutocomplete(final String pBuyerID, final String pTextToSearch, final int pNbMax,
                                                    final Autocomplete.SearchMode pSearchMode, final String pType, final int pPage) {
        return accountDAO.getAccountAutocomplete(pBuyerID, pTextToSearch, pNbMax, pSearchMode, pType, pPage);
    }

    /**
     * Stores the accounts under the buyer; an account without id replaces the buyer's account of
     * the same number.
     */
    public List<Account> editAccounts(final String pBuyerID, final List<Account> pAccounts) {
        for (Account account : pAccounts) {
            account.setBuyerID(pBuyerID);
            if (account.getId() == null || account.getId().isEmpty()) {
                final Account existing = accountDAO.getByNumber(pBuyerID, account.getNumber());
                account.setId(existing != null ? existing.getId() : null);
            }
            accountDAO.save(account);
        }
        return pAccounts;
    }

    public void deleteAccounts(final String pBuyerID) {
        accountDAO.deleteByBuyer(pBuyerID);
    }

    public void deleteAccount(final String pId) {
        accountDAO.delete(pId);
    }
}
