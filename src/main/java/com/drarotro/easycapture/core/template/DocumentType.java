package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.model.part.AThirdPart;

/**
 * Kind of captured document; each kind has its generic template and the kind of third part it comes from.
 */
public enum DocumentType {
    INVOICE(AThirdPart.THIRD_PART_TYPE.SUPPLIER),
    /** A document validated without template. */
    EMPTY(AThirdPart.THIRD_PART_TYPE.SUPPLIER);

    private final AThirdPart.THIRD_PART_TYPE partType;

    DocumentType(final AThirdPart.THIRD_PART_TYPE pPartType) {
        this.partType = pPartType;
    }

    public AThirdPart.THIRD_PART_TYPE getPartType() {
        return partType;
    }
}
