/*
 * Serves HTTP endpoints that read and update the document-management-system configuration, list
 * its types, metadata, users and folder contents, create or rename folders, and start absorption
 * of a buyer's documents. getDMSTypes, getDMSMetadatas, getDMSUsers and the type-creation branch
 * of saveType first load the stored DMSConfig through dmsConfigDAO and pass it to
 * dmsService.initDMSConfig before other service calls. Configuration endpoints are guarded by
 * CheckAction, while folder browsing and buyer capture go through BasicAuthenticationAction.
 * Configuration saves publish a notification through SharedVariables, and getDocuments hands work
 * to the DMSAbsorption actor.
 */
package controllers;

import akka.actor.ActorRef;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;
import com.google.inject.Inject;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.actors.messages.BuyerAbsorptionMessage;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.output.dms.CaptureToDMS;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.DMSType;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.TemplateLoader;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.CheckAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import play.Logger;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * One instance serves every request, so all state is limited to the final injected collaborators
 * below.
 */
@Singleton
public class WSDMS extends Controller {

    private final DMSConfigDAO dmsConfigDAO;
    private final BuyerService buyerService;
    private final UserDAO userDAO;
    private final IDMSService dmsService;
    private final TemplateLoader templateLoader;
    /**
     * Receives the BuyerAbsorptionMessage sent by getDocuments; the message is only told, never
     * awaited.
     */
    private final ActorRef dmsAbsorption;

    @Inject
    public WSDMS(DMSConfigDAO dmsConfigDAO, UserDAO userDAO, TemplateLoader pTemplateLoader, IDMSService dmsService, BuyerService buyerService, @Named("DMSAbsorption") ActorRef pDMSAbsorptionActor) {
        this.dmsConfigDAO = dmsConfigDAO;
        this.userDAO = userDAO;
        this.dmsService = dmsService;
        this.templateLoader = pTemplateLoader;
        this.buyerService = buyerService;
        this.dmsAbsorption = pDMSAbsorptionActor;
    }

    @With(value = CheckAction.class)
    public Result checkConnexion() {
        // Answers 200 with a fixed text when the service reports a working connection, otherwise
        // 500.
        if (dmsService.checkConnexion())
            return Action.ok("Connexion OK");
        else
            return internalServerError("Connexion Failed");
    }


    @With(value = CheckAction.class)
    public Result getDMSTypes() {
        // A missing stored configuration yields 500; otherwise the service is initialised with it
        // before the types are requested.
        DMSConfig dmsConf = dmsConfigDAO.getDMSConfig();
        if (dmsConf != null) {
            dmsService.initDMSConfig(dmsConf);
            List<DMSType> dmsTypes = dmsService.getDMSTypes();
            return Action.ok(Json.toJson(dmsTypes));
        } else
            return internalServerError("DMS not configure yet");
    }

    @With(value = CheckAction.class)
    public Result getDMSConfig() {
        // Reads the configuration through the service's getDBDMSConfig rather than the DAO used by
        // the other endpoints.
        DMSConfig dmsConf = dmsService.getDBDMSConfig();

        if (dmsConf != null) {
            return Action.ok(Json.toJson(dmsConf));
        } else
            return internalServerError("DMS not configure yet");
    }


    @With(value = CheckAction.class)
    public Result getDMSMetadatas(String idType, String pDocumentType) {
        // Both arguments are required, although the error text only echoes idType.
        if (idType == null || idType.isEmpty() || pDocumentType == null || pDocumentType.isEmpty()) {
            return badRequest("Invalid parameter id: " + idType);
        }

        // pDocumentType must be the exact name of a DocumentType constant.
        DocumentType documentType = DocumentType.valueOf(pDocumentType);
        DMSConfig dmsConf = dmsConfigDAO.getDMSConfig();

        if (dmsConf != null) {
            dmsService.initDMSConfig(dmsConf);
            List<CaptureToDMS> list = dmsService.getMetadatas(idType, documentType);

            // A null list from the service gives 500, while an empty list still returns 200 with
            // an empty JSON array.
            if (list != null)
                return Action.ok(Json.toJson(list));
            else
                return Action.internalServerError("Can't find metadatas for id: " + idType);
        } else
            return Action.internalServerError("Can't connect with DMS");
    }


