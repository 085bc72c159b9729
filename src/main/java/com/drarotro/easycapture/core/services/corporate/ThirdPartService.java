package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.common.utils.DataUtil;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.value.DetectedValueInfo;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.services.KeywordCorporateService;
import com.drarotro.easycapture.core.services.external.SimilarityService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.ThirdPartTemplateService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The buyers' third parts: their storage and the searches that find them.
 */
public class ThirdPartService {

    /** A name at most this similar to the searched one is not suggested. */
    private static final double MIN_NAME_SIMILARITY = 0.75;

    private final ThirdPartDAO thirdPartDAO;
    private final BuyerDAO buyerDAO;
    private final SimilarityService similarityService;
    private final Provider<TemplateLoader> templateLoader;
    private final Provider<AssociatedTemplateService> associatedTemplateService;
    private final KeywordCorporateService keywordCorporateService;
    private final ThirdPartTemplateService thirdPartTemplateService;

    @Inject
    public ThirdPartService(final ThirdPartDAO pThirdPartDAO, final BuyerDAO pBuyerDAO, final SimilarityService pSimilarityService,
            final Provider<TemplateLoader> pTemplateLoader, final Provider<AssociatedTemplateService> pAssociatedTemplateService,
            final KeywordCorporateService pKeywordCorporateService, final ThirdPartTemplateService pThirdPartTemplateService) {
        this.thirdPartDAO = pThirdPartDAO;
        this.buyerDAO = pBuyerDAO;
        this.similarityService = pSimilarityService;
        this.templateLoader = pTemplateLoader;
        this.associatedTemplateService = pAssociatedTemplateService;
        this.keywordCorporateService = pKeywordCorporateService;
        this.thirdPartTemplateService = pThirdPartTemplateService;
    }

    /**
     * @return the third part, or null when the id is null, empty or unknown
     */
    public ThirdPart getThirdPartById(final String pId) {
        return thirdPartDAO.getById(pId);
    }

    /**
     * @return the buyer's third parts of that type having a value equal to one of the values read
     */
    public List<ThirdPart> getThirdPartsByBuyerAndDifferentValue(final String pBuyerId, final List<DetectedValueInfo> pValues,
            final AThirdPart.THIRD_PART_TYPE pType) {
        return withOneOfValues(thirdPartDAO.getByBuyers(Collections.singletonList(pBuyerId), pType), pValues);
    }

    /**
     * @return the third parts of that type of every buyer that shares them, having a value equal to one of the values read
     */
    public List<ThirdPart> getSharableThirdPartsByBuyerAndDifferentValue(final List<DetectedValueInfo> pValues,
            final AThirdPart.THIRD_PART_TYPE pType) {
        final List<String> buyerIds = buyerDAO.getShareableBuyers().stream().map(Buyer::getId).collect(Collectors.toList());
        return withOneOfValues(thirdPartDAO.getByBuyers(buyerIds, pType), pValues);
    }

    private List<ThirdPart> withOneOfValues(final List<ThirdPart> pThirdParts, final List<DetectedValueInfo> pValues) {
        return pThirdParts.stream()
                .filter(t -> t.getValues().stream().anyMatch(v -> pValues.stream()
                        .anyMatch(d -> Objects.equals(v.getId(), d.getId()) && sameValue(v.getValue(), d.getValue()))))
                .collect(Collectors.toList());
    }

    /**
     * Values read are cleaned (DataUtil.cleanWithDotString): a stored value is cleaned too, then both are compared
     * without spaces nor case.
     */
    private static boolean sameValue(final String pStored, final String pRead) {
        if (pStored == null || pRead == null) {
            return false;
        }
        final String read = pRead.replace(" ", "");
        return !read.isEmpty() && DataUtil.cleanWithDotString(pStored).replace(" ", "").equalsIgnoreCase(read);
    }

