import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a sprite-sheet image: a character's row in the char map picks the sheet row and
 * its column picks a left and right x from the bounds table. A first pass measures the text up to
 * the first newline to place it for HCENTER or RIGHT, and a second pass draws each glyph by
 * clipping to its rectangle and drawing the whole sheet shifted under it. A newline hands the rest
 * to a recursive call one line lower.
 */
public final class SpriteFont {

    public static void drawText(Graphics g, int x, int y, int alignment, Image fontImage, String text, int[][] charBounds, char[][] charMap, int spaceWidth) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int totalWidth = 0;
        int charIndex = -1;
        // The measure counts glyph widths and spaces but not the one-pixel gap added after each
        // drawn glyph; "12" with 13-pixel bounds measures 26.
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            charIndex = -1;

            if (character == ' ') {
                totalWidth += spaceWidth;
            } else if (character == '\n') {
                // Only the first line is measured; each later line is aligned on its own width.
                break;
            } else {
                // The first match in row-major order wins, so a character listed twice uses its
                // earliest row.
                for (int j = 0; j < charMap.length; j++) {
                    for (int k = 0; k < charMap[j].length; k++) {
                        if (charMap[j][k] == character) {
                            charIndex = k;
                            break;
                        }
                    }
                    if (charIndex != -1) {
                        break;
                    }
                }

                if (charIndex != -1) {
                    totalWidth += charBounds[charIndex][1] - charBounds[charIndex][0];
                }
            }

        }

        int xPos = x;
        int yPos = y;

        if (alignment == Graphics.HCENTER) {
            // E.g. a 26-pixel line centred on x = 88 starts at 75; alignments other than HCENTER
            // and RIGHT start at x.
            xPos = x - (totalWidth >> 1);
        }
        if (alignment == Graphics.RIGHT) {
            xPos = x - totalWidth;
        }

        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            charIndex = -1;

            if (character == ' ') {
                xPos += spaceWidth;
                continue;
            }

            if (character == '\n') {
                // The rest of the text is drawn one glyph row plus one pixel lower (the whole image
                // height for a one-row sheet), aligned on its own width.
                drawText(g, x, yPos + (charBounds.length > 3 ? Layout.glyphHeight : fontImage.getHeight()) + 1, alignment, fontImage, text.substring(i + 1), charBounds, charMap, spaceWidth);
                break;
            }

            int row = -1;
            for (int k = 0; k < charMap.length; k++) {
                for (int m = 0; m < charMap[k].length; m++) {
                    if (charMap[k][m] == character) {
                        charIndex = m;
                        row = k;
                        break;
                    }
                }
                if (charIndex != -1) {
                    break;
                }
            }

            // Characters absent from the map are skipped with no advance.
            if (charIndex == -1) {
                continue;
            }

            int glyphLeft = charBounds[charIndex][0];
            int glyphRight = charBounds[charIndex][1];
            int glyphTop = row * Layout.glyphHeight;

            if (charBounds.length > 3) {
                g.setClip(xPos, yPos, glyphRight - glyphLeft, Layout.glyphHeight);
            } else {
                g.setClip(xPos, yPos, glyphRight - glyphLeft, fontImage.getHeight());
            }

            // The sheet is shifted so the glyph lands at the pen: glyph column 2, row 1 (bounds 26
            // to 39) is drawn at xPos - 26, yPos - 18 under a 13 by 18 clip.
            g.drawImage(fontImage, xPos - glyphLeft, yPos - glyphTop, 0);
            xPos += (glyphRight - glyphLeft) + 1;

        }
        // Restoring the saved clip keeps the last glyph's clip from limiting the caller's later
        // drawing.
        g.setClip(clipX, clipY, clipWidth, clipHeight);

    }
}
