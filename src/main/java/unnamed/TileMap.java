/*
 * Loads a bitmap font and per-language text sheets from jar resources, turns strings into glyph-id
 * bytes and back, measures, wraps, scrolls and draws those bytes under a clip, and saves settings
 * in a record store. All state is static: loadDefinition fills the glyph metrics and charset, and
 * loadSheets fills textOffsets and textData, which language then indexes. Measuring and drawing
 * need loadDefinition first and tileImage set, and getTextById needs loadSheets. In glyph bytes,
 * -1 is a space and -2 a line break; every negative id is drawn as a blank blankAdvance wide.
 */
package unnamed;

import boot.CarCanvas;
import boot.CarM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

public final class TileMap {
  /**
   * Selects which sheet getTextById reads. loadSheets sets it to 1, and loadSettings then
   * overwrites it from the stored record.
   */
  public static int language;
  /**
   * Seeded from the clock once, when the class is initialised.
   */
  private static final Random random;
  /**
   * Indexed by an alignment code through negativeShift. Code 0 shifts by value >>> 31, which is 0
   * for any non-negative value. Code 1 halves the value, and the 0 in slot 2 keeps the whole
   * value. Codes above 2 fall off the array.
   */
  public static final int[] shifts;
  /**
   * Per-glyph position of the glyph's cell in tileImage, read unsigned and doubled when drawing.
   */
  public static byte[] tileOffsetX;
  public static byte[] tileOffsetY;
  /**
   * Per-glyph advance, doubled in tileWidth; it is read signed, so stored values must stay at most
   * 127.
   */
  public static byte[] tileAdvance;
  /**
   * Stored already doubled by loadDefinition, so getTileHeight returns pixels directly.
   */
  public static byte tileHeight;
  public static byte blankAdvance;
  /**
   * Pixels added between adjacent glyphs; unlike the other metrics it is not doubled.
   */
  public static byte gap;
  public static Image tileImage;
  /**
   * One table per sheet of 16-bit start offsets into the matching textData entry, read unsigned
   * through toUnsigned.
   */
  private static short[][] textOffsets;
  public static byte[][] textData;
  /**
   * Glyph characters in groups separated by newlines; a glyph id is the index of the group a
   * character sits in.
   */
  public static String charset;
  public static int firstLine;
  public static short[] lineOffsets;
  public static byte[] buffer;

  static {
    language = 0;
    firstLine = 0;
    lineOffsets = null;
    random = new Random(System.currentTimeMillis());
    shifts = new int[] { 31, 1, 0 };
  }

  /**
   * Returns the first World among the loaded objects. With no World the scan runs past the array
   * end, and that exception is caught, so null comes back, as it does when loading fails.
   */
  public static World loadWorld(String resourcePath) {
    World world = null;

    try {
      Object3D[] loadedObjects = Loader.load(resourcePath);
      int objectIndex = 0;
      while (!(loadedObjects[objectIndex] instanceof World)) {
        ++objectIndex;
      }
      world = (World) loadedObjects[objectIndex];
    }
    catch (Exception error) {
      error.printStackTrace();
    }
    return world;
  }

  public static int randomUpTo(int maximum) {
    // Masking clears the sign bit, so the result lies in 0..maximum inclusive; a maximum of -1
    // divides by zero.
    return (random.nextInt() & Integer.MAX_VALUE) % (maximum + 1);
  }

  /**
   * With lane bounds min and max for the current mode, the cut points are -(min+max)/2, 0 and
   * (min+max)/2. Example: min 2, max 6 gives -4, 0, 4, so 5 returns 3 and -1 returns 1.
   */
  public static int classifyPosition(float relativePosition) {
    float minBound = Car.lanePositions[CarCanvas.mode * 2];
    float maxBound = Car.lanePositions[CarCanvas.mode * 2 + 1];
    float[] thresholds = new float[3];
    thresholds[0] = -maxBound + ((maxBound - minBound) / 2.0f);
    thresholds[1] = 0.0f;
    thresholds[2] = maxBound - ((maxBound - minBound) / 2.0f);
    int bucket = 0;
    while (bucket < thresholds.length) {
      if (relativePosition < thresholds[bucket]) {
        return bucket;
      }
      ++bucket;
    }
    return 3;
  }

