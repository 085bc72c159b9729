package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.output.dms.CaptureToDMS;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.DMSType;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.template.DocumentType;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The link to the DMS. The calls use the configuration that initDMSConfig gave last.
 */
public interface IDMSService {

    /**
     * Uses this configuration for the next calls; null leaves the service not configured.
     */
    void initDMSConfig(DMSConfig dmsConfig);

    /**
     * True when the DMS answers with the configured account.
     */
    boolean checkConnexion();

    /**
     * The stored configuration, or null.
     */
    DMSConfig getDBDMSConfig();

    /**
     * Stores the configuration, and uses it for the next calls when apply is true.
     */
    void saveDMSConfig(DMSConfig dmsConfig, boolean apply);

    /**
     * The types of the DMS; empty when it can't be read.
     */
    List<DMSType> getDMSTypes();

    /**
     * Creates a type in the DMS and returns its id, or null on failure.
     */
    String createType(String name);

    /**
     * Defines one metadata per extractor on the DMS type chosen for the document type, and
     * returns the bindings of the extractors to these metadata.
     */
    List<CaptureToDMS> pushMetadata(List<DocIndexExtractor> docIndexExtractors, DocumentType documentType) throws IOException;

    /**
     * The metadata of a DMS type as bindings, or null when the type can't be read.
     */
    List<CaptureToDMS> getMetadatas(String idType, DocumentType documentType);

    /**
     * The users of the DMS; empty when they can't be read.
     */
    List<User> getDMSUsers();

    /**
     * The folders and documents directly inside a folder (null for the root); empty when it
     * can't be read.
     */
    List<DMSItem> getContentOfDMSFolder(DMSFolder dmsFolder);

    /**
     * Creates a folder (the parent null or without id for the root); null on failure.
     */
    DMSFolder createFolder(DMSFolder parent, String name, User user);

    /**
     * Renames an item; the renamed item, or null on failure.
     */
    DMSItem renameDMSItem(DMSItem item, String newName, User user);

    /**
     * The most documents one move can take, at least 1.
     */
    int getMaxItemsBulkOperation();

    /**
     * Moves all the documents into the folder, or none; true when all moved.
     */
    boolean moveFiles(DMSFolder destination, List<DMSDocument> documents);

    /**
     * Downloads a document into a new local file named as the document; null on failure.
     */
    File getFileFromDMS(DMSDocument dmsDocument);

    /**
     * The PNG of a page (0-based) of the bean's DMS document, or null.
     */
    DocumentFile getPageImg(DocumentBean bean, String page);

    /**
     * Deletes the bean's DMS document, if it has one.
     */
    void deleteDocument(DocumentBean bean);

    /**
     * Sends the file with its metadata: it updates the bean's DMS document, or creates one and
     * gives the bean its DMS output. True when sent.
     */
    boolean sendFileToDMS(File file, DocumentBean bean, Map<String, String> metadata) throws IOException;
}
