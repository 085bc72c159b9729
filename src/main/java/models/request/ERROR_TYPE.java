package models.request;

/**
 * Kinds of server-side problem reported to the client.
 */
public enum ERROR_TYPE {
    JVM_NOT_64,
    MONGODB_CONNEXION_REFUSED
}
