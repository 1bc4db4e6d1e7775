/*
 * Checks the built-in puzzle tables: each of the 15 solutions is a full grid of marks 1 to 9 with
 * no mark repeated in any row, column or 3x3 box, and each puzzle's givens agree with its
 * solution. A backtracking counter then shows that each puzzle has exactly one solution. count
 * fills the first empty cell with each mark that fits and recurses, and it stops once two
 * solutions are found, so uniqueness is shown without listing every solution.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameDataTest {

    /** Solutions of the board found by trying each mark in the first empty cell, up to two. */
    private static int count(byte[] board) {
        int cell = 0;
        while (cell < 81 && board[cell] != 0) {
            cell++;
        }
        if (cell == 81) {
            return 1;
        }
        int found = 0;
        for (byte mark = 1; mark <= 9 && found < 2; mark++) {
            if (fits(board, cell, mark)) {
                board[cell] = mark;
                found += count(board);
                board[cell] = 0;
            }
        }
        return found;
    }

    private static boolean fits(byte[] board, int cell, byte mark) {
        // box is the top-left cell of the cell's 3x3 box; cell 40 (row 4, col 4) gives 27 + 3 =
        // 30, which is row 3, col 3.
        int row = cell / 9, col = cell % 9, box = row / 3 * 27 + col / 3 * 3;
        for (int i = 0; i < 9; i++) {
            int[] others = {row * 9 + i, i * 9 + col, box + i / 3 * 9 + i % 3};
            for (int other : others) {
                if (other != cell && board[other] == mark) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void eachPuzzleHasItsSolutionAsItsOnlySolution() {
        assertEquals(15, GameData.puzzles.length);
        assertEquals(15, GameData.solutions.length);
        for (int p = 0; p < 15; p++) {
            byte[] puzzle = GameData.puzzles[p], solution = GameData.solutions[p];
            for (int cell = 0; cell < 81; cell++) {
                assertTrue("solution " + p, fits(solution, cell, solution[cell]) && solution[cell] >= 1 && solution[cell] <= 9);
                assertTrue("givens " + p, puzzle[cell] == 0 || puzzle[cell] == solution[cell]);
            }
            assertEquals("puzzle " + p, 1, count(puzzle.clone()));
        }
    }
}
