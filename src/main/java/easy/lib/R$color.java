package easy.lib;

/**
 * Static class for resource ids
 */
public final class R$color {

    /**
     * Compile-time constant, inlined into callers; editing it requires recompiling them.
     */
    public static final int colorId = 2131100487;
}
