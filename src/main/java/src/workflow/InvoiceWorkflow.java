/*
 * Runs the invoice capture workflow on one DocumentBean: apply hands off to applyPriv, which
 * counts new documents against the licence, reloads buyer and third party on reinterpretation,
 * picks a template, and reruns index extraction when that is forced or needed. It then checks for
 * duplicates, saves the bean and may pass it to the output controller. lookingForIndex stores a
 * FlatDocumentIndexes on the bean, which checkDuplicate and sendAutomatically then read, so
 * extraction must come before both. The save also comes before the automatic send, so the stored
 * bean reflects the workflow result whether or not output happens.
 */
package src.workflow;

import com.google.inject.Inject;
import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.SimpleDocIndexExtractor;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAOUtil;
import com.drarotro.easycapture.core.dao.licence.mongoImpl.LicencesInfoDAOmongoImpl;
import com.drarotro.easycapture.core.facade.bean.GeneralWorkflowFacade;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.CustomType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputActorMessage;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputController;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import play.Logger;
import play.libs.Json;

import src.workflow.finder.IndexesFinder;
import src.workflow.finder.ScriptedIndexesFinder;

public class InvoiceWorkflow implements BeanWorkflow{

	@Inject private DocumentBeanDao docBeanDao;
	@Inject private DocumentDetectionDao documentDetectionDao;
	@Inject private AssociatedTemplateService associatedTemplateService;
	@Inject private GeneralWorkflowFacade facade;
	@Inject private AppInformationDAO appInformationDao;
	@Inject private AppService injectAppService;
	@Inject private TemplateLoader templateloader;
	@Inject private LogService logService;
	@Inject private OutputController outputController;
	@Inject private MessagesI18n messagesI18n;
	@Inject private BuyerService buyerService;
	@Inject private ThirdPartService thirdPartService;
	/**
	 * Finds plain indexes, restriction-based indexes, default values and article lines from the
	 * RDocument; scriptedIndexesFinder then derives scripted indexes from that combined result.
	 */
	@Inject private IndexesFinder indexFinder;
	@Inject private ScriptedIndexesFinder scriptedIndexesFinder;
	@Inject private DocumentBeanService documentBeanService;

	@Override
	public void apply(DocumentBean doc, boolean needCheckDuplicate, boolean forceIndexInterpretation) {
		applyPriv(doc, needCheckDuplicate, forceIndexInterpretation);
	}

	/**
	 * Opens a licence DAO on the application Mongo database on each call; an unknown host is
	 * logged and gives false, and applyPriv ignores the result either way.
	 */
	private boolean increaseDocumentCounter(){
		try {
			LicencesInfoDAO lidao = new LicencesInfoDAOmongoImpl(MongoUtil.getAppMongoDatabase());
			return LicencesInfoDAOUtil.increaseNbDoc(lidao);
		} catch (UnknownHostException e) {
			Logger.error("Can not increase document counter", e);
			return false;
		}
	}

