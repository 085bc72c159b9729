package com.drarotro.easycapture.core.model.output.dms;

import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.template.DocumentType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Binds one capture field (a built-in id, a buyer additional information id or an index id) to
 * one DMS metadata of a document type. A null capture field sends the metadata empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaptureToDMS {

    private String idCaptureField;
    private String nameDMSMetadata;
    private DocIndexType type;
    private DocumentType documentType;

    public CaptureToDMS() {
    }

    public CaptureToDMS(String idCaptureField, String nameDMSMetadata, DocIndexType type, DocumentType documentType) {
        this.idCaptureField = idCaptureField;
        this.nameDMSMetadata = nameDMSMetadata;
        this.type = type;
        this.documentType = documentType;
    }

    public String getIdCaptureField() {
        return idCaptureField;
    }

    public void setIdCaptureField(String idCaptureField) {
        this.idCaptureField = idCaptureField;
    }

    public String getNameDMSMetadata() {
        return nameDMSMetadata;
    }

    public void setNameDMSMetadata(String nameDMSMetadata) {
        this.nameDMSMetadata = nameDMSMetadata;
    }

    public DocIndexType getType() {
        return type;
    }

    public void setType(DocIndexType type) {
        this.type = type;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }
}
