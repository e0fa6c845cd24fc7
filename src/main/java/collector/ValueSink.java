/*
 * Accepts values two ways: a continuation-passing emit, or a plain accept.
 */
package collector;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ValueSink {
    Object emit(Object value, Continuation<? super Unit> continuation);
    void accept(Object value);
}
