/* Stand-in for an obfuscated library internal (not served): the empty base compat/CompatBase extends. */
package legacy;

public class LegacyBase {
}
