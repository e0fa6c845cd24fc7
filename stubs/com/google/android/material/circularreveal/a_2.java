/* Stand-in for an obfuscated Material Components internal (not served under this name; material 1.9.0 has no a_2): the empty base compat/CircularRevealBase extends. */
package com.google.android.material.circularreveal;

public class a_2 {
}
