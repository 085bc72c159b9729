package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.part.value.ValueInfo;

/**
 * A free value of a buyer, sent as the DMS metadata bound to its id.
 */
public class AdditionalInformation extends ValueInfo {
}
