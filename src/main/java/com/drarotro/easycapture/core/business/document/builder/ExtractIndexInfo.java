package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.docData.DocIndexes;
import com.drarotro.easycapture.core.model.rdocument.RPage;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Chooses the value of an index among its candidates.
 */
public final class ExtractIndexInfo {

    private ExtractIndexInfo() {
    }

    /**
     * The candidate on those pages whose value is the nearest to its marker; without marker, the first one read.
     * On a tie the first one read wins. null when there is no candidate.
     */
    public static IndexInfo extractNearestIndexInfo(final List<RPage> pPages, final DocIndexes pDocIndexes) {
        final Set<Integer> numPages = pPages.stream().map(p -> p.numPage).collect(Collectors.toSet());
        IndexInfo nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (final IndexInfo candidate : pDocIndexes.toIndexInfos()) {
            if (numPages.contains(candidate.getNumPage())) {
                final double distance = candidate.getMarker() != null && candidate.getMarker().getRectangle() != null
                        ? TemplateEngine.distance(candidate.getMarker().getRectangle(), candidate.getValue().getRectangle()) : 0;
                if (distance < nearestDistance) {
                    nearest = candidate;
                    nearestDistance = distance;
                }
            }
        }
        return nearest;
    }
}
