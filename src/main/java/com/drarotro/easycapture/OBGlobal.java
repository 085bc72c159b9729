/*
 * Boots the capture server when the dependency injector builds this object, then tears it down
 * through a lifecycle stop hook. The constructor runs a fixed sequence: clear temporary capture
 * files, register with the shared-variables observable, detect JVM bitness, start the scheduled
 * runners, seed default database content, and recover documents left mid-processing. The three
 * Cancellable fields are the shared state linking start, stop and the observer callback, which
 * lets configuration changes start or stop the DMS polling schedule at runtime. Database seeding
 * only happens when the shared MongoDB status reads connected.
 */
package com.drarotro.easycapture;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Cancellable;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.export.AccountsTemplateExportDefault;
import com.drarotro.easycapture.core.accounting.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.imports.AccountsTemplateImportDefault;
import com.drarotro.easycapture.core.actors.messages.DMSStringMessage;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.DefaultUserModel;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.Aimport.AccountingImportService;
import com.drarotro.easycapture.core.services.accounting.export.AccountingExportService;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.scheduler.DMSAbsorption;
import com.drarotro.easycapture.scheduler.LocalFolderAbsorption;
import com.drarotro.easycapture.scheduler.SchedulerCheckBirthDate;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.jongo.MongoCollection;

import play.Logger;
import play.inject.ApplicationLifecycle;

import scala.concurrent.duration.Duration;

import src.console.AkkaRunner.AppAkkaRunner;

public class OBGlobal implements Observer {

    private final Configuration injectConf;
    private final AppInformationDAO injectAppInformationDAO;
    private final UserDAO injectUserDAO;
    private final GroupDAO injectGroupDAO;
    private final AccountingConfigurationService accountingConfigurationService;
    private final DMSConfigDAO injectDmsConfigDAO;
    private final LicencesInfoDAO injectLicencesInfoDAO;
    private final AppService injectAppService;
    private final LocalFolderAbsorption injectLocalFolderAbsorption;
    private final ActorSystem injectActorSystem;
    private final DocumentBeanDao injectDocumentBeanDao;
    private final AppAkkaRunner appAkkaRunner;
    private final TemplateLoader templateLoader;
    private final BuyerService buyerService;
    /**
     * Actor that receives both the periodic look-for-new-documents message and the buyer and DMS
     * configuration notifications forwarded by update.
     */
    private final ActorRef actorDMSAbsorption;
    private final AccountingImportService accountingImportService;
    private final AccountingExportService accountingExportService;
    private final DMSService dmsService;

    /**
     * Each Cancellable is set only when its schedule is created and stays null otherwise, so every
     * stop path null-checks before cancelling.
     */
    private Cancellable cancellableLocalFolderRunner;
    private Cancellable cancellableBirthDateSchedule;
    private Cancellable cancellableDMSRunner;
    /**
     * Pseudo-user passed as the author when the default accounting import and export templates are
     * saved.
     */
    private final User userSystem;

