/*
 * Sends a document to its outputs and records the outcome on the document. Callers use sendOutput,
 * which posts a DoOutput message to the injected OutputActor. That actor calls back into apply,
 * which sorts the outputs so DMS runs before folder output, runs each one under one static lock
 * and logs each success. It then sets the bean's success or fail state, clears its lock flag and
 * saves it. canValidate and getOutputMethods read the "tools.output" setting to decide whether a
 * DMS connection must be reachable before validation.
 */
package com.drarotro.easycapture.core.workflow.output.controllers;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.google.inject.Inject;
import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.workflow.output.invoice.InvoiceDMSOutput;
import com.drarotro.easycapture.core.workflow.output.invoice.OutputFolder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.inject.Named;

import play.Logger;

public class OutputController {
    /**
     * Static, so sends from every OutputController instance in the class loader run one at a time,
     * not just those of a single instance.
     */
    private final static Object lock = new Object();

    private final OutputFolder folderOutput;
    private final InvoiceDMSOutput dmsOutput;
    private final DMSConfigDAO dmsConfigDAO;
    private final DocumentBeanDao documentBeanDao;
    private final Configuration conf;
    private final LogService logService;
    private final IDMSService dmsService;
    private final DocumentBeanService documentBeanService;
    private final MessagesI18n messagesI18n;
    private final ActorRef outputActor;
    private final AppService injectAppService;

    @Inject
    private OutputController(@Named("OutputActor") ActorRef pOutputActor,
                             OutputFolder pOutputFolder,
                             Configuration pConfiguration,
                             DMSConfigDAO pDMSConfigDAO,
                             InvoiceDMSOutput pInvoiceDMSOutput,
                             DocumentBeanDao pDocumentBeanDao, AppService pAppService, LogService logService, IDMSService dmsService, DocumentBeanService pDocumentBeanService, MessagesI18n pMessagesI18n) {
        folderOutput = pOutputFolder;
        conf = pConfiguration;
        this.dmsService = dmsService;
        this.logService = logService;

        dmsConfigDAO = pDMSConfigDAO;
        dmsOutput = pInvoiceDMSOutput;
        documentBeanDao = pDocumentBeanDao;
        injectAppService = pAppService;
        outputActor = pOutputActor;
        documentBeanService = pDocumentBeanService;
        messagesI18n = pMessagesI18n;
    }

    /**
     * Any exception from the send, including one thrown by an output, is logged and turned into
     * false. In that case applyPriv skips setting the state, clearing the lock flag and saving.
     */
    public boolean apply(OutputActorMessage.DoOutput msg) {
        try {
            return applyPriv(msg.bean, msg.user, msg.automatically, msg.failState, msg.successState, msg.standardOutputs);
        } catch (Exception e) {
            Logger.error("Error in Output controller", e);
            return false;
        }
    }

    /**
     * Returns at once, because the future from Patterns.ask is not kept. Neither the result nor
     * the 1000 ms ask timeout reaches the caller, and only an exception raised while building or
     * posting the message is logged here.
     */
    public void sendOutput(DocumentBean bean, String user, boolean automatically, DocumentState failState, DocumentState successState, List<StandardOutput> standardOutputs){
        try {
            Patterns.ask(
                    outputActor,
                    new OutputActorMessage.DoOutput(
                            bean,
                            user,
                            automatically,
                            failState,
                            successState,
                            standardOutputs
                    ),
                    1000
            );
        } catch (Exception e) {
            Logger.error("Failed to output", e);
        }
    }


    private boolean applyPriv(DocumentBean bean, String user, boolean automatically, DocumentState failState, DocumentState successState, List<StandardOutput> standardOutputs) throws InterruptedException, ExecutionException, TimeoutException {
        // An empty output list leaves this true, so the bean gets successState.
        boolean sendSuccess = true;
        // Sorts the caller's list in place, outside the lock.
        reorderOutputsByPriority(standardOutputs);
        synchronized (lock) {
            // Every output is tried even after one fails, and output types other than FOLDER and
            // DMS pass through the switch untouched.
            for (StandardOutput output : standardOutputs) {
                switch (output.getOutputType()) {
                    case FOLDER:
                        if (folderOutput.apply(bean)){
                            if (automatically){
                                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.send.automatically.folder"), Log.ACTION.SEND, Log.TOPIC.DOCUMENTS, bean.getId(), user));
                            }else{
                                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.send.manually.folder"), Log.ACTION.SEND, Log.TOPIC.DOCUMENTS, bean.getId(), user));
                            }
                        }else{
                            // One failed output is enough to end with failState.
                            sendSuccess = false;
                        }
                        break;
                    case DMS:
                        if(dmsOutput.apply(bean)){
                            if (automatically){
                                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.send.automatically.dms"), Log.ACTION.SEND, Log.TOPIC.DOCUMENTS, bean.getId(), user));
                            }else{
                                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.send.manually.dms"), Log.ACTION.SEND, Log.TOPIC.DOCUMENTS, bean.getId(), user));
                            }
                        }else{
                            sendSuccess = false;
                        }
                        break;
                }
            }
        }

        if (sendSuccess){
            // In VIDEOCODAGE mode the extra data is removed on every success, before the state
            // changes, and not only when successState is DOCUMENT_FINAL as in OutputActor.
            if (injectAppService.getApplicationMode().equals("VIDEOCODAGE") && bean!=null) {
                documentBeanService.removeUnnecessaryDataAroundBean(bean);
            }
            bean.setState(successState);
        }else{
            bean.setState(failState);
        }

        // The lock flag is cleared and the bean saved on both paths, so the new state is persisted
        // whatever the outcome of the sends.
        bean.setLocked(false);
        documentBeanDao.save(bean);

        return sendSuccess;
    }

    private void reorderOutputsByPriority(List<StandardOutput> standardOutputs) {
        // Puts DMS outputs ahead of the others. Equal types compare as 0 and List.sort is stable,
        // so [FOLDER, DMS, FOLDER] becomes [DMS, FOLDER, FOLDER] with the two folder entries in
        // their old order.
        standardOutputs.sort((o1, o2) -> {
            if (o1.getOutputType() == o2.getOutputType()){
                return 0;
            }
            return o1.getOutputType() == OutputType.DMS ? -1 : 1;
        });
    }

    /**
     * True when "tools.output" has no DMS entry. With DMS listed, it needs a stored DMS config
     * with its validate flag set and a successful connection check, made after that config is
     * loaded into the DMS service.
     */
    public boolean canValidate() {

        List<String> listOutput = getOutputMethods();
        if (listOutput.contains("DMS")){
            DMSConfig dmsConfig = dmsConfigDAO.getDMSConfig();
            if (dmsConfig != null && dmsConfig.isCanValidate()) {
                dmsService.initDMSConfig(dmsConfig);
                if (dmsService.checkConnexion()){
                    return true;
                }
            }
            return false;
        }
        else {
            return true;
        }
    }

    public List<String> getOutputMethods(){
        // Arrays.asList gives a fixed-size list backed by the configured array, so callers can
        // read it but not add or remove entries.
        return Arrays.asList(conf.getStringArray("tools.output"));
    }

}
