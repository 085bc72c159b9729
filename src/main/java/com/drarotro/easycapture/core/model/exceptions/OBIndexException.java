package com.drarotro.easycapture.core.model.exceptions;

/**
 * An index template can't be changed or reset.
 */
public class OBIndexException extends OBException {

    public OBIndexException(final String pMessage) {
        super(pMessage);
    }
}
