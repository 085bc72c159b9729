/*
 * Holds one keyword as a plain bean: its text, the third part it points to by id, that part's type
 * and a weight.
 */
package com.drarotro.easycapture.core.model.part.keyword;

import com.drarotro.easycapture.core.model.part.AThirdPart;

/**
 * A text whose presence in a document points to a third part, with the weight of that hint.
 */
public class Keyword {

    private String thirdPartId;
    private AThirdPart.THIRD_PART_TYPE type;
    private String value;
    /**
     * A keyword made with the no-arg constructor, or read without a weight, keeps this weight of
     * 1.
     */
    private double weight = 1d;

    public Keyword() {
    }

    public String getThirdPartId() {
        return thirdPartId;
    }

    public void setThirdPartId(final String pThirdPartId) {
        this.thirdPartId = pThirdPartId;
    }

    public AThirdPart.THIRD_PART_TYPE getType() {
        return type;
    }

    public void setType(final AThirdPart.THIRD_PART_TYPE pType) {
        this.type = pType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String pValue) {
        this.value = pValue;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(final double pWeight) {
        this.weight = pWeight;
    }
}
