package com.drarotro.easycapture.core.model.bean;

/**
 * A free value of a buyer, sent as the DMS metadata bound to its id.
 */
public class AdditionalInformation {

    private String id;
    private String value;

    public AdditionalInformation() {
    }

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String pValue) {
        this.value = pValue;
    }
}