  /**
   * The leading slash makes the name absolute within the jar. A missing resource yields a null
   * stream, and the wrapper then throws on its first read, which resourceExists and the sheet
   * probe in loadSheets both rely on.
   */
  public static final DataInputStream openResource(String resourceName) {
    Class ownerClass = CarM.instance.getClass();
    StringBuffer resourcePath = new StringBuffer();
    resourcePath.append("/");
    resourcePath.append(resourceName);
    InputStream input = ownerClass.getResourceAsStream(resourcePath.toString());
    return new DataInputStream(input);
  }

  private static byte[] readBytes(DataInputStream input, int count)
    throws Exception {
    byte[] result = new byte[count];
    // Throws EOFException if fewer than count bytes remain.
    input.readFully(result);
    return result;
  }

  private static short[] readShorts(DataInputStream input, int count)
    throws Exception {
    short[] result = new short[count];
    int i = 0;
    while (i < count) {
      result[i] = input.readShort();
      ++i;
    }
    return result;
  }

  private static int negativeShift(int index, int value) {
    // Gives the offset an alignment code applies to a size. For width 40, code 1 gives -20 to
    // centre and code 2 gives -40 to right-align.
    return -(value >>> shifts[index]);
  }

  /**
   * rect holds the left, top, right and bottom edges; width and height are added to left and top.
   * Returns true when the box and rect do not overlap.
   */
  private static boolean isOutside(int[] rect, int left, int top, int width, int height) {
    // The two boxes overlap only if each one starts before the other ends on both axes; touching
    // edges count as outside.
    if ((rect[0] < (left + width))
        && ((rect[1] < (top + height))
            && ((rect[2] > left)
                && (rect[3] > top)))) {
      return false;
    }
    return true;
  }

  /**
   * Sets the clip to the intersection of the box and rect and returns true. If they are disjoint,
   * it leaves the clip as it was and returns false. Example: rect {0,0,100,50} with a box at left
   * 90, width 20 clips to x 90, width 10.
   */
  private static boolean clipTo(Graphics graphics, int[] rect, int left, int top, int width, int height) {
    if (isOutside(rect, left, top, width, height)) {
      return false;
    }
    int newLeft = maxInt(left, rect[0]);
    int newTop = maxInt(top, rect[1]);
    graphics.setClip(newLeft, newTop, minInt((left + width), rect[2]) - newLeft, minInt((top + height), rect[3]) - newTop);
    return true;
  }

  /**
   * Reads a count byte, then three arrays of that length (x, y, advance), then the height, blank
   * advance and gap bytes, and finally the charset from the .map resource with the same base name.
   * A failure part way leaves earlier fields already replaced.
   */
  public static final void loadDefinition(String baseName) {
    try {
      DataInputStream input = openResource((baseName + ".def"));
      int count = input.readUnsignedByte();
      tileOffsetX = readBytes(input, count);
      tileOffsetY = readBytes(input, count);
      tileAdvance = readBytes(input, count);

      tileHeight = input.readByte();
      blankAdvance = input.readByte();
      gap = input.readByte();
      // The compound assignment narrows back to byte, so only stored heights up to 63 survive
      // doubling.
      tileHeight *= 2;
      input.close();
      loadCharset(baseName + ".map");
    }
    catch (Exception error) {
      error.printStackTrace();
    }
  }

