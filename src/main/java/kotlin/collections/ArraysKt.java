/*
 * Provides short static entry points that forward to Kotlin's array helpers. They copy a range
 * into another array with defaulted arguments, drop nulls, take the first element or null, and
 * convert an array to a list.
 */
package kotlin.collections;

import java.util.List;

public final class ArraysKt extends ArraysKt___ArraysKt {
    public static Object[] c(Object[] array, Object[] target, int first, int second, int third, int fourth, Object extra) {
        // fourth is the mask of arguments left at their defaults: offset 0, start 0, end array.length.
        if ((fourth & 2) != 0) first = 0;
        if ((fourth & 4) != 0) second = 0;
        if ((fourth & 8) != 0) third = array.length;
        // The forwarded arguments are the destination offset, start and end, so a mask of 14
        // copies the whole array to the front of target.
        return ArraysKt___ArraysJvmKt.copyInto(array, target, first, second, third);
    }

    public static <T> List<T> e(T[] array) {
        return ArraysKt___ArraysKt.filterNotNull(array);
    }

    public static char h(char[] chars) {
        // Throws NoSuchElementException on an empty array.
        return ArraysKt___ArraysKt.first(chars);
    }

    public static <T> T i(T[] array) {
        // Returns null for an empty array.
        return ArraysKt___ArraysKt.firstOrNull(array);
    }

    public static <T> List<T> j(T[] array) {
        return ArraysKt___ArraysKt.toList(array);
    }
}
