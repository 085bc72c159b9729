package com.drarotro.easycapture.core.model.bean.output;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Where a document was sent, or came from, and in which state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = DocumentOutputDMS.class, name = "DocumentOutputDMS")})
public abstract class DocumentOutput {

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
