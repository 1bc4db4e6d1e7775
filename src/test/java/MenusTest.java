/*
 * Drives the main menu on a headless Phone set to language 2. Each test opens one item by pressing
 * DOWN as many times as its index and then FIRE. It then checks the canvas state, the shared
 * GameData fields, the stored records, the host's requests or screen pixels. A frame is painted
 * after a key wherever the next screen must be drawn before it reacts, and tearDown ends the game
 * thread after every test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MenusTest {

    Phone phone;

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /** The main menu's item. */
    private Phone choose(int item) throws Exception {
        // Each call builds a new phone with emptied record stores, so no test sees players or a
        // language saved by another.
        phone = new Phone().toMainMenu(2);
        for (int i = 0; i < item; i++) {
            phone.press(Phone.DOWN);
        }
        return phone.press(Phone.FIRE);
    }

    private boolean white(int x, int y) {
        // 0xFFFFFFFF is opaque white as Phone.pixel reports it; the scroll arrows are checked by
        // this colour two pixels off each arrow's anchor point.
        return phone.pixel(x, y) == 0xFFFFFFFF;
    }

    @Test
    public void theInstructionsScrollToTheirLastLineAndAboutShows() throws Exception {
        choose(4);
        assertEquals(7, phone.canvas.state);
        phone.frame();
        phone.press(Phone.FIRE).frame();
        assertEquals(8, phone.canvas.state);
        // last is the first line index at which the final helpVisibleLines lines fill the view;
        // pressing DOWN last + 1 times tries to scroll one line past it, and scrollIndex must stop
        // at last.
        int last = SexdokuCanvas.lineCount - Layout.helpVisibleLines;
        assertTrue(last > 0);
        assertTrue(white(Layout.downArrowX3, Layout.downArrowY3 - 2));
        assertFalse(white(Layout.upArrowX3, Layout.upArrowY3 + 2));
        for (int i = 0; i <= last; i++) {
            phone.press(Phone.DOWN);
        }
        phone.frame();
        assertEquals(last, GameData.scrollIndex);
        assertFalse(white(Layout.downArrowX3, Layout.downArrowY3 - 2));
        assertTrue(white(Layout.upArrowX3, Layout.upArrowY3 + 2));
        phone.press(Phone.UP);
        assertEquals(last - 1, GameData.scrollIndex);

        phone.press(Phone.LEFT_SOFT);
        assertEquals(7, phone.canvas.state);
        phone.frame();
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(9, phone.canvas.state);
        phone.frame();
        phone.press(Phone.LEFT_SOFT);
        assertEquals(7, phone.canvas.state);
        phone.frame();
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(3, phone.canvas.state);
    }

    @Test
    public void optionsTurnTheSoundOnAndOffAndChangeTheLanguage() throws Exception {
        choose(1);
        assertEquals(23, phone.canvas.state);
        phone.frame();
        // Language 2 is expected to give these English texts, and the first item starts off
        // because toMainMenu leaves sound off.
        assertEquals("Sound: off", GameData.menuItems[0]);
        phone.press(Phone.FIRE).frame();
        assertTrue(GameData.soundOn);
        assertEquals("Sound: on", GameData.menuItems[0]);
        // Turning sound on must leave a loaded player on channel 0 of the canvas's SoundPlayer.
        assertNotNull(phone.canvas.pl.players[0]);
        phone.press(Phone.FIRE).frame();
        assertFalse(GameData.soundOn);

        phone.press(Phone.DOWN, Phone.FIRE).frame();
        assertEquals(22, phone.canvas.state);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(23, phone.canvas.state);
        assertEquals("Language", GameData.texts[48]);
        phone.frame();
        phone.press(Phone.FIRE).frame();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT);
        assertEquals(23, phone.canvas.state);
        assertEquals("Langue", GameData.texts[48]);
        // The chosen language is saved as the first record of the Idioma_Sexdoku store; copyOf to
        // two entries shows that the second slot is empty.
        assertArrayEquals(new String[]{"Sexdoku_fr", null}, java.util.Arrays.copyOf(new RecordStorage("Idioma_Sexdoku").loadAll(), 2));
    }

    @Test
    public void moreGamesAsksTheHostToOpenThePortalAndEnds() throws Exception {
        choose(2).frame();
        assertEquals(1, Phone.requests.size());
        // The host's platformRequest records each URL instead of opening it, so exactly one
        // request is expected here.
        assertTrue(Phone.requests.get(0).startsWith("http://"));
        assertTrue(phone.canvas.finished);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        choose(5);
        assertTrue(phone.canvas.finished);
        // The game thread ends on its own after finished is set, so this polls for up to 2 seconds
        // (20 times 100 ms).
        for (int i = 0; i < 20 && phone.canvas.thread != null; i++) {
            Thread.sleep(100);
        }
        assertNull(phone.canvas.thread);
    }
}
