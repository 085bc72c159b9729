package com.drarotro.easycapture.core.accounting.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The accounts a third party's entries use for a buyer, learnt from a validated entry: its lines
 * without amounts, and its VAT account. Two templates are the same when their ids are.
 */
public class TemplateAccountEntry {

    private String id;
    private String name;
    private String buyerID;
    private String vatAccount;
    private List<LineAccountEntry> lineAccountEntries = new ArrayList<>();

    public TemplateAccountEntry() {
    }

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public String getName() {
        return name;
    }

    public String getBuyerID() {
        return buyerID;
    }

    public void setBuyerID(final String pBuyerID) {
        this.buyerID = pBuyerID;
    }

    public String getVatAccount() {
        return vatAccount;
    }

    public void setVatAccount(final String pVatAccount) {
        this.vatAccount = pVatAccount;
    }

    public List<LineAccountEntry> getLineAccountEntries() {
        return lineAccountEntries;
    }

    public void setLineAccountEntries(final List<LineAccountEntry> pLineAccountEntries) {
        this.lineAccountEntries = pLineAccountEntries;
    }

    @Override
    public boolean equals(final Object pOther) {
        return pOther instanceof TemplateAccountEntry && Objects.equals(id, ((TemplateAccountEntry) pOther).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
