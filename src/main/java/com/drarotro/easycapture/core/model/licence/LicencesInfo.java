package com.drarotro.easycapture.core.model.licence;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * The stored licence: its key, the machine it was entered on, and the documents it still allows.
 */
public class LicencesInfo {

    @MongoId
    @MongoObjectId
    private String id;
    private String uidComputer;
    private String licence;
    /** Documents that may still be captured until the licence's next birth date. */
    private int nbDoc;

    public String getUidComputer() {
        return uidComputer;
    }

    public void setUidComputer(String pUidComputer) {
        this.uidComputer = pUidComputer;
    }

    public String getLicence() {
        return licence;
    }

    public void setLicence(String pLicence) {
        this.licence = pLicence;
    }

    public int getNbDoc() {
        return nbDoc;
    }

    public void setNbDoc(int pNbDoc) {
        this.nbDoc = pNbDoc;
    }
}
