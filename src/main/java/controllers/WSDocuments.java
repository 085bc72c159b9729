/*
 * Play controller actions for captured documents: page rotation, OCR regeneration, page images and
 * source files, text by zone and by search, deletion, reinterpretation, split and merge, and
 * queueing uploads for priority processing. Each action reads its input from path arguments or
 * from a JSON or multipart body, rejects missing required fields with a 400 before any service
 * call, then delegates to DocumentService, the DAOs, the DMS service or the Akka runner. A false,
 * null or empty service result becomes a 500, a 400 or a "KO" body, depending on the action.
 * Actions that need the caller read it from the "user" entry of the current HTTP context args, so
 * that entry must be set before they run. The singleton holds only injected collaborators and a
 * constant, so no request state is shared between calls.
 */
package controllers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.thumbnail.ThumbnailService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.observices.DocumentService;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.CheckAction;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.inject.Singleton;

import play.Logger;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

import src.console.AkkaRunner.AppAkkaRunner;

@Singleton
public class WSDocuments extends Controller{
	
	/**
	 * Multipart form field holding the buyer id for sendDocumentInPriority; only its first value
	 * is used.
	 */
	private static final String BUYER_FORM_KEY = "buyer";
	
	/**
	 * Document beans are looked up here, then their file id is used with fsdao for the source file
	 * and with imgdao for a page image, which is keyed by file id and page number.
	 */
	private final DocumentBeanDao dao;
	private final DocumentFileDao fsdao;
	private final DocumentImageDao imgdao;
	private final DMSConfigDAO dmsConfigDAO;
	private final IDMSService dmsService;
	private final LogService logService;
	private final DocumentService documentService;
	private final MessagesI18n messagesI18n;
	private final ThumbnailService thumbnailService;
	private final AppAkkaRunner appAkkaRunner;
	
	
	@Inject
	public WSDocuments(DocumentFileDao fsdao, DocumentBeanDao dao, DocumentImageDao imgdao, DocumentService documentService, LogService logService,
			DMSConfigDAO dmsConfigDAO, IDMSService dmsService,
			MessagesI18n pMessagesI18n, ThumbnailService pThumbnail, AppAkkaRunner appAkkaRunner) {
		this.fsdao = fsdao;
		this.logService = logService;
		this.documentService = documentService;
		this.dao = dao;
		this.imgdao=imgdao;
		this.dmsService=dmsService;
		this.dmsConfigDAO=dmsConfigDAO;
		messagesI18n=pMessagesI18n;
		thumbnailService=pThumbnail;
		this.appAkkaRunner=appAkkaRunner;
	}

    /**
     * Expects JSON with idDocument and rotations, where rotations maps page numbers to rotation
     * values, e.g. {"1":90,"3":180}; the service's boolean decides between 200 and 500.
     */
    @With(BasicAuthenticationAction.class)
	public Result rotateDocumentPage() throws Exception {
		JsonNode json = request().body().asJson();
		if(json == null) {
			return badRequest("Expecting Json data");
		} else {
			if(json.get("idDocument")==null||json.get("idDocument").toString().equals("")) {
				return badRequest("Missing parameter [idDocument]");
			}
			if(json.get("rotations")==null||json.get("rotations").toString().equals("")) {
				return badRequest("Missing parameter [rotations]");
			}
			// Jackson's textValue gives null when idDocument is not a JSON string, and that null
			// is passed on to the service.
			String idDocument = json.get("idDocument").textValue();
			// The object's field names are converted to Integer keys; a non-numeric key or value
			// makes readValue throw, and the exception leaves the action because it declares
			// throws Exception.
			HashMap<Integer, Integer> rotations  = new ObjectMapper().readValue(json.get("rotations").toString(), new TypeReference<HashMap<Integer, Integer>>() {});
			if(documentService.rotatePDFPage(idDocument, rotations)) {
				return ok();
			}else {
				return internalServerError("Impossible to rotate document bean: " +idDocument);
			}
		}
	}

