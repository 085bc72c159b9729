package src.console.AkkaRunner;

import akka.actor.ActorRef;

import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.actors.messages.ParamsDocumentMessage;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.exceptions.OBFileException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.process.ProcessingFileInError;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.observices.FileService;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import play.Logger;

/**
 * Entry point that turns files and bean ids into messages for the two manager actors.
 */
public class AppAkkaRunner {

	private final ActorRef actor;
	
	private final ActorRef actorReinterpret;

	private final FileService fileService;

	private final BuyerService buyerService;

	private final DocumentBeanDao documentBeanDao;

	private final LogService logService;

	private final MessagesI18n messagesI18n;

	/**
	 * Application constructor
	 * @param fileService Input way service
	 * @param documentBeanDao the Document bean dao
	 * @param buyerService the buyer service
	 * @param pActorsManager Instance of the main actor receiving all the files to process
	 * @param pActorsManagerReinterpret Instance of the reinterpretation main actor receiving all the files to process
	 */
	@Inject
	public AppAkkaRunner(final FileService fileService, final DocumentBeanDao documentBeanDao,
			final BuyerService buyerService, @Named("actorsManager") final ActorRef pActorsManager,
			@Named("actorsManagerReinterpret") final ActorRef pActorsManagerReinterpret,
			final LogService logService, final MessagesI18n messagesI18n) {

		this.documentBeanDao = documentBeanDao;
		this.fileService = fileService;
		this.buyerService = buyerService;
		this.logService = logService;
		this.messagesI18n = messagesI18n;

		Logger.debug("-- Init actor runner --");
		//get the main actors
		this.actor = pActorsManager;
		this.actorReinterpret = pActorsManagerReinterpret;
	}

	/**
	 * Process a list of files.
	 * @param scannedFiles The list of files to process
	 * @param deleteScannedFileAfterPorcess true if the files must be deleted after process
	 * @param moveFileBeforeProcess true if the files must be moved before process.
	 */
	public void proccessFiles(final Collection<File> scannedFiles, final boolean deleteScannedFileAfterPorcess,
			final boolean moveFileBeforeProcess, final boolean prior, final ProcessingFileInError processingFileInError) {
		//for each file in the folder scanned
		for (File file : scannedFiles) {
			//verify if it's a valid file
			//get the input way identifiant to find the buyers
			String parentPath = file.getParent();
			// Without a move, the file sits in a sub-folder of the input folder, so the buyers are
			// looked up one level higher.
			if (!moveFileBeforeProcess && file.getParentFile() != null) {
				//when the file stay in the processed folder we have to get his parent
				//because we process files in sub-folder
				parentPath = file.getParentFile().getParent();
			}
			final List<Buyer> buyers = this.buyerService.getBuyerByPath(parentPath);
			// Files with no buyer list are skipped silently; an empty list still passes here,
			// unlike in sendDocuments.
			if (file.isFile() && buyers != null) {
				try {
					File newFile = file;
					//if we must move the file in the in-progress folder before the processing
					if (moveFileBeforeProcess) {
						newFile = this.fileService.moveFileToInProgressFolder(file);
					}
					//the file can have the state ProcessingFileInError
					removeFileFromError(processingFileInError, file);
					//verify if the file is not in processing
					if (SharedVariables.getInstance().tryToRegisterProcessingFile(newFile.getAbsolutePath())) {
						final DocumentBean bean = new DocumentBean();
						bean.setDocumentNumber(this.documentBeanDao.getNextSequence());
						// Configure the actor to process the invoice.
						final ParamsDocumentMessage params = new ParamsDocumentMessage(newFile, bean, deleteScannedFileAfterPorcess, buyers, prior);
						// actor will process the file.
						this.actor.tell(params, null);
					}
				} catch (OBFileException e) {
					ProcessingFileInError fileInError = processingFileInError;
					// When a record already exists, its fail count is incremented and it is
					// registered again; otherwise a new record is created for this path.
					if (fileInError != null) {
						processingFileInError.addFail();
					} else {
						fileInError = new ProcessingFileInError(file.getAbsolutePath());
					}
					SharedVariables.getInstance().registerProcessingFileInErrors(fileInError);
				}
			}
		}
	}

