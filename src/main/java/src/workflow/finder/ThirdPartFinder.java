/*
 * Works out which third party a captured document belongs to for a buyer and writes the outcome
 * onto the DocumentBean. The generic template for the document's part type drives extraction of
 * per-page index values, which are cleaned, filtered against the buyer's exclusions and
 * de-duplicated. Those values are matched against the buyer's third parts by summed text
 * similarity, with a weighted keyword search over the full text as fallback. When the buyer allows
 * sharing, the same two-step search runs over sharable third parts. Finally one extracted value is
 * chosen per template extractor to build the detected part. The bean receives three results in
 * turn: third part, shared third part and detected third part, all derived from the same index
 * list.
 */
package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.beehive.engine.BeeHiveEngine;
import com.drarotro.common.utils.DataUtil;
import com.drarotro.easycapture.core.accounting.export.OBPairValue;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.TemplateEngine;
import com.drarotro.easycapture.core.business.document.builder.extractor.ElementExtractorFullText;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.DetectedThirdPart;
import com.drarotro.easycapture.core.model.part.SharedThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.Keyword;
import com.drarotro.easycapture.core.model.part.keyword.Keywords;
import com.drarotro.easycapture.core.model.part.value.DetectedValueInfo;
import com.drarotro.easycapture.core.model.part.value.ValueInfo;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.services.KeywordCorporateService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.external.SimilarityService;
import com.drarotro.easycapture.core.services.template.ThirdPartTemplateService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import play.Logger;

import scala.Option;

public class ThirdPartFinder {

    /**
     * Injected collaborators; the finder keeps no per-document state, so one instance can serve
     * successive calls to apply.
     */
    private final TemplateLoader templateLoader;
    private final ThirdPartService thirdPartService;
    private final BeeHiveEngine beeHiveEngine;
    private final KeywordCorporateService keywordCorporateService;
    private final SimilarityService similarityService;
    private final ThirdPartTemplateService thirdPartTemplateService;

    @Inject
    public ThirdPartFinder(TemplateLoader templateLoader, ThirdPartService thirdPartService,
                           BeeHiveEngine beeHiveEngine, KeywordCorporateService keywordCorporateService,
                           SimilarityService similarityService, ThirdPartTemplateService thirdPartTemplateService) {
        this.templateLoader = templateLoader;
        this.thirdPartService = thirdPartService;
        this.beeHiveEngine = beeHiveEngine;
        this.keywordCorporateService = keywordCorporateService;
        this.similarityService = similarityService;
        this.thirdPartTemplateService = thirdPartTemplateService;
    }

    /**
     * The buyer may be null; the buyer lookup and sharing are then skipped, and the bean gets an
     * empty ThirdPart and a null shared part. getThirdPart must run before buildDetectedThirdPart,
     * because the detected values are chosen by similarity to the found third part's values, and
     * getThirdPart never returns null.
     */
    public ThirdPart apply(RDocument rdocument, DocumentBean bean, Buyer buyer) {

        final long start = System.currentTimeMillis();
        // The same template supplies the extractors for index extraction here and the extractor
        // list that shapes the detected part later.
        ThirdPartTemplate thirdPartGenericTemplate = thirdPartTemplateService.loadByThirdPartType(bean.getDocumentType().getPartType());

        Map<Integer, List<IndexInfo>> corporatePageIndexes = TemplateEngine.getIndexInfos(thirdPartGenericTemplate.getExtractorsImpl(), rdocument);
        // The map of page to values is flattened into one distinct list that every later step
        // shares.
        List<DetectedValueInfo> indexes = getStringDocIndexesMap(corporatePageIndexes, buyer);

        // Get the full third part detected
        final ThirdPart thirdPartFound = getThirdPart(thirdPartGenericTemplate, buyer, bean, rdocument, indexes);

        // Get the shared part if needed.
        // First we check if the buyer allow thirdpart sharing, else we set bean sharedThirdpart to null.
        if (buyer != null && buyer.getThirdPartSharable()) {
            // The shared result only goes onto the bean; it never replaces thirdPartFound.
            tryToGetSharedThirdPart(thirdPartGenericTemplate, bean, rdocument, indexes);
        } else {
            bean.setSharedThirdPart(null);
        }

        // Build the part detected.
        buildDetectedThirdPart(thirdPartGenericTemplate, bean, thirdPartFound, indexes);

        final long end = System.currentTimeMillis();

        Logger.debug("TIME THIRD PART FINDER: " + (end - start) + " ms");
        return thirdPartFound;
    }

