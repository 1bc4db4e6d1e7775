/*
 * Tests the player list behind the main menu's first item: choosing, creating and deleting
 * players, browsing level pictures and the score ranking. Players are seeded as records of the
 * Sexdoku store before the MIDlet starts, in the form of digits, a comma, the name and a comma,
 * optionally followed by a saved board. select counts DOWN presses from each record's stored
 * position, so the list is expected to show the records in store order. Screen checks count the
 * text pixels on each name's row.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PlayersTest {

    Phone phone;

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /**
     * Records are added after the Phone constructor has emptied the stores and before toMainMenu
     * starts the MIDlet, so the game reads them when it starts.
     */
    private Phone withPlayers(String... records) throws Exception {
        phone = new Phone();
        for (String record : records) {
            new RecordStorage("Sexdoku").addRecord(record);
        }
        return phone.toMainMenu(2);
    }

    /** Thirteen players, the most the game keeps. */
    private Phone withFullList() throws Exception {
        String[] records = new String[13];
        for (int i = 0; i < records.length; i++) {
            // Names PA to PM, all distinct, each with the same stored prefix.
            records[i] = "100,P" + (char) ('A' + i) + ",";
        }
        return withPlayers(records);
    }

    /** Moves down the player list to the player's row, in the stored order. */
    private Phone select(String name) {
        phone.frame();
        String[] records = phone.records();
        // Stops at the first record that contains the name between commas, so X does not match a
        // longer name such as XY.
        for (int i = 0; !records[i].contains("," + name + ","); i++) {
            phone.press(Phone.DOWN);
        }
        return phone;
    }

    /** Main menu, new game, then the player menu's item: 0 choose, 1 new, 2 delete. */
    private Phone playerMenu(int item) {
        phone.press(Phone.FIRE);
        // FIRE on the main menu's first item must open the player menu.
        assertEquals(15, phone.canvas.state);
        phone.frame();
        for (int i = 0; i < item; i++) {
            phone.press(Phone.DOWN);
        }
        return phone.press(Phone.FIRE);
    }

    @Test
    public void aChosenPlayerContinuesTheSavedBoardAfterARestart() throws Exception {
        phone = new Phone().toMainMenu(2).newPlayer("2 3");
        int cell = 0;
        while (phone.canvas.puzzle[cell] != 0) {
            cell++;
        }
        phone.place(cell / 9, cell % 9, phone.canvas.solution[cell]);
        byte[][] board = new byte[9][];
        for (int row = 0; row < 9; row++) {
            board[row] = GameData.cells[row].clone();
        }
        int filled = GameData.filledCount;
        int puzzle = phone.canvas.puzzleIndex;
        // Pause, then UP and FIRE on the pause menu's last item, saves the game; the time left is
        // read only after saving.
        phone.press(Phone.RIGHT_SOFT).press(Phone.UP, Phone.FIRE);
        int time = GameData.timeLeft;

        // Stopping and starting again reloads the static game state, so only the stored record can
        // bring the board back.
        phone.stop();
        phone.start().pastSplash().press(Phone.LEFT_SOFT);
        playerMenu(0);
        assertEquals(17, phone.canvas.state);
        phone.frame();
        phone.press(Phone.FIRE);
        assertEquals(19, phone.canvas.state);
        phone.frame();
        assertArrayEquals(new String[]{"New puzzle", "Continue game", "Back"}, GameData.menuItems);
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, phone.canvas.state);
        // assertArrayEquals compares the nine rows deeply against the copies taken before saving.
        assertArrayEquals(board, GameData.cells);
        assertEquals(filled, GameData.filledCount);
        assertEquals(puzzle, phone.canvas.puzzleIndex);
        assertEquals(time, GameData.timeLeft);
        assertEquals("AD", phone.canvas.playerName);
    }

    @Test
    public void aPlayerAtLevelOneWithoutABoardStartsAPuzzle() throws Exception {
        // X is stored first and AD second; AD has no board, so choosing AD goes straight into a
        // puzzle with a score of 0.
        withPlayers("1050,X,", "10120,AD,");
        playerMenu(0);
        select("AD").press(Phone.FIRE);
        assertEquals(4, phone.canvas.state);
        assertEquals("AD", phone.canvas.playerName);
        assertEquals(0, GameData.scoreValue);

        // After a win, the next player's puzzle starts unwon.
        phone.solveAllBut(0).frame();
        // until(6) waits out the win screen; DOWN and FIRE must then lead back to state 3, and X's
        // puzzle must start as a new game.
        phone.until(6).frame();
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(3, phone.canvas.state);
        playerMenu(0);
        select("X").press(Phone.FIRE).frame();
        assertEquals(4, phone.canvas.state);
        assertEquals("X", phone.canvas.playerName);
    }

    @Test
    public void aNewPlayerIsRefusedWhenTheListIsFull() throws Exception {
        withFullList();
        playerMenu(1);
        assertEquals(15, phone.canvas.state);
        // With thirteen players the list is full, so the player menu stays open and flashHint is
        // set.
        assertTrue(GameData.flashHint);
    }

    @Test
    public void aFullPlayerListShowsEveryNameAboveTheSoftKeyLabels() throws Exception {
        withFullList();
        playerMenu(0).frame();
        assertEquals(17, phone.canvas.state);
        for (int row = 0; row < 13; row++) {
            // Each row's y must stay above the soft-key labels, and the 56-pixel strip from x 60,
            // nine pixels below the row's y, must hold 14 text pixels for each two-letter name.
            int y = Layout.nameListY + row * Layout.nameListStep;
            assertTrue(y < Layout.softKeyY);
            assertEquals(14, phone.textWidth(y + 9, 60, 56));
        }
    }

    @Test
    public void deletingAPlayerAsksFirst() throws Exception {
        withPlayers("1050,X,", "10120,AD,");
        playerMenu(2);
        assertEquals(18, phone.canvas.state);
        // RIGHT_SOFT on a player asks first: LEFT_SOFT declines and keeps both records, while
        // RIGHT_SOFT twice more confirms and removes AD.
        select("AD").press(Phone.RIGHT_SOFT);
        assertEquals(21, phone.canvas.state);
        phone.frame();
        phone.press(Phone.LEFT_SOFT);
        assertEquals(18, phone.canvas.state);
        assertEquals(2, phone.records().length);
        phone.press(Phone.RIGHT_SOFT).frame();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(18, phone.canvas.state);
        assertArrayEquals(new String[]{"1050,X,"}, phone.records());
    }

    @Test
    public void theLevelPicturesOfTheLevelsReachedAreBrowsed() throws Exception {
        withPlayers("30500,AD,");
        playerMenu(0).frame();
        phone.press(Phone.FIRE);
        assertEquals(19, phone.canvas.state);
        phone.frame();
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(20, phone.canvas.state);
        phone.frame();
        Object first = GameData.levelImage;
        // RIGHT goes from picture 1 to 2 and then wraps back to 1, and LEFT from 1 wraps to 2, so
        // exactly two pictures are reachable here.
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.canvas.selectedIndex);
        assertNotSame(first, GameData.levelImage);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.canvas.selectedIndex);
        phone.press(Phone.LEFT);
        assertEquals(2, phone.canvas.selectedIndex);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(19, phone.canvas.state);
    }

    @Test
    public void theRankingListsPlayersByScoreHighestFirst() throws Exception {
        withPlayers("1050,X,", "20300,YY,", "10120,ZZZ,");
        // The ranking is the main menu's fourth item.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(13, phone.canvas.state);
        phone.frame();
        int[] widths = new int[3];
        for (int row = 0; row < 3; row++) {
            widths[row] = whiteWidth(Layout.rankingListY + row * Layout.rankingStep + 9);
        }
        // At about 7 white pixels a letter, widths 14, 21 and 7 mean the rows are YY, ZZZ, X,
        // which matches their stored prefixes 20300, 10120 and 1050 taken in descending order.
        assertArrayEquals(new int[]{14, 21, 7}, widths);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(3, phone.canvas.state);
    }

    @Test
    public void theRankingWithoutPlayersShowsItsNotice() throws Exception {
        withPlayers();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE).frame();
        assertEquals(13, phone.canvas.state);
        // With no players, white text must still show on row 112.
        assertTrue(whiteWidth(112) > 0);
    }

    /** White pixels of the row left of the score column: the width of a name's glyphs. */
    private int whiteWidth(int y) {
        int[] rgb = new int[100];
        // Reads the 100 pixels from x 0 on row y of the painted screen image.
        phone.screen.getRGB(rgb, 0, 100, 0, y, 100, 1);
        int white = 0;
        for (int pixel : rgb) {
            if (pixel == 0xFFFFFFFF) {
                white++;
            }
        }
        return white;
    }
}
