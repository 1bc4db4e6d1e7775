/*
 * Covers creating a player. Names are typed by multi-tap through Phone.type: each digit is a key
 * press, and a space sets GameData.lastKeyTime to 0 to stand for a pause. The right soft key then
 * accepts the name. The tests check the chosen difficulty's limits and puzzle range, the stored
 * record, and the refusal of a taken or empty name.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class NewGameTest {

    Phone phone;

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    @Test
    public void newPlayerTypesANameAndPlaysAPuzzleOfTheChosenDifficulty() throws Exception {
        phone = new Phone().toMainMenu(2).press(Phone.FIRE);
        assertEquals(14, phone.canvas.state);
        // Expected BA: 22 gives B, and after the pause 2 gives A; the later 3 and 0 leave it at
        // two letters.
        phone.type("22 2" + "3" + "0");
        assertEquals("BA", GameData.typedName);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, phone.canvas.state);
        phone.frame();
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, phone.canvas.state);
        assertEquals(3, GameData.maxMistakes);
        assertEquals(1200, GameData.timeLeft);
        assertTrue(phone.canvas.puzzleIndex >= 4 && phone.canvas.puzzleIndex <= 10);
        assertSame(GameData.puzzles[phone.canvas.puzzleIndex], phone.canvas.puzzle);
        assertEquals("BA", phone.canvas.playerName);
        assertArrayEquals(new String[]{"110,BA,"}, phone.records());
    }

    @Test
    public void multiTapCyclesThreeLettersAndTheNameKeepsItsLength() throws Exception {
        phone = new Phone().toMainMenu(2).press(Phone.FIRE);
        // Four presses of 7 wrap round the key's three letters back to P.
        phone.type("7777");
        assertEquals("P", GameData.typedName);
        phone.type("9 8 6 5 4 3 2 2");
        assertEquals("PWTMJGA", GameData.typedName);
    }

    @Test
    public void aTakenNameIsRefusedAndAnEmptyNameDoesNotGoOn() throws Exception {
        phone = new Phone();
        // Seeds a stored player named AD, so typing 2 and, after a pause, 3 (A, then D) gives a
        // taken name.
        new RecordStorage("Sexdoku").addRecord("10120,AD,");
        phone.toMainMenu(2).press(Phone.FIRE).press(Phone.DOWN, Phone.FIRE);
        assertEquals(16, phone.canvas.state);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, phone.canvas.state);
        phone.type("2 3").press(Phone.RIGHT_SOFT);
        assertEquals(16, phone.canvas.state);
        assertTrue(GameData.nameTaken);
        // A refused name is cleared, so the single 3 typed next makes the name D, which is free.
        assertEquals("", GameData.typedName);
        phone.type("3").press(Phone.RIGHT_SOFT);
        assertEquals(5, phone.canvas.state);
    }
}
