/*
 * Reports a position together with the total count it falls within.
 */
package ui.menu;

public interface Indexed {
    int getIndex();

    int getCount();
}
