package com.drarotro.easycapture.core.accounting.entries;

/**
 * One line of an accounting entry: an account with its debit or credit. VAT lines take their
 * account from the third party's account template when they have none.
 */
public class LineAccountEntry {

    private String account;
    private String label;
    private double debit;
    private double credit;
    private boolean vat;

    public LineAccountEntry() {
    }

    public LineAccountEntry(final LineAccountEntry pLine) {
        this.account = pLine.account;
        this.label = pLine.label;
        this.debit = pLine.debit;
        this.credit = pLine.credit;
        this.vat = pLine.vat;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(final String pAccount) {
        this.account = pAccount;
    }

    public String getLabel() {
        return label;
    }

    public double getDebit() {
        return debit;
    }

    public void setDebit(final double pDebit) {
        this.debit = pDebit;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(final double pCredit) {
        this.credit = pCredit;
    }

    public boolean isVat() {
        return vat;
    }
}
