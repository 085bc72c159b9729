/*
 * Holds a key and a value in final fields, so neither reference changes after construction; null
 * is accepted for both.
 */
package com.drarotro.easycapture.core.accounting.export;

/**
 * An immutable key and value.
 */
public class OBPairValue<K, V> {

    private final K key;
    private final V value;

    public OBPairValue(final K pKey, final V pValue) {
        this.key = pKey;
        this.value = pValue;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
