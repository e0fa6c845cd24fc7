/*
 * Adds to a named payload the set of PayloadSource objects it exposes.
 */
package app.payload;

import java.util.Set;

public interface NamedPayloadSet extends NamedPayload {
    Set<source.PayloadSource> getSources();
}
