/*
 * Writes a stored document's PDF content into a folder on disk, as one of the outputs a validated
 * document can be sent to. apply reads the folder path from configuration and loads the document's
 * file record through the DAO. It then streams that record's content into the first free file
 * name. Every failure (no path, no record, no content or an IOException) is logged and reported as
 * false, never thrown.
 */
package com.drarotro.easycapture.core.workflow.output.invoice;

import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.workflow.output.WorkflowOutput;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;

import play.Logger;

/**
 * Writes the document's PDF into the folder that tools.outputFolder.path names, under the
 * document's file name with the extension .pdf, and _1, _2... added when that name is taken.
 */
public class OutputFolder implements WorkflowOutput {

    private final Configuration configuration;
    private final DocumentFileDao documentFileDao;

    @Inject
    public OutputFolder(Configuration pConfiguration, DocumentFileDao pDocumentFileDao) {
        configuration = pConfiguration;
        documentFileDao = pDocumentFileDao;
    }

    @Override
    public boolean apply(DocumentBean bean) {
        String folderPath = configuration.getString("tools.outputFolder.path");
        DocumentFile documentFile = documentFileDao.getById(bean.getFileId());
        // Both lookups are checked before any stream is opened, so nothing needs closing on this
        // early return.
        if (folderPath == null || documentFile == null) {
            Logger.error("Folder output: no folder configured or no file for document " + bean.getId());
            return false;
        }
        // try-with-resources closes the stream on every exit, including the false return for null
        // content just below.
        try (InputStream content = documentFile.getContent()) {
            if (content == null) {
                Logger.error("Folder output: no content for document " + bean.getId());
                return false;
            }
            File folder = new File(folderPath);
            // getName keeps only the last path segment, so "in/scan.tif" gives "scan.tif"; without
            // a file name the document id is used as the base name.
            String name = bean.getFilename() != null ? new File(bean.getFilename()).getName() : bean.getId();
            // Removes only the last extension: "scan.v2.tif" becomes "scan.v2", and a name with no
            // dot is kept whole.
            name = name.replaceFirst("\\.[^.]*$", "");
            File target = new File(folder, name + ".pdf");
            // With scan.pdf and scan_1.pdf already present, the loop stops at i = 2 and writes
            // scan_2.pdf.
            for (int i = 1; target.exists(); i++) {
                target = new File(folder, name + "_" + i + ".pdf");
            }
            // Commons IO creates any missing parent folders of the target before copying the
            // stream.
            FileUtils.copyInputStreamToFile(content, target);
            Logger.info("Document " + bean.getId() + " written to " + target.getAbsolutePath());
            return true;
        } catch (IOException e) {
            Logger.error("Folder output error", e);
            return false;
        }
    }
}
