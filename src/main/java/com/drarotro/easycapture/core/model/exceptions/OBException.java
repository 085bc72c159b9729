/*
 * Checked base exception whose subclasses pass a message, and optionally a cause, straight to
 * Exception.
 */
package com.drarotro.easycapture.core.model.exceptions;

/**
 * A failure of the capture application.
 */
public class OBException extends Exception {

    public OBException(final String pMessage) {
        super(pMessage);
    }

    public OBException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }
}
