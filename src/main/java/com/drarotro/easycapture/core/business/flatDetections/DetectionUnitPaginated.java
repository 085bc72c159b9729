/*
 * Carries a text unit with its page number; the full constructor passes the text, box and raw
 * value up to the parent and then sets the page.
 */
package com.drarotro.easycapture.core.business.flatDetections;

import com.drarotro.easycapture.core.model.physical.Rectangle;

/**
 * A piece of text of a document together with its page (from 1).
 */
public class DetectionUnitPaginated extends DetectionUnitSource {

    /**
     * Stays 0 after the no-argument constructor until setNumPage is called.
     */
    private int numPage;

    public DetectionUnitPaginated() {
    }

    public DetectionUnitPaginated(final String pText, final Rectangle pRectangle, final String pSourceValue, final int pNumPage) {
        super(pText, pRectangle, pSourceValue);
        this.numPage = pNumPage;
    }

    public int getNumPage() {
        return numPage;
    }

    public void setNumPage(final int pNumPage) {
        this.numPage = pNumPage;
    }
}
