/*
 * Integer layout resource constants, referenced by name rather than value.
 */
package easy.ad;

public final class R$layout {
    public static final int layoutA = 2131558430;
    public static final int layoutB = 2131558500;
}
