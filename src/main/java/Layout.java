public final class Layout {

    /**
     * Screen coordinates for a 176x220 layout, matching the Res176 resource folder.
     */
    public static int pieceOffsetA = 22;
    public static int pieceOffsetB = 27;
    public static int pieceOffsetC = 25;
    public static int pieceOffsetD = 110;
    public static int pieceOffsetE = 25;
    public static int pieceOffsetF = 159;
    public static int pieceOffsetG = 156;
    public static int pieceOffsetH = 130;
    public static int pieceOffsetI = 119;
    public static int pieceOffsetJ = 135;
    public static int pieceOffsetK = 140;
    public static int pieceOffsetL = 120;
    public static int pieceOffsetM = 30;
    public static int pieceOffsetN = 105;
    public static int pieceOffsetO = 60;
    public static int pieceOffsetP = 140;
    public static int pieceOffsetQ = 136;
    /**
     * Nine glyph ranges, each 13 pixels wide and laid side by side: index n covers x from 13n to
     * 13n+13. SpriteFont uses the difference as glyph width, so the ranges must keep right greater
     * than left.
     */
    public static int[][] glyphBounds = new int[][]{{0, 13}, {13, 26}, {26, 39},
    {39, 52}, {52, 65}, {65, 78}, {78, 91}, {91, 104}, {104, 117}};

    public static int pieceOffsetR = 28;
    public static int pieceOffsetS = 80;
    public static int pieceOffsetT = 153;
    public static int pieceOffsetU = 58;
    public static int pieceOffsetV = 150;
    public static int pieceOffsetW = 45;
    public static int pieceOffsetX = 17;
    /**
     * panelY and clipY are equal so the panel clip starts at the panel's top edge.
     */
    public static int panelY = 13;
    public static int panelX = 75;
    public static int clipY = 13;
    public static int clipX = 12;
    /**
     * drawSlide uses tileSize times its step count as both width and height of the copied square.
     */
    public static int tileSize = 42;
    public static int pieceOffsetD2 = 50;
    public static int pieceOffsetE2 = 25;
    public static int pieceOffsetF2 = 40;
    public static int pieceOffsetG2 = 140;
    public static int pieceOffsetH2 = 15;
    public static int pieceOffsetI2 = 30;
    public static int pieceOffsetJ2 = 82;
    public static int pieceOffsetK2 = 20;
    public static int pieceOffsetL2 = 85;
    public static int pieceOffsetM2 = 18;
    public static int pieceOffsetN2 = 14;
    public static int pieceOffsetO2 = 9;
    public static int pieceOffsetP2 = 30;
    public static int pieceOffsetQ2 = 82;
    public static int pieceOffsetR2 = 150;
    public static int pieceOffsetS2 = 160;
    public static int pieceOffsetT2 = 160;
    public static int pieceOffsetU2 = 32;
    public static int pieceOffsetV2 = 170;
    public static int pieceOffsetW2 = 32;
    public static int pieceOffsetX2 = 165;
    public static int pieceOffsetY2 = 27;
    public static int pieceOffsetZ2 = 160;
    public static int pieceOffsetAa = 180;
    public static int pieceOffsetAb = 170;
    public static int pieceOffsetAc = 180;
    public static int pieceOffsetAd = 165;
    public static int pieceOffsetAe = 185;
    public static int pieceOffsetAf = 190;
    public static int pieceOffsetAg = 30;
    public static int pieceOffsetAh = 187;
    public static int pieceOffsetAi = 187;
    public static int pieceOffsetAj = 190;
    public static int pieceOffsetAk = 5;
    public static int pieceOffsetAl = 192;
    public static int pieceOffsetAm = 5;
    public static int pieceOffsetAn = 202;
    public static int pieceOffsetAo = 0;
    public static int pieceOffsetAp = 197;
    public static int pieceOffsetAq = 171;
    public static int pieceOffsetAr = 192;
    public static int pieceOffsetAs = 171;
    public static int pieceOffsetAt = 202;
    public static int pieceOffsetAu = 176;
    public static int pieceOffsetAv = 197;
    public static int pieceOffsetAw = 184;
    public static int pieceOffsetAx = 40;
    public static int pieceOffsetAy = 184;
    public static int pieceOffsetAz = 87;
    public static int pieceOffsetAA = 187;
    /**
     * Folder name prefixed to every image path in GameBoard; changing it swaps the whole resource
     * set.
     */
    public static String resourceFolder = "Res176";
    /**
     * Height of one glyph row in the font sheet; SpriteFont multiplies the charMap row by it to
     * find the glyph's top.
     */
    public static int glyphHeight = 18;
    public static int pieceOffsetAC = 26;
    public static int pieceOffsetAD = 13;
    public static int pieceOffsetAE = 138;
    public static int pieceOffsetAF = 125;
    /**
     * Top-left of the 9x9 board; cell (x,y) is drawn at boardX + 14x, boardY + 14y, so the last
     * column starts at 138.
     */
    public static int boardX = 26;
    public static int boardY = 13;
    /**
     * Cell pitch, narrower than the 13-pixel glyph only by one pixel of spacing.
     */
    public static int cellSize = 14;
    public static int pieceOffsetAJ = 14;
    public static int pieceOffsetAK = 43;
    public static int pieceOffsetAL = 156;
    public static int pieceOffsetAM = 43;
    public static int pieceOffsetAN = 147;
    public static int pieceOffsetAO = 6;
}
