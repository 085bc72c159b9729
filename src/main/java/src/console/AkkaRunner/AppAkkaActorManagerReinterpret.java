/*
 * Parent actor for reinterpretation that creates one child worker under the key
 * workflow-runner-reinterpret on capture-dispatcher. It forwards each ReinterpretDocumentMessage
 * to that child, with itself as sender. It also keeps a noMoreToProcess flag. Once the flag is
 * set, a StartProcessing or EndProcessing message starts a coordinated shutdown of the actor
 * system and sends an EndProcessing reply to the sender.
 */
package src.console.AkkaRunner;

import akka.actor.ActorRef;
import akka.actor.CoordinatedShutdown;
import akka.actor.UntypedAbstractActor;

import javax.inject.Inject;

import play.Logger;
import play.libs.akka.InjectedActorSupport;

public class AppAkkaActorManagerReinterpret extends UntypedAbstractActor implements InjectedActorSupport {

    private final AppAkkaActorManager.EndProcessing endProcessing = new AppAkkaActorManager.EndProcessing();

    private final ActorRef actor;

    private static class EndListProcessing {
    }

    private static class StartProcessing {
    }

    private static class EndProcessing {
    }

    /**
     * Actor Constructor
     *
     * @param pChildFactory the childfactory
     *
     */
    @Inject
    public AppAkkaActorManagerReinterpret(final AppAkkaActorReinterpretProtocol.Factory pChildFactory) {
        final String key = "workflow-runner-reinterpret";
        // The child is created once here and never replaced, unlike the document manager, which
        // recreates a terminated worker.
        this.actor = injectedChild(() -> pChildFactory.create(key), key, props -> props.withDispatcher("capture-dispatcher"));
        Logger.debug("-- Creation manager actor reinterpret --");
    }

    private boolean noMoreToProcess = false;

    @Override
    public void onReceive(final Object message) throws Exception {

        if (message instanceof AppAkkaActorReinterpret.ReinterpretDocumentMessage) {
            this.actor.tell(message, self());
        } else if (message instanceof StartProcessing) {
            this.finishSystemIfOk();
        } else if (message instanceof EndProcessing) {
            Logger.info("Received EndProcessing message. There is 0 invoices to reinterpret.");
            this.finishSystemIfOk();
        } else if (message instanceof EndListProcessing) {
            this.noMoreToProcess = true;
        } else {
            Logger.debug("unhandled message: {}", message);
            unhandled(message);
        }

    }

    private void finishSystemIfOk() {
        // No document count is compared here; the flag alone decides shutdown.
        if (this.noMoreToProcess) {
            Logger.info("All {} documents are reinterpreted with actors. Actor system is shutting down.");
            CoordinatedShutdown.get(context().system()).runAll();
            sender().tell(this.endProcessing, self());
        }
    }
}
