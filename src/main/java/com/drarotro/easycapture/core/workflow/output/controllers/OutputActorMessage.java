package com.drarotro.easycapture.core.workflow.output.controllers;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.output.StandardOutput;

import java.util.List;

/**
 * Messages of the OutputActor.
 */
public class OutputActorMessage {

    private OutputActorMessage() {
    }

    /**
     * Sends a document to its standard outputs, then gives it the success or the fail state. The
     * list is the caller's own, reordered in place.
     */
    public static class DoOutput {
        public final DocumentBean bean;
        public final String user;
        public final boolean automatically;
        public final DocumentState failState;
        public final DocumentState successState;
        public final List<StandardOutput> standardOutputs;

        public DoOutput(DocumentBean bean, String user, boolean automatically, DocumentState failState, DocumentState successState, List<StandardOutput> standardOutputs) {
            this.bean = bean;
            this.user = user;
            this.automatically = automatically;
            this.failState = failState;
            this.successState = successState;
            this.standardOutputs = standardOutputs;
        }
    }
}
