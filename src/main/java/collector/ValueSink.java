package collector;

import kotlin.Unit;

import p3.c_2;

/**
 * Two entry points: emit, which takes a continuation object, and accept, which takes only the
 * value.
 */
public interface ValueSink {
    Object emit(Object value, c_2<? super Unit> continuation);
    void accept(Object value);
}
