package com.drarotro.easycapture.core.business.document.builder;

/**
 * An extractor of one value (not a container of extractors).
 */
public abstract class SimpleDocIndexExtractor extends DocIndexExtractor {

    // the index takes part in the search of duplicated documents
    private boolean controlDuplicate;

    public boolean isControlDuplicate() {
        return controlDuplicate;
    }

    public void setControlDuplicate(final boolean pControlDuplicate) {
        this.controlDuplicate = pControlDuplicate;
    }
}