    /**
     * The page number from the route goes to the service unchanged; only the boolean result is
     * reported back.
     */
    @With(BasicAuthenticationAction.class)
	public Result regenerateOCRPage(String idDocument, int page){
		if(documentService.regenerateOCR(idDocument, page)){
			return ok();
		}else{
			return internalServerError("Impossible to regenerate OCR page: " +page+ " of document bean: " + idDocument);
		}
    }	

    /**
     * Resolves a page image in up to three steps: the image stored in imgdao, then the DMS copy
     * when the bean has a DMS output, then previews rebuilt from the source PDF and read again
     * from imgdao. A non-numeric page makes Integer.parseInt throw out of the action.
     */
    @With(CheckAction.class)
	public Result getPngOfDocument(final String id, String page) throws Exception {

		DocumentBean bean=dao.getByIdWithoutRPages(id);
		DocumentFile docFile=null;
		if(bean!=null&& bean.getId()!=null) {
			docFile=imgdao.getById(bean.getFileId(),Integer.parseInt(page));
			
			if((docFile==null||docFile.getContent()==null)&&bean.getDMSOutput()!=null){
				// The DMS configuration is loaded and handed to the service on every such request,
				// before the page is fetched.
				DMSConfig dmsConf = dmsConfigDAO.getDMSConfig();
				dmsService.initDMSConfig(dmsConf);
				docFile = dmsService.getPageImg(bean,page);
			}
		}
		// Runs for any non-null bean, including one whose id is null and so skipped the lookups
		// above, and also after a DMS fetch that found nothing.
		if(bean!=null&&(docFile==null||docFile.getContent()==null)) {
			// No stored image for this page: rebuild the previews from the source PDF
			File pdf=fsdao.getTempFileById(bean.getFileId());
			if(pdf!=null) {
				Logger.info("Try to recreate thumbnails of fileID : " +bean.getFileId());
				// generatePreviews reports whether the temporary PDF may be removed; it is deleted
				// only then and only if it still exists, and the page is read again from imgdao
				// afterwards.
				boolean  needDeleteFile = thumbnailService.generatePreviews(pdf,bean.getNbPage(),bean.getFileId());
				if(needDeleteFile && pdf.exists()) {
					pdf.delete();
				}
			}
			docFile=imgdao.getById(bean.getFileId(),Integer.parseInt(page));
		}
		// A missing image and an exception from getContent both end in the same 500 response; only
		// the logged message differs.
		try {
			if(docFile!=null && docFile.getContent()!=null){
				// The stored filename is put into the header as is, without quoting.
				response().setHeader("Content-disposition","attachment; filename=" + docFile.getFilename() );
				return ok(docFile.getContent()).as("image/png");
				
			}else{
				Logger.error("Can't get the file of the document: " +id+ " in the database");
			}
		} catch (Exception e) {
			Logger.error("Can't get the file of the document: " +id+ " in the database", e);
			return internalServerError("can't serve file of document " + id);
		}
		
		return internalServerError("can't serve file of document " + id);
	}

    /**
     * Requires at least one file part and a buyer field. Parts without a file are skipped, and the
     * 200 is sent once every remaining part has been handed to the Akka runner with the same buyer
     * id.
     */
    @With(BasicAuthenticationAction.class)
	public Result sendDocumentInPriority() {
		Http.MultipartFormData<File> body = request().body().asMultipartFormData();
		if(body.getFiles() != null && body.getFiles().size()!=0) {
			if(body.asFormUrlEncoded() == null || !body.asFormUrlEncoded().containsKey(BUYER_FORM_KEY) || body.asFormUrlEncoded().get(BUYER_FORM_KEY) == null) {
				return badRequest("Missing [buyer] parameter");
			}
			String buyerID = body.asFormUrlEncoded().get(BUYER_FORM_KEY)[0];
			for(Http.MultipartFormData.FilePart<File> filePart : body.getFiles()) {
				if(filePart.getFile() != null ) {
					// Give the uploaded temp file its original name before queueing it
					String fileName = baseFileName(filePart.getFilename());
					if(fileName == null) {
						fileName = filePart.getFile().getName();
					}
					// The renamed file stays in the same directory as the uploaded temp file; when the
					// rename fails, the temp file is queued under its own name.
					File newName = new File(filePart.getFile().getParent(), fileName);
					if(!filePart.getFile().renameTo(newName)) {
						newName = filePart.getFile();
					}
					appAkkaRunner.sendPriorDocuments(newName,buyerID);
				}
			}
			return ok();
		}
		return badRequest("Missing at least one file in request");
	}