    @With(value = CheckAction.class)
    public Result saveType() {
        // Each form field may carry several values, which Joiner concatenates with no separator,
        // so name=["A","B"] becomes "AB".
        Map<String, String[]> parameters = request().body().asFormUrlEncoded();
        String pName = Joiner.on("").join(parameters.get("name"));
        String pId = Joiner.on("").join(parameters.get("id"));
        String docType = Joiner.on("").join(parameters.get("docType"));
        DocumentType documentType = DocumentType.valueOf(docType);

        String typeID;
        List<CaptureToDMS> captureToDMSes;
        DMSConfig dmsConf = dmsConfigDAO.getDMSConfig();
        if (dmsConf == null) {
            return internalServerError("DMS not configure yet");
        }
        // Validation stays disabled unless the creation branch below pushes its metadata
        // successfully; linking an existing type never re-enables it.
        dmsConf.setCanValidate(false);

        // A non-empty id links an already existing DMS type and clears its capture-to-DMS mappings
        // for that document type, without contacting the DMS.
        if (!pId.equals("")) {

            dmsConf.addDmsType(new DMSType(pId, pName, documentType));
            dmsConf.resetCaptureToDMSes(documentType);
        } else {
            // An empty id means the type must be created in the DMS first, then the default
            // template's indexes are pushed to it as metadata.
            dmsService.initDMSConfig(dmsConf);
            typeID = dmsService.createType(pName);
            if (typeID != null) {
                dmsConf.addDmsType(new DMSType(typeID, pName, documentType));
                try {
                    // The extractors come from the default generic template for the document type,
                    // expanded once per group iteration.
                    List<DocIndexExtractor> docIndexExtractors = templateLoader.loadDefaultIndexesGenericTemplateByType(documentType).getExtractorsMultiplyByGroupIteration();
                    captureToDMSes = dmsService.pushMetadata(docIndexExtractors, documentType);
                    dmsConf.setCanValidate(true);
                    dmsConf.addCaptureToDMSes(captureToDMSes);
                } catch (Exception e) {
                    Logger.error("Can not push template on DMS", e);
                    return Action.internalServerError(e.getMessage());
                }
            } else
                return Action.internalServerError("Can't create type :" + pName + " in DMS");
        }

        dmsService.saveDMSConfig(dmsConf, true);
        return Action.ok("OK");
    }


    @With(value = CheckAction.class)
    public Result saveDMSConfig() {
        JsonNode json = request().body().asJson();

        // Rejects both a missing JSON body and one that serialises to an empty string.
        if (json == null || json.toString().isEmpty())
            return badRequest("Expecting Json data");

        DMSConfig dmsConfig = Json.fromJson(json, DMSConfig.class);
        DMSConfig oldDmsConf = dmsConfigDAO.getDMSConfig();
        // With no previous configuration the old value counts as true, so a first save with
        // autoScan false sends DMS_CONFIG_MANUAL_SCAN and one with true sends DMS_CONFIG_UPDATED.
        boolean autoScan = true;

        if (oldDmsConf != null) {
            autoScan = oldDmsConf.getAutoScan();
        }

        if (dmsConfig == null)
            return badRequest("Invalid json body");

        // Unlike saveType, a configuration posted whole is always marked as validatable.
        dmsConfig.setCanValidate(true);
        dmsService.saveDMSConfig(dmsConfig, true);
        sendDMSConfigNotification(autoScan, dmsConfig.getAutoScan());

        return Action.ok("OK");
    }

    /**
     * Sends exactly one notification: a mode change from false to true gives DMS_CONFIG_AUTO_SCAN,
     * true to false gives DMS_CONFIG_MANUAL_SCAN, and no change gives DMS_CONFIG_UPDATED.
     */
    private void sendDMSConfigNotification(boolean oldAutoScan, boolean newAutoScan) {
        if (oldAutoScan != newAutoScan) {
            if (newAutoScan) {
                SharedVariables.getInstance().notifyObserversByUs("DMS_CONFIG_AUTO_SCAN");
            } else {
                SharedVariables.getInstance().notifyObserversByUs("DMS_CONFIG_MANUAL_SCAN");
            }
        } else {
            SharedVariables.getInstance().notifyObserversByUs("DMS_CONFIG_UPDATED");
        }
    }

    @With(value = CheckAction.class)
    public Result getDMSUsers() {
        DMSConfig dmsConf = dmsConfigDAO.getDMSConfig();

        if (dmsConf == null) {
            return internalServerError("DMS not configure yet");

        }

        // knownUsers holds the local users in a list so they can be streamed again for each DMS
        // user.
        ArrayList<User> returnedUsers = new ArrayList<>();
        ArrayList<User> knownUsers = new ArrayList<>();

        dmsService.initDMSConfig(dmsConf);

        Iterable<User> dmsUsers = dmsService.getDMSUsers();
        Iterable<User> users = userDAO.getUsers();


        for (User user : users) {
        	knownUsers.add(user);
        }

        
        // Every DMS user is returned; those whose login equals a local user's login are
        // additionally flagged as system users.
        for (User dmsUser : dmsUsers) {
        	if(knownUsers.parallelStream().anyMatch(u -> u.getLogin().equals(dmsUser.getLogin())))
            	dmsUser.setSystem(true);
        		
        	returnedUsers.add(dmsUser);
        }
        

        // An empty result, including when the DMS reports no users at all, is answered with 500.
        if (!returnedUsers.isEmpty()) {
            return Action.ok(Json.toJson(returnedUsers));
        } else {
            return internalServerError("No users found");
        }
    }

