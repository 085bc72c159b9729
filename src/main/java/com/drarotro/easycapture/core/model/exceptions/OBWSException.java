package com.drarotro.easycapture.core.model.exceptions;

/**
 * A web service request can't be served.
 */
public class OBWSException extends OBException {

    public OBWSException(final String pMessage) {
        super(pMessage);
    }

    public OBWSException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }
}
