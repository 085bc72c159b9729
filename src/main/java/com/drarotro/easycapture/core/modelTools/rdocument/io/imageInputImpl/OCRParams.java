package com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl;

/**
 * Parameters of a recognition.
 */
public class OCRParams {

    private final boolean generatePDF;

    /**
     * @param pGeneratePDF whether the recognised document keeps the working PDF (getPDF), which
     *            becomes the stored file of a new document
     */
    public OCRParams(final boolean pGeneratePDF) {
        this.generatePDF = pGeneratePDF;
    }

    public boolean isGeneratePDF() {
        return generatePDF;
    }
}
