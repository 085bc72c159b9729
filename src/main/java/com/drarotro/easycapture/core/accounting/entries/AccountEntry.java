/*
 * Models one accounting entry of a document: the buyer, period, ledger, export state and a list of
 * debit and credit lines. The copy constructor duplicates each line, so editing the copy's lines
 * leaves the source's untouched, while date, period and ledger are the same objects in both.
 * Before storing, callers can fill blank VAT accounts from a template and drop lines with no
 * amounts. setId turns an empty id into null.
 */
package com.drarotro.easycapture.core.accounting.entries;

import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * The accounting entry of a validated document. Each validation stores a new version (see date);
 * once exported, a change is stored as a new entry that names its source.
 */
public class AccountEntry {

    @MongoId
    @MongoObjectId
    private String id;
    private String documentBeanId;
    private String buyerID;
    private Date date;
    private String bundleID;
    private boolean export;
    private String accountEntrySourceIfModified;
    private FinancialPeriod financialPeriod;
    private Ledger ledger;
    /**
     * Starts empty, so an instance from either constructor never has a null list, and the copy
     * constructor can add lines to it straight away.
     */
    private List<LineAccountEntry> lineAccountEntries = new ArrayList<>();

    public AccountEntry() {
    }

    /**
     * The date, period and ledger are shared with the source, so changing the Date object changes
     * both entries; only the lines are new objects.
     */
    public AccountEntry(final AccountEntry pEntry) {
        this.id = pEntry.id;
        this.documentBeanId = pEntry.documentBeanId;
        this.buyerID = pEntry.buyerID;
        this.date = pEntry.date;
        this.bundleID = pEntry.bundleID;
        this.export = pEntry.export;
        this.accountEntrySourceIfModified = pEntry.accountEntrySourceIfModified;
        this.financialPeriod = pEntry.financialPeriod;
        this.ledger = pEntry.ledger;
        // A null list in the source leaves the copy with its empty list rather than null.
        if (pEntry.lineAccountEntries != null) {
            pEntry.lineAccountEntries.forEach(line -> lineAccountEntries.add(new LineAccountEntry(line)));
        }
    }

    /**
     * Gives the VAT lines without an account the VAT account of the template.
     */
    public void setVatAccountFromTemplateAccountEntries(final TemplateAccountEntry pTemplate) {
        // Returns without changes when the template is missing or its VAT account is null or
        // empty, so a blank account is never written into the lines.
        if (pTemplate == null || pTemplate.getVatAccount() == null || pTemplate.getVatAccount().isEmpty()) {
            return;
        }
        // Only VAT lines whose account is null or empty change, and a VAT line that already has an
        // account keeps it. Example: lines [VAT "", VAT "4456", non-VAT ""] with template VAT
        // account "44566" become [VAT "44566", VAT "4456", non-VAT ""].
        lineAccountEntries.stream().filter(line -> line.isVat() && (line.getAccount() == null || line.getAccount().isEmpty()))
                .forEach(line -> line.setAccount(pTemplate.getVatAccount()));
    }

    /**
     * Removes the lines with neither debit nor credit.
     */
    public void cleanEntries() {
        // Uses exact comparison with 0: a line with debit 0.0 and credit 0.0 is removed, while one
        // holding a residue such as 1e-9 stays.
        lineAccountEntries.removeIf(line -> line.getDebit() == 0 && line.getCredit() == 0);
    }

    public String getId() {
        return id;
    }

    /**
     * An empty id is none: the entry is new.
     */
    public void setId(final String pId) {
        // Both null and "" end as null, so callers only need to test getId() == null.
        this.id = pId == null || pId.isEmpty() ? null : pId;
    }

    public String getDocumentBeanId() {
        return documentBeanId;
    }

    public String getBuyerID() {
        return buyerID;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(final Date pDate) {
        this.date = pDate;
    }

    public String getBundleID() {
        return bundleID;
    }

    public void setBundleID(final String pBundleID) {
        this.bundleID = pBundleID;
    }

    public boolean isExport() {
        return export;
    }

    public void setExport(final boolean pExport) {
        this.export = pExport;
    }

    public String getAccountEntrySourceIfModified() {
        return accountEntrySourceIfModified;
    }

    public void setAccountEntrySourceIfModified(final String pAccountEntrySourceIfModified) {
        this.accountEntrySourceIfModified = pAccountEntrySourceIfModified;
    }

    public FinancialPeriod getFinancialPeriod() {
        return financialPeriod;
    }

    public Ledger getLedger() {
        return ledger;
    }

    /**
     * Returns the live list, not a copy: callers that add or remove lines change this entry
     * directly.
     */
    public List<LineAccountEntry> getLineAccountEntries() {
        return lineAccountEntries;
    }
}