	private void applyPriv(DocumentBean bean, boolean needCheckDuplicate, boolean forceIndexInterpretation){
		// A reinterpreted document skips the licence counter, keeps its original creation date and
		// sends no end-of-interpretation log.
		boolean reinterpretation = (bean.getState() == DocumentState.REINTERPRETATION);
		if (!reinterpretation) {
			increaseDocumentCounter();
		}
		Logger.info("Start invoice workflow");

		RDocument rdoc = bean.getRdocument();
		// The detection DAO is set on the RDocument before any index finder reads it.
		rdoc.setDocumentDetectionDao(documentDetectionDao);

		// Buyer and third party are reloaded by id so that template selection uses their current
		// stored data rather than the copies held in the bean.
		if (reinterpretation) {
			if (bean.getBuyer() != null) {
				bean.setBuyer(buyerService.getBuyerByID(bean.getBuyer().getId()));
			}
			if (bean.getThirdPart() != null) {
				bean.setThirdPart(thirdPartService.getThirdPartById(bean.getThirdPart().getId()));
			}
		}

		Template template = getTemplate(bean);

		// A duplicate check always follows a fresh extraction, so it compares the new indexes;
		// without extraction it runs only on request.
		if (forceIndexInterpretation || needIndexReinterpretation(bean, template)){
			Logger.info("Find indexes related to invoice");
			lookingForIndex(bean, rdoc, template);
			checkDuplicate(bean, template);
		} else if (needCheckDuplicate){
			checkDuplicate(bean, template);
		}
		bean.setState(DocumentState.WORKFLOW_DONE);
		bean.setLocked(false);
		bean.setSaved(false);
		if (!reinterpretation) {
			bean.setCreation(new Date());
		}
		// Saved before sendAutomatically, so the stored bean carries WORKFLOW_DONE and its indexes
		// even when no output is triggered.
		docBeanDao.save(bean);
		sendAutomatically(bean, template);
		if (!reinterpretation) {
			logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.end.interpret"),
				Log.ACTION.INTERPRET, Log.TOPIC.DOCUMENTS, bean.getId(), "CAPTURE_SYSTEM"));
		}
	}

	/**
	 * A saved bean always needs reinterpretation; an unsaved one only when the template hash
	 * differs from the stored hash, which is updated as a side effect, so a second call with the
	 * same template returns false. Example: stored hash 42, template now hashes to 57, so the bean
	 * gets 57 and the method returns true. Null bean or template gives false.
	 */
	private boolean needIndexReinterpretation(DocumentBean bean, Template template){
		if(bean == null || template == null){
			return false;
		}

		//Default case
		if(!bean.isSaved()){
			int newTemlpateHash = template.calculHash();
			//different template reinterpret document
			if(newTemlpateHash != bean.getHashTemplate()){
				bean.setHashTemplate(newTemlpateHash);
				return true;
			}
		}else{
			return true;
		}
		return false;
	}

	private void lookingForIndex(DocumentBean bean, RDocument rdoc, Template template){
		long start = System.currentTimeMillis();
		// The list returned here is extended in place by addAll, so it must be mutable.
		List<IndexInfo> indexes = indexFinder.getIndexesWithoutRules(rdoc, template);
		indexes.addAll(indexFinder.getOtherIndexeFromRestriction(rdoc, template));
		indexes = indexFinder.addDefaultValues(indexes, template);
		long middle = System.currentTimeMillis();
		Logger.debug("Time to find indexes: " + (middle - start) + " ms");
		List<ArticleLineInfo> articleLines =  indexFinder.getArticleLines(rdoc, template);
		long end = System.currentTimeMillis();
		Logger.debug("Time to find article lines : " + (end - middle) + " ms");
		FlatDocumentIndexes flatDocuments = buildFlatDocumentDetection(indexes, articleLines, template);
		start = System.currentTimeMillis();
		flatDocuments =  scriptedIndexesFinder.calculateScriptedIndexes(flatDocuments, template);
		end = System.currentTimeMillis();
		Logger.debug("Time to find scripted indexes: " + (end - start) + " ms");
		bean.setFlatDocumentIndexes(flatDocuments);
	}

	/**
	 * Found indexes go in first, then every activated DocIndexExtractorImpl whose id has no index
	 * yet adds the index info it builds, then the article lines. Example: found ids "total" and
	 * extractors "total" and "date" give one extra entry, for "date". A null template or null
	 * extractor list skips the middle step.
	 */
	private FlatDocumentIndexes buildFlatDocumentDetection(List<IndexInfo> indexes, List<ArticleLineInfo> articlesLines, Template template){
		FlatDocumentIndexes flatDetection = new FlatDocumentIndexes();
		flatDetection.addAllInfos(indexes);
		if (template != null && template.getExtractors() != null) {
			ListOperationUtils
				.filterAndCastList(template.getExtractors().stream(), DocIndexExtractorImpl.class)
                .filter(DocIndexExtractor::IsActivated)
				.forEach(x -> {
					if(flatDetection.getIndexInfosFilter().stream().noneMatch(
						y -> y.getId().equals(x.getId())))flatDetection.addInfos(x.buildIndexInfo());
				});
		}
		if(articlesLines != null){
			flatDetection.addAllInfos(articlesLines);
		}
		return flatDetection;
	}

	//Get template related to buyer
	private Template getTemplate(DocumentBean bean){
		Buyer buyer = bean.getBuyer();
		ThirdPart thirdPart = bean.getThirdPart();
		if (buyer != null) {
			Template template = associatedTemplateService.loadIndexesByBuyer(buyer, bean.getTemplateID());
			if (template != null) {
				if (template.getCustomType() != null && template.getCustomType().equals(CustomType.BUYER)) {
					return template;
				}
				if(thirdPart != null){
					Template templateThirdPart = associatedTemplateService.loadIndexesByThirdPart(thirdPart, bean.getTemplateID());
					if(templateThirdPart != null){
						return templateThirdPart;
					}
				}
				return template;
			}
		}
		return templateloader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType());
	}

	/**
	 * Sends only when the template has auto-send on, the bean is neither duplicated nor locked,
	 * and the document service reports all required indexes complete. The return value is true
	 * whenever these hold, even if no output is sent, and applyPriv ignores it.
	 */
	private boolean sendAutomatically(DocumentBean bean, Template template){
		if (bean == null || template == null) {
			return false;
		}
		boolean autoExport = template.getAutoSend() && !bean.isDuplicated() && !bean.isLocked();
		if (autoExport && documentBeanService.checkIsComplete(bean, template)) {
			logService.sendAddLog(new Log(Json.toJson(bean.getFlatDocumentIndexes()).toString(),
				Log.ACTION.INTERPRET, Log.TOPIC.DOCUMENTS, bean.getId(), "CAPTURE_SYSTEM"));
			DocumentState successState = DocumentState.VIDEOCODAGE_DONE;
			// ENTRY_DONE is recorded before any output, since the document counts as fully entered
			// once it is complete.
			bean.getDocStatesManager().addDocState("CAPTURE_SYSTEM", "CAPTURE_SYSTEM", DocumentState.ENTRY_DONE);
			List<StandardOutput> send = appInformationDao.getAppInformation()
				.getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_VIDEOCODAGE);
			// Output is skipped only when accounting is enabled and no AFTER_VIDEOCODAGE output is
			// configured; with accounting disabled it runs even with an empty output list.
			if (!(send.isEmpty() && template.getAccountingEnable())) {
				Logger.debug("Send invoice " + bean.getFilename() + " and clean previews.");
				// The document ends in DOCUMENT_FINAL when the application runs in VIDEOCODAGE
				// mode or accounting is off; otherwise it ends in VIDEOCODAGE_DONE, which leaves
				// it open for a later accounting step.
				if (injectAppService.getApplicationMode().equals("VIDEOCODAGE")
					|| !template.getAccountingEnable()) {
					successState = DocumentState.DOCUMENT_FINAL;
				}
				outputController.apply(new OutputActorMessage.DoOutput(bean, "CAPTURE_SYSTEM",
					true, DocumentState.WORKFLOW_DONE, successState, send));
			}
			return true;
		}
		return false;
	}

	/**
	 * Only simple extractors that are both captured and marked for duplicate control are compared,
	 * and the facade matches stored documents on them together with third party and buyer. Any
	 * exception is logged and swallowed; the duplicated flag has already been reset to false, and
	 * the duplicate id list keeps its earlier value.
	 */
	private void checkDuplicate(DocumentBean bean, Template template){
		long start = System.currentTimeMillis();
		try{
			ThirdPart thirdPart = bean.getThirdPart();
			Buyer buyer = bean.getBuyer();
			FlatDocumentIndexes data = bean.getFlatDocumentIndexes();
			//Default case
			bean.setDuplicated(false);
			List<String> duplicatedId = new ArrayList<>();
			// With no template, no comparison runs and the bean ends with an empty duplicate id
			// list and duplicated false.
			if(template != null){
				//Get All unique ID
                List<DocIndexExtractor> indexToControl = template.getAllSimpleDocIndexExtractor().stream()
                    .filter(
                        (SimpleDocIndexExtractor simpleExtractor)
                            ->
                            template.isControlDuplicateIndex(simpleExtractor.getId())
                                &&
                                simpleExtractor.IsCaptured()
                    ).collect(Collectors.toList());
                Iterable<DocumentBean> documents = facade.getSimilarDocument(
                    template,
                    data,
                    indexToControl,
                    thirdPart,
                    buyer
                );
                // An empty result clears the duplicate ids of an earlier run.
                if(documents == null || !documents.iterator().hasNext()){
                    bean.setDuplicatedId(duplicatedId);
                    return;
                }
                for(DocumentBean docbean : documents){
                    // The bean may already be stored and match itself, so its own id is skipped;
                    // any other match marks it duplicated and is recorded.
                    if(!docbean.getId().equals(bean.getId())){
                        bean.setDuplicated(true);
                        duplicatedId.add(docbean.getId());
                    }
                }
            }
			bean.setDuplicatedId(duplicatedId);
		}catch(Exception e){
			Logger.error("Can not process check duplication", e);
		}finally{
			long end = System.currentTimeMillis();
			Logger.debug("Time duration checkDuplicate: "+(end - start)+" ms");
		}
	}
}
