import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
    /**
     * Read from GameCanvas.screenWidth when the class initialises, and changed for all later calls
     * by setMaxWidth; it is compared with the absolute x cursor, not a width counted from drawX.
     */
    private static int maxWidth = GameCanvas.screenWidth;
    private static Image bigFont;
    private static Image smallFont;
    private static boolean smallMode;

    public static final void loadFonts() throws Exception
    {
        bigFont = Image.createImage("/ab.i");
        smallFont = Image.createImage("/as.i");
        smallMode = false;
    }

    private static int charHeight(char c)
    {
        return
                (smallMode) ||
                ((c >= 'A' && c <= 'Z')) ? 8 : 10;
    }

    private static Image fontFor(char c)
    {
        return
                (smallMode) ||
                ((c >= 'A' && c <= 'Z')) ? bigFont : smallFont;
    }

    private static int drawWrapped(Graphics g, String text, int drawX, int drawY)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();
        int cursorX = drawX;
        int cursorY = drawY;
        int wordW = 0;
        int s = 0;
        int i = 0;
        // The added space flushes the last word. Each word is measured without its trailing space
        // and moves to a new line if it would pass maxWidth, then drawn with that space. A word
        // wider than maxWidth still stays on one line.
        String wrapped = text.concat(" ");
        Image font = null;
        for (i = 1; i <= wrapped.length(); i++)
        {
            String piece = wrapped.substring(s, i);
            int lastWidth = charWidth(wrapped.charAt(i - 1));
            if (piece.endsWith(" "))
            {
                s = i;
                // move to the next line if the finished word would run past the right edge
                if (cursorX + wordW > maxWidth)
                {
                    cursorY += 10;
                    cursorX = drawX;
                }
                for (int ci = 0; ci < piece.length(); ci++)
                {
                    char ch = piece.charAt(ci);
                    int glyphW = charWidth(ch);
                    int glyphH = charHeight(ch);
                    // Clips to one cell and offsets the whole sheet so the wanted cell lands at
                    // the cursor: with 9-pixel glyphs on a 90-pixel sheet, index 12 is column 2,
                    // row 1, so the sheet is drawn 18 left and 8 up.
                    g.clipRect(cursorX, cursorY, glyphW, glyphH);
                    font = fontFor(ch);
                    int charIndex = glyphIndex(ch);
                    int columns = font.getWidth() / glyphW;
                    g.drawImage(font, cursorX - charIndex % columns * glyphW, cursorY - charIndex / columns * glyphH, Graphics.LEFT | Graphics.TOP);
                    cursorX += glyphW;
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                wordW = 0;
            }
            else
            {
                wordW += lastWidth;
            }
        }
        // Returns the y just below the last line.
        return cursorY + 10;
    }

    public static final int glyphIndex(char c)
    {
        // Letters of either case map to 0 to 25 and digits to 29 to 38. The listed punctuation and
        // accented letters have fixed cells, and any other character, space included, uses cell
        // 62.
        return (c >= 'A' && c <= 'Z') ? c - 'A' : (c >= 'a' && c <= 'z') ? c - 'a' : (c >= '0' && c <= '9') ? c - '0' + 29 : c == '!' ? 26 : c == '.' ? 27 : c == '\'' ? 28 : c == '-' ? 39 : c == '%' ? 40 : c == '\u00a9' ? 41 : c == ',' ? 42 : c == '\u00e0' ? 43 : c == '\u00e9' ? 44 : c == '\u00e4' ? 45 : c == '\u00f6' ? 46 : c == '\u00e5' ? 47 : c == '\u00eb' ? 48 : c == '\u00fc' ? 49 : c == '\u010d' ? 50 : c == '\u00e1' ? 51 : c == '\u00ed' ? 52 : c == '\u00fd' ? 53 : c == '\u011b' ? 54 : c == '\u0159' ? 55 : c == '\u0161' ? 56 : c == '\u017e' ? 57 : c == '\u016f' ? 58 : c == '\u00fa' ? 59 : c == '*' ? 60 : c == '#' ? 61 : 62;
    }

    public static final void setSmallMode(boolean small)
    {
        smallMode = small;
    }

    public static final int drawText(Graphics g, String text, int x, int y)
    {
        return drawWrapped(g, text, x, y);
    }

    public static final void setMaxWidth(int width)
    {
        maxWidth = width;
    }

    public static final int measureHeight(String text, int startX, int startY)
    {
        int wordWidth = 0;
        int cx = startX;
        int cy = startY;
        int w = 0;
        int s = 0;
        int i = 0;

        String wrapped = text.concat(" ");
        // Same walk as drawWrapped without drawing; the two must change together to keep measured
        // and drawn heights equal.
        for (i = 1; i <= wrapped.length(); i++)
        {
            String piece = wrapped.substring(s, i);
            wordWidth = charWidth(wrapped.charAt(i - 1));
            if (piece.endsWith(" "))
            {
                s = i;
                if (cx + w > maxWidth)
                {
                    cy += 10;
                    cx = startX;
                }
                for (int ci = 0; ci < piece.length(); ci++)
                {
                    char ch = piece.charAt(ci);
                    cx += charWidth(ch);
                }
                w = 0;
            }
            else
            {
                w += wordWidth;
            }
        }
        return cy + 10;
    }

    private static int charWidth(char c)
    {
        return
                (smallMode) ||
                ((c >= 'A' && c <= 'Z')) ? 9 : 5;
    }

    public static final int fontSizeFor(String key)
    {
        // Keys are compared by reference, so only the same String instance, such as an equal
        // literal, matches; anything else gives 10.
        return key == "BIG" ? 8 : key == "SMALL" ? 10 :
                key == "MAX" ? 10 : key == "MIN" ? 5 : 10;
    }

    public static final int textWidth(String text)
    {
        int total = 0;
        for (int i = 0; i < text.length(); i++)
        {
            total += charWidth(text.charAt(i));
        }
        return total;
    }

    public static final int centeredX(String text)
    {
        // With maxWidth 100, "Hi" measures 9 + 5 = 14, giving x 43.
        int width = maxWidth - textWidth(text);
        return width >> 1;
    }

    public static final int rightX(String text)
    {
        // Leaves one pixel spare at the right edge.
        return maxWidth - textWidth(text) - 1;
    }
}
