package unnamed;

/**
 * One row of a menu: optional icons, a bold label, a plain value, trailing text and a triangle
 * marker when a command is attached.
 */
public class MenuItem extends Item2 implements Countable {
    /**
     * Secondary text of this item.
     */
    protected String value = "";

    /**
     * What is the icon for this item.
     */
    protected int iconId;

    /**
     * What is the secondary icon for this item.
     */
    protected int secondaryIconId;

    /**
     * The icon IDs to show.
     */
    protected int[] iconIds;

    /**
     * The primary text of this item.
     */
    protected String label = "";

    /**
     * Trailing text of this item.
     */
    private String trailingText = "";

    /**
     * What is the command that this item represents.
     */
    private int command;

    /**
     * What command key should we use.
     */    private int commandKey;
    /**
     * False only when built with Integer.MIN_VALUE as the command, which means no command.
     */
    private boolean hasCommand;

    /**
     * Is this item enabled.
     */
    private boolean enabled = true;

    /**
     * The level this item represents.
     */
    private int level = 1;

    /**
     * The height of the icon and text row.
     */
    private int rowHeight = -1;

    /**
     * The vertical offset of the row within this item.
     */
    private int textOffset = -1;

    /**
     * What flags are set for this element
     */
    protected long flags = 0;
    /**
     * Shared sizes worked out once from the two fonts: valueWidth is the larger ascent part,
     * labelWidth adds the larger descender to it.
     */
    private static int labelWidth = 0;
    private static int valueWidth = 0;
    protected int labelPixelWidth;
    protected int valuePixelWidth;
    private int trailingWidth;
    private ItemLine editor;

    static {
        int labelDescent = AppFont.SMALL_BOLD.getDescenderHeight();
        int valueDescent = AppFont.SMALL_PLAIN.getDescenderHeight();
        valueWidth = Math.max(
            AppFont.SMALL_BOLD
                .getFontHeight()
                - labelDescent,
            AppFont.SMALL_PLAIN
                .getFontHeight()
                - valueDescent);
        labelWidth += Math.max(labelDescent, valueDescent);
        labelWidth += valueWidth;

    }

