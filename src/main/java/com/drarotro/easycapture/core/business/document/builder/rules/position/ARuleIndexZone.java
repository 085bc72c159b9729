package com.drarotro.easycapture.core.business.document.builder.rules.position;

import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collection;
import java.util.List;

/**
 * A rule on where the values of several indexes stand from each other.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes(@JsonSubTypes.Type(RuleIndexPosition.class))
public abstract class ARuleIndexZone {

    /**
     * The ids of the indexes the rule reads.
     */
    public abstract Collection<String> referencedIndexIds();

    public boolean hasEnoughIndexToProcess(final List<String> pAvailableIndexIds) {
        return pAvailableIndexIds.containsAll(referencedIndexIds());
    }

    public abstract boolean isRuleValid(List<IndexInfo> pCombination);
}
