/*
 * Builds one list row for a conversation: an ItemLine holding an icon id and up to three styled
 * text parts, a message count with its unit word, a right-hand text and a triangle at the right
 * edge. The constructor fixes every position from Layout, the fonts and TabIcons, and setY moves
 * the embedded line along with the row. Painting turns the text parts white while focused and
 * restores their construction colors otherwise. Matching key presses send the row's item id to the
 * canvas as a command.
 */
package unnamed;

/**
 * A message row with an icon, text and a message count.
 */
public class MessageRow extends Item2 implements Countable {

    private int index;

    private ItemLine list;
    /**
     * Element 0 is an Integer icon id, and each later element is a {text, font, Integer color}
     * triple in primary, secondary, tertiary order with absent parts skipped, so the length is 1
     * to 4.
     */
    private Object[] rows;

    /**
     * These flags let setHighlighted find each present part's slot when restoring colors.
     */
    private boolean hasPrimary;
    private boolean hasSecondary;
    private boolean hasTertiary;

    private int iconX;
    private int iconOffsetY;
    private int iconWidth;
    private int countX;
    private int labelX;
    private int textX;
    private int textY;

    private String unitLabel;
    private String text;
    private int messageCount;

    private boolean highlighted;
    private int itemId;

    /**
     * A line height: the larger of font height minus descender for the plain and bold small fonts,
     * plus the larger descender of the two.
     */
    private final int totalWidth;

    public MessageRow (int itemId, String secondary, String primary, String tertiary,
                       String newText, int newMessages, boolean isUnread, boolean isPresent,
                       ObjectKey contactId) {
        this.itemId = itemId;

        text = newText;
        messageCount = newMessages;

        this.setX(Layout.halfWidth);
        this.setWidth(Layout.margin);

        totalWidth = Math.max (
              AppFont.SMALL_PLAIN.getFontHeight() - AppFont.SMALL_PLAIN.getDescenderHeight(),
              AppFont.SMALL_BOLD.getFontHeight() - AppFont.SMALL_BOLD.getDescenderHeight())
            +
            Math.max (AppFont.SMALL_PLAIN.getDescenderHeight(), AppFont.SMALL_BOLD.getDescenderHeight());

        // The icon column is at least one tab icon tall and at least one text line tall.
        int iconHeight = Math.max (TabIcons.getTabHeight(), totalWidth);
        int iconHalfWidth = ImageUtil.half (iconHeight);

        // Icon height plus one and a half Layout.height plus one plain line; for example, icon 20,
        // Layout.height 8 and font 14 give 20 + 12 + 14 = 46.
        this.setHeight (
            iconHeight +
            (Layout.height + (Layout.height >> 1)) +
            (AppFont.SMALL_PLAIN.getFontHeight())
            );

        Object[] primaryRow = null;
        Object[] secondaryRow = null;
        Object[] tertiaryRow = null;

        int elements = 4;

        // Null, empty or whitespace-only parts are dropped, each shrinking rows by one.
        if (primary != null && primary.trim().length() != 0) {
            primaryRow = new Object[] {primary, AppFont.SMALL_BOLD, new Integer (0x7517CF)};
            hasPrimary = true;
        } else {
            elements--;
            hasPrimary = false;
        }

        if (secondary != null && secondary.trim().length() != 0) {
            secondaryRow = new Object[] {
                (primaryRow != null) ? ("- " + secondary) : secondary,
                AppFont.SMALL_BOLD,
                new Integer (0x000000)
            };
            hasSecondary = true;
        } else {
            elements--;
            hasSecondary = false;
        }

        // The dash depends only on the secondary part, so with primary and tertiary but no
        // secondary the tertiary text has no dash.
        if (tertiary != null && tertiary.trim().length() != 0) {
            tertiaryRow = new Object[] {
                (secondaryRow != null) ? ("- " + tertiary) : tertiary,
                AppFont.SMALL_PLAIN,
                new Integer (0x000000)
            };
            hasTertiary = true;
        } else {
            elements--;
            hasTertiary = false;
        }

        // Set up the icon/text list
        rows = new Object[elements];

        int mappedIconId = iconFor (contactId, isPresent);

        rows[0] = new Integer (mappedIconId);

        int currentIndex = 1;
        if (primaryRow != null) {
            rows[currentIndex++] = primaryRow;
        }
        if (secondaryRow != null) {
            rows[currentIndex++] = secondaryRow;
        }
        if (tertiaryRow != null) {
            rows[currentIndex++] = tertiaryRow;
        }

        // The line width leaves room for three Layout.height gaps plus half the icon column.
        list = new ItemLine (
                 getWidth2()  - ((Layout.height << 1) + Layout.height + iconHalfWidth),
                 rows, 64);

        list.setX (getX() + Layout.height);

        textX = getX() + getWidth2()  - ((Layout.height << 1) + iconHalfWidth);
        textY = Layout.height + iconHeight + (AppFont.SMALL_PLAIN.getFontHeight() >> 1);

        // The width of "88" serves as the spacer: the count sits one spacer past the tab-icon
        // column, and the label one spacer after the count.
        int xm = AppFont.SMALL_PLAIN.stringWidth ("88");
        countX = getX() + Layout.height + TabIcons.getTabHeight() + xm;
        labelX = countX + xm;

        // Screens at least 176 tall use longer words with singular and plural by count; smaller
        // screens use short fixed words.
        if (DeviceProfile.screenHeight >= 176) {
            unitLabel = isUnread ? "unread" : ((messageCount == 1) ? "msg" : "msgs");
        } else {
            unitLabel = isUnread ? "new" : "msg";
        }

        iconX = getX() + getWidth2()  - ((Layout.height >> 1) + iconHalfWidth);
        iconOffsetY = (Layout.height >> 1);
        iconWidth = iconHeight;

        highlighted = false;
    }

