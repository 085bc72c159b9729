/*
 * Holds a third part of a buyer as a MongoDB document through Jongo: name and type from
 * AThirdPart, the owning buyer's id, field values by id, and account templates with a default one.
 * The three template methods match entries with equals, through contains and indexOf, so an equal
 * entry counts as already present; keepTemplateAccountEntry and addMissingTemplateAccountEntry
 * together align the list with a given one, while replaceOrAddTemplateAccountEntry swaps in a
 * single entry. They expect the template list to be non-null, and setTemplateAccountEntry stores
 * whatever it is given.
 */
package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.model.part.value.ValueInfo;

import java.util.ArrayList;
import java.util.List;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * A third part of a buyer's base, with one value per field of its third part template.
 */
public class ThirdPart extends AThirdPart {

    @MongoId
    @MongoObjectId
    private String id;
    private String buyerId;
    private List<ValueInfo> values = new ArrayList<>();
    private List<TemplateAccountEntry> templateAccountEntry = new ArrayList<>();
    private String defaultAccountTemplate;

    public ThirdPart() {
    }

    /**
     * True for a third part like a new one: nothing stored, nothing filled.
     */
    public boolean knowIfEmpty() {
        // A part with id "", a null name and a null values list counts as empty; any one of a
        // non-empty id, a name or one value makes it non-empty.
        return (id == null || id.isEmpty()) && (getName() == null || getName().isEmpty()) && (values == null || values.isEmpty());
    }

    public ValueInfo getValueInfo(final String pId) {
        if (values != null) {
            for (ValueInfo value : values) {
                // Returns the first value whose id equals pId; entries with a null id are skipped,
                // so a null pId finds nothing and the result is null.
                if (value.getId() != null && value.getId().equals(pId)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Keeps only the account templates also present in the given list.
     */
    public void keepTemplateAccountEntry(final List<TemplateAccountEntry> pTemplates) {
        // A null list keeps nothing, the same result as an empty list.
        if (pTemplates == null) {
            templateAccountEntry.clear();
        } else {
            templateAccountEntry.removeIf(t -> !pTemplates.contains(t));
        }
    }

    /**
     * Adds the given account templates not stored yet.
     */
    public void addMissingTemplateAccountEntry(final List<TemplateAccountEntry> pTemplates) {
        if (pTemplates != null) {
            // Each entry is checked against the list as it grows, so an entry given twice in
            // pTemplates is added once.
            pTemplates.stream().filter(t -> !templateAccountEntry.contains(t)).forEach(templateAccountEntry::add);
        }
    }

    public void replaceOrAddTemplateAccountEntry(final TemplateAccountEntry pTemplate) {
        // indexOf finds the first equal entry; replacing it keeps its position, otherwise the new
        // entry goes at the end.
        final int index = templateAccountEntry.indexOf(pTemplate);
        if (index >= 0) {
            templateAccountEntry.set(index, pTemplate);
        } else {
            templateAccountEntry.add(pTemplate);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(final String pId) {
        this.id = pId;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(final String pBuyerId) {
        this.buyerId = pBuyerId;
    }

    public List<ValueInfo> getValues() {
        return values;
    }

    public void setValues(final List<ValueInfo> pValues) {
        this.values = pValues;
    }

    public List<TemplateAccountEntry> getTemplateAccountEntry() {
        return templateAccountEntry;
    }

    public void setTemplateAccountEntry(final List<TemplateAccountEntry> pTemplateAccountEntry) {
        this.templateAccountEntry = pTemplateAccountEntry;
    }

    public String getDefaultAccountTemplate() {
        return defaultAccountTemplate;
    }

    public void setDefaultAccountTemplate(final String pDefaultAccountTemplate) {
        this.defaultAccountTemplate = pDefaultAccountTemplate;
    }

    /**
     * Writes the same field as setDefaultAccountTemplate.
     */
    public void setDefaultTemplate(final String pDefaultTemplate) {
        this.defaultAccountTemplate = pDefaultTemplate;
    }
}
