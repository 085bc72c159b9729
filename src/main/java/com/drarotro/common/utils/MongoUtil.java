package com.drarotro.common.utils;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.common.db.MongoConnectionFactory;
import com.typesafe.config.Config;

import play.Environment;
import play.Logger;

/**
 * Opens the application's Mongo database from the configuration and keeps it for every consumer.
 */
public final class MongoUtil {

    private static final String DATABASE_NAME = "easycapture";

    private static Configuration configuration;
    private static Config playConfiguration;
    private static Environment environment;
    private static AppMongoDatabase appMongoDatabase;

    private MongoUtil() {
    }

    public static void setConfiguration(final Configuration pConfiguration) {
        configuration = pConfiguration;
    }

    public static void setPlayConfiguration(final Config pConfig) {
        playConfiguration = pConfig;
    }

    public static void setEnvironment(final Environment pEnvironment) {
        environment = pEnvironment;
    }

    /** Tests use a database of their own. */
    public static String getDatabaseName(final Environment pEnvironment) {
        return pEnvironment != null && pEnvironment.isTest() ? DATABASE_NAME + "_test" : DATABASE_NAME;
    }

    /**
     * Opens the client on tools.data.mongodb.{protocol,url,port} and the database, then checks the connection.
     * An unreachable server does not throw: the status says it.
     */
    public static synchronized MongoConnectionFactory createMongoFactory(final Configuration pConfiguration) {
        String uri = pConfiguration.getString("tools.data.mongodb.protocol") + pConfiguration.getString("tools.data.mongodb.url")
                + ":" + pConfiguration.getInt("tools.data.mongodb.port");
        Logger.info("Opening MongoDB at " + uri);
        MongoConnectionFactory factory = new MongoConnectionFactory(uri);
        appMongoDatabase = factory.openDatabase(getDatabaseName(environment));
        appMongoDatabase.checkDbConnection();
        return factory;
    }

    public static AppMongoDatabase getAppMongoDatabase() {
        return appMongoDatabase;
    }
}
