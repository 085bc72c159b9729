package com.drarotro.easycapture.core.business.flatDetections;

import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * All the results of the extraction of a document, in one list: the index values and the article lines.
 */
public class FlatDocumentIndexes {

    private List<AIndexInfo> indexInfos = new ArrayList<>();

    public FlatDocumentIndexes() {
    }

    public List<AIndexInfo> getIndexInfos() {
        return indexInfos;
    }

    public void setIndexInfos(final List<AIndexInfo> pIndexInfos) {
        this.indexInfos = pIndexInfos;
    }

    public void addAllInfos(final Collection<? extends AIndexInfo> pInfos) {
        indexInfos.addAll(pInfos);
    }

    public void addInfos(final IndexInfo pInfo) {
        indexInfos.add(pInfo);
    }

    /**
     * The index values, without the article lines.
     */
    @JsonIgnore
    public List<IndexInfo> getIndexInfosFilter() {
        return ListOperationUtils.filterAndCastList(indexInfos.stream(), IndexInfo.class).collect(Collectors.toList());
    }

    @JsonIgnore
    public List<ArticleLineInfo> getArticleLines() {
        return ListOperationUtils.filterAndCastList(indexInfos.stream(), ArticleLineInfo.class).collect(Collectors.toList());
    }

    /**
     * The index values and the values of every article line.
     */
    @JsonIgnore
    public List<IndexInfo> getFlattenInfos() {
        final List<IndexInfo> infos = getIndexInfosFilter();
        getArticleLines().forEach(line -> infos.addAll(line.getIndexInfos()));
        return infos;
    }

    /**
     * Normalises the text of every value as its type says (values typed in by a user).
     */
    public void formatIndexes() {
        getFlattenInfos().forEach(IndexInfo::format);
    }
}
