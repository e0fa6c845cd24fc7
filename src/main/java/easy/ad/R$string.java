/*
 * Integer string resource constants, referenced by name rather than value.
 */
package easy.ad;

public final class R$string {
    public static final int stringA = 2131886110;
    public static final int stringB = 2131886111;
    public static final int stringC = 2131886114;
}
