/*
 * Holds the child extractors of a group whose values are found row by row, and derives filtered
 * views of that list. The activated view is built from the Impl view, so both follow the list as
 * it stands at each call.
 */
package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.common.utils.ListOperationUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An extractor made of other extractors, whose values are found together, row by row.
 */
public abstract class DocIndexGroupedExtractor extends DocIndexExtractor {

    private List<DocIndexExtractor> docIndexExtractors = new ArrayList<>();

    public List<DocIndexExtractor> getDocIndexExtractors() {
        return docIndexExtractors;
    }

    public void setDocIndexExtractors(final List<DocIndexExtractor> pDocIndexExtractors) {
        this.docIndexExtractors = pDocIndexExtractors;
    }

    @JsonIgnore
    public List<DocIndexExtractorImpl> getDocIndexExtractorImpls() {
        // Rebuilt on each call from the current list through ListOperationUtils, so later changes
        // to the list show up in the next call; JsonIgnore keeps both derived views out of
        // serialised JSON.
        return ListOperationUtils.filterAndCastList(docIndexExtractors.stream(), DocIndexExtractorImpl.class)
                .collect(Collectors.toList());
    }

    @JsonIgnore
    public List<DocIndexExtractorImpl> getDocIndexExtractorImplsActivated() {
        return getDocIndexExtractorImpls().stream().filter(DocIndexExtractor::IsActivated).collect(Collectors.toList());
    }
}
