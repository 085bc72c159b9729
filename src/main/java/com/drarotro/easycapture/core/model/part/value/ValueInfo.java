package com.drarotro.easycapture.core.model.part.value;

/**
 * The value of one field, by the field's id: a third part template field, or a buyer's additional information.
 */
public class ValueInfo {

    private String id;
    private String value;

    public ValueInfo() {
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
