/*
 * Stand-in for the support library's ArraySet: a java.util.Set kept in a plain array list, which
 * suits the few elements it holds.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {
    private final ArrayList<E> elements = new ArrayList<E>();

    public ArraySet() {
    }

    @Override
    public boolean add(E element) {
        if (elements.contains(element)) {
            return false;
        }
        return elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        // Insertion order, unlike the support library's, which orders by hash.
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
