package com.drarotro.easycapture.core.dao.template;

import com.drarotro.easycapture.core.template.Template;

import java.util.List;

/**
 * Storage of the third parts' templates; one template may be shared by several third parts (thirdPartIDs).
 */
public interface AssociatedTemplateDAO {

    /**
     * @return the template, or null when the id is null or unknown
     */
    Template getById(String pId);

    /**
     * @return the third part's template deriving from that generic template, or null
     */
    Template getByThirdPart(String pThirdPartId, String pParentId);

    List<Template> getByParent(String pParentId);

    void save(Template pTemplate);

    void delete(String pId);
}
