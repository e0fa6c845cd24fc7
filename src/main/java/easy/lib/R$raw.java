package easy.lib;

/**
 * Static class for resource ids
 */
public final class R$raw {

    /**
     * Compile-time constant: callers inline this value, so changes need them recompiled.
     */
    public static final int rawId = 2131820549;
}
