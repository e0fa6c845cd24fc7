/*
 * Exposes a result as a raw map of values and a raw item list.
 */
package model;

import java.util.List;
import java.util.Map;

public interface ResultData {

    public Map getValues();

    public List getItems();

}