    @Inject
    public OBGlobal(ApplicationLifecycle pLifecycle, Configuration pConfiguration, AppInformationDAO pAppInformationDAO,
                    UserDAO pUserDAO, LogService logService, GroupDAO pGroupDAO, AccountingConfigurationService accountingConfigurationService, DMSConfigDAO pDmsConfigDAO,
                    LicencesInfoDAO pLicencesInfoDAO, AppService pAppService, LocalFolderAbsorption injectLocalFolderAbsorption, ActorSystem injectActorSystem, DocumentBeanDao injectDocumentBeanDao,
                    AppAkkaRunner appAkkaRunner, TemplateLoader templateLoader, BuyerService buyerService, AccountingImportService pAccountingImportService,
                    AccountingExportService pAccountingExportService, DMSService pDmsService, @Named("DMSAbsorption") ActorRef pDMSAbsorptionActor) {
        injectConf = pConfiguration;
        injectAppInformationDAO = pAppInformationDAO;
        injectUserDAO = pUserDAO;
        injectGroupDAO = pGroupDAO;
        injectDmsConfigDAO = pDmsConfigDAO;
        injectLicencesInfoDAO = pLicencesInfoDAO;
        injectAppService = pAppService;
        this.injectLocalFolderAbsorption = injectLocalFolderAbsorption;
        this.injectActorSystem = injectActorSystem;
        this.injectDocumentBeanDao = injectDocumentBeanDao;
        this.appAkkaRunner = appAkkaRunner;
        this.templateLoader = templateLoader;
        this.buyerService = buyerService;
        this.actorDMSAbsorption = pDMSAbsorptionActor;
        this.accountingConfigurationService = accountingConfigurationService;
        this.accountingImportService = pAccountingImportService;
        this.accountingExportService = pAccountingExportService;
        this.dmsService = pDmsService;
        this.userSystem = new User("CAPTURE_SYSTEM", "");
        Logger.debug("On Start");

        OBFileUtil.removeCaptureTemp();

        SharedVariables sharedVariables = SharedVariables.getInstance();
        sharedVariables.initNbDecimal(injectConf);
        // Registering here means later notifications from SharedVariables arrive in update for the
        // whole life of this object.
        sharedVariables.addObserver(this);

        checkJVMCompatibility();
        initJava();
        // Runners start before initDatabase, so startDmsWatcher reads the DMS config before
        // initDMSConnection can create the default one; on a first start with no stored config the
        // watcher stays off until a DMS_CONFIG_AUTO_SCAN notification arrives.
        startRunners();
        initDatabase();
        // Runs after initDatabase, so documents are recovered whether or not the seeding steps
        // ran.
        checkDocuments();
        // The stop hook cancels the schedules first, then purges logs and removes temporary files,
        // and returns an already-completed future because every step runs synchronously.
        pLifecycle.addStopHook(() -> {
            stopRunners();
            logService.purgeLogService();
            Logger.debug("Delete temp files");
            OBFileUtil.removeCaptureTemp();
            Logger.debug("On Stop");
            return CompletableFuture.completedFuture(null);
        });
    }

    private void checkJVMCompatibility() {
        String jvmModel = System.getProperty("sun.arch.data.model");
        // The comparison is case-insensitive, so any value other than "64" marks the JVM as not
        // 64-bit.
        SharedVariables.getInstance().setJvm64(jvmModel.equalsIgnoreCase("64"));
    }

    private void initJava() {
        System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
    }

    private void stopRunners() {
        if (cancellableLocalFolderRunner != null) {
            cancellableLocalFolderRunner.cancel();
        }
        if (cancellableBirthDateSchedule != null) {
            cancellableBirthDateSchedule.cancel();
        }
        stopDMSWatcher();
    }

    private void startRunners() {
        // A zero initial delay runs the local-folder absorption task at once and then every 20
        // seconds on the actor system dispatcher.
        cancellableLocalFolderRunner = injectActorSystem
                .scheduler().schedule(Duration.create(0, TimeUnit.MILLISECONDS), Duration.create(20, TimeUnit.SECONDS),
                        injectLocalFolderAbsorption, injectActorSystem.dispatcher());

        startDmsWatcher();
        // get today and clear time of day
        Calendar date = new GregorianCalendar();
        long today = date.getTimeInMillis();

        date.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
        date.set(Calendar.MINUTE, 0);
        // The target time is 00:00:42 rather than exact midnight; the hour must be set explicitly
        // because clearing the field alone would not reset it.
        date.set(Calendar.SECOND, 42);
        date.set(Calendar.MILLISECOND, 0);

        // Adding one day to today's date at 00:00:42 yields tomorrow at that time; the roll-over
        // also handles month and year ends.
        date.add(Calendar.DAY_OF_MONTH, 1); // next day
        long tomorrowMidnight = date.getTimeInMillis();
        // Example: started at 14:30:00, the delay is 9 h 30 min 42 s, which is 34,242,000 ms, and
        // the integer division logs 570 minutes.
        Logger.info("Scheduler trigger in : " + ((tomorrowMidnight - today) / 60000) + " minutes");
        // The first birth-date check fires after that computed delay and then repeats every day
        // from that point.
        cancellableBirthDateSchedule = injectActorSystem
                .scheduler().schedule(Duration.create(tomorrowMidnight - today, TimeUnit.MILLISECONDS), Duration.create(1, TimeUnit.DAYS),
                        new SchedulerCheckBirthDate(), injectActorSystem.dispatcher());
    }

