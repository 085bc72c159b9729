package com.drarotro.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Operations on lists and streams.
 */
public final class ListOperationUtils {

    private ListOperationUtils() {
    }

    /** Keeps the elements that are instances of pType (the same instances), in order. */
    public static <T> Stream<T> filterAndCastList(final Stream<?> pSource, final Class<T> pType) {
        return pSource.filter(pType::isInstance).map(pType::cast);
    }

    /**
     * Every tuple of elements of pList (repetition allowed) whose length is between pMinSize and pMaxSize and that
     * pIsValid accepts, shorter tuples first, then by element index. pIsValid must reject every extension of a
     * tuple it rejects: rejected tuples are not extended.
     */
    public static <T> List<List<T>> getCartesianProductOfList(final List<T> pList, final int pMinSize, final int pMaxSize,
            final Predicate<List<T>> pIsValid) {
        List<List<T>> result = new ArrayList<>();
        List<List<T>> level = new ArrayList<>();
        level.add(new ArrayList<>());
        for (int size = 1; size <= pMaxSize && !level.isEmpty(); size++) {
            List<List<T>> next = new ArrayList<>();
            for (List<T> tuple : level) {
                for (T element : pList) {
                    List<T> extended = new ArrayList<>(tuple);
                    extended.add(element);
                    if (pIsValid.test(extended)) {
                        next.add(extended);
                    }
                }
            }
            if (size >= pMinSize) {
                result.addAll(next);
            }
            level = next;
        }
        return result;
    }
}
