package com.drarotro.common;

/**
 * State of the MongoDB connection, as the last connection check saw it.
 */
public enum MongoDBStatus {
    CONNECTED,
    DISCONNECTED
}
