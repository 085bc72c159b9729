/*
 * Persistent group of accounting entries that share one buyer, financial period and ledger and are
 * exported together. Callers use hasSameContext to decide whether an entry belongs, then add or
 * remove entries through methods that change the stored list in place. State, export date and
 * export failure are each updated through their own setters.
 */
package com.drarotro.easycapture.core.accounting.bundle;

import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * The entries of one buyer, financial period and ledger that are exported together. A bundle that
 * corrects an exported one names it as its source.
 */
public class AccountEntryBundle {

    /**
     * There are only two states; a failed export is marked by exportFailed rather than by a state
     * of its own.
     */
    public enum STATE {
        WAITING, EXPORTED
    }

    @MongoId
    @MongoObjectId
    private String id;
    private String buyerID;
    private Date exportDate;
    private Date creationDate;
    private STATE state;
    private List<AccountEntry> accountEntries;
    private String accountEntryBundleSourceIfModified;
    private FinancialPeriod financialPeriod;
    private boolean exportFailed;
    private Ledger ledger;

    public AccountEntryBundle() {
    }

    /**
     * The list is kept as given, not copied, so the caller shares it with the bundle, and it must
     * accept removal and addition for the methods below.
     */
    public AccountEntryBundle(final String pId, final String pBuyerID, final Date pExportDate, final Date pCreationDate,
                              final STATE pState, final List<AccountEntry> pAccountEntries,
                              final String pAccountEntryBundleSourceIfModified, final FinancialPeriod pFinancialPeriod,
                              final boolean pExportFailed, final Ledger pLedger) {
        this.id = pId;
        this.buyerID = pBuyerID;
        this.exportDate = pExportDate;
        this.creationDate = pCreationDate;
        this.state = pState;
        this.accountEntries = pAccountEntries;
        this.accountEntryBundleSourceIfModified = pAccountEntryBundleSourceIfModified;
        this.financialPeriod = pFinancialPeriod;
        this.exportFailed = pExportFailed;
        this.ledger = pLedger;
    }

    /**
     * True when the entry has the buyer, financial period and ledger of this bundle.
     */
    public boolean hasSameContext(final AccountEntry pEntry) {
        // Objects.equals lets two nulls match, so an entry without a ledger belongs to a bundle
        // without one; period and ledger are compared through their own equals.
        return Objects.equals(buyerID, pEntry.getBuyerID()) && Objects.equals(financialPeriod, pEntry.getFinancialPeriod())
                && Objects.equals(ledger, pEntry.getLedger());
    }

    public void removeByDocumentBean(final String pDocumentBeanId) {
        // Removes every entry of that document bean, not only the first; a null id removes the
        // entries that have no document bean.
        accountEntries.removeIf(entry -> Objects.equals(entry.getDocumentBeanId(), pDocumentBeanId));
    }

    public void removeAccountEntry(final String pAccountEntryId) {
        // Does nothing when no entry has that id.
        accountEntries.removeIf(entry -> Objects.equals(entry.getId(), pAccountEntryId));
    }

    public void addAccountEntry(final AccountEntry pEntry) {
        // There is no context or duplicate check here: callers test hasSameContext first if they
        // need it.
        accountEntries.add(pEntry);
    }

    public String getId() {
        return id;
    }

    public String getBuyerID() {
        return buyerID;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(final Date pExportDate) {
        this.exportDate = pExportDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public STATE getState() {
        return state;
    }

    public void setState(final STATE pState) {
        this.state = pState;
    }

    public List<AccountEntry> getAccountEntries() {
        // Returns the live list, so changes made through it change the bundle.
        return accountEntries;
    }

    public String getAccountEntryBundleSourceIfModified() {
        return accountEntryBundleSourceIfModified;
    }

    public FinancialPeriod getFinancialPeriod() {
        return financialPeriod;
    }

    public boolean isExportFailed() {
        return exportFailed;
    }

    public void setExportFailed(final boolean pExportFailed) {
        this.exportFailed = pExportFailed;
    }

    public Ledger getLedger() {
        return ledger;
    }
}
