package com.drarotro.easycapture.core.model.docData;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;

import java.util.ArrayList;
import java.util.List;

/**
 * The candidate values found for one index (one extractor) on one or more pages.
 * Equality is identity: instances are map keys while candidates are merged into them.
 */
public class DocIndexes {

    private final String id;
    private final String name;
    private final DocIndexType type;
    private final List<Value> indexes;

    public DocIndexes(final String pId, final String pName, final DocIndexType pType, final List<Value> pIndexes) {
        this.id = pId;
        this.name = pName;
        this.type = pType != null ? pType : DocIndexType.VARCHAR;
        this.indexes = pIndexes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Value> getIndexes() {
        return indexes;
    }

    /**
     * Adds the candidates found for the same index elsewhere (another page).
     */
    public void addIndexes(final List<Value> pIndexes) {
        indexes.addAll(pIndexes);
    }

    /**
     * A new list holding one index info per candidate, its text formatted, in the order the candidates were found.
     */
    public List<IndexInfo> toIndexInfos() {
        final List<IndexInfo> infos = new ArrayList<>(indexes.size());
        for (final Value candidate : indexes) {
            final DetectionUnitSource read = candidate.getValue();
            infos.add(new IndexInfo(id, candidate.getNumPage(), IndexInfoSource.EXTRACTED, type,
                    new DetectionUnitSource(formatValue(read.getSourceValue()), read.getRectangle(), read.getSourceValue()),
                    candidate.getMarker()));
        }
        return infos;
    }

    /**
     * The index info of this index when nothing was found: an empty value.
     */
    public IndexInfo buildNullIndexInfo() {
        return new IndexInfo(id, 0, IndexInfoSource.NONE, type, new DetectionUnitSource(), null);
    }

    public String formatValue(final String pRaw) {
        return type.format(pRaw);
    }
}
