/*
 * Worker actor that runs the capture workflow on one scanned file for each ParamsDocumentMessage
 * the manager actor sends it. For each such message it first tells the sender StartProcessing,
 * then checks the file extension and the licence document counter, and then runs the workflow. On
 * an OCR failure it may send the message back for another try. Its finally block unregisters the
 * file path from the shared registry and tells the sender EndProcessing. When the OCR service is
 * ABBYY it arms a receive timeout, so a later idle period resets the workflow.
 */
package src.console.AkkaRunner;

import akka.actor.ReceiveTimeout;
import akka.actor.UntypedAbstractActor;

import com.google.inject.Inject;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.actors.messages.ParamsDocumentMessage;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAOUtil;
import com.drarotro.easycapture.core.model.exceptions.OBCryptedFileException;
import com.drarotro.easycapture.observices.FileService;

import java.util.concurrent.TimeUnit;

import play.Logger;

import scala.concurrent.duration.Duration;

import src.console.AppWorkflow;

public class AppAkkaActor extends UntypedAbstractActor {

    private final LicencesInfoDAO licencesInfoDAO;
    private final FileService fileService;
    private final AppWorkflow app;
    private final Configuration conf;
    /**
     * Reply instances are shared across all messages; the manager only tests their type.
     */
    private final AppAkkaActorManager.StartProcessing startProcessing = new AppAkkaActorManager.StartProcessing();
    private final AppAkkaActorManager.EndProcessing endProcessing = new AppAkkaActorManager.EndProcessing();
    /**
     * Upper limit in milliseconds on how long a failed OCR run may have taken and still be
     * retried; it defaults to 180000 when the key is absent.
     */
    private final long acceptableTimeToRetry;

    /**
     * Actor Constructor
     *
     * @param pConf the configuration for the ocr service
     * @param pApp the main workflow
     * @param pLicencesInfoDAO the instance for this actor
     */
    @Inject
    public AppAkkaActor(final Configuration pConf, final AppWorkflow pApp, final LicencesInfoDAO pLicencesInfoDAO, final FileService fileService) {
        Logger.debug("-- Creation final actor --");

        this.conf = pConf;
        this.app = pApp;
        this.licencesInfoDAO = pLicencesInfoDAO;
        this.fileService = fileService;
        this.acceptableTimeToRetry = conf.getInt("app.actor.duration.acceptableTime.toRetry", 180000);
    }

    /**
     * Validate if we can increase the number of document or not.
     *
     * @return false if the document counter is 0, else true.
     */
    private boolean checkDocumentCounter() {
        // Returns true when the licence DAO allows one more document to be counted.
        return LicencesInfoDAOUtil.canIncreaseNbDoc(this.licencesInfoDAO);
    }

