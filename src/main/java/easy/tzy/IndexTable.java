package easy.tzy;

import java.util.Vector;

import model.BaseItem;

/**
 * The root of the index tree: the top-level groups. Its ID is 0.
 */
public class IndexTable extends Group<Group> {

    public IndexTable() {
        super(null, null);
        id = 0;
    }

    public <X extends BaseItem> X findItem(int id, Class<X> cls) {
        return findById(id, cls);
    }

    public <X extends BaseItem> Vector<X> queryItems(Class<X> cls, Filter filter) {
        return findAll(cls, filter);
    }
}
