package com.drarotro.easycapture.core.business.flatDetections;

/**
 * Where the value of an index comes from: read on the page, deduced from the other values, the extractor's
 * default value, its script, or nowhere.
 */
public enum IndexInfoSource {
    EXTRACTED, DEDUCED, DEFAULT_VALUE, SCRIPTED, NONE
}
