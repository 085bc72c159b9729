/*
 * Base actor that routes incoming messages to its subclass. A string DMS message of BUYER_ADDED or
 * BUYER_REMOVED first rebuilds the absorption targets, then every string DMS message is forwarded
 * to onReceiveAbsorptionMsg. A BuyerAbsorptionMessage is handled only if it is also a DMSMessage,
 * and triggers watchBuyerFolder for its buyer; null and other messages are ignored.
 */
package com.drarotro.easycapture.scheduler;

import akka.actor.UntypedAbstractActor;

import com.drarotro.easycapture.core.actors.messages.BuyerAbsorptionMessage;
import com.drarotro.easycapture.core.actors.messages.DMSMessage;
import com.drarotro.easycapture.core.actors.messages.DMSStringMessage;
import com.drarotro.easycapture.core.model.part.Buyer;

public abstract class AAbsorption extends UntypedAbstractActor {
    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg == null) {
            return;
        }

        if (msg instanceof DMSMessage) {
            if (msg instanceof DMSStringMessage){
                String stringMsg = ((DMSStringMessage) msg).getMsg();

                // Targets are refreshed before forwarding, so the subclass handler already sees
                // the new buyer list.
                if (stringMsg.equals("BUYER_ADDED") || stringMsg.equals("BUYER_REMOVED")) {
                    refreshAbsorptionTargets();
                }

                onReceiveAbsorptionMsg(msg);
            }
            else if (msg instanceof BuyerAbsorptionMessage) {
                BuyerAbsorptionMessage buyerMsg = (BuyerAbsorptionMessage) msg;
                watchBuyerFolder(buyerMsg.getBuyer());
            }
        }
    }

    public abstract void onReceiveAbsorptionMsg(Object msg) throws Exception;
    protected abstract void watchBuyerFolder(Buyer buyer);
    public abstract void refreshAbsorptionTargets();
}
