package com.drarotro.easycapture.core.model.output;

/**
 * The outputs a validated document can be sent to; tools.output lists their names.
 */
public enum OutputType {
    DMS,
    FOLDER
}
