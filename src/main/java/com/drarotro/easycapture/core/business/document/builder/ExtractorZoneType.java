package com.drarotro.easycapture.core.business.document.builder;

/**
 * The element of an index whose zone a user draws on a document: where its value or its marker stands.
 */
public enum ExtractorZoneType {
    VALUE, MARKER
}
