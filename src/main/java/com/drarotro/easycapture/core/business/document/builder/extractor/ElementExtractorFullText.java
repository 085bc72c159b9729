package com.drarotro.easycapture.core.business.document.builder.extractor;

import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Value extractor giving the whole text of a document, which the keyword search of third parts reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ElementExtractorFullText {

    /**
     * The text of every page, one line of text per recognised line.
     */
    public String getFullText(final RDocument pDocument) {
        final StringBuilder text = new StringBuilder();
        for (int i = 1; i <= pDocument.getNbPage(); i++) {
            final RPage page = pDocument.getPage(i);
            if (page != null && page.getText() != null) {
                text.append(page.getText()).append('\n');
            }
        }
        return text.toString();
    }
}
