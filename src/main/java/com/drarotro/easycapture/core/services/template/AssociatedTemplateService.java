package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.external.SimilarityService;
import com.drarotro.easycapture.core.template.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.bson.types.ObjectId;

/**
 * The templates of the buyers (kept in each buyer) and of the third parts (stored apart, and shared by the third
 * parts listed in them). A buyer or third part has at most one template deriving from each generic template.
 */
public class AssociatedTemplateService {

    // the pseudo buyer standing for every buyer
    private static final String GENERIC_BUYER = "CAPTURE_GENERIC_CONSTANT";

    private final AssociatedTemplateDAO associatedTemplateDAO;
    private final BuyerDAO buyerDAO;
    private final ThirdPartDAO thirdPartDAO;
    private final SimilarityService similarityService;

    @Inject
    public AssociatedTemplateService(final AssociatedTemplateDAO pAssociatedTemplateDAO, final BuyerDAO pBuyerDAO,
            final ThirdPartDAO pThirdPartDAO, final SimilarityService pSimilarityService) {
        this.associatedTemplateDAO = pAssociatedTemplateDAO;
        this.buyerDAO = pBuyerDAO;
        this.thirdPartDAO = pThirdPartDAO;
        this.similarityService = pSimilarityService;
    }

    /**
     * The buyer's template (as stored now) deriving from that generic template, or null.
     */
    public Template loadIndexesByBuyer(final Buyer pBuyer, final String pParentTemplateId) {
        if (pBuyer == null || pParentTemplateId == null) {
            return null;
        }
        final Buyer stored = buyerDAO.getBuyerById(pBuyer.getId());
        return Template.findByParent((stored != null ? stored : pBuyer).getDetailsTemplates(), pParentTemplateId);
    }

    public Template loadIndexesByThirdPart(final ThirdPart pThirdPart, final String pParentTemplateId) {
        return pThirdPart == null ? null : loadIndexesByThirdPart(pThirdPart.getId(), pParentTemplateId);
    }

    /**
     * The third part's own template deriving from that generic template, or null.
     */
    public Template loadIndexesByThirdPart(final String pThirdPartId, final String pParentTemplateId) {
        if (pThirdPartId == null || pParentTemplateId == null) {
            return null;
        }
        return associatedTemplateDAO.getByThirdPart(pThirdPartId, pParentTemplateId);
    }

    /**
     * Adds the template to the buyer's ones; for the generic pseudo buyer, to every buyer that has none deriving
     * from it. A template without id gets one, and without parent is its own parent.
     */
    public void createTemplate(final String pBuyerId, final Template pTemplate) {
        if (pTemplate.getId() == null) {
            pTemplate.setId(new ObjectId().toString());
        }
        if (pTemplate.getParentID() == null) {
            pTemplate.setParentID(pTemplate.getId());
        }
        if (GENERIC_BUYER.equals(pBuyerId)) {
            buyerDAO.getAll().stream().filter(b -> Template.findByParent(b.getDetailsTemplates(), pTemplate.getParentID()) == null)
                    .forEach(b -> changeTemplates(b, templates -> templates.add(pTemplate)));
        } else {
            changeTemplates(buyer(pBuyerId), templates -> templates.add(pTemplate));
        }
    }

    /**
     * Replaces the buyer's template of the same id (adds it when there is none); for the generic pseudo buyer, the
     * template of that id in every buyer that holds it (the generic template itself is edited by TemplateLoader).
     */
    public void editTemplate(final String pBuyerId, final Template pTemplate) {
        final Predicate<Template> sameId = t -> Objects.equals(t.getId(), pTemplate.getId());
        if (GENERIC_BUYER.equals(pBuyerId)) {
            buyerDAO.getAll().stream().filter(b -> b.getDetailsTemplates().stream().anyMatch(sameId))
                    .forEach(b -> changeTemplates(b, templates -> templates.replaceAll(t -> sameId.test(t) ? pTemplate : t)));
        } else {
            changeTemplates(buyer(pBuyerId), templates -> {
                templates.removeIf(sameId);
                templates.add(pTemplate);
            });
        }
    }

