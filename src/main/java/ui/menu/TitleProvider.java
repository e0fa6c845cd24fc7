package ui.menu;

import model.AcupointItem;

/**
 * Provides the image asset path of an acupoint item.
 */
public interface TitleProvider {
    String getImagePath(AcupointItem item);
}
