/*
 * Loads and changes templates at three levels: generic ones in TemplateDao, copies kept inside
 * each Buyer, and third parts' own copies in AssociatedTemplateDAO. Most changes are a
 * Consumer<Template> handed to one of four helpers that fetch the right template, apply it and
 * save: updateGenericTemplate, updateBuyerTemplate, updateThirdPartTemplate, or updateAll for
 * every derived copy at once. A copy's parentID ties it to its generic template, and the create,
 * edit and seed paths here give a generic template its own id there.
 */
package com.drarotro.easycapture.core.template;

import akka.actor.ActorRef;

import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.ExtractorZoneType;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.User;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.bson.types.ObjectId;

import play.Logger;
import play.libs.Json;

/**
 * Loads and changes the templates: the generic ones (seeded from the files conf/templates/TYPE.json the first time
 * one of their type is asked), the buyers' ones (kept in the buyers) and the third parts' ones. A change meant for
 * every buyer and third part runs in the TemplateActor; while it runs, the progression indicator tells how far it
 * went and the generic templates can't be created, edited or deleted.
 */
public class TemplateLoader {

    private final TemplateDao templateDao;
    private final AssociatedTemplateDAO associatedTemplateDAO;
    private final BuyerDAO buyerDAO;
    private final ThirdPartDAO thirdPartDAO;
    /**
     * Shared with the work sent to the TemplateActor: updateAll calls start, step and stop on it,
     * checkNoUpdateRunning reads isRunning, and forceProgressionToReset calls reset.
     */
    private final ProgressionIndicator progressionIndicator;
    private final ActorRef templateActor;

    @Inject
    public TemplateLoader(final TemplateDao pTemplateDao, final AssociatedTemplateDAO pAssociatedTemplateDAO, final BuyerDAO pBuyerDAO,
            final ThirdPartDAO pThirdPartDAO, @Named("TemplateProgressionIndicator") final ProgressionIndicator pProgressionIndicator,
            @Named("TemplateActor") final ActorRef pTemplateActor) {
        this.templateDao = pTemplateDao;
        this.associatedTemplateDAO = pAssociatedTemplateDAO;
        this.buyerDAO = pBuyerDAO;
        this.thirdPartDAO = pThirdPartDAO;
        this.progressionIndicator = pProgressionIndicator;
        this.templateActor = pTemplateActor;
    }

    /**
     * The template shipped in that file of the classpath, or null.
     */
    public static <T> T readShippedTemplate(final String pPath, final Class<T> pClass) {
        // getResourceAsStream gives null for a path not on the classpath; any IOException or
        // RuntimeException while parsing or mapping is logged and also gives null, so callers only
        // have to test for null.
        try (InputStream in = TemplateLoader.class.getClassLoader().getResourceAsStream(pPath)) {
            return in == null ? null : Json.fromJson(Json.parse(in), pClass);
        } catch (IOException | RuntimeException e) {
            Logger.error("Can't read the template " + pPath, e);
            return null;
        }
    }

    /**
     * The default generic template of the type (the oldest one), stored from the shipped file when there is none.
     */
    public synchronized Template loadDefaultIndexesGenericTemplateByType(final DocumentType pType) {
        // A null type has no file or stored default; createIndexTemplate reaches this when its
        // template has no documentType.
        if (pType == null) {
            return null;
        }
        Template template = templateDao.getFirstByDocumentType(pType);
        if (template == null) {
            template = readShippedTemplate("templates/" + pType.name() + ".json", Template.class);
            if (template != null) {
                // The id is made here rather than by the save so that parentID can be set to it
                // first, marking the seeded template as generic.
                template.setId(new ObjectId().toString());
                template.setParentID(template.getId());
                templateDao.save(template);
                Logger.info("Generic template " + pType + " stored");
            }
        }
        return template;
    }