    /**
     * Index matching comes first; the keyword search runs only when matching gave nothing or a
     * part that reports knowIfEmpty(), and only if the template defines keywords. Without a buyer
     * both steps are skipped.
     */
    private ThirdPart getThirdPart(ThirdPartTemplate template, Buyer buyer, DocumentBean bean, RDocument rdoc, List<DetectedValueInfo> indexes) {
        ThirdPart thirdPart = null;
        if (buyer != null) {
            if (indexes != null && !indexes.isEmpty()) {
                AThirdPart.THIRD_PART_TYPE partType = bean.getDocumentType().getPartType();

                // Candidates come from the service; the choice among them is made locally by
                // getScoredCorporates.
                Iterable<ThirdPart> corps = thirdPartService.getThirdPartsByBuyerAndDifferentValue(buyer.getId(), indexes, partType);
                thirdPart = getScoredCorporates(corps, indexes);
            }

            //if some index is not solved, and we have the template that say we have to do the corporate search with keywords, do it
            if ((thirdPart == null || thirdPart.knowIfEmpty()) && !template.getKeywords().isEmpty()) {
                // This may return null; that case falls through to the empty ThirdPart below.
                thirdPart = getThirdPartWithKeywords(template, buyer, rdoc);
            }
        }

        if (thirdPart == null) {
            // An empty ThirdPart stands for no match, so callers and the bean never see null here.
            thirdPart = new ThirdPart();
        }

        bean.setThirdPart(thirdPart);
        return thirdPart;
    }

    /**
     * This is the same two-step search as getThirdPart, run over sharable third parts instead of
     * the buyer's own. The result is stored as a SharedThirdPart or as null when nothing is found.
     */
    private void tryToGetSharedThirdPart(ThirdPartTemplate template, DocumentBean bean, RDocument rdoc, List<DetectedValueInfo> indexes) {
        ThirdPart thirdPart = null;
        if (indexes != null && !indexes.isEmpty()) {
            AThirdPart.THIRD_PART_TYPE partType = bean.getDocumentType().getPartType();

            Iterable<ThirdPart> corps = thirdPartService.getSharableThirdPartsByBuyerAndDifferentValue(indexes, partType);
            thirdPart = getScoredCorporates(corps, indexes);
        }

        //if some index is not solved, and we have the template that say we have to do the corporate search with keywords, do it
        if ((thirdPart == null || thirdPart.knowIfEmpty()) && !template.getKeywords().isEmpty()) {
            thirdPart = getShareableThirdPartWithKeywords(template, rdoc);
        }

        SharedThirdPart sharedThirdPart = null;

        // If we are smart and we detect a thirdpart from sharable companies but this third part already exist in the buyer third part database
        // we need to marque it as a possibility (suggestedThirdPartID)
        if (thirdPart != null) {
            // This reads the buyer from the bean rather than from a parameter, so the bean must
            // carry a buyer with an id whenever sharing is enabled.
            ThirdPart suggestedThirdpart = thirdPartService.getBestSimilarThirdPart(thirdPart.getName(),  bean.getTemplateID(), bean.getBuyer().getId());
            // Only the id of the shared part is kept, with an optional pointer to the buyer's
            // closest existing part.
            sharedThirdPart = new SharedThirdPart(thirdPart.getId());

            if (suggestedThirdpart != null) {
                sharedThirdPart.setSuggestedThirdPartID(suggestedThirdpart.getId());
            }
        }

        bean.setSharedThirdPart(sharedThirdPart);
    }

    /********************* Scoring part **********************/

    /**
     * The comparison between the values extracted and the values from the corporate are made with a similarity function.
     * With this score (the sum of all similarities) we choose the scored biggest as the corporate who match the document.
     *
     * @param thirdParts Candidate corporates found with the values extracted from the document
     * @param values     Values extracted from the document who has a possible corporate field.
     * @return Corporate with the biggest score
     */
    private ThirdPart getScoredCorporates(Iterable<ThirdPart> thirdParts, List<DetectedValueInfo> values) {
        ThirdPart thirdPart = null;
        OBPairValue<ThirdPart, Double> thirdPartFound = null;
        // The Iterable is traversed once for the emptiness check and again for the stream, so it
        // must support repeated iteration.
        if (thirdParts != null && thirdParts.iterator().hasNext() && values != null && !values.isEmpty()) {
            thirdPartFound = StreamSupport.stream(thirdParts.spliterator(), false).map(t -> new OBPairValue<>(t, t.getValues().stream()
                    .mapToDouble(tValue -> values.stream().filter(v -> tValue.getId().equals(v.getId()) && v.getValue() != null).mapToDouble(v -> {
                        // Only extracted values whose id matches the candidate value's id and
                        // whose text is non-null are compared. For example, a name similarity of
                        // 0.9 and a second-field similarity of 0.6 give a score of 0.9, because
                        // 0.6 is under the threshold.
                        double similarity = similarityService.calculateTextSimilarity(v.getValue(), tValue.getValue());
                        if (similarity > 0.75) {
                            return similarity;
                        }
                        return 0;
                    }).sum()).sum())).reduce(new OBPairValue<>(new ThirdPart(), 0d), (a, b) -> a.getValue() > b.getValue() ? a : b);
        }

        // A best score of 0 means no candidate had any value above the threshold, so the method
        // returns null.
        if (thirdPartFound != null && thirdPartFound.getValue() > 0) {
            thirdPart = thirdPartFound.getKey();
        }

        return thirdPart;
    }