  /**
   * Counts sheets by probing resources /t0, /t1 and so on until one is missing, then loads
   * baseName0, baseName1 and so on. Each sheet holds an unsigned short count of offsets and the
   * offsets, then an unsigned short byte length and the bytes.
   */
  public static final void loadSheets(String baseName) {
    try {
      GameMenu.itemCount = 0;
      int index = 1;
      while (index != 0) {
        try {
          Class c = CarM.instance.getClass();
          InputStream is = c.getResourceAsStream("/t" + GameMenu.itemCount);
          is.read();
          is.close();
        } catch (Exception missing) {
          // The failed probe undoes the increment that follows, so with /t0 and /t1 present the
          // loop ends with itemCount 2.
          index = 0;
          GameMenu.itemCount -= 1;
        }
        GameMenu.itemCount += 1;
      }
      textOffsets = new short[GameMenu.itemCount][];
      textData = new byte[GameMenu.itemCount][];
      int i = 0;
      while (i < GameMenu.itemCount) {
        DataInputStream bin = openResource(new StringBuffer().append(baseName).append(i).toString());
        // The offsets table must hold one entry more than the sheet's messages, because textLength
        // reads the next entry.
        textOffsets[i] = readShorts(bin, bin.readUnsignedShort());
        textData[i] = readBytes(bin, bin.readUnsignedShort());
        bin.close();
        i += 1;
      }
      // Text lookups read textOffsets[language], so from here on at least two sheets must be
      // loaded.
      language = 1;

      // every manifest byte, lowered by 13, must match the "sf" resource
      boolean tampered = false;

      try
      {
        DataInputStream dataInputStream = openResource("sf");
        byte[] bytes = new byte[dataInputStream.available()];
        dataInputStream.readFully(bytes);
        dataInputStream.close();

        dataInputStream = openResource("META-INF/MANIFEST.MF");
        int position = 0;
        while (dataInputStream.available() != 0) {
          byte b = dataInputStream.readByte();
          if (((byte)(b - 13)) != bytes[position]) {
        	  tampered = true;
          }
          ++position;
        }
        dataInputStream.close();
        if (position != bytes.length) {
    		tampered = true;
        }
      }
      catch (Exception e) {
    		// Reaching here also sets the flag when either resource is missing or when the
    		// manifest is longer than "sf", since bytes[position] then runs past the end.
    		tampered = true;
      }

      if (tampered) {
    	  System.currentTimeMillis();
    	  randomUpTo(300000);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Draws one glyph and returns its advance. A negative id draws nothing but still returns
   * blankAdvance doubled. offsetX packs an alignment code, with the low two bits for x and the
   * rest for y.
   */
  public static final int drawTile(Graphics graphics, int tileIndex, int x, int y, int offsetX, int[] clipRect) {
    int width = tileWidth(tileIndex);
    if (tileIndex >= 0) {
      int height = tileHeight;
      int shiftX = negativeShift(offsetX & 3, width);
      // The shift is doubled after halving, so code 1 on width 20 moves x by -20 and code 0 leaves
      // it.
      x = x + (shiftX << 1);
      int shiftY = negativeShift(offsetX >>> 2, height);
      y = y + (shiftY << 1);
      if (clipTo(graphics, clipRect, x, y, width, height)) {
        // The whole sheet is drawn shifted so the glyph's cell lands at x,y, and the clip set
        // above hides the rest. Example: a tileOffsetX of 10 draws the sheet at x - 20.
        int drawX = x - ((tileOffsetX[tileIndex] & 255) << 1);
        int drawY = y - ((tileOffsetY[tileIndex] & 255) << 1);
        graphics.drawImage(tileImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }
    }
    return width;
  }

  private static int tileWidth(int tileIndex) {
    if (tileIndex < 0) {
      return blankAdvance << 1;
    }
    return tileAdvance[tileIndex] << 1;
  }

  /**
   * Sums advances plus one gap per glyph, then removes the trailing gap; an empty range gives 0.
   * Example: widths 10 and 12 with gap 2 give 12 + 14 - 2 = 24.
   */
  public static final int measureText(byte[] ids, int start, int end) {
    int width = 0;
    if (start < end) {
      int idx = start;
      while (idx < end) {
        width += gap + tileWidth(ids[idx]);
        ++idx;
      }
      width -= gap;
    }
    return width;
  }

  public static final int getTileHeight() {
    return tileHeight;
  }

  /**
   * Entry messageId + 1 ends entry messageId, so a table holds one entry more than its messages.
   */
  private static int textStart(int messageId) {
    return toUnsigned(textOffsets[language][messageId]);
  }

  private static int textLength(int messageId) {
    return (textStart(messageId + 1) - textStart(messageId));
  }

  /**
   * Reads the given sheet, not the current language; -1 draws nothing.
   */
  public static final void drawSheetText(Graphics graphics, int messageId, int left, int top, int alignment, int[] clipRect, int sheet) {
    if (messageId != -1) {
      // The end offset is the next table entry, so messageId + 1 must exist in that sheet's table.
      drawTextRun(graphics, textData[sheet], toUnsigned(textOffsets[sheet][messageId]), toUnsigned(textOffsets[sheet][messageId+1]), left, top, alignment, clipRect, 0);
    }
  }

  /**
   * Goes through getTextById, so the text has its runtime placeholders filled before it is drawn.
   */
  public static final void drawText(Graphics graphics, int messageId, int left, int top, int alignment, int[] clipRect) {
    if (messageId != -1) {
      byte[] text = getTextById(messageId);
      drawTextRun(graphics, text, 0, text.length, left, top, alignment, clipRect, 0);
    }
  }

  public static final void drawBytes(Graphics graphics, byte[] ids, int left, int top, int anchor, int[] clipRect, int state) {
    drawTextRun(graphics, ids, 0, ids.length, left, top, anchor, clipRect, state);
  }

  /**
   * anchor uses the same packing as drawTile: the low two bits align horizontally against the
   * measured width, and the bits above align vertically against tileHeight. Example: anchor 5
   * moves left by half the width and top by half the tile height. A code of 3 indexes past shifts,
   * and the catch then skips the run.
   */
  private static void drawTextRun(Graphics graphics, byte[] tileIndices, int start, int end, int left, int top, int anchor, int[] clipRect, int selectedState) {
	  try {
		  if ((anchor & 3) != 0) {
			  left += negativeShift(anchor & 3, measureText(tileIndices, start, end));
		  }
		  if ((anchor >>> 2) != 0) {
			  top += negativeShift(anchor >>> 2, tileHeight);
		  }
		  int cursor = start;
		  while (cursor < end) {
		    int step = drawTile(graphics, tileIndices[cursor], left, top, 0, clipRect);
		    // The cursor advances by the glyph's width plus the gap, matching measureText, so
		    // centred text measures what it draws.
		    left += gap + step;
            cursor += 1;
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
  }

  public static final short[] wrapTextById(int messageId, int maxWidth) {
    if (messageId == -1) {
      return null;
    }
    byte[] text = getTextById(messageId);
    return wrapLineBreaks(text, 0, text.length, maxWidth);
  }

  public static final short[] wrapText(byte[] text, int maxWidth) {
    return wrapLineBreaks(text, 0, text.length, maxWidth);
  }

  /**
   * Returns line start offsets followed by end, so line i covers offsets[i] up to offsets[i+1]. -2
   * always ends a line and -1 marks a place where a line may break. The breaks array has room for
   * 100 entries, and text needing more throws.
   */
  private static short[] wrapLineBreaks(byte[] text, int start, int end, int maxWidth) {
    firstLine = 0;
    if ((text == null) || (maxWidth == 0)) {
      return null;
    }
    int[] breaks = new int[100];
    int lastBreakChar = start;
    int lastSafeBreak = start;
    int cursor = start;
    int breakCount = 0;
    while (cursor < end) {
      // On a break byte, a line already at least maxWidth is split after its last space, giving
      // two entries; otherwise only the current line start is recorded. The next line starts just
      // after the break.
      if (text[cursor] == -2) {
        if (measureText(text, lastBreakChar, cursor) >= maxWidth) {
          breaks[breakCount++] = lastBreakChar;
          breaks[breakCount++] = lastSafeBreak + 1;
        } else {
          breaks[breakCount++] = lastBreakChar;
        }
        lastBreakChar = cursor + 1;
        lastSafeBreak = cursor + 1;
      } else if (text[cursor] == -1) {
        // On a space, if the text up to here reaches maxWidth, the line ends after the previous
        // space and the next one starts there. Example: glyphs and spaces all 10 wide, gap 0 and
        // maxWidth 45 turn "AA BB CC" into {0,3,6,8}, each line keeping its trailing space.
        if (measureText(text, lastBreakChar, cursor) >= maxWidth) {
          breaks[breakCount++] = lastBreakChar;
          lastBreakChar = lastSafeBreak + 1;
        }
        lastSafeBreak = cursor;
      }
      ++cursor;
    }
    // The tail after the last break goes through the same width test as a break byte, so a long
    // final line still splits.
    if (measureText(text, lastBreakChar, cursor) >= maxWidth) {
      breaks[breakCount++] = lastBreakChar;
      breaks[breakCount++] = lastSafeBreak + 1;
    } else {
      breaks[breakCount++] = lastBreakChar;
    }
    short[] offsets = new short[breakCount + 1];
    int i = 0;
    while (i < breakCount) {
      offsets[i] = (short)breaks[i];
      ++i;
    }
    // Offsets are stored as shorts and read back through toUnsigned, so positions up to 65535 come
    // through.
    offsets[breakCount] = (short)end;
    return offsets;
  }

  /**
   * Passing -1 as the selected line leaves every line in the given theme.
   */
  public static final int drawPage(Graphics graphics, byte[] text, short[] offsets, int startLine, int[] clipRect, int alignment, int unusedExtra, int theme) {
    return drawPageLines(graphics, text, offsets, startLine, clipRect, alignment, unusedExtra, theme, -1);
  }

  /**
   * Scrolls by one line each call while the up or down key state is set, draws the visible lines
   * and returns the new first line for the caller to pass back. The line count is offsets.length -
   * 1.
   */
  private static int drawPageLines(Graphics graphics, byte[] text, short[] offsets, int startLine, int[] clipRect, int alignment, int unusedExtra, int theme, int selectedLineIndex) {
    if ((offsets == null) || (text == null)) {
      return startLine;
    }
    int visibleLines = (clipRect[3] - clipRect[1]) / getTileHeight();
    // Centres the block vertically for centred text. Example: a clip 100 high with tileHeight 20
    // shows 5 lines, so 3 lines start 20 pixels down.
    int verticalOffset = (clipRect[3] - clipRect[1] - (getTileHeight() * minInt(visibleLines, offsets.length - 1))) / 2;
    if (CarCanvas.keys[CarCanvas.KEY_UP]) {
      if (startLine > 0) {
        startLine = startLine - 1;
      }
      if (startLine < 0) {
        startLine = 0;
      }
    } else if (CarCanvas.keys[CarCanvas.KEY_DOWN] && (offsets.length > visibleLines)) {
      // Stops scrolling when the last line reaches the bottom. With 8 lines and 5 visible,
      // startLine tops out at 3.
      if (startLine < ((offsets.length - 1) - visibleLines)) {
        startLine = startLine + 1;
      }
      if (visibleLines > offsets.length) {
        startLine = 0;
        visibleLines = (offsets.length - 1) - visibleLines;
      }
    }
    if (startLine < 0) {
      startLine = 0;
    }
    int lineIndex = startLine;
    while (lineIndex < (startLine + visibleLines)) {
      if ((lineIndex + 1) < offsets.length) {
        int lineTheme = theme;
        if (selectedLineIndex != -1) {
          if (selectedLineIndex == lineIndex) {
            // Flips the theme between 0 and 1 for the selected line only, and passes it on as the
            // run's state.
            lineTheme = (lineTheme + 1) % 2;
          }
        }
        int textX = (clipRect[2] + clipRect[0]) / 2;
        int textY = clipRect[1] + verticalOffset + (getTileHeight() * (lineIndex - startLine));
        // Left and right alignment anchor the line at a clip edge and skip the vertical centring
        // offset. Any other value becomes centred, and that reassignment carries over to later
        // lines.
        if (alignment == 0) {
          textX = clipRect[0] + 2;
          textY = clipRect[1] + (getTileHeight() * (lineIndex - startLine));
        } else if (alignment == 2) {
          textX = clipRect[2] - 3;
          textY = clipRect[1] + (getTileHeight() * (lineIndex - startLine));
        } else {
          alignment = 1;
        }
        drawTextRun(graphics, text, toUnsigned(offsets[lineIndex]), toUnsigned(offsets[lineIndex + 1]), textX, textY, alignment, clipRect, lineTheme);
      }
      ++lineIndex;
    }
    return startLine;
  }

  /**
   * Draws the decimal digits right to left with a TOP|RIGHT anchor, so left is the right edge of
   * the number, and returns the total width. Negative numbers draw nothing and 0 draws one digit.
   */
  public static final int drawNumber(Graphics graphics, int number, int left, int top) {
    if (number < 0) {
      return 0;
    }
    int width = 0;
    int digits = 1;
    int remaining = number;
    while (true) {
      remaining = remaining / 10;
      if (remaining <= 0) {
        break;
      }
      ++digits;
    }
    int digitIndex = 0;
    remaining = number;
    while (true) {
      if (digitIndex >= digits) {
        return width;
      }
      byte digit = (byte)(remaining % 10);
      remaining = remaining / 10;
      // The image cell for a digit is the digit minus 2, wrapped into 0..9. Digit 7 uses cell 5 at
      // x 55, and digit 1 uses cell 9, which is only 7 wide. So 17 draws 11 + 7 = 18 pixels.
      digit = (byte)(digit - 2);
      if (digit < 0) {
        digit = (byte)(digit + 10);
      }
      int size = digit != 9 ? 11 : 7;
      // The clip is reset to the whole screen before each digit, which drops any clip set earlier.
      graphics.setClip(0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight);
      graphics.drawRegion(GameMenu.images[0], digit * 11, 0, size, 12, 0, left - width, top, Graphics.TOP | Graphics.RIGHT);
      width += size;
      ++digitIndex;
    }
  }

  /**
   * Fields are read in exactly the order saveSettings writes them. When the record is missing,
   * readRecord returns null, the first read throws and is caught, and every setting keeps its
   * current value.
   */
  public static final void loadSettings() {
    DataInputStream dataInputStream = readRecord("LR3DG");
    try
    {
      language = dataInputStream.readByte();
      CarGame.unlockMask = dataInputStream.readByte();
      CarCanvas.difficulty = dataInputStream.readByte();
      GameMenu.volume = dataInputStream.readByte();
      GameMenu.soundEnabled = dataInputStream.readBoolean();
      CarGame.level = dataInputStream.readByte();
      CarGame.totalScore = dataInputStream.readInt();
      GameMenu.sessionVerified = dataInputStream.readBoolean();
      GameMenu.sessionStarted = dataInputStream.readBoolean();
      // Each length is a signed byte, so stored strings must stay within 127 encoded bytes.
      byte loginLength = dataInputStream.readByte();
      byte[] loginBytes = new byte[loginLength];
      dataInputStream.read(loginBytes);
      GameMenu.loginName = new String(loginBytes);
      byte numberLength = dataInputStream.readByte();
      byte[] numberBytes = new byte[numberLength];
      dataInputStream.read(numberBytes);
      GameMenu.phoneNumber = new String(numberBytes);
      byte passwordLength = dataInputStream.readByte();
      byte[] passwordBytes = new byte[passwordLength];
      dataInputStream.read(passwordBytes);
      GameMenu.password = new String(passwordBytes);
      dataInputStream.close();
    }
    catch (Exception error) {
      error.printStackTrace();
    }
  }

  /**
   * Any change to this field order must be mirrored in loadSettings. writeByte keeps only the low
   * 8 bits of each int.
   */
  public static final void saveSettings() {
    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    DataOutputStream outputStream = new DataOutputStream(byteOutput);
    try
    {
      outputStream.writeByte(language);
      outputStream.writeByte(CarGame.unlockMask);
      outputStream.writeByte(CarCanvas.difficulty);
      outputStream.writeByte(GameMenu.volume);
      outputStream.writeBoolean(GameMenu.soundEnabled);
      outputStream.writeByte(CarGame.level);
      outputStream.writeInt(CarGame.totalScore);
      outputStream.writeBoolean(GameMenu.sessionVerified);
      outputStream.writeBoolean(GameMenu.sessionStarted);
      // The length written is the count of encoded bytes that follow.
      outputStream.writeByte(GameMenu.loginName.getBytes().length);
      outputStream.write(GameMenu.loginName.getBytes());
      outputStream.writeByte(GameMenu.phoneNumber.getBytes().length);
      outputStream.write(GameMenu.phoneNumber.getBytes());
      outputStream.writeByte(GameMenu.password.getBytes().length);
      outputStream.write(GameMenu.password.getBytes());
      // The record is taken from the buffer before the streams close, which is safe because the
      // data output writes straight into it.
      writeRecord(byteOutput, "LR3DG");
      outputStream.close();
      byteOutput.close();
    }
    catch (Exception error) {
      error.printStackTrace();
    }
  }

  /**
   * Settings always live in record id 1, the id a fresh store gives its first added record. Any
   * failure returns null.
   */
  private static final DataInputStream readRecord(String recordName) {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
      byte[] recordBytes = recordStore.getRecord(1);
      recordStore.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(recordBytes));
    }
    catch (Exception error) {
      error.printStackTrace();
      return null;
    }
  }

  /**
   * Opens without creating, so a missing store throws and gives false.
   */
  public static final boolean recordExists(String recordName) {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
      recordStore.closeRecordStore();
      return true;
    }
    catch (Exception error) {
      error.printStackTrace();
      return false;
    }
  }

  /**
   * Creates the store if it is absent. setRecord throws when record 1 does not exist yet, and the
   * fallback then adds it. Returns false only if opening the store or adding the record fails.
   */
  private static boolean writeRecord(ByteArrayOutputStream byteOutput, String recordName) {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
      try
      {
        recordStore.setRecord(1, byteOutput.toByteArray(), 0, byteOutput.size());
      }
      catch (Exception error) {
        recordStore.addRecord(byteOutput.toByteArray(), 0, byteOutput.size());
        error.printStackTrace();
      }
      recordStore.closeRecordStore();
      return true;
    }
    catch (Exception error) {
      error.printStackTrace();
    }
    return false;
  }

  public static int absInt(int value) {
    if (value <= 0) {
      return -value;
    }
    return value;
  }

  private static int minInt(int first, int second) {
    if (first >= second) {
      return second;
    }
    return first;
  }

  private static int maxInt(int first, int second) {
    if (first <= second) {
      return second;
    }
    return first;
  }

  private static int toUnsigned(int value) {
    // Stored offsets above 32767 read back as negative shorts; masking restores them, turning -1
    // into 65535.
    return value & 65535;
  }

  /**
   * Copies into a new array, truncating or zero-padding; a negative length returns source itself.
   * Example: {1,2,3} resized to 5 gives {1,2,3,0,0}.
   */
  private static byte[] resizeArray(byte[] source, int newLength) {
    if (newLength < 0) {
      return source;
    }
    byte[] resized = new byte[newLength];
    System.arraycopy(source, 0, resized, 0, source.length <= newLength ? source.length : newLength);
    return resized;
  }

  /**
   * Removes removedCount * borderCount bytes at position and puts inserted there. Example:
   * {a,X,b}, inserted {p,q}, position 1, counts 1 and 1 gives {a,p,q,b}. With borderCount 0
   * nothing is removed, so the text is inserted before the byte at position.
   */
  public static byte[] spliceBytes(byte[] source, byte[] inserted, int position, int removedCount, int borderCount) {
    int insertedLength = inserted.length;
    byte[] result = resizeArray(source, source.length - (borderCount * removedCount) + insertedLength);
    System.arraycopy(inserted, 0, result, position, insertedLength);
    System.arraycopy(source, position + (removedCount * borderCount), result, position + insertedLength, source.length - (position + (removedCount * borderCount)));
    return result;
  }

  private static byte[] copyRange(byte[] source, int start, int length) {
    byte[] range = new byte[length];
    System.arraycopy(source, start, range, 0, range.length);
    return range;
  }

  /**
   * A zero separator means none. Example: appendBytes({5}, {1,2}, -1) gives {5,-1,1,2}.
   */
  public static final byte[] appendBytes(byte[] target, byte[] suffix, byte separator) {
    byte[] result = target;
    if (separator != 0) {
      result = resizeArray(result, result.length + 1);
      result[result.length - 1] = separator;
    }
    result = spliceBytes(result, suffix, result.length, 0, 1);
    return result;
  }

  /**
   * The label text comes from getTextById, so its placeholders are filled as well.
   */
  public static final byte[] appendLabel(byte[] target, int messageId, byte separator) {
    if (separator != 0) {
      target = spliceBytes(target, new byte[] { separator }, target.length, 0, 1);
    }
    if (messageId != -1) {
      byte[] text = getTextById(messageId);
      target = spliceBytes(target, text, target.length, 0, 1);
    }
    return target;
  }

  /**
   * Non-negative ids copy the message from the current language's sheet. Ids -14 to -10 encode
   * runtime strings, and other negative ids give a single space. Ids 13 and 12 get a space plus
   * the sound label or the volume appended.
   */
  public static final byte[] getTextById(int messageId) {
    byte[] result = null;
    if (messageId < 0) {
      result = new byte[] { -1 };
    } else {
      result = copyRange(textData[language], textStart(messageId), textLength(messageId));
    }
    switch (messageId) {
      case -14:
        result = encodeText(GameMenu.errorText);
        break;
      case -13:
        result = encodeText(ServerLink.getServerName());
        break;
      case -12:
        result = encodeText(GameMenu.loginName);
        break;
      case -11:
        result = encodeText(GameMenu.phoneNumber);
        break;
      case -10:
        // The password is never returned: an empty one stays empty and any other shows three
        // asterisks.
        result = encodeText(GameMenu.password.equals("") ? "" : "***");
        break;
      case 13:
        result = appendLabel(result, GameMenu.soundEnabled ? 16 : 17, (byte) -1);
        break;
      case 12:
        // toDigits yields raw values 0 to 9, which are used directly as glyph ids, so glyphs 0 to
        // 9 are drawn for digits.
        result = appendBytes(result, toDigits(GameMenu.volume), (byte) -1);
        break;
    }
    int index = 0;
    while (index < result.length) {
      switch (result[index]) {
        // The placeholder byte becomes a space and the property text is inserted in front of it,
        // since borderCount 0 removes nothing. So {x,-7,y} becomes x, the text, a space, y. The
        // scan then carries on through the inserted bytes.
        case -7:
          result[index] = -1;
          result = spliceBytes(result, encodeText(CarM.instance.getAppProperty("Payment-Text")), index, 1, 0);
          break;
        case -6:
          result[index] = -1;
          result = spliceBytes(result, encodeText(CarM.instance.getAppProperty("Number")), index, 1, 0);
          break;
        case -5:
          result[index] = -1;
          result = spliceBytes(result, encodeText(CarM.instance.getAppProperty("Code")), index, 1, 0);
          break;
        case -3:
          result[index] = -1;
          result = spliceBytes(result, encodeText("1.0"), index, 1, 0);
          break;
      }
      ++index;
    }
    return result;
  }

  /**
   * A character's id is the number of charset newlines before its first match, so characters on
   * the same charset line share an id. Example: with charset "A\nB\nC", C maps to 2. Spaces and
   * carriage returns become -1, newlines -2, and characters not in the charset -1.
   */
  public static final byte[] encodeText(String text) {
    byte[] result = new byte[text.length()];
    try
    {
      int charIndex = 0;
      while (charIndex < text.length()) {
        byte glyphIndex = 0;
        if (text.charAt(charIndex) == ' ') {
          result[charIndex] = -1;
        } else if (text.charAt(charIndex) == '\n') {
          result[charIndex] = -2;
        } else if (text.charAt(charIndex) == '\r') {
          result[charIndex] = -1;
        } else {
          int searchIndex = 0;
          while (searchIndex < charset.length()) {
            if (charset.charAt(searchIndex) == '\n') {
              glyphIndex = (byte)(glyphIndex + 1);
            }
            if (charset.charAt(searchIndex) == text.charAt(charIndex)) {
              result[charIndex] = glyphIndex;
              break;
            }
            result[charIndex] = -1;
            ++searchIndex;
          }
        }
        ++charIndex;
      }
    }
    catch (Exception error) {
      error.printStackTrace();
    }
    return result;
  }

  /**
   * Maps each id back to the first character of its charset group, using the character after the
   * id-th newline. Example: with "A\nB\nC", id 2 gives C. Ids with no group add nothing.
   */
  public static final String decodeText(byte[] ids) {
    String result = new String();
    try
    {
      int idIndex = 0;
      for (; idIndex < ids.length; ++idIndex) {
        byte currentLine = 0;
        if (ids[idIndex] == -1) {
          result = result + " ";
        } else if (ids[idIndex] == -2) {
          result = result + "\n";
        }
        else {
          int charIndex = 0;
          while (charIndex < charset.length()) {
            if (charset.charAt(charIndex) == '\n') {
              currentLine = (byte)(currentLine + 1);
            }
            if (currentLine == ids[idIndex]) {
              // Id 0 matches at charset's first character, before any newline.
              result = result + charset.charAt(currentLine == 0 ? charIndex : charIndex + 1);
              break;
            }
            ++charIndex;
          }
        }
      }
    }
    catch (Exception error) {
      error.printStackTrace();
    }
    return result;
  }

  private static final void loadCharset(String charsetResource) {
    DataInputStream inputStream = openResource(charsetResource);
    charset = "";
    try
    {
      // Skips a two-byte header, then builds each character from a little-endian 16-bit pair, low
      // byte first.
      inputStream.skip(2L);
      while (inputStream.available() > 0) {
        int lowByte = inputStream.read();
        int highByte = inputStream.read();
        int glyph = ((highByte & 255) << 8) | (lowByte & 255);
        charset = charset + (char)glyph;
      }
      try
      {
        inputStream.close();
      }
      catch (Exception error) {
        error.printStackTrace();
      }
    }
    catch (IOException error) {
      error.printStackTrace();
    }
  }

  /**
   * Returns the decimal digits with the most significant first, and 0 gives {0}. A negative number
   * gives one byte holding its remainder, so -5 gives {-5}.
   */
  public static final byte[] toDigits(int number) {
    int digits = 1;
    int remaining = number;
    while (true) {
      remaining = remaining / 10;
      if (remaining <= 0) {
        break;
      }
      ++digits;
    }
    byte[] result = new byte[digits];
    int digitIndex = 0;
    remaining = number;
    while (digitIndex < digits) {
      result[digits - digitIndex - 1] = (byte)(remaining % 10);
      remaining = remaining / 10;
      ++digitIndex;
    }
    return result;
  }

  public static final boolean resourceExists(String resourceName) {
    try {
      // A missing resource makes this first read throw, which turns into false.
      DataInputStream inputStream = openResource(resourceName);
      inputStream.read();
      inputStream.close();
      return true;
    }
    catch (Exception error) {
      error.printStackTrace();
      return false;
    }
  }

  public static final boolean isNearZero(float value) {
    // Both bounds are strict, so exactly 0.001 is not near zero.
    if ((value > -0.001f) && (value < 0.001f)) {
      return true;
    }
    return false;
  }

  public static final float absFloat(float value) {
    if (value <= 0.0f) {
      return -value;
    }
    return value;
  }
}
