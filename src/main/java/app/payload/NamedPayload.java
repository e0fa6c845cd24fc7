/*
 * Declares a payload that has a name and carries extras as raw bytes.
 */
package app.payload;

public interface NamedPayload {
    String getName();
    byte[] getExtras();
}
