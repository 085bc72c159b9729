/*
 * Checks that one index's value stands at a given position from a reference index's value, reusing
 * TemplateEngine.isAtPosition on the two value rectangles. For each id it takes the first entry in
 * the combination that has that id and a real rectangle. If either value is missing, the rule
 * passes; otherwise both values must also be on the same page.
 */
package com.drarotro.easycapture.core.business.document.builder.rules.position;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.TemplateEngine;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The value of an index stands at a position (right, below...) from the value of a reference index, on the same page.
 */
public class RuleIndexPosition extends ARuleIndexZone {

    private String indexId;
    private String referenceIndexId;
    private DocIndexExtractorImpl.LIMIT_POSITION position;

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(final String pIndexId) {
        this.indexId = pIndexId;
    }

    public String getReferenceIndexId() {
        return referenceIndexId;
    }

    public void setReferenceIndexId(final String pReferenceIndexId) {
        this.referenceIndexId = pReferenceIndexId;
    }

    public DocIndexExtractorImpl.LIMIT_POSITION getPosition() {
        return position;
    }

    public void setPosition(final DocIndexExtractorImpl.LIMIT_POSITION pPosition) {
        this.position = pPosition;
    }

    @Override
    public Collection<String> referencedIndexIds() {
        // These two ids make hasEnoughIndexToProcess wait until both indexes are available.
        return Arrays.asList(indexId, referenceIndexId);
    }

    /**
     * True when one of the two values has no place on the page.
     */
    @Override
    public boolean isRuleValid(final List<IndexInfo> pCombination) {
        final IndexInfo value = placed(pCombination, indexId);
        final IndexInfo reference = placed(pCombination, referenceIndexId);
        if (value == null || reference == null) {
            return true;
        }
        // With ANYWHERE only the page comparison matters, because isAtPosition then returns true
        // at once.
        return value.getNumPage() == reference.getNumPage()
                && TemplateEngine.isAtPosition(reference.getValue().getRectangle(), value.getValue().getRectangle(), position);
    }

    private static IndexInfo placed(final List<IndexInfo> pCombination, final String pId) {
        // An entry whose value or rectangle is null, or whose rectangle is a null rectangle, is
        // treated as unplaced, and the rule then passes.
        return pCombination.stream().filter(i -> i.getId().equals(pId) && i.getValue() != null
                && i.getValue().getRectangle() != null && !i.getValue().getRectangle().isNullRectangle()).findFirst().orElse(null);
    }
}
