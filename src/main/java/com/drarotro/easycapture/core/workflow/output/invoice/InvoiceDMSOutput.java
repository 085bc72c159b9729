/*
 * Sends one document's PDF to a DMS along with a metadata map built from the stored DMS config.
 * Each configured binding links a DMS metadata name to a capture field id. Fixed ids pull values
 * from the buyer, third party, template, document, its state history or the last accounting entry.
 * Any other id is looked up first in the buyer's additional information and then in the document's
 * flat indexes. Text values pass through the forbidden-character process, dates are rewritten
 * month-first, and absent values become a placeholder. The content is copied to a temporary file
 * and handed to the DMS service with the map.
 */
package com.drarotro.easycapture.core.workflow.output.invoice;

import com.google.inject.Inject;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.model.bean.AdditionalInformation;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocStateStatus;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.ForbiddenCharProcess;
import com.drarotro.easycapture.core.model.output.dms.CaptureToDMS;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.workflow.output.WorkflowOutput;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;

import play.Logger;

public class InvoiceDMSOutput implements WorkflowOutput {
    /**
     * Capture field ids that select a built-in value instead of an additional-information or index
     * lookup. The financial-period and ledger ids are matched as literals in the switch instead.
     */
    public static final String DMS_BUYER_INDEX = "BUYER_INDEX";
    public static final String DMS_TEMPLATE_NAME = "TEMPLATE_NAME";
    public static final String DMS_THIRDPART_INDEX = "THIRDPART_INDEX";
    public static final String DMS_DOCUMENT_NUMBER = "DOCUMENT_NUMBER";
    public static final String DMS_HANDLING_DATE = "HANDLING_DATE";
    public static final String DMS_DOCUMENT_TYPE = "DOCUMENT_TYPE";
    public static final String DOCUMENT_VALIDATOR = "VALIDATOR";
    public static final String DOCUMENT_ACCOUNTANT = "ACCOUNTANT";

    private final DocumentFileDao fsdao;
    private final DMSConfigDAO dmsDAO;
    private final AccountEntryDAO entryDAO;
    private final AppInformationDAO appInformationDAO;
    private final IDMSService dmsService;
    private final AssociatedTemplateService associatedTemplateService;
    private final MessagesI18n messagesI18n;
    /**
     * Placeholder written whenever a bound value is absent or empty.
     */
    private final static String DEFAULT_DMS_VALUE = " ";

    @Inject
    public InvoiceDMSOutput(DocumentFileDao fsdao, AccountEntryDAO entryDAO, DMSConfigDAO dmsDAO, IDMSService dmsService, AssociatedTemplateService associatedTemplateService, MessagesI18n pMessagesI18n, AppInformationDAO appInformationDAO) {
        this.fsdao = fsdao;
        this.dmsDAO = dmsDAO;
        this.entryDAO = entryDAO;
        this.dmsService = dmsService;
        this.messagesI18n = pMessagesI18n;
        this.appInformationDAO = appInformationDAO;
        this.associatedTemplateService = associatedTemplateService;
    }

