package com.drarotro.common.utils;

/**
 * PDF helpers, built once with the application configuration.
 */
public class PDFUtils {

    private final Configuration configuration;

    public PDFUtils(final Configuration pConfiguration) {
        this.configuration = pConfiguration;
    }
}
