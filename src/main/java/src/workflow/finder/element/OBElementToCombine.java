/*
 * Wraps the candidate values of one index, read from a DocIndexes, together with the extractor
 * that defines that index. Callers pick a value by its position through addElement and read the
 * extractor's ID and rules. When canBeGenerated is true, createIndexInfo can instead produce a
 * value deduced from the other indexes of a combination.
 */
package src.workflow.finder.element;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.position.ARuleIndexZone;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.docData.DocIndexes;

import java.util.Collections;
import java.util.List;

public class OBElementToCombine extends AOBElementToCombine {

    private String id;
    private String name;
    private List<IndexInfo> values;
    private DocIndexExtractorImpl extractor;

    /**
     * Reads id, name and values from docIndexes once. pExtractor may be null, and the ID and rule
     * getters then return empty lists.
     */
    public OBElementToCombine(DocIndexes docIndexes, DocIndexExtractorImpl pExtractor) {
        id = docIndexes.getId();
        values = docIndexes.toIndexInfos();
        name = docIndexes.getName();
        extractor = pExtractor;
    }

    public DocIndexExtractorImpl getExtractor() {
        return extractor;
    }

    public void setExtractor(DocIndexExtractorImpl extractor) {
        this.extractor = extractor;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<IndexInfo> getValues() {
        return values;
    }

    public void setValues(List<IndexInfo> values) {
        this.values = values;
    }

    @Override
    public int getElementNumber() {
        // Valid positions for addElement run from 0 to this count minus 1; with three values they
        // are 0, 1 and 2.
        return values.size();
    }

    @Override
    public boolean canBeGenerated() {
        return extractor.isDeductible();
    }

    @Override
    public void addElement(List<IndexInfo> oneCombination, int element) {
        // Appends exactly one IndexInfo; a position outside that range makes List.get throw
        // IndexOutOfBoundsException.
        oneCombination.add(values.get(element));
    }


    @Override
    public List<String> getIndexIDs() {
        if (extractor == null) return Collections.emptyList();
        return Collections.singletonList(extractor.getId());
    }

    @Override
    public List<ARuleIndexExpression> getExpressionRules() {
        // A null extractor and a null rule list both yield an immutable empty list, so callers can
        // iterate without null checks.
        if (extractor == null || extractor.getRuleIndexExpressionList() == null) return Collections.emptyList();
        return extractor.getRuleIndexExpressionList();
    }

    @Override
    public List<ARuleIndexZone> getZoneRules() {
        if (extractor == null || extractor.getRuleIndexZoneList() == null) return Collections.emptyList();
        return extractor.getRuleIndexZoneList();
    }

    /**
     * Builds a DEDUCED IndexInfo with position -1, an empty first detection source, and a second
     * source holding the value the extractor deduces from the given indexes.
     */
    public IndexInfo createIndexInfo(List<IndexInfo> indexes) {
        return extractor.buildIndexInfo(-1,
                IndexInfoSource.DEDUCED,
                new DetectionUnitSource(),
                new DetectionUnitSource(extractor.deduce(indexes))
        );
    }
}
