/*
 * Keeps the generic templates of the third-part types in the DAO and edits the index extractors of
 * a stored one by id. loadByThirdPartType reads from the DAO, and only on a miss reads the shipped
 * classpath file and saves it. editIndex and deleteIndex both go through template(), so an unknown
 * id throws before anything changes, and then save the whole template back.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.dao.template.GenericThirdPartTemplateDAO;
import com.drarotro.easycapture.core.model.exceptions.OBWSException;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.users.User;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

import java.util.Objects;

import javax.inject.Inject;

import play.Logger;

/**
 * The generic templates of the third parts, seeded from the files conf/templates/thirdpart/TYPE.json the first time
 * one of their type is asked.
 */
public class ThirdPartTemplateService {

    private final GenericThirdPartTemplateDAO genericThirdPartTemplateDAO;

    @Inject
    public ThirdPartTemplateService(final GenericThirdPartTemplateDAO pGenericThirdPartTemplateDAO) {
        this.genericThirdPartTemplateDAO = pGenericThirdPartTemplateDAO;
    }

    /**
     * Synchronized so that two callers asking for a type not yet stored can't both read the file
     * and save two copies; it only orders the callers of this one instance.
     */
    public synchronized ThirdPartTemplate loadByThirdPartType(final AThirdPart.THIRD_PART_TYPE pType) {
        ThirdPartTemplate template = genericThirdPartTemplateDAO.getByThirdPartType(pType);
        if (template == null) {
            // A missing or unreadable file gives null, which is returned as is with nothing
            // stored, so the next call tries the file again.
            template = TemplateLoader.readShippedTemplate("templates/thirdpart/" + pType.name() + ".json", ThirdPartTemplate.class);
            if (template != null) {
                genericThirdPartTemplateDAO.save(template);
                Logger.info("Third part template " + pType + " stored");
            }
        }
        return template;
    }

    /**
     * Replaces the index of the same id in the template, or adds it.
     *
     * @return the template changed
     */
    public ThirdPartTemplate editIndex(final String pTemplateId, final DocIndexExtractor pExtractor, final User pUser) throws OBWSException {
        final ThirdPartTemplate template = template(pTemplateId);
        if (pExtractor == null || pExtractor.getId() == null) {
            throw new OBWSException("An index needs an id");
        }
        // replace swaps in the extractor for a root one with the same id, and only when none
        // matches is it appended, so this method never puts one id twice at the root.
        if (!Template.replace(template.getExtractors(), pExtractor)) {
            template.getExtractors().add(pExtractor);
        }
        genericThirdPartTemplateDAO.save(template);
        return template;
    }

    public void deleteIndex(final String pTemplateId, final String pExtractorId, final User pUser) throws OBWSException {
        final ThirdPartTemplate template = template(pTemplateId);
        // An unknown extractor id removes nothing, yet the template is still saved.
        template.getExtractors().removeIf(e -> Objects.equals(e.getId(), pExtractorId));
        genericThirdPartTemplateDAO.save(template);
    }

    private ThirdPartTemplate template(final String pTemplateId) throws OBWSException {
        final ThirdPartTemplate template = genericThirdPartTemplateDAO.getById(pTemplateId);
        if (template == null) {
            throw new OBWSException("Unknown third part template " + pTemplateId);
        }
        return template;
    }
}
