/*
 * Holds one public static key string, argGid, for other classes to share.
 */
package dravedex.acupoint.ui;

public class ArgumentKeys {
    public static String argGid = "Key_GID";
}
