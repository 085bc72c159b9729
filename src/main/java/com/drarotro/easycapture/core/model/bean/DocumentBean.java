package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.DetectedThirdPart;
import com.drarotro.easycapture.core.model.part.SharedThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.template.DocumentType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * One captured document: its stored file, its recognised document, the parties, template and
 * indexes found, its state and its lock. Stored in MongoDB; the id is given by the first save.
 */
public class DocumentBean {

    @MongoId
    @MongoObjectId
    private String id;

    private String fileId;
    private String filename;
    /**
     * This count is set independently of the recognised document, and getDocumentPagesRectangles
     * counts pages through rdocument.getNbPage(), not through this field.
     */
    private int nbPage;
    private int pageOffset;
    private long documentNumber;
    private RDocument rdocument;
    private Buyer buyer;
    private ThirdPart thirdPart;
    private DetectedThirdPart detectedThirdPart;
    private SharedThirdPart sharedThirdPart;
    private FlatDocumentIndexes flatDocumentIndexes;
    private DocumentType documentType = DocumentType.EMPTY;
    private DocumentState state;
    private String templateID;
    private int hashTemplate;
    private Date creation;
    private Date lastStageDone;
    /**
     * The lock flag and the three user-editing fields are set separately, and nothing here keeps
     * them consistent; the summary shows only userEditingName.
     */
    private boolean locked;
    private String userEditingID;
    private String userEditingName;
    private String userEditingIDUser;
    /**
     * The flag and the id list are separate setters; changing one leaves the other as it was.
     */
    private boolean duplicated;
    private List<String> duplicatedId;
    private boolean saved;

    /**
     * Built with each bean and without a setter, so callers change this one instance through the
     * getter.
     */
    private DocStatesManager docStatesManager = new DocStatesManager();

    /** The document in the DMS, when it came from or was sent to the DMS. */
    private DocumentOutputDMS dmsOutput;

