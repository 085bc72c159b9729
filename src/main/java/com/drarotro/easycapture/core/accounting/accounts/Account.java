/*
 * Jongo-mapped account of a buyer's chart of accounts; number, label and type have no setters, so
 * only the mapper fills them.
 */
package com.drarotro.easycapture.core.accounting.accounts;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * An account of a buyer's chart of accounts.
 */
public class Account {

    /**
     * The hex string is stored as the document's _id ObjectId.
     */
    @MongoId
    @MongoObjectId
    private String id;
    private String buyerID;
    private String number;
    private String label;
    private String type;

    /**
     * Jackson needs this no-argument constructor to build accounts from stored documents.
     */
    public Account() {
    }

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public String getBuyerID() {
        return buyerID;
    }

    public void setBuyerID(final String pBuyerID) {
        this.buyerID = pBuyerID;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }
}