    private void checkDocuments() {
        // Unlocking happens before reinterpretation restarts, which relocks only the documents it
        // resubmits.
        unlockDocuments();
        restartDocumentReinterpretation();
    }

    private void unlockDocuments() {
        Logger.info("Unlock documents");
        // The DAO returns how many documents it unlocked, and only that count is logged.
        int unlocked = injectDocumentBeanDao.unlockDocuments();
        Logger.info("Documents Unlocked : " + unlocked);
    }

    private void restartDocumentReinterpretation() {
        Logger.info("Restart documents in reinterpretation");
        ArrayList<String> reinterpretation = new ArrayList<>();
        ArrayList<String> resetStatus = new ArrayList<>();
        try {
            Iterable<DocumentBean> beanIterable = injectDocumentBeanDao.getDocumentOnReinterpretation();
            if (beanIterable != null) {
                // Documents with a buyer are relocked under the server identity and resubmitted
                // for reinterpretation, while documents without a buyer are moved straight to
                // WORKFLOW_DONE.
                beanIterable.forEach(bean -> {
                    Buyer buyer = bean.getBuyer();
                    if (buyer != null) {
                        bean.setLocked(true);
                        bean.setUserEditingID("SYSTEM_CAPTURE_SERVER");
                        bean.setUserEditingIDUser(null);
                        bean.setUserEditingName("SYSTEM_CAPTURE_SERVER");
                        // The lock is saved before the reinterpretation request so the document is
                        // already marked as edited by the server when processing begins.
                        injectDocumentBeanDao.saveWithoutRpage(bean);
                        // Each document is submitted alone as a one-element id list.
                        appAkkaRunner.reInterpretDocumentBeans(Lists.newArrayList(bean.getId()));
                        reinterpretation.add(bean.getId());
                    } else {
                        bean.setState(DocumentState.WORKFLOW_DONE);
                        injectDocumentBeanDao.save(bean);
                        resetStatus.add(bean.getId());
                    }
                });
                Logger.info("Document reInterpretation Restart : " + reinterpretation.size());
                Logger.info("Document reInterpretation reset Status : " + resetStatus.size());
            }
        } catch (UnknownHostException e) {
            Logger.error("Error on get documents to restart reinterpretation", e);
        }
    }

    private void initDatabase() {
        if (SharedVariables.getInstance().getMongodbStatus() == MongoDBStatus.CONNECTED) {
            // The DMS default config is seeded only when DMS appears among the configured output
            // types in tools.output.
            if (Arrays.asList(injectConf.getStringArray("tools.output")).contains(OutputType.DMS.name())) {
                initDMSConnection();
            }
            initCounterCollection();
            initTemplateForBuyers();
            initAppInformation();
            initUserSystem();
            initUIDComputer();
            initAccountingConfiguration();
            initTemplateImportAccount();
            initTemplateExportAccount();
        }
    }

    /**
     * Cette methode permet d'initialiser la collection qui gere les documents
     */
    private void initCounterCollection() {
        AppMongoDatabase mongo = MongoUtil.getAppMongoDatabase();
        MongoCollection countersCollection = mongo.get("COUNTERS_COLLECTION");
        // The counter document with id docId and sequence 0 is inserted only into an empty
        // collection, so an existing sequence is never reset.
        if (countersCollection.count() == 0) {
            BasicDBObject counter = new BasicDBObject();
            counter.append("_id", "docId");
            counter.append("seq", 0);
            countersCollection.insert(counter);
        }
    }

