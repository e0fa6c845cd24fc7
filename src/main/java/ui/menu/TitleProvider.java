package ui.menu;

import data.AcupointItem;

/**
 * Provides the display title for an acupoint item.
 */
public interface TitleProvider {
    String getTitle(AcupointItem item);
}
