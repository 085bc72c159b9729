package com.drarotro.easycapture.core.model.part;

/**
 * A third part found among the sharable third parts of all buyers, with the similar one of the document's buyer if any.
 */
public class SharedThirdPart {

    private String thirdPartID;
    private String suggestedThirdPartID;

    public SharedThirdPart() {
    }

    public SharedThirdPart(final String pThirdPartID) {
        this.thirdPartID = pThirdPartID;
    }

    public String getThirdPartID() {
        return thirdPartID;
    }

    public void setThirdPartID(final String pThirdPartID) {
        this.thirdPartID = pThirdPartID;
    }

    public String getSuggestedThirdPartID() {
        return suggestedThirdPartID;
    }

    public void setSuggestedThirdPartID(final String pSuggestedThirdPartID) {
        this.suggestedThirdPartID = pSuggestedThirdPartID;
    }
}
