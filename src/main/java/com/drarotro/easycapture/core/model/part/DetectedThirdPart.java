/*
 * Carries a third part as detected on one document: the name and type from AThirdPart plus an id
 * and the detected values, each with its read text and place on the page. It holds no logic.
 */
package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.model.part.value.DetectedValueInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The third part as read on a document: one detected value per field of the third part template.
 */
public class DetectedThirdPart extends AThirdPart {

    private String id;
    private List<DetectedValueInfo> values = new ArrayList<>();

    public DetectedThirdPart() {
    }

    /**
     * Keeps pValues itself, so a null list replaces the empty default.
     */
    public DetectedThirdPart(final String pName, final String pId, final THIRD_PART_TYPE pType, final List<DetectedValueInfo> pValues) {
        super(pName, pType);
        this.id = pId;
        this.values = pValues;
    }

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public List<DetectedValueInfo> getValues() {
        return values;
    }

    public void setValues(final List<DetectedValueInfo> pValues) {
        this.values = pValues;
    }
}
