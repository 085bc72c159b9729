package com.drarotro.easycapture.core.model.exceptions;

/**
 * A similar object already exists.
 */
public class OBSimilarObjectException extends OBException {

    public OBSimilarObjectException(final String pMessage) {
        super(pMessage);
    }
}
