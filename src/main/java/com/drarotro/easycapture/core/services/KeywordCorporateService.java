package com.drarotro.easycapture.core.services;

import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.keyword.KeywordDAO;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.keyword.Keyword;
import com.drarotro.easycapture.core.model.part.keyword.Keywords;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * The keywords that point to third parts, by buyer.
 */
public class KeywordCorporateService {

    private final KeywordDAO keywordDAO;
    private final BuyerDAO buyerDAO;

    @Inject
    public KeywordCorporateService(final KeywordDAO pKeywordDAO, final BuyerDAO pBuyerDAO) {
        this.keywordDAO = pKeywordDAO;
        this.buyerDAO = pBuyerDAO;
    }

    public Keywords getKeywordsByBuyerId(final String pBuyerId) {
        return keywordDAO.getByBuyerId(pBuyerId);
    }

    /**
     * @return the keywords of that type of every buyer that shares its third parts
     */
    public List<Keyword> getAllShareableKeywords(final AThirdPart.THIRD_PART_TYPE pType) {
        final List<String> buyerIds = buyerDAO.getShareableBuyers().stream().map(Buyer::getId).collect(Collectors.toList());
        return keywordDAO.getByBuyerIds(buyerIds).stream().flatMap(k -> k.getKeywordsByThirdPartType(pType).stream())
                .collect(Collectors.toList());
    }
}
