package com.drarotro.easycapture.core.business.flatDetections.index;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;

/**
 * A bound with only a position, used to cut sorted sets of values; never stored.
 */
public class FakeIndexInfo extends IndexInfo {

    public FakeIndexInfo(final DetectionUnitSource pValue) {
        super(null, 0, IndexInfoSource.NONE, null, pValue, null);
    }
}
