package com.drarotro.common;

/**
 * Answer of the licence gate for one web-service client.
 */
public enum LicenceResult {
    OK,
    NO_LICENCE,
    INVALID_LICENCE,
    TOO_MANY_CONNECTION,
    INVALID_USER
}
