package kotlin.collections;

import java.util.List;

/**
 * Static entry points for array helpers; each method only forwards to its delegate class.
 */
public final class ArraysKt extends ArraysKt___ArraysKt {
    public static Object[] c(Object[] array, Object[] target, int first, int second, int third, int fourth, Object extra) {
        return ArraysKt___ArraysJvmKt.copyInto(array, target, first, second, third);
    }

    public static <T> List<T> e(T[] array) {
        return ArraysKt___ArraysKt.filterNotNull(array);
    }

    public static char h(char[] chars) {
        return ArraysKt___ArraysKt.first(chars);
    }

    public static <T> T i(T[] array) {
        // The result is cast to T unchecked, so a wrong type fails at the caller.
        return (T) ArraysKt___ArraysKt.firstOrNull(array);
    }

    public static <T> List<T> j(T[] array) {
        return ArraysKt___ArraysKt.toList(array);
    }
}
