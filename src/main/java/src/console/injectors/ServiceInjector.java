/*
 * Guice module that registers the application services as eager singletons, so all of them are
 * built when the injector is created and one instance of each is shared. It reads no
 * configuration. The DAOs and other interfaces these services depend on must be bound by other
 * modules installed in the same injector, or injector creation fails. It also binds a named
 * progress indicator for templates and binds the DMS service behind its interface.
 */
package src.console.injectors;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.services.KeywordCorporateService;
import com.drarotro.easycapture.core.services.accounting.AccountEntryService;
import com.drarotro.easycapture.core.services.accounting.AccountService;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.Aimport.AccountingImportService;
import com.drarotro.easycapture.core.services.accounting.bundle.BundleService;
import com.drarotro.easycapture.core.services.accounting.export.AccountingExportService;
import com.drarotro.easycapture.core.services.accounting.export.ExportAccountingServiceMustache;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.db.DbService;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.external.SimilarityService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.scripting.ScriptService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.ThirdPartTemplateService;
import com.drarotro.easycapture.core.services.user.UserService;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputController;
import com.drarotro.easycapture.observices.DocumentService;
import com.drarotro.easycapture.observices.FileService;

import play.libs.akka.AkkaGuiceSupport;

public class ServiceInjector extends AbstractModule implements AkkaGuiceSupport {

	
	@Override
	protected void configure() {
		
		// SERVICES
		bind(ProgressionIndicator.class).annotatedWith(Names.named("TemplateProgressionIndicator")).toInstance(new ProgressionIndicator());
		bind(FileService.class).asEagerSingleton();
		bind(DocumentBeanService.class).asEagerSingleton();

		// OutputController is bound as itself, and because it is eager its constructor runs at
		// start-up, so an exception there aborts injector creation.
		bind(OutputController.class).asEagerSingleton();
		
		bind(ExportAccountingServiceMustache.class).asEagerSingleton();
		bind(AccountingExportService.class).asEagerSingleton();
		bind(AccountingImportService.class).asEagerSingleton();
		bind(AccountService.class).asEagerSingleton();
		bind(AssociatedTemplateService.class).asEagerSingleton();
		bind(ThirdPartTemplateService.class).asEagerSingleton();
		// Callers should inject IDMSService, because the singleton scope is on the interface key.
		// Injecting DMSService directly gives a separate instance unless DMSService declares a
		// scope itself.
		bind(IDMSService.class).to(DMSService.class).asEagerSingleton();
		bind(DocumentService.class).asEagerSingleton();
		bind(LogService.class).asEagerSingleton();
		bind(UserService.class).asEagerSingleton();
		bind(AccountingConfigurationService.class).asEagerSingleton();
		bind(AccountEntryService.class).asEagerSingleton();
		bind(BuyerService.class).asEagerSingleton();
		bind(ThirdPartService.class).asEagerSingleton();
		bind(BundleService.class).asEagerSingleton();
		bind(SimilarityService.class).asEagerSingleton();
		bind(DbService.class).asEagerSingleton();
		bind(ScriptService.class).asEagerSingleton();
		// Each of these services is shared, so any mutable field a service holds is seen by every
		// caller that injects it.
		bind(KeywordCorporateService.class).asEagerSingleton();

		// Also bound in DatabaseInjector, the same way; Guice accepts an identical binding twice.
		bind(TemplateLoader.class).asEagerSingleton();
	}

}
