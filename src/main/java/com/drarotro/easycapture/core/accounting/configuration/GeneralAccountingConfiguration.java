/*
 * Holds the date pattern and decimal separator that accounting exports read, stored as a Mongo
 * document whose id is an ObjectId string.
 */
package com.drarotro.easycapture.core.accounting.configuration;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * The single accounting configuration: how exports write dates and amounts.
 */
public class GeneralAccountingConfiguration {

    /**
     * Mapped to the document's _id as an ObjectId; neither constructor sets it, so a freshly built
     * instance has a null id.
     */
    @MongoId
    @MongoObjectId
    private String id;
    private String dateFormat;
    private String decimalSeparator;

    public GeneralAccountingConfiguration() {
    }

    public GeneralAccountingConfiguration(final String pDateFormat, final String pDecimalSeparator) {
        this.dateFormat = pDateFormat;
        this.decimalSeparator = pDecimalSeparator;
    }

    public String getId() {
        return id;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }
}
