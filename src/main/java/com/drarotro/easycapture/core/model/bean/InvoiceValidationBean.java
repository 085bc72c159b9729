/*
 * Carries the body of a save or validate request as plain fields behind accessors. With
 * ignoreUnknown set, Jackson binds a body that holds extra properties instead of failing on them,
 * and any field the body omits stays null. The indexes, template, third party and the two account
 * entries arrive as whole objects. The buyer comes only as its id, so whoever handles the request
 * has to look the buyer up.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What the console sends when a user saves or validates a document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceValidationBean {

    private FlatDocumentIndexes flatDocumentIndexes;
    private Template template;
    private ThirdPart thirdPart;
    private String idBuyer;
    private AccountEntry accountEntry;
    /**
     * Sent next to accountEntry, but this class does not check that the two agree.
     */
    private TemplateAccountEntry templateAccountEntry;

    public FlatDocumentIndexes getFlatDocumentIndexes() {
        return flatDocumentIndexes;
    }

    public void setFlatDocumentIndexes(final FlatDocumentIndexes pFlatDocumentIndexes) {
        this.flatDocumentIndexes = pFlatDocumentIndexes;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(final Template pTemplate) {
        this.template = pTemplate;
    }

    public ThirdPart getThirdPart() {
        return thirdPart;
    }

    public void setThirdPart(final ThirdPart pThirdPart) {
        this.thirdPart = pThirdPart;
    }

    public String getIdBuyer() {
        return idBuyer;
    }

    public void setIdBuyer(final String pIdBuyer) {
        this.idBuyer = pIdBuyer;
    }

    public AccountEntry getAccountEntry() {
        return accountEntry;
    }

    public void setAccountEntry(final AccountEntry pAccountEntry) {
        this.accountEntry = pAccountEntry;
    }

    public TemplateAccountEntry getTemplateAccountEntry() {
        return templateAccountEntry;
    }

    public void setTemplateAccountEntry(final TemplateAccountEntry pTemplateAccountEntry) {
        this.templateAccountEntry = pTemplateAccountEntry;
    }
}