    private void initTemplateForBuyers() {
        //Pour cette marque, on ne verifie rien par defaut
        if (ConfigurationFactory.getInstance().getConfiguration().getString("app.application.branding").equals("Exemplar-Brand")) {
            return;
        }
        List<Buyer> buyers = Lists.newArrayList(buyerService.getAllBuyers());
        if (buyers != null && !buyers.isEmpty()) {
            // A buyer counts as template-less when its details templates are null or empty.
            List<Buyer> buyersWithoutTemplates = buyers.stream().filter(b -> b.getDetailsTemplates() == null || b.getDetailsTemplates().size() == 0).collect(Collectors.toList());
            if (!buyersWithoutTemplates.isEmpty()) {
                Logger.debug("initTemplateForBuyers");
                // The default invoice template is loaded once and the same instance is attached to
                // every template-less buyer.
                Template defaultTemplate = templateLoader.loadDefaultIndexesGenericTemplateByType(DocumentType.INVOICE);
                buyersWithoutTemplates.forEach(b -> {
                    buyerService.addTemplateToBuyer(b, defaultTemplate);
                    // Each buyer is persisted right after its template is added.
                    buyerService.editBuyer(b);
                    Logger.debug("Buyer " + b.getId() + " updated with default Invoice Template");
                });
            }
        }
    }

    private void initAppInformation() {
        AppInformation appInformation = injectAppInformationDAO.getAppInformation();
        // Runs on every start, so the standard output settings are rebuilt from the current
        // configuration and saved each time.
        appInformation.reInitStandardOutput(injectConf);
        injectAppInformationDAO.save(appInformation);
    }

    private void initUserSystem() {
        // Default groups and users are created only when both the group and the user collections
        // are empty; if either has any entry nothing is seeded.
        if (!injectGroupDAO.getGroups().iterator().hasNext()) {
            if (!injectUserDAO.getUsers().iterator().hasNext()) {
                Logger.debug("Create default Users");
                DefaultUserModel defaultUserModel = new DefaultUserModel();
                // Groups are saved before users.
                for (Group group : defaultUserModel.getGroups()) {
                    injectGroupDAO.save(group);
                }
                for (User user : defaultUserModel.getUsers()) {
                    injectUserDAO.save(user);
                }
            }
        }
    }

    private void initAccountingConfiguration() {
        GeneralAccountingConfiguration generalAccountingConfiguration = accountingConfigurationService.getConfig();
        // The default configuration is saved only when none is stored, so an existing one is never
        // overwritten.
        if (generalAccountingConfiguration == null) {
            accountingConfigurationService.save(accountingConfigurationService.getDefaultConfig());
        }
    }

    private void initTemplateImportAccount() {
        // Both accounting template seeders run only when the application mode is exactly
        // ACCOUNTING.
        if (!injectAppService.getApplicationMode().equals("ACCOUNTING")) {
            return;
        }
        Iterator<AccountsTemplateImport> accountsTemplateImportIterator = accountingImportService.getAll().iterator();
        // Defaults are saved only when no import template exists at all; a single stored template
        // blocks the whole set.
        if (!accountsTemplateImportIterator.hasNext()) {
            AccountsTemplateImportDefault.getDefaultImportTemplates().forEach(template -> accountingImportService.save(template, userSystem));
        }
    }

    private void initTemplateExportAccount() {
        if (!injectAppService.getApplicationMode().equals("ACCOUNTING")) {
            return;
        }
        Iterator<AccountingExportTemplate> accountingExportTemplateIterator = accountingExportService.getAll().iterator();
        // Same all-or-nothing rule as the import templates: any existing export template blocks
        // the defaults.
        if (!accountingExportTemplateIterator.hasNext()) {
            AccountsTemplateExportDefault.getDefaultExportTemplates().forEach(template -> accountingExportService.save(template, userSystem));
        }
    }

