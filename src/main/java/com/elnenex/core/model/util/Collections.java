package com.elnenex.core.model.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Utility methods for Collections.
 */
public final class Collections {

    private Collections() {
    }

    /**
     * Return a list of the array's elements, which can grow, unlike Arrays.asList.
     * 
     * @param array the array
     * @return a new list
     */
    public static <T> List<T> asList(final T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }

    public static <T> void sort(final List<T> list, final Comparator<? super T> comparator) {
        java.util.Collections.sort(list, comparator);
    }
}
