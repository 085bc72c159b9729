/*
 * Base of the rules checked on a combination of index values, serialised with an "@type" property
 * that names the subtype; RuleIndexFormula is the subtype registered. A rule is processed only
 * when every index id it references is available. Its search constraint starts as Required.
 */
package com.drarotro.easycapture.core.business.document.builder.rules.expression;

import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collection;
import java.util.List;

/**
 * A rule on the values of several indexes that a combination of values must satisfy.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes(@JsonSubTypes.Type(RuleIndexFormula.class))
public abstract class ARuleIndexExpression {

    private SearchConstraint searchConstraint = SearchConstraint.Required;

    public SearchConstraint getSearchConstraint() {
        return searchConstraint;
    }

    public void setSearchConstraint(final SearchConstraint pSearchConstraint) {
        this.searchConstraint = pSearchConstraint;
    }

    /**
     * The ids of the indexes the rule reads.
     */
    public abstract Collection<String> referencedIndexIds();

    public boolean hasEnoughIndexToProcess(final List<String> pAvailableIndexIds) {
        // Also true when the rule references no index, since containsAll of an empty collection
        // holds.
        return pAvailableIndexIds.containsAll(referencedIndexIds());
    }

    public abstract boolean isRuleValid(List<IndexInfo> pCombination);
}
