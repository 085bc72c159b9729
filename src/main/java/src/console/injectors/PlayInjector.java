/*
 * Guice module that exposes the shared Configuration, read from the Play configuration and
 * environment. It also eagerly creates the JSON mapper, PDF helper, i18n messages and local-folder
 * absorption scheduler.
 */
package src.console.injectors;

import com.google.inject.AbstractModule;
import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.common.utils.PDFUtils;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.scheduler.LocalFolderAbsorption;
import com.typesafe.config.Config;

import controllers.tools.CustomJsonMapper;

import play.Environment;

public class PlayInjector extends AbstractModule {

    private final Environment environment;
    private final Config configuration;

    public PlayInjector(final Environment environment, final Config configuration) {
        this.environment = environment;
        this.configuration = configuration;
    }

    @Override
    protected void configure() {

        final ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
        configurationFactory.setEnvironnement(configuration, environment);
        Configuration conf = configurationFactory.getConfiguration();


        // Every injection of Configuration gets this same object.
        this.bind(Configuration.class).toInstance(conf);
        this.bind(CustomJsonMapper.class).asEagerSingleton();
        // The instance is built here with conf passed to its constructor and shared as a single
        // object, so Guice does not choose its constructor.
        this.bind(PDFUtils.class).toInstance(new PDFUtils(conf));
        this.bind(MessagesI18n.class).asEagerSingleton();
        this.bind(LocalFolderAbsorption.class).asEagerSingleton();

    }

}
