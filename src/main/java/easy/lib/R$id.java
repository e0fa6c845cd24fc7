package easy.lib;

/**
 * Static class for resource ids
 */
public final class R$id {

    /**
     * Both ids are compile-time constants inlined into every caller.
     */
    public static final int idFirst = 2131362292;
    public static final int idSecond = 2131362532;
}
