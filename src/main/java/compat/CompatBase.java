/*
 * A deprecated subclass of legacy.LegacyBase with no members of its own.
 */
package compat;

@Deprecated
public class CompatBase extends legacy.LegacyBase {
}