    //There is no return page because we just watch JSON.
    @With(value = BasicAuthenticationAction.class)
    public Result getDMSItems(String pIDDMSItem) {
        DMSFolder dmsFolder = null;

        // The value "_" leaves dmsFolder null, so the service is asked for the content of a null
        // folder; any other value is used as the folder id.
        if (pIDDMSItem == null || pIDDMSItem.isEmpty())
            return internalServerError("IDMSItem can not be empty");
        else if (!"_".equals(pIDDMSItem))
            dmsFolder = new DMSFolder(pIDDMSItem);

        return Action.ok(Json.toJson(dmsService.getContentOfDMSFolder(dmsFolder)));
    }

    @With(value = BasicAuthenticationAction.class)
    public Result createDMSFolder() {
        DMSFolder pDMSParentFolder = null;
        // The user object is read from the request context args and passed to the rename or create
        // call.
        User user = (User) Http.Context.current().args.get("user");

        JsonNode json = request().body().asJson();
        if (json == null)
            return badRequest("Expecting Json data");

        // DMSFolder is mandatory, while DMSParentFolder is optional here and only checked later
        // for a creation.
        if ((json.get("DMSFolder") == null
                || json.get("DMSFolder").toString().isEmpty()))
            return badRequest("Missing parameter [DMSFolder]");

        if ((json.get("DMSParentFolder") != null
                && !json.get("DMSParentFolder").toString().isEmpty())) {
            pDMSParentFolder = Json.fromJson(json.get("DMSParentFolder"), DMSFolder.class);
        }

        DMSFolder pDMSFolder = Json.fromJson(json.get("DMSFolder"), DMSFolder.class);

        if (pDMSFolder == null)
            return badRequest("Bad parameter [DMSFolder]");

        DMSItem newFolder;

        // A folder that already has a DMS id is renamed to its posted name; a folder without one
        // is created under the parent.
        if (pDMSFolder.getIDDMS() != null
                && !pDMSFolder.getIDDMS().isEmpty()) {
            //It's an update.
            newFolder = dmsService.renameDMSItem(pDMSFolder, pDMSFolder.getName(), user);
        } else {
            //Else it's a creation.
            if (pDMSParentFolder == null)
                return badRequest("Bad parameter [DMSParentFolder]");

            newFolder = dmsService.createFolder(pDMSParentFolder, pDMSFolder.getName(), user);
        }

        if (newFolder != null) {
            return Action.ok(Json.toJson(newFolder));
        } else
            return internalServerError("Fail to create new DMSFolder");
    }

    @With(value = BasicAuthenticationAction.class)
    public Result getDocuments(String idBuyer) {
        // Only an empty string is rejected here; a null id is passed on to getBuyerByID.
        if (idBuyer != null && idBuyer.isEmpty()) {
            return badRequest();
        }

        // Find the selected buyer
        Buyer buyer = buyerService.getBuyerByID(idBuyer);
        if (buyer == null) {
            return badRequest();
        }
        // Counts documents across all of the buyer's DMS input folders, dropping items that are
        // not DMSDocument instances, e.g. two folders holding 3 documents plus 1 subfolder and 2
        // documents give 5.
        int nbDocument = 0;
        // Verify the number of document in all the folder of buyer
        for (DMSFolderInputWay dmsFolderInputWay : buyer.getDMSFolderInput()) {
            List<DMSItem> dmsItems = dmsService.getContentOfDMSFolder(dmsFolderInputWay.getDmsFolder());
            List<DMSDocument> dmsDocuments = ListOperationUtils.filterAndCastList(dmsItems.stream(), DMSDocument.class)
                    .collect(Collectors.toList());
            nbDocument += dmsDocuments.size();
        }
        // Send message to the capture process
        BuyerAbsorptionMessage buyerMsg = new BuyerAbsorptionMessage(buyer);
        // The absorption message is flagged as prior, and tell with a null sender sends it
        // asynchronously, so the count below is returned before absorption finishes.
        buyerMsg.setPriorMessage(true); // Put this message in prior
        dmsAbsorption.tell(buyerMsg, null);

        return ok(Integer.toString(nbDocument));
    }
}