    /**
     * Specifies whether this item is enabled or disabled.
     * @param enabled <code>true</code> to enable, <code>false</code> to disable.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Null becomes "", and the pixel width is remeasured each time.
     */
    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        this.labelPixelWidth = AppFont.SMALL_BOLD.stringWidth(this.label);
    }

    public void setTrailingText(String trailingText) {
        this.trailingText = trailingText == null ? "" : trailingText;
        this.trailingWidth = AppFont.SMALL_PLAIN.stringWidth(this.trailingText);
    }

    /**
     * Constructor.<br>
     * @param operationName The primary text of this item.
     */

    public MenuItem(String operationName, String currentValue, int iconId) {
        // Integer.MIN_VALUE marks the item as having no command.
        this(Integer.MIN_VALUE, operationName, currentValue, iconId);
    }

    /**
     * Uses the icon id -1 so that the icon array is drawn instead.
     */
    public MenuItem(int command, String operationName, String currentValue, int[] iconIds) {
        this(command, operationName, currentValue, -1);
        this.iconIds = iconIds;
    }

    public MenuItem(int command, String operationName, String currentValue, int iconId) {
        this.setWidth(Layout.margin);
        this.setHeight(Math.max(AppFont.SMALL_BOLD.getLineHeight(), TabIcons.getTabHeight()) + Layout.height);
        this.command = command;
        if (command == Integer.MIN_VALUE) {
            this.hasCommand = false;
        }
        else {
            this.hasCommand = true;   
        }
        // commandKey keeps the command given at construction; setCommand changes only command.
        this.commandKey = command;
        this.iconId = iconId;
        this.secondaryIconId = -1;
        setLabel(operationName);
        this.value = currentValue == null ? "" : currentValue;
        this.valuePixelWidth = AppFont.SMALL_PLAIN.stringWidth(this.value);
        layout();
    }

    /**
     * Rebuilds the text line from the current sizes and icons. Each icon takes tab height plus
     * margin off the text width and adds it to the left padding.
     */
    private void layout() {
        setWidth(Layout.margin);
        setX(Layout.halfWidth);
        this.rowHeight = Math.max(labelWidth, TabIcons.getTabHeight());
        // Makes the spare height even so the row sits exactly centred.
        if ((height - rowHeight)%2 != 0) height--;
        this.textOffset = (getHeight2() - this.rowHeight) >> 1;
        int w = getWidth2() - (Layout.height * 3);
        int padding = (Layout.halfWidth + Layout.height);
        if (iconId != -1 || iconIds != null) {
            // leave some more room for the border
            w -= (TabIcons.getTabHeight() + Layout.height);
            padding += (TabIcons.getTabHeight() + Layout.height);
        }
        if (secondaryIconId != -1) {
            // leave some more room for the border
            w -= (TabIcons.getTabHeight() + Layout.height);
            padding += (TabIcons.getTabHeight() + Layout.height);
        }
        if (trailingWidth > 0) {
            w -= (trailingWidth + Layout.height);
        }
        Object[][] elements = new Object[][] { new Object[] {
            label, AppFont.SMALL_BOLD}, new Object[] {value, AppFont.SMALL_PLAIN}};
        w = w - ImageUtil.half(rowHeight);
        editor = new ItemLine(w, elements, 64);
        editor.setX(padding);
    }
    /**
     * Layout runs again on every move, and the editor line is centred vertically in the row.
     */
    public void setY(int y) {
        super.setY(y);
        layout();
        if (editor != null) {
            editor.setY(y + ((this.getHeight2() - editor.getHeight2()) >> 1));
        }
    }

    /**
     * Specifies the value of the icon to be used for this item.
     *
     * @param id The tab icon id or <code>-1</code>.
     */
    public void setIconId(int id) {
        this.iconId = id;
        this.layout();
    }

    /**
     * Specifies the value of the secondary icon to be used for this item.
     *
     * @param id The tab icon id or <code>-1</code>.
     */
    public void setSecondaryIconId(int id) {
        this.secondaryIconId = id;
        this.layout();
    }

    /**
     * Specifies the command that will be executed by this item.
     * @param command The command value sent to the canvas.
     */
    public void setCommand(int command){
        this.command = command;
    }

    /**
     * Specifies the level of this item.
     *
     * @param level The level of this item.
     */
    public void setLevel(int level) {
        this.level = level;
    }
    public int getCount() {
        return this.level;
    }


    public void paint(Graphics2 g, boolean focused, StackCanvas canvas) {
        int color = 0;
        g.setColor(color);
        if (focused) {
            g.setColor(0x5B0FC6);
            g.fillRect(getX(), getY(), width, height);
            g.setColor(0xFFFFFF);
        }
        // Paint the icon.
        int iconLeftOffset = Layout.height;
        // A single icon wins over the icon array. All array icons are drawn at the same offset,
        // and the offset moves only one slot.
        if (iconId != -1) {
            TabIcons.draw(iconId, g, getX() + iconLeftOffset,
                getY() + textOffset, 20);
            iconLeftOffset += (TabIcons.getTabHeight() + Layout.height);
        } else if (iconIds != null) {
            for (int i = 0; i < iconIds.length; i++) {
                TabIcons.draw(iconIds[i], g, getX() + iconLeftOffset,
                    getY() + textOffset, 20);
                TabIcons.draw(iconIds[i], g, getX() + iconLeftOffset,
                    getY() + textOffset, 20);
            }
            iconLeftOffset += (TabIcons.getTabHeight() + Layout.height);
        }
        if (secondaryIconId != -1) {
            TabIcons.draw(secondaryIconId, g, getX() + iconLeftOffset,
                getY() + textOffset, 20);
            iconLeftOffset += (TabIcons.getTabHeight() + Layout.height);
        }
        int y = getY() + ((this.getHeight2() - labelWidth) >> 1) + valueWidth;
        editor.paint(g, focused, canvas);

        if (trailingWidth > 0) {
            g.setStyle(AppFont.SMALL_PLAIN);
            g.drawString(trailingText, getX() + getWidth2() - (Layout.height * 3), y, 72);
        }

        // The triangle marker appears only on enabled items with a command; it is grey when not
        // focused.
        if (this.enabled && this.hasCommand) {
            if (! focused) {
                color = 0x696969;
                g.setColor(color);
            }
            ImageUtil.drawTriangle(g, getX()
                    + getWidth2() - (Layout.height * 2),
                    getY() + getHeight2() - textOffset - rowHeight,
                    Layout.height, this.rowHeight, false);
        }
    }
    /**
     * Handles a key event by sending this item's command to the canvas.
     * @param code A key code.
     * @param action The key action.
     * @param canvas the parent <code>StackCanvas</code>.
     * @return <code>true</code> if the key event was handled, <code>false</code>
     * otherwise.
     */
    public boolean handleKey(int code, int action, StackCanvas canvas) {
        // Select (except key 53) or the left soft key always sends command, even when disabled.
        // Action 5 (except key 54) sends commandKey only when enabled.
        if ((action == 8 && code != 53) || code == DeviceProfile.keyLeftSoft) {
            canvas.handleCommand(this.command);
            return true;
        }
        if (this.enabled && hasCommand && action == 5 && code != 54) {
            canvas.handleCommand(commandKey);
            return true;
        }
        return false;
    }
    public boolean isInteractive() {
        return this.hasCommand;
    }
    public int getCommand() {
        return command;
    }
    public boolean isEnabled() {
        return enabled;
    }
}
