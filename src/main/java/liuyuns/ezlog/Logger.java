/*
 * Every public call, whatever its name, ends in write for level lines or in traceAt for enter,
 * leave and trace lines, and both return at once when logging is off. Text is formatted in the
 * English locale. A format that does not fit its arguments falls back to the raw text followed by
 * the arguments, so formatting never throws. A throwable, when given, is appended after the
 * message as its stack trace.
 */
package liuyuns.ezlog;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * A tagged tracing logger over android.util.Log. Messages are printf-style formats; nothing is
 * written while LogConfig.enabled is false. enter/leave lines name the calling method.
 */
public class Logger {
    /**
     * Shared logger under the tag "ee_global"; defaultLogger is the same object.
     */
    public static final Logger global = new Logger("ee_global");
    public static final Logger defaultLogger = global;

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Each factory call makes a new instance; loggers with the same tag write under the same Log
     * tag.
     */
    public static Logger of(String tag) {
        return new Logger(tag);
    }

    public static Logger create(String tag) {
        return of(tag);
    }

    public static Logger getLogger(String tag) {
        return of(tag);
    }

    public static Logger get(String tag) {
        return of(tag);
    }

    public static Logger forTag(String tag) {
        return of(tag);
    }

    // ---- core ----

    private static String format(String fmt, Object... args) {
        // With no arguments the text is not formatted at all, so info("100%") writes "100%" rather
        // than failing; a null format becomes "null".
        if (fmt == null || args == null || args.length == 0) return String.valueOf(fmt);
        try {
            return String.format(Locale.ENGLISH, fmt, args);
        } catch (IllegalFormatException e) {
            // For example, error("%d", "x") fails the conversion and writes "%d [x]".
            return fmt + " " + Arrays.toString(args);
        }
    }

    private void write(int priority, Throwable tr, String fmt, Object... args) {
        if (!LogConfig.enabled) return;
        String msg = format(fmt, args);
        // The stack trace follows the message on a new line in the same Log entry.
        if (tr != null) msg = msg + '\n' + Log.getStackTraceString(tr);
        Log.println(priority, tag, msg);
    }

    /**
     * Writes a trace line naming the first calling method outside this class.
     */
    private void traceAt(String mark, String fmt, Object... args) {
        // Checked before the stack walk, which costs far more than the check.
        if (!LogConfig.enabled) return;
        String method = "?";
        // Frame 0 is traceAt itself, and wrappers such as enterf are in this class too, so the
        // loop skips them: foo calling enterFormat yields the method name foo. "?" stays when no
        // frame lies outside this class.
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().equals(Logger.class.getName())) {
                method = e.getMethodName();
                break;
            }
        }
        // The line is mark, method, then the formatted text: leave() from foo writes "<- foo "
        // with an empty tail; only the method name is given, not its class.
        write(Log.DEBUG, null, "%s %s %s", mark, method, fmt == null ? "" : format(fmt, args));
    }

    // ---- tracing ----

    public void enter() { traceAt("->", null); }
    public void enterf(String fmt, Object... args) { traceAt("->", fmt, args); }
    public void enterFormat(String fmt, Object... args) { enterf(fmt, args); }
    public void enterWith(String fmt, Object... args) { enterf(fmt, args); }
    public void enterMessage(String fmt, Object... args) { enterf(fmt, args); }
    public void begin() { enter(); }
    public void begin(String fmt, Object... args) { enterf(fmt, args); }
    public void beginWith(String fmt, Object... args) { enterf(fmt, args); }

    public void leave() { traceAt("<-", null); }
    public void leavef(String fmt, Object... args) { traceAt("<-", fmt, args); }
    public void leaveFormat(String fmt, Object... args) { leavef(fmt, args); }
    public void leaveWith(String fmt, Object... args) { leavef(fmt, args); }
    public void leaveWithResult(String fmt, Object... args) { leavef(fmt, args); }
    public void leaveMessage(String fmt, Object... args) { leavef(fmt, args); }
    public void leaveEarly(String fmt, Object... args) { leavef(fmt, args); }
    public void exit() { leave(); }
    public void exitf(String fmt, Object... args) { leavef(fmt, args); }
    public void exitWith(String fmt, Object... args) { leavef(fmt, args); }
    public void exitWithMessage(String fmt, Object... args) { leavef(fmt, args); }
    public void end() { leave(); }
    public void endWith(String fmt, Object... args) { leavef(fmt, args); }

    /**
     * The "--" mark tells a plain trace from entries and exits.
     */
    public void trace() { traceAt("--", null); }
    public void mark() { trace(); }

    /**
     * android.util.Log writes straight through; there is nothing buffered to flush.
     */
    public void flush() {
    }

    // ---- levels ----

    public void verbose(String fmt, Object... args) { write(Log.VERBOSE, null, fmt, args); }

    public void debug(String fmt, Object... args) { write(Log.DEBUG, null, fmt, args); }
    public void debugf(String fmt, Object... args) { debug(fmt, args); }
    public void debugFormat(String fmt, Object... args) { debug(fmt, args); }
    public void note(String fmt, Object... args) { debug(fmt, args); }

    public void info(String fmt, Object... args) { write(Log.INFO, null, fmt, args); }
    public void infof(String fmt, Object... args) { info(fmt, args); }
    public void infoFormat(String fmt, Object... args) { info(fmt, args); }
    public void infoWith(String fmt, Object... args) { info(fmt, args); }

    public void warn(String fmt, Object... args) { write(Log.WARN, null, fmt, args); }
    public void warnf(String fmt, Object... args) { warn(fmt, args); }
    public void warnFormat(String fmt, Object... args) { warn(fmt, args); }

    public void error(String fmt, Object... args) { write(Log.ERROR, null, fmt, args); }
    public void errorf(String fmt, Object... args) { error(fmt, args); }
    public void errorMsg(String fmt, Object... args) { error(fmt, args); }
    public void errorWith(String fmt, Object... args) { error(fmt, args); }
    public void severe(String fmt, Object... args) { error(fmt, args); }

    // ---- exceptions: the message, then the stack trace ----

    public void exception(Throwable tr, String fmt, Object... args) { write(Log.ERROR, tr, fmt, args); }
    /**
     * The throwable's own text is the format with no arguments, so a % inside it is written as it
     * stands.
     */
    public void exception(Throwable tr) { exception(tr, String.valueOf(tr)); }
    public void error(Throwable tr) { exception(tr); }
    public void error(Throwable tr, String fmt, Object... args) { exception(tr, fmt, args); }
    public void exceptionWith(Throwable tr, String fmt, Object... args) { exception(tr, fmt, args); }
    public void exceptionFormat(Throwable tr, String fmt, Object... args) { exception(tr, fmt, args); }
    public void logException(Throwable tr) { exception(tr); }
    public void logError(Throwable tr, String fmt, Object... args) { exception(tr, fmt, args); }
    public void logFailure(Throwable tr, String fmt, Object... args) { exception(tr, fmt, args); }
    public void failure(Throwable tr, String fmt, Object... args) { exception(tr, fmt, args); }
}
