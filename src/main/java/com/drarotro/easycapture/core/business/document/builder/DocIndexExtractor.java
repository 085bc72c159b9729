package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An index of a template: how its value is found. In JSON the kind of extractor is the "@type" property, the
 * simple name of its class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(DocIndexExtractorImpl.class), @JsonSubTypes.Type(DocIndexScriptExtractor.class),
        @JsonSubTypes.Type(DocIndexExtractorSimpleGroup.class), @JsonSubTypes.Type(DocIndexArticleLine.class)})
public abstract class DocIndexExtractor {

    private String id;
    private String name;
    private DocIndexType type = DocIndexType.VARCHAR;
    private boolean isActivated = true;
    // false for indexes that only help to find others
    private boolean isCaptured = true;

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String pName) {
        this.name = pName;
    }

    public DocIndexType getType() {
        return type;
    }

    public void setType(final DocIndexType pType) {
        this.type = pType;
    }

    public boolean IsActivated() {
        return isActivated;
    }

    public boolean IsCaptured() {
        return isCaptured;
    }

    public boolean getIsActivated() {
        return isActivated;
    }

    public void setIsActivated(final boolean pIsActivated) {
        this.isActivated = pIsActivated;
    }

    public boolean getIsCaptured() {
        return isCaptured;
    }

    public void setIsCaptured(final boolean pIsCaptured) {
        this.isCaptured = pIsCaptured;
    }
}
