/*
 * A deprecated subclass of a material circularreveal class that adds no members.
 */
package compat;

@Deprecated
public class CircularRevealBase extends com.google.android.material.circularreveal.a_2 {

}
