/*
 * Runs the Tesseract command line once per page image and returns its hOCR output as a string.
 * setLocale stores the languages that each later recognize call passes with -l. recognize waits
 * for the process, reads the hOCR file written beside a temp output base, and deletes both files
 * whatever the outcome.
 */
package com.drarotro.common.tools.ocr.tesseract;

import com.drarotro.common.tools.ocr.OcrEngine;
import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.OBFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * Runs the Tesseract command (tools.ocr.tesseract.command, "tesseract" by default) on page images.
 */
public class TesseractEngine implements OcrEngine {

    private final String command;

    private volatile String languages;

    public TesseractEngine(final Configuration pConf) {
        final String configured = pConf.getString("tools.ocr.tesseract.command");
        this.command = configured == null ? "tesseract" : configured;
    }

    /**
     * Tesseract names its languages by ISO 639-2 code: France gives "fra".
     */
    @Override
    public void setLocale(final List<Locale> pLocales) {
        // The codes are joined with "+", so [French, German] becomes "fra+deu"; an empty list
        // gives "", which recognize treats like no language by leaving out -l.
        this.languages = pLocales.stream().map(Locale::getISO3Language).collect(Collectors.joining("+"));
    }

    @Override
    public String recognize(final File pImage, final int pDpi) throws OcrException {
        File base = null;
        try {
            // Only the name is used: Tesseract takes it as an output base and writes base +
            // ".hocr" beside it, and the empty placeholder is deleted in the outer finally.
            base = OBFileUtil.createFileInTempFolder("hocr_", "");
            final List<String> args = new ArrayList<>();
            args.add(command);
            args.add(pImage.getAbsolutePath());
            args.add(base.getAbsolutePath());
            if (languages != null && !languages.isEmpty()) {
                args.add("-l");
                args.add(languages);
            }
            args.add("--dpi");
            args.add(String.valueOf(pDpi));
            args.add("hocr");
            // Standard error is merged into standard output, and that one stream is read to its
            // end before waitFor, so the process cannot block on a full pipe and its messages
            // reach the failure text.
            final Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            final String output;
            try (InputStream out = process.getInputStream()) {
                output = IOUtils.toString(out, StandardCharsets.UTF_8);
            }
            final int exit = process.waitFor();
            final File hocr = new File(base.getPath() + ".hocr");
            if (exit != 0 || !hocr.isFile()) {
                throw new OcrException("Tesseract failed on " + pImage.getName() + " (exit " + exit + "): " + output);
            }
            try {
                return new String(Files.readAllBytes(hocr.toPath()), StandardCharsets.UTF_8);
            } finally {
                hocr.delete();
            }
        } catch (final IOException e) {
            // OcrException extends IOException, so the one thrown above lands here too and is
            // rethrown as it is rather than wrapped again.
            throw e instanceof OcrException ? (OcrException) e : new OcrException("Can't run " + command, e);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new OcrException("Interrupted while recognising " + pImage.getName(), e);
        } finally {
            if (base != null) {
                base.delete();
            }
        }
    }
}
