/*
 * Drives the MIDlet through a simulated Phone to check start-up. A first start shows the splash
 * (state 1) and then the language menu (state 22). Picking a language stores it in the
 * "Idioma_Sexdoku" record store and moves on to the sound question (state 2), and later starts
 * skip the menu. The second test checks that the right soft key turns sound on and creates the
 * first player, while the left soft key leaves sound off; both lead to state 3.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    Phone phone;

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    @Test
    public void firstStartAsksTheLanguageAndLaterStartsShowTheTitle() throws Exception {
        phone = new Phone().start();
        phone.frame();
        assertEquals(1, phone.canvas.state);
        // The splash centre is checked as a fully opaque ARGB colour.
        assertEquals(0xFF141E5A, phone.pixel(88, 110));
        phone.pastSplash();
        assertEquals(22, phone.canvas.state);
        assertSame(phone.canvas, javax.microedition.lcdui.Display.getDisplay(phone.midlet).getCurrent());

        // Two DOWN presses reach the third menu entry, which the assertions below show is English,
        // and the right soft key confirms it.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT);
        phone.frame();
        assertEquals(2, phone.canvas.state);
        assertEquals("Sound?", GameData.texts[47]);
        assertEquals("Sexdoku_en", new RecordStorage("Idioma_Sexdoku").loadAll()[0]);

        phone.stop();
        // The restart reads the saved language back, so pastSplash lands straight on state 2 with
        // English texts.
        phone.start().pastSplash();
        assertEquals(2, phone.canvas.state);
        assertEquals("Sound?", GameData.texts[47]);
    }

    @Test
    public void titleYesTurnsSoundOnAndNoLeavesItOff() throws Exception {
        phone = new Phone().start().pastSplash();
        // With no language stored, the right soft key confirms the entry selected first, which the
        // check below shows is Russian.
        phone.press(Phone.RIGHT_SOFT);
        phone.frame();
        // Russian: "Нет" (no, three glyphs) over the left soft key, "Да" (yes, two) over the right one.
        assertEquals(21, phone.textWidth(Layout.titleBarY + 9, 0, 60));
        assertEquals(14, phone.textWidth(Layout.titleBarY + 9, 120, 56));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.canvas.state);
        assertTrue(GameData.soundOn);
        // Sound on creates the first player; with sound off it stays null, as checked after the
        // restart.
        assertNotNull(phone.canvas.pl.players[0]);

        phone.stop();
        // The language saved before the restart skips the menu, so one left soft key press answers
        // the sound question.
        phone.start().pastSplash().press(Phone.LEFT_SOFT);
        assertEquals(3, phone.canvas.state);
        assertFalse(GameData.soundOn);
        assertNull(phone.canvas.pl.players[0]);
    }
}
