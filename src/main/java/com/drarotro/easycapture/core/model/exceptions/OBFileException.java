package com.drarotro.easycapture.core.model.exceptions;

/**
 * A document file can't be moved or read.
 */
public class OBFileException extends OBException {

    public OBFileException(final String pMessage) {
        super(pMessage);
    }

    public OBFileException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }
}
