package com.drarotro.easycapture.core.business.document.builder.rules.expression;

import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.services.scripting.ScriptService;

import java.util.Collection;
import java.util.List;

/**
 * A rule written as a condition on index ids, in the language of ScriptService: "TOTAL_TTC = TOTAL_HT + TOTAL_TVA".
 */
public class RuleIndexFormula extends ARuleIndexExpression {

    private String formula;

    public String getFormula() {
        return formula;
    }

    public void setFormula(final String pFormula) {
        this.formula = pFormula;
    }

    @Override
    public Collection<String> referencedIndexIds() {
        return ScriptService.variablesOf(formula);
    }

    /**
     * False only when the values are all there and the condition is false.
     */
    @Override
    public boolean isRuleValid(final List<IndexInfo> pCombination) {
        final Object result = ScriptService.evaluate(formula, id -> IndexInfo.textOf(pCombination, id));
        return !Boolean.FALSE.equals(result);
    }
}