    /**
     * Keeps the embedded line half a Layout.height below the row top; the list has no y position
     * until this runs.
     */
    public void setY(int y) {
        super.setY(y);

        list.setY (y + (Layout.height >> 1));
    }

    /**
     * Returns 15 without a messenger. Otherwise a stored contact found by the id's hash, with the
     * same hash as both bounds under type 7, replaces the id so presence is checked on its stored
     * key; a lookup error keeps the given id. The four icons combine messenger presence with
     * isPresent, and any exception in the check yields 15.
     */
    private int iconFor (ObjectKey id, boolean isPresent) {
        int icon;

        if (App.messenger == null) {
            return 15;
        }

        ContactEntry contact;

        try {
            contact = (ContactEntry) App.messenger.contacts.getRecordInRange ((byte) 7,
                                id.computeHash(), id.computeHash(), 0);
        } catch (Exception ex) {
            contact = null;
        }

        try {
            if (contact != null) {
                id = contact.key;
            }
            if (App.messenger.isPresent(id)) {
                if (isPresent) {
                    icon = 49;
                } else {
                    icon = 14;
                }
            } else {
                if (isPresent) {
                    icon = 50;
                } else {
                    icon = 15;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            icon = 15;
        }
        return icon;
    }

    // Item2
    public boolean isInteractive() {
        return true;
    }

    public boolean handleKey(int key, int code, StackCanvas cv) {
        // Code 8 fires unless key is 53, code 5 fires unless key is 54, and the left soft key
        // always fires; the command sent is itemId.
        if ((code == 8 && key != 53) ||
                (key == DeviceProfile.keyLeftSoft) ||
                (code == 5 && key != 54)) {
            cv.handleCommand(itemId);
            return true;
        }
        return false;
    }

    private void setHighlighted(boolean highlighted) {
        // Acts only on a change, so repeated paints with the same focus create no new color
        // objects.
        if (highlighted != this.highlighted) {
            this.highlighted = highlighted;
            if (highlighted) {
                // Starts at 1 to skip the icon id in slot 0.
                for (int i = 1; i < rows.length; i++) {
                    if (rows[i] != null){
                        ((Object[])rows[i])[2] = new Integer(0xFFFFFF);
                    }
                }
            }
            else
            {
                // Walks the slots in the order the constructor filled them, restoring each present
                // part's original color.
                int index = 1;
                if (hasPrimary) {
                    ((Object[])rows[index++])[2] = new Integer(0x7517CF);
                }
                if (hasSecondary){
                    ((Object[])rows[index++])[2] = new Integer(0x000000);
                }
                if (hasTertiary){
                    ((Object[])rows[index++])[2] = new Integer(0x000000);
                }
            }
        }
    }

    public void paint (Graphics2 g, boolean focused, StackCanvas cv){
        // Colors are switched before list.paint so the line draws with this frame's focus colors.
        setHighlighted(focused);
        if(focused) {
            g.setColor (0x590AC5);
            ImageUtil.drawCornerFrame (g, getX(), getY(), getWidth2(), getHeight2());

            g.setColor (0x000000);
        }

        list.paint(g, focused, cv);

        g.setStyle(AppFont.SMALL_PLAIN);

        if(!focused) {
            g.setColor(0xC0C0C0);
        } else {
            g.setColor(0xFFFFFF);
        }

        // Count and label share the row-relative textY, so the two stay on one line.
        g.drawString (messageCount + "", countX,
                   getY() + textY, 10);
        g.drawString (unitLabel, labelX,
                   getY() + textY, 6);

        if(!focused) {
            g.setColor(0x000000);
        } else {
            g.setColor(0xFFFFFF);
        }

        g.drawString(
            text,
            textX, getY() + textY, 10);

        ImageUtil.drawTriangle (
              g, iconX, getY() + iconOffsetY, -1, iconWidth, false);
    }

    // Countable
    public void setIndex(int index) {
        // The value stored here is what getCount returns.
        this.index = index;
    }

    public int getCount() {
        return index;
    }
}
