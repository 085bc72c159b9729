package com.drarotro.easycapture.core.business.flatDetections.index;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A result of the extraction: the value of an index or an article line. idUnit numbers the rows of a group or the
 * article lines from 1; 0 is a value outside any row, -1 a value not read on the page.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(IndexInfo.class), @JsonSubTypes.Type(ArticleLineInfo.class)})
public abstract class AIndexInfo {

    private String id;
    private int numPage;
    private int idUnit;

    protected AIndexInfo() {
    }

    protected AIndexInfo(final String pId, final int pNumPage) {
        this.id = pId;
        this.numPage = pNumPage;
    }

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public int getNumPage() {
        return numPage;
    }

    public void setNumPage(final int pNumPage) {
        this.numPage = pNumPage;
    }

    public int getIdUnit() {
        return idUnit;
    }

    public void setIdUnit(final int pIdUnit) {
        this.idUnit = pIdUnit;
    }
}
