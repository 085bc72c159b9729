package com.drarotro.easycapture.core.accounting.configuration;

import java.util.Date;
import java.util.Objects;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * A financial period of a buyer. Entries and bundles carry a copy; two periods are the same when
 * their ids are.
 */
public class FinancialPeriod {

    @MongoId
    @MongoObjectId
    private String id;
    private String buyerID;
    private Date startDate;
    private Date endDate;

    public FinancialPeriod() {
    }

    public String getId() {
        return id;
    }

    public String getBuyerID() {
        return buyerID;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public boolean equals(final Object pOther) {
        return pOther instanceof FinancialPeriod && Objects.equals(id, ((FinancialPeriod) pOther).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
