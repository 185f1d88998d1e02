// Stand-in for Minecraft's SortedArraySet (written for this project): a set kept sorted in an array list.
package net.minecraft.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SortedArraySet<T> extends AbstractSet<T> {
    private final List<T> items = new ArrayList<>();
    private final Comparator<? super T> order;

    public SortedArraySet(Comparator<? super T> order) { this.order = order; }

    public boolean add(T item) {
        int i = Collections.binarySearch(items, item, order);
        if (i >= 0) return false;
        items.add(-i - 1, item);
        return true;
    }

    public Iterator<T> iterator() { return items.iterator(); }

    public int size() { return items.size(); }
}
