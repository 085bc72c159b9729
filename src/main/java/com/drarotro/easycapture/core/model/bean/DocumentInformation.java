/*
 * Plain data holder with only public, mutable fields and no methods or constructor, so callers
 * fill and read each field directly, and unset fields keep Java defaults.
 */
package com.drarotro.easycapture.core.model.bean;

import java.util.Date;

/**
 * Summary row of a document for the document lists.
 */
public class DocumentInformation {

    public String id;
    public long documentNumber;
    public String filename;
    public int nbPage;
    public String state;
    public String documentType;
    public Date creation;
    public Date lastStageDone;
    public boolean locked;
    public String userEditing;
    public String buyer;
    public String thirdPart;
    public boolean duplicated;
}
