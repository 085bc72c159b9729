/*
 * Checks Configuration's readers and the ListOperationUtils helpers against an in-memory HOCON
 * configuration.
 */
package com.drarotro.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.typesafe.config.ConfigFactory;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Rules of the configuration and list helpers that the jobs rest on.
 */
public class PlatformRulesTest {

    @Test
    public void configurationDefaultsAndLists() {
        // a is a HOCON list and b a comma-separated string; both are read as arrays, and the
        // spaces after the commas are trimmed.
        Configuration conf = new Configuration(ConfigFactory.parseString("a = [\"DMS\", \"FOLDER\"], b = \"pdf, png\", n = 3"));
        assertArrayEquals(new String[] {"DMS", "FOLDER"}, conf.getStringArray("a"));
        assertArrayEquals(new String[] {"pdf", "png"}, conf.getStringArray("b"));
        // A missing key gives an empty array for lists, null for strings and the passed default
        // for numbers.
        assertEquals(0, conf.getStringArray("absent").length);
        assertNull(conf.getString("absent"));
        assertEquals(3, conf.getInt("n", 8));
        assertEquals(8, conf.getInt("absent", 8));
        assertEquals(30000L, conf.getLong("absent", 30000L));
    }

    @Test
    public void cartesianProductKeepsValidTuplesShorterFirst() {
        // Tuples holding the same element twice are refused, so they are never extended.
        List<List<String>> product = ListOperationUtils.getCartesianProductOfList(Arrays.asList("a", "b", "c"), 2, 3,
                t -> t.stream().distinct().count() == t.size());
        // From 3 elements there are 3×2=6 ordered pairs of distinct elements and 3×2×1=6 such
        // triples; pairs come first, so index 6 holds the first triple.
        assertEquals(6 + 6, product.size());
        assertEquals(Arrays.asList("a", "b"), product.get(0));
        assertEquals(Arrays.asList("a", "b", "c"), product.get(6));
        // filterAndCastList keeps only the Integer elements, so "x" is dropped.
        assertEquals(Arrays.asList(1, 3), ListOperationUtils.filterAndCastList(Arrays.asList(1, "x", 3).stream(), Integer.class)
                .collect(java.util.stream.Collectors.toList()));
    }
}
