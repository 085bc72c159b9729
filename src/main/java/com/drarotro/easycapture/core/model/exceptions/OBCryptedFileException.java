package com.drarotro.easycapture.core.model.exceptions;

/**
 * The document file is encrypted and can't be read.
 */
public class OBCryptedFileException extends OBException {

    public OBCryptedFileException(final String pMessage) {
        super(pMessage);
    }

    public OBCryptedFileException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }
}
