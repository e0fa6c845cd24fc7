/*
 * Provides short static entry points that forward to Kotlin's collection helpers: building lists,
 * reading sizes, adding elements, converting to a list or set, and joining two iterables.
 */
package kotlin.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class CollectionsKt extends CollectionsKt___CollectionsKt {
    public static <T> List<T> b(T element) {
        return CollectionsKt__CollectionsJVMKt.listOf(element);
    }

    public static <T> List<T> e(T... elements) {
        return CollectionsKt__CollectionsKt.listOf(elements);
    }

    public static <T> List<T> f(List<T> list) {
        // An empty list becomes the shared empty list, a one-element list becomes an immutable
        // singleton, and a larger list is returned as is.
        return CollectionsKt__CollectionsKt.optimizeReadOnlyList(list);
    }

    public static void g() {
        // Always throws, signalling that an element index went past Int range.
        CollectionsKt__CollectionsKt.throwIndexOverflow();
    }

    public static int h(Iterable<?> iterable, int value) {
        // Returns the size for a Collection, or the given value for any other Iterable, for
        // example 10 as a capacity guess.
        return CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, value);
    }

    public static <T> boolean i(Collection<? super T> collection, Iterable<? extends T> iterable) {
        return CollectionsKt__MutableCollectionsKt.addAll(collection, iterable);
    }

    public static <T> List<T> k(Iterable<? extends T> iterable) {
        return CollectionsKt___CollectionsKt.toList(iterable);
    }

    public static <T> Set<T> n(Iterable<? extends T> iterable) {
        return CollectionsKt___CollectionsKt.toSet(iterable);
    }

    public static <T> List<T> o(Iterable<? extends T> iterable, Iterable<? extends T> other) {
        // Builds a new list with the elements of the first iterable followed by those of the
        // second.
        return CollectionsKt___CollectionsKt.plus(iterable, other);
    }
}
