/*
 * Draws the two-line string "abcd\nab" centred at x 88 in the large sprite font on a black screen.
 * It then measures the lit width of single pixel rows to check that each line is centred on its
 * own length and that the second line sits one glyph row plus a pixel lower.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

public class SpriteFontTest {

    Phone phone;

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    @Test
    public void eachLineOfACentredTextIsCentredOnItsOwnWidthOneGlyphRowLower() throws Exception {
        phone = new Phone().start().pastSplash();
        phone.g.setColor(0);
        phone.g.fillRect(0, 0, 176, 220);
        SpriteFont.drawText(phone.g, 88, 40, Graphics.HCENTER, GameData.fontLarge, "abcd\nab", GameData.glyphBounds, GameData.glyphChars, 8);
        // "abcd" is 4 glyphs of 7 lit pixels, 28 in all, so centred at 88 it starts at 88 - 14 =
        // 74; row 49 is 9 pixels into the glyphs drawn from y 40.
        assertEquals(28, phone.textWidth(49, 74, 31));
        // This is the same 9-pixel offset into the glyph, taken below the first row's glyph height
        // and a one-pixel gap.
        int second = 40 + Layout.glyphHeight + 1 + 9;
        assertEquals(14, phone.textWidth(second, 0, 176));
        // "ab" is 14 pixels, so it starts at 88 - 7 = 81; the full-width check above shows nothing
        // else is lit on that row.
        assertEquals(14, phone.textWidth(second, 81, 15));
    }
}
