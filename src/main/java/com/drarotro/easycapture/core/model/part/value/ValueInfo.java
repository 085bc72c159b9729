package com.drarotro.easycapture.core.model.part.value;

/**
 * The value of one third part field, the id being the template field's.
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
