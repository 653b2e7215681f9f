/*
 * Anything that can report how many items it holds through getCount.
 */
package unnamed;

public interface Countable {

    public int getCount();
}
