package unnamed;

import java.util.Hashtable;

/**
 * Text laid out by TextUtils.layoutText: its lines, and the links among them keyed by line number.
 */
public class TextLayout {
    /**
     * Keys are line numbers, that is, indexes into lines.
     */
    public Hashtable links;
    public String[] lines;
}
