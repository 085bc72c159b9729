/*
 * Exposes HTTP actions that read and write output settings held in the AppInformation record,
 * report output methods and application mode, manage the licence key and the client sessions kept
 * in the SharedVariables singleton, start and poll a database export and report server state. Each
 * action relies on the action class named in its @With annotation running before it. The setters
 * follow read-modify-save on the record returned by getAppInformation, so fields they do not touch
 * are written back as read. The machine id, sessions and server counters are process-wide state
 * reached through SharedVariables.getInstance(), shared with the rest of the server.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAOUtil;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.output.ForbiddenCharProcess;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.db.DbService;
import com.drarotro.easycapture.core.services.user.UserService;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputController;
import com.drarotro.licence.LicenceService;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.CheckAction;
import controllers.authentication.LightAuthenticationAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import org.bson.types.ObjectId;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * General web services of the capture server: output settings, licence and machine, sessions,
 * database export and server state. The settings reads serve plain web-service callers too, which
 * send no clientID (LightAuthenticationAction). The licence and machine routes sit behind CheckAction
 * only, so that a licence can be entered while none is in force.
 */
@Singleton
public class WSCapture extends Controller {

    /**
     * The controller is a singleton, so these injected collaborators serve every concurrent
     * request.
     */
    private final AppInformationDAO appInformationDAO;
    private final LicencesInfoDAO licencesInfoDAO;
    private final OutputController outputController;
    private final AppService appService;
    private final DbService dbService;
    private final UserService userService;

    @Inject
    public WSCapture(AppInformationDAO pAppInformationDAO, LicencesInfoDAO pLicencesInfoDAO, OutputController pOutputController,
                     AppService pAppService, DbService pDbService, UserService pUserService) {
        this.appInformationDAO = pAppInformationDAO;
        this.licencesInfoDAO = pLicencesInfoDAO;
        this.outputController = pOutputController;
        this.appService = pAppService;
        this.dbService = pDbService;
        this.userService = pUserService;
    }

    @With(LightAuthenticationAction.class)
    public Result getForbiddenCharProcess() {
        // No null check: if getAppInformation returned null, the call would throw before any
        // response is built.
        return ok(Json.toJson(appInformationDAO.getAppInformation().getForbiddenCharProcess()));
    }

    @With(BasicAuthenticationAction.class)
    public Result setForbiddenCharProcess() {
        // asJson gives null when the body is not JSON, for instance when it is sent with another
        // content type, and that case is answered 400.
        JsonNode json = request().body().asJson();
        if (json == null)
            return badRequest("Expecting Json data");

        // Only forbiddenCharProcess is replaced on the loaded record before saving, so the other
        // settings keep their stored values.
        AppInformation appInformation = appInformationDAO.getAppInformation();
        appInformation.setForbiddenCharProcess(Json.fromJson(json, ForbiddenCharProcess.class));
        appInformationDAO.save(appInformation);
        return ok("OK");
    }

    @With(LightAuthenticationAction.class)
    public Result getStandardOutput() {
        return ok(Json.toJson(appInformationDAO.getAppInformation().getStandardOutputs()));
    }

    @With(BasicAuthenticationAction.class)
    public Result setStandardOutput() {
        JsonNode json = request().body().asJson();
        // An array is required because forEach on a JSON object would walk its field values and
        // read each one as an output.
        if (json == null || !json.isArray())
            return badRequest("Expecting a Json array");

        // The stored list is replaced wholesale, so an empty array [] clears every standard
        // output.
        List<StandardOutput> standardOutputs = new ArrayList<>();
        json.forEach(node -> standardOutputs.add(Json.fromJson(node, StandardOutput.class)));
        AppInformation appInformation = appInformationDAO.getAppInformation();
        appInformation.setStandardOutputs(standardOutputs);
        appInformationDAO.save(appInformation);
        return ok("OK");
    }

    @With(LightAuthenticationAction.class)
    public Result getOutputMethod() {
        // Serializes whatever output methods the output controller reports.
        return ok(Json.toJson(outputController.getOutputMethods()));
    }

    @With(LightAuthenticationAction.class)
    public Result canValidate() {
        return ok(Json.toJson(outputController.canValidate()));
    }

    @With(LightAuthenticationAction.class)
    public Result getApplicationMode() {
        // The mode is sent as plain text, not as JSON.
        return ok(appService.getApplicationMode());
    }

    @With(CheckAction.class)
    public Result getMachineID() {
        // A null id is answered 500 rather than an empty 200 body.
        String machineID = SharedVariables.getInstance().getUidcomputer();
        if (machineID == null)
            return internalServerError("No machine id: MongoDB was not reachable at start");
        return ok(machineID);
    }

    @With(CheckAction.class)
    public Result getLicenceInfos() {
        // 404 with NO_LICENCE lets a client tell "no key entered yet" apart from a failure.
        LicencesInfo licencesInfo = licencesInfoDAO.getLicencesInfo();
        if (licencesInfo == null)
            return notFound("NO_LICENCE");
        return ok(Json.toJson(licencesInfo));
    }

