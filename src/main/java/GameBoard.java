import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {

    public Image display;
    public Graphics graphics;

    /**
     * Builds the off-screen board image once; later edits draw onto buffer and republish it
     * through display.
     */
    public final void init() {
        buffer = Image.createImage(176, 220);
        graphics = buffer.getGraphics();
        graphics.setColor(0x000000);
        // The fill area is larger than the 176x220 buffer; drawing is clipped to the image bounds.
        graphics.fillRect(0, 0, 240, 320);
        // load resources, freeing memory and retrying until all of them are available
        while (GameData.bgSoftImage == null || GameData.cursorImage == null || GameData.markFont == null) {
            GameData.previousScreen = null;
            GameData.previousScreenData = null;
            System.gc();

            try {
                GameData.bgSoftImage = Image.createImage("/" + Layout.tileFolder + "/fondo_juego_soft.png");
                GameData.cursorImage = Image.createImage("/" + Layout.tileFolder + "/cursor.png");
                GameData.markFont = Image.createImage("/" + Layout.tileFolder + "/iconos_soft.png");
                // Drawn once all three have loaded; the background only has to survive until this
                // draw, so it is released afterwards.
                graphics.drawImage(GameData.bgSoftImage, 0, 0, 20);
            } catch (IOException ex) {
                System.out.println("Encerrado");
            }
        }

        GameData.bgSoftImage = null;
        System.gc();

        for (byte posY = 0; posY < 9; posY++) {
            for (byte posX = 0; posX < 9; posX++) {
                // Board values are stored one above the glyph index, with 0 meaning empty, hence
                // the minus one.
                if (GameData.cells[posY][posX] != 0) {
                    SpriteFont.drawText(graphics,
                            Layout.boardX + (posX * Layout.cellSize),
                            Layout.boardY + (posY * Layout.cellSize),
                            Graphics.RIGHT,
                            GameData.markFont,
                            GameData.markNames[GameData.cells[posY][posX] - 1],
                            Layout.glyphBounds,
                            GameData.numberGlyphs, 8);
                }
            }
        }
        display = buffer;
    }

    /**
     * Cells flagged in isOriginalMark are never changed. filledCount only grows when the cell was
     * empty.
     */
    public final void placeDigit(boolean wasEmpty, byte[] isOriginalMark, int indexFlat, int xPos, int yPos, byte markIndex) {
        if (isOriginalMark[indexFlat] == 0) {
            if (wasEmpty) {
                GameData.filledCount++;
            }
            // Stored as markIndex plus one so that 0 stays free for empty cells.
            GameData.cells[GameData.cursorRow][GameData.cursorCol] = markIndex;
            GameData.cells[GameData.cursorRow][GameData.cursorCol]++;
            graphics = buffer.getGraphics();
            SpriteFont.drawText(graphics, xPos, yPos,
                    Graphics.RIGHT,
                    GameData.markFont, GameData.markNames[markIndex], Layout.glyphBounds, GameData.numberGlyphs, 8);
            display = buffer;
        }
    }

    /**
     * Erases by drawing glyph "d" from the cursor image over the cell, and lowers filledCount
     * unconditionally for editable cells.
     */
    public final void eraseCell(byte[] isOriginalMark, int indexFlat, int xPos, int yPos) {
        if (isOriginalMark[indexFlat] == 0) {
            graphics = buffer.getGraphics();
            GameData.filledCount--;
            GameData.cells[GameData.cursorRow][GameData.cursorCol] = 0;
            SpriteFont.drawText(graphics, xPos, yPos,
                    Graphics.RIGHT,
                    GameData.cursorImage, "d", Layout.glyphBounds, GameData.numberGlyphs, 8);
            display = buffer;
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(display, 0, 0, 20);
    }

    public Image buffer;

    /**
     * Copies part of the current display, draws the panel clipped to a square of tileSize times
     * steps, then pastes the copy back at offset.
     */
    public final void drawSlide(int offset, int steps) {
        graphics = buffer.getGraphics();
        Image copy = Image.createImage(Layout.tileSize * steps, Layout.tileSize * steps);
        Graphics copyGraphics = copy.getGraphics();
        copyGraphics.drawImage(display, -offset, -Layout.panelY, 20);
        graphics.setClip(Layout.clipX, Layout.clipY, Layout.tileSize * steps, Layout.tileSize * steps);
        graphics.drawImage(GameData.levelImage, Layout.panelX, Layout.panelY, 17);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(copy, offset, Layout.panelY, 20);
        display = buffer;
    }

    public final void refresh() {
        graphics = buffer.getGraphics();
        display = buffer;
    }
}
