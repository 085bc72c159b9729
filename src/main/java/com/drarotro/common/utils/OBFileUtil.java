package com.drarotro.common.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import play.Logger;

/**
 * Files of the capture temp folder.
 */
public final class OBFileUtil {

    private static final File CAPTURE_TEMP = new File(System.getProperty("java.io.tmpdir"), "capture-temp");

    private OBFileUtil() {
    }

    /** Creates a new, uniquely named file in the capture temp folder. */
    public static File createFileInTempFolder(final String pPrefix, final String pSuffix) throws IOException {
        FileUtils.forceMkdir(CAPTURE_TEMP);
        return File.createTempFile(pPrefix, pSuffix, CAPTURE_TEMP);
    }

    /** Empties the capture temp folder; a missing folder is fine. */
    public static void removeCaptureTemp() {
        try {
            FileUtils.deleteDirectory(CAPTURE_TEMP);
        } catch (IOException e) {
            Logger.warn("Can't empty the capture temp folder " + CAPTURE_TEMP, e);
        }
    }
}
