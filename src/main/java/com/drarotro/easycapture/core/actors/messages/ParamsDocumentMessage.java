package com.drarotro.easycapture.core.actors.messages;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;

import java.io.File;
import java.util.List;

/**
 * Asks a capture worker to process one file for its bean and candidate buyers. A prior message is
 * handled ahead of regular ones by the priority mailbox; nbTry counts the OCR retries.
 */
public class ParamsDocumentMessage {

    private final File scannedFile;
    private final DocumentBean bean;
    private final boolean deleteScannedFileAfterProcess;
    private final List<Buyer> buyers;
    private final boolean prior;
    private int nbTry;

    public ParamsDocumentMessage(final File pScannedFile, final DocumentBean pBean,
            final boolean pDeleteScannedFileAfterProcess, final List<Buyer> pBuyers, final boolean pPrior) {
        this.scannedFile = pScannedFile;
        this.bean = pBean;
        this.deleteScannedFileAfterProcess = pDeleteScannedFileAfterProcess;
        this.buyers = pBuyers;
        this.prior = pPrior;
    }

    public File getScannedFile() {
        return scannedFile;
    }

    public DocumentBean getBean() {
        return bean;
    }

    public boolean isDeleteScannedFileAfterProcess() {
        return deleteScannedFileAfterProcess;
    }

    public List<Buyer> getBuyers() {
        return buyers;
    }

    public boolean isPrior() {
        return prior;
    }

    public int getNbTry() {
        return nbTry;
    }

    public void setNbTry(final int pNbTry) {
        this.nbTry = pNbTry;
    }
}
