package com.drarotro.easycapture.core.model.output.dms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An item of the DMS: a folder or a document. Its DMS id does not change when it is moved.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class DMSItem {

    private String iddms;
    private String name;

    /**
     * "folder" or "document", written so that a client browsing the DMS can tell them apart.
     */
    public abstract String getKind();

    public String getIDDMS() {
        return iddms;
    }

    public void setIDDMS(String iddms) {
        this.iddms = iddms;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
