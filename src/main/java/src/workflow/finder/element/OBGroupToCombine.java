/*
 * Represents a group of indexes whose values come as ready-made sets: each element is a list of
 * IndexInfo that addElement appends whole to a combination. The group extractor supplies the
 * member extractors, from which IDs and rules are gathered. At construction, the members that
 * report shouldBeRecalculate are cached. recalculateIndex later re-deduces their DEDUCED entries
 * against a completed combination.
 */
package src.workflow.finder.element;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorSimpleGroup;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.position.ARuleIndexZone;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class OBGroupToCombine extends AOBElementToCombine {

    /**
     * Each inner list is one alternative for the whole group; getElementNumber counts
     * alternatives, not IndexInfo entries.
     */
    private List<List<IndexInfo>> indexes;

    private DocIndexExtractorSimpleGroup docIndexExtractor;

    /**
     * Computed only in the constructor, so setDocIndexExtractor leaves it reflecting the original
     * group extractor.
     */
    private List<DocIndexExtractorImpl> docIndexExtractorsToRecalculate;

    public OBGroupToCombine(List<List<IndexInfo>> indexes, DocIndexExtractorSimpleGroup pGroupIndex) {
        this.indexes = indexes;
        docIndexExtractor = pGroupIndex;
        // Must follow the assignment of docIndexExtractor, because it reads the members through
        // getDocIndexExtractors.
        searchExtractorsToRecalculate();
    }

    public DocIndexExtractorSimpleGroup getDocIndexExtractor() {
        return docIndexExtractor;
    }

    public void setDocIndexExtractor(DocIndexExtractorSimpleGroup docIndexExtractor) {
        this.docIndexExtractor = docIndexExtractor;
    }

    public int getMaxIteration() {
        if (docIndexExtractor != null) {
            return docIndexExtractor.getMaxIterationNumber();
        }
        return 0;
    }

    public List<List<IndexInfo>> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<List<IndexInfo>> indexes) {
        this.indexes = indexes;
    }

    public List<DocIndexExtractorImpl> getDocIndexExtractors() {
        if (docIndexExtractor != null) {
            return docIndexExtractor.getDocIndexExtractorImpls();
        }
        return Collections.emptyList();
    }

    public List<DocIndexExtractorImpl> getDocIndexExtractorstoRecalculate() {
        return docIndexExtractorsToRecalculate;
    }

    private void searchExtractorsToRecalculate() {
        // If the member list is null, an empty list is kept instead, so later isEmpty checks need
        // no null test.
        if (getDocIndexExtractors() != null) {
            // Each member is asked, given the full member list, whether it must be recomputed.
            docIndexExtractorsToRecalculate = getDocIndexExtractors()
                    .stream()
                    .filter(i -> i.shouldBeRecalculate(getDocIndexExtractors()))
                    .collect(Collectors.toList());
        } else {
            docIndexExtractorsToRecalculate = Collections.emptyList();
        }
    }

    @Override
    public int getElementNumber() {
        return indexes.size();
    }

    @Override
    public boolean canBeGenerated() {
        // A group always reports false here, whatever its member extractors could deduce.
        return false;
    }

    @Override
    public void addElement(List<IndexInfo> oneCombination, int element) {
        // Adds every entry of the chosen alternative, so an alternative of 2 entries grows the
        // combination by 2.
        oneCombination.addAll(indexes.get(element));
    }

    @Override
    public List<String> getIndexIDs() {
        if (getDocIndexExtractors() == null) return Collections.emptyList();
        return getDocIndexExtractors()
                .stream()
                .map(DocIndexExtractor::getId)
                .collect(Collectors.toList());
    }

    @Override
    public List<ARuleIndexExpression> getExpressionRules() {
        if (getDocIndexExtractors() == null) return Collections.emptyList();
        // Rules of all members are flattened in member order; members with a null list contribute
        // nothing.
        return getDocIndexExtractors()
                .stream()
                .filter(e -> e.getRuleIndexExpressionList() != null)
                .flatMap(e -> e.getRuleIndexExpressionList().stream())
                .collect(Collectors.toList());
    }

    @Override
    public List<ARuleIndexZone> getZoneRules() {
        if (getDocIndexExtractors() == null) return Collections.emptyList();
        return getDocIndexExtractors()
                .stream()
                .filter(e -> e.getRuleIndexZoneList() != null)
                .flatMap(e -> e.getRuleIndexZoneList().stream())
                .collect(Collectors.toList());
    }

    /**
     * Returns a new list of the same length in which DEDUCED entries whose ID matches a cached
     * member become clones with freshly deduced values. Every other entry is the same object as
     * before.
     */
    public List<IndexInfo> recalculateIndex(List<IndexInfo> combination) {
        // With no members to recalculate, the input list itself is returned rather than a copy.
        if (docIndexExtractorsToRecalculate.isEmpty()) return combination;
        return combination
                .stream()
                .map(c -> recalculIndexInfoIfNeeded(combination, c))
                .collect(Collectors.toList());
    }

    private IndexInfo recalculIndexInfoIfNeeded(List<IndexInfo> combination, IndexInfo c) {
        if (c.getSource() == IndexInfoSource.DEDUCED) {
            DocIndexExtractorImpl extractor = getIndexToRecalculateByIndexID(c.getId());
            // The value is set on a clone, so the entry inside combination is never modified.
            IndexInfo newIndexInfo = c.cloneIndex();
            if (extractor != null) {
                // Deduction reads the original combination, including its old deduced values, not
                // the partly rebuilt list.
                newIndexInfo.setValue(new DetectionUnitSource(extractor.deduce(combination)));
                return newIndexInfo;
            }
        }
        return c;
    }

    /**
     * Linear search by ID in which the first matching member wins; null leaves the entry
     * unchanged.
     */
    private DocIndexExtractorImpl getIndexToRecalculateByIndexID(String indexId) {
        for (DocIndexExtractorImpl extractor : docIndexExtractorsToRecalculate) {
            if (extractor.getId().equals(indexId)) {
                return extractor;
            }
        }
        return null;
    }
}