    /***************** KEYWORDS PART *****************/

    /**
     * Searches the buyer's keywords of the template part type for a third part matching the document full text.
     */
    private ThirdPart getThirdPartWithKeywords(ThirdPartTemplate template, Buyer buyer, RDocument rDocument) {
        // A buyer without a keyword set gets null, which leaves the caller's empty-part fallback
        // in effect.
        Keywords keywords = keywordCorporateService.getKeywordsByBuyerId(buyer.getId());

        if (keywords != null) {
            // Only keywords for the template's part type are searched.
            List<Keyword> keywordFilter = keywords.getKeywordsByThirdPartType(template.getDocumentType().getPartType());
            return getThirdPartWithKeywordContent(template, keywordFilter, rDocument);
        }

        return null;
    }

    /**
     * Searches all sharable keywords of the template part type for a third part matching the document full text.
     */
    private ThirdPart getShareableThirdPartWithKeywords(ThirdPartTemplate template, RDocument rDocument) {
        // These are sharable keywords across buyers, limited to the part type.
        List<Keyword> keywords = keywordCorporateService.getAllShareableKeywords(template.getDocumentType().getPartType());
        return getThirdPartWithKeywordContent(template, keywords, rDocument);
    }

    private ThirdPart getThirdPartWithKeywordContent(ThirdPartTemplate template, List<Keyword> keywords, RDocument rDocument) {
        if (keywords != null && !keywords.isEmpty()) {
            ThirdPart thirdPartFound = null;

            ElementExtractorFullText extractor = null;
            // The first extractor of the full-text kind supplies the text; without one, the
            // keyword search returns null.
            for (DocIndexExtractorImpl e : template.getExtractorsImpl()) {
                if (e.getValueExtractor() instanceof ElementExtractorFullText) {
                    extractor = (ElementExtractorFullText) e.getValueExtractor();
                    break;
                }
            }

            if (extractor != null) {
                // The result maps keyword targets to weights; the keys are treated as third part
                // ids below.
                Map<Object, Double> result = beeHiveEngine.applyWeighted(Option.apply(extractor.getFullText(rDocument)), keywords.stream());
                if (result != null && result.size() > 0) {

                    Iterator<Map.Entry<Object, Double>> iterator = result.entrySet().iterator();

                    // The first key in the map's iteration order that resolves to an existing
                    // third part is chosen. Ids that resolve to nothing are skipped.
                    while (thirdPartFound == null && iterator.hasNext()) {
                        // The keys must be String ids, or the cast throws ClassCastException.
                        String thirdPartId = (String) iterator.next().getKey();
                        ThirdPart thirdPartTemp = thirdPartService.getThirdPartById(thirdPartId);
                        if (thirdPartTemp != null) {
                            thirdPartFound = thirdPartTemp;
                        }
                    }

                }
            }

            return thirdPartFound;
        }
        return null;

    }


    /**
     * Collects the values extracted on every page, cleaned, without the values excluded by the buyer
     * and without duplicates.
     *
     * @param corporatePageIndexes Values extracted per page
     * @param buyer Buyer for the extracted values
     * @return List of the distinct remaining values
     */
    private List<DetectedValueInfo> getStringDocIndexesMap(Map<Integer, List<IndexInfo>> corporatePageIndexes, Buyer buyer) {
        // Exclusions are cleaned and trimmed with the same routine as the extracted values, so
        // both are compared in the same form.
        List<String> infosToExclude = new ArrayList<>();
        if (buyer != null) {
            buyer.getInfosToExlude().forEach(e -> infosToExclude.add(DataUtil.cleanWithDotString(e).trim()));
        }

        List<DetectedValueInfo> indexes = new ArrayList<>();
        for (Map.Entry<Integer, List<IndexInfo>> corporatePageIndex : corporatePageIndexes.entrySet()) {
            List<DetectedValueInfo> remainingValues = removeExcludeValues(corporatePageIndex.getValue(), infosToExclude);
            indexes.addAll(remainingValues);
        }

        // Duplicates are removed according to DetectedValueInfo.equals.
        return indexes.stream().distinct().collect(Collectors.toList());
    }