    public String getId() {
        return id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(final String pFileId) {
        this.fileId = pFileId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(final String pFilename) {
        this.filename = pFilename;
    }

    public int getNbPage() {
        return nbPage;
    }

    public void setNbPage(final int pNbPage) {
        this.nbPage = pNbPage;
    }

    public int getPageOffset() {
        return pageOffset;
    }

    public void setPageOffset(final int pPageOffset) {
        this.pageOffset = pPageOffset;
    }

    public long getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(final long pDocumentNumber) {
        this.documentNumber = pDocumentNumber;
    }

    public RDocument getRdocument() {
        return rdocument;
    }

    public void setRdocument(final RDocument pRdocument) {
        this.rdocument = pRdocument;
    }

    public Buyer getBuyer() {
        return buyer;
    }

    public void setBuyer(final Buyer pBuyer) {
        this.buyer = pBuyer;
    }

    public ThirdPart getThirdPart() {
        return thirdPart;
    }

    public void setThirdPart(final ThirdPart pThirdPart) {
        this.thirdPart = pThirdPart;
    }

    public DetectedThirdPart getDetectedThirdPart() {
        return detectedThirdPart;
    }

    public void setDetectedThirdPart(final DetectedThirdPart pDetectedThirdPart) {
        this.detectedThirdPart = pDetectedThirdPart;
    }

    public SharedThirdPart getSharedThirdPart() {
        return sharedThirdPart;
    }

    public void setSharedThirdPart(final SharedThirdPart pSharedThirdPart) {
        this.sharedThirdPart = pSharedThirdPart;
    }

    public FlatDocumentIndexes getFlatDocumentIndexes() {
        return flatDocumentIndexes;
    }

    public void setFlatDocumentIndexes(final FlatDocumentIndexes pFlatDocumentIndexes) {
        this.flatDocumentIndexes = pFlatDocumentIndexes;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(final DocumentType pDocumentType) {
        this.documentType = pDocumentType;
    }

    public DocumentState getState() {
        return state;
    }

    public void setState(final DocumentState pState) {
        this.state = pState;
    }

    public String getTemplateID() {
        return templateID;
    }

    public void setTemplateID(final String pTemplateID) {
        this.templateID = pTemplateID;
    }

    public int getHashTemplate() {
        return hashTemplate;
    }

    public void setHashTemplate(final int pHashTemplate) {
        this.hashTemplate = pHashTemplate;
    }

    public Date getCreation() {
        return creation;
    }

    public void setCreation(final Date pCreation) {
        this.creation = pCreation;
    }

    public Date getLastStageDone() {
        return lastStageDone;
    }

    public void setLastStageDone(final Date pLastStageDone) {
        this.lastStageDone = pLastStageDone;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(final boolean pLocked) {
        this.locked = pLocked;
    }

    public String getUserEditingID() {
        return userEditingID;
    }

    public void setUserEditingID(final String pUserEditingID) {
        this.userEditingID = pUserEditingID;
    }

    public String getUserEditingName() {
        return userEditingName;
    }

    public void setUserEditingName(final String pUserEditingName) {
        this.userEditingName = pUserEditingName;
    }

    public String getUserEditingIDUser() {
        return userEditingIDUser;
    }

    public void setUserEditingIDUser(final String pUserEditingIDUser) {
        this.userEditingIDUser = pUserEditingIDUser;
    }

    public boolean isDuplicated() {
        return duplicated;
    }

    public void setDuplicated(final boolean pDuplicated) {
        this.duplicated = pDuplicated;
    }

    /**
     * Returns the bean's own list, not a copy, so changes made by the caller change the bean.
     */
    public List<String> getDuplicatedId() {
        return duplicatedId;
    }

    public void setDuplicatedId(final List<String> pDuplicatedId) {
        this.duplicatedId = pDuplicatedId;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(final boolean pSaved) {
        this.saved = pSaved;
    }

    public DocStatesManager getDocStatesManager() {
        return docStatesManager;
    }

    public void setOutput(final DocumentOutputDMS pOutput) {
        this.dmsOutput = pOutput;
    }

    public DocumentOutputDMS getDMSOutput() {
        return dmsOutput;
    }

    /**
     * True when the document's output is in state SENT.
     */
    public boolean isSent() {
        // False when there is no DMS output yet, and also when the output's state is null.
        return dmsOutput != null && dmsOutput.getState() == DocumentOutput.STATE.SENT;
    }

    /**
     * The size of each page that has detections, by 1-based page number.
     */
    public Map<Integer, Rectangle> getDocumentPagesRectangles() {
        final Map<Integer, Rectangle> rectangles = new HashMap<>();
        // The null test sits in the loop condition, so a missing rdocument gives an empty map.
        // Pages are asked for from 1 to rdocument.getNbPage() inclusive; with 3 pages where page 2
        // is null, the keys are 1 and 3.
        for (int i = 1; rdocument != null && i <= rdocument.getNbPage(); i++) {
            final RPage page = rdocument.getPage(i);
            if (page != null) {
                rectangles.put(i, page.getRectangle());
            }
        }
        return rectangles;
    }

    /**
     * Builds a new summary on each call. State, type, buyer and third party are null-checked one
     * by one, so a partly filled bean still converts. The user ids, file id and template fields
     * are left out.
     */
    public DocumentInformation toDocumentInformation() {
        final DocumentInformation info = new DocumentInformation();
        info.id = id;
        info.documentNumber = documentNumber;
        info.filename = filename;
        info.nbPage = nbPage;
        // name() gives the constant's name, for example "OCR_DONE".
        info.state = state == null ? null : state.name();
        info.documentType = documentType == null ? null : documentType.name();
        info.creation = creation;
        info.lastStageDone = lastStageDone;
        info.locked = locked;
        info.userEditing = userEditingName;
        info.buyer = buyer == null ? null : buyer.getName();
        info.thirdPart = thirdPart == null ? null : thirdPart.getName();
        info.duplicated = duplicated;
        return info;
    }

    /**
     * The same keys as toDocumentInformation.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        // Uses a new default ObjectMapper on each call, and the keys are the summary's public
        // field names. With Jackson's defaults the two Date fields come out as epoch-millisecond
        // numbers, not Date objects.
        return new ObjectMapper().convertValue(toDocumentInformation(), Map.class);
    }
}
