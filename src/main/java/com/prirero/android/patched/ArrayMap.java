/*
 * Adds Java serialization to the support library's ArrayMap. Writing stores the entry count
 * followed by each key and value in index order; reading takes them back in that same order and
 * puts each pair into the map.
 */
package com.prirero.android.patched;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The support library's ArrayMap made Serializable, so the documents holding one (the filters
 * document passed to the filter screen in its arguments) can be put in a Bundle. The entries are
 * written one by one, since the parent class keeps them in fields Java serialization skips.
 */
public class ArrayMap<K, V> extends android.support.v4.util.ArrayMap<K, V> implements Serializable {

    private static final long serialVersionUID = 4177625482951416582L;

    public ArrayMap() {
        super();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // defaultWriteObject comes first, so readObject must call defaultReadObject before it
        // reads the count.
        out.defaultWriteObject();
        out.writeInt(size());
        for (int i = 0; i < size(); i++) {
            out.writeObject(keyAt(i));
            out.writeObject(valueAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int size = in.readInt();
        // Sizing for the count up front avoids growing the arrays repeatedly while each entry is
        // put.
        ensureCapacity(size);
        for (int i = 0; i < size; i++) {
            K key = (K) in.readObject();
            V value = (V) in.readObject();
            put(key, value);
        }
    }
}