    @Override
    public boolean apply(DocumentBean bean) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            return applyPriv(bean);
        } catch (IOException e) {
            Logger.error("Invoice DMS output error", e);
        }
        return false;
    }

    private boolean applyPriv(DocumentBean bean) throws IOException {

        DMSConfig dmsConfig = dmsDAO.getDMSConfig();
        // Last accounting entry recorded for this document. It may be null, and the
        // financial-period and ledger cases then write the placeholder.
        AccountEntry accountEntry = entryDAO.getLastFromDocumentBean(bean.getId());
        AppInformation appInfo = appInformationDAO.getAppInformation();
        // Default process used when no application information is stored; otherwise the stored
        // process replaces it.
        ForbiddenCharProcess forbiddenCharProcess = new ForbiddenCharProcess();
        if (appInfo != null){
            forbiddenCharProcess = appInfo.getForbiddenCharProcess();
        }

        // Récupération des index à envoyer au DMS
        LinkedHashMap<String, String> listMetadatasValue = new LinkedHashMap<>();
        // Index values come from the document's flat index view, and only its filtered index infos
        // are searched.
        FlatDocumentIndexes flatDocumentIndexes = bean.getFlatDocumentIndexes();        
        Buyer buyer = bean.getBuyer();
        ThirdPart thirdPart = bean.getThirdPart();
        // Index dates are read day-first and sent month-first. With lenient mode off, an
        // impossible day or month, such as day 31 in month 02, fails to parse instead of rolling
        // into the next month.
        SimpleDateFormat fromFormat = new SimpleDateFormat("dd/MM/yyyy");
        fromFormat.setLenient(false);
        SimpleDateFormat toFormat = new SimpleDateFormat("MM/dd/yyyy");
        toFormat.setLenient(false);

        // With no config or no bindings the map stays empty and the file is still sent. Keys keep
        // the order of their first put, which follows the binding order; a second binding with the
        // same metadata name replaces the value in place.
        if (dmsConfig != null && dmsConfig.getCaptureToDMSes() != null) {
            for (CaptureToDMS binding : dmsConfig.getCaptureToDMSes()) {
                // A binding with no capture field still reserves its metadata name with the
                // placeholder.
                if (binding.getIdCaptureField() == null){
                    listMetadatasValue.put(binding.getNameDMSMetadata(), DEFAULT_DMS_VALUE);
                }else {
                    switch (binding.getIdCaptureField()) {
                        case InvoiceDMSOutput.DMS_BUYER_INDEX:
                            listMetadatasValue.put(binding.getNameDMSMetadata(), forbiddenCharProcess.replaceForbiddenCharDMS(buyer.getName()));
                            break;
                        case InvoiceDMSOutput.DMS_TEMPLATE_NAME:
                            // When there is no template id, or no template is found for this
                            // buyer, nothing is put. This metadata is then absent from the map
                            // rather than set to the placeholder.
                            if (bean.getTemplateID() != null) {
                                Template template = associatedTemplateService.loadIndexesByBuyer(buyer, bean.getTemplateID());
                                if (template != null) {
                                    listMetadatasValue.put(binding.getNameDMSMetadata(), forbiddenCharProcess.replaceForbiddenCharDMS(template.getName()));
                                }
                            }
                            break;
                        case DMS_THIRDPART_INDEX:
                            listMetadatasValue.put(binding.getNameDMSMetadata(), forbiddenCharProcess.replaceForbiddenCharDMS(thirdPart.getName()));
                            break;
                        case DMS_DOCUMENT_NUMBER:
                            // The document number is sent as its decimal text, so 42 becomes "42".
                            listMetadatasValue.put(binding.getNameDMSMetadata(), forbiddenCharProcess.replaceForbiddenCharDMS(Long.toString(bean.getDocumentNumber())));
                            break;
                        case DMS_HANDLING_DATE:
                            // The creation timestamp is formatted month-first with no time part.
                            listMetadatasValue.put(binding.getNameDMSMetadata(), toFormat.format(bean.getCreation()));
                            break;
                        case DMS_DOCUMENT_TYPE:
                            // The enum constant's name, or an empty string when no type is set.
                            String documentType = bean.getDocumentType() != null ? bean.getDocumentType().name() : "";
                            listMetadatasValue.put(binding.getNameDMSMetadata(), documentType);
                            break;
                        case DOCUMENT_VALIDATOR:
                            // The validator is the user recorded against the VIDEOCODAGE_DONE
                            // state, and the accountant is the one recorded against ENTRY_DONE.
                            // Each becomes an empty string when that state has no status.
                            DocStateStatus docStateStatusValidator = bean.getDocStatesManager().getByDocState(DocumentState.VIDEOCODAGE_DONE);
                            String validatorName = docStateStatusValidator != null ? docStateStatusValidator.getUserName() : "";
                            listMetadatasValue.put(binding.getNameDMSMetadata(), validatorName);
                            break;
                        case DOCUMENT_ACCOUNTANT:
                            DocStateStatus docStateStatusAccountant = bean.getDocStatesManager().getByDocState(DocumentState.ENTRY_DONE);
                            String accountantName = docStateStatusAccountant != null ? docStateStatusAccountant.getUserName() : "";
                            listMetadatasValue.put(binding.getNameDMSMetadata(), accountantName);
                            break;
                        case "FINANCIAL_PERIOD_ENDDATE":
                            if (accountEntry != null && accountEntry.getFinancialPeriod() != null) {
                                listMetadatasValue.put(binding.getNameDMSMetadata(), toFormat.format(accountEntry.getFinancialPeriod().getEndDate()));
                            } else {
                                listMetadatasValue.put(binding.getNameDMSMetadata(), DEFAULT_DMS_VALUE);
                            }
                            break;
                        case "FINANCIAL_PERIOD_STARTDATE":
                            if (accountEntry != null && accountEntry.getFinancialPeriod() != null) {
                                listMetadatasValue.put(binding.getNameDMSMetadata(), toFormat.format(accountEntry.getFinancialPeriod().getStartDate()));
                            } else {
                                listMetadatasValue.put(binding.getNameDMSMetadata(), DEFAULT_DMS_VALUE);
                            }
                            break;
                        case "LEDGER_NAME":
                            if (accountEntry != null && accountEntry.getLedger() != null) {
                                listMetadatasValue.put(binding.getNameDMSMetadata(), forbiddenCharProcess.replaceForbiddenCharDMS(accountEntry.getLedger().getName()));
                            } else {
                                listMetadatasValue.put(binding.getNameDMSMetadata(), DEFAULT_DMS_VALUE);
                            }
                            break;
                        case "LEDGER_CODE":
                            if (accountEntry != null && accountEntry.getLedger() != null) {
                                listMetadatasValue.put(binding.getNameDMSMetadata(), forbiddenCharProcess.replaceForbiddenCharDMS(accountEntry.getLedger().getCode()));
                            } else {
                                listMetadatasValue.put(binding.getNameDMSMetadata(), DEFAULT_DMS_VALUE);
                            }
                            break;
                        case "LEDGER_TYPE":
                            if (accountEntry != null && accountEntry.getLedger() != null) {
                                // The ledger type is sent as the translated message whose key ends
                                // with the enum name, not as the raw name.
                                listMetadatasValue.put(binding.getNameDMSMetadata(), forbiddenCharProcess.replaceForbiddenCharDMS(messagesI18n.getMessage("log.message.ledger.ledgerType." + accountEntry.getLedger().getLedgerType().name())));
                            } else {
                                listMetadatasValue.put(binding.getNameDMSMetadata(), DEFAULT_DMS_VALUE);
                            }
                            break;
                        default:
                            // Ids not handled above are custom fields. A buyer additional
                            // information with the same id sets the value, using its text if
                            // non-empty and the placeholder otherwise. A later entry with that id
                            // overwrites an earlier one.
                            if (buyer.getAdditionalInformations() != null) {
                                for (AdditionalInformation entry : buyer.getAdditionalInformations()) {
                                    if (entry.getId().equals(binding.getIdCaptureField())) {
                                        if (entry.getValue() != null && ! entry.getValue().isEmpty()) {
                                            listMetadatasValue.put(binding.getNameDMSMetadata(), forbiddenCharProcess.replaceForbiddenCharDMS(entry.getValue()));
                                        }
                                        else {
                                            listMetadatasValue.put(binding.getNameDMSMetadata(), DEFAULT_DMS_VALUE);
                                        }
                                    }
                                }
                            }
                            // A matching document index is checked next and overwrites any
                            // additional-information value, so an index wins when both carry the
                            // id.
                            for (IndexInfo info : flatDocumentIndexes.getIndexInfosFilter()) {
                                String indexID = info.getId();
                                // Repeated units of one index get a suffix. Unit 1 or lower keeps
                                // the plain id, while unit 3 of index A is matched as A_2.
                                if (info.getIdUnit() > 1) {
                                    indexID = indexID + "_" + (info.getIdUnit() - 1);
                                }
                                if (indexID.equals(binding.getIdCaptureField())) {
                                    if (info.getValue() != null && info.getValue().getText() != null  && ! info.getValue().getText().isEmpty()) {
                                        // Only DATE values are reformatted and only VARCHAR values
                                        // go through the forbidden-character process; other types
                                        // are sent as captured.
                                        if (binding.getType() == DocIndexType.DATE) {
                                            try {
                                                listMetadatasValue.put(binding.getNameDMSMetadata(), toFormat.format(fromFormat.parse(info.getValue().getText())));
                                            } catch (Exception e) {
                                                Logger.debug("Failed to fill DMS metada : " + binding.getNameDMSMetadata(), e);
                                                // Text that does not parse as dd/MM/yyyy is sent as
                                                // an empty string, not the placeholder.
                                                listMetadatasValue.put(binding.getNameDMSMetadata(), "");
                                            }
                                        }else if (binding.getType() == DocIndexType.VARCHAR) {
                                            listMetadatasValue.put(binding.getNameDMSMetadata(), forbiddenCharProcess.replaceForbiddenCharDMS(info.getValue().getText()));
                                        } else {
                                            listMetadatasValue.put(binding.getNameDMSMetadata(), info.getValue().getText());
                                        }
                                    }
                                    else{
                                        listMetadatasValue.put(binding.getNameDMSMetadata(), DEFAULT_DMS_VALUE);
                                    }
                                    // Only the first matching index is used.
                                    break;
                                }
                            }
                            // Nothing matched in either source, so the metadata still gets the
                            // placeholder.
                            if (!listMetadatasValue.containsKey(binding.getNameDMSMetadata())) {
                                listMetadatasValue.put(binding.getNameDMSMetadata(), DEFAULT_DMS_VALUE);
                            }
                    }
                }
            }
        }
        File fileTemp = null;
        // With no stored file, fileTemp stays null and is passed as null to the DMS service.
        DocumentFile documentFile = fsdao.getById(bean.getFileId());
        if (documentFile != null) {
            InputStream inputDocumentFile = documentFile.getContent();
            // The copy is created through OBFileUtil from the bean id and a .pdf suffix.
            fileTemp = OBFileUtil.createFileInTempFolder(bean.getId(), ".pdf");
            FileUtils.copyInputStreamToFile(inputDocumentFile, fileTemp);
        }

        // The config read at the start, null or not, is loaded into the DMS service just before
        // the send.
        dmsService.initDMSConfig(dmsConfig);
        // The temp copy is deleted whether the send returns or throws.
        try {
            return dmsService.sendFileToDMS(fileTemp, bean, listMetadatasValue);
        } finally {
            if (fileTemp != null) {
                fileTemp.delete();
            }
        }
    }


}