    private List<DetectedValueInfo> removeExcludeValues(List<IndexInfo> indexInfos, List<String> excludedValues) {
        return indexInfos
                .stream()
                .map(v -> new DetectedValueInfo(v.getId(), DataUtil.cleanWithDotString(v.getValue().getText()), v.getValue().getText(), v.getValue().getRectangle(), v.getNumPage()))
                .filter(v -> !containOrContainSomethingLike(excludedValues, v.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * The test is whether an exclusion contains the value, not the reverse, and it ignores case.
     * For example, the exclusion "acme corp paris" removes an extracted "ACME", but "acme corp
     * paris 75" is kept. Null values are never excluded.
     */
    private boolean containOrContainSomethingLike(List<String> excludeValues, String value) {
        if (value != null) {
            for (String excludeValue : excludeValues) {
                if (excludeValue.toLowerCase().contains(value.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    private DetectedThirdPart buildDetectedThirdPart(ThirdPartTemplate template, DocumentBean bean, ThirdPart thirdPart, List<DetectedValueInfo> indexInfos) {
        DocumentType documentType = bean.getDocumentType();
        List<DetectedValueInfo> detectedValueInfos = buildDetectedValueInfos(template, thirdPart, indexInfos);
        // The two leading fields are left empty; the type is derived from the document type.
        DetectedThirdPart detectedThirdPart = new DetectedThirdPart("", "", AThirdPart.getTypeFromDocumentType(documentType), detectedValueInfos);

        bean.setDetectedThirdPart(detectedThirdPart);
        return detectedThirdPart;
    }

    /**
     * Exactly one entry is produced per template extractor, in extractor order. When nothing was
     * extracted for an id, the entry is a placeholder with empty text, no rectangle and page -1.
     */
    private List<DetectedValueInfo> buildDetectedValueInfos(ThirdPartTemplate template, ThirdPart thirdPart, List<DetectedValueInfo> indexInfos) {
        List<DetectedValueInfo> detectedValueInfos = new ArrayList<>();

        if (template != null && template.getExtractors() != null && !template.getExtractors().isEmpty()) {
            template.getExtractors().forEach(e -> {
                ValueInfo valueInfo = thirdPart.getValueInfo(e.getId());
                if (indexInfos.stream().anyMatch(i -> i.getId().equals(e.getId()))) {
                    List<DetectedValueInfo> listFiltered = indexInfos.stream().filter(i -> i.getId().equals(e.getId())).collect(Collectors.toList());

                    OBPairValue<DetectedValueInfo, Double> pairFound = listFiltered.stream().map(iFiltered -> {
                        // When the found part has a value for this id, each candidate is scored by
                        // its similarity to that value.
                        if (valueInfo != null) {
                            return new OBPairValue<>(iFiltered, similarityService.calculateTextSimilarity(valueInfo.getValue(), iFiltered.getValue()));
                        } else {
                            // a value with no text (kept by the exclusion filter) has no length
                            double length = iFiltered.getValue() != null ? iFiltered.getValue().length() : 0d;
                            //bonus to first index
                            if (listFiltered.indexOf(iFiltered) == 0) {
                                length *= 1000d;
                            }
                            return new OBPairValue<>(iFiltered, length);
                        }
                    }).reduce(new OBPairValue<>(null, 0d), (a, b) -> {
                        if (a.getValue() > b.getValue() && !containsValue(a.getKey(), b.getKey())) {
                            return a;
                        } else {
                            return b;
                        }
                    });

                    if (pairFound != null) {
                        detectedValueInfos.add(pairFound.getKey());
                    } else {
                        detectedValueInfos.add(new DetectedValueInfo(e.getId(), "", "", null, -1));
                    }
                } else {
                    detectedValueInfos.add(new DetectedValueInfo(e.getId(), "", "", null, -1));
                }
            });
        }

        return detectedValueInfos;
    }

    /**
     * This returns true only when both values are non-null and the second's text contains the
     * first's.
     */
    private boolean containsValue(DetectedValueInfo first, DetectedValueInfo second) {
        return first != null && first.getValue() != null && second != null && second.getValue() != null && second.getValue().contains(first.getValue());
    }

}
