package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;

import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Buyers: their storage, their input folders and their templates. Adding or removing a buyer is told to the
 * observers of SharedVariables, which watch the buyers' folders.
 */
public class BuyerService {

    private final BuyerDAO buyerDAO;
    private final Provider<TemplateLoader> templateLoader;

    @Inject
    public BuyerService(final BuyerDAO pBuyerDAO, final Provider<TemplateLoader> pTemplateLoader) {
        this.buyerDAO = pBuyerDAO;
        this.templateLoader = pTemplateLoader;
    }

    /**
     * @return the buyer, or null when the id is null or unknown
     */
    public Buyer getBuyerByID(final String pId) {
        return buyerDAO.getBuyerById(pId);
    }

    public List<Buyer> getAllBuyers() {
        return buyerDAO.getAll();
    }

    /**
     * The buyers a user may see: all of them.
     */
    public List<Buyer> getAllBuyers(final User pUser) {
        return buyerDAO.getAll();
    }

    /**
     * Inserts the buyer when it has no id, else updates it, and tells the folder watchers.
     *
     * @return the id of the saved buyer
     * @throws OBSimilarObjectException when another buyer has the same name
     */
    public String addEditBuyer(final Buyer pBuyer, final User pUser) throws OBSimilarObjectException {
        if (pBuyer.getId() != null && pBuyer.getId().isEmpty()) {
            pBuyer.setId(null);
        }
        for (Buyer other : buyerDAO.getAll()) {
            if (!other.getId().equals(pBuyer.getId()) && other.getName() != null && other.getName().equalsIgnoreCase(pBuyer.getName())) {
                throw new OBSimilarObjectException("A buyer named " + pBuyer.getName() + " already exists");
            }
        }
        buyerDAO.save(pBuyer);
        SharedVariables.getInstance().notifyObserversByUs("BUYER_ADDED");
        return pBuyer.getId();
    }

    public void editBuyer(final Buyer pBuyer) {
        buyerDAO.save(pBuyer);
    }

    public void removeBuyer(final Buyer pBuyer) throws UnknownHostException, DaoDatabaseException {
        buyerDAO.remove(pBuyer);
        SharedVariables.getInstance().notifyObserversByUs("BUYER_REMOVED");
    }

    /**
     * @return the buyers reading documents from that local or DMS folder path
     */
    public List<Buyer> getBuyerByPath(final String pPath) {
        final Path path = normalize(pPath);
        return buyerDAO.getAll().stream()
                .filter(b -> Stream.concat(b.getLocalFolderInput().stream().map(i -> i.getPath()), b.getDMSFolderInput().stream().map(i -> i.getPath()))
                        .anyMatch(p -> p != null && normalize(p).equals(path)))
                .collect(Collectors.toList());
    }

    private static Path normalize(final String pPath) {
        return Paths.get(pPath).toAbsolutePath().normalize();
    }

    public List<Template> getTemplates(final Buyer pBuyer) {
        return pBuyer.getDetailsTemplates();
    }

    /**
     * Adds the template to the buyer's templates, without saving the buyer.
     */
    public void addTemplateToBuyer(final Buyer pBuyer, final Template pTemplate) {
        pBuyer.getDetailsTemplates().add(pTemplate);
    }

    /**
     * Gives the buyer, and saves it with, the generic invoice template when it has no template derived from it.
     */
    public void completeTemplatesBuyer(final Buyer pBuyer) {
        final Template generic = templateLoader.get().loadDefaultIndexesGenericTemplateByType(DocumentType.INVOICE);
        if (generic != null && Template.findByParent(pBuyer.getDetailsTemplates(), generic.getParentID()) == null) {
            addTemplateToBuyer(pBuyer, generic);
            editBuyer(pBuyer);
        }
    }

    /**
     * Replaces the buyer's template that has the id of the given one, and saves the buyer.
     *
     * @return false when the buyer or its template is unknown
     */
    public boolean editInTemplatesList(final String pBuyerID, final Template pTemplate, final User pUser) {
        final Buyer buyer = getBuyerByID(pBuyerID);
        if (buyer == null) {
            return false;
        }
        final List<Template> templates = buyer.getDetailsTemplates();
        for (int i = 0; i < templates.size(); i++) {
            if (Objects.equals(templates.get(i).getId(), pTemplate.getId())) {
                templates.set(i, pTemplate);
                editBuyer(buyer);
                return true;
            }
        }
        return false;
    }
}
