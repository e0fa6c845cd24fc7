package ui.menu;

import model.AcupointItem;

/**
 * Provides the display title for an acupoint item.
 */
public interface TitleProvider {
    String getTitle(AcupointItem item);
}