    public Template loadIndexesGenericTemplate() {
        return loadDefaultIndexesGenericTemplateByType(DocumentType.INVOICE);
    }

    public Template loadGenericTemplate(final String pId) {
        return templateDao.getById(pId);
    }

    public Collection<Template> getGenericTemplates() {
        // Seeds the default of every DocumentType first, so getAll also lists types whose template
        // has never been asked for.
        for (final DocumentType type : DocumentType.values()) {
            loadDefaultIndexesGenericTemplateByType(type);
        }
        return templateDao.getAll();
    }

    /**
     * Stores a new generic template; without extractors it takes those of the default template of its type.
     */
    public void createIndexTemplate(final Template pTemplate) throws OBAlreadyProcessingException {
        checkNoUpdateRunning();
        // The default is only looked up when extractors are absent; example: a template of type
        // INVOICE with no extractors takes those of the oldest INVOICE template, while one with an
        // empty list keeps it empty.
        final Template typeDefault = pTemplate.getExtractors() == null ? loadDefaultIndexesGenericTemplateByType(pTemplate.getDocumentType()) : null;
        if (typeDefault != null) {
            pTemplate.setExtractors(typeDefault.getExtractors());
        }
        // A caller-given id is kept; parentID is set to the id either way so the template counts
        // as generic.
        if (pTemplate.getId() == null) {
            pTemplate.setId(new ObjectId().toString());
        }
        pTemplate.setParentID(pTemplate.getId());
        templateDao.save(pTemplate);
    }

    public void editIndexTemplate(final Template pTemplate) throws OBAlreadyProcessingException {
        checkNoUpdateRunning();
        // parentID is forced back to the id whatever the caller sent, keeping the edited template
        // generic.
        pTemplate.setParentID(pTemplate.getId());
        templateDao.save(pTemplate);
    }

    public void deleteIndexTemplate(final String pId) throws OBAlreadyProcessingException {
        checkNoUpdateRunning();
        templateDao.delete(pId);
    }

    public void setIndexesGenericTemplate(final String pTemplateId, final List<IndexToDisplay> pIndexesToDisplay) {
        // The list is copied so later changes to the caller's list don't reach the stored
        // template.
        updateGenericTemplate(pTemplateId, t -> t.setIndexesToDisplay(new ArrayList<>(pIndexesToDisplay)));
    }

    public void addIndexeToTemplate(final DocIndexExtractor pExtractor, final User pUser, final String pTemplateId, final String pParentId) {
        updateGenericTemplate(pTemplateId, t -> t.addExtractor(pExtractor, pParentId));
    }

    /**
     * The change runs later in the TemplateActor; this call returns once it is queued.
     */
    public void addIndexeToThirdPartsAndBuyersTemplate(final DocIndexExtractor pExtractor, final String pTemplateId, final String pParentId,
            final User pUser) {
        updateAll(pTemplateId, t -> t.addExtractor(pExtractor, pParentId));
    }

    public void addIndexToBuyerTemplate(final DocIndexExtractor pExtractor, final User pUser, final String pTemplateId, final String pOwnerId,
            final String pParentId) {
        updateBuyerTemplate(pOwnerId, pTemplateId, t -> t.addExtractor(pExtractor, pParentId));
    }

    public void addIndexeToThirdPartTemplate(final String pTemplateId, final DocIndexExtractor pExtractor, final String pOwnerId,
            final String pParentId, final User pUser) {
        updateThirdPartTemplate(pOwnerId, pTemplateId, t -> t.addExtractor(pExtractor, pParentId));
    }

    public void removeIndexeToThirdPartsAndBuyersTemplate(final String pIndexId, final String pTemplateId, final User pUser) {
        updateAll(pTemplateId, t -> t.removeExtractor(pIndexId));
    }

    public void removeIndexeFromTemplate(final String pTemplateId, final String pIndexId, final User pUser) {
        updateGenericTemplate(pTemplateId, t -> t.removeExtractor(pIndexId));
    }

