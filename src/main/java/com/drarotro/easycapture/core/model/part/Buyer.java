/*
 * Holds one buyer as a plain bean stored as a MongoDB document through Jongo, the id being mapped
 * to the document's _id as an ObjectId. The two input lists say where the buyer's documents are
 * taken from, and the templates and additional informations go with it. No method checks or copies
 * anything: each getter hands out the live list, so changing it changes the buyer, and each setter
 * keeps the reference it is given, null included.
 */
package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.bean.AdditionalInformation;
import com.drarotro.easycapture.core.template.Template;

import java.util.ArrayList;
import java.util.List;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * A company whose documents are captured: its identity, the folders its documents come from and its templates.
 */
public class Buyer {

    /**
     * Jongo maps this field to the Mongo _id, held as an ObjectId; it is null on a buyer made with
     * the no-arg constructor.
     */
    @MongoId
    @MongoObjectId
    private String id;
    private String name;
    private String address;
    private String zipCode;
    private String city;
    /** The buyer allows its third parts to be shared with other buyers. */
    private boolean thirdPartSharable;
    /** Values dropped from the third part candidates found on its documents. */
    private List<String> infosToExlude = new ArrayList<>();
    /**
     * These lists start empty rather than null, so a new buyer can be filled through its getters
     * at once; a setter can still put null back.
     */
    private List<LocalFolderInputWay> localFolderInput = new ArrayList<>();
    private List<DMSFolderInputWay> dmsFolderInput = new ArrayList<>();
    private List<Template> detailsTemplates = new ArrayList<>();
    /**
     * Unlike the lists above, this one has no initial value, so it is null on a new buyer and
     * readers must check for it.
     */
    private List<AdditionalInformation> additionalInformations;

    public Buyer() {
    }

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String pName) {
        this.name = pName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String pAddress) {
        this.address = pAddress;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(final String pZipCode) {
        this.zipCode = pZipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(final String pCity) {
        this.city = pCity;
    }

    /**
     * Uses the get prefix rather than is; the value is false on a new buyer.
     */
    public boolean getThirdPartSharable() {
        return thirdPartSharable;
    }

    public void setThirdPartSharable(final boolean pThirdPartSharable) {
        this.thirdPartSharable = pThirdPartSharable;
    }

    /**
     * Returns the buyer's own list, not a copy, so values added through it are kept by the buyer.
     */
    public List<String> getInfosToExlude() {
        return infosToExlude;
    }

    public void setInfosToExlude(final List<String> pInfosToExlude) {
        this.infosToExlude = pInfosToExlude;
    }

    /**
     * Live list as well; the same holds for the DMS folder and template getters below.
     */
    public List<LocalFolderInputWay> getLocalFolderInput() {
        return localFolderInput;
    }

    public void setLocalFolderInput(final List<LocalFolderInputWay> pLocalFolderInput) {
        this.localFolderInput = pLocalFolderInput;
    }

    public List<DMSFolderInputWay> getDMSFolderInput() {
        return dmsFolderInput;
    }

    public void setDMSFolderInput(final List<DMSFolderInputWay> pDMSFolderInput) {
        this.dmsFolderInput = pDMSFolderInput;
    }

    public List<Template> getDetailsTemplates() {
        return detailsTemplates;
    }

    public void setDetailsTemplates(final List<Template> pDetailsTemplates) {
        this.detailsTemplates = pDetailsTemplates;
    }

    public List<AdditionalInformation> getAdditionalInformations() {
        return additionalInformations;
    }

    public void setAdditionalInformations(final List<AdditionalInformation> pAdditionalInformations) {
        this.additionalInformations = pAdditionalInformations;
    }
}
