/* Stand-in for an obfuscated library internal (not served): the source type app/payload/NamedPayloadSet lists. */
package source;

public interface PayloadSource {
}
