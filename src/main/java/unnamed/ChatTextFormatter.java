/*
 * Splits chat text into width-measured tokens and packs them into rows. tokenize reads '\f' style
 * escapes into static style fields and splits words on spaces and newlines. It breaks words that
 * are too wide with a hyphen, and tags tokens as smileys (type 3), links (type 1) or phone numbers
 * (type 2). emitLinesCore then fills each row greedily, using the pixel width each token holds in
 * flags. All working state is static, so a call must finish before the next one starts. The entry
 * points reset the style flags and lineOffset, but not tokenIndex or the pending tokens.
 */
package unnamed;

import java.util.Vector;

public class ChatTextFormatter {
  /**
   * Group counter: the pieces of one hyphen-broken word share it as magicLock, and a run of number
   * tokens shares it as magicKey and magicLock.
   */
  static int tokenIndex;
  /**
   * Set once the current word has been broken, and cleared by addWordToken after the whole word is
   * classified.
   */
  static boolean wrapPending = false;
  /**
   * First piece of a broken word, which receives the type and full text of the whole word.
   */
  static Token pendingToken;
  /**
   * Style values from the latest escape, copied into each new token's start, end, line and index
   * fields.
   */
  static int styleFlagsA;
  static int styleFlagsB;
  static int styleFlagsC;
  static int styleFlagsD;
  /**
   * First number token of a run, whose spell collects the digits of the numbers after it until
   * resetGroup.
   */
  static Token pendingNumberToken;
  private static int lineOffset;
  /**
   * The row number s gives the smiley icon depth 87+s. Empty entries never match, because token
   * text is never empty.
   */
  static String[][] smileys = { { "", "", "", "" },
      { ":(", ":-(", "8(", "8-(" }, { "", "", "", "", "", "", "", "" },
      { ":)", ":-)", "8)", "8-)" }, { "", "", "", "", "", "", "", "" },
      { ";)", ";-)" }, { ":-*", ":*", "", "", "", "", "8-*", "8*" } };

  public static void wrapText(String text, int width, ScrollingObjectPlane list) {
    wrapTextWithOffset(text, width, 0, list);
  }

  public static void wrapTextWithOffset(String text, int width, int offset, ScrollingObjectPlane list)
  {
    lineOffset = offset;
    styleFlagsA = 
      (styleFlagsB = styleFlagsC = 0);
    Vector tokens = tokenize(text, width);
    emitLines(width, list, tokens);
  }

  public static void wrapTextToVector(String text, int width, Vector lines) {
    styleFlagsA = 
      (styleFlagsB = styleFlagsC = 0);
    lineOffset = 0;
    Vector tokens = tokenize(text, width);
    emitLinesToVector(width, lines, tokens);
  }

