/*
 * Stand-in for the configuration of the commercial ABBYY FineReader engine, which can't be had
 * here. It only hands the application configuration to the AbbyyEngine stand-in.
 */
package com.drarotro.common.tools.ocr.abbyy;

import com.drarotro.common.utils.Configuration;

public interface AbbyyConfiguration {

    /**
     * How the engine is loaded.
     */
    enum EnumLoadMethod {
        OUT_PROC
    }

    Configuration getConfiguration();
}
