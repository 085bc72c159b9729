/*
 * Runs output requests inside an Akka actor. Each DoOutput message is handed to
 * OutputController.apply. When that reports success for a request whose success state is
 * DOCUMENT_FINAL, the document's surrounding data is pruned through DocumentBeanService. Any other
 * message type is dropped without a reply.
 */
package com.drarotro.easycapture.core.workflow.output.controllers;

import akka.actor.UntypedAbstractActor;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;

import play.Logger;

public class OutputActor extends UntypedAbstractActor {

    private final OutputController outputController;
    private final DocumentBeanService documentBeanService;

    @Inject
    public OutputActor(OutputController pOutputController, DocumentBeanService pDocumentBeanService) {
        Logger.debug("-- Init OutputActor --");
        outputController = pOutputController;
        documentBeanService = pDocumentBeanService;
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof OutputActorMessage.DoOutput) {
            OutputActorMessage.DoOutput doOutput = (OutputActorMessage.DoOutput) msg;
            boolean success = outputController.apply(doOutput);
            // Pruning waits for the controller's result, because apply has already saved the bean
            // with its new state and cleared its lock flag.
            if (success && doOutput.successState == DocumentState.DOCUMENT_FINAL) {
                documentBeanService.removeUnnecessaryDataAroundBean(doOutput.bean);
            }
        }
    }
}
