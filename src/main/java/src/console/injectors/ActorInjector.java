/*
 * Guice module that reads two worker counts from configuration and registers the Akka actors
 * through Play's Akka support. It makes two factory bindings for actors built with injected
 * dependencies and two router-backed manager actors. It also binds single named actors for
 * templates, output, logs, the database and DMS absorption. Play creates each named actor, and
 * code can inject it by its name.
 */
package src.console.injectors;

import akka.routing.RoundRobinPool;

import com.google.inject.AbstractModule;
import com.drarotro.common.utils.Configuration;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.easycapture.core.actors.DBActor;
import com.drarotro.easycapture.core.actors.LogActor;
import com.drarotro.easycapture.core.actors.TemplateActor;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputActor;
import com.drarotro.easycapture.scheduler.DMSAbsorption;
import com.typesafe.config.Config;

import play.Environment;
import play.libs.akka.AkkaGuiceSupport;

import src.console.AkkaRunner.AppAkkaActor;
import src.console.AkkaRunner.AppAkkaActorManager;
import src.console.AkkaRunner.AppAkkaActorManagerReinterpret;
import src.console.AkkaRunner.AppAkkaActorProtocol;
import src.console.AkkaRunner.AppAkkaActorReinterpret;
import src.console.AkkaRunner.AppAkkaActorReinterpretProtocol;

public class ActorInjector extends AbstractModule implements AkkaGuiceSupport {

	/**
	 * These defaults apply when the matching configuration keys are absent, and they set how many
	 * routees each manager pool holds.
	 */
	private static final int NB_THREAD = 8;
	private static final int NB_THREAD_REINTERPRET = 2;

	private final Environment environment;
	private final Config configuration;


	public ActorInjector(final Environment environment, final Config configuration) {

		this.environment = environment;
		this.configuration = configuration;

	}

	@Override
	protected void configure() {

		final ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
		// The configuration factory is a shared singleton, so its environment is set from this
		// module's own constructor arguments before the configuration is read.
		configurationFactory.setEnvironnement(configuration, environment);
		Configuration conf = configurationFactory.getConfiguration();
		int nbThread = conf.getInt("tools.ocr.nbThread", NB_THREAD);
		int nbThreadReinterpret = conf.getInt("tools.ocr.nbThreadReinterpret", NB_THREAD_REINTERPRET);
		// SPAWN AKKA ACTOR



		this.bindActorFactory(AppAkkaActor.class, AppAkkaActorProtocol.Factory.class);
		this.bindActorFactory(AppAkkaActorReinterpret.class, AppAkkaActorReinterpretProtocol.Factory.class);

		// Messages sent to actorsManager go in turn to nbThread routees, so with the default of 8
		// the ninth message goes back to the first routee. The mailbox name must exist in the Akka
		// configuration, or actor creation fails.
		this.bindActor(AppAkkaActorManager.class, "actorsManager",
				props -> props.withMailbox("capture-priority-mailbox").withRouter(new RoundRobinPool(nbThread)));

		// This pool uses the default mailbox, with nbThreadReinterpret routees (2 by default).
		this.bindActor(AppAkkaActorManagerReinterpret.class, "actorsManagerReinterpret",
				props -> props.withRouter(new RoundRobinPool(nbThreadReinterpret)));

		this.bindActor(TemplateActor.class,"TemplateActor"); // SPAWN TEMPLATE ACTOR
		this.bindActor(OutputActor.class,"OutputActor"); // SPAWN OUTPUTACTOR
		this.bindActor(LogActor.class,"LogActor"); // SPAWN LOGACTOR
		this.bindActor(DBActor.class,"DBActor"); // SPAWN DBACTOR

		// This is one actor with no router, and both its mailbox and dispatcher names must be
		// defined in the Akka configuration.
		this.bindActor(DMSAbsorption.class, "DMSAbsorption", props -> props.withMailbox("capture-priority-mailbox").withDispatcher("capture-dispatcher"));

	}

}
