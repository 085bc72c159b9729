/*
 * Holds one extracted index value with its marker, its type and where it came from, and offers the
 * checks, copying and formatting that callers run on it. cloneIndex and copy give a copy whose
 * value and marker are new objects, so editing one leaves the other alone. format rewrites the
 * value's text through its type. textOf scans a collection for the first filled value of a given
 * id.
 */
package com.drarotro.easycapture.core.business.flatDetections.index;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;

/**
 * The value of one index, with the marker it was found next to.
 */
public class IndexInfo extends AIndexInfo {

    /**
     * Where the value came from; isDeduced tests it against DEDUCED only.
     */
    private IndexInfoSource source;
    private DocIndexType type;
    private DetectionUnitSource value;
    private DetectionUnitSource marker;

    public IndexInfo() {
    }

    public IndexInfo(final String pId, final int pNumPage, final IndexInfoSource pSource, final DocIndexType pType,
            final DetectionUnitSource pValue, final DetectionUnitSource pMarker) {
        super(pId, pNumPage);
        this.source = pSource;
        this.type = pType;
        this.value = pValue;
        this.marker = pMarker;
    }

    public IndexInfoSource getSource() {
        return source;
    }

    public void setSource(final IndexInfoSource pSource) {
        this.source = pSource;
    }

    public DocIndexType getType() {
        return type;
    }

    public void setType(final DocIndexType pType) {
        this.type = pType;
    }

    public DetectionUnitSource getValue() {
        return value;
    }

    public void setValue(final DetectionUnitSource pValue) {
        this.value = pValue;
    }

    public DetectionUnitSource getMarker() {
        return marker;
    }

    public void setMarker(final DetectionUnitSource pMarker) {
        this.marker = pMarker;
    }

    @JsonIgnore
    public boolean isDeduced() {
        return source == IndexInfoSource.DEDUCED;
    }

    @JsonIgnore
    public Object getFormattedValue() {
        return value != null ? value.getText() : null;
    }

    /**
     * True for a missing value, a value without text, or empty text; text made only of spaces
     * counts as filled.
     */
    public boolean valueEmpty() {
        return value == null || value.getText() == null || value.getText().isEmpty();
    }

    /**
     * A copy whose value and marker can be changed without changing this one.
     */
    public IndexInfo cloneIndex() {
        final IndexInfo clone = new IndexInfo(getId(), getNumPage(), source, type, copy(value), copy(marker));
        // The constructor takes no idUnit, so it is copied here; without this line the clone would
        // keep 0, a value outside any row.
        clone.setIdUnit(getIdUnit());
        return clone;
    }

    /**
     * Normalises the text of the value as its type says.
     */
    public void format() {
        // Nothing happens when there is no value or no type, so untyped values keep their text as
        // read.
        if (value != null && type != null) {
            value.setText(type.format(value.getText()));
        }
    }

    /**
     * The text of the first non-empty value of that index, or null.
     */
    public static String textOf(final Collection<IndexInfo> pInfos, final String pId) {
        for (final IndexInfo info : pInfos) {
            // A null pId never matches, since equals(null) is false; entries of the id with empty
            // values are skipped, so a later filled one wins over an earlier empty one.
            if (info.getId() != null && info.getId().equals(pId) && !info.valueEmpty()) {
                return info.getValue().getText();
            }
        }
        return null;
    }

    private static DetectionUnitSource copy(final DetectionUnitSource pSource) {
        // New holder with the same text, raw value and rectangle; the Rectangle object itself is
        // shared between the original and the copy.
        return pSource == null ? null : new DetectionUnitSource(pSource.getText(), pSource.getRectangle(), pSource.getSourceValue());
    }
}
