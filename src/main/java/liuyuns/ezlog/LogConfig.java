package liuyuns.ezlog;

/**
 * Switches for Logger.
 */
public final class LogConfig {
    /**
     * When false, Logger writes nothing.
     */
    public static boolean enabled = true;
    /**
     * Turns on extra diagnostics that cost more than a log line.
     */
    public static boolean debug = false;

    private LogConfig() {
    }
}
