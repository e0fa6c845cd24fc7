package easy.lib;

/**
 * Static class for resource ids
 */
public final class R$attr {

    /**
     * Compile-time constant: callers inline this value, so changes need them recompiled.
     */
    public static final int attrId = 2130968576;
}
