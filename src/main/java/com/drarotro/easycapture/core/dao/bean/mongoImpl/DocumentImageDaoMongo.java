/*
 * Stores page previews in the GridFS bucket "documentImages", tagging each with the owning file id
 * and a 0-based page index in its metadata. Save, lookup and bulk removal all query those two
 * metadata fields, and saving clears the previous preview for the same pair first. The GridFS
 * handle is opened lazily under a lock, and stored records are turned into DocumentFile objects by
 * DocumentFileDaoMongo's converter.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;

/**
 * Keeps the page previews in the GridFS bucket "documentImages", with the file id and the
 * 0-based page index as metadata.
 */
public class DocumentImageDaoMongo implements DocumentImageDao {

    private final AppMongoDatabase database;

    /**
     * Null until the first call to gridFS(); read only through that method.
     */
    private GridFS gridFS;

    @Inject
    public DocumentImageDaoMongo(@Named("mongo.db") final AppMongoDatabase pDatabase) {
        this.database = pDatabase;
    }

    /**
     * Opened on first use, as GridFS reads the database when it is opened.
     */
    private synchronized GridFS gridFS() {
        // Created under the instance lock, so concurrent first calls share one handle.
        if (gridFS == null) {
            gridFS = new GridFS(database.getDB(), "documentImages");
        }
        return gridFS;
    }

    private static DBObject query(final String pFileId, final int pIndex) {
        // Matches the metadata fields written by save, so lookup and replacement address the same
        // preview.
        return new BasicDBObject("metadata.fileId", pFileId).append("metadata.index", pIndex);
    }

    @Override
    public void save(final DocumentFileInfo pInfo, final InputStream pContent, final String pFileId,
            final int pIndex) {
        // Removing any preview stored under this file id and index before writing keeps one
        // preview per pair, so getById returns the latest.
        gridFS().remove(query(pFileId, pIndex));
        final GridFSInputFile file = gridFS().createFile(pContent, pInfo.getFilename());
        file.setContentType(pInfo.getContentType());
        // The field names here must stay the same as in query and removeByFileID.
        file.setMetaData(new BasicDBObject("fileId", pFileId).append("index", pIndex));
        file.save();
    }

    @Override
    public DocumentFile getById(final String pFileId, final int pIndex) {
        // The file id is stored as a plain string, so only null is rejected and no ObjectId check
        // is made.
        if (pFileId == null) {
            return null;
        }
        return DocumentFileDaoMongo.toDocumentFile(gridFS().findOne(query(pFileId, pIndex)));
    }

    @Override
    public void remove(final String pImageId) {
        // Removes one preview by its own GridFS id; null or malformed ids are ignored.
        if (pImageId != null && ObjectId.isValid(pImageId)) {
            gridFS().remove(new ObjectId(pImageId));
        }
    }

    @Override
    public void removeByFileID(final String pFileId) {
        if (pFileId != null) {
            // Removes the previews of every index of the file in one call.
            gridFS().remove(new BasicDBObject("metadata.fileId", pFileId));
        }
    }
}
