package ui.menu;

import easy.tzy.Group;

import model.AcupointItem;
import model.BaseItem;

/**
 * A group of AcupointItem entries that can be looked up by item id.
 */
public class ProductGroup extends Group<AcupointItem> {
    public ProductGroup(String id, BaseItem parent) {
        super(id, parent);
    }

    public boolean containsItem(AcupointItem item) {
        // Throws NullPointerException if item is null.
        return this.find(item.id, AcupointItem.class) != null;
    }
}
