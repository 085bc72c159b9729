package com.drarotro.easycapture.core.dao.template;

import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

/**
 * Storage of the generic templates of third parts, one per kind of third part.
 */
public interface GenericThirdPartTemplateDAO {

    /**
     * @return the template, or null when the id is null or unknown
     */
    ThirdPartTemplate getById(String pId);

    /**
     * @return the template of a document type of that kind of third part, or null
     */
    ThirdPartTemplate getByThirdPartType(AThirdPart.THIRD_PART_TYPE pType);

    void save(ThirdPartTemplate pTemplate);
}
