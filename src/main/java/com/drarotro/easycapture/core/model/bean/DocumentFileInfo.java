package com.drarotro.easycapture.core.model.bean;

/**
 * Name and content type of a file to store; the stores measure the content themselves.
 */
public class DocumentFileInfo {

    private final String filename;
    private String contentType;

    public DocumentFileInfo(final String pFilename, final long pSize) {
        this.filename = pFilename;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String pContentType) {
        this.contentType = pContentType;
    }
}
