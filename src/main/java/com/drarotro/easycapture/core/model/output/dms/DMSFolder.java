package com.drarotro.easycapture.core.model.output.dms;

/**
 * A folder of the DMS. A null folder stands for the DMS root.
 */
public class DMSFolder extends DMSItem {

    public DMSFolder() {
    }

    public DMSFolder(String idDMS) {
        setIDDMS(idDMS);
    }

    @Override
    public String getKind() {
        return "folder";
    }
}
