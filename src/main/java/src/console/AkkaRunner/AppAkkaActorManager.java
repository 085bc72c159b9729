package src.console.AkkaRunner;

import akka.actor.ActorRef;
import akka.actor.CoordinatedShutdown;
import akka.actor.DeadLetter;
import akka.actor.UntypedAbstractActor;

import com.drarotro.easycapture.core.actors.messages.ParamsDocumentMessage;

import javax.inject.Inject;

import play.Logger;
import play.libs.akka.InjectedActorSupport;

/**
 * Parent actor that forwards documents to a single worker child and shuts the actor system down
 * once the list has ended and every document has finished.
 */
public class AppAkkaActorManager extends UntypedAbstractActor implements InjectedActorSupport {

    private final EndProcessing endProcessing = new EndProcessing();

    private static final String ACTOR_KEY = "workflow-runner";

    private final AppAkkaActorProtocol.Factory childFactory;

    private ActorRef actor;

    private static class EndListProcessing {
    }

    /**
     * Correspond to the possible messages exchanged with the actor worker.
     */
    public static class StartProcessing {
    }

    /**
     * Correspond to the possible messages exchanged with the actor worker.
     */
    public static class EndProcessing {
    }

    /**
     * nbParams counts documents received and nbFinish counts EndProcessing replies; shutdown needs
     * them to be equal and noMoreToProcess to be set.
     */
    private int nbParams = 0;
    private int nbFinish = 0;
    private boolean noMoreToProcess = false;

    /**
     * Actor Constructor
     *
     * @param pChildFactory the factory to instance the child actor
     *
     */
    @Inject
    public AppAkkaActorManager(final AppAkkaActorProtocol.Factory pChildFactory) {
        Logger.debug("-- Creation manager actor --");

        this.childFactory = pChildFactory;

        this.actor = createNewProcessActor();

        //Subscribe the dead letters in the event stream
        context().system().eventStream().subscribe(getSelf(), DeadLetter.class);
    }

    private ActorRef createNewProcessActor() {
        // The fixed name means only one child can exist at a time; the mailbox and dispatcher
        // names must be defined in the Akka configuration.
        return injectedChild(() -> childFactory.create(ACTOR_KEY), ACTOR_KEY, props -> props.withMailbox("capture-priority-mailbox").withDispatcher("capture-dispatcher"));
    }

    @Override
    public void onReceive(final Object message) throws Exception {

        if (message instanceof ParamsDocumentMessage) {
            // A resent dead letter is counted again here, its first count having been taken back.
            nbParams++;
            Logger.debug("Received Params message - {} : {}", nbParams, message);

            // Creation of new actor if necessary
            if (this.actor == null || this.actor.isTerminated()) {
                Logger.debug("Start a new actor to process file");
                this.actor = this.createNewProcessActor();
            }

            if (this.actor != null) {
                this.actor.tell(message, self());
            }
        } else if (message instanceof StartProcessing) {
            this.finishSystemIfOk();
        } else if (message instanceof EndProcessing) {
            nbFinish++;
            Logger.info("Received EndProcessing message. There is {} invoices to process.", nbParams - nbFinish);
            this.finishSystemIfOk();
        } else if (message instanceof EndListProcessing) {
            this.noMoreToProcess = true;
        } else if (message instanceof DeadLetter && ((DeadLetter) message).message() instanceof ParamsDocumentMessage) {
            // if the sender of the dead letter is the manager we try to resend it
            if (((DeadLetter) message).sender() == self()) {
                ParamsDocumentMessage param = (ParamsDocumentMessage) ((DeadLetter) message).message();
                Logger.info("Received DeadLetter of Params relaunch file {} ", param.getScannedFile().getAbsolutePath());
                // no worker got it, so no EndProcessing will come for this count
                nbParams--;
                self().tell(param, self());
            }
        } else {
            Logger.debug("unhandled message: {}", message);
            unhandled(message);
        }
    }

    private void finishSystemIfOk() {
        // Checked on both StartProcessing and EndProcessing; EndListProcessing only sets the flag,
        // so shutdown waits for the next worker reply.
        if (this.noMoreToProcess && this.nbFinish == this.nbParams) {
            Logger.info("All {} documents are processed with actors. Actor system is shutting down.", nbParams);
            CoordinatedShutdown.get(context().system()).runAll();
            // Replies to whichever actor triggered the check, which is normally the worker.
            sender().tell(this.endProcessing, self());
        }
    }
}
