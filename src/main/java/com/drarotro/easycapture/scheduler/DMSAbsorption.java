/*
 * Actor that pulls documents out of each buyer's DMS input folders and starts their processing. It
 * keeps a flat list of every buyer's DMS inputs, built at construction and rebuilt on buyer
 * changes, and loads the DMS configuration into the DMS service at construction and on
 * DMS_CONFIG_UPDATED. On MSG_LOOK_FOR_NEW_DOCUMENTS it checks the licence and connection, lists
 * each input folder, finds or creates the process subfolder, moves the documents there in bounded
 * batches and sends each moved document to the Akka runner.
 */
package com.drarotro.easycapture.scheduler;

import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.actors.messages.DMSStringMessage;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAOUtil;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.dms.IDMSService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import src.console.AkkaRunner.AppAkkaRunner;

/**
 * Listen and call DMS services
 */
public class DMSAbsorption extends AAbsorption {

    /**
     * String payload that triggers a scan of all DMS input folders.
     */
    public static final String MSG_LOOK_FOR_NEW_DOCUMENTS = "MSG_LOOK_FOR_NEW_DOCUMENTS";

    // services
    private final BuyerService buyerService;
    private final IDMSService dmsService;
    private final AppAkkaRunner appAkkaRunner;
    private final LicencesInfoDAO licencesInfoDAO;
    private final DMSConfigDAO dmsConfigDAO;
    private final MessagesI18n messagesI18n;

    // data
    private ArrayList<DMSFolderInputWay> dmsFolderInputWays;

    @Inject
    public DMSAbsorption(BuyerService buyerService,
                         IDMSService dmsService,
                         AppAkkaRunner appAkkaRunner,
                         LicencesInfoDAO licencesInfoDao,
                         DMSConfigDAO dmsConfigDAO,
                         MessagesI18n messagesI18n) {
        // services
        this.buyerService = buyerService;
        this.dmsService = dmsService;
        this.appAkkaRunner = appAkkaRunner;
        this.licencesInfoDAO = licencesInfoDao;
        this.dmsConfigDAO = dmsConfigDAO;
        this.messagesI18n = messagesI18n;
        // Config is loaded and targets built here, so a scan message can be served as soon as the
        // actor exists.
        loadDMSConfig();
        refreshAbsorptionTargets();
    }

    /**
     * Method that will be called by Actor to deal with received message
     *
     * @param msg message send to process
     */
    @Override
    public void onReceiveAbsorptionMsg(Object msg) throws Exception {
        if (msg instanceof DMSStringMessage) {
            DMSStringMessage msgString = (DMSStringMessage) msg;

            // MSG_LOOK_FOR_NEW_DOCUMENTS
            if (MSG_LOOK_FOR_NEW_DOCUMENTS.equals(msgString.getMsg())) {
                // The two checks are independent; a message matching neither is ignored.
                watchFolders();
            }
            // DMS config updated
            if ("DMS_CONFIG_UPDATED".equals(msgString.getMsg())) {
                loadDMSConfig();
            }
        }
    }

    /**
     * Method that will add a buyer to treat
     */
    @Override
    public void refreshAbsorptionTargets() {
        // A new list is built and then swapped in, so the field is replaced whole rather than
        // edited in place.
        ArrayList<DMSFolderInputWay> _dmsFolderInputWays = new ArrayList<>();
        buyerService.getAllBuyers().forEach(buyer -> _dmsFolderInputWays.addAll(buyer.getDMSFolderInput()));
        dmsFolderInputWays = _dmsFolderInputWays;
    }

    public void loadDMSConfig() {
        DMSConfig dmsConf = dmsConfigDAO.getDMSConfig();
        dmsService.initDMSConfig(dmsConf);
    }

    /**
     * Method that treat list of dmsFolder
     */
    private void watchFolders() {

        // Get Client licences authorization
        if(!LicencesInfoDAOUtil.canIncreaseNbDoc(licencesInfoDAO)) {
            // The licence is checked before the DMS connection; either failing skips the whole
            // scan.
            return;
        }

        // check if dms connexion valid
        if (!dmsService.checkConnexion()) {
            return;
        }

        // Scans every input of every buyer from the last refresh; watchBuyerFolder scans just one
        // buyer's inputs.
        dmsFolderInputWays.forEach(this::watchDMSFolder);
    }

