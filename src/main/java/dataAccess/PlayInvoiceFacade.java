/*
 * Exposes filtered, paged invoice queries for a user. The listing method fetches matching document
 * beans through the DAO and turns them into DocumentInformation through the document service. The
 * count method asks the DAO for the total under the same buyer, type and state filters, so a
 * caller can show one page together with the overall count.
 */
package dataAccess;

import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.observices.DocumentService;

import java.util.List;

import javax.inject.Inject;

public class PlayInvoiceFacade {

    private final DocumentBeanDao dao;
    private final DocumentService documentService;

    @Inject
    public PlayInvoiceFacade(DocumentBeanDao dao, DocumentService documentService) {
        this.dao = dao;
        this.documentService = documentService;
    }

    /**
     * Every argument is passed to the DAO unchanged; limit and page are not checked here, so the
     * DAO decides their range and whether pages start at zero or one.
     */
    public List<DocumentInformation> getFiltredInvoiceDocs(User user, int limit, int page, String buyer,
                                                           DocumentType pDocumentType,
                                                           String state) {
        Iterable<DocumentBean > documentBeans = dao.getFiltredInvoices(user, limit, page, buyer, pDocumentType, state);
        return documentService.documentsBeanToDocumentInformation(documentBeans);
    }

    public long countFiltredInvoiceDocs(User user, String buyer, DocumentType pDocumentType, String state) {
        return dao.countFiltredInvoices(user, buyer, pDocumentType, state);
    }
}
