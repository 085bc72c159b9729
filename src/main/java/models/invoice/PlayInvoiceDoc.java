/*
 * Holds one document together with the related data a view needs. The constructor takes a
 * DocumentBean plus an already resolved third party, buyer, template, duplicate information,
 * accounting entry and template id. It then reads the document size, flat indexes, page
 * rectangles, send status and DMS id out of the bean once. Only templateID, duplicatedId, idDMS
 * and accountEntry can be replaced afterwards; everything else is fixed, while getBean still
 * returns the live bean.
 */
package models.invoice;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.DetectedThirdPart;
import com.drarotro.easycapture.core.model.part.SharedThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.template.Template;

import java.util.List;
import java.util.Map;

public class PlayInvoiceDoc {

    private final ThirdPart thirdPart;
    private final DetectedThirdPart detectedThirdPart;
    private final SharedThirdPart sharedThirdPart;
    private final Buyer buyer;
    private String templateID;
    private final Template template;
    private final Rectangle documentSize;
    private final FlatDocumentIndexes flatDocumentIndexes;
    /**
     * Final, while duplicatedId can be replaced through its setter, so the two can disagree after
     * setDuplicatedId is called.
     */
    private final boolean isDuplicated;

    private List<String> duplicatedId;

    private final Map<Integer, Rectangle> documentPagesRectangles;
    private final boolean isSendSuccess;
    /**
     * Starts as an empty string and is overwritten only when the bean carries a DMS output at
     * construction, so a document with no DMS output reports "" rather than null.
     */
    private String idDMS = "";
    private AccountEntry accountEntry;
    private final DocumentBean bean;

    public PlayInvoiceDoc(DocumentBean bean, ThirdPart thirdPart, Buyer buyer, DetectedThirdPart detectedThirdPart, Template template,
                          boolean isDuplicated, List<String> duplicatedId, AccountEntry pAccountEntry, String templateID, SharedThirdPart sharedThirdPart) {
        this.bean = bean;
        this.thirdPart = thirdPart;
        this.detectedThirdPart = detectedThirdPart;
        this.buyer = buyer;
        this.duplicatedId = duplicatedId;
        this.template = template;
        this.isDuplicated =  isDuplicated;

        // The bean and its RDocument must both be non-null, otherwise construction fails here with
        // a NullPointerException.
        documentSize = bean.getRdocument().getRectangle();
        flatDocumentIndexes = bean.getFlatDocumentIndexes();
        documentPagesRectangles = bean.getDocumentPagesRectangles();
        // Read once at construction; if the bean's sent flag changes later, this value does not
        // follow it.
        isSendSuccess = bean.isSent();
        accountEntry = pAccountEntry;
        this.templateID = templateID;
        this.sharedThirdPart = sharedThirdPart;

        // A missing DMS output is the expected case for a document that has not been exported, so
        // it is tolerated rather than treated as an error.
        DocumentOutputDMS dmsOutput = bean.getDMSOutput();
        if (dmsOutput != null) {
            idDMS = dmsOutput.getIdDMSDocument();
        }
    }

    public String getTemplateID() {
        return templateID;
    }

    public void setTemplateID(String templateID) {
        this.templateID = templateID;
    }

    public ThirdPart getThirdPart() {
        return thirdPart;
    }

    public DetectedThirdPart getDetectedThirdPart() {
        return detectedThirdPart;
    }

    public Buyer getBuyer() {
        return buyer;
    }

    public Template getTemplate() {
        return template;
    }

    public boolean getIsDuplicated() {
        return isDuplicated;
    }

    public FlatDocumentIndexes getFlatDocumentIndexes() {
        return flatDocumentIndexes;
    }

    public Rectangle getDocumentSize() {
        return documentSize;
    }

    public Map<Integer, Rectangle> getDocumentPagesRectangles() {
        return documentPagesRectangles;
    }

    public SharedThirdPart getSharedThirdPart() { return sharedThirdPart; }

    public List<String> getDuplicatedId() {
        return duplicatedId;
    }

    public void setDuplicatedId(List<String> duplicatedId) {
        this.duplicatedId = duplicatedId;
    }

    public boolean isSendSuccess() {
        return isSendSuccess;
    }

    public String getIdDMS() {
        return idDMS;
    }

    /**
     * Overrides the id taken from the bean's DMS output; the bean itself is not updated.
     */
    public void setIdDMS(String idDMS) {
        this.idDMS = idDMS;
    }

    public AccountEntry getAccountEntry() {
        return accountEntry;
    }

    public void setAccountEntry(AccountEntry accountEntry) {
        this.accountEntry = accountEntry;
    }

    public DocumentBean getBean() {
        return bean;
    }
}
