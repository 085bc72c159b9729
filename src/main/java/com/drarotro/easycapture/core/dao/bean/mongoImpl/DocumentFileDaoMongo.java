package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;

/**
 * Keeps the documents' files in the GridFS bucket "documentFiles".
 */
public class DocumentFileDaoMongo implements DocumentFileDao {

    private final AppMongoDatabase database;

    /**
     * Null until the first call to gridFS(); read only through that method.
     */
    private GridFS gridFS;

    @Inject
    public DocumentFileDaoMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.database = pDatabase;
    }

    /**
     * Opened on first use, as GridFS reads the database when it is opened.
     */
    private synchronized GridFS gridFS() {
        // The check and the creation happen under the instance lock, so concurrent first calls
        // build one handle.
        if (gridFS == null) {
            gridFS = new GridFS(database.getDB(), "documentFiles");
        }
        return gridFS;
    }

    @Override
    public String save(final DocumentFileInfo pInfo, final InputStream pContent) {
        // The file name comes from pInfo; the content stream is read when the file is saved.
        final GridFSInputFile file = gridFS().createFile(pContent, pInfo.getFilename());
        file.setContentType(pInfo.getContentType());
        file.save();
        // The new ObjectId, as its 24-character hex string, is the id that getById and remove
        // take.
        return file.getId().toString();
    }

    @Override
    public DocumentFile getById(final String pId) {
        // A null or malformed id returns null instead of throwing from new ObjectId.
        if (pId == null || !ObjectId.isValid(pId)) {
            return null;
        }
        return toDocumentFile(gridFS().findOne(new ObjectId(pId)));
    }

    /**
     * The stored file with its content, or null.
     */
    static DocumentFile toDocumentFile(final GridFSDBFile pFile) {
        // findOne gives null for an unknown id, which becomes a null result.
        if (pFile == null) {
            return null;
        }
        final DocumentFile documentFile = new DocumentFile();
        documentFile.setId(pFile.getId().toString());
        documentFile.setFilename(pFile.getFilename());
        documentFile.setContentType(pFile.getContentType());
        // The stream is closed on leaving the block; an IOException while reading or closing
        // becomes the unchecked DaoDatabaseException.
        try (InputStream content = pFile.getInputStream()) {
            documentFile.setContent(content);
        } catch (final IOException e) {
            throw new DaoDatabaseException("Can't read stored file " + pFile.getId(), e);
        }
        return documentFile;
    }

    @Override
    public void remove(final String pId) {
        // Invalid or null ids are ignored, as the interface states for unknown or empty ids.
        if (pId != null && ObjectId.isValid(pId)) {
            gridFS().remove(new ObjectId(pId));
        }
    }

    @Override
    public File getTempFileById(final String pId) throws IOException {
        // Null for an unknown or invalid id, so no temporary file is created for it.
        final DocumentFile documentFile = getById(pId);
        if (documentFile == null) {
            return null;
        }
        // The name is "file_" plus the id, with a ".pdf" suffix, whatever the stored content type.
        final File file = OBFileUtil.createFileInTempFolder("file_" + pId + "_", ".pdf");
        // The content stream is closed after the copy; the returned file belongs to the caller.
        try (InputStream content = documentFile.getContent()) {
            FileUtils.copyInputStreamToFile(content, file);
        }
        return file;
    }
}
