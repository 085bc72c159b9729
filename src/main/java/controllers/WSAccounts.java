/*
 * Exposes the accounting services as Play HTTP actions, each wrapped in BasicAuthenticationAction.
 * Actions that take a body return 400 when it is not JSON, bind it with Json.fromJson or read
 * fields through getText, call one service, and serialize the result with Json.toJson. Iterables
 * are copied into lists first so they come out as JSON arrays. Actions that record who acted cast
 * the request context arg "user" to User and pass it to the service. The controller keeps no state
 * of its own between requests beyond the injected services.
 */
package controllers;

import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;
import com.drarotro.easycapture.core.accounting.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.accounting.AccountEntryService;
import com.drarotro.easycapture.core.services.accounting.AccountService;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.Aimport.AccountingImportService;
import com.drarotro.easycapture.core.services.accounting.bundle.BundleService;
import com.drarotro.easycapture.core.services.accounting.export.AccountingExportService;
import com.drarotro.easycapture.core.services.accounting.export.ExportAccountingServiceMustache;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import controllers.authentication.BasicAuthenticationAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import models.request.OBObjectID;

import play.Logger;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * Web services of the accounting: configuration, ledgers and financial periods, accounts, entries,
 * bundles and their export, import and export templates.
 */
public class WSAccounts extends Controller {

    private final AccountingConfigurationService configurationService;
    private final AccountService accountService;
    private final AccountEntryService accountEntryService;
    private final BundleService bundleService;
    private final AccountingImportService importService;
    private final AccountingExportService exportService;
    private final ExportAccountingServiceMustache exportMustache;

    @Inject
    public WSAccounts(AccountingConfigurationService pConfigurationService, AccountService pAccountService,
                      AccountEntryService pAccountEntryService, BundleService pBundleService, AccountingImportService pImportService,
                      AccountingExportService pExportService, ExportAccountingServiceMustache pExportMustache) {
        this.configurationService = pConfigurationService;
        this.accountService = pAccountService;
        this.accountEntryService = pAccountEntryService;
        this.bundleService = pBundleService;
        this.importService = pImportService;
        this.exportService = pExportService;
        this.exportMustache = pExportMustache;
    }

    /**
     * The text of a body field, or null when it is missing or empty.
     */
    private static String getText(JsonNode json, String field) {
        // get returns null for an absent field; isNull covers an explicit JSON null.
        JsonNode node = json.get(field);
        // asText turns {"buyerId": 12} into "12", while "" and object or array values (whose
        // asText is "") all become null.
        return node == null || node.isNull() || node.asText().isEmpty() ? null : node.asText();
    }

    /* Configuration */

    @With(BasicAuthenticationAction.class)
    public Result getAccountingConfiguration() {
        GeneralAccountingConfiguration configuration = configurationService.getConfig();
        // A missing configuration is reported as a server error, not as an empty JSON body.
        if (configuration == null) {
            return internalServerError("No accounting configuration");
        }
        return ok(Json.toJson(configuration));
    }

