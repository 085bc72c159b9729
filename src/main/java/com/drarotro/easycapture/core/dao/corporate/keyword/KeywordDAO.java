package com.drarotro.easycapture.core.dao.corporate.keyword;

import com.drarotro.easycapture.core.model.part.keyword.Keywords;

import java.util.Collection;
import java.util.List;

/**
 * Storage of the buyers' keywords, one Keywords per buyer.
 */
public interface KeywordDAO {

    /**
     * @return the keywords of the buyer, or null when it has none
     */
    Keywords getByBuyerId(String pBuyerId);

    List<Keywords> getByBuyerIds(Collection<String> pBuyerIds);

    /**
     * Inserts the buyer's keywords when they have no id, which they then get, else replaces them.
     */
    void save(Keywords pKeywords);
}
