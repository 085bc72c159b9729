/*
 * Groups the keywords of one buyer in a single MongoDB document through Jongo, its id mapped to
 * the Mongo _id. The list is stored and handed out as it is; getKeywordsByThirdPartType reads it
 * by type.
 */
package com.drarotro.easycapture.core.model.part.keyword;

import com.drarotro.easycapture.core.model.part.AThirdPart;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * The keywords of one buyer's third parts.
 */
public class Keywords {

    @MongoId
    @MongoObjectId
    private String id;
    private String buyerId;
    private List<Keyword> keywords = new ArrayList<>();

    public Keywords() {
    }

    public List<Keyword> getKeywordsByThirdPartType(final AThirdPart.THIRD_PART_TYPE pType) {
        // Compares enum values with ==, so a null pType returns the keywords that have no type;
        // the result is a new list, but its Keyword objects are shared with this one.
        return keywords.stream().filter(k -> k.getType() == pType).collect(Collectors.toList());
    }

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(final String pBuyerId) {
        this.buyerId = pBuyerId;
    }

    public List<Keyword> getKeywords() {
        return keywords;
    }

    public void setKeywords(final List<Keyword> pKeywords) {
        this.keywords = pKeywords;
    }
}
