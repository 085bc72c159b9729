package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Storage of the documents' files.
 */
public interface DocumentFileDao {

    /**
     * Stores the content and returns the new file id.
     */
    String save(DocumentFileInfo info, InputStream content);

    /**
     * The file with its content, or null.
     */
    DocumentFile getById(String id);

    /**
     * Removes the file; an unknown or empty id is ignored.
     */
    void remove(String id);

    /**
     * A copy of the file in the temp folder, or null when the file is unknown.
     */
    File getTempFileById(String id) throws IOException;
}
