package com.drarotro.easycapture.core.accounting.configuration;

import java.util.Objects;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * An accounting journal of a buyer. Entries and bundles carry a copy; two ledgers are the same when
 * their ids are.
 */
public class Ledger {

    public enum LEDGER_TYPE {
        PURCHASE, SALE
    }

    @MongoId
    @MongoObjectId
    private String id;
    private String buyerID;
    private String code;
    private String name;
    private LEDGER_TYPE ledgerType;

    public Ledger() {
    }

    public String getId() {
        return id;
    }

    public String getBuyerID() {
        return buyerID;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public LEDGER_TYPE getLedgerType() {
        return ledgerType;
    }

    @Override
    public boolean equals(final Object pOther) {
        return pOther instanceof Ledger && Objects.equals(id, ((Ledger) pOther).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