    /**
     * Method that treat list of dmsFolder of one buyer
     */
    @Override
    protected void watchBuyerFolder(Buyer buyer) {
        if (buyer != null) {
            buyer.getDMSFolderInput().forEach(this::watchDMSFolder);
        }
    }

    /**
     * Method that send DMS documents to process in a Dms folder
     */
    private void watchDMSFolder(DMSFolderInputWay pDMSFolderInputWay) {

        // get content of folder
        List<DMSItem> dmsItems = dmsService.getContentOfDMSFolder(pDMSFolderInputWay.getDmsFolder());

        // get in progress folder
        DMSFolder dmsFolder = getHandleFolder(pDMSFolderInputWay, dmsItems);

        // filter files only
        List<DMSDocument> dmsDocuments =  ListOperationUtils.filterAndCastList(dmsItems.stream(), DMSDocument.class).collect(Collectors.toList());
        // Only DMSDocument items are kept, so subfolders, including the process folder itself, are
        // never moved.
        if (dmsDocuments == null || dmsDocuments.isEmpty()) {
            return;
        }

        // move document
        moveAndStartDocument(pDMSFolderInputWay, dmsFolder, dmsDocuments);
    }

    /**
     * Splits the documents into batches of at most getMaxItemsBulkOperation(): with 120 documents
     * and a limit of 50, nbIteration is 2, giving batches [0,50), [50,100) and [100,120).
     */
    private void moveAndStartDocument(DMSFolderInputWay pDMSFolderInputWay, DMSFolder pDestinationDMSFolder, List<DMSDocument> pDmsDocuments) {
        if (pDmsDocuments == null) {
            return;
        }
        int nbItems =  pDmsDocuments.size();
        if (nbItems <= dmsService.getMaxItemsBulkOperation()) {
            moveAndStartDocumentByPart(pDMSFolderInputWay, pDestinationDMSFolder, pDmsDocuments);
        } else {
            int nbIteration = nbItems/dmsService.getMaxItemsBulkOperation();
            int startCursor, endCursor;
            for (int i=0; i<= nbIteration; i++) {
                startCursor = i*dmsService.getMaxItemsBulkOperation();
                endCursor = i==nbIteration ? nbItems :  startCursor + dmsService.getMaxItemsBulkOperation();
                moveAndStartDocumentByPart(pDMSFolderInputWay, pDestinationDMSFolder, pDmsDocuments.subList(startCursor, endCursor));
            }
        }
    }

    private void moveAndStartDocumentByPart(DMSFolderInputWay pDMSFolderInputWay, DMSFolder pDestinationDMSFolder, List<DMSDocument> pDmsDocuments) {
        // A batch is passed as its own list instead of a subList view; its documents are fetched
        // and sent only when moveFiles reports success for the whole batch, otherwise none of them
        // is sent.
        if (dmsService.moveFiles(pDestinationDMSFolder, new ArrayList<>(pDmsDocuments))) {
            pDmsDocuments.forEach(dmsFile -> {
                File pdfFile = dmsService.getFileFromDMS(dmsFile);
                appAkkaRunner.sendDocuments(pdfFile, pDMSFolderInputWay, dmsFile);
            });
        }
    }

    /**
     * Looks among the items already listed for a folder whose name equals the localized process
     * folder name, ignoring case, and creates it in the input folder only if none matches.
     */
    private DMSFolder getHandleFolder(DMSFolderInputWay pDMSFolderInputWay, List<DMSItem> pDmsFiles) {
        // search in process Folder
        String handleFolderName = messagesI18n.getMessage("folder.process");
        for (DMSItem dmsItem : pDmsFiles) {
            if (dmsItem instanceof DMSFolder &&
                    dmsItem.getName() != null &&
                    dmsItem.getName().equalsIgnoreCase(handleFolderName)) {
                return (DMSFolder) dmsItem;
            }
        }
        // not exist ? create folder
        return dmsService.createFolder(pDMSFolderInputWay.getDmsFolder(), handleFolderName, null);
    }
}
