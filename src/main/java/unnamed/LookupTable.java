package unnamed;

import java.util.Hashtable;

/**
 * Plain holder of a table and a name array.
 */
public class LookupTable {
    public Hashtable table;
    public String[] names;
}
