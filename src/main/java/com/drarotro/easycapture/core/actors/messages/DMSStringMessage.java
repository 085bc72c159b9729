package com.drarotro.easycapture.core.actors.messages;

/**
 * DMS message carrying a command or a notification key, such as MSG_LOOK_FOR_NEW_DOCUMENTS or
 * DMS_CONFIG_UPDATED.
 */
public class DMSStringMessage implements DMSMessage {

    private final String msg;

    public DMSStringMessage(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