	private void removeFileFromError(final ProcessingFileInError processingFileInError, final File file) {
		ProcessingFileInError fileInError = processingFileInError;
		if (fileInError == null) {
			fileInError = SharedVariables.getInstance().getProcessingFileInErrorByPath(file.getAbsolutePath());
		}
		if (fileInError != null) {
			SharedVariables.getInstance().unRegisterProcessingFileInErrors(fileInError);
		}
	}
	
	/**
	 * Process a file as prior.
	 * @param priorFile The file to process
	 */
	public void sendPriorDocuments(final File priorFile, final String buyerID) {
		//verify if it's a valid file
		final Buyer buyer = this.buyerService.getBuyerByID(buyerID);
		if (priorFile.isFile() && buyer != null) {
			//verify if the file is not in processing
			if (SharedVariables.getInstance().tryToRegisterProcessingFile(priorFile.getAbsolutePath())) {
				//Create a new document bean for this document
				final DocumentBean bean = new DocumentBean();
				bean.setDocumentNumber(this.documentBeanDao.getNextSequence());

				// Configure the actor to process the invoice.
				final ParamsDocumentMessage params = new ParamsDocumentMessage(priorFile, bean, true, Collections.singletonList(buyer), true);

				// actor will process the file.
				this.actor.tell(params, null);
			} else { //TODO: Que faire une fois traite?
				Logger.info("File already processing");
			}
		}
	}

	/**
	 * Sends a DMS document to the actor system for processing.
	 * @param pFile the file to send
	 * @param pDMSFolderInputWay the dms folder input way
	 * @param dmsDocument the dms document
	 */
	public void sendDocuments(final File pFile, final DMSFolderInputWay pDMSFolderInputWay, final DMSDocument dmsDocument) {
		final List<Buyer> buyers = this.buyerService.getBuyerByPath(pDMSFolderInputWay.getPath());
		//verify if it's a valid file
		if (buyers != null && !buyers.isEmpty()) {
			//verify if the file is not in processing
			if (SharedVariables.getInstance().tryToRegisterProcessingFile(pFile.getAbsolutePath())) {
				//Create a new document bean for this document
				final DocumentBean bean = new DocumentBean();
				bean.setDocumentNumber(this.documentBeanDao.getNextSequence());
				//set the document output information
				bean.setOutput(new DocumentOutputDMS("DMS", DocumentOutput.STATE.SENT, dmsDocument.getIDDMS()));
				//save the bean
				this.documentBeanDao.save(bean);
				//Add the log "Add document from the DMS"
				StringBuilder strBuyers = new StringBuilder();
				for (Buyer b : buyers) {
					// Joins the buyer names with "; ", for example "A; B".
					if (strBuyers.length() > 0) {
						strBuyers.append("; ");
					}
					strBuyers.append(b.getName());
				}
				this.logService.sendAddLog(new Log("(" + strBuyers.toString() + ") "
						+ this.messagesI18n.getMessage("log.message.document.absorption.dms")
						+ " " + dmsDocument.getName() + " [" + dmsDocument.getIDDMS() + "]",
						Log.ACTION.ABSORPTION, Log.TOPIC.DOCUMENTS, bean.getId(), "CAPTURE_SYSTEM"));

				// Configure the actor to process the invoice.
				final ParamsDocumentMessage params = new ParamsDocumentMessage(pFile, bean, true, buyers, false);
				
				// actor will process the file.
				this.actor.tell(params, null);
			} else { //TODO: Que faire une fois traite?
				Logger.info("File already processing");
			}
		}
	}

	/**
	 * Send beans to the actor system for reinterpretation.
	 *
	 * @param pBeans beans the documents beans to reinterpret
	 */
	public void reInterpretDocumentBeans(final Iterable<String> pBeans) {

		Logger.info("Start Reinterpret documents");

		for (final String beanId : pBeans) {

			AppAkkaActorReinterpret.ReinterpretDocumentMessage message = new AppAkkaActorReinterpret.ReinterpretDocumentMessage(beanId);

			// Sent without any end-of-list message, so this method alone does not trigger shutdown
			// of the reinterpret manager.
			this.actorReinterpret.tell(message, null);

		}

		Logger.info("End Reinterpret documents");
	}

}
