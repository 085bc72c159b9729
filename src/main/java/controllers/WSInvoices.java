/*
 * Play controller that serves the invoice document web service: it pages and counts filtered
 * documents for the authenticated user, returns one document with its buyer, third party, template
 * and latest account entry, locks or unlocks batches of documents, stores extraction zone
 * settings, and saves or validates a document. Each authenticated action reads the User stored in
 * the Http.Context args under "user". Validation takes the posted JSON, rewrites the bean's
 * indexes, template and parties, and picks success and fail states from the configured outputs and
 * the template's accounting flag. When accounting applies, it also stores the account entry in a
 * bundle through saveAccountsEntries. It then saves the bean and hands it to OutputController. The
 * controller keeps no per-request state: all fields are final collaborators set once by the
 * constructor.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.document.builder.ExtractorZoneType;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.facade.bean.InvoiceWorkflowFacade;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.InvoiceValidationBean;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.Rights.PageRight;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.accounting.AccountService;
import com.drarotro.easycapture.core.services.accounting.bundle.BundleService;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputController;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.CheckAction;

import dataAccess.PlayInvoiceFacade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Singleton;

import models.invoice.PlayInvoiceDoc;

import play.Logger;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * One instance serves every request, so per-request data must come from Http.Context and the
 * request body, never from fields.
 */
@Singleton
public class WSInvoices extends Controller {

    /**
     * Injected collaborators, used read-only after construction; accountEntryBundleDAO and
     * bundleService are used only by saveAccountsEntries, injectAppService only for the
     * application mode check in valide.
     */
    private final PlayInvoiceFacade playInvoiceFacade;
    private final DocumentBeanDao dao;
    private final InvoiceWorkflowFacade invoiceFacade;
    private final AppInformationDAO appInformationDAO;
    private final AccountEntryDAO accountEntryDAO;
    private final AccountEntryBundleDAO accountEntryBundleDAO;
    private final OutputController outputController;
    private final AppService injectAppService;
    private final TemplateLoader templateLoader;
    private final LogService logService;
    private final MessagesI18n messagesI18n;
    private final ThirdPartService thirdPartService;
    private final BuyerService buyerService;
    private final BundleService bundleService;
    private final AccountService accountService;
    private final AssociatedTemplateService associatedTemplateService;

    /**
     * Guice supplies every collaborator; the constructor only stores them.
     */
    @Inject
    public WSInvoices(DocumentBeanDao dao, AppInformationDAO appInformationDAO, LogService logService, PlayInvoiceFacade playInvoiceFacade,
                      InvoiceWorkflowFacade invoiceFacade, ThirdPartService thirdPartService, BuyerService buyerService,
                      AccountEntryDAO accountEntryDAO, AccountEntryBundleDAO accountEntryBundleDAO, TemplateLoader templateLoader, AppService pAppService, OutputController pOutputController,
                      MessagesI18n pMessagesI18n, BundleService pBundleService, AccountService pAccountService, AssociatedTemplateService associatedTemplateService) {
        this.dao = dao;
        this.logService = logService;
        this.buyerService = buyerService;
        this.thirdPartService = thirdPartService;
        this.appInformationDAO = appInformationDAO;
        this.playInvoiceFacade = playInvoiceFacade;
        this.invoiceFacade = invoiceFacade;
        this.accountEntryDAO = accountEntryDAO;
        this.accountEntryBundleDAO = accountEntryBundleDAO;
        injectAppService = pAppService;
        this.templateLoader = templateLoader;
        this.outputController = pOutputController;
        this.messagesI18n = pMessagesI18n;
        this.bundleService = pBundleService;
        this.accountService = pAccountService;
        this.associatedTemplateService = associatedTemplateService;
    }

    /**
     * Lists one page of documents visible to the user; limit and page go through Integer.parseInt,
     * so non-numeric values throw NumberFormatException, and pDocumentType must match a
     * DocumentType constant name exactly or valueOf throws IllegalArgumentException.
     */
    @With(BasicAuthenticationAction.class)
    public Result listFiltredDocuments(String limit, String page, String buyer, String pDocumentType, String state) {
        User user = (User) Http.Context.current().args.get("user");
        List<DocumentInformation> res = playInvoiceFacade.getFiltredInvoiceDocs(user, Integer.parseInt(limit),
                Integer.parseInt(page), buyer, DocumentType.valueOf(pDocumentType), state);
        // A null list from the facade becomes a 500 response; an empty list is still returned as a
        // JSON array.
        if (res != null)
            return Controller.ok(Json.toJson(res));

        return internalServerError("can't serve list of documents.");
    }

