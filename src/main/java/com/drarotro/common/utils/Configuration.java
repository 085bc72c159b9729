package com.drarotro.common.utils;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import java.util.Arrays;

/**
 * Application settings, read from the configuration that Play hands to the modules (application.conf).
 */
public class Configuration {

    private final Config config;

    public Configuration(final Config pConfig) {
        this.config = pConfig;
    }

    /** @return the value, or null when the key is absent */
    public String getString(final String pKey) {
        return config.hasPath(pKey) ? config.getString(pKey) : null;
    }

    public int getInt(final String pKey) {
        return config.getInt(pKey);
    }

    public int getInt(final String pKey, final int pDefault) {
        return config.hasPath(pKey) ? config.getInt(pKey) : pDefault;
    }

    public long getLong(final String pKey, final long pDefault) {
        return config.hasPath(pKey) ? config.getLong(pKey) : pDefault;
    }

    /** A HOCON list, or a comma-separated string; empty when the key is absent. */
    public String[] getStringArray(final String pKey) {
        if (!config.hasPath(pKey)) {
            return new String[0];
        }
        if (config.getValue(pKey).valueType() == ConfigValueType.LIST) {
            return config.getStringList(pKey).toArray(new String[0]);
        }
        return Arrays.stream(config.getString(pKey).split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .toArray(String[]::new);
    }
}
