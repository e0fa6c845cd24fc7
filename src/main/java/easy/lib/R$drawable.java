package easy.lib;

/**
 * Static class for resource ids
 */
public final class R$drawable {

    /**
     * Both ids are compile-time constants inlined into every caller.
     */
    public static final int drawableFirstId = 2131230986;
    public static final int drawableSecondId = 2131230987;
}
