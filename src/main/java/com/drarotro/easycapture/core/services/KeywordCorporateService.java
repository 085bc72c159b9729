/*
 * Serves the keyword sets stored per buyer, each a Keywords object holding Keyword entries tied to
 * a third part and its type. Reading goes straight to KeywordDAO, while replaceKeywords rebuilds
 * one third part's entries inside its buyer's set and saves the whole set back.
 */
package com.drarotro.easycapture.core.services;

import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.keyword.KeywordDAO;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.Keyword;
import com.drarotro.easycapture.core.model.part.keyword.Keywords;
import com.drarotro.easycapture.core.model.part.value.ValueInfo;

import java.util.List;
import java.util.Objects;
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
        // Takes the ids of the buyers BuyerDAO lists as shareable, then flattens the keywords of
        // the requested type from each of their sets into one list.
        final List<String> buyerIds = buyerDAO.getShareableBuyers().stream().map(Buyer::getId).collect(Collectors.toList());
        return keywordDAO.getByBuyerIds(buyerIds).stream().flatMap(k -> k.getKeywordsByThirdPartType(pType).stream())
                .collect(Collectors.toList());
    }

    /**
     * Replaces the third part's keywords in its buyer's keywords with its values whose ids are listed.
     */
    public void replaceKeywords(final ThirdPart pThirdPart, final List<String> pValueIds) {
        Keywords keywords = keywordDAO.getByBuyerId(pThirdPart.getBuyerId());
        // A buyer without a stored set gets a new one, which the save below stores.
        if (keywords == null) {
            keywords = new Keywords();
            keywords.setBuyerId(pThirdPart.getBuyerId());
        }
        // Every keyword of this third part is removed first, so values no longer listed lose their
        // keyword and listed ones are not added twice.
        keywords.getKeywords().removeIf(k -> Objects.equals(k.getThirdPartId(), pThirdPart.getId()));
        for (ValueInfo value : pThirdPart.getValues()) {
            // Only listed values with non-empty text become keywords; listed ids that match none
            // of the third part's values are ignored.
            if (pValueIds.contains(value.getId()) && value.getValue() != null && !value.getValue().isEmpty()) {
                final Keyword keyword = new Keyword();
                keyword.setThirdPartId(pThirdPart.getId());
                keyword.setType(pThirdPart.getType());
                keyword.setValue(value.getValue());
                keywords.getKeywords().add(keyword);
            }
        }
        keywordDAO.save(keywords);
    }
}
