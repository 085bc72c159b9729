package com.drarotro.easycapture.core.model.bean;

/**
 * Name, size and content type of a file to store.
 */
public class DocumentFileInfo {

    private final String filename;
    private final long size;
    private String contentType;

    public DocumentFileInfo(final String pFilename, final long pSize) {
        this.filename = pFilename;
        this.size = pSize;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String pContentType) {
        this.contentType = pContentType;
    }
}
