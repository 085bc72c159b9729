package com.drarotro.easycapture.core.model.docData;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;

/**
 * One candidate value of an index found on a page: the raw text read, and the marker it stands next to (null when
 * the index needs none).
 */
public class Value {

    private final DetectionUnitSource value;
    private final DetectionUnitSource marker;
    private final int numPage;

    public Value(final DetectionUnitSource pValue, final DetectionUnitSource pMarker, final int pNumPage) {
        this.value = pValue;
        this.marker = pMarker;
        this.numPage = pNumPage;
    }

    public DetectionUnitSource getValue() {
        return value;
    }

    public DetectionUnitSource getMarker() {
        return marker;
    }

    public int getNumPage() {
        return numPage;
    }
}
