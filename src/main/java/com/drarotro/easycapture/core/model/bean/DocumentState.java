package com.drarotro.easycapture.core.model.bean;

/**
 * Stages of a captured document, in workflow order; REINTERPRETATION marks a document queued for
 * a new interpretation.
 */
public enum DocumentState {
    OCR_DONE,
    DOCUMENT_TYPE_DONE,
    WORKFLOW_DONE,
    REINTERPRETATION,
    SEND_IN_PROGRESS,
    VIDEOCODAGE_DONE,
    ENTRY_DONE,
    DOCUMENT_FINAL
}