    /**
     * Stores the licence key of the body ({"licence": key}) for this machine. The licence service
     * checks it; a refused key stays stored, so the web services answer INVALID_LICENCE.
     */
    @With(CheckAction.class)
    public Result editLicence() {
        // Credentials are checked here by hand: a null map from getUserInformations and a null
        // result from checkUserAuthentication both end in 401 INVALID_USER.
        Map<String, String> userInfos = BasicAuthenticationAction.getUserInformations(Http.Context.current());
        if (userInfos == null || userService.checkUserAuthentication(userInfos.get(BasicAuthenticationAction.USERNAME), userInfos.get(BasicAuthenticationAction.PASSWORD)) == null)
            return unauthorized("INVALID_USER");

        JsonNode json = request().body().asJson();
        // hasNonNull refuses both a missing key and {"licence": null}.
        if (json == null || !json.hasNonNull("licence"))
            return badRequest("Missing parameter [licence]");

        // An existing record is reused so its other fields survive; a new one is created only on
        // the first entry.
        LicencesInfo licencesInfo = licencesInfoDAO.getLicencesInfo();
        if (licencesInfo == null)
            licencesInfo = new LicencesInfo();
        licencesInfo.setLicence(json.get("licence").asText());
        // The record carries this machine's id next to the key when it is verified and saved.
        licencesInfo.setUidComputer(SharedVariables.getInstance().getUidcomputer());
        // verify returns null for a refused key, otherwise the terms of the licence.
        LicenceService.Terms terms = LicencesInfoDAOUtil.verify(licencesInfo);
        // Only a valid key updates nbDoc; a refused key leaves the previous document cap in the
        // saved record.
        if (terms != null)
            licencesInfo.setNbDoc(terms.getMaxDocuments());
        licencesInfoDAO.save(licencesInfo);

        if (terms == null)
            return forbidden("INVALID_LICENCE");
        // Observers of SharedVariables are notified only after a valid key has been saved.
        SharedVariables.getInstance().notifyObserversByUs("MAX_NB_DOCUMET_RESET");
        return ok(Json.toJson(licencesInfo));
    }

    @With(BasicAuthenticationAction.class)
    public Result getSessions() {
        // SharedVariablesTest checks that no listed session's user carries a password field.
        return ok(Json.toJson(SharedVariables.getInstance().getClients()));
    }

    /**
     * Frees the licence slot of the client named in the body ({"clientID": id}).
     */
    @With(BasicAuthenticationAction.class)
    public Result removeSession() {
        JsonNode json = request().body().asJson();
        if (json == null || !json.hasNonNull("clientID"))
            return badRequest("Missing parameter [clientID]");

        // unRegisterClient reports whether the id was known, so removing the same id twice gives
        // 200 then 404.
        if (SharedVariables.getInstance().unRegisterClient(json.get("clientID").asText()))
            return ok("OK");
        return notFound("Unknown clientID");
    }

    /**
     * Frees the caller's own licence slot.
     */
    @With(BasicAuthenticationAction.class)
    public Result unRegisterClient() {
        // The id comes from the request context args, not the body, and the result is ignored, so
        // this action always answers OK.
        SharedVariables.getInstance().unRegisterClient((String) Http.Context.current().args.get("clientID"));
        return ok("OK");
    }

    @With(BasicAuthenticationAction.class)
    public Result exportDb() {
        // A false result from exportDb is answered 409; otherwise the status is returned at once
        // and callers poll getExportDbStatus.
        if (!dbService.exportDb())
            return status(CONFLICT, "Export already running");
        return ok(Json.toJson(dbService.getExportStatus()));
    }

    @With(BasicAuthenticationAction.class)
    public Result getExportDbStatus() {
        return ok(Json.toJson(dbService.getExportStatus()));
    }

    @With(BasicAuthenticationAction.class)
    public Result getObjectID() {
        // Each call generates a new ObjectId.
        return ok(Json.toJson(new ObjectId()));
    }

    @With(BasicAuthenticationAction.class)
    public Result getInfoServer() {
        SharedVariables sharedVariables = SharedVariables.getInstance();
        // The values are read one after another from shared state, so under concurrent changes
        // they need not match each other exactly.
        ObjectNode info = Json.newObject();
        info.put("jvm64", sharedVariables.isJvm64());
        // The MongoDB status is written as its enum constant name.
        info.put("mongodbStatus", sharedVariables.getMongodbStatus().name());
        info.put("nbProcessingFile", sharedVariables.getNbProcessingFile());
        info.put("nbClients", sharedVariables.getClients().size());
        info.put("machineID", sharedVariables.getUidcomputer());
        info.put("applicationMode", appService.getApplicationMode());
        return ok(info);
    }
}
