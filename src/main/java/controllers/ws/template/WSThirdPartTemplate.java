/*
 * Serves authenticated endpoints for third-part templates, delegating all storage to
 * ThirdPartTemplateService. A template is looked up by third-part type; index edits and deletes
 * pass the template ID, the extractor or its ID, and the User read from the request context under
 * "user".
 */
package controllers.ws.template;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.model.exceptions.OBWSException;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.template.ThirdPartTemplateService;

import controllers.authentication.BasicAuthenticationAction;

import javax.inject.Singleton;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

@Singleton
public class WSThirdPartTemplate extends Controller {

    private final ThirdPartTemplateService  thirdPartTemplateService;

    @Inject
    public WSThirdPartTemplate(final ThirdPartTemplateService pThirdPartTemplateService) {
        this.thirdPartTemplateService = pThirdPartTemplateService;
    }

    /**
     * thirdPartType must be an exact THIRD_PART_TYPE constant name, since valueOf throws
     * IllegalArgumentException for any other value and nothing here catches it. An empty or absent
     * type answers 500.
     */
    @With(BasicAuthenticationAction.class)
    public Result getFromThirdPartType(final String thirdPartType){
        if (thirdPartType != null && !thirdPartType.isEmpty()){
            return Action.ok(Json.toJson(thirdPartTemplateService.loadByThirdPartType(AThirdPart.THIRD_PART_TYPE.valueOf(thirdPartType))));
        }
        return internalServerError("Can't get template without type");
    }

    @With(BasicAuthenticationAction.class)
    public Result editIndex(final OBObjectID pTemplateID) throws OBWSException {
        // The whole body binds to a single DocIndexExtractor, and the service's result is returned
        // as JSON.
        final DocIndexExtractor extractor = Json.fromJson(request().body().asJson(), DocIndexExtractor.class);
        final User user = (User) Http.Context.current().args.get("user");
        return ok(Json.toJson(thirdPartTemplateService.editIndex(pTemplateID.getId(), extractor, user)));
    }

    @With(BasicAuthenticationAction.class)
    public Result deleteIndex(final OBObjectID pTemplateID, final String pExtractorID) throws OBWSException {
        final User user = (User) Http.Context.current().args.get("user");
        thirdPartTemplateService.deleteIndex(pTemplateID.getId(), pExtractorID, user);
        return ok();
    }
}
