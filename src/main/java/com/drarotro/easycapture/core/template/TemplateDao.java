package com.drarotro.easycapture.core.template;

import java.util.List;

/**
 * Storage of the generic templates.
 */
public interface TemplateDao {

    /**
     * @return the template, or null when the id is null or unknown
     */
    Template getById(String pId);

    /**
     * @return the oldest generic template of that type (the default one), or null
     */
    Template getFirstByDocumentType(DocumentType pDocumentType);

    List<Template> getAll();

    void save(Template pTemplate);

    void delete(String pId);
}
