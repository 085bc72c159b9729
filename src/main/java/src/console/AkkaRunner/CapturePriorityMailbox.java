/*
 * Akka mailbox that gives each message priority 0 or 1; lower values are dequeued first, and
 * because the mailbox is stable, messages of equal priority keep their arrival order.
 */
package src.console.AkkaRunner;

import akka.actor.ActorSystem;
import akka.dispatch.PriorityGenerator;
import akka.dispatch.UnboundedStablePriorityMailbox;

import com.drarotro.easycapture.core.actors.messages.BuyerAbsorptionMessage;
import com.drarotro.easycapture.core.actors.messages.ParamsDocumentMessage;
import com.typesafe.config.Config;

/**
 * The "capture-priority-mailbox": messages flagged prior are handled first, the others in arrival order.
 */
public class CapturePriorityMailbox extends UnboundedStablePriorityMailbox {

    /**
     * Akka creates mailboxes by reflection with (Settings, Config), so this constructor signature
     * must stay.
     */
    public CapturePriorityMailbox(final ActorSystem.Settings pSettings, final Config pConfig) {
        super(new PriorityGenerator() {
            @Override
            public int gen(final Object message) {
                // Only these two message kinds can be prior; any other message, for example a
                // String, gets 1. && binds tighter than ||, so each instanceof guards its own
                // cast.
                boolean prior = message instanceof ParamsDocumentMessage && ((ParamsDocumentMessage) message).isPrior()
                        || message instanceof BuyerAbsorptionMessage && ((BuyerAbsorptionMessage) message).isPriorMessage();
                return prior ? 0 : 1;
            }
        });
    }
}
