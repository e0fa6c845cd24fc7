/*
 * Integer view identifier constants, referenced by name rather than value.
 */
package easy.ad;

public final class R$id {
    public static final int viewIdA = 2131361865;
    public static final int viewIdB = 2131362268;
}
