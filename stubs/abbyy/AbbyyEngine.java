/*
 * Stand-in for the commercial ABBYY FineReader engine, which can't be had here: it hands the
 * recognition on to the Tesseract command, which gives the same hOCR pages.
 */
package com.drarotro.common.tools.ocr.abbyy;

import com.drarotro.common.tools.ocr.tesseract.TesseractEngine;

import javax.inject.Inject;

public class AbbyyEngine extends TesseractEngine {

    @Inject
    public AbbyyEngine(final AbbyyConfiguration pConfiguration) {
        super(pConfiguration.getConfiguration());
    }
}
