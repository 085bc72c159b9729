/*
 * Describes a stored export template with its name, type, default flag, Mustache text and author.
 * Built-in instances come from the four-argument constructor, which leaves id and author null. The
 * author can be set later through its setter, and the id is mapped to a Mongo ObjectId.
 */
package com.drarotro.easycapture.core.accounting.export;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * A Mustache text that turns a bundle into the file an accounting program imports.
 */
public class AccountingExportTemplate {

    @MongoId
    @MongoObjectId
    private String id;
    private String name;
    /**
     * Free-form kind of output; the built-in template uses "CSV".
     */
    private String type;
    /**
     * The built-in CSV template is created with this flag set to true.
     */
    private boolean defaultTemplate;
    /**
     * Mustache source rendered against a bundle; its tags, such as entries, lines and debit, name
     * the data fields it expects.
     */
    private String template;
    private String author;

    public AccountingExportTemplate() {
    }

    public AccountingExportTemplate(final String pName, final String pType, final boolean pDefaultTemplate, final String pTemplate) {
        this.name = pName;
        this.type = pType;
        this.defaultTemplate = pDefaultTemplate;
        this.template = pTemplate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isDefaultTemplate() {
        return defaultTemplate;
    }

    public void setDefaultTemplate(final boolean pDefaultTemplate) {
        this.defaultTemplate = pDefaultTemplate;
    }

    public String getTemplate() {
        return template;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(final String pAuthor) {
        this.author = pAuthor;
    }
}
