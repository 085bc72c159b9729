package com.drarotro.easycapture.core.business.document.builder.rules.expression;

/**
 * Whether the search keeps only the combinations of values that satisfy a rule (Required) or ignores it (None).
 */
public enum SearchConstraint {
    None, Required
}