  public static Vector tokenize(String text, int width) {
    Vector tokens = new Vector();
    // Empty text gives an empty list, which emits no rows.
    if (text.length() == 0) {
      return tokens;
    }

    StringBuffer current = new StringBuffer();
    StringBuffer wordPrefix = new StringBuffer();
    // A hyphen's width is kept in reserve so the '-' added at a break always fits.
    int dashWidth = AppFont.SMALL_PLAIN.charWidth('-');

    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '\f') {
        // '\f' starts a style escape: a code char followed by its value chars
        i++;
        // Code 1 reads three value chars into A, B and C. Code 2 reads one value char into D.
        switch (0x0 | text.charAt(i)) {
        case 1:
          styleFlagsB = 
            (styleFlagsC = styleFlagsA = 0);
          styleFlagsA |= text.charAt(++i);
          styleFlagsB |= text.charAt(++i);
          styleFlagsC |= text.charAt(++i);
          break;
        case 2:
          styleFlagsD = 0;
          styleFlagsD |= text.charAt(++i);
        }

      }
      else if ((ch == ' ') || (ch == '\n')) {
        if (current.length() > 0) {
          addToken(current.toString(), tokens);
        }
        // For a broken word, wordPrefix holds the whole word without hyphens, so it can be tested
        // as a number or link.
        if ((wrapPending) && (wordPrefix.length() > 0)) {
          addWordToken(wordPrefix.toString(), tokens);
        }

        current = new StringBuffer();
        wordPrefix = new StringBuffer();
        // A null element in tokens marks a forced line break for emitLinesCore.
        if (ch == '\n')
          tokens.addElement(null);
      }
      else
      {
        // Break an overlong word with a hyphen
        if (AppFont.SMALL_PLAIN
            .stringWidth(new StringBuffer().append(current.toString())
            .append(ch).toString()) 
            + dashWidth > width) {
          // Example: width 40, current "abc" plus the next char measuring 36, and a dash of 5: 41
          // > 40, so "abc-" becomes a token and the char starts the next piece.
          wrapPending = true;
          addToken(new StringBuffer().append(current.toString()).append('-')
            .toString(), tokens);
          current = new StringBuffer();
          current.append(ch);
          wordPrefix.append(ch);
        } else {
          current.append(ch);
          wordPrefix.append(ch);
        }
      }
    }

    // Flushes the last word, because the text need not end with a space.
    if (current.length() > 0) {
      addToken(current.toString(), tokens);
    }
    if ((wrapPending) && (wordPrefix.length() > 0)) {
      addWordToken(wordPrefix.toString(), tokens);
    }
    return tokens;
  }

  public static void emitLines(int width, ScrollingObjectPlane list, Vector tokens)
  {
    emitLinesCore(width, null, list, tokens);
  }

  public static void emitLinesToVector(int width, Vector lines, Vector tokens) {
    emitLinesCore(width, lines, null, tokens);
  }

  private static void emitLinesCore(int width, Vector lines, ScrollingObjectPlane list, Vector tokens)
  {
    int remainingWidth = width;
    Vector currentRow = new Vector();

    for (int i = 0; i < tokens.size(); i++) {
      Token currentToken = (Token)tokens.elementAt(i);
      // A null token marks a forced line break
      if (currentToken == null) {
        MenuList row = new MenuList(currentRow);

        // Every row is shifted by lineOffset, which is 0 for wrapTextToVector.
        row.scrollBy(lineOffset);
        if (lines != null)
          lines.addElement(row);
        else {
          list.addItem(row);
        }
        currentRow = new Vector();
        remainingWidth = width;
      }
      else {
        // Tokens are never split here. A token wider than the space left closes the current row
        // and starts a fresh one.
        if (currentToken.flags > remainingWidth) {
          MenuList row = new MenuList(currentRow);
          row.scrollBy(lineOffset);
          if (lines != null)
            lines.addElement(row);
          else {
            list.addItem(row);
          }
          currentRow = new Vector();
          remainingWidth = width;
        }
        currentRow.addElement(currentToken);
        remainingWidth -= currentToken.flags;
      }
    }if (currentRow.size() > 0) {
      MenuList row = new MenuList(currentRow);
      row.scrollBy(lineOffset);
      if (lines != null)
        lines.addElement(row);
      else
        list.addItem(row);
    }
  }

  /**
   * If the whole word is "+digits" or a link, the first piece gets that type, the full word as
   * spell, and magicKey equal to the group's magicLock. Otherwise the group is released and its
   * pieces count as plain.
   */
  private static void addWordToken(String word, Vector tokens) {
    if (word.startsWith("+")) {
      try {
        Long.parseLong(word.substring(1));
        // A parse failure leaves the type unchanged; only the parse result decides.
        pendingToken.type = 2;
      }
      catch (Exception e)
      {
      }
    }

    if ((pendingToken.type == 0) && (TextUtils.isLink(word))) {
      pendingToken.type = 1;
    }

    if (pendingToken.type != 0) {
      pendingToken.spell = word;
      pendingToken.magicKey = (tokenIndex++);
    }
    else
    {
      // Releasing marks every piece of this group with magicLock -2.
      releaseGroup(tokenIndex++, tokens);
    }

    pendingToken = null;
    wrapPending = false;
  }

  /**
   * Scans the whole token list, so each release costs time in proportion to the text length.
   */
  private static void releaseGroup(int groupId, Vector tokens)
  {
    for (int i = 0; i < tokens.size(); i++)
      if (((Token)tokens.elementAt(i)).magicLock == groupId)
        ((Token)tokens.elementAt(i)).magicLock = -2;
  }

  private static void addToken(String text, Vector tokens)
  {
    Token token = new Token();
    token.start = styleFlagsA;
    token.line = styleFlagsC;
    token.end = styleFlagsB;
    token.index = styleFlagsD;
    token.text = text;

    // Plain tokens are classified at once. Pieces of a broken word wait for addWordToken and are
    // tagged with the current group id.
    if (!wrapPending) {
      classifyToken(token);
    } else {
      if (pendingToken == null) {
        pendingToken = token;
      }
      token.magicLock = tokenIndex;
    }

    // flags holds the pixel width including a trailing space. Smileys set it already, and style
    // index 2 is measured in bold.
    if (token.flags == 0) {
      if (token.index == 2)
        token.flags = AppFont.SMALL_BOLD
          .stringWidth(new StringBuffer().append(token.text).append(' ')
          .toString());
      else if (token.index == 1) {
        token.flags = AppFont.SMALL_PLAIN
          .stringWidth(new StringBuffer().append(token.text).append(' ')
          .toString());
      }
      else {
        token.flags = AppFont.SMALL_PLAIN
          .stringWidth(new StringBuffer().append(token.text).append(' ')
          .toString());
      }
    }
    tokens.addElement(token);
  }

  /**
   * Tests run in order: smiley, number, '+' number, link. Each test runs only while the type is
   * still 0, so the first match wins.
   */
  private static void classifyToken(Token token) {
    if ((token.type == 0) && 
      ((token.text.startsWith(":")) || (token.text.startsWith(";")) || 
      (token.text.startsWith("8")))) {
      for (int s = 0; s < smileys.length; s++) {
        for (int j = 0; j < smileys[s].length; j++) {
          if (smileys[s][j].equals(token.text)) {
            resetGroup();
            token.type = 3;
            // Example: ":-(" is in row 1, so its depth is 88. Its width is the tab icon height
            // plus one space.
            token.depth = (87 + s);
            token.flags = TabIcons.getTabHeight() + AppFont.SMALL_PLAIN.stringWidth(" ");
          }
        }
      }
    }

    // Consecutive numeric tokens longer than two chars join one number. "555" becomes type 2 with
    // spell "555", then "1234" makes the spell "5551234". Both get the same tokenIndex as key and
    // lock.
    if ((token.type == 0) && (isPlainWord(token.text))
      && (token.text.length() > 2) && (!token.text.startsWith("+")))
    {
      try
      {
        // normalizeNumber never returns null, so the parse always runs on the normalized text.
        String formattedNum = normalizeNumber(token.text);

        if (formattedNum == null)
          Long.parseLong(token.text);
        else {
          Long.parseLong(formattedNum);
        }
        if (pendingNumberToken != null) {
          if (formattedNum == null) {
            pendingNumberToken.spell = 
              new StringBuffer().append(pendingNumberToken.spell)
              .append(token.text).toString();
          }
          else pendingNumberToken.spell = 
              new StringBuffer().append(pendingNumberToken.spell)
              .append(formattedNum).toString();

          pendingNumberToken.magicKey = tokenIndex;
          token.magicLock = tokenIndex;
        }
        else {
          token.type = 2;
          if (formattedNum != null) {
            token.spell = formattedNum;
          }
          if (pendingNumberToken == null)
            pendingNumberToken = token;
        }
      }
      catch (Exception exception)
      {
      }
    }

    if ((token.type == 0) && (isPlainWord(token.text))
      && (token.text.length() > 3) && (token.text.startsWith("+"))) {
      // A '+' number always starts a new run, because the group is reset before it.
      resetGroup();
      String formattedNum = null;
      formattedNum = normalizeNumber(token.text);
      try {
        if (formattedNum == null)
          Long.parseLong(token.text.substring(1));
        else {
          Long.parseLong(formattedNum.substring(1));
        }
        token.type = 2;
        token.spell = formattedNum;
        if (pendingNumberToken == null) {
          pendingNumberToken = token;
          if (formattedNum == null)
            pendingNumberToken.spell = token.text;
          else
            pendingNumberToken.spell = formattedNum;
        }
      }
      catch (Exception e) {
      }
    }
    // A link also ends any number run in progress.
    if ((token.type == 0) && (TextUtils.isLink(token.text))) {
      resetGroup();
      token.type = 1;
    }
    if ((token.type == 0) && (token.magicLock < 0))
      resetGroup();
  }

  /**
   * Returns false when dashes are exactly one fewer than other chars. Example: "1-2-3" has 2
   * dashes and 3 other chars, so it is rejected.
   */
  private static boolean isPlainWord(String word)
  {
    int len = word.length();
    int dashCount = 0;
    int otherCount = 0;
    for (int i = 0; i < len; i++) {
      if (word.charAt(i) == '-')
        dashCount++;
      else
        otherCount++;
    }
    if (dashCount == otherCount - 1) {
      return false;
    }
    return true;
  }

  // Strips surrounding parentheses and single '.'/'-' separators; a leading '+' is kept
  private static String normalizeNumber(String text) {
    // Example: "(555-12.34)" becomes "5551234" and "+44-20" becomes "+4420". "1--2" returns the
    // original text, because two separators come in a row.
    String number = text;
    if ((text.startsWith("(")) && (text.endsWith(")"))) {
      number = text.substring(1, text.length() - 1);
    }
    StringBuffer normalized = null;
    int start = 0;
    if (number.startsWith("+")) start++;
    normalized = new StringBuffer(number.substring(0, start));
    int consecutiveSeparators = 0;
    for (int i = start; i < number.length(); i++) {
      if ((number.charAt(i) == '.') || (number.charAt(i) == '-')) {
        consecutiveSeparators++;
      } else {
        consecutiveSeparators = 0;
        normalized.append(number.charAt(i));
      }
      if (consecutiveSeparators > 1) {
        return text;
      }
    }
    return normalized.toString();
  }

  /**
   * Ends the current number run and moves tokenIndex on, so the next group gets a new id.
   */
  private static void resetGroup() {
    pendingNumberToken = null;
    tokenIndex += 1;
  }

  /**
   * Example: 65, 66, 67 gives "ABC".
   */
  public static String charsToString(int a, int b, int c) {
    return new StringBuffer().append("").append((char)a).append((char)b)
      .append((char)c).toString();
  }

  public static String emptyPrefix()
  {
    return "";
  }

  public static String emptySuffix() {
    return "";
  }
}
