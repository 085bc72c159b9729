// Stand-in for the BeeHive keyword engine, an outside library that can't be had: a small working
// replacement written from its caller (ThirdPartFinder), which weighs third parts by the keywords found in a text.
package com.drarotro.beehive.engine;

import com.drarotro.easycapture.core.model.part.keyword.Keyword;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import scala.Option;

public class BeeHiveEngine {

    /**
     * Sums, per third part id, the weights of its keywords that occur in the text, case ignored.
     *
     * @return the third part ids with a positive sum, the highest first; empty without a text
     */
    public Map<Object, Double> applyWeighted(final Option<String> pText, final Stream<Keyword> pKeywords) {
        final Map<Object, Double> result = new LinkedHashMap<>();
        if (pText.isEmpty()) {
            return result;
        }
        final String text = pText.get().toLowerCase(Locale.ROOT);
        final Map<String, Double> weights = new HashMap<>();
        pKeywords.filter(k -> k.getThirdPartId() != null && k.getValue() != null && !k.getValue().isEmpty()
                && text.contains(k.getValue().toLowerCase(Locale.ROOT)))
                .forEach(k -> weights.merge(k.getThirdPartId(), k.getWeight(), Double::sum));
        weights.entrySet().stream().filter(e -> e.getValue() > 0).sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .forEach(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }
}
