package com.drarotro.easycapture.core.model.bean.output;

/**
 * The DMS output of a document: the id of its document in the DMS.
 */
public class DocumentOutputDMS extends DocumentOutput {

    private String idDMSDocument;

    public DocumentOutputDMS() {
    }

    public DocumentOutputDMS(String name, STATE state, String idDMSDocument) {
        super(name, state);
        this.idDMSDocument = idDMSDocument;
    }

    public String getIdDMSDocument() {
        return idDMSDocument;
    }

    public void setIdDMSDocument(String idDMSDocument) {
        this.idDMSDocument = idDMSDocument;
    }
}
