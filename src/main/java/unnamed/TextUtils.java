/*
 * Text helpers that fit strings to a font's width and format values. layoutText wraps text into
 * lines from words given by nextWord, can spot links with isLink and record the line each lands
 * on, and splitLines is its plain form. truncate shortens a string to a width with an ellipsis,
 * and the other methods normalize newlines, format dates and sizes, or parse comma lists.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtils {
    public static String[] splitLines(String text, int maxWidth, Font font) {
        // Links are not detected, so a URL wraps like any other word.
        return layoutText(text, maxWidth, font, false).lines;
    }

    public static TextLayout layoutText(String text, int maxWidth, Font font, boolean detectLinks) {
        // Every carriage return form becomes a plain '\n', so only '\n' ends lines below.
        if (text.indexOf('\r') != -1) {
            text = normalizeNewlines(text);
        }
        int pos = 0;
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        Vector lines = new Vector();
        int lineWidth = 0;
        TextLayout result = new TextLayout();
        result.links = new Hashtable();
        while ((pos = nextWord(text, word, pos)) != -1) {
            String str = word.toString();
            int wordWidth = font.stringWidth(str);
            int breakBefore;
            int appendWord;
            int breakAfter;
            if ((detectLinks) && (isLink(str))) {
                if (detectLinks) {
                    // The key is the index the link's line will take once breakBefore adds the
                    // current line, e.g. 2 when one line is already done.
                    result.links.put(new Integer(lines.size() + 1), str);
                }
                // Each pass drops 4 chars and adds 3 dots, a net loss of one char, until the link
                // fits maxWidth.
                for (; wordWidth > maxWidth; wordWidth = font.stringWidth(word.toString())) {
                    word.setLength(word.length() - 4);
                    word.append("...");
                }
                // A link always sits on a line of its own.
                breakBefore = 1;
                appendWord = 1;
                breakAfter = 1;
            } else if (word.toString().equals("\n")) {
                // Each newline flushes the current line, even an empty one, so two newlines in a
                // row leave a blank line.
                breakBefore = 1;
                appendWord = 0;
                breakAfter = 0;
            } else {
                // A '--- ' word ends the line and is itself dropped.
                if (word.toString().equals("--- ")) {
                    breakBefore = 1;
                    appendWord = 0;
                    breakAfter = 0;
                } else if (wordWidth > maxWidth) {
                    if (lineWidth < maxWidth) {
                        // Split the over-long word and hyphenate it.
                        StringBuffer part = new StringBuffer();
                        // The width test runs before each char is added, so part ends one char
                        // past what fits; only part.length() - 1 chars are kept.
                        for (int i = 0; (i < word.length()) &&
                                (font.stringWidth(part.toString()) + lineWidth <= maxWidth); i++) {
                            part.append(word.charAt(i));
                        }
                        // Rewinds pos to the first char not kept; e.g. a 10-char word with part
                        // 'abcde' keeps 'abcd-' and moves pos back 6, so the next word starts at
                        // 'e'.
                        pos -= word.length() - part.length() + 1;
                        word.delete(part.length() - 1, word.length());
                        word.append('-');
                        line.append(word);
                        lines.addElement(line.toString());
                        line.setLength(0);
                        lineWidth = 0;
                        breakBefore = 0;
                        appendWord = 0;
                        breakAfter = 0;
                    } else {
                        // The line is too full to split into, so it is flushed first; on the next
                        // pass lineWidth is 0, so the split branch runs.
                        breakBefore = 1;
                        appendWord = 0;
                        breakAfter = 0;
                        // Re-read the word on a fresh line.
                        pos -= word.length();
                    }
                } else if (lineWidth + wordWidth - 1 > maxWidth) {
                    breakBefore = 1;
                    appendWord = 1;
                    breakAfter = 0;
                } else {
                    breakBefore = 0;
                    appendWord = 1;
                    breakAfter = 0;
                }
            }
            if (breakBefore != 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            if (appendWord != 0) {
                line.append(word);
                lineWidth += wordWidth;
            }
            if (breakAfter != 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
        }
        // The last line is always added, so empty text gives one empty line.
        lines.addElement(line.toString());
        result.lines = new String[lines.size()];
        lines.copyInto(result.lines);
        return result;
    }

    private static boolean isLetter(char ch) {
        char c = Character.toUpperCase(ch);
        if ((c > '@') && (c < '[')) {
            return true;
        }
        return false;
    }

    public static boolean isLink(String text) {
        if (text == null) {
            return false;
        }
        String str1 = text.trim();
        if (str1.length() == 0) {
            return false;
        }
        if (str1.toLowerCase().startsWith("http://")) {
            return true;
        }
        if (str1.toLowerCase().startsWith("www.")) {
            return true;
        }
        if (!isLetter(str1.charAt(str1.length() - 1))) {
            return false;
        }
        if (!isLetter(str1.charAt(0))) {
            return false;
        }
        if (str1.indexOf("..") > -1) {
            return false;
        }
        if ((str1.length() > 6) &&
                (str1.substring(str1.length() - 7).indexOf('.') == -1)) {
            return false;
        }
        if (str1.indexOf('.') == -1) {
            return false;
        }
        String str2 = str1;

        // Keep only the part after the last dot.
        for (int i = 0; i != -1; i = str2.indexOf('.')) {
            str2 = str2.substring(i + 1);
        }
        for (int j = 0; j < str2.length(); j++) {
            if (!isLetter(str2.charAt(j))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index after the word, or -1 at the end; the word keeps its trailing space, and a
     * newline ending a longer word is left for the next call, so 'hi there\nyo' gives 'hi ',
     * 'there', '\n', 'yo'.
     */
    private static int nextWord(String text, StringBuffer word, int start) {
        if (start >= text.length()) {
            return -1;
        }
        word.setLength(0);
        int i = start;
        do {
            word.append(text.charAt(i++));
        }
        while ((i < text.length()) && (text.charAt(i - 1) != ' ') && (text.charAt(i - 1) != '\n'));
        if ((word.length() > 1) && (text.charAt(i - 1) == '\n')) {
            i--;
            word.setLength(word.length() - 1);
        }
        return i;
    }

    /**
     * Builds 'day month year' from Calendar fields 5, 2 and 1 (day of month, zero-based month,
     * year); the day is not zero-padded.
     */
    public static String formatDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer buffer = new StringBuffer();
        buffer.append(calendar.get(5));
        buffer.append(' ');
        switch (calendar.get(2)) {
            case 0:
                buffer.append("January");
                break;
            case 1:
                buffer.append("February");
                break;
            case 2:
                buffer.append("March");
                break;
            case 3:
                buffer.append("April");
                break;
            case 4:
                buffer.append("May");
                break;
            case 5:
                buffer.append("June");
                break;
            case 6:
                buffer.append("July");
                break;
            case 7:
                buffer.append("August");
                break;
            case 8:
                buffer.append("September");
                break;
            case 9:
                buffer.append("October");
                break;
            case 10:
                buffer.append("November");
                break;
            case 11:
                buffer.append("December");
        }
        buffer.append(' ');
        buffer.append(calendar.get(1));
        return buffer.toString();
    }

    public static String truncate(String text, Font font, int maxWidth) {
        if (text.length() == 0) {
            return text;
        }
        if (font.stringWidth(text) < maxWidth) {
            return text;
        }
        // Chars are added until prefix plus '...' reaches maxWidth, then the last one is dropped,
        // so the result is narrower than maxWidth.
        String str = "...";
        int i = font.stringWidth(str);
        int j = 0;
        StringBuffer buffer = new StringBuffer();
        do {
            buffer.append(text.charAt(j++));
        }
        while (i + font.stringWidth(buffer.toString()) < maxWidth);
        buffer.deleteCharAt(buffer.length() - 1);
        buffer.append(str);
        return buffer.toString();
    }

    public static String normalizeNewlines(String text) {
        // Pairs are collapsed before lone carriage returns are replaced, so '\n\r' and '\r\n' each
        // stay one line break rather than two; e.g. 'a\r\nb' becomes 'a\nb'.
        StringBuffer buffer = new StringBuffer(text);

        int i;
        while ((i = buffer.toString().indexOf("\n\r")) != -1) {
            buffer.deleteCharAt(i + 1);
        }
        while ((i = buffer.toString().indexOf("\r\n")) != -1) {
            buffer.deleteCharAt(i);
        }
        while ((i = buffer.toString().indexOf('\r')) != -1) {
            buffer.deleteCharAt(i);
            buffer.insert(i, '\n');
        }
        return buffer.toString();
    }

    /**
     * Empty input returns null; empty and unparsable pieces are skipped, and values are cast to
     * byte, so '1,,x,300' gives {1, 44}.
     */
    public static byte[] parseByteList(String text) {
        if (text.length() > 0) {
            Vector values = new Vector();

            String str2 = text;
            String str1 = null;
            while (str2.indexOf(",") > -1) {
                str1 = str2.substring(0, str2.indexOf(","));
                str2 = str2.substring(str2.indexOf(",") + 1);
                if (str1.length() > 0) {
                    try {
                        values.addElement(new Byte((byte) Integer.parseInt(str1)));
                    } catch (Exception e) {
                    }
                }
            }
            if (str2.length() > 0) {
                try {
                    values.addElement(new Byte((byte) Integer.parseInt(str2)));
                } catch (Exception e) {
                }
            }
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = ((Byte) values.elementAt(i)).byteValue();
            }
            return bytes;
        }
        return null;
    }

    /**
     * Uses units of 1000 and truncates, so 999 gives '999 bytes' and 1999 gives '1kb'.
     */
    public static String formatSize(int size) {
        if (size < 1000) {
            return size + " bytes";
        }
        int i = size / 1000;
        return i + "kb";
    }
}
