/*
 * Play controller exposing web-service actions for buyers, third parts, the customized index zones
 * of third parts, and shared templates. Every action runs behind BasicAuthenticationAction, reads
 * path, query or JSON-body input, checks it, delegates to the injected services and turns the
 * outcome into an HTTP result. Actions that need the caller take the User stored under "user" in
 * the current context args. Adding a new third part or deleting a buyer or third part also sends a
 * localized entry to LogService, carrying the object id and the caller's login. The controller
 * keeps no state between requests beyond the injected services.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.DocumentType;

import controllers.authentication.BasicAuthenticationAction;

import java.net.UnknownHostException;

import models.request.OBObjectID;

import play.Logger;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSThirdParts extends Controller {

	/**
	 * Services are set once by Guice through the constructor, and every action uses these shared
	 * instances.
	 */
	private final BuyerService buyerService;
	private final ThirdPartService thirdPartService;
	private final LogService logService;
	private final AssociatedTemplateService associatedTemplateService;
	private final MessagesI18n messagesI18n;

	@Inject
	public WSThirdParts(BuyerService buyerService, ThirdPartService thirdPartService, LogService logService,
			AssociatedTemplateService associatedTemplateService, MessagesI18n pMessagesI18n) {
		this.buyerService = buyerService;
		this.thirdPartService = thirdPartService;
		this.associatedTemplateService = associatedTemplateService;
		this.logService = logService;
		this.messagesI18n = pMessagesI18n;
	}

	/* Buyer services */

	@With(BasicAuthenticationAction.class)
	public Result deleteBuyer(String id) {
		try {

			// The DELETE log entry is sent only after removeBuyer returns without throwing, so a
			// failed removal records nothing.
			Buyer buyer = buyerService.getBuyerByID(id);
			if (buyer != null) {
				buyerService.removeBuyer(buyer);
				User user = (User) Http.Context.current().args.get("user");
				logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.buyer.delete"), Log.ACTION.DELETE,
						Log.TOPIC.BUYERS, buyer.getId(), user.getLogin()));
				return Action.ok("OK");
			} else {
				// An unknown buyer id is answered with 500, not 404, so callers must read any
				// non-200 status as failure.
				return Action.internalServerError("can't find buyer " + id);
			}
		} catch (UnknownHostException | DaoDatabaseException e) {
			Logger.error("can't delete buyer " + id, e);
			return Action.internalServerError("can't delete buyer " + id);
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result getBuyer(String id) {
		// Only null is rejected here; an empty id still reaches getBuyerByID, and its result is
		// serialized as is.
		if (id != null) {
			return Action.ok(Json.toJson(buyerService.getBuyerByID(id)));
		} else {
			return Action.internalServerError("Impossible to get buyer : " + id);
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result getBuyers() {
		// This overload passes the caller, unlike getAllBuyers below, which asks the service
		// without a user.
		User user = (User) Http.Context.current().args.get("user");
		return Action.ok(Json.toJson(buyerService.getAllBuyers(user)));
	}

	@With(BasicAuthenticationAction.class)
	public Result getAllBuyers() {
		return Action.ok(Json.toJson(buyerService.getAllBuyers()));
	}

	/* Third Part services */
	@With(BasicAuthenticationAction.class)
	public Result getThirdPartByBuyer(String buyer, String limit, String page, String pThirdPartType) {
		try {
			// The type text must match an enum constant name exactly, since valueOf is
			// case-sensitive.
			AThirdPart.THIRD_PART_TYPE thirdPartType = AThirdPart.THIRD_PART_TYPE.valueOf(pThirdPartType);
			// For example, limit "20" and page "2" become 20 and 2; a limit of "abc" ends in the
			// catch, and both raw strings are echoed in the 500 message.
			int limitI = Integer.parseInt(limit);
			int pageI = Integer.parseInt(page);
			return Action
					.ok(Json.toJson(thirdPartService.getThirdPartByBuyer(buyer, limitI, pageI, thirdPartType)));
		} catch (NumberFormatException e) {
			return Action
					.internalServerError("Can't format given number: limit : " + limit + " , page: " + page);
		}

	}

	@With(BasicAuthenticationAction.class)
	public Result getThirdPartAutocomplete(String buyerId, String textToSearch, String nbMax,
			String searchMode, String docType) {
		DocumentType documentType;
		try {
			// A null docType makes valueOf throw NullPointerException, which this broad catch also
			// turns into 500.
			documentType = DocumentType.valueOf(docType);
		} catch (Exception e) {
			Logger.error("Can't get documentType", e);
			return internalServerError("Can't get documentType");
		}
		Autocomplete.SearchMode searchModeM = null;
		try {
			// For example, a searchMode that is null or "foo" leaves searchModeM null, and the
			// check below replaces it with START_WITH.
			searchModeM = Autocomplete.SearchMode.valueOf(searchMode);
		} catch (IllegalArgumentException | NullPointerException e) {
			// unknown or missing search mode falls back to the default below
		}
		if (searchModeM == null) {
			searchModeM = Autocomplete.SearchMode.START_WITH;
		}
		// The buyer id is checked only after both enum conversions, so a bad docType is reported
		// before a missing buyer. nbMax is passed on as raw text.
		if (buyerId != null && !buyerId.isEmpty()) {
			return Action.ok(
					Json.toJson(thirdPartService.getThirdPartsByAutocomplete(buyerId, textToSearch, nbMax, searchModeM,
							documentType)));
		} else {
			return Action.internalServerError("Can't find buyer : " + buyerId);
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result getThirdPart(OBObjectID objectID) {
		// A null objectID and an id with no matching third part both produce the same 400 answer.
		if (objectID != null) {
			ThirdPart partByID = thirdPartService.getThirdPartById(objectID.getId());
			if (partByID != null) {
				return Action.ok(Json.toJson(partByID));
			}
		}
		return Action.badRequest("Can't find thirdpart");

	}

	@With(BasicAuthenticationAction.class)
	public Result addThirdPart() {

		ThirdPart wsObject = Json.fromJson(request().body().asJson(), ThirdPart.class);
		try {
			// A missing or empty name is answered with 500, and the service is never called.
			if (wsObject.getName() == null || wsObject.getName().isEmpty()) {
				return Action.internalServerError("ThirdPart can not have empty name");
			}
			// Whether the object is new is decided before the save, because the object returned by
			// addThirdPart supplies the id written to the log.
			boolean isNewThirdPart = (wsObject.getId() == null || wsObject.getId().isEmpty());
			wsObject = thirdPartService.addThirdPart(wsObject);
			if (isNewThirdPart) {
				User user = (User) Http.Context.current().args.get("user");
				logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.add") + " " + wsObject.getName(),
						Log.ACTION.ADD, Log.TOPIC.THIRDPART, wsObject.getId(), user.getLogin()));
			}
			// An update, meaning a non-empty incoming id, is saved and returned but writes no log
			// entry.
			return Action.ok(Json.toJson(wsObject));
		} catch (Exception e) {
			// A failure while logging also lands here, so a saved third part can still be answered
			// with 500.
			Logger.error("addThirdPart: Can't load DAO", e);
			return Action.internalServerError("addThirdPart: Can't load DAO");
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result addThirdParts() {

		ThirdPart[] wsObject = Json.fromJson(request().body().asJson(), ThirdPart[].class);
		if (wsObject == null) {
			return badRequest("thirdpart list is null");
		}

		// One failure does not stop the loop. For example, with three items where the second
		// throws, the first and third are saved and the answer is 500, without saying which item
		// failed.
		boolean allSaved = true;
		for (ThirdPart thirdPart : wsObject) {
			try {
				// Entries without a name are skipped silently and do not clear allSaved.
				if (thirdPart.getName() != null && !thirdPart.getName().isEmpty()) {
					boolean isNewThirdPart = (thirdPart.getId() == null || thirdPart.getId().isEmpty());
					// Reassigning the loop variable only changes this local reference, so the log
					// below uses the returned object's name and id.
					thirdPart = thirdPartService.addThirdPart(thirdPart);
					if (isNewThirdPart) {
						User user = (User) Http.Context.current().args.get("user");
						logService.sendAddLog(new Log(
								messagesI18n.getMessage("log.message.thirdPart.add") + " " + thirdPart.getName(),
								Log.ACTION.ADD, Log.TOPIC.THIRDPART, thirdPart.getId(), user.getLogin()));
					}
				}
			} catch (Exception e) {
				Logger.error("addThirdPart: Can't load DAO", e);
				allSaved = false;
			}
		}
		return allSaved ? Action.ok() : Action.internalServerError("addThirdParts: Can't load DAO");
	}

	@With(BasicAuthenticationAction.class)
	public Result editBuyerList() throws OBSimilarObjectException {

		JsonNode json = request().body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		}
		// Only an absent "buyer" key gives 400 here, because toString yields the node's JSON text.
		if (json.get("buyer") != null && !json.get("buyer").toString().isEmpty()) {

			Buyer buyer = Json.fromJson(json.get("buyer"), Buyer.class);
			User user = (User) Http.Context.current().args.get("user");
			// The service result is the response body. An OBSimilarObjectException from the
			// service leaves this method through its throws clause.
			return Action.ok(buyerService.addEditBuyer(buyer, user));

		}
		return badRequest("Missing parameter [buyer]");

	}

	@With(BasicAuthenticationAction.class)
	public Result deleteThirdPart(String pThirdPartID) {

		User user = (User) Http.Context.current().args.get("user");
		try {
			// The status is always 200. The body "OK" means removed, while "KO" covers both a
			// false return from the service and an UnknownHostException.
			if (thirdPartService.removeThirdPart(pThirdPartID)) {
				logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.delete"), Log.ACTION.DELETE,
						Log.TOPIC.THIRDPART, pThirdPartID, user.getLogin()));
				Logger.info("third Part " + pThirdPartID + " deleted");
				return Action.ok("OK");
			}
		} catch (UnknownHostException e) {
			Logger.error("Can not delete thirdPart " + pThirdPartID, e);
			return Action.ok("KO");
		}
		return Action.ok("KO");

	}

	/* Customized index zones services */
	@With(BasicAuthenticationAction.class)
	public Result resetCustomizedIndexZone(String id, String templateID) {
		User user = (User) Http.Context.current().args.get("user");

		boolean result = false;
		if (id != null && !id.isEmpty()) {
			// templateID is not checked and is passed through as received, even when null.
			result = thirdPartService.resetCustomizedIndexZone(templateID, user, id);
		}
		// An empty id and a false result from the service both give the same 500.
		if (result) {
			return Action.ok("OK");
		} else {
			return Action.internalServerError("can't reset thirdPart indexes " + id);
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result resetOneCustomizedIndexZone(String id, String pIndexID, String templateID) {
		User user = (User) Http.Context.current().args.get("user");

		boolean result = false;
		// Both the third part id and the index id must be non-empty before the service is asked.
		if (id != null && !id.isEmpty() && pIndexID != null && !pIndexID.isEmpty()) {
			result = thirdPartService.resetOneCustomizedIndexZone(templateID, user, id, pIndexID);
		}
		if (result) {
			return Action.ok("OK");
		} else {
			return Action.internalServerError("can't reset thirdPart index " + pIndexID + " of " + id);
		}

	}

	/* Associated Templates services */
	@With(BasicAuthenticationAction.class)
	public Result checkifShared(String idTemplate) {
		if (idTemplate != null && !idTemplate.isEmpty()) {
			// The body is the text "true" or "false".
			return ok(Boolean.toString(associatedTemplateService.isShared(idTemplate)));
		}
		return badRequest("idTemplate is null");
	}

	@With(BasicAuthenticationAction.class)
	public Result getSharedTemplate() {

		JsonNode json = request().body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		}
		// The checks run in this order: thirdPartName, limit, idParentTemplate. The first missing
		// one decides the 400 message, and templateID is optional, staying null when absent.
		if (json.get("thirdPartName") != null && !json.get("thirdPartName").toString().isEmpty()) {
			if (json.get("limit") != null && !json.get("limit").toString().isEmpty()) {
				if (json.get("idParentTemplate") != null && !json.get("idParentTemplate").toString().isEmpty()) {
					String templateID = null;
					if (json.get("templateID") != null) {
						templateID = json.get("templateID").asText();
					}
					String thirdpartname = json.get("thirdPartName").asText();
					String idParentTemplate = json.get("idParentTemplate").asText();
					// asInt gives 0 for text that is not a number, so "limit":"abc" reaches the
					// service as 0.
					int limit = json.get("limit").asInt();
					User user = (User) Http.Context.current().args.get("user");
					return ok(Json.toJson(associatedTemplateService
							.getSuggestedTemplate(thirdpartname, templateID, idParentTemplate, user, limit)));
				}
				return badRequest("Missing parameter [idParentTemplate]");
			}
			return badRequest("Missing parameter [limit]");
		}
		return badRequest("Missing parameter [thirdPartName]");
	}

	@With(BasicAuthenticationAction.class)
	public Result shareTemplates() {
		JsonNode json = request().body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		}
		if (json.get("mainTemplateId") != null && !json.get("mainTemplateId").toString().isEmpty()) {
			if (json.get("templateToMerge") != null && !json.get("templateToMerge").toString().isEmpty()) {
				String templateToMerge = json.get("templateToMerge").asText();
				String mainTemplateId = json.get("mainTemplateId").asText();
				// Merging a template with itself returns its id at once, without calling
				// shareTemplate.
				if (templateToMerge.equals(mainTemplateId)) {
					return ok(mainTemplateId);
				}
				String resultID = associatedTemplateService.shareTemplate(mainTemplateId, templateToMerge);
				// A null or empty id from shareTemplate means the share failed and gives 500.
				if (resultID != null && !resultID.isEmpty()) {
					return ok(resultID);
				}
				return internalServerError("error while sharing templates");
			}
			return badRequest("Missing parameter [templateToMerge]");
		}
		return badRequest("Missing parameter [mainTemplateId]");

	}

	@With(BasicAuthenticationAction.class)
	public Result unshareTemplates() {
		JsonNode json = request().body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		}
		if (json.get("thirdPartID") != null && !json.get("thirdPartID").toString().isEmpty()) {
			if (json.get("sharedTemplateID") != null && !json.get("sharedTemplateID").toString().isEmpty()) {
				String thirdPartID = json.get("thirdPartID").asText(); // ID associated with shared template
				String sharedTemplateID = json.get("sharedTemplateID").asText(); // ID of the shared Template
				// Whatever unshareTemplate returns is sent back as a 200 body; this method adds no
				// check of its own.
				return ok(associatedTemplateService.unshareTemplate(thirdPartID, sharedTemplateID));
			}
			return badRequest("Missing parameter [sharedTemplateID]");
		}
		return badRequest("Missing parameter [thirdPartID]");
	}

}
