package com.drarotro.easycapture.core.services.external;

import org.apache.commons.lang3.StringUtils;

/**
 * Text similarity from the Levenshtein distance.
 */
public class SimilarityService {

    /**
     * @return 1 - distance / length of the longer text: 1 for equal texts, 0 when nothing is alike or a text is null.
     *         Case counts.
     */
    @SuppressWarnings("deprecation")
    public double calculateTextSimilarity(final String pFirst, final String pSecond) {
        if (pFirst == null || pSecond == null) {
            return 0d;
        }
        final int maxLength = Math.max(pFirst.length(), pSecond.length());
        if (maxLength == 0) {
            return 1d;
        }
        return 1d - (double) StringUtils.getLevenshteinDistance(pFirst, pSecond) / maxLength;
    }
}
