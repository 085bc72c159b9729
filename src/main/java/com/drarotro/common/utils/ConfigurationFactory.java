package com.drarotro.common.utils;

import com.typesafe.config.Config;

import play.Environment;

/**
 * Shares one Configuration, built from the Play configuration that the modules are given.
 */
public final class ConfigurationFactory {

    private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

    private Config config;
    private Configuration configuration;

    private ConfigurationFactory() {
    }

    public static ConfigurationFactory getInstance() {
        return INSTANCE;
    }

    /** Idempotent: the same Config keeps the same Configuration instance. */
    public synchronized void setEnvironnement(final Config pConfig, final Environment pEnvironment) {
        if (pConfig != config) {
            config = pConfig;
            configuration = new Configuration(pConfig);
        }
    }

    public synchronized Configuration getConfiguration() {
        return configuration;
    }
}
