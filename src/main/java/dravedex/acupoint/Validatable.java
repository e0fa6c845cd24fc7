/*
 * Declares a single validity check, which EthanAppBase implements.
 */
package dravedex.acupoint;

interface Validatable {
    boolean isValid();
}
