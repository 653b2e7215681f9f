package unnamed;

/**
 * This class handles Multi-Tap, and special multi-press sequences.
 * 
 * <p>MultiTapInput also contains a <code>StringBuffer</code> for
 * storing the input text it is building.
 */
public class MultiTapInput {
    /** Initializes a new instance of this <code>MultiTapInput</code>. */
    public MultiTapInput() {
        // The buffer must exist before clear() resets it.
        this.text = new StringBuffer();
        this.clear();
    }
    /** Registers a key has been pressed. This can contain a virtual key code. */
    public void pressKey(int keyCode) {
        this.currentTime = System.currentTimeMillis();
        this.keyIndex = mapKey(keyCode);
        // Clear and right soft key delete the character before the cursor; nothing happens at
        // position 0.
        if (keyCode == DeviceProfile.keyCodeClear || keyCode == DeviceProfile.keyRightSoft) {
            if (this.text.length() > 0) {
                if(cursor == 0) {
                    return;
                }
                
                // Deleting at the end only shortens the buffer.
                if(cursor==text.length()) {
                    text.setLength(text.length() - 1);
                    cursor--;
                    return;
                }
                if(text.length() > 0) {
                    cursor--;
                }

                // Characters after the cursor shift left one place, e.g. "abcd" with cursor 2
                // becomes "acd" with cursor 1.
                for(int i=cursor; i< text.length()-1; i++) {
                    text.setCharAt(i, text.charAt(i+1));
                }

                text.setLength(text.length()-1);
            }
        }
        else if (this.mode == MODE_MULTITAP && keyCode == DeviceProfile.keyCodeB) {
            // In multi-tap mode the caps key only toggles case and types nothing.
            this.upperCase = !this.upperCase;       // Toggle caps.
        }
        else {
            // Once the text is full, keys are ignored unless pressed within a second of the previous one.
            if (this.maxLength <= this.text.length() && this.currentTime - this.lastKeyTime > 1000) {
                return;
            }
            // A repeat of the same key within 1000 ms replaces the character before the cursor
            // with the next one in that key's cycle, while the cycle is still in progress.
            if (keyCode == this.lastKey) {
                if (keyIndex != -1) {
                    if (mode == MODE_SPECIAL) {
                        // Special mode inserts a new character on every press, even when the key
                        // repeats.
                        if (this.text.length() < this.maxLength) {
                            if(keyIndex == 10) {
                                this.text.insert(cursor, starChar);
                            }
                            else if(keyIndex == 11) {
                                this.text.insert(cursor, hashChar);
                            }
                            else {
                                // Special mode uses the last character of the key, usually its
                                // digit, e.g. key 2 gives '2'.
                                this.text.insert(cursor, KEY_CHARS[keyIndex][KEY_CHARS[keyIndex].length - 1]);
                            }
                            cursor++;
                        }
                    }
                    else {
                        if (this.currentTime - this.lastKeyTime < 1000 && this.cycleIndex != -1) {
                            // The cycle wraps, e.g. key 2 goes a, b, c, 2, a.
                            this.cycleIndex = (this.cycleIndex + 1) % KEY_CHARS[keyIndex].length;
                            if(upperCase) {
                                // Replaces cursor - 1, the character the cycle inserted; moving the
                                // cursor, setting the text or a key refused on a full text ends the
                                // cycle (cycleIndex -1).
                                this.text.setCharAt(cursor - 1, Character.toUpperCase(KEY_CHARS[keyIndex][this.cycleIndex]));
                            }
                            else {
                                this.text.setCharAt(cursor -1, KEY_CHARS[keyIndex][this.cycleIndex]);
                            }
                        }
                        else {
                            // A repeat after the timeout, or with no cycle in progress, starts a
                            // new character at the first of the cycle.
                            if (this.text.length() < this.maxLength) {
                                this.cycleIndex = 0;
                                if(upperCase) {
                                    this.text.insert(cursor, Character.toUpperCase(KEY_CHARS[keyIndex][this.cycleIndex]));
                                }
                                else {
                                    this.text.insert(cursor, KEY_CHARS[keyIndex][this.cycleIndex]);
                                }
                                cursor++;
                            }
                        }
                    }
                }
            }
            else if (keyIndex != -1) {
                this.cycleIndex = this.text.length() < this.maxLength ? 0 : -1;
                if (this.mode == MODE_MULTITAP) {
                    if (this.text.length() < this.maxLength) {
                        if(upperCase) {
                            this.text.insert(cursor, Character.toUpperCase(KEY_CHARS[keyIndex][this.cycleIndex]));
                        }
                        else {
                            this.text.insert(cursor, KEY_CHARS[keyIndex][this.cycleIndex]);
                        }
                    
                        cursor++;
                    }
                }
                else if (this.text.length() < this.maxLength) {
                    if(keyIndex == 10) {
                        this.text.insert(cursor, starChar);
                    }
                    else if(keyIndex == 11) {
                        this.text.insert(cursor, hashChar);
                    }
                    else {
                        this.text.insert(cursor, KEY_CHARS[keyIndex][KEY_CHARS[keyIndex].length - 1]);
                    }
                
                    cursor++;
                }
            }
        }

        // Time and key are recorded even for deletes and ignored keys, so they affect the next
        // repeat test.
        this.lastKey = keyCode;
        this.lastKeyTime = this.currentTime;
    }
    /** Sets the current text. */
    public void setText(String value) {
        this.text.setLength(0);
        this.text.append(value);
        
        // The cursor moves to the end of the new text, and no cycle goes on into it.
        this.cursor = value.length();
        this.cycleIndex = -1;
    }
    /** Sets the input mode, permitted values are MODE_MULTITAP and MODE_SPECIAL. */
    public void setMode(int value) {
        this.mode = value;
    }
    /** Sets the maximum length the user is allowed to input.
     * @param max The maximum length allowed.
     */
    public void setMaxLength(int max) {
        this.maxLength = max;
    }
    /**
     * Maps digit, '*' and '#' key codes to rows of KEY_CHARS; any other code gives -1.
     */
    private static int keyToIndex(int keyCode) {
        switch (keyCode) {
            case '0' :
                return 0;
            case '1' :
                return 1;
            case '2' :
                return 2;
            case '3' :
                return 3;
            case '4' :
                return 4;
            case '5' :
                return 5;
            case '6' :
                return 6;
            case '7' :
                return 7;
            case '8' :
                return 8;
            case '9' :
                return 9;
            case '*' :
                return 10;
            case '#' :
                return 11;
        }
        return -1;
    }
    /** Maps the key to a zero based index: '0' to '9' map to 0 to 9, '*' to 10 and '#' to 11, other keys to -1.
     * @param keyCode The key being pressed.
     */
    private int mapKey(int keyCode) {
        switch (keyCode) {
            default :
                return MultiTapInput.keyToIndex(keyCode);
        }
    }
    /** Clears the current input. */
    public void clear() {
        // A cycleIndex of -1 marks that no cycle is in progress.
        this.cycleIndex = -1;
        this.text.setLength(0);
        this.cursor = 0;
        this.lastKeyTime = 0;
        this.lastKey = 0;
    }
    /** Returns the text the user has entered. */
    public String getText() {
        return this.text.toString();
    }
    /** Returns whether a key press is still pending or not.
     * @return <code>true</code> if a key is still pending.
     */
    public boolean isKeyPending() {
        // True while the last key press is under 1000 ms old.
        if(System.currentTimeMillis() - this.lastKeyTime < 1000) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Moves the cursor by a signed amount, kept within 0 and the text length.
     */
    public void moveCursor (int direction) {
        cursor +=direction;
        cycleIndex = -1;
        clampCursor();
    }
    public void clampCursor() {
        if(cursor<0) {
            cursor = 0;
        }
        if(cursor > text.length()) {
            cursor = text.length();
        }
    }
    /**
     * Same deletion as the clear key, but lastKeyTime is reset so the next press never continues a
     * cycle.
     */
    public void backspace() {

        if (this.text.length() > 0) {
            if(cursor == 0) {
                return;
            }
            
            if(cursor==text.length()) {
                text.setLength(text.length() - 1);
                cursor--;
                return;
            }
            if(text.length() > 0) {
                cursor--;
            }

            for(int i=cursor; i< text.length()-1; i++) {
                text.setCharAt(i, text.charAt(i+1));
            }

            text.setLength(text.length()-1);
        }
        this.lastKeyTime = 0;
    }

    /** Accumulator for input text. */
    private StringBuffer text = null;
    /** Index into these arrays, it is only be nonzero while in multi-tap mode. */
    private int cycleIndex;
    /** Holds the lowercase characters available for each key press. */
    private static char[][] KEY_CHARS = {
        {(char)'0'},
        {'.', ',', '?', '!', '/', '-', '_', ':', '@', '+', '1'},
        {(char)'a', (char)'b', (char)'c', (char)'2'},
        {(char)'d', (char)'e', (char)'f', (char)'3'},
        {(char)'g', (char)'h', (char)'i', (char)'4'},
        {(char)'j', (char)'k', (char)'l', (char)'5'},
        {(char)'m', (char)'n', (char)'o', (char)'6'},
        {(char)'p', (char)'q', (char)'r', (char)'s', (char)'7'},
        {(char)'t', (char)'u', (char)'v', (char)'8'},
        {(char)'w', (char)'x', (char)'y', 'z', '9'},
        {(char)'#'},
        {(char)'*'}
    };
    // static Init: Ensures the space and '+' characters are at the beginning of the keys, and gives the caps key '^'.
    static {
        // Ensure the space character is at the beginning of the keyCodeA key.
        int index = MultiTapInput.keyToIndex(DeviceProfile.keyCodeA);
        // The keyCodeA row becomes a space then its old first character; this assumes that key
        // maps to a row, or the index is -1.
        MultiTapInput.KEY_CHARS[index] = new char[]{' ', MultiTapInput.KEY_CHARS[index][0]};
        index = MultiTapInput.keyToIndex(DeviceProfile.keyCodeC);
        MultiTapInput.KEY_CHARS[index] = new char[]{'+', MultiTapInput.KEY_CHARS[index][0]};
        index = MultiTapInput.keyToIndex(DeviceProfile.keyCodeB);
        // The caps key's row holds only '^', the character used for the caps key.
        MultiTapInput.KEY_CHARS[index] = new char[]{'^'};
    }
    /** Maximum length of the input text. */
    private int maxLength = 256;      // Defaults to 256.
    /** Mode that cycles through the characters of a key on repeated presses. */
    public static final int MODE_MULTITAP = 0;
    /** Mode that inserts the last character of a key on every press. */
    public static final int MODE_SPECIAL = 1;
    /** Internal clocking, to handle a timeout on multi-press sequences. */
    private long currentTime;
    /** Internal clocking, to handle a timeout on multi-press sequences. */
    private long lastKeyTime;
    /** The last key code pressed. */
    private int lastKey;
    /** Index of the last pressed key in KEY_CHARS, or -1. */
    private int keyIndex;
    int cursor = 0;
    private boolean upperCase = false;
    private int mode = MODE_MULTITAP;
    /**
     * In special mode both '*' and '#' insert '+'.
     */
    private char starChar = '+';
    private char hashChar = '+';
}
