/*
 * Exposes authenticated web-service endpoints for index templates, each wrapped by
 * BasicAuthenticationAction. Generic templates are kept by the TemplateLoader, templates tied to a
 * buyer or third part by AssociatedTemplateService, and buyer template lists by BuyerService. Most
 * write endpoints read a JSON body, answer 400 when a required key is absent, then branch on a
 * buyer ID or an update type. When the buyer ID is the literal CAPTURE_GENERIC_CONSTANT, the
 * loader's generic copy is changed first and the associated copy afterwards. Handlers that record
 * who made a change read the User from the request context args under "user".
 */
package controllers.ws.template;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.exceptions.OBWSException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.IndexToDisplay;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;

import controllers.authentication.BasicAuthenticationAction;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;

import javax.inject.Singleton;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * One instance serves all requests, so its only state is the three injected services, which are
 * never reassigned.
 */
@Singleton
public class WSTemplate extends Controller {

    /**
     * Target of every generic-scope change and of index and field edits on buyer and third-part
     * templates; it also owns the progression indicator read and reset at the end of this class.
     */
    private final TemplateLoader                templateLoader;
    private final BuyerService                  buyerService;
    /**
     * Every create, edit and delete of an index template ends with a call here, whether or not the
     * generic copy was touched first.
     */
    private final AssociatedTemplateService     associatedTemplateService;

    @Inject
    public WSTemplate(final BuyerService buyerService,
            final TemplateLoader templateLoader,
            final AssociatedTemplateService associatedTemplateService) {
        this.buyerService = buyerService;
        this.templateLoader = templateLoader;
        this.associatedTemplateService = associatedTemplateService;
    }


    /**
     * An empty or absent ID answers 400, but an unknown buyer answers 500 rather than 404;
     * otherwise the buyer's templates are returned as JSON.
     */
    @With(BasicAuthenticationAction.class)
    public Result getBuyerTemplates(String buyerID) {
        if (buyerID == null || buyerID.isEmpty()) {
            return Action.badRequest("Missing parameter : [buyerID]");
        }
        final Buyer buyer = buyerService.getBuyerByID(buyerID);
        if (buyer == null) {
            return Action.internalServerError("Buyer not found " + buyerID);
        }
        return Action.ok(Json.toJson(buyerService.getTemplates(buyer)));
    }

    /**
     * For the generic owner the template is removed from the loader and then from the associated
     * store; any other buyer only loses the association. Only nulls are rejected, so an empty ID
     * is passed on, and the response body echoes the template ID.
     */
    @With(BasicAuthenticationAction.class)
    public Result deleteIndexTemplate(String buyerID, String associatedTemplateID) throws UnknownHostException, OBAlreadyProcessingException {
        if (buyerID == null || associatedTemplateID == null) {
            return badRequest("Null parameters");
        }
        if (buyerID.equals("CAPTURE_GENERIC_CONSTANT")) {
            templateLoader.deleteIndexTemplate(associatedTemplateID);
        }
        associatedTemplateService.delete(buyerID, associatedTemplateID);
        return Action.ok(associatedTemplateID);
    }

    /**
     * Creates an index template for a buyer and returns its ID as plain text.
     */
    @With(controllers.authentication.BasicAuthenticationAction.class)
    public Result createIndexTemplate() throws UnknownHostException, OBAlreadyProcessingException {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // A present node's toString() is its JSON text, never empty, so this rejects only a
        // missing key; an explicit JSON null reaches the null check further down.
        if (json.get("template") == null || json.get("template").toString().isEmpty()) {
            return badRequest("Missing parameter [template]");
        }
        // asText() turns a number such as 42 into "42", which is accepted, while an object or
        // array gives "" and is rejected.
        if (json.get("buyerID") == null || json.get("buyerID").asText().isEmpty()) {
            return badRequest("Missing parameter [buyerID]");
        }
        final Template template = Json.fromJson(json.get("template"), Template.class);
        final String buyerID = json.get("buyerID").asText();
        // asText() never returns null, so in practice only a template that failed to bind is
        // caught here.
        if (template == null || buyerID == null) {
            return badRequest("Null parameters");
        }
        // For the generic owner the response carries the ID as it stands right after the loader
        // call; for any other buyer, the ID as it stands after createTemplate. The loader receives
        // the template before default extractors are filled in below.
        String idTemplate = null;
        if (buyerID.equals("CAPTURE_GENERIC_CONSTANT")) {
            templateLoader.createIndexTemplate(template);
            idTemplate = template.getId();
        }
        // A template sent without extractors inherits the default extractors of the generic
        // template for its document type, when there is one, before it is stored.
        if (template.getExtractors() == null){
            Template genericTemplate = templateLoader.loadDefaultIndexesGenericTemplateByType(template.getDocumentType());
            if (genericTemplate != null) {
                template.setExtractors(genericTemplate.getExtractors());
            }
        }
        associatedTemplateService.createTemplate(buyerID, template);
        if (idTemplate == null) {
            idTemplate = template.getId();
        }
        return Action.ok(idTemplate);
    }

