package com.drarotro.easycapture.core.business.document.builder;

/**
 * A group of indexes repeated on the document, up to maxIterationNumber rows (VAT details for instance).
 */
public class DocIndexExtractorSimpleGroup extends DocIndexGroupedExtractor {

    private int maxIterationNumber = 1;

    public int getMaxIterationNumber() {
        return maxIterationNumber;
    }

    public void setMaxIterationNumber(final int pMaxIterationNumber) {
        this.maxIterationNumber = pMaxIterationNumber;
    }
}
