package com.drarotro.easycapture.core.model.logs;

import java.util.Date;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * One entry of the activity log: what a user (or the system) did to which object, and when.
 */
public class Log {

    public enum ACTION {
        ADD, DELETE, SPLIT, MERGE, VALIDATE, UPDATE, INTERPRET, ABSORPTION, SEND
    }

    public enum TOPIC {
        DOCUMENTS, BUYERS, THIRDPART, ACCOUNT_BUNDLE, ACCOUNT_ENTRY
    }

    @MongoId
    @MongoObjectId
    private String id;
    private String message;
    private ACTION action;
    private TOPIC topic;
    /** Id of the document, buyer, third party or account entry; ";"-joined ids for several. */
    private String referenceId;
    private String login;
    private Date date;

    public Log(String pMessage, ACTION pAction, TOPIC pTopic, String pReferenceId, String pLogin) {
        this.message = pMessage;
        this.action = pAction;
        this.topic = pTopic;
        this.referenceId = pReferenceId;
        this.login = pLogin;
        this.date = new Date();
    }
}
