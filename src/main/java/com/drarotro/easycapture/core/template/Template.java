package com.drarotro.easycapture.core.template;

import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.business.document.builder.DocIndexArticleLine;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorSimpleGroup;
import com.drarotro.easycapture.core.business.document.builder.DocIndexGroupedExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexScriptExtractor;
import com.drarotro.easycapture.core.business.document.builder.SimpleDocIndexExtractor;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import play.libs.Json;

/**
 * The indexes of a kind of document and how to find them. A generic template is its own parent; a buyer's or
 * third parts' template derives from a generic one (parentID) and may be changed for them.
 */
public class Template {

    @MongoId
    @MongoObjectId
    private String id;
    private String parentID;
    private String name;
    private DocumentType documentType;
    private CustomType customType;
    private boolean autoSend;
    private boolean accountingEnable;
    // stays null when absent: a template created without extractors takes its generic template's ones
    private List<DocIndexExtractor> extractors;
    private List<IndexToDisplay> indexesToDisplay;
    // the third parts using this template, for the third parts' templates
    private List<String> thirdPartIDs;

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(final String pParentID) {
        this.parentID = pParentID;
    }

    public String getName() {
        return name;
    }

    public void setName(final String pName) {
        this.name = pName;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(final DocumentType pDocumentType) {
        this.documentType = pDocumentType;
    }

    public CustomType getCustomType() {
        return customType;
    }

    public void setCustomType(final CustomType pCustomType) {
        this.customType = pCustomType;
    }

    public boolean getAutoSend() {
        return autoSend;
    }

    public void setAutoSend(final boolean pAutoSend) {
        this.autoSend = pAutoSend;
    }

    public boolean getAccountingEnable() {
        return accountingEnable;
    }

    public void setAccountingEnable(final boolean pAccountingEnable) {
        this.accountingEnable = pAccountingEnable;
    }

    public List<DocIndexExtractor> getExtractors() {
        return extractors;
    }

    public void setExtractors(final List<DocIndexExtractor> pExtractors) {
        this.extractors = pExtractors;
    }

    public List<IndexToDisplay> getIndexesToDisplay() {
        return indexesToDisplay;
    }

    public void setIndexesToDisplay(final List<IndexToDisplay> pIndexesToDisplay) {
        this.indexesToDisplay = pIndexesToDisplay;
    }

    public List<String> getThirdPartIDs() {
        return thirdPartIDs;
    }

    public void setThirdPartIDs(final List<String> pThirdPartIDs) {
        this.thirdPartIDs = pThirdPartIDs;
    }

    /**
     * The activated root extractors, null when there are no extractors.
     */
    @JsonIgnore
    public List<DocIndexExtractor> getActiveExtractors() {
        return extractors == null ? null : extractors.stream().filter(DocIndexExtractor::IsActivated).collect(Collectors.toList());
    }

    /**
     * The activated root extractors found alone: no rule, no deduction, read by no other extractor.
     */
    @JsonIgnore
    public List<DocIndexExtractorImpl> getIndexesWithoutRulesOrGroup() {
        final Set<String> read = readIds();
        return activeRoots(DocIndexExtractorImpl.class).filter(e -> !isCombined(e, read)).collect(Collectors.toList());
    }

    /**
     * The activated groups and the root extractors with rules, deduction or read by others, in sets whose values
     * must be combined together: two extractors are in one set when one reads the other.
     */
    @JsonIgnore
    public List<List<DocIndexExtractor>> getSetOfExtracorsWithRules() {
        final Set<String> read = readIds();
        final List<Set<String>> setIds = new ArrayList<>();
        final List<List<DocIndexExtractor>> sets = new ArrayList<>();
        activeRoots(DocIndexExtractor.class).filter(e -> e instanceof DocIndexExtractorSimpleGroup
                || e instanceof DocIndexExtractorImpl && isCombined((DocIndexExtractorImpl) e, read)).forEach(e -> {
            final Set<String> ids = new HashSet<>(readBy(e));
            ids.addAll(ownIds(e));
            final List<DocIndexExtractor> set = new ArrayList<>();
            for (int i = sets.size() - 1; i >= 0; i--) {
                if (!Collections.disjoint(setIds.get(i), ids)) {
                    ids.addAll(setIds.remove(i));
                    set.addAll(sets.remove(i));
                }
            }
            set.add(e);
            setIds.add(ids);
            sets.add(set);
        });
        return sets;
    }

    /**
     * The root extractors of that class.
     */
    public <T extends DocIndexExtractor> List<T> getExtractorByClass(final Class<T> pClass) {
        return extractors == null ? new ArrayList<>() : ListOperationUtils.filterAndCastList(extractors.stream(), pClass).collect(Collectors.toList());
    }

    /**
     * Every script extractor, also those in groups and article lines.
     */
    @JsonIgnore
    public List<DocIndexScriptExtractor> getScriptExtractors() {
        return ListOperationUtils.filterAndCastList(leaves(), DocIndexScriptExtractor.class).collect(Collectors.toList());
    }

    /**
     * Every leaf extractor, also those in groups and article lines.
     */
    @JsonIgnore
    public List<SimpleDocIndexExtractor> getAllSimpleDocIndexExtractor() {
        return ListOperationUtils.filterAndCastList(leaves(), SimpleDocIndexExtractor.class).collect(Collectors.toList());
    }

    /**
     * The root extractor with that id, or the root group or article line holding it, or null.
     */
    public DocIndexExtractor getExtractorOrParentExtractorByID(final String pId) {
        return extractors == null ? null : extractors.stream().filter(e -> Objects.equals(e.getId(), pId) || e instanceof DocIndexGroupedExtractor
                && ((DocIndexGroupedExtractor) e).getDocIndexExtractors().stream().anyMatch(c -> Objects.equals(c.getId(), pId)))
                .findFirst().orElse(null);
    }

    public boolean isControlDuplicateIndex(final String pIndexId) {
        return getAllSimpleDocIndexExtractor().stream().anyMatch(e -> e.isControlDuplicate() && Objects.equals(e.getId(), pIndexId));
    }

    /**
     * The leaf extractors, those of a group repeated for each of its rows: row n > 1 named id_(n-1).
     * The extractors of article lines are left out.
     */
    @JsonIgnore
    public List<DocIndexExtractor> getExtractorsMultiplyByGroupIteration() {
        final List<DocIndexExtractor> result = new ArrayList<>();
        for (final DocIndexExtractor extractor : extractors != null ? extractors : Collections.<DocIndexExtractor>emptyList()) {
            if (extractor instanceof SimpleDocIndexExtractor) {
                result.add(extractor);
            } else if (extractor instanceof DocIndexExtractorSimpleGroup) {
                final DocIndexExtractorSimpleGroup group = (DocIndexExtractorSimpleGroup) extractor;
                for (int row = 0; row < Math.max(1, group.getMaxIterationNumber()); row++) {
                    for (final DocIndexExtractor child : group.getDocIndexExtractors()) {
                        if (row == 0) {
                            result.add(child);
                        } else {
                            final DocIndexExtractor copy = Json.fromJson(Json.toJson(child), DocIndexExtractor.class);
                            copy.setId(child.getId() + "_" + row);
                            result.add(copy);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * A hash of the extraction settings, the same on every run: it changes when the extractors change.
     */
    public int calculHash() {
        return extractors == null ? 0 : Json.toJson(extractors).toString().hashCode();
    }

    /**
     * A copy sharing nothing with this template.
     */
    public Template copy() {
        return Json.fromJson(Json.toJson(this), Template.class);
    }

    /**
     * Replaces the extractor of the same id wherever it is, else adds it to the group or article line parentId,
     * else at the root.
     */
    public void addExtractor(final DocIndexExtractor pExtractor, final String pParentId) {
        if (extractors == null) {
            extractors = new ArrayList<>();
        }
        if (!replace(extractors, pExtractor) && extractors.stream().filter(e -> e instanceof DocIndexGroupedExtractor)
                .noneMatch(g -> replace(((DocIndexGroupedExtractor) g).getDocIndexExtractors(), pExtractor))) {
            final DocIndexExtractor parent = getExtractorOrParentExtractorByID(pParentId);
            if (parent instanceof DocIndexGroupedExtractor && Objects.equals(parent.getId(), pParentId)) {
                ((DocIndexGroupedExtractor) parent).getDocIndexExtractors().add(pExtractor);
            } else {
                extractors.add(pExtractor);
            }
        }
    }

    /**
     * Removes the extractor of that id, at the root or in a group or article line.
     */
    public void removeExtractor(final String pId) {
        if (extractors != null) {
            extractors.removeIf(e -> Objects.equals(e.getId(), pId));
            extractors.stream().filter(e -> e instanceof DocIndexGroupedExtractor)
                    .forEach(g -> ((DocIndexGroupedExtractor) g).getDocIndexExtractors().removeIf(e -> Objects.equals(e.getId(), pId)));
        }
    }

    /**
     * The template of the list deriving from that generic template, or null.
     */
    public static Template findByParent(final Collection<Template> pTemplates, final String pParentId) {
        return pTemplates == null || pParentId == null ? null
                : pTemplates.stream().filter(t -> pParentId.equals(t.getParentID())).findFirst().orElse(null);
    }

    /**
     * Puts the extractor in place of the one of the same id in the list; false when there is none.
     */
    public static boolean replace(final List<DocIndexExtractor> pList, final DocIndexExtractor pExtractor) {
        for (int i = 0; i < pList.size(); i++) {
            if (Objects.equals(pList.get(i).getId(), pExtractor.getId())) {
                pList.set(i, pExtractor);
                return true;
            }
        }
        return false;
    }

    private Stream<DocIndexExtractor> leaves() {
        return extractors == null ? Stream.empty() : extractors.stream().flatMap(e -> e instanceof DocIndexGroupedExtractor
                ? ((DocIndexGroupedExtractor) e).getDocIndexExtractors().stream() : Stream.of(e));
    }

    private <T extends DocIndexExtractor> Stream<T> activeRoots(final Class<T> pClass) {
        final List<DocIndexExtractor> active = getActiveExtractors();
        return active == null ? Stream.empty() : ListOperationUtils.filterAndCastList(active.stream(), pClass)
                .filter(e -> !(e instanceof DocIndexArticleLine));
    }

    private boolean isCombined(final DocIndexExtractorImpl pExtractor, final Set<String> pRead) {
        return !pExtractor.referencedIndexIds().isEmpty() || pRead.contains(pExtractor.getId());
    }

    // ids read by the rules and deductions of the activated root extractors and groups
    private Set<String> readIds() {
        final Set<String> read = new HashSet<>();
        activeRoots(DocIndexExtractor.class).forEach(e -> read.addAll(readBy(e)));
        return read;
    }

    private static Set<String> readBy(final DocIndexExtractor pExtractor) {
        if (pExtractor instanceof DocIndexExtractorImpl) {
            return ((DocIndexExtractorImpl) pExtractor).referencedIndexIds();
        }
        final Set<String> read = new HashSet<>();
        if (pExtractor instanceof DocIndexGroupedExtractor) {
            ((DocIndexGroupedExtractor) pExtractor).getDocIndexExtractorImpls().forEach(c -> read.addAll(c.referencedIndexIds()));
        }
        return read;
    }

    private static Set<String> ownIds(final DocIndexExtractor pExtractor) {
        if (pExtractor instanceof DocIndexGroupedExtractor) {
            return ((DocIndexGroupedExtractor) pExtractor).getDocIndexExtractors().stream().map(DocIndexExtractor::getId)
                    .collect(Collectors.toSet());
        }
        return Collections.singleton(pExtractor.getId());
    }
}