    public void editGenericTemplateField(final Map<String, ?> pFields, final User pUser, final String pTemplateId) {
        updateGenericTemplate(pTemplateId, t -> setFields(t, pFields));
    }

    public void editTemplateFieldOfThirdPartsAndBuyersTemplate(final Map<String, ?> pFields, final String pTemplateId, final User pUser) {
        // Running setFields on a throwaway Template first makes an unknown field or bad value
        // throw here, in the caller, before updateAll starts the indicator and hands the change to
        // the actor, where a failure would only be logged.
        setFields(new Template(), pFields);
        updateAll(pTemplateId, t -> setFields(t, pFields));
    }

    public void editTemplateFieldOfBuyerTemplate(final Map<String, ?> pFields, final User pUser, final String pTemplateId, final String pOwnerId) {
        updateBuyerTemplate(pOwnerId, pTemplateId, t -> setFields(t, pFields));
    }

    public void editTemplateFieldThirdPartTemplate(final String pTemplateId, final Map<String, ?> pFields, final String pOwnerId,
            final User pUser) {
        updateThirdPartTemplate(pOwnerId, pTemplateId, t -> setFields(t, pFields));
    }

    /**
     * Gives the buyer a fresh copy of the generic template instead of its templates deriving from it.
     */
    public void resetBuyerTemplate(final String pOwnerId, final String pParentId) throws OBIndexException {
        final Buyer buyer = buyerDAO.getBuyerById(pOwnerId);
        final Template generic = templateDao.getById(pParentId);
        if (buyer == null || generic == null) {
            throw new OBIndexException("Can't reset the template " + pParentId + " of the buyer " + pOwnerId);
        }
        // Every template of the buyer deriving from pParentId goes, then the generic template
        // itself is added; since a generic template carries its own id as parentID, findByParent
        // later finds this entry under pParentId.
        buyer.getDetailsTemplates().removeIf(t -> pParentId.equals(t.getParentID()));
        buyer.getDetailsTemplates().add(generic);
        buyerDAO.save(buyer);
    }

    /**
     * Drops the third part's own template, so that it uses its buyer's one again.
     */
    public void resetThirdPartTemplate(final String pOwnerId, final String pParentId) throws OBIndexException {
        final Template template = associatedTemplateDAO.getByThirdPart(pOwnerId, pParentId);
        if (template == null) {
            throw new OBIndexException("The third part " + pOwnerId + " has no template from " + pParentId);
        }
        // thirdPartIDs lists every third part sharing this template; only the last one leaving
        // deletes it, the others keep it.
        template.getThirdPartIDs().remove(pOwnerId);
        if (template.getThirdPartIDs().isEmpty()) {
            associatedTemplateDAO.delete(template.getId());
        } else {
            associatedTemplateDAO.save(template);
        }
    }

    public ProgressionIndicator getProgressionIndicator() {
        return progressionIndicator;
    }

    public void forceProgressionToReset() {
        progressionIndicator.reset();
    }

