/*
 * Callback for a SearchBox text change, given the text before and after.
 */
package unnamed;

public interface TextChangeListener {
    void onTextChanged(SearchBox box, String before, String after);
}
