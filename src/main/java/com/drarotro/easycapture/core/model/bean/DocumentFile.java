package com.drarotro.easycapture.core.model.bean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * A stored file or preview image with its content, held in memory so that it can be read more
 * than once.
 */
public class DocumentFile {

    private String id;
    private String filename;
    private String contentType;
    private byte[] content;

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(final String pFilename) {
        this.filename = pFilename;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String pContentType) {
        this.contentType = pContentType;
    }

    public long getFileSize() {
        return content == null ? 0 : content.length;
    }

    /**
     * A new stream on the content at each call, or null when there is none.
     */
    public InputStream getContent() throws IOException {
        return content == null ? null : new ByteArrayInputStream(content);
    }

    /**
     * Reads the stream to its end and keeps its bytes as the content.
     */
    public void setContent(final InputStream pContent) throws IOException {
        this.content = pContent == null ? null : IOUtils.toByteArray(pContent);
    }
}