    /**
     * Same body checks as creation plus a required template ID; the generic owner's template is
     * edited in the loader, then in the associated store. Answers 200 with an empty body.
     */
    @With(controllers.authentication.BasicAuthenticationAction.class)
    public Result editIndexTemplate() throws UnknownHostException, OBAlreadyProcessingException {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        if (json.get("template") == null || json.get("template").toString().isEmpty()) {
            return badRequest("Missing parameter [template]");
        }
        if (json.get("buyerID") == null || json.get("buyerID").asText().isEmpty()) {
            return badRequest("Missing parameter [buyerID]");
        }
        final Template template = Json.fromJson(json.get("template"), Template.class);
        final String buyerID = json.get("buyerID").asText();
        if (template == null || template.getId() == null || buyerID == null) {
            return badRequest("Null parameters");
        }
        if (buyerID.equals("CAPTURE_GENERIC_CONSTANT")) {
            templateLoader.editIndexTemplate(template);
        }
        associatedTemplateService.editTemplate(buyerID, template);
        return Action.ok();
    }

    /**
     * docType must match a DocumentType constant name exactly, because valueOf is case-sensitive;
     * an unknown name throws IllegalArgumentException, which is wrapped in OBWSException together
     * with any loader failure. An empty type, or one without a generic template, answers 500.
     */
    @With(BasicAuthenticationAction.class)
    public Result getGenericTemplateFromDocType(String docType) throws OBWSException {
        if (docType != null && !docType.isEmpty()){
            try {
                final Template template = templateLoader.loadDefaultIndexesGenericTemplateByType(DocumentType.valueOf(docType));
                if (template != null){
                    return Action.ok(Json.toJson(template));
                }
            } catch (Exception e) {
                throw new OBWSException("Impossible to get genericTemplate for type: " +docType, e);
            }
        }
        return internalServerError("Impossible to get genericTemplate for type: " +docType);
    }

    /**
     * Returns the loader's generic templates as JSON, with no filtering.
     */
    @With(BasicAuthenticationAction.class)
    public Result getGenericTemplates(){
        return Action.ok(Json.toJson(templateLoader.getGenericTemplates()));
    }
    /**
     * Get the index template of a thirdPart, or the generic index template
     * when pThirdPartID is "Generic".
     */
    @With(BasicAuthenticationAction.class)
    public Result getTemplateByThirdPart(final String pThirdPartID, final String pTemplateParentID) throws UnknownHostException {
        // An invalid ID answers 500 here, not 400 as in the body-based endpoints.
        if (pThirdPartID == null || pThirdPartID.isEmpty()) {
            return Action.internalServerError("ThirdPart id invalid : " + pThirdPartID);
        }
        Template template;
        // return generic indexes
        if(pThirdPartID.equalsIgnoreCase("Generic")){
            // The match ignores case, so "GENERIC" also loads the generic template, and
            // pTemplateParentID is then not used.
            template = templateLoader.loadIndexesGenericTemplate();
            // return indexes define into thirdPart
        }else{
            // Only this branch uses the parent template ID to pick the third part's template.
            template = associatedTemplateService.loadIndexesByThirdPart(pThirdPartID, pTemplateParentID);
        }
        if (template != null) {
            return Action.ok(Json.toJson(template));
        } else {
            return Action.internalServerError("ThirdPart id doesn't exist : " + pThirdPartID);
        }
    }

    /**
     * The body must be a JSON array of IndexToDisplay; the whole list is handed to the loader for
     * the generic template with the given ID.
     */
    @With(BasicAuthenticationAction.class)
    public Result editIndexesToDisplay(final OBObjectID templateID) throws UnknownHostException {
        IndexToDisplay[] indexesToDisplay = Json.fromJson(request().body().asJson(), IndexToDisplay[].class);

        if(indexesToDisplay != null) {
            templateLoader.setIndexesGenericTemplate(templateID.getId(), Arrays.asList(indexesToDisplay));
            return Action.ok("INDEXES OK");
        } else {
            // The body is read again only to echo it in the error message.
            return Action.internalServerError("Malformed JSON: " + request().body().asJson());
        }
    }

