/*
 * Guice module that wires MongoDB access. It points the shared configuration factory and
 * MongoUtil's static settings at the Play configuration and environment. It then builds the
 * connection factory and database handle while the injector is being created, and exposes them and
 * the connection settings as named bindings. Finally it maps each DAO interface to its Mongo
 * implementation as an eager singleton, so every DAO is constructed at start-up and one instance
 * is shared by all code that injects it.
 */
package src.console.injectors;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.common.db.MongoConnectionFactory;
import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;
import com.drarotro.easycapture.core.dao.accounting.AnalyticalBreakdownDAO;
import com.drarotro.easycapture.core.dao.accounting.GeneralAccountingConfigurationDAO;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountEntryBundleDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountEntryDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountTemplateImportDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountingTemplateExportDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AnalyticalBreakdownDAOMongo;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.GeneralAccountingConfigurationDAOMongo;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DMSConfigMongoImpl;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentBeanDaoMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentDetectionDaoMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentFileDaoMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentImageDaoMongo;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.corporate.keyword.KeywordDAO;
import com.drarotro.easycapture.core.dao.corporate.keyword.mongoImpl.KeywordDAOMongo;
import com.drarotro.easycapture.core.dao.corporate.mongoImpl.BuyerDAOMongo;
import com.drarotro.easycapture.core.dao.corporate.mongoImpl.ThirdPartDAOMongo;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.general.mongoImpl.AppInformationDAOmongoImpl;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.mongoImpl.LicencesInfoDAOmongoImpl;
import com.drarotro.easycapture.core.dao.logs.ChecksumNodeDAO;
import com.drarotro.easycapture.core.dao.logs.LogDAO;
import com.drarotro.easycapture.core.dao.logs.mongoImpl.ChecksumNodeDAOMongoImpl;
import com.drarotro.easycapture.core.dao.logs.mongoImpl.LogDAOMongoImpl;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.dao.template.GenericThirdPartTemplateDAO;
import com.drarotro.easycapture.core.dao.template.mongoImpl.AssociatedTemplateDAOMongoImpl;
import com.drarotro.easycapture.core.dao.template.mongoImpl.GenericThirdPartTemplateDAOMongoImpl;
import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.dao.user.RightDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.dao.user.mongoImpl.GroupDAOmongoImpl;
import com.drarotro.easycapture.core.dao.user.mongoImpl.RightDAOmongoImpl;
import com.drarotro.easycapture.core.dao.user.mongoImpl.UserDAOmongoImpl;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.template.TemplateDao;
import com.drarotro.easycapture.core.template.TemplateDaoMongo;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.typesafe.config.Config;

import play.Environment;

public class DatabaseInjector extends AbstractModule {

    /**
     * Both are kept from the constructor and used only by configure, where they are also handed to
     * MongoUtil as static state.
     */
    private final Environment environment;
    private final Config configuration;

    public DatabaseInjector(final Environment environment, final Config configuration) {
        this.environment = environment;
        this.configuration = configuration;
    }

