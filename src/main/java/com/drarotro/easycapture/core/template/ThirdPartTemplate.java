package com.drarotro.easycapture.core.template;

import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * The generic template of a kind of third part: the values identifying a third part on a document (their ids are
 * those of the third parts' values), and the ids of the values also searched by keywords in the full text (none:
 * no keyword search).
 */
public class ThirdPartTemplate {

    @MongoId
    @MongoObjectId
    private String id;
    private String name;
    private DocumentType documentType;
    private List<DocIndexExtractor> extractors = new ArrayList<>();
    private List<String> keywords = new ArrayList<>();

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

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(final DocumentType pDocumentType) {
        this.documentType = pDocumentType;
    }

    public List<DocIndexExtractor> getExtractors() {
        return extractors;
    }

    public void setExtractors(final List<DocIndexExtractor> pExtractors) {
        this.extractors = pExtractors;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(final List<String> pKeywords) {
        this.keywords = pKeywords;
    }

    @JsonIgnore
    public List<DocIndexExtractorImpl> getExtractorsImpl() {
        return ListOperationUtils.filterAndCastList(extractors.stream(), DocIndexExtractorImpl.class).collect(Collectors.toList());
    }
}
