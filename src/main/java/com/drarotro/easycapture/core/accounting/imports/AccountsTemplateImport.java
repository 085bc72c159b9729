/*
 * Stores one layout for parsing an uploaded file, persisted in Mongo with an ObjectId id. The
 * constructor fixes the name, type, default flag, separator, header count and column list. Only
 * the default flag and the author can change afterwards, through their setters.
 */
package com.drarotro.easycapture.core.accounting.imports;

import java.util.List;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * How the client reads a file of the given type (e.g. a chart of accounts): the separator, the
 * header lines to skip and the field held by each column.
 */
public class AccountsTemplateImport {

    @MongoId
    @MongoObjectId
    private String id;
    private String name;
    private String type;
    private boolean defaultTemplate;
    /**
     * Literal separator string: ";" or "," in the built-in layouts.
     */
    private String separator;
    /**
     * Number of leading lines to skip; the built-in layouts use 1 for a single header row.
     */
    private int headerLines;
    /**
     * Column names in file order. With [number, label, type], the first field of a row is read as
     * the account number.
     */
    private List<String> columns;
    private String author;

    public AccountsTemplateImport() {
    }

    public AccountsTemplateImport(final String pName, final String pType, final boolean pDefaultTemplate,
                                  final String pSeparator, final int pHeaderLines, final List<String> pColumns) {
        this.name = pName;
        this.type = pType;
        this.defaultTemplate = pDefaultTemplate;
        this.separator = pSeparator;
        this.headerLines = pHeaderLines;
        // Kept as given, not copied, so this object and the caller share the same list.
        this.columns = pColumns;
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

    public String getSeparator() {
        return separator;
    }

    public int getHeaderLines() {
        return headerLines;
    }

    public List<String> getColumns() {
        return columns;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(final String pAuthor) {
        this.author = pAuthor;
    }
}
