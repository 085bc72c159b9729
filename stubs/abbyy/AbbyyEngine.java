/*
 * Stand-in for the commercial ABBYY FineReader engine, which can't be had here: it hands the
 * recognition on to the Tesseract command, which gives the same hOCR pages.
 */
package com.drarotro.common.tools.ocr.abbyy;

import com.drarotro.common.tools.ocr.OcrEngine;
import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.tools.ocr.tesseract.TesseractEngine;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class AbbyyEngine implements OcrEngine {

    private final TesseractEngine tesseractEngine;

    @Inject
    public AbbyyEngine(final AbbyyConfiguration pConfiguration) {
        this.tesseractEngine = new TesseractEngine(pConfiguration.getConfiguration());
    }

    @Override
    public void setLocale(final List<Locale> pLocales) {
        tesseractEngine.setLocale(pLocales);
    }

    @Override
    public String recognize(final File pImage, final int pDpi) throws OcrException {
        return tesseractEngine.recognize(pImage, pDpi);
    }
}
