/*
 * Stand-in for the configuration of the commercial ABBYY FineReader engine, which can't be had
 * here. The load method means nothing to the Tesseract command that the stand-in engine runs.
 */
package com.drarotro.common.tools.ocr.abbyy.impl;

import com.drarotro.common.tools.ocr.abbyy.AbbyyConfiguration;
import com.drarotro.common.utils.Configuration;

public class AbbyyConfigurationImpl implements AbbyyConfiguration {

    private final Configuration configuration;

    public AbbyyConfigurationImpl(final EnumLoadMethod pLoadMethod, final Configuration pConfiguration) {
        this.configuration = pConfiguration;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }
}