    @With(BasicAuthenticationAction.class)
    public Result countFiltredDocuments(String buyer, String pDocumentType, String state) {
        User user = (User) Http.Context.current().args.get("user");

        long res = playInvoiceFacade.countFiltredInvoiceDocs(user, buyer, DocumentType.valueOf(pDocumentType), state);
        return Controller.ok(String.valueOf(res));
    }

    @With(BasicAuthenticationAction.class)
    public Result getDocument(String id) {

        DocumentBean bean = dao.getById(id);
        if (bean != null) {
            Buyer buyer = bean.getBuyer();
            if (buyer != null && buyer.getId() != null) {
                bean.setBuyer(buyerService.getBuyerByID(buyer.getId()));
            }
            ThirdPart thirdPart = bean.getThirdPart();
            if (thirdPart != null && thirdPart.getId() != null) {
                bean.setThirdPart(thirdPartService.getThirdPartById(thirdPart.getId()));
            }
        }
        // An unknown id gives a null bean, which beanToPlayInvoiceDoc turns into null, so a
        // missing document yields the same 500 response as a template loading failure.
        PlayInvoiceDoc res = this.beanToPlayInvoiceDoc(bean);
        if (res != null) {
            return Controller.ok(Json.toJson(res));
        }

        return internalServerError("can't serve file of document " + id);
    }