    @Override
    protected void configure() {

        final ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
        configurationFactory.setEnvironnement(configuration, environment);
        Configuration conf = configurationFactory.getConfiguration();


        // MongoUtil holds these as static state, and they are set before the database name,
        // connection factory and database handle are requested from it below.
        MongoUtil.setConfiguration(conf);
        MongoUtil.setPlayConfiguration(configuration);
        MongoUtil.setEnvironment(environment);


        // Being eager, this singleton is built during injector creation, so an exception in its
        // constructor stops start-up.
        bind(AppService.class).asEagerSingleton();

        // Callers inject this with @Named("conf.database.name"), and MongoUtil derives the value
        // from the environment.
        bind(String.class).annotatedWith(Names.named("conf.database.name")).toInstance(MongoUtil.getDatabaseName(environment));

        // Each binding name repeats its configuration key, so an injection point uses @Named with
        // that same key. The values are read once here, and a later change to the configuration
        // does not reach the strings already bound.
        bind(String.class).annotatedWith(Names.named("tools.data.mongodb.url")).toInstance(conf.getString("tools.data.mongodb.url"));
        // This is bound as Integer, and Guice also serves it to an int parameter that uses the
        // same @Named key.
        bind(Integer.class).annotatedWith(Names.named("tools.data.mongodb.port")).toInstance(conf.getInt("tools.data.mongodb.port"));
        bind(String.class).annotatedWith(Names.named("tools.data.mongodb.protocol")).toInstance(conf.getString("tools.data.mongodb.protocol"));

        // The factory is built immediately during configure rather than lazily by Guice, and the
        // database handle is fetched from MongoUtil only after the factory exists.
        MongoConnectionFactory connexionFactory = MongoUtil.createMongoFactory(conf);
        AppMongoDatabase mongoDb = MongoUtil.getAppMongoDatabase();


        // Only these named keys carry the two instances, so injecting MongoConnectionFactory or
        // AppMongoDatabase without @Named("mongo.cnx") or @Named("mongo.db") does not receive
        // them. Every injection with the name gets the same object.
        bind(MongoConnectionFactory.class).annotatedWith(Names.named("mongo.cnx")).toInstance(connexionFactory);
        bind(AppMongoDatabase.class).annotatedWith(Names.named("mongo.db")).toInstance(mongoDb);

        // MONGO
        bind(DocumentBeanDao.class).to(DocumentBeanDaoMongo.class).asEagerSingleton();
        // Each DAO binding links an interface to its Mongo class and scopes the interface key as
        // an eager singleton, so there is one instance per injector, built at start-up. Injecting
        // the Mongo class directly is not covered by this scope and yields a separate instance
        // unless that class is scoped itself. To change storage, change the target of .to here.
        bind(DocumentFileDao.class).to(DocumentFileDaoMongo.class).asEagerSingleton();
        bind(DocumentImageDao.class).to(DocumentImageDaoMongo.class).asEagerSingleton();
        bind(DMSConfigDAO.class).to(DMSConfigMongoImpl.class).asEagerSingleton();
        bind(UserDAO.class).to(UserDAOmongoImpl.class).asEagerSingleton();
        bind(LogDAO.class).to(LogDAOMongoImpl.class).asEagerSingleton();
        bind(ChecksumNodeDAO.class).to(ChecksumNodeDAOMongoImpl.class).asEagerSingleton();

        bind(RightDAO.class).to(RightDAOmongoImpl.class).asEagerSingleton();
        bind(GroupDAO.class).to(GroupDAOmongoImpl.class).asEagerSingleton();
        bind(AppInformationDAO.class).to(AppInformationDAOmongoImpl.class).asEagerSingleton();
        bind(LicencesInfoDAO.class).to(LicencesInfoDAOmongoImpl.class).asEagerSingleton();
        bind(DocumentDetectionDao.class).to(DocumentDetectionDaoMongo.class).asEagerSingleton();
        bind(TemplateDao.class).to(TemplateDaoMongo.class).asEagerSingleton();
        bind(AccountDAO.class).to(AccountDAOMongo.class).asEagerSingleton();

        bind(AccountTemplateImportDAO.class).to(AccountTemplateImportDAOMongo.class).asEagerSingleton();
        bind(AccountingTemplateExportDAO.class).to(AccountingTemplateExportDAOMongo.class).asEagerSingleton();
        bind(AccountEntryDAO.class).to(AccountEntryDAOMongo.class).asEagerSingleton();
        bind(AnalyticalBreakdownDAO.class).to(AnalyticalBreakdownDAOMongo.class).asEagerSingleton();
        bind(BuyerDAO.class).to(BuyerDAOMongo.class).asEagerSingleton();
        bind(ThirdPartDAO.class).to(ThirdPartDAOMongo.class).asEagerSingleton();
        bind(KeywordDAO.class).to(KeywordDAOMongo.class).asEagerSingleton();

        bind(AssociatedTemplateDAO.class).to(AssociatedTemplateDAOMongoImpl.class).asEagerSingleton();
        bind(GenericThirdPartTemplateDAO.class).to(GenericThirdPartTemplateDAOMongoImpl.class).asEagerSingleton();

        // An interface with no binding in any installed module and no default implementation
        // cannot be injected, and Guice reports this when the injector is created.
        bind(GeneralAccountingConfigurationDAO.class).to(GeneralAccountingConfigurationDAOMongo.class).asEagerSingleton();
        bind(AccountEntryBundleDAO.class).to(AccountEntryBundleDAOMongo.class).asEagerSingleton();
        // TemplateLoader is also bound in ServiceInjector, the same way; Guice accepts an identical
        // binding twice.
        bind(TemplateLoader.class).asEagerSingleton();

    }

}