    /**
     * Initialise la synchronisation avec le DMS
     */
    private void initDMSConnection() {

        DMSConfig dmsConfig = injectDmsConfigDAO.getDMSConfig();
        // The default config is created only once, when the DAO returns none; the true flag is
        // passed through to saveDMSConfig.
        if (dmsConfig == null) {//Creation d'une config par defaut la premiere fois que l'on demarre le serveur capture
            dmsConfig = new DMSConfig();
            dmsConfig.setAddress("127.0.0.1");
            dmsConfig.setPort("8000");
            dmsConfig.setProtocol("http://");
            dmsConfig.setLogin("admin");
            dmsConfig.setPassword("admin");
            dmsService.saveDMSConfig(dmsConfig, true);
        }

    }

    private void initUIDComputer() {
        try {
            LicencesInfo licencesInfo = injectLicencesInfoDAO.getLicencesInfo();
            // A stored non-empty identifier is reused across restarts; otherwise a random UUID is
            // generated, and that new value is only held in SharedVariables by this method.
            if (licencesInfo != null && licencesInfo.getUidComputer() != null && !licencesInfo.getUidComputer().isEmpty()) {
                SharedVariables.getInstance().setUidcomputer(licencesInfo.getUidComputer());
            } else {
                SharedVariables.getInstance().setUidcomputer(UUID.randomUUID().toString());
            }
            Logger.debug("MACHINE ID: " + SharedVariables.getInstance().getUidcomputer());
        } catch (Exception e) {
            Logger.error("Can't generate UIDComputer: " + e);
        }
    }


    private void startDmsWatcher() {
        // The watcher is skipped entirely unless DMS is among the configured outputs, which
        // applies to both startup and observer calls.
        if (!Arrays.asList(injectConf.getStringArray("tools.output")).contains(OutputType.DMS.name())) {
            return;
        }
        // Scheduling only when there is no runner or the previous one was cancelled prevents a
        // second overlapping schedule from repeated auto-scan notifications.
        if (cancellableDMSRunner == null || cancellableDMSRunner.isCancelled()) {
            DMSConfig dmsConfig = injectDmsConfigDAO.getDMSConfig();
            // Polling needs a stored config with auto-scan enabled, so a missing config leaves the
            // watcher off.
            if (dmsConfig != null && dmsConfig.getAutoScan()) {
                // The interval comes from app.watcher.DMS.interval in seconds, 30 when unset, with
                // the first message sent immediately and no sender.
                cancellableDMSRunner = injectActorSystem
                        .scheduler().schedule(Duration.create(0, TimeUnit.MILLISECONDS), Duration.create(injectConf.getInt("app.watcher.DMS.interval", 30), TimeUnit.SECONDS),
                                actorDMSAbsorption, new DMSStringMessage(DMSAbsorption.MSG_LOOK_FOR_NEW_DOCUMENTS), injectActorSystem.dispatcher(), null);
                Logger.info("start DMS Watcher");
            }
        }
    }

    private void stopDMSWatcher() {
        // The field is cancelled but not cleared; startDmsWatcher relies on isCancelled to allow a
        // later restart.
        if (cancellableDMSRunner != null) {
            cancellableDMSRunner.cancel();
            Logger.info("stop DMS Watcher");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // The observable's argument is expected to be a String key; keys not listed below are
        // ignored.
        String key = (String) arg;
        switch (key) {
            case "BUYER_ADDED":
            case "BUYER_REMOVED":
            case "DMS_CONFIG_UPDATED":
                // Buyer changes and DMS config updates are forwarded unchanged to the DMS
                // absorption actor as string messages.
                actorDMSAbsorption.tell(new DMSStringMessage(key), null);
                break;
            case "DMS_CONFIG_AUTO_SCAN":
                // Switching to auto-scan starts polling, subject to the same output-type,
                // auto-scan and not-already-running checks.
                startDmsWatcher();
                break;
            case "DMS_CONFIG_MANUAL_SCAN":
                // Switching to manual scan cancels the periodic polling, and the actor still gets
                // forwarded notifications.
                stopDMSWatcher();
                break;
        }
    }
}
