package com.drarotro.common.tools.ocr;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * An OCR engine that recognises page images into hOCR.
 */
public interface OcrEngine {

    /**
     * The languages of the documents.
     */
    void setLocale(List<Locale> locales);

    /**
     * Recognises one page image of the given resolution.
     *
     * @return the hOCR (XHTML) of the page: lines and words with their boxes in image pixels
     */
    String recognize(File image, int dpi) throws OcrException;
}