    /**
     * Adds one index extractor at the scope named by pUpdateType, matched ignoring case. "All"
     * adds it to the generic template and then to every third-part and buyer template; "Generic"
     * touches only the generic one; "Buyer" and "ThirdPart" need a non-empty owner ID. Any other
     * type, or an owner-scoped type without an owner, changes nothing but still answers "OK". Any
     * exception, including one from a null type, becomes OBWSException.
     */
    @With(BasicAuthenticationAction.class)
    public Result addIndexToTemplate(final String pUpdateType, final String pTemplateID, final String pOwnerID, final String parentID) throws OBWSException {
        final DocIndexExtractor wsObject = Json.fromJson(request().body().asJson(), DocIndexExtractor.class);
        // Read from the per-request context args under "user"; null when absent and passed on as
        // is.
        final User user = (User) Http.Context.current().args.get("user");
        try {
            if (pUpdateType.equalsIgnoreCase("All")){
                templateLoader.addIndexeToTemplate(wsObject, user, pTemplateID, parentID);
                templateLoader.addIndexeToThirdPartsAndBuyersTemplate(wsObject, pTemplateID, parentID, user);
            }
            else if (pUpdateType.equalsIgnoreCase("Generic")){
                templateLoader.addIndexeToTemplate(wsObject, user, pTemplateID, parentID);
            }
            else if (pUpdateType.equalsIgnoreCase("Buyer") && pOwnerID != null && !pOwnerID.isEmpty()){
                templateLoader.addIndexToBuyerTemplate(wsObject, user, pTemplateID, pOwnerID, parentID);
            }
            else if (pUpdateType.equalsIgnoreCase("ThirdPart") && pOwnerID != null && !pOwnerID.isEmpty()){
                templateLoader.addIndexeToThirdPartTemplate(pTemplateID, wsObject, pOwnerID, parentID, user);
            }
            return Action.ok("OK");
        } catch (final Exception e1) {
            throw new OBWSException("Insertion BDD error", e1);
        }
    }

    /**
     * Index removal is allowed only at generic scope. ALL removes the index from third-part and
     * buyer templates before the generic template, GENERIC only from the generic one, and BUYER or
     * THIRDPART are refused with 403. An unmatched type leaves the switch untouched and still
     * answers "OK".
     */
    @With(BasicAuthenticationAction.class)
    public Result removeIndexFromTemplate(final String pIndexID, final String pUpdateType, final String templateID) throws OBWSException {
        final User user = (User) Http.Context.current().args.get("user");
        try {
            // The check sits inside the try, so it answers 500 before any removal is attempted.
            if (pIndexID == null || pIndexID.isEmpty()) {
                return Action.internalServerError("Extractor index invalid : " + pIndexID);
            }
            switch (pUpdateType.toUpperCase()){

                case ("ALL"): {
                    templateLoader.removeIndexeToThirdPartsAndBuyersTemplate(pIndexID, templateID, user);
                    templateLoader.removeIndexeFromTemplate(templateID, pIndexID, user);
                    break;
                }
                case ("GENERIC"): {
                    templateLoader.removeIndexeFromTemplate(templateID, pIndexID, user);
                    break;
                }
                case ("BUYER"): 
                case ("THIRDPART"): {
                    return Action.forbidden("Remove index should be done on generic template");
                }
            }

            return Action.ok("OK");
        } catch (final Exception e1) {
            throw new OBWSException("delete BDD error : ", e1);
        }
    }

    /**
     * Edits a template in the buyer's template list through BuyerService, not the associated
     * store, and echoes the edited template; a false result from the service becomes 500.
     */
    @With(controllers.authentication.BasicAuthenticationAction.class)
    public Result editTemplate() {

        final User user = (User) Http.Context.current().args.get("user");
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        if (json.get("template") == null || json.get("template").toString().isEmpty()) {
            return badRequest("Missing parameter [template]");
        }
        // Here toString() is used, so a JSON string "" reads as "\"\"" and passes; the asText()
        // check below catches it.
        if (json.get("buyerID") == null || json.get("buyerID").toString().isEmpty()) {
            return badRequest("Missing parameter [buyerID]");
        }
        String buyerID = json.get("buyerID").asText();
        if (buyerID == null || buyerID.isEmpty()) {
            return badRequest("Bad parameter [buyerID]");
        }
        final Template template = Json.fromJson(json.get("template"), Template.class);
        if (template == null) {
            return badRequest("Bad parameter [template]");
        }

        if (buyerService.editInTemplatesList(buyerID, template, user)) {
            return Action.ok(Json.toJson(template));
        } else {
            return internalServerError("Impossible to edit template");
        }
    }