    @With(BasicAuthenticationAction.class)
    public Result editAccountingConfiguration() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // The instance handed to save is the one serialized back, so the response shows it as it
        // stands after saving.
        GeneralAccountingConfiguration configuration = Json.fromJson(json, GeneralAccountingConfiguration.class);
        configurationService.save(configuration);
        return ok(Json.toJson(configuration));
    }

    /* Ledgers and financial periods */

    @With(BasicAuthenticationAction.class)
    public Result getAllLedgerFromBuyer(String buyerId) {
        // Lists.newArrayList copies the service's Iterable so Json.toJson writes a JSON array.
        return ok(Json.toJson(Lists.newArrayList(configurationService.getLedgers(buyerId))));
    }

    @With(BasicAuthenticationAction.class)
    public Result editLedger() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        Ledger ledger = Json.fromJson(json, Ledger.class);
        // buyerID is checked only after binding; an empty string counts as missing.
        if (ledger.getBuyerID() == null || ledger.getBuyerID().isEmpty()) {
            return badRequest("Missing parameter [buyerID]");
        }
        configurationService.saveLedger(ledger);
        return ok(Json.toJson(ledger));
    }

    @With(BasicAuthenticationAction.class)
    public Result getAllFinancialPeriodFromBuyer(String buyerId) {
        return ok(Json.toJson(Lists.newArrayList(configurationService.getFinancialPeriods(buyerId))));
    }

    @With(BasicAuthenticationAction.class)
    public Result editFinancialPeriod() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        FinancialPeriod financialPeriod = Json.fromJson(json, FinancialPeriod.class);
        if (financialPeriod.getBuyerID() == null || financialPeriod.getBuyerID().isEmpty()) {
            return badRequest("Missing parameter [buyerID]");
        }
        configurationService.saveFinancialPeriod(financialPeriod);
        return ok(Json.toJson(financialPeriod));
    }

    /* Accounts */

    @With(BasicAuthenticationAction.class)
    public Result getAccounts(String pBuyerId, String limit, String page) {
        try {
            // Both strings are parsed before the service call; limit "abc" or a missing page
            // throws NumberFormatException, answered with a 500 that echoes both raw values.
            return ok(Json.toJson(Lists.newArrayList(
                    accountService.getAccounts(pBuyerId, Integer.parseInt(limit), Integer.parseInt(page)))));
        } catch (NumberFormatException e) {
            return internalServerError("Can't format given number: limit : " + limit + " , page: " + page);
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result getAccountAutocomplete(String buyerId, String textToSearch, String nbMax, String searchMode, String type,
                                         String page) {
        Autocomplete.SearchMode searchModeM = null;
        try {
            // valueOf throws IllegalArgumentException for an unknown name such as "foo" and
            // NullPointerException for null; both leave searchModeM null.
            searchModeM = Autocomplete.SearchMode.valueOf(searchMode);
        } catch (IllegalArgumentException | NullPointerException e) {
            // unknown or missing search mode falls back to the default below
        }
        // START_WITH is used whenever the requested mode could not be read.
        if (searchModeM == null) {
            searchModeM = Autocomplete.SearchMode.START_WITH;
        }
        // The buyer check comes after the search-mode fallback and answers a missing buyer with
        // 500, not 400.
        if (buyerId == null || buyerId.isEmpty()) {
            return internalServerError("Can't find buyer : " + buyerId);
        }
        try {
            return ok(Json.toJson(Lists.newArrayList(accountService.getAccountAutocomplete(buyerId, textToSearch,
                    Integer.parseInt(nbMax), searchModeM, type, Integer.parseInt(page)))));
        } catch (NumberFormatException e) {
            return internalServerError("Can't format given number: nbMax : " + nbMax + " , page: " + page);
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result editAccounts() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        String buyerId = getText(json, "buyerId");
        if (buyerId == null) {
            return badRequest("Missing parameter [buyerId]");
        }
        // accounts must be a JSON array; a single object or a string is rejected.
        if (json.get("accounts") == null || !json.get("accounts").isArray()) {
            return badRequest("Missing parameter [accounts]");
        }
        // Arrays.asList wraps the bound array in a fixed-size list, so the service can replace
        // elements but not add or remove them.
        List<Account> accounts = Arrays.asList(Json.fromJson(json.get("accounts"), Account[].class));
        return ok(Json.toJson(accountService.editAccounts(buyerId, accounts)));
    }

    @With(BasicAuthenticationAction.class)
    public Result deleteAccounts(String pBuyerId) {
        accountService.deleteAccounts(pBuyerId);
        return ok("OK");
    }

    @With(BasicAuthenticationAction.class)
    public Result deleteAccount(String id) {
        accountService.deleteAccount(id);
        return ok("OK");
    }

    /* Entries */

    @With(BasicAuthenticationAction.class)
    public Result getNbUnexportedEntries() {
        // Passes null as the buyer id, where the FromBuyer variant passes the bound OBObjectID's
        // id.
        return ok(String.valueOf(accountEntryService.getNbUnexportedEntries(null)));
    }

    @With(BasicAuthenticationAction.class)
    public Result getNbUnexportedEntriesFromBuyer(OBObjectID buyerId) {
        // A null bound id is answered with 400 before the service is called.
        if (buyerId == null) {
            return badRequest("Can't find buyer");
        }
        return ok(String.valueOf(accountEntryService.getNbUnexportedEntries(buyerId.getId())));
    }

    @With(BasicAuthenticationAction.class)
    public Result deleteAccountEntries() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // ids must be a JSON array; an absent field or a single string gives 400.
        JsonNode idsNode = json.get("ids");
        if (idsNode == null || !idsNode.isArray()) {
            return badRequest("Missing parameter [ids]");
        }
        List<String> ids = new ArrayList<>();
        // Each element is taken with asText, so 5 becomes "5" and an object element becomes "".
        idsNode.forEach(node -> ids.add(node.asText()));
        User user = (User) Http.Context.current().args.get("user");
        try {
            // The entries are loaded, then handed with the user to the bundle service; an
            // OBException from either call is logged and its message returned with 500.
            bundleService.deleteAccountEntries(accountEntryService.getAccountEntries(ids), user);
        } catch (OBException e) {
            Logger.error("Unable to delete account entries", e);
            return internalServerError(e.getMessage());
        }
        return ok("OK");
    }

    /* Bundles */

    @With(BasicAuthenticationAction.class)
    public Result getBundles() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        AccountEntryBundle.STATE state = null;
        try {
            String stateText = getText(json, "state");
            // An absent or empty state leaves state null for the service; only a non-empty unknown
            // name reaches the 400 below.
            if (stateText != null) {
                state = AccountEntryBundle.STATE.valueOf(stateText);
            }
        } catch (IllegalArgumentException e) {
            // json.get("state") is non-null here, since stateText was read from it.
            return badRequest("Unknown state " + json.get("state").asText());
        }
        // path yields a missing node whose asInt is 0, so an absent limit or page becomes 0; a
        // text value "5" gives 5 and non-numeric text gives 0.
        int limit = json.path("limit").asInt();
        int page = json.path("page").asInt();
        return ok(Json.toJson(Lists.newArrayList(bundleService.getBundles(getText(json, "buyerId"), state, limit, page))));
    }

    @With(BasicAuthenticationAction.class)
    public Result getCurrentBundle() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        String buyerId = getText(json, "buyerId");
        if (buyerId == null) {
            return badRequest("Missing parameter [buyerId]");
        }
        // hasNonNull treats an absent field and an explicit null alike, so either passes a null
        // period (or ledger, below) to the service.
        FinancialPeriod financialPeriod = json.hasNonNull("financialPeriod")
                ? Json.fromJson(json.get("financialPeriod"), FinancialPeriod.class) : null;
        Ledger ledger = json.hasNonNull("ledger") ? Json.fromJson(json.get("ledger"), Ledger.class) : null;
        return ok(Json.toJson(bundleService.getCurrentBundle(buyerId, financialPeriod, ledger)));
    }

    @With(BasicAuthenticationAction.class)
    public Result exportBundle() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        String bundleId = getText(json, "bundleId");
        if (bundleId == null) {
            return badRequest("Missing parameter [bundleId]");
        }
        // The template id may be null through getText; the service's null result covers both a
        // missing bundle and a missing template.
        String export = bundleService.exportBundle(bundleId, getText(json, "exportTemplateId"));
        if (export == null) {
            return badRequest("Can't find bundle or export template");
        }
        return ok(export);
    }

    @With(BasicAuthenticationAction.class)
    public Result exportBundleSuccess() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        User user = (User) Http.Context.current().args.get("user");
        // bundleId may be null here; only the service's false result leads to 400.
        if (!bundleService.exportBundleSuccess(getText(json, "bundleId"), user)) {
            return badRequest("Can't find bundle");
        }
        return ok("OK");
    }

    @With(BasicAuthenticationAction.class)
    public Result exportBundleFailed() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        User user = (User) Http.Context.current().args.get("user");
        if (!bundleService.exportBundleFailed(getText(json, "bundleId"), user)) {
            return badRequest("Can't find bundle");
        }
        return ok("OK");
    }

    @With(BasicAuthenticationAction.class)
    public Result deleteBundle(String id) {
        User user = (User) Http.Context.current().args.get("user");
        // Answers OK whatever the service finds for the id.
        bundleService.deleteBundle(id, user);
        return ok("OK");
    }

    /* Import templates */

    @With(BasicAuthenticationAction.class)
    public Result getImportTemplates(String type) {
        return ok(Json.toJson(Lists.newArrayList(importService.getByType(type))));
    }

    @With(BasicAuthenticationAction.class)
    public Result getImportTemplateById(String id) {
        AccountsTemplateImport template = importService.getById(id);
        if (template == null) {
            return badRequest("Can't find import template " + id);
        }
        return ok(Json.toJson(template));
    }

    @With(BasicAuthenticationAction.class)
    public Result getDefaultImportTemplates() {
        return ok(Json.toJson(Lists.newArrayList(importService.getDefaults())));
    }

    @With(BasicAuthenticationAction.class)
    public Result changeImportTemplateDefault() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        User user = (User) Http.Context.current().args.get("user");
        // A null or unknown id is left to the service; its false result becomes 400.
        if (!importService.changeDefault(getText(json, "id"), user)) {
            return badRequest("Can't find import template");
        }
        return ok("OK");
    }

    @With(BasicAuthenticationAction.class)
    public Result editImportTemplates() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // A single object becomes a one-element list, so the response is always a JSON array;
        // templates are saved one by one in body order with the same user.
        List<AccountsTemplateImport> templates = json.isArray()
                ? Arrays.asList(Json.fromJson(json, AccountsTemplateImport[].class))
                : Arrays.asList(Json.fromJson(json, AccountsTemplateImport.class));
        User user = (User) Http.Context.current().args.get("user");
        templates.forEach(template -> importService.save(template, user));
        return ok(Json.toJson(templates));
    }

    @With(BasicAuthenticationAction.class)
    public Result deleteImportTemplate(String id) {
        importService.delete(id);
        return ok("OK");
    }

    /* Export templates */

    @With(BasicAuthenticationAction.class)
    public Result getExportTemplates(String pType) {
        return ok(Json.toJson(Lists.newArrayList(exportService.getByType(pType))));
    }

    @With(BasicAuthenticationAction.class)
    public Result getDefaultExportTemplate() {
        AccountingExportTemplate template = exportService.getDefault();
        // Unlike the import templates, a missing default export template is reported as 400.
        if (template == null) {
            return badRequest("No default export template");
        }
        return ok(Json.toJson(template));
    }

    @With(BasicAuthenticationAction.class)
    public Result changeExportTemplateDefault() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        User user = (User) Http.Context.current().args.get("user");
        if (!exportService.changeDefault(getText(json, "id"), user)) {
            return badRequest("Can't find export template");
        }
        return ok("OK");
    }

    @With(BasicAuthenticationAction.class)
    public Result editExportTemplate() {
        JsonNode json = request().body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // The whole body is bound as one template; an array body is not accepted here.
        AccountingExportTemplate template = Json.fromJson(json, AccountingExportTemplate.class);
        User user = (User) Http.Context.current().args.get("user");
        exportService.save(template, user);
        return ok(Json.toJson(template));
    }

    @With(BasicAuthenticationAction.class)
    public Result deleteExportTemplate(String id) {
        exportService.delete(id);
        return ok("OK");
    }

    @With(BasicAuthenticationAction.class)
    public Result getVariablesToBind() {
        // Returns the variable list that the Mustache export service reports for use in export
        // templates.
        return ok(Json.toJson(exportMustache.getVariablesToBind()));
    }
}