    @Override
    public void onReceive(final Object message) throws Exception {

        if (message instanceof String) {
            Logger.info("Received String message: {}", message);
        } else if (message instanceof ParamsDocumentMessage) {

            long timeToProcessStart = 0;

            ParamsDocumentMessage msg = (ParamsDocumentMessage) message;
            Logger.info("Received Params message: {}. It will start.", msg.getScannedFile().getName());

            // A DMS document is one whose bean carries a DMS document id; this actor never moves
            // such a file to the error folder in any failure path.
            boolean isDMSFile = msg.getBean() != null && msg.getBean().getDMSOutput() != null && msg.getBean().getDMSOutput().getIdDMSDocument() != null;
            try {

                // StartProcessing lets the manager check whether the whole run is complete; the
                // finally block always follows it with one EndProcessing for this message.
                sender().tell(startProcessing, self());

                if (fileService.correctExtension(msg.getScannedFile())) {
                    // When the counter refuses, the file is only logged and left in place, while
                    // the finally block still unregisters it and reports EndProcessing.
                    if (checkDocumentCounter()) {
                        Logger.info("Document limit OK");
                        timeToProcessStart = System.currentTimeMillis();
                        this.app.apply(msg.getScannedFile(), msg.getBuyers(), msg.getBean());

                        // The timeout is armed only for ABBYY, with its interval read in seconds;
                        // the ReceiveTimeout branch resets the workflow and disarms it again.
                        if (this.conf.getString("tools.ocr.service").equalsIgnoreCase("ABBYY")) {
                            //Set the inactivity timeout manually
                            // when not set, by default, the FiniteDuration is Undefined, which is infinite.
                            getContext().setReceiveTimeout(Duration.create(conf.getInt("tools.ocr.abbyy.timeout.interval"), TimeUnit.SECONDS));
                        }

                        long end = System.currentTimeMillis();
                        Logger.debug("# Job done in : " + (end - timeToProcessStart) + " ms");

                        // Deletion happens only after a workflow run that did not throw and only
                        // when the message asks for it; a file that no longer exists is skipped.
                        if (msg.isDeleteScannedFileAfterProcess() && msg.getScannedFile() != null && msg.getScannedFile().exists()) {
                            msg.getScannedFile().delete();
                            Logger.debug("file deleted");
                        }
                    } else {
                        Logger.info("Document limit reach");
                    }
                } else {
                    Logger.error("can't process this extension: " + msg.getScannedFile().getAbsolutePath());
                    if (!isDMSFile) {
                        fileService.moveFileToErrorFolder(msg.getScannedFile());
                    }
                }
            } catch (OBCryptedFileException ex) {
                Logger.error(" Get a crypted file exception during process", ex);
                // Resetting keeps state from the failed run out of the next message.
                this.app.reset();
                if (!isDMSFile) {
                    fileService.moveFileToErrorFolder(msg.getScannedFile());
                }
            } catch (OcrException ex) {
                // Elapsed time decides whether a retry is allowed. With the default limit, a
                // failure after 90000 ms is resent, but one after 200000 ms goes to the error
                // folder. If the failure came before the start time was recorded, the start is
                // still 0, so the elapsed value is the whole epoch time and there is no retry.
                long timeToProcess = System.currentTimeMillis() - timeToProcessStart;
                Logger.error(" Get an OCRException during process", ex);
                this.app.reset();
                if (!isDMSFile) {
                    // Only try counts below 3 allow a resend, so a message starting at 0 gets at
                    // most three retries before its file is moved to the error folder.
                    if ((msg.getNbTry() < 3) && (timeToProcess <= acceptableTimeToRetry)) {
                        msg.setNbTry(msg.getNbTry() + 1);
                        // The manager counts the resent message as a new ParamsDocumentMessage.
                        // This attempt's EndProcessing still comes from the finally block, so its
                        // started and finished counts stay in step.
                        Logger.error("Retry to process this file " + msg.getScannedFile().getAbsolutePath(), ex);
                        // we tell the sender to retry.
                        sender().tell(msg, self());
                    } else {
                        Logger.error("can't process " + msg.getScannedFile().getAbsolutePath(), ex);
                        fileService.moveFileToErrorFolder(msg.getScannedFile());
                    }
                }

            } catch (Exception ex) {
                // Any other failure is only logged: the workflow is not reset and the file is
                // neither retried nor moved.
                Logger.error("can't process " + msg.getScannedFile().getAbsolutePath(), ex);
            } finally {
                // unregister file path from processing.
                SharedVariables.getInstance().unRegisterProcessingFile(msg.getScannedFile().getAbsolutePath());
                // This runs on every outcome, including a resend, so the path is released before
                // any retry arrives.
                Logger.info("Unregister processing file. Still processing : " + SharedVariables.getInstance().getNbProcessingFile());
                // we tell the sender that we finish
                sender().tell(this.endProcessing, self());
            }

        } else if (message instanceof ReceiveTimeout) {

            // This only arrives after an ABBYY run has armed the timeout and no message came
            // within the interval.
            if (this.app != null) {
                Logger.info(" Received Timeout app ");
                // Reset the workflow.
                this.app.reset();
            }

            // turn off again the inactivity timeout
            getContext().setReceiveTimeout(Duration.Undefined());
        } else {
            Logger.info("unhandled message: {}", message);
            unhandled(message);
        }

        // Garbagecollector
        System.gc();
        // Garbage collection and finalization are requested after every message of any type,
        // including String and unhandled ones.
        System.runFinalization();

    }

}