    /**
     * Edits template fields at the scope in updateType. "values" holds field names mapped to new
     * values, and "owner" picks the buyer or third part. ALL edits the generic template and then
     * every third-part and buyer template. A database failure is wrapped as an insertion error and
     * an IllegalArgumentException as an unknown field; an unmatched type still answers "OK".
     */
    @With(controllers.authentication.BasicAuthenticationAction.class)
    public Result editTemplateField() throws IOException, OBWSException {
        JsonNode json = request().body().asJson();
        final User user = (User) Http.Context.current().args.get("user");
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // A missing key reads as null (the owner is needed by BUYER and THIRDPART alone) and is
        // left to the validation further down.
        final String pUpdateType = json.path("updateType").textValue();
        final String pOwnerID = json.path("owner").textValue();
        // textValue() is null for non-text nodes too, so a templateID sent as the number 7 is read
        // as null and rejected below.
        final String templateID = json.path("templateID").textValue();
        // Values keep whatever Java types Jackson picks (Integer, Boolean, Map and so on), though
        // the map is declared String to String. A missing or JSON null "values" gives null, which
        // is rejected below.
        final HashMap<String, String> pField = json.has("values") ? (HashMap) new ObjectMapper().readValue(json.get("values").toString(), new TypeReference<HashMap<String, Object>>() {}) : null;

        // Bad input answers 500 here, and pOwnerID is not part of this check.
        if (pUpdateType == null || pUpdateType.isEmpty() || templateID == null || templateID.isEmpty() || pField == null || pField.size() == 0) {
            return Action.internalServerError("Bad JSON parameters");
        }
        try {
            switch (pUpdateType.toUpperCase()) {
                case ("ALL"): {
                    templateLoader.editGenericTemplateField(pField, user, templateID);
                    templateLoader.editTemplateFieldOfThirdPartsAndBuyersTemplate(pField, templateID, user);
                    break;
                }
                case ("GENERIC"): {
                    templateLoader.editGenericTemplateField(pField, user, templateID);
                    break;
                }
                case ("BUYER"): {
                    // pOwnerID is passed exactly as read, so it can be null.
                    templateLoader.editTemplateFieldOfBuyerTemplate(pField, user, templateID, pOwnerID);
                    break;
                }
                case ("THIRDPART"): {
                    templateLoader.editTemplateFieldThirdPartTemplate(templateID, pField, pOwnerID, user);
                    break;
                }
            }

        } catch (DaoDatabaseException e) {
            throw new OBWSException("Insertion BDD error", e);
        } catch (IllegalArgumentException e) {
            throw new OBWSException("Field unknown", e);
        }
        return Action.ok("OK");
    }

    /**
     * Resets a buyer or third-part template identified by updateID under parentID; any other
     * updateType answers 400. Database, argument and index failures are each wrapped in
     * OBWSException with their own message.
     */
    @With(controllers.authentication.BasicAuthenticationAction.class)
    public Result resetTemplate() throws IOException, OBWSException {
        JsonNode json = request().body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // These toString() checks catch missing keys only; a value of "" reads as "\"\"" and
        // passes, reaching the loader as an empty string.
        if (json.get("updateType") == null || json.get("updateType").toString().isEmpty()) {
            return badRequest("Missing parameter [updateType]");
        }
        if (json.get("updateID") == null || json.get("updateID").toString().isEmpty()) {
            return badRequest("Missing parameter [updateID]");
        }
        if (json.get("parentID") == null || json.get("parentID").toString().isEmpty()) {
            return badRequest("Missing parameter [parentID]");
        }

        final String pUpdateType = json.get("updateType").asText();
        final String updateID = json.get("updateID").asText();
        final String parentID = json.get("parentID").asText();

        try {
            switch (pUpdateType.toUpperCase()) {
                case ("BUYER"): {
                    templateLoader.resetBuyerTemplate(updateID, parentID);
                    break;
                }
                case ("THIRDPART"): {
                    templateLoader.resetThirdPartTemplate(updateID, parentID);
                    break;
                }
                default : {
                    return badRequest("updateType bad value");
                }
            }

        } catch (DaoDatabaseException e) {
            throw new OBWSException("Insertion BDD error", e);
        } catch (IllegalArgumentException e) {
            throw new OBWSException("Field unknown", e);
        } catch (OBIndexException e) {
            throw new OBWSException("Reset problem", e);
        }
        return Action.ok("OK");
    }
    
    /**
     * Returns the loader's current progression indicator as JSON.
     */
    @With(BasicAuthenticationAction.class)
    public Result getProgressionState() throws IOException, OBWSException {
        return Action.ok(Json.toJson(templateLoader.getProgressionIndicator()));
    }
    
    /**
     * Asks the loader to reset its progression and answers 200 with an empty body.
     */
    @With(BasicAuthenticationAction.class)
    public Result forceResetProgression() throws IOException, OBWSException {
        templateLoader.forceProgressionToReset();
        return Action.ok();
    }
}
