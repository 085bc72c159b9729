/*
 * Guice module that binds the application runner, the extractor provider and the global
 * start-up/stop object as eager singletons, and the invoice workflow behind a named BeanWorkflow.
 */
package src.console.injectors;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.drarotro.common.utils.ExtractorsProvider;
import com.drarotro.easycapture.OBGlobal;

import src.console.AkkaRunner.AppAkkaRunner;
import src.workflow.BeanWorkflow;
import src.workflow.InvoiceWorkflow;

public class AppInjector extends AbstractModule {

	@Override
	protected void configure() {
		this.bind(AppAkkaRunner.class).asEagerSingleton();

		// This binding is unscoped, so each injection of this named key gets a new
		// InvoiceWorkflow.
		this.bind(BeanWorkflow.class).annotatedWith(Names.named("BeanWorkflow.Invoice")).to(InvoiceWorkflow.class);
		this.bind(ExtractorsProvider.class).asEagerSingleton();
		// The start-up and stop jobs.
		this.bind(OBGlobal.class).asEagerSingleton();

	}

}
