package com.drarotro.easycapture.core.dao.bean;

/**
 * A database failure of a DAO.
 */
public class DaoDatabaseException extends RuntimeException {

    public DaoDatabaseException(final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
    }
}
