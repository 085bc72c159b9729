package com.drarotro.easycapture.core.model;

/**
 * Ways of matching a typed text against names.
 */
public class Autocomplete {

    public enum SearchMode {
        START_WITH,
        CONTAINS
    }
}
