package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.template.DocumentType;

import java.net.UnknownHostException;

/**
 * Storage of the document beans.
 */
public interface DocumentBeanDao {

    /**
     * The bean, whose recognised document reads its pages from the store; null when unknown.
     */
    DocumentBean getById(String id);

    /**
     * The bean without access to its stored pages; null when unknown.
     */
    DocumentBean getByIdWithoutRPages(String id);

    /**
     * Inserts the bean (giving it an id) or replaces it, and stores the pages added to its
     * recognised document since its last save.
     */
    void save(DocumentBean bean);

    /**
     * Saves the bean alone; its pages are left as they are.
     */
    void saveWithoutRpage(DocumentBean bean);

    /**
     * Removes the bean and its stored pages.
     */
    void remove(DocumentBean bean);

    /**
     * The next document number, from the "docId" counter.
     */
    long getNextSequence();

    /**
     * Unlocks the beans that this user locked from this console; returns how many.
     */
    int unlockDocumentsFromUserAndClientID(String login, String consoleID);

    /**
     * Unlocks every bean; returns how many.
     */
    int unlockDocuments();

    /**
     * The beans in state REINTERPRETATION.
     */
    Iterable<DocumentBean> getDocumentOnReinterpretation() throws UnknownHostException;

    /**
     * Puts the unlocked WORKFLOW_DONE beans of these buyers in REINTERPRETATION, locked by the
     * capture server, and returns their ids. A bean's third part
     * must be in thirdParts, unless allThirdParts; with emptyThirdPart, beans without a third part
     * are taken too.
     */
    Iterable<String> getDocumentsToReinterpret(Iterable<Buyer> buyers, Iterable<ThirdPart> thirdParts,
            boolean allThirdParts, boolean emptyThirdPart) throws UnknownHostException;

    /**
     * Beans of this type, newest first, filtered by buyer id and state name ("ALL" or empty for
     * any); page is 0-based and a limit of -1 gives every match.
     */
    Iterable<DocumentBean> getFiltredInvoices(User user, int limit, int page, String buyer,
            DocumentType documentType, String state);

    long countFiltredInvoices(User user, String buyer, DocumentType documentType, String state);

    /**
     * Lets the bean's recognised document read its pages from the store.
     */
    void addRPageDAOToRDocument(DocumentBean bean);
}