    /**
     * Sets the zone of the value or marker of an index in the third part's template (made from its buyer's template
     * when it has none). pArea is "x,y,w,h" in page pixels; pTypeZone the page it applies to, any other text for
     * every page.
     */
    public void SetIndexZoneParamsForIndex(final String pThirdPartId, final String pTemplateId, final String pIndexId, final String pArea,
            final ExtractorZoneType pZoneType, final String pTypeZone, final User pUser) {
        // Example: pArea "12,40,200,30" gives Rectangle(12, 40, 200, 30), and pTypeZone "2" gives
        // page 2 while "all" gives 0; fewer than four values or a non-number throws before any
        // template is read.
        final String[] values = pArea.split(",");
        final Rectangle zone = new Rectangle(Double.parseDouble(values[0]), Double.parseDouble(values[1]), Double.parseDouble(values[2]),
                Double.parseDouble(values[3]));
        // The index is looked up among the leaf extractors, group children included, that are
        // DocIndexExtractorImpl; when none has the id the exception is thrown inside the change,
        // before updateThirdPartTemplate saves, so no new copy is stored.
        updateThirdPartTemplate(pThirdPartId, pTemplateId, t -> impls(t).filter(e -> Objects.equals(e.getId(), pIndexId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No index " + pIndexId + " in the template " + pTemplateId))
                .setZone(pZoneType, zone, pTypeZone.matches("\\d+") ? Integer.parseInt(pTypeZone) : 0));
    }

    /**
     * Removes the zones set for one index (all when pIndexId is null) in the third part's template.
     *
     * @return false when there was none
     */
    public boolean resetIndexZoneParams(final String pThirdPartId, final String pTemplateId, final String pIndexId) {
        final Template template = associatedTemplateDAO.getByThirdPart(pThirdPartId, pTemplateId);
        if (template == null) {
            return false;
        }
        // Only extractors that have zones count, so a reset with nothing to clear neither saves
        // nor returns true.
        final List<DocIndexExtractorImpl> zoned = impls(template).filter(e -> e.getZones() != null && (pIndexId == null || pIndexId.equals(e.getId())))
                .collect(Collectors.toList());
        zoned.forEach(e -> e.setZones(null));
        if (!zoned.isEmpty()) {
            associatedTemplateDAO.save(template);
        }
        return !zoned.isEmpty();
    }

    private void checkNoUpdateRunning() throws OBAlreadyProcessingException {
        if (progressionIndicator.isRunning()) {
            throw new OBAlreadyProcessingException("The templates are being updated");
        }
    }

    private void updateGenericTemplate(final String pId, final Consumer<Template> pChange) {
        // Unknown or malformed ids come back null from the DAO and end as
        // IllegalArgumentException; the change runs on the loaded object, which is then saved
        // whole.
        final Template template = templateDao.getById(pId);
        if (template == null) {
            throw new IllegalArgumentException("Unknown generic template " + pId);
        }
        pChange.accept(template);
        templateDao.save(template);
    }

    private static Stream<DocIndexExtractorImpl> impls(final Template pTemplate) {
        // Keeps the leaf extractors, children of groups and article lines included, that are
        // DocIndexExtractorImpl, the type whose zones are set and cleared here.
        return ListOperationUtils.filterAndCastList(pTemplate.getAllSimpleDocIndexExtractor().stream(), DocIndexExtractorImpl.class);
    }

    private void updateBuyerTemplate(final String pBuyerId, final String pTemplateId, final Consumer<Template> pChange) {
        final Buyer buyer = buyerDAO.getBuyerById(pBuyerId);
        // Buyers' templates live in the buyer's own list, so the change is made on the entry found
        // there and the whole buyer is saved.
        final Template template = buyer == null ? null : Template.findByParent(buyer.getDetailsTemplates(), pTemplateId);
        if (template == null) {
            throw new IllegalArgumentException("The buyer " + pBuyerId + " has no template from " + pTemplateId);
        }
        pChange.accept(template);
        buyerDAO.save(buyer);
    }

    /**
     * Changes and stores the third part's template from that generic template; a new one copied from its buyer's
     * template, else from the generic one, when it has none.
     */
    private void updateThirdPartTemplate(final String pThirdPartId, final String pParentId, final Consumer<Template> pChange) {
        Template template = associatedTemplateDAO.getByThirdPart(pThirdPartId, pParentId);
        if (template == null) {
            final ThirdPart thirdPart = thirdPartDAO.getById(pThirdPartId);
            final Buyer buyer = thirdPart == null ? null : buyerDAO.getBuyerById(thirdPart.getBuyerId());
            Template source = buyer == null ? null : Template.findByParent(buyer.getDetailsTemplates(), pParentId);
            source = source != null ? source : templateDao.getById(pParentId);
            // An unknown third part is rejected even when the generic template exists, so no copy
            // is made for it.
            if (thirdPart == null || source == null) {
                throw new IllegalArgumentException("No template from " + pParentId + " for the third part " + pThirdPartId);
            }
            // Working on a copy leaves the buyer's or generic template untouched; the copy gets a
            // new id, the generic id as parentID rather than the source's, and a mutable
            // thirdPartIDs list so resetThirdPartTemplate can later remove from it.
            template = source.copy();
            template.setId(new ObjectId().toString());
            template.setParentID(pParentId);
            template.setThirdPartIDs(new ArrayList<>(Collections.singletonList(pThirdPartId)));
        }
        // The change runs before the first save, so if it throws, a new copy is never stored.
        pChange.accept(template);
        associatedTemplateDAO.save(template);
    }

    /**
     * Applies the change, in the TemplateActor, to every buyer's and third part's template deriving from the generic
     * template; IllegalStateException when another update runs.
     */
    private void updateAll(final String pTemplateId, final Consumer<Template> pChange) {
        // The ids are gathered in the calling thread so the total given to start is known up
        // front; the actor reloads each one by id and works on what is stored at that moment.
        final List<String> buyerIds = buyerDAO.getAll().stream().filter(b -> Template.findByParent(b.getDetailsTemplates(), pTemplateId) != null)
                .map(Buyer::getId).collect(Collectors.toList());
        final List<String> templateIds = associatedTemplateDAO.getByParent(pTemplateId).stream().map(Template::getId).collect(Collectors.toList());
        // Example: 3 buyers and 5 third-part templates start a total of 8, matching the 8 step
        // calls below.
        if (!progressionIndicator.start(buyerIds.size() + templateIds.size())) {
            throw new IllegalStateException("The templates are already being updated");
        }
        templateActor.tell((Runnable) () -> {
            try {
                for (final String buyerId : buyerIds) {
                    final Buyer buyer = buyerDAO.getBuyerById(buyerId);
                    if (buyer != null) {
                        // A buyer may hold several templates deriving from the generic one; each
                        // gets the change before the single save.
                        buyer.getDetailsTemplates().stream().filter(t -> pTemplateId.equals(t.getParentID())).forEach(pChange);
                        buyerDAO.save(buyer);
                    }
                    // step runs even when the buyer has gone, so the count still reaches the total
                    // given to start.
                    progressionIndicator.step();
                }
                for (final String templateId : templateIds) {
                    final Template template = associatedTemplateDAO.getById(templateId);
                    if (template != null) {
                        pChange.accept(template);
                        associatedTemplateDAO.save(template);
                    }
                    progressionIndicator.step();
                }
            } catch (RuntimeException e) {
                // A runtime failure stops the remaining items and is only logged; finally always
                // calls stop, so the indicator doesn't stay running and block later updates and
                // generic edits.
                Logger.error("Update of the templates from " + pTemplateId + " stopped", e);
            } finally {
                progressionIndicator.stop();
            }
        }, ActorRef.noSender());
    }

    /**
     * Sets template fields by their JSON names; an unknown field (or id) throws IllegalArgumentException.
     */
    private static void setFields(final Template pTemplate, final Map<String, ?> pFields) {
        // The JSON of an empty Template gives the property names Jackson writes for it, used as
        // the allowed set; id is refused explicitly.
        final JsonNode known = Json.toJson(new Template());
        for (final String field : pFields.keySet()) {
            if ("id".equals(field) || !known.has(field)) {
                throw new IllegalArgumentException("Field unknown: " + field);
            }
        }
        try {
            // readerForUpdating writes only the given properties onto the existing template;
            // example: {"autoSend": true} sets autoSend and leaves name and extractors as they
            // were.
            Json.mapper().readerForUpdating(pTemplate).readValue(Json.toJson(pFields));
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad value of template field", e);
        }
    }
}
