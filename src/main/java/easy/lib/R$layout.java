package easy.lib;

/**
 * Static class for resource ids
 */
public final class R$layout {

    /**
     * Both ids are compile-time constants inlined into every caller.
     */
    public static final int layoutFirst = 2131558475;
    public static final int layoutSecond = 2131558494;
}
