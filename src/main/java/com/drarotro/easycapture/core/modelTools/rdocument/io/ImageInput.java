package com.drarotro.easycapture.core.modelTools.rdocument.io;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl.OCRParams;

import java.io.File;
import java.io.IOException;

/**
 * Recognises a PDF or image file into a recognised document.
 */
public interface ImageInput {

    /**
     * Recognises the file into the given document, with the default parameters.
     */
    RDocument apply(File input, RDocument document) throws IOException, OBException;

    /**
     * Recognises the file into the given document: its pages from 1 (added, not yet stored), its
     * page count and size, and, when the parameters ask for it, the working PDF (getPDF).
     * An OCR failure throws OcrException.
     */
    RDocument apply(File input, RDocument document, OCRParams params) throws IOException, OBException;

    /**
     * Drops what a failed or timed-out recognition left behind.
     */
    void reset();
}
