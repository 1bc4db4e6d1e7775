/*
 * Checks that TextReader splits lines on LF and drops a CR before it, decodes UTF-8, does not
 * trim, returns null past the last line, and throws IOException for a missing resource. It then
 * loads the bundled texts. Glyphs are taken from the first character of each Alfabeto line.
 * Languages is walked in three-line entries, whose last line names a text file. For each of the
 * six languages, texts 0 to 49 must be non-blank, use only glyphs or spaces, and fit on screen
 * where they are drawn.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TextReaderTest {

    @Test
    public void linesAreReadUntrimmedAsUtf8AndEndInNull() throws Exception {
        TextReader reader = new TextReader();
        // The input has no final newline, so the last line "}" must still be read.
        reader.load(null, new ByteArrayInputStream("head\r\n \nЖук é\n}".getBytes("UTF-8")), 100, 10);
        assertEquals("head", reader.getLine(0));
        assertEquals(" ", reader.getLine(1));
        assertEquals("Жук é", reader.getLine(2));
        assertEquals("}", reader.getLine(3));
        assertNull(reader.getLine(4));
    }

    @Test(expected = IOException.class)
    public void aMissingTextIsAnIOException() throws Exception {
        // getResourceAsStream gives null for an absent resource, and load must report that as an
        // IOException.
        new TextReader().load(null, TextReaderTest.class.getResourceAsStream("/Texto/None.txt"), 100, 10);
    }

    private static TextReader read(String name) throws IOException {
        TextReader reader = new TextReader();
        try (InputStream is = TextReaderTest.class.getResourceAsStream("/Texto/" + name + ".txt")) {
            // The stream is closed once load returns, so the reader must already hold every line.
            reader.load(null, is, 5560, 80);
        }
        return reader;
    }

    @Test
    public void everyLanguageHasTextsZeroToFortyNineInTheFontsCharacters() throws Exception {
        TextReader alphabet = read("Alfabeto");
        Set<Character> glyphs = new HashSet<Character>();
        for (int line = 2; alphabet.getLine(line) != null; line++) {
            glyphs.add(alphabet.getLine(line).charAt(0));
        }
        TextReader languages = read("Languages");
        int count = 0;
        for (int entry = 2; languages.getLine(entry) != null; entry += 3, count++) {
            // The middle line of an entry must contain a space after its first character.
            assertTrue(languages.getLine(entry + 1).indexOf(' ') > 0);
            TextReader texts = read(languages.getLine(entry + 2));
            for (int index = 0; index < 50; index++) {
                String text = texts.getLine(index + 2);
                assertTrue(languages.getLine(entry) + " " + index, text != null && text.trim().length() > 0);
                for (char c : text.toCharArray()) {
                    assertTrue(languages.getLine(entry) + " " + index + " " + c, c == ' ' || glyphs.contains(c));
                }
                String place = languages.getLine(entry) + " " + index + " " + text;
                // These texts are drawn centred at the left label x, and text 15 also at the right
                // one. Every text except six is also checked centred at 88, the middle of the
                // screen.
                if (index == 11 || index == 14 || index == 15 || index == 43) {
                    assertFits(place, text, Layout.leftLabelX);
                }
                if (index == 15 || index == 19 || index == 44) {
                    assertFits(place, text, Layout.rightLabelX);
                }
                if (index != 16 && index != 17 && index != 22 && index != 23 && index != 30 && index != 45) {
                    assertFits(place, text, 88);
                }
            }
            // Text 45 must have more characters than scrollerWidth.
            assertTrue(texts.getLine(45 + 2).length() > Layout.scrollerWidth);
        }
        assertEquals(6, count);
    }

    /** Drawn centred at x as SpriteFont draws it (8 pixels a glyph or space, measured 7 a glyph), it stays on the 176-pixel screen. */
    private static void assertFits(String place, String text, int x) {
        int measured = 0;
        int drawn = 0;
        for (char c : text.toCharArray()) {
            measured += c == ' ' ? 8 : 7;
            drawn += 8;
        }
        // For "Жук" centred at 88, measured is 21 and left is 88 - 10 = 78. Drawn is 24, so the
        // last column is 78 + 24 - 1 = 101.
        int left = x - (measured >> 1);
        assertTrue(place, left >= 0 && left + drawn - 1 <= 176);
    }
}
