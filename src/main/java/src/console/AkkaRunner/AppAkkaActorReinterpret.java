/*
 * Worker actor that reinterprets one stored document for each ReinterpretDocumentMessage. It loads
 * the bean by id. If the bean is in REINTERPRETATION state and its editing user is
 * SYSTEM_CAPTURE_SERVER, it calls addRPageDAOToRDocument on it and then runs the interpretation
 * workflow. A null id, a missing bean or any other state or user is skipped without a log entry.
 */
package src.console.AkkaRunner;

import akka.actor.UntypedAbstractActor;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;

import play.Logger;

import src.console.InterpretWorkflow;

public class AppAkkaActorReinterpret extends UntypedAbstractActor {

    private final InterpretWorkflow interpret;

    private final DocumentBeanDao documentBeanDao;

    /**
     * Constructor to create an instance of the actor.
     */
    @Inject
    public AppAkkaActorReinterpret(final InterpretWorkflow pInterpretWorkflow, final DocumentBeanDao pDocumentBeanDao) {
        this.interpret = pInterpretWorkflow;
        this.documentBeanDao = pDocumentBeanDao;
        Logger.debug("-- Creation final actor reinterpret --");
    }

    @Override
    public void onReceive(final Object message) throws Exception {

        if (message instanceof String) {
            Logger.info("Received String message: {}", message);
        } else if (message != null && message instanceof ReinterpretDocumentMessage) {
            final ReinterpretDocumentMessage reintMessage = (ReinterpretDocumentMessage) message;
            try {
                if (reintMessage.beanId != null) {
                    final DocumentBean beanInBDD = this.documentBeanDao.getById(reintMessage.beanId);

                    // The checks run left to right, so a null bean stops before getState. A loaded
                    // bean must return non-null state and editing user, or the equals calls throw
                    // into the catch below.
                    if (beanInBDD != null
                            && beanInBDD.getState().equals(DocumentState.REINTERPRETATION)
                            && beanInBDD.getUserEditingID().equals("SYSTEM_CAPTURE_SERVER")) {
                        this.documentBeanDao.addRPageDAOToRDocument(beanInBDD);
                        this.interpret.interpretDocument(beanInBDD);
                    }
                }
            } catch (Exception e) {
                Logger.error("Fail to reinterprete document " + reintMessage.beanId + " : " + e.getMessage());
                e.printStackTrace();
                // Rethrowing after logging hands the failure to Akka supervision, and the
                // garbage-collection calls below are skipped for this message.
                throw e;
            }
        } else {
            Logger.info("unhandled message: {}", message);
            unhandled(message);
        }

        // Garbagecollector
        System.gc();
        System.runFinalization();
    }

    /**
     * Correspond a message to process a reinterpretation.
     */
    public static class ReinterpretDocumentMessage {

        /**
         * Identifiant du bean
         */
        public final String beanId;

        /**
         * Constructeur.
         *
         * @param pBeanId Bean a reinterpreter
         */
        public ReinterpretDocumentMessage(final String pBeanId) {
            this.beanId = pBeanId;
        }
    }
}
