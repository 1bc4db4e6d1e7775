/**
 * Holds screen positions, sizes and the image folder as mutable static fields that drawing code
 * reads directly; values are pixels unless they are a count or a path. Nothing here is derived
 * from anything else, so where figures must agree, as the board origin, cell size and cursor
 * limits do, they have to be changed together.
 */
public final class Layout {

    public static int leftLabelX = 22;
    public static int languageLineStep = 27;
    public static int leftCornerX = 25;
    public static int nameInputX = 110;
    public static int helpBoxY = 25;
    public static int rightCornerX = 159;
    public static int timerX = 156;
    public static int mistakeTextY = 130;
    public static int confirmTitleY = 119;
    public static int rankingScoreX = 135;
    public static int nameLineX2 = 140;
    public static int namePromptY = 120;
    public static int timerY = 30;
    public static int bgClipY = 105;
    public static int scoreY = 60;
    public static int flashTextY = 140;
    public static int nameLineY = 136;
    /**
     * Left and right x of each glyph column in a sprite sheet, each 13 pixels wide. SpriteFont
     * indexes this by a character's column in its char map and advances 13 + 1 = 14 pixels per
     * drawn glyph. Having more than three entries makes SpriteFont clip each glyph to glyphHeight
     * instead of the whole image height.
     */
    public static int[][] glyphBounds = new int[][]{{0, 13}, {13, 26}, {26, 39},
    {39, 52}, {52, 65}, {65, 78}, {78, 91}, {91, 104}, {104, 117}};

    public static int rankingHeaderY = 28;
    public static int nameLineX1 = 80;
    public static int rightLabelX = 153;
    public static int rankingNameX = 58;
    public static int nameStatusY = 150;
    public static int rankingListY = 45;
    public static int scrollerWidth = 17;
    public static int panelY = 13;
    /**
     * The panel image is drawn with anchor 17, HCENTER plus TOP, so this is its horizontal centre,
     * not its left edge.
     */
    public static int panelX = 75;
    public static int clipY = 13;
    public static int clipX = 12;
    /**
     * The slide's saved copy and its clip are squares of tileSize times steps, e.g. 84 by 84 for
     * two steps.
     */
    public static int tileSize = 42;
    public static int nameListY = 45;
    public static int levelImageY = 25;
    public static int namePromptX = 40;
    public static int confirmNameY = 140;
    public static int nameListStep = 11;
    public static int helpTextY = 30;
    public static int levelImageX = 82;
    public static int wrapWidth = 20;
    public static int levelTextX = 85;
    public static int helpLineWidth = 18;
    public static int wrapLineHeight = 14;
    public static int helpVisibleLines = 9;
    public static int noticeY = 30;
    public static int helpTextX = 82;
    public static int helpBoxHeight = 150;
    public static int scoreX = 160;
    public static int upArrowX1 = 160;
    public static int upArrowY1 = 32;
    public static int upArrowX2 = 170;
    public static int upArrowY2 = 32;
    public static int upArrowX3 = 165;
    public static int upArrowY3 = 27;
    public static int downArrowX1 = 160;
    public static int downArrowY1 = 180;
    public static int downArrowX2 = 170;
    public static int downArrowY2 = 180;
    public static int downArrowX3 = 165;
    public static int downArrowY3 = 185;
    public static int statusBarY = 190;
    public static int languageListY = 30;
    public static int titleBarY = 187;
    public static int menuItemY = 187;
    public static int scrollerBarY = 190;
    public static int leftArrowX1 = 5;
    public static int leftArrowY1 = 192;
    public static int leftArrowX2 = 5;
    public static int leftArrowY2 = 202;
    public static int leftArrowX3 = 0;
    public static int leftArrowY3 = 197;
    public static int rightArrowX1 = 171;
    public static int rightArrowY1 = 192;
    public static int rightArrowX2 = 171;
    public static int rightArrowY2 = 202;
    public static int rightArrowX3 = 176;
    public static int rightArrowY3 = 197;
    public static int softKeyClipY = 184;
    public static int softKeyClipHeight = 40;
    public static int softKeyY = 184;
    public static int centerX = 87;
    public static int scrollerTextY = 187;
    /**
     * Folder prefix for image paths, giving e.g. /Res176/cursor.png.
     */
    public static String tileFolder = "Res176";
    /**
     * Height of one glyph row; row k of a multi-row sheet starts at k * 18.
     */
    public static int glyphHeight = 18;
    public static int cursorMinX = 26;
    public static int cursorMinY = 13;
    /**
     * With boardX 26 and cellSize 14, the ninth column starts at 26 + 8 * 14 = 138, and the ninth
     * row likewise at 13 + 8 * 14 = 125.
     */
    public static int cursorMaxX = 138;
    public static int cursorMaxY = 125;
    public static int boardX = 26;
    public static int boardY = 13;
    public static int cellSize = 14;
    public static int cellStep = 14;
    public static int pickerX = 43;
    public static int pickerY = 156;
    public static int pickerMinX = 43;
    public static int pickerMaxX = 147;
    public static int bgClipHeight = 6;
    public static int cursorX = 26;
    public static int cursorY = 13;
    public static int rankingStep = 11;
    /**
     * More players than this are refused, so the ranking's 13 rows hold every player.
     */
    public static int maxRecords = 12;
}
