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

    /** A favourite category holds a point once: adding one that it already holds changes nothing. */
    @Override
    public void add(AcupointItem item) {
        if (!containsItem(item)) super.add(item);
    }

    public boolean containsItem(AcupointItem item) {
        // Throws NullPointerException if item is null.
        return this.find(item.id, AcupointItem.class) != null;
    }
}
