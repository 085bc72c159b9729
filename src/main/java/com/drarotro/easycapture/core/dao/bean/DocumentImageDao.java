package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;

import java.io.InputStream;

/**
 * Storage of the page previews, one image per file id and 0-based index.
 */
public interface DocumentImageDao {

    /**
     * Stores the preview of that index of the file, replacing the one stored there.
     */
    void save(DocumentFileInfo info, InputStream content, String fileId, int index);

    /**
     * The preview with its content, or null.
     */
    DocumentFile getById(String fileId, int index);

    /**
     * Removes one preview by its own id.
     */
    void remove(String imageId);

    /**
     * Removes every preview of the file; a null id is ignored.
     */
    void removeByFileID(String fileId);
}
