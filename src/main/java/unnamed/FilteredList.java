package unnamed;

/**
 * FilteredList is an OptionMenu whose elements appear and disappear based
 * on filter flags matched against the current item.
 */
public class FilteredList extends OptionMenu {
    private ItemSource itemSource;

    /**
     * These arrays are parallel and indexed by entry; filterFlags must not be null when
     * applyFilter runs, although the constructor accepts null.
     */
    protected int[] filterFlags;
    protected boolean[] included;
    protected int[] valueIds;
    protected String[] labels;
    private int[] valueSources;
    /**
     * Sorting defaults to five entries and is replaced per refresh only when hasExtras is set.
     */
    protected int[] sortOrder = {1, 2, 3, 4, 5};
    private boolean hasExtras;
    protected int selectedFilter;
    protected int selectedPosition;


    /**
     * Creates a new instance of FilteredList
     * @param enumValues the set of enumeration values
     * @param labelSet the set of text labels corresponding to the enumeration values
     * @param filterFlags set of filtering flags for each element
     * @param valueSources extra values corresponding to each enumeration value
     * @param softButton the soft button passed to the OptionMenu
     * @param itemSource source of the item used for filtering
     */
    public FilteredList (int[] enumValues, String[] labelSet, int[] filterFlags,
                         int[] valueSources, SoftButton softButton, ItemSource itemSource) {
        super (enumValues, labelSet, softButton);
        this.itemSource = itemSource;
        this.filterFlags = filterFlags;
        this.valueIds = enumValues;
        labels = labelSet;
        this.valueSources = valueSources;
        if (filterFlags != null) included = new boolean[filterFlags.length];
    }

    /**
     * Takes in whether or not to consider extras such as sorting
     * @param hasExtras whether or not to consider extras
     */
    public void setHasExtras (boolean hasExtras) {
        this.hasExtras = hasExtras;
    }

    /**
     * Sets itemSource
     * @param itemSource the new ItemSource
     */
    public void setItemSource (ItemSource itemSource) {
        this.itemSource = itemSource;
    }

    /**
     * Refreshes the state of the FilteredList using a Countable.
     */
    public void refresh () {
        // without an itemSource, filter with no Countable
        Countable countable;
        // With no source, or with a source item that is not Countable, the filter falls back to
        // the default bit 1.
        if (null == itemSource) {
            countable = null;
        } else {
            // use the source's item only if it is a Countable
            Item2 source = itemSource.getItem();
            if (source instanceof Countable) {
                countable = (Countable) source;

            } else {
                countable = null;
            }
        }

        // now we have our argument, process it
        applyFilter(countable);
    }

    /**
     * Applies the filter to the list
     * @param countable the Countable used to filter the list
     */
    private void applyFilter (Countable countable) {
        // Entries are visible when their flags share a bit with the mask: with a count of 6, flags
        // 2 and 4 pass and flag 1 does not.
        int ct = 0;
        selectedPosition = -1;

        // loop over all filterFlags values which represent all possible entries
        for (int i = 0; i < filterFlags.length; i++) {
            // first identify the currently selected index
            if (i == selectedFilter) selectedPosition = ct;

            // without a countable, an entry is included when its flags contain
            // bit 1; with a countable, when its flags share a bit with the
            // countable's value.

            // if the inclusion flags are not null, we update them to indicate
            // which entries have been included.
            if ((null == countable && (1 & filterFlags[i]) > 0) ||
                (null != countable && (countable.getCount() & filterFlags[i]) > 0)) {
                if (included != null) included[i] = true;
                ct++;
            } else if (included != null) {
                included[i] = false;
            }
        }

        // fall back to the end of the visible entries if the selected entry
        // was not reached
        if (selectedPosition == -1) selectedPosition = ct;
        // Rebuilds the option arrays to exactly ct entries, in their original order.
        resize(ct);
    }

    /**
     * Called to resize the lists based on how many visible elements
     * there should be in the list.
     * @param size total number of visible elements
     */
    private void resize (int size) {
        // create new sets of optionValues
        optionIds = new int[size];
        super.optionLabels = new String[size];
        // valueSources replaces sortOrder only when extras are enabled.
        if (hasExtras)
            this.sortOrder = new int[size];

        // now copy in the appropriate value optionValues based on which boolean
        // entries are true
        int num = 0;

        if (included != null) for (int i = 0; i < included.length; i++) {
            // add this field only if the field is considered included
            if (included[i]) {
                super.optionLabels[num] = labels[i];
                optionIds[num] = valueIds[i];
                if (hasExtras)
                    this.sortOrder[num] = valueSources[i];
                num++;
            }
        }
    }

}
