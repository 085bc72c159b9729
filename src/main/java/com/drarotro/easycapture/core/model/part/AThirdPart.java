package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.template.DocumentType;

/**
 * What a third part and a detected third part share: a name and the type of part.
 */
public abstract class AThirdPart {

    /**
     * The kind of third part a document type refers to.
     */
    public enum THIRD_PART_TYPE {
        SUPPLIER
    }

    private String name;
    private THIRD_PART_TYPE type;

    protected AThirdPart() {
    }

    protected AThirdPart(final String pName, final THIRD_PART_TYPE pType) {
        this.name = pName;
        this.type = pType;
    }

    public static THIRD_PART_TYPE getTypeFromDocumentType(final DocumentType pDocumentType) {
        return pDocumentType.getPartType();
    }

    public String getName() {
        return name;
    }

    public void setName(final String pName) {
        this.name = pName;
    }

    public THIRD_PART_TYPE getType() {
        return type;
    }

    public void setType(final THIRD_PART_TYPE pType) {
        this.type = pType;
    }
}
