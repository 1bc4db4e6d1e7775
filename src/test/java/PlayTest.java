/*
 * Plays an easy puzzle as player AD, starting from the main menu on the headless Phone. The cursor
 * moves across the board, and FIRE on an empty cell opens the mark picker. Marks are placed,
 * erased with key 0, or refused on given cells. Each test reads GameData and the canvas directly
 * to check mistakes, the timer, the pause menu and saving, and the win and loss endings with their
 * stored records.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PlayTest {

    Phone phone;

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /** An easy puzzle for player "AD", with its first empty cell and a given cell. */
    private int[] start() throws Exception {
        phone = new Phone().toMainMenu(2).newPlayer("2 3");
        assertEquals(4, phone.canvas.state);
        int empty = -1, given = -1;
        // Scanning from the last cell down leaves empty and given at the lowest index of each
        // kind, or -1 if the board has no cell of that kind.
        for (int i = 80; i >= 0; i--) {
            if (phone.canvas.puzzle[i] == 0) {
                empty = i;
            } else {
                given = i;
            }
        }
        return new int[]{empty, given};
    }

    private static int wrong(int mark) {
        // Maps each mark 1 to 9 to a different mark in the same range, for example 9 to 1 and 4 to
        // 5, so the result never equals the solution mark.
        return mark % 9 + 1;
    }

    @Test
    public void theCursorPlacesPickedMarksErasesThemAndTheTimerRuns() throws Exception {
        int cell = start()[0];
        int row = cell / 9, col = cell % 9;
        // UP and LEFT at the top-left corner must leave the cursor there, at its smallest x.
        phone.moveTo(0, 0).press(Phone.UP, Phone.LEFT);
        assertEquals(0, GameData.cursorRow + GameData.cursorCol);
        assertEquals(Layout.cursorMinX, Layout.cursorX);
        // DOWN and RIGHT at row 8, col 8 must keep it there: 8 + 8 = 16, at its greatest y.
        phone.moveTo(8, 8).press(Phone.DOWN, Phone.RIGHT);
        assertEquals(16, GameData.cursorRow + GameData.cursorCol);
        assertEquals(Layout.cursorMaxY, Layout.cursorY);

        int filled = GameData.filledCount;
        phone.moveTo(row, col).press(Phone.FIRE);
        assertFalse(phone.canvas.boardMode);
        // Right, right, left from index 0 ends at index 1, which FIRE turns into mark 2, one more
        // than the index.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals(1, GameData.digitIndex);
        phone.press(Phone.FIRE);
        assertEquals(2, GameData.cells[row][col]);
        assertEquals(filled + 1, GameData.filledCount);
        // The mistake flag is raised only when 2 differs from the solution mark.
        assertEquals(phone.canvas.solution[cell] != 2, GameData.showMistake);

        phone.press('0');
        assertEquals(0, GameData.cells[row][col]);
        assertEquals(filled, GameData.filledCount);

        int time = GameData.timeLeft;
        phone.frames(1100);
        assertTrue(GameData.timeLeft < time);
        // The shown minutes and seconds run one second ahead of timeLeft: with timeLeft at 1198,
        // 19:59 (1199) is shown.
        assertEquals(GameData.timeLeft + 1, Integer.parseInt(GameData.minuteText) * 60 + Integer.parseInt(GameData.secondText));
    }

    @Test
    public void givenCellsStayAndWrongMarksCountAsMistakes() throws Exception {
        int[] cells = start();
        int given = cells[1];
        byte mark = GameData.cells[given / 9][given % 9];
        // FIRE on a given cell leaves boardMode on, so no picker opens, and key 0 must not erase
        // the given mark.
        phone.moveTo(given / 9, given % 9).press(Phone.FIRE);
        assertTrue(phone.canvas.boardMode);
        phone.press('0');
        assertEquals(mark, GameData.cells[given / 9][given % 9]);

        int empty = cells[0];
        phone.place(empty / 9, empty % 9, wrong(phone.canvas.solution[empty]));
        assertTrue(GameData.showMistake);
        assertEquals(1, GameData.mistakeCount);
        assertEquals(4, phone.canvas.state);
    }

    @Test
    public void thePauseMenuContinuesRestartsShowsTheInstructionsAndSaves() throws Exception {
        int cell = start()[0];
        phone.place(cell / 9, cell % 9, phone.canvas.solution[cell]);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, phone.canvas.state);
        phone.frame();
        phone.press(Phone.FIRE);
        assertEquals(4, phone.canvas.state);

        // The second pause item restarts: the placed mark is cleared, and play goes on in the same
        // state.
        phone.press(Phone.RIGHT_SOFT).press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, phone.canvas.state);
        assertEquals(0, GameData.cells[cell / 9][cell % 9]);

        phone.place(cell / 9, cell % 9, phone.canvas.solution[cell]);
        phone.press(Phone.RIGHT_SOFT).press(Phone.DOWN, Phone.FIRE);
        assertEquals(8, phone.canvas.state);
        phone.frame();
        phone.press(Phone.LEFT_SOFT);
        assertEquals(12, phone.canvas.state);

        StringBuilder board = new StringBuilder();
        for (int i = 0; i < 81; i++) {
            board.append(GameData.cells[i / 9][i % 9]);
        }
        phone.frame();
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(3, phone.canvas.state);
        // The saved record is the prefix, the name, the 81 marks in row order followed directly by
        // the puzzle index, then a comma and the time left.
        assertEquals("100,AD," + board + phone.canvas.puzzleIndex + "," + GameData.timeLeft, phone.records()[0]);
    }

    @Test
    public void aFullCorrectBoardWinsTheLevelPicture() throws Exception {
        start();
        phone.solveAllBut(0).frame();
        assertEquals(6, phone.canvas.state);
        int time = GameData.timeLeft;
        // Winning scores timeLeft plus half of it, rounded down by integer division: 1001 seconds
        // left gives 500 + 1001 = 1501.
        assertEquals(time / 2 + time, GameData.scoreValue);
        phone.until(6);
        assertEquals(19, phone.canvas.state);
        assertEquals(2, GameData.boardLevel);
        // The record becomes 20 followed by the score, for example 201501,AD, in that case.
        assertArrayEquals(new String[]{"20" + (time / 2 + time) + ",AD,"}, phone.records());
        phone.frame();
        assertArrayEquals(new String[]{"New puzzle", "Level pictures", "Back"}, GameData.menuItems);
    }

    @Test
    public void reachingTheMistakeLimitLosesTheGame() throws Exception {
        start();
        // Places a wrong mark on each empty cell in turn until there are five mistakes, which this
        // difficulty counts as a loss.
        for (int i = 0, mistakes = 0; mistakes < 5; i++) {
            if (phone.canvas.puzzle[i] == 0) {
                phone.place(i / 9, i % 9, wrong(phone.canvas.solution[i]));
                mistakes++;
            }
        }
        assertEquals(5, GameData.mistakeCount);
        phone.frame();
        phone.frame();
        assertEquals(11, phone.canvas.state);
        // until(11) paints frames until the loss screen gives way; the game must then be in state
        // 3 with a record that holds no saved board.
        phone.until(11);
        assertEquals(3, phone.canvas.state);
        assertArrayEquals(new String[]{"100,AD,"}, phone.records());
    }

    @Test
    public void aFullWrongBoardLosesBelowTheMistakeLimit() throws Exception {
        start();
        phone.solveAllBut(1);
        int last = 80;
        // The one empty cell left has the highest index, because solveAllBut fills cells from 0
        // upward.
        while (GameData.cells[last / 9][last % 9] != 0) {
            last--;
        }
        phone.place(last / 9, last % 9, wrong(phone.canvas.solution[last]));
        phone.frame();
        // Filling the board with one wrong mark loses at once, although one mistake is below the
        // limit.
        assertEquals(1, GameData.mistakeCount);
        assertEquals(11, phone.canvas.state);
    }
}
