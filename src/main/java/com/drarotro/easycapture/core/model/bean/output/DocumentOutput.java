/*
 * Base of the output records: a name and a state. It has a no-argument constructor for Jackson and
 * a full one for subclasses, and unknown JSON properties are ignored.
 */
package com.drarotro.easycapture.core.model.bean.output;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where a document was sent, or came from, and in which state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class DocumentOutput {

    /**
     * SENT is the only constant, so a state is either SENT or null; DocumentBean.isSent relies on
     * this.
     */
    public enum STATE {
        SENT
    }

    private String name;
    private STATE state;

    protected DocumentOutput() {
    }

    protected DocumentOutput(String name, STATE state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
        this.state = state;
    }
}
