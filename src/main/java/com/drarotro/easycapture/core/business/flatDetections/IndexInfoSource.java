package com.drarotro.easycapture.core.business.flatDetections;

/**
 * Where the value of an index comes from.
 */
public enum IndexInfoSource {
    /** Read on the page. */
    EXTRACTED,
    /** Computed from the other values of its combination. */
    DEDUCED,
    /** The default value of its extractor. */
    DEFAULT_VALUE,
    /** Computed by the script of its extractor. */
    SCRIPTED,
    /** No value. */
    NONE
}