	/**
	 * Keeps the text after the last '/' or '\\', whichever comes later. For "C:\\scans/inv 1.pdf",
	 * lastIndexOf('/') is 8 and lastIndexOf('\\') is 2, so substring(9) gives "inv 1.pdf"; with no
	 * separator both are -1 and the whole name is kept. Null, an empty result, "." and ".." return
	 * null, so the caller falls back to the temp file's own name.
	 */
	private static String baseFileName(String name) {
		if(name == null) {
			return null;
		}
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if(base.isEmpty() || base.equals(".") || base.equals("..")) {
			return null;
		}
		return base;
	}
	

    /**
     * Serves the stored source file with its own content type; a missing bean or file, or an
     * IOException while reading content, all fall through to the same 500.
     */
    @With(CheckAction.class)
	public Result getSourceFile(String id) {
		DocumentBean bean=dao.getByIdWithoutRPages(id);
		DocumentFile docFile=null;
		if(bean!=null&& bean.getId()!=null) {
			docFile=fsdao.getById(bean.getFileId());
		}
		if(docFile!=null){
			response().setHeader("Content-disposition","attachment; filename=" + docFile.getFilename() );
			try {

				return ok(docFile.getContent()).as(docFile.getContentType());
			} catch (IOException e) {
				Logger.error("Can't get the content of the database file " +docFile.getId() + " (" + docFile.getFilename() +")" , e);
			}
		}else{
			Logger.error("Can't get the file of the document: " +id+ " in the database");
		}
		
		return internalServerError("can't serve file of document " + id);
	}
	
    /**
     * area must hold four comma-separated numbers passed in order to Rectangle, e.g.
     * "10.5,20,100,40" gives Rectangle(10.5, 20.0, 100.0, 40.0). Fewer values throw
     * ArrayIndexOutOfBoundsException and non-numeric ones throw NumberFormatException; neither is
     * caught here.
     */
    @With(CheckAction.class)
	public Result getTextOfAreaFromDocument(String id, String page, String area) {
		String[] values = area.split(",");
		return ok(documentService.getTextFromZone(id,Integer.parseInt(page),new Rectangle(Double.parseDouble(values[0]),Double.parseDouble(values[1]),Double.parseDouble(values[2]),Double.parseDouble(values[3]))));
	}

    /**
     * Searches one document for the text in the JSON body and returns the service result
     * serialized as JSON.
     */
    @With(CheckAction.class)
    public Result searchTextInDocument() {
	    JsonNode json = request().body().asJson();
		if(json == null) {
			return badRequest("Expecting Json data");
		} else {
			if(json.get("idDocument")==null||json.get("idDocument").toString().isEmpty()) {
				return badRequest("Missing parameter [idDocument]");
			}
			if(json.get("search")==null||json.get("search").toString().isEmpty()) {
				return badRequest("Missing parameter [search]");
			}
			String id = json.get("idDocument").textValue();
			String pText = json.get("search").textValue();
			return ok(Json.toJson(documentService.searchTextOnDocument(id,pText)));
		}
    }
    
    /**
     * pDocumentType must match a DocumentType constant name exactly, or valueOf throws
     * IllegalArgumentException. A missing user or empty search text gives a 400. The matching
     * beans are converted by the service before serialization.
     */
    @With(BasicAuthenticationAction.class)
	public Result searchTextOnAllDocument(String buyer, String pDocumentType, String state, String pText) {
		final User user = (User) Http.Context.current().args.get("user");
    	
    	if(user != null && pText != null && !pText.isEmpty() ) {
	    	List<DocumentBean> beans = documentService.searchTextOnAllDocument(user,buyer,DocumentType.valueOf(pDocumentType),state,pText);
	    	return ok(Json.toJson(documentService.documentsBeanToDocumentInformation(beans)));
    	} else {
    		return badRequest("Invalid parameter");
    	}
	}

