package com.drarotro.easycapture.core.input;

import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A buyer's input way from the DMS: the DMS folder whose documents are absorbed for that buyer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSFolderInputWay {

    private DMSFolder dmsFolder;
    private String path;

    public DMSFolder getDmsFolder() {
        return dmsFolder;
    }

    public void setDmsFolder(DMSFolder dmsFolder) {
        this.dmsFolder = dmsFolder;
    }

    /**
     * The path that finds the buyer back (BuyerService.getBuyerByPath); without one given, "dms:"
     * and the folder's DMS id, which no local path can match.
     */
    public String getPath() {
        if ((path == null || path.isEmpty()) && dmsFolder != null) {
            return "dms:" + dmsFolder.getIDDMS();
        }
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
