/* Stand-in for an obfuscated library internal (not served): the continuation type collector/ValueSink.emit takes. */
package p3;

public interface c_2<T> {
}