    /**
     * Unknown or locked beans get a 200 with "KO". After deletion, the bean is looked up again and
     * "OK" is returned only if it is gone; the delete log is sent before that check, so it is
     * written even when the answer is "KO".
     */
    @With(BasicAuthenticationAction.class)
	public Result deleteInvoice(String id) {
		DocumentBean bean=dao.getByIdWithoutRPages(id);
		if(bean != null && !bean.isLocked() ) {
			documentService.deleteDocumentBeanInBDDandDMS(bean);
			User user = (User) Http.Context.current().args.get("user");
			logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.delete") + " " + bean.getFilename(),
					Log.ACTION.DELETE, Log.TOPIC.DOCUMENTS, bean.getId(),user.getLogin()));
			if(dao.getByIdWithoutRPages(id) == null ) {
				return ok("OK");
			} else {
				return ok("KO");
			}
		} else {
			return ok("KO");
		}
	}

    /**
     * Lists every DocIndexType constant as a JSON array.
     */
    @With(BasicAuthenticationAction.class)
	public Result getDocIndexType() {
		return ok(Json.toJson(DocIndexType.values()));
	}

    /**
     * Lists every LIMIT_POSITION constant as a JSON array.
     */
    @With(BasicAuthenticationAction.class)
	public Result getLimitPosition() {
		return ok(Json.toJson(DocIndexExtractorImpl.LIMIT_POSITION.values()));
	}
	
    /**
     * Starts a background reinterpretation for a buyer and third party; a false result from the
     * service becomes a 500.
     */
    @With(BasicAuthenticationAction.class)
	public Result reinterpretDocument() {
		JsonNode json = request().body().asJson();
		if(json == null) {
			return badRequest("Expecting Json data");
		} else {
			if(json.get("buyer")==null||json.get("buyer").toString().equals("")) {
				return badRequest("Missing parameter [buyer]");
			}
			// thirdPart must be present but may be JSON null, whose textValue is null and reaches
			// the service as null.
			if(json.get("thirdPart") == null) {
				return badRequest("Missing parameter [thirdPart]");
			}
			String pBuyer = json.get("buyer").textValue();
			String pThirdPart = json.get("thirdPart").textValue();
			String pParentTemplateID = null;
			if(json.get("parentTemplateID")!=null) {
				pParentTemplateID = json.get("parentTemplateID").textValue();
			}
			
			// Both optional settings default when absent: no parent template and no
			// reinterpretation of empty third parts.
			boolean reinterpretEmptyThirdPart = false;
			if(json.get("reinterpretEmptyThirdPart")!=null) {
				reinterpretEmptyThirdPart = json.get("reinterpretEmptyThirdPart").asBoolean();
			}
			
			boolean reinterpretLaunched = documentService.reinterpretDocumentsInBackground(pBuyer,pThirdPart,pParentTemplateID,reinterpretEmptyThirdPart);
			if(reinterpretLaunched) {
				return ok("Reinterpretation launched");
			}else {
				return internalServerError("Can't get document to reinterpret based on BuyerId: "+ pBuyer + " and ThirdPartId: " + pThirdPart);
			}
		}
	}
	
    /**
     * Both flags default to false when absent. A non-null state is returned as {"DocumentState":
     * name}, while a null state gives a 400.
     */
    @With(BasicAuthenticationAction.class)
	public Result reinterpretOneDocument() throws OBException {
    	boolean doOnlyDocumentAlreadyOnReinterpretation = false;
    	boolean forceInterpretation = false;
		JsonNode json = request().body().asJson();
		if(json == null) {
			return badRequest("Expecting Json data");
		} else {
			if(json.get("idDocument")==null||json.get("idDocument").toString().equals("")) {
				return badRequest("Missing parameter [idDocument]");
			}
			if(json.get("userID")==null||json.get("userID").toString().equals("")) {
				return badRequest("Missing parameter [userID]");
			}
			
			String pId = json.get("idDocument").textValue();
			String clientID = json.get("userID").textValue();
			final User user = (User) Http.Context.current().args.get("user");
			if(json.get("doOnlyDocumentAlreadyOnReinterpretation")!=null) {
				doOnlyDocumentAlreadyOnReinterpretation = json.get("doOnlyDocumentAlreadyOnReinterpretation").asBoolean();
			}
			if(json.get("forceInterpretation")!=null) {
				forceInterpretation = json.get("forceInterpretation").asBoolean();
			}
			HashMap<String, String> response = new HashMap<>();
			DocumentState documentState =documentService.reinterpretOneDocument(user,pId,clientID,doOnlyDocumentAlreadyOnReinterpretation,forceInterpretation);
			if(documentState != null) {
				response.put("DocumentState", documentState.name());
				return ok(Json.toJson(response));
			}else {
				return badRequest("can't reinterpret with id: "+ pId);
			}
		}
	}
	
    /**
     * Because reinterpretMergedDocument is checked first, a body missing all three fields reports
     * that parameter. pageCouple is an array of string arrays such as [["1","2"],["3","5"]] and is
     * passed to the service unchanged.
     */
    @With(BasicAuthenticationAction.class)
	public Result split() {
		if(request().body().asJson() == null) {
			return badRequest("Expecting Json data");
		}
		String pIdBean =  Json.fromJson(request().body().asJson().get("idBean"),String.class);
		String[][] pPageCouple =  Json.fromJson(request().body().asJson().get("pageCouple"),String[][].class);
		Boolean reinterpretMergedDocument = Json.fromJson(request().body().asJson().get("reinterpretMergedDocument"),Boolean.class);
		
		if(reinterpretMergedDocument==null) {
			return badRequest("Missing parameter [reinterpretMergedDocument]");
		}
		
		if(pIdBean==null||pIdBean.isEmpty()){
			return badRequest("Missing parameter [idBean]");
		}else if(pPageCouple==null||pPageCouple.length==0) {
			return badRequest("Missing parameter [pageCouple]");
		}
		try {
			// Only a non-empty list of new document ids counts as success; it is logged against
			// the source bean id and returned as a JSON array.
			List<String> newDocuments = documentService.splitPDF(pIdBean,pPageCouple,reinterpretMergedDocument);
			if(newDocuments!=null && !newDocuments.isEmpty() ){
				final User user = (User) Http.Context.current().args.get("user");
				logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.split"), Log.ACTION.SPLIT, Log.TOPIC.DOCUMENTS, pIdBean,user.getLogin()));
				return ok(Json.toJson(newDocuments));
			}else{
				return internalServerError("Can't Split PDF");
			}
		}catch(Exception e) {
			Logger.error("Something went wrong when splitting pdf",e);
			return internalServerError("Something went wrong when splitting pdf");
		}
	}

    /**
     * Merging needs at least two ids; a missing array or a single id gives the idBeans 400. The
     * ids keep their request order, and the merged document's reference is returned as plain text.
     */
    @With(BasicAuthenticationAction.class)
	public Result merge() {
    	JsonNode parameterBody = request().body().asJson();
		
		if(parameterBody == null) {
			return badRequest("Expecting Json data");
		}
		String[] idBeans = Json.fromJson(parameterBody.get("idBeans"),String[].class);
		if(idBeans!=null && idBeans.length > 1){
			Boolean reinterpretMergedDocument = Json.fromJson(parameterBody.get("reinterpretMergedDocument"),Boolean.class);
			
			if(reinterpretMergedDocument==null) {
				return badRequest("Missing parameter [reinterpretMergedDocument]");
			}
			
			try {
				final User user = (User) Http.Context.current().args.get("user");
				String resultingDocument = documentService.mergePDF(Arrays.asList(idBeans),reinterpretMergedDocument);
				if(resultingDocument != null && !resultingDocument.isEmpty()) {
					// The merge is logged only on success; the ids are joined with ';' into one
					// reference.
					logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.merge"),
								Log.ACTION.MERGE, Log.TOPIC.DOCUMENTS,String.join(";",idBeans),user.getLogin()));
					return ok(resultingDocument);
				}else {
					return internalServerError("Can't merge PDF");
				}
			}catch(Exception e) {
				Logger.error("Something went wrong when merging pdf",e);
				return internalServerError("Something went wrong when merging pdf");
			}
		} else {
			return badRequest("Missing parameter [idBeans]");
		}
	}
    
	
}
