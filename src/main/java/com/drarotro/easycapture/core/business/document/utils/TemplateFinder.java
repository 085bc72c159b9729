package com.drarotro.easycapture.core.business.document.utils;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.TemplateEngine;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;

import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Chooses the generic template of a document, which gives its type: the one already chosen for it, else the one
 * whose indexes are the most found on its first page (the oldest on a tie).
 */
public class TemplateFinder {

    private final TemplateLoader templateLoader;

    @Inject
    public TemplateFinder(final TemplateLoader pTemplateLoader) {
        this.templateLoader = pTemplateLoader;
    }

    /**
     * @return the template, null when there is no generic template
     */
    public Template apply(final RDocument pDocument, final DocumentBean pBean) {
        final Template chosen = templateLoader.loadGenericTemplate(pBean.getTemplateID());
        if (chosen != null) {
            return chosen;
        }
        final RPage page = pDocument != null ? pDocument.getPage(1) : null;
        Template best = null;
        long bestScore = -1;
        for (final Template template : templateLoader.getGenericTemplates()) {
            long score = 0;
            if (page != null) {
                score = TemplateEngine.getIndexes(template.getExtractorByClass(DocIndexExtractorImpl.class).stream()
                        .filter(DocIndexExtractor::IsActivated).collect(Collectors.toList()), page)
                        .get(page).stream().filter(d -> !d.getIndexes().isEmpty()).count();
            }
            if (score > bestScore) {
                best = template;
                bestScore = score;
            }
        }
        return best;
    }
}
