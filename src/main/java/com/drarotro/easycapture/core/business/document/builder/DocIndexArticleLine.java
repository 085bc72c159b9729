package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The table of article lines of a document: each child extractor is a column.
 */
public class DocIndexArticleLine extends DocIndexGroupedExtractor {

    /**
     * Number of activated and captured columns.
     */
    @JsonIgnore
    public int getNBActiveCapturedIndex() {
        return (int) getDocIndexExtractorImplsActivated().stream().filter(DocIndexExtractor::IsCaptured).count();
    }

    /**
     * A new empty line of this table on that page.
     */
    public ArticleLineInfo toArticleLineInfo(final int pNumPage) {
        return new ArticleLineInfo(getId(), pNumPage);
    }
}
