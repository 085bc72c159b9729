package com.drarotro.easycapture.core.workflow.output;

import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * An output a validated document is sent to.
 */
public interface WorkflowOutput {

    /**
     * Sends the document; true when it was sent.
     */
    boolean apply(DocumentBean bean) throws InterruptedException, ExecutionException, TimeoutException;
}