    /**
     * Handles action "LOCK" or "UNLOCK" for the ids in the body; the JSON field "user" is a client
     * identifier, separate from the authenticated User read from the context.
     */
    @With(BasicAuthenticationAction.class)
    public Result lockDocument(String action) {
        JsonNode json = request().body().asJson();
        ObjectNode result = Json.newObject();
        ArrayList<String> idBeans = new ArrayList<>();
        boolean force = false;
        boolean forceReinterpret = false;
        // Example body {"user":"c1","idBeans":["a","b"]} gives clientID "c1", force false and
        // forceReinterpret true.
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            // An absent or empty "user" field is rejected with 400 before any other field is read.
            if (json.get("user") != null && !json.get("user").asText().equals("")) {
                String clientID = json.get("user").asText();

                if (json.get("force") != null && json.get("force").asBoolean())
                    force = true;
                // Unlike force, forceReinterpret defaults to true: it is false only when the field
                // is present and reads as false.
                if (json.get("forceReinterpret") == null || json.get("forceReinterpret").asBoolean())
                    forceReinterpret = true;

                JsonNode idBeansNode = json.get("idBeans");
                // idBeans must be a JSON array; each element is taken through asText, so numeric
                // ids become their text form.
                if (idBeansNode != null && idBeansNode.isArray()) {
                    for (JsonNode node : idBeansNode) {
                        idBeans.add(node.asText());
                    }
                } else {
                    return badRequest("Missing parameter [idBeans]");
                }

                User user = (User) Http.Context.current().args.get("user");

                try {
                    switch (action) {
                        // Every id is tried even after a failure, and documents already unlocked
                        // stay unlocked; a null bean or one still locked turns the whole call into
                        // 403.
                        case "UNLOCK": {
                            boolean canUnlockAll = true;
                            for (String idBean : idBeans) {
                                DocumentBean bean = invoiceFacade.unlockForUser(idBean, clientID, force, user);
                                if (bean == null || bean.isLocked()) {
                                    canUnlockAll = false;
                                }
                            }
                            if (!canUnlockAll) {
                                return Controller.forbidden("Some documents can not be unlock : only locker can unlock a document.");
                            }
                            break;
                        }
                        // All ids are checked before any is locked, so a lock found on one id
                        // leaves the whole batch untouched; that case answers 200 with status
                        // LOCK_FOUND rather than an error code.
                        case "LOCK": {
                            for (String idBean : idBeans) {
                                if (invoiceFacade.isLocked(idBean, clientID, user, forceReinterpret)) {
                                    result.put("status", "LOCK_FOUND");
                                    return Controller.ok(result);
                                }
                            }
                            for (String beanId : idBeans) {
                                invoiceFacade.lockForUser(beanId, user, clientID, forceReinterpret);
                            }
                            break;
                        }
                        // Any action string other than the two handled values answers 500.
                        default:
                            return internalServerError("Action doesn't exist");
                    }
                } catch (Exception e) {
                    Logger.error("Error on " + action + " documents", e);
                    return internalServerError(e.getMessage());
                }
                result.put("status", "SUCCESS");
                return Controller.ok(result);
            } else {
                return badRequest("Missing parameter [user]");
            }
        }
    }

    /**
     * Get PlayInvoiceDoc (grosso modo DocumentBean + template) for an invoice
     *
     * @param bean the document bean
     * @return the PlayInvoiceDoc, or null if the bean is null or no template could be loaded.
     */
    @With(CheckAction.class)
    public PlayInvoiceDoc beanToPlayInvoiceDoc(DocumentBean bean) {

        // Template lookup runs in order: by third party, then by buyer, then the generic default
        // for the document type; the first non-null result wins.
        if (bean != null) {
            ThirdPart thirdPart = bean.getThirdPart();
            Buyer buyerPart = bean.getBuyer();
            Template template = null;
            try {
                // A bean without a template id gets the parent id of the generic default template
                // for its type; this changes the bean in memory, but nothing is saved here.
                if (bean.getTemplateID() == null || bean.getTemplateID().isEmpty()) {
                    bean.setTemplateID(
                            templateLoader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType()).getParentID());
                }
                // The third-party lookup needs a third party with an id, while the buyer lookup
                // below only needs a non-null buyer.
                if (thirdPart != null && thirdPart.getId() != null) {
                    template = associatedTemplateService.loadIndexesByThirdPart(thirdPart, bean.getTemplateID());
                }
                if (template == null && buyerPart != null) {
                    template = associatedTemplateService.loadIndexesByBuyer(buyerPart, bean.getTemplateID());
                }
                if (template == null) {
                    template = templateLoader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType());
                }
            } catch (Exception e) {
                Logger.error("Cannot get template for bean", e);
                return null;
            }
            // The latest account entry is fetched by the bean id on every call, so the view shows
            // whatever entry the DAO currently returns as the last one.
            return new PlayInvoiceDoc(bean, thirdPart, buyerPart, bean.getDetectedThirdPart(), template,
                    bean.isDuplicated(), bean.getDuplicatedId(), accountEntryDAO.getLastFromDocumentBean(bean
                    .getId()), bean.getTemplateID(),bean.getSharedThirdPart());
        } else {
            return null;
        }
    }


    @With(BasicAuthenticationAction.class)
    public Result validateZone(String pThirdPartID, String index, String area, String searchZone, String typeZone, String pTemplateID) throws Exception {
        Logger.info(pThirdPartID + "-" + index + "-" + area + "-" + searchZone + "-" + typeZone);
        ExtractorZoneType zoneTypeSearch = ExtractorZoneType.valueOf(searchZone);
        User user = (User) Http.Context.current().args.get("user");
        templateLoader.SetIndexZoneParamsForIndex(pThirdPartID, pTemplateID, index, area, zoneTypeSearch, typeZone, user);
        // Echoes the stored parameters back as dash-separated text, with the parsed zone type in
        // place of the raw string.
        return Controller.ok(pThirdPartID + "-" + index + "-" + area + "-" + zoneTypeSearch + "-" + typeZone);
    }

    @With(BasicAuthenticationAction.class)
    public Result valide(String id) {
        JsonNode json = request().body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if (json.get("data") == null || json.get("data").isNull() || json.get("data").toString().isEmpty()) {
                return badRequest("Missing parameter [data]");
            }
            // Only emptiness is checked here; Jackson's asBoolean below gives false for any text
            // other than "true", so a malformed flag is treated as a plain save.
            if (json.get("validDocument") == null || json.get("validDocument").asText().isEmpty()) {
                return badRequest("Missing parameter [validDocument]");
            }
            Logger.debug("Valide Document");
            InvoiceValidationBean wsObject = Json.fromJson(json.get("data"), InvoiceValidationBean.class);

            boolean validDocument = json.get("validDocument").asBoolean();
            // An unknown id answers 400 here, unlike getDocument, which answers 500.
            DocumentBean bean = dao.getByIdWithoutRPages(id);
            if (bean == null) {
                return badRequest("Bad parameter [id]");
            }
            // infoDoc holds the submitted flat indexes as JSON text, or stays empty, and is
            // appended to the log message so the log records what was submitted.
            String infoDoc = "";
            if (wsObject != null && wsObject.getFlatDocumentIndexes() != null) {
                infoDoc = Json.toJson(wsObject.getFlatDocumentIndexes()).toString();
            }
            User user = (User) Http.Context.current().args.get("user");
            // Both branches log with ACTION.VALIDATE; only the message key tells a validation from
            // a save.
            if (validDocument) {
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate") + ": " + infoDoc,
                        Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, bean.getId(), user.getLogin()));
            } else {
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.save") + ": " + infoDoc,
                        Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, bean.getId(), user.getLogin()));
            }

            // formatIndexes runs on the submitted indexes before they replace the bean's, so the
            // stored indexes are the formatted ones.
            if (wsObject != null && wsObject.getFlatDocumentIndexes() != null) {
                wsObject.getFlatDocumentIndexes().formatIndexes();
                bean.setFlatDocumentIndexes(wsObject.getFlatDocumentIndexes());
            }

            // With no template in the request, the bean loses its template id and its type becomes
            // DocumentType.EMPTY.
            if (wsObject.getTemplate() != null) {
                bean.setTemplateID(wsObject.getTemplate().getParentID());
                bean.setDocumentType(wsObject.getTemplate().getDocumentType());
            } else {
                bean.setTemplateID(null);
                bean.setDocumentType(DocumentType.EMPTY);
            }
            ThirdPart selectedThirdPart = null;
            // Third party and buyer are reloaded by id from the services; if the request omits
            // either, it is cleared on the bean.
            if (wsObject.getThirdPart() != null) {
                selectedThirdPart = thirdPartService.getThirdPartById(wsObject.getThirdPart().getId());
            }
            Buyer selectedBuyer = null;
            if (wsObject.getIdBuyer() != null) {
                selectedBuyer = buyerService.getBuyerByID(wsObject.getIdBuyer());
            }
            bean.setThirdPart(selectedThirdPart);
            bean.setBuyer(selectedBuyer);

            // Only the buyer lookup and the generic default are tried here, with no third-party
            // step as in beanToPlayInvoiceDoc.
            Template template = associatedTemplateService.loadIndexesByBuyer(selectedBuyer, bean.getTemplateID());
            if (template == null) {
                template = templateLoader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType());
            }
            // Example: outputs configured for AFTER_VIDEOCODAGE and a template with accounting
            // disabled give fail WORKFLOW_DONE and success DOCUMENT_FINAL; with no such outputs
            // and accounting enabled, both states stay null unless the accounting part sets them.
            if (validDocument) {
                bean.setSaved(false);
                List<StandardOutput> send;
                DocumentState successState = null;
                DocumentState failState = null;
                send = appInformationDAO.getAppInformation().getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_VIDEOCODAGE);

                if (!send.isEmpty()) {
                    failState = DocumentState.WORKFLOW_DONE;
                    successState = DocumentState.VIDEOCODAGE_DONE;
                    // The application mode "VIDEOCODAGE" also makes a successful send end at
                    // DOCUMENT_FINAL, even when the template has accounting enabled.
                    if (injectAppService.getApplicationMode().equals("VIDEOCODAGE") ||
                            (template != null && !template.getAccountingEnable())) {
                        successState = DocumentState.DOCUMENT_FINAL;
                    }
                } else {
                    if (template != null && !template.getAccountingEnable()) {
                        failState = DocumentState.WORKFLOW_DONE;
                        successState = DocumentState.DOCUMENT_FINAL;
                    }
                }

                // ---------> ACCOUNTING PART
                if (user.canAccessPage(PageRight.PAGE_RIGHT.ACCOUNTS_ENTRY) && template != null && template.getAccountingEnable()
                        && wsObject.getAccountEntry() != null && wsObject.getAccountEntry().getLineAccountEntries() != null
                        && !wsObject.getAccountEntry().getLineAccountEntries().isEmpty()) {
                    bean.getDocStatesManager().addDocState(user, DocumentState.ENTRY_DONE);

                    AccountEntry accountEntry = wsObject.getAccountEntry();
                    // changeTemplateAccountEntries receives a separate AccountEntry built from the
                    // submitted one, while the submitted entry itself is the one finished and
                    // saved below.
                    AccountEntry accountEntryCloned = new AccountEntry(accountEntry);
                    TemplateAccountEntry newTemplateAccountEntry = accountService.changeTemplateAccountEntries(wsObject.getTemplateAccountEntry(),
                            accountEntryCloned, selectedBuyer != null ? selectedBuyer.getId() : null, bean.getFlatDocumentIndexes());

                    // The third party's account templates are updated only when the document has
                    // no account entry yet, so later revalidations leave them alone; the four
                    // updates run before a single saveThirdPart.
                    if (selectedThirdPart != null && accountEntryDAO.getLastFromDocumentBean(bean.getId()) == null) {
                        selectedThirdPart.keepTemplateAccountEntry(wsObject.getThirdPart().getTemplateAccountEntry());
                        selectedThirdPart.addMissingTemplateAccountEntry(wsObject.getThirdPart().getTemplateAccountEntry());
                        selectedThirdPart.replaceOrAddTemplateAccountEntry(newTemplateAccountEntry);
                        selectedThirdPart.setDefaultTemplate(wsObject.getThirdPart().getDefaultAccountTemplate());
                        thirdPartService.saveThirdPart(selectedThirdPart);
                    }
                    // The VAT account comes from the template entries just computed, and
                    // cleanEntries runs afterwards, immediately before saving.
                    accountEntry.setVatAccountFromTemplateAccountEntries(newTemplateAccountEntry);
                    accountEntry.cleanEntries();

                    saveAccountsEntries(user, accountEntry);
                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate.account.entry"),
                            Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, wsObject.getAccountEntry().getDocumentBeanId(),
                            user.getLogin()));
                    List<StandardOutput> sendAfterEntry = appInformationDAO.getAppInformation().getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_ACCOUNTS_ENTRY);
                    // Outputs for AFTER_ACCOUNTS_ENTRY are appended to the send list, so one
                    // sendOutput call covers both groups.
                    if (sendAfterEntry != null) {
                        send.addAll(sendAfterEntry);
                    }
                    // If sending fails, the document falls back to VIDEOCODAGE_DONE so the entries
                    // can be made again.
                    failState = DocumentState.VIDEOCODAGE_DONE; // WE NEED TO REDO ENTRIES
                    successState = DocumentState.ENTRY_DONE;
                } else {
                    // A validation without accounting records VIDEOCODAGE_DONE in the state
                    // history; the bean's current state is set further down.
                    bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE);
                }
                // <--------- END OF ACCOUNTING PART

                if (successState != null && failState != null) {
                    // The bean is locked and saved as SEND_IN_PROGRESS before sendOutput, which is
                    // given the fail and success states the document should end in.
                    bean.setLocked(true);
                    bean.setState(DocumentState.SEND_IN_PROGRESS);
                    dao.save(bean);
                    outputController.sendOutput(bean, user.getLogin(),
                            false, failState, successState, send);
                } else {
                    // Without both states, nothing is sent: the document ends unlocked in
                    // VIDEOCODAGE_DONE.
                    bean.setState(DocumentState.VIDEOCODAGE_DONE);
                    bean.setLocked(false);
                    dao.save(bean);
                }
            } else {
                // A plain save sets the saved flag only for documents in WORKFLOW_DONE; validation
                // instead clears the flag.
                if (bean.getState() == DocumentState.WORKFLOW_DONE) {
                    bean.setSaved(true);
                }
                dao.save(bean);
            }
            // Every path that reaches the end answers the plain text "OK", whether or not anything
            // was sent.
            return Controller.ok("OK");
        }
    }

    /**
     * A null entry is a no-op; otherwise the date is stamped and the document's current entry is
     * deleted before the new one is stored, on either path below.
     */
    private void saveAccountsEntries(User user, AccountEntry accountEntry) {
        if (accountEntry == null) {
            return;
        }

        accountEntry.setDate(new Date());
        accountEntryDAO.deleteCurrentAccountEntryByDocummentBean(accountEntry.getDocumentBeanId());
        // Bundle path example: an entry with bundleID "B1" whose bundle is EXPORTED is saved as a
        // new record (id cleared, old id kept as its source), then a bundle matching buyer,
        // period, ledger and "B1" is looked up; if none exists, a new WAITING bundle with source
        // "B1" is created.
        if (accountEntry.getBundleID() != null && !accountEntry.getBundleID().isEmpty()) {
            Iterable<AccountEntry> accountEntries = accountEntryDAO.getAlreadyModifiedEntry(accountEntry);
            AccountEntryBundle currentBundle = accountEntryBundleDAO.getByID(accountEntry.getBundleID());
            String modifiedBundleID = "";
            try {
                // A failure deleting the previously modified entries is logged and the method
                // continues with bundling.
                bundleService.deleteAccountEntries(accountEntries, user);
            } catch (OBException e) {
                Logger.error("Unable to delete account entries", e);
            }

            if (currentBundle != null) {
                // A new record is also made when the bundle's context no longer matches the entry;
                // otherwise the lookup uses the current bundle's own source bundle id.
                if (currentBundle.getState().equals(AccountEntryBundle.STATE.EXPORTED) || !currentBundle.hasSameContext(accountEntry)) {
                    modifiedBundleID = currentBundle.getId();
                    accountEntry.setExport(false);
                    accountEntry.setAccountEntrySourceIfModified(accountEntry.getId());
                    accountEntry.setId(null);
                    accountEntryDAO.save(accountEntry);
                }else {
                    modifiedBundleID = currentBundle.getAccountEntryBundleSourceIfModified();
                }
            }

            AccountEntryBundle newAccountEntryBundle = accountEntryBundleDAO
                    .getGoodBundleForAccountEntry(accountEntry.getBuyerID(),
                            accountEntry.getFinancialPeriod(), accountEntry.getLedger(), modifiedBundleID);
            // A new bundle is saved before its id is copied onto the entry; a reused bundle first
            // drops any entries of this document, so it never holds two for it.
            if (newAccountEntryBundle == null) {
                newAccountEntryBundle = new AccountEntryBundle(null, accountEntry.getBuyerID(), null, new Date(),
                        AccountEntryBundle.STATE.WAITING, new ArrayList<>(), currentBundle != null ? currentBundle.getId() : null,
                        accountEntry.getFinancialPeriod(), false, accountEntry.getLedger());
                accountEntryBundleDAO.save(newAccountEntryBundle);
            } else {
                newAccountEntryBundle.removeByDocumentBean(accountEntry.getDocumentBeanId());
            }
            newAccountEntryBundle.addAccountEntry(accountEntry);
            accountEntry.setBundleID(newAccountEntryBundle.getId());
            // The bundle is saved before the entry, and each save is followed by its own log line.
            accountEntryBundleDAO.save(newAccountEntryBundle);
            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.update.bundle"), Log.ACTION.UPDATE,
                    Log.TOPIC.ACCOUNT_BUNDLE, newAccountEntryBundle.getId(), user.getLogin()));
            accountEntryDAO.save(accountEntry);
            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.update.accountentry"), Log.ACTION.UPDATE,
                    Log.TOPIC.ACCOUNT_ENTRY, accountEntry.getId(), user.getLogin()));
        } else {
            // Whether the entry is an update is decided before saving, from a non-empty id; the id
            // logged is read after the save.
            boolean isUpdate = false;
            if (accountEntry.getId() != null && !accountEntry.getId().isEmpty()) {
                isUpdate = true;
            }
            accountEntryDAO.save(accountEntry);
            if (isUpdate) {
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.update.accountentry"), Log.ACTION.UPDATE,
                        Log.TOPIC.ACCOUNT_ENTRY, accountEntry.getId(), user.getLogin()));
            } else {
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.add.accountentry"), Log.ACTION.ADD,
                        Log.TOPIC.ACCOUNT_ENTRY, accountEntry.getId(), user.getLogin()));
            }
        }
    }
}
