package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.document.builder.extractor.ElementExtractorFullText;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.position.ARuleIndexZone;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.services.scripting.ScriptService;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * An index read on the page: its value matches one of its patterns and stands at limitPosition from one of its
 * markers (labels). Without pattern, the value is the text standing there. Its value may be deduced from others,
 * take a default value, and be checked by rules.
 */
public class DocIndexExtractorImpl extends SimpleDocIndexExtractor {

    /**
     * Where the value stands from its marker.
     */
    public enum LIMIT_POSITION {
        RIGHT, BOTTOM, RIGHT_OR_BOTTOM, ANYWHERE
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

    private List<String> markers;
    private List<String> patterns;
    private LIMIT_POSITION limitPosition = LIMIT_POSITION.RIGHT_OR_BOTTOM;
    // text, where {ID} stands for the value of index ID
    private String defaultValue;
    // ScriptService expression computing the value from the other indexes of the combination
    private String deduceExpression;
    private List<ARuleIndexExpression> ruleIndexExpressionList;
    private List<ARuleIndexZone> ruleIndexZoneList;
    private ElementExtractorFullText valueExtractor;
    // zones drawn by a user: the values (or markers) in them are preferred
    private Map<ExtractorZoneType, Rectangle> zones;
    // page of the zones, 0 for every page
    private int zonePage;

    public List<String> getMarkers() {
        return markers;
    }

    public void setMarkers(final List<String> pMarkers) {
        this.markers = pMarkers;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public void setPatterns(final List<String> pPatterns) {
        this.patterns = pPatterns;
    }

    public LIMIT_POSITION getLimitPosition() {
        return limitPosition;
    }

    public void setLimitPosition(final LIMIT_POSITION pLimitPosition) {
        this.limitPosition = pLimitPosition;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(final String pDefaultValue) {
        this.defaultValue = pDefaultValue;
    }

    public String getDeduceExpression() {
        return deduceExpression;
    }

    public void setDeduceExpression(final String pDeduceExpression) {
        this.deduceExpression = pDeduceExpression;
    }

    public List<ARuleIndexExpression> getRuleIndexExpressionList() {
        return ruleIndexExpressionList;
    }

    public void setRuleIndexExpressionList(final List<ARuleIndexExpression> pRuleIndexExpressionList) {
        this.ruleIndexExpressionList = pRuleIndexExpressionList;
    }

    public List<ARuleIndexZone> getRuleIndexZoneList() {
        return ruleIndexZoneList;
    }

    public void setRuleIndexZoneList(final List<ARuleIndexZone> pRuleIndexZoneList) {
        this.ruleIndexZoneList = pRuleIndexZoneList;
    }

    public ElementExtractorFullText getValueExtractor() {
        return valueExtractor;
    }

    public void setValueExtractor(final ElementExtractorFullText pValueExtractor) {
        this.valueExtractor = pValueExtractor;
    }

    public Map<ExtractorZoneType, Rectangle> getZones() {
        return zones;
    }

    public void setZones(final Map<ExtractorZoneType, Rectangle> pZones) {
        this.zones = pZones;
    }

    public int getZonePage() {
        return zonePage;
    }

    public void setZonePage(final int pZonePage) {
        this.zonePage = pZonePage;
    }

    @JsonIgnore
    public boolean isDeductible() {
        return deduceExpression != null && !deduceExpression.trim().isEmpty();
    }

    public boolean haveDefaultValue() {
        return defaultValue != null && !defaultValue.isEmpty();
    }

    public IndexInfo buildIndexInfo(final int pIdUnit, final IndexInfoSource pSource, final DetectionUnitSource pMarker,
            final DetectionUnitSource pValue) {
        final IndexInfo info = new IndexInfo(getId(), 0, pSource, getType(), pValue, pMarker);
        info.setIdUnit(pIdUnit);
        return info;
    }

    /**
     * The index info of this index when nothing was found.
     */
    public IndexInfo buildIndexInfo() {
        return buildIndexInfo(0, IndexInfoSource.NONE, null, new DetectionUnitSource(""));
    }

    /**
     * The default value, its {ID} replaced by the values found for those indexes, formatted; "" when none.
     */
    public String getDefaultValue(final List<IndexInfo> pCurrentResult) {
        if (!haveDefaultValue()) {
            return "";
        }
        final Matcher matcher = PLACEHOLDER.matcher(defaultValue);
        final StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            final String found = IndexInfo.textOf(pCurrentResult, matcher.group(1));
            matcher.appendReplacement(text, Matcher.quoteReplacement(found != null ? found : ""));
        }
        matcher.appendTail(text);
        return getType().format(text.toString());
    }

    /**
     * The value computed by the deduce expression from the other values of the combination, or null.
     */
    public String deduce(final List<IndexInfo> pCombination) {
        final Object result = ScriptService.evaluate(deduceExpression,
                id -> id.equals(getId()) ? null : IndexInfo.textOf(pCombination, id));
        return result == null ? null : ScriptService.format(getType(), result);
    }

    /**
     * True when the deduced value reads another extractor of the group, so each row must compute it again.
     */
    public boolean shouldBeRecalculate(final List<DocIndexExtractorImpl> pGroupExtractors) {
        if (!isDeductible()) {
            return false;
        }
        final Set<String> read = ScriptService.variablesOf(deduceExpression);
        return pGroupExtractors.stream().anyMatch(e -> e != this && read.contains(e.getId()));
    }

    /**
     * Checks the expression rules that pass the filter (and the zone rules when asked) on the values.
     *
     * @param pCheckZoneRules also check the zone rules
     * @param pFailIfIndexMissing a rule reading an index without value fails, else it is skipped
     */
    public boolean isRuleValid(final List<IndexInfo> pInfos, final boolean pCheckZoneRules, final boolean pFailIfIndexMissing,
            final Predicate<ARuleIndexExpression> pFilter) {
        final List<String> available = pInfos.stream().filter(i -> !i.valueEmpty()).map(IndexInfo::getId).collect(Collectors.toList());
        if (ruleIndexExpressionList != null) {
            for (final ARuleIndexExpression rule : ruleIndexExpressionList) {
                if (pFilter.test(rule) && (rule.hasEnoughIndexToProcess(available) ? !rule.isRuleValid(pInfos) : pFailIfIndexMissing)) {
                    return false;
                }
            }
        }
        if (pCheckZoneRules && ruleIndexZoneList != null) {
            for (final ARuleIndexZone rule : ruleIndexZoneList) {
                if (rule.hasEnoughIndexToProcess(available) ? !rule.isRuleValid(pInfos) : pFailIfIndexMissing) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The ids of the indexes its rules and its deduction read.
     */
    public Set<String> referencedIndexIds() {
        final Set<String> ids = new HashSet<>();
        if (isDeductible()) {
            ids.addAll(ScriptService.variablesOf(deduceExpression));
        }
        if (ruleIndexExpressionList != null) {
            ruleIndexExpressionList.forEach(r -> ids.addAll(r.referencedIndexIds()));
        }
        if (ruleIndexZoneList != null) {
            ruleIndexZoneList.forEach(r -> ids.addAll(r.referencedIndexIds()));
        }
        ids.remove(getId());
        return ids;
    }

    /**
     * Sets the zone of the value or of the marker, for that page (0: every page).
     */
    public void setZone(final ExtractorZoneType pType, final Rectangle pZone, final int pPage) {
        if (zones == null) {
            zones = new EnumMap<>(ExtractorZoneType.class);
        }
        zones.put(pType, pZone);
        zonePage = pPage;
    }
}
