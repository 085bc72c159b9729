package com.drarotro.easycapture.core.actors.messages;

import com.drarotro.easycapture.core.model.part.Buyer;

/**
 * Asks the DMS absorption actor to absorb the documents of one buyer's DMS folders. A prior
 * message is handled ahead of regular ones by the priority mailbox.
 */
public class BuyerAbsorptionMessage implements DMSMessage {

    private final Buyer buyer;
    private boolean priorMessage;

    public BuyerAbsorptionMessage(Buyer buyer) {
        this.buyer = buyer;
    }

    public Buyer getBuyer() {
        return buyer;
    }

    public boolean isPriorMessage() {
        return priorMessage;
    }

    public void setPriorMessage(boolean priorMessage) {
        this.priorMessage = priorMessage;
    }
}
