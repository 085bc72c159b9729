package com.drarotro.easycapture.core.actors;

import akka.actor.UntypedAbstractActor;

import play.Logger;

/**
 * Runs the template updates spread to every buyer and third part (jobs sent by TemplateLoader) one after the
 * other, away from the requests; any other message is dropped.
 */
public class TemplateActor extends UntypedAbstractActor {

    public TemplateActor() {
        Logger.debug("-- Init TemplateActor --");
    }

    @Override
    public void onReceive(final Object pMessage) {
        if (pMessage instanceof Runnable) {
            ((Runnable) pMessage).run();
        }
    }
}