    /**
     * Removes the buyer's template; for the generic pseudo buyer, removes the templates deriving from that generic
     * template from every buyer and third part.
     */
    public void delete(final String pBuyerId, final String pTemplateId) {
        if (GENERIC_BUYER.equals(pBuyerId)) {
            buyerDAO.getAll().stream().filter(b -> Template.findByParent(b.getDetailsTemplates(), pTemplateId) != null)
                    .forEach(b -> changeTemplates(b, templates -> templates.removeIf(t -> pTemplateId.equals(t.getParentID()))));
            associatedTemplateDAO.getByParent(pTemplateId).forEach(t -> associatedTemplateDAO.delete(t.getId()));
        } else {
            changeTemplates(buyer(pBuyerId), templates -> templates.removeIf(t -> Objects.equals(t.getId(), pTemplateId)));
        }
    }

    /**
     * True when several third parts use the template.
     */
    public boolean isShared(final String pTemplateId) {
        final Template template = associatedTemplateDAO.getById(pTemplateId);
        return template != null && template.getThirdPartIDs() != null && template.getThirdPartIDs().size() > 1;
    }

    /**
     * The other third parts' templates deriving from the same generic template, best first: those whose third
     * parts' names are the most similar to the given name; at most pLimit of them (0: all).
     */
    public List<Template> getSuggestedTemplate(final String pThirdPartName, final String pTemplateId, final String pParentTemplateId,
            final User pUser, final int pLimit) {
        final Map<Template, Double> scores = associatedTemplateDAO.getByParent(pParentTemplateId).stream()
                .filter(t -> !Objects.equals(t.getId(), pTemplateId)).collect(Collectors.toMap(t -> t, nameSimilarity(pThirdPartName)));
        return scores.keySet().stream().sorted(Comparator.comparingDouble(scores::get).reversed())
                .limit(pLimit > 0 ? pLimit : Long.MAX_VALUE).collect(Collectors.toList());
    }

    /**
     * The third parts of the template to merge use the main template from now on; the merged one is removed.
     *
     * @return the main template's id, null when one of them is unknown
     */
    public String shareTemplate(final String pMainTemplateId, final String pTemplateToMergeId) {
        final Template main = associatedTemplateDAO.getById(pMainTemplateId);
        final Template merged = associatedTemplateDAO.getById(pTemplateToMergeId);
        if (main == null || merged == null) {
            return null;
        }
        final List<String> thirdParts = new ArrayList<>(main.getThirdPartIDs());
        merged.getThirdPartIDs().stream().filter(id -> !thirdParts.contains(id)).forEach(thirdParts::add);
        main.setThirdPartIDs(thirdParts);
        associatedTemplateDAO.save(main);
        associatedTemplateDAO.delete(merged.getId());
        return main.getId();
    }

    /**
     * The third part stops sharing the template: it gets its own copy.
     *
     * @return the id of the copy, "" when the third part did not use the template
     */
    public String unshareTemplate(final String pThirdPartId, final String pSharedTemplateId) {
        final Template shared = associatedTemplateDAO.getById(pSharedTemplateId);
        if (shared == null || shared.getThirdPartIDs() == null || !shared.getThirdPartIDs().remove(pThirdPartId)) {
            return "";
        }
        final Template own = shared.copy();
        own.setId(new ObjectId().toString());
        own.setThirdPartIDs(new ArrayList<>(Collections.singletonList(pThirdPartId)));
        associatedTemplateDAO.save(shared);
        associatedTemplateDAO.save(own);
        return own.getId();
    }

    private Function<Template, Double> nameSimilarity(final String pName) {
        return t -> t.getThirdPartIDs() == null || pName == null ? 0d : t.getThirdPartIDs().stream().map(thirdPartDAO::getById)
                .filter(p -> p != null && p.getName() != null)
                .mapToDouble(p -> similarityService.calculateTextSimilarity(pName.toLowerCase(), p.getName().toLowerCase())).max().orElse(0);
    }

    private Buyer buyer(final String pBuyerId) {
        final Buyer buyer = buyerDAO.getBuyerById(pBuyerId);
        if (buyer == null) {
            throw new IllegalArgumentException("Unknown buyer " + pBuyerId);
        }
        return buyer;
    }

    private void changeTemplates(final Buyer pBuyer, final Consumer<List<Template>> pChange) {
        pChange.accept(pBuyer.getDetailsTemplates());
        buyerDAO.save(pBuyer);
    }
}
