package com.drarotro.easycapture.core.template;

/**
 * Who a customised template was made for: a buyer template of type BUYER wins over the third part's template.
 */
public enum CustomType {
    BUYER, THIRDPART
}
