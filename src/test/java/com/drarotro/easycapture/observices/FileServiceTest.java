package com.drarotro.easycapture.observices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import testutil.TestApp;

/**
 * The rules of the files found in the input folders: the accepted extensions, and the names they take in the
 * processing folder.
 */
public class FileServiceTest {

    private final FileService files = TestApp.inject(FileService.class);

    @Test
    public void extensionCheck() {
        assertTrue(files.correctExtension(new File("scan.PDF")));
        assertTrue(files.correctExtension(new File("scan.2024.tiff")));
        assertFalse(files.correctExtension(new File("scan.pdf.txt")));
        assertFalse(files.correctExtension(new File("scan.")));
        assertFalse(files.correctExtension(null));
    }

    /** A name already taken in the processing folder gets the first free _n before its last extension. */
    @Test
    public void uniqueNamesInTheProcessingFolder() throws Exception {
        final File folder = Files.createTempDirectory("capture-moves").toFile();
        final String[] expected = {"scan.tar.gz", "scan.tar_1.gz", "scan.tar_2.gz"};
        for (final String name : expected) {
            final File file = new File(folder, "scan.tar.gz");
            Files.write(file.toPath(), name.getBytes());
            assertEquals(new File(folder, "process/" + name), files.moveFileToInProgressFolder(file));
            assertFalse(file.exists());
        }
        assertEquals("scan.tar.gz", new String(Files.readAllBytes(new File(folder, "process/scan.tar.gz").toPath())));
    }
}
