/*
 * An empty final class, with view-constructor lint warnings suppressed for it.
 */
package ui.view;

import android.annotation.SuppressLint;

@SuppressLint("ViewConstructor")
public final class CustomView
{
}