    /**
     * @return the buyer's third part whose name is the most similar to the given one, or null when none is similar
     *         enough
     */
    public ThirdPart getBestSimilarThirdPart(final String pName, final String pTemplateID, final String pBuyerId) {
        ThirdPart best = null;
        double bestSimilarity = MIN_NAME_SIMILARITY;
        if (pName != null) {
            for (ThirdPart thirdPart : thirdPartDAO.getByBuyers(Collections.singletonList(pBuyerId), null)) {
                if (thirdPart.getName() != null) {
                    final double similarity = similarityService.calculateTextSimilarity(pName.toLowerCase(), thirdPart.getName().toLowerCase());
                    if (similarity > bestSimilarity) {
                        best = thirdPart;
                        bestSimilarity = similarity;
                    }
                }
            }
        }
        return best;
    }

    /**
     * @return page pPage (from 0) of pLimit third parts of that buyer and type, by name
     */
    public List<ThirdPart> getThirdPartByBuyer(final String pBuyerId, final int pLimit, final int pPage, final AThirdPart.THIRD_PART_TYPE pType) {
        return thirdPartDAO.getByBuyerAndName(pBuyerId, pType, Pattern.compile(""), pPage * pLimit, pLimit);
    }

    /**
     * @return at most pNbMax of the buyer's third parts of the document type's part type whose name starts with, or
     *         contains, the text, case ignored
     */
    public List<ThirdPart> getThirdPartsByAutocomplete(final String pBuyerId, final String pTextToSearch, final String pNbMax,
            final Autocomplete.SearchMode pSearchMode, final DocumentType pDocumentType) {
        final String text = Pattern.quote(pTextToSearch);
        final Pattern name = Pattern.compile(pSearchMode == Autocomplete.SearchMode.START_WITH ? "^" + text : text, Pattern.CASE_INSENSITIVE);
        return thirdPartDAO.getByBuyerAndName(pBuyerId, pDocumentType.getPartType(), name, 0, Integer.parseInt(pNbMax));
    }

    /**
     * Inserts the third part when it has no id, else updates it.
     *
     * @return the saved third part, with its id
     */
    public ThirdPart addThirdPart(final ThirdPart pThirdPart) {
        if (pThirdPart.getId() != null && pThirdPart.getId().isEmpty()) {
            pThirdPart.setId(null);
        }
        saveThirdPart(pThirdPart);
        return pThirdPart;
    }

    /**
     * Saves the third part, and as its buyer's keywords its values whose ids its type's template lists in keywords.
     */
    public void saveThirdPart(final ThirdPart pThirdPart) {
        thirdPartDAO.save(pThirdPart);
        final ThirdPartTemplate template = pThirdPart.getType() == null ? null : thirdPartTemplateService.loadByThirdPartType(pThirdPart.getType());
        keywordCorporateService.replaceKeywords(pThirdPart, template == null ? Collections.emptyList() : template.getKeywords());
    }

    /**
     * @return true when the third part was removed, with its keywords
     */
    public boolean removeThirdPart(final String pId) throws UnknownHostException {
        final ThirdPart thirdPart = thirdPartDAO.getById(pId);
        final boolean removed = thirdPartDAO.remove(pId);
        if (removed) {
            keywordCorporateService.replaceKeywords(thirdPart, Collections.emptyList());
        }
        return removed;
    }

    /**
     * Undoes the index zones customised for the third part in that template.
     */
    public boolean resetCustomizedIndexZone(final String pTemplateID, final User pUser, final String pThirdPartId) {
        return templateLoader.get().resetIndexZoneParams(pThirdPartId, pTemplateID, null);
    }

    /**
     * Undoes the index zone customised for the third part in that template for one index.
     */
    public boolean resetOneCustomizedIndexZone(final String pTemplateID, final User pUser, final String pThirdPartId, final String pIndexId) {
        return templateLoader.get().resetIndexZoneParams(pThirdPartId, pTemplateID, pIndexId);
    }

    /**
     * @return the third parts of the same buyer listed in the third part's template from that parent (shared
     *         templates), the third part included
     */
    public List<ThirdPart> getAllThirdPartLinksTogether(final ThirdPart pThirdPart, final String pParentTemplateID) {
        final Template template = associatedTemplateService.get().loadIndexesByThirdPart(pThirdPart, pParentTemplateID);
        if (template == null) {
            return Collections.singletonList(pThirdPart);
        }
        return template.getThirdPartIDs().stream().map(thirdPartDAO::getById)
                .filter(t -> t != null && Objects.equals(t.getBuyerId(), pThirdPart.getBuyerId())).collect(Collectors.toList());
    }
}
