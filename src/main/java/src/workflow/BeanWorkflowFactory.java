/*
 * Maps a DocumentType to its injected BeanWorkflow; only INVOICE is handled, with its workflow
 * bound under the name BeanWorkflow.Invoice.
 */
package src.workflow;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.template.DocumentType;

/**
 * Gives the workflow of a document type.
 */
public class BeanWorkflowFactory {

    private final BeanWorkflow invoiceWorkflow;

    @Inject
    public BeanWorkflowFactory(@Named("BeanWorkflow.Invoice") final BeanWorkflow pInvoiceWorkflow) {
        this.invoiceWorkflow = pInvoiceWorkflow;
    }

    /**
     * Any other type, and null too, throws OBException; a null type does not equal INVOICE and
     * appears as "null" in the message.
     */
    public BeanWorkflow get(final DocumentType pDocumentType) throws OBException {
        if (pDocumentType == DocumentType.INVOICE) {
            return invoiceWorkflow;
        }
        throw new OBException("No workflow for document type " + pDocumentType);
    }
}
