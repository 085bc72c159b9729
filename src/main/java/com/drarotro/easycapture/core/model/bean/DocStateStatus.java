/*
 * Records which user brought a document to one DocumentState and when; the constructors and
 * getDocState are package-private, so only classes of this package create records and read their
 * state.
 */
package com.drarotro.easycapture.core.model.bean;

import java.util.Date;

/**
 * Who brought a document to a state, and when.
 */
public class DocStateStatus {

    private String userId;
    private String userName;
    private DocumentState docState;
    private Date date;

    DocStateStatus() {
    }

    DocStateStatus(final String pUserId, final String pUserName, final DocumentState pDocState) {
        this.userId = pUserId;
        this.userName = pUserName;
        this.docState = pDocState;
        this.date = new Date();
    }

    public String getUserName() {
        return userName;
    }

    DocumentState getDocState() {
        return docState;
    }
}
