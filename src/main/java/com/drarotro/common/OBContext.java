package com.drarotro.common;

/**
 * Kind of client that a generated clientID stands for.
 */
public enum OBContext {
    WEBSERVICE
}
