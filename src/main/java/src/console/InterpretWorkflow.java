/*
 * Determines a document's type and hands it to the workflow for that type. interpretDocument
 * attaches the page DAO to the bean and resolves a template via TemplateFinder. It then records
 * the template's parent id, the document type and the state on the bean, and re-runs third-party
 * detection when the bean has a buyer. Finally it passes the bean to the BeanWorkflow the factory
 * returns for its type, saying whether duplicates must be rechecked. The one-argument form never
 * forces index interpretation.
 */
package src.console;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.business.document.utils.TemplateFinder;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.template.Template;

import play.Logger;

import src.workflow.BeanWorkflow;
import src.workflow.BeanWorkflowFactory;
import src.workflow.finder.ThirdPartFinder;

/**
 * Apply operation to a documentBean. This operation is used to
 * know documentType
 */
public class InterpretWorkflow {

    private final BeanWorkflowFactory beanWorkflowFactory;
    private final ThirdPartFinder thirdPartFinder;
    private final DocumentBeanDao beanDao;
    private final BuyerDAO buyerDAO;
    private final TemplateFinder templateFinder;

    /* INIT */

    @Inject
    public InterpretWorkflow(final BeanWorkflowFactory pBeanWorkflowFactory, final ThirdPartFinder thirdPartFinder, DocumentBeanDao beanDao, BuyerDAO pBuyerDAO, TemplateFinder pTemplateFinder) {
        Logger.debug("-- Init interpretWorkflow !!!!");
        this.buyerDAO = pBuyerDAO;
        this.beanWorkflowFactory = pBeanWorkflowFactory;
        this.thirdPartFinder = thirdPartFinder;
        this.beanDao = beanDao;
        this.templateFinder = pTemplateFinder;
    }

    public void interpretDocument(DocumentBean bean) throws OBException {
        interpretDocument(bean, false);
    }

    public void interpretDocument(DocumentBean bean, boolean pForceIndexInterpretation) throws OBException {
        // Attach the page DAO to the bean's RDocument
        this.beanDao.addRPageDAOToRDocument(bean);

        RDocument rDocument = bean.getRdocument();

        Template template = this.templateFinder.apply(rDocument, bean);
        // When no template matches, nothing after this runs, but the page DAO has already been
        // attached to the bean.
        if(template == null) throw new OBException("No template for document: "+bean.getFilename());
        bean.setTemplateID(template.getParentID());

        bean.setDocumentType(template.getDocumentType());
        // A bean under reinterpretation keeps that state, so later steps can still tell it apart
        // from a first pass.
        if (bean.getState() != DocumentState.REINTERPRETATION)
            bean.setState(DocumentState.DOCUMENT_TYPE_DONE);

        //Search one thirdPart
        Buyer buyer = bean.getBuyer();

        // Stays true when the bean has no buyer, so such documents are always checked for
        // duplicates.
        boolean needCheckDuplicate = true;

        if(buyer != null) {
            // The buyer is reloaded by id so third-party detection works with the stored buyer
            // rather than the copy held on the bean.
            buyer = this.buyerDAO.getBuyerById(buyer.getId());
            // Captured before the finder runs, so the comparison below sees the third party as it
            // was before detection.
            String oldThirdPart = bean.getThirdPart() != null ? bean.getThirdPart().getId() : null;
            ThirdPart newThirdPart = this.thirdPartFinder.apply(rDocument, bean, buyer);

            // True only when the third-party id changed. Old null and new "A" gives true; old "A"
            // and new "A" gives false; old "A" and new null gives true; both null gives false.
            needCheckDuplicate = (newThirdPart != null && newThirdPart.getId() != null || oldThirdPart != null)
                    && (newThirdPart == null || newThirdPart.getId() == null || oldThirdPart == null || !newThirdPart.getId().equals(oldThirdPart));
        }

        // The workflow is chosen from the type set from the template above, so it always matches
        // the template found in this call.
        BeanWorkflow workflow = this.beanWorkflowFactory.get(bean.getDocumentType());
        workflow.apply(bean, needCheckDuplicate, pForceIndexInterpretation);
    }
}
