/*
 * Moves captured files into localized work subfolders and checks their extensions against
 * configuration. moveFileToInProgressFolder moves a file into a "folder.process" subfolder of its
 * own directory under a free name, and reports any failure as OBFileException.
 * moveFileToErrorFolder moves a file into a "folder.error" folder two levels up, overwriting any
 * file of the same name, and only logs failures. Unique naming and the extension check both use
 * getFileExtension, which returns the text after the last dot.
 */
package com.drarotro.easycapture.observices;

import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.model.exceptions.OBFileException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.inject.Inject;

import play.Logger;

public class FileService {

    private final MessagesI18n messagesI18n;
    private final Configuration configuration;

    @Inject
    public FileService(MessagesI18n messagesI18n, Configuration configuration) {
        this.messagesI18n = messagesI18n;
        this.configuration = configuration;
    }

    public void moveFileToErrorFolder(File file) {

        try {
            // Goes two levels up from the file, so A/B/scan.pdf lands in
            // A/<folder.error>/scan.pdf; a file with fewer parent levels gets a null parent and
            // the exception is only logged.
            String folderDestinationPath = file.getParentFile().getParentFile().getPath() + "/" + messagesI18n.getMessage("folder.error");
            // Create destination folder if not exists
            Files.createDirectories(Paths.get(folderDestinationPath));
            String newFileName = folderDestinationPath + "/" + file.getName();

            // Try to move file
            Files.move(file.toPath(), Paths.get(newFileName), StandardCopyOption.REPLACE_EXISTING);
            Logger.info("Error File {} moved to {}.", file.getAbsolutePath(), newFileName);
        } catch (Exception e) {
            Logger.error("can't move file" + file.getAbsolutePath(), e);
        }
    }

    public File moveFileToInProgressFolder(File file) throws OBFileException {
        try {
            // The process folder sits inside the file's own directory: A/scan.pdf moves to
            // A/<folder.process>/scan.pdf or a numbered variant.
            String folderDestinationPath = file.getParentFile().getPath() + "/" + messagesI18n.getMessage("folder.process");
            // Create destination folder if not exists
            Files.createDirectories(Paths.get(folderDestinationPath));
            // Get a file name not yet used in the destination folder
            File newFile = getUniqueFileNameToMove(file, folderDestinationPath);
            // No REPLACE_EXISTING here: the target name was picked as not existing, and
            // ATOMIC_MOVE either completes fully or throws.
            Path movedPath = Files.move(file.toPath(), newFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            if (movedPath == null) {
                throw new OBFileException("An Error occurred after moving file");
            }
            File resultFile = movedPath.toFile();

            Logger.info("File {} moved to {}. To be interpret", file.getAbsolutePath(), newFile);
            return resultFile;
        } catch (Exception e) {
            // Any failure, including an OBFileException thrown above or by name generation, is
            // wrapped again.
            throw new OBFileException("An Error occurred when moving file", e);
        }
    }

    /**
     * Tries the plain name, then name_1 up to name_999, keeping the extension; a null file or 1000
     * taken names end in OBFileException.
     */
    private File getUniqueFileNameToMove(File file, String folderDestinationPath) throws OBFileException {

        if (file != null) {
            // Get extension with its dot; a name without a dot has none
            String fileExtension = file.getName().contains(".") ? "." + getFileExtension(file) : "";

            // Get file name without extension
            String fileNameWithoutExtension = file.getName().substring(0, file.getName().length() - fileExtension.length());
            // For scan.v2.pdf the extension is .pdf and the base scan.v2, so candidates are
            // scan.v2.pdf, scan.v2_1.pdf, scan.v2_2.pdf and so on.
            for (int i = 0; i < 1000; i++) {

                String nFileName = folderDestinationPath + "/" + fileNameWithoutExtension;
                if (i > 0) {
                    nFileName += "_" + i;
                }
                File newFile = Paths.get(nFileName + fileExtension).toFile();
                if (!newFile.exists()) {
                    return newFile;
                }
            }

        }
        throw new OBFileException("An Error occurred before move file : impossible to generate unique file name");
    }

    public boolean correctExtension(File file) {
        if (file == null) {
            return false;
        }


        String[] extensionList = this.configuration.getStringArray("tools.document.extensions");

        // A null or empty configured list rejects every file.
        if (extensionList != null && extensionList.length > 0) {
            String fileExtension = getFileExtension(file);
            for (String extension : extensionList) {
                // Entries are compared without a dot and ignoring case, so an entry PDF accepts
                // scan.pdf.
                if (extension.equalsIgnoreCase(fileExtension)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getFileExtension(File file) {
        if (file == null) {
            return "";
        }

        // Splits on literal dots and keeps the last piece: a.tar.gz gives gz, a name without a dot
        // gives the whole name, and a name of only dots gives an empty array because split drops
        // trailing empty pieces.
        String[] filePart = file.getName().split("\\.");
        if (filePart.length == 0) {
            return "";
        }
        return filePart[filePart.length - 1];
    }
}
