/*
 * Reads the application mode from the configuration once, when constructed, and falls back to
 * CAPTURE when the key has no value.
 */
package com.drarotro.easycapture.core.services.General;

import javax.inject.Inject;

import com.drarotro.common.utils.Configuration;

/**
 * The application mode (app.application.mode): CAPTURE, ACCOUNTING or VIDEOCODAGE.
 */
public class AppService {

    private static final String DEFAULT_MODE = "CAPTURE";

    private final String applicationMode;

    @Inject
    public AppService(final Configuration pConfiguration) {
        String mode = pConfiguration.getString("app.application.mode");
        // Only a null value falls back; an empty string is kept as the mode.
        this.applicationMode = mode == null ? DEFAULT_MODE : mode;
    }

    public String getApplicationMode() {
        return applicationMode;
    }
}
