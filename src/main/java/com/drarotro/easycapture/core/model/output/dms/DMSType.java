package com.drarotro.easycapture.core.model.output.dms;

import com.drarotro.easycapture.core.template.DocumentType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A document type of the DMS, and the capture document type it is chosen for (null for the types
 * listed from the DMS).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSType {

    private String id;
    private String name;
    private DocumentType documentType;

    public DMSType() {
    }

    public DMSType(String id, String name, DocumentType documentType) {
        this.id = id;
        this.name = name;
        this.documentType = documentType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }
}
