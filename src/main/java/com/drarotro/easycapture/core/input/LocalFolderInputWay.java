package com.drarotro.easycapture.core.input;

/**
 * A local folder watched for a buyer's documents.
 */
public class LocalFolderInputWay {

    private String path;

    public LocalFolderInputWay() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String pPath) {
        this.path = pPath;
    }
}
