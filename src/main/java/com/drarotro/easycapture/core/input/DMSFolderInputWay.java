package com.drarotro.easycapture.core.input;

import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A buyer's input way from the DMS: the DMS folder whose documents are absorbed for that buyer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSFolderInputWay {

    private DMSFolder dmsFolder;

    public DMSFolder getDmsFolder() {
        return dmsFolder;
    }

    public void setDmsFolder(DMSFolder dmsFolder) {
        this.dmsFolder = dmsFolder;
    }

    /**
     * The path that finds the buyer back (BuyerService.getBuyerByPath): "dms:" and the folder's
     * DMS id, which no local path can match.
     */
    @JsonIgnore
    public String getPath() {
        return dmsFolder == null ? null : "dms:" + dmsFolder.getIDDMS();
    }
}
