/*
 * Runs the whole game on one full-screen MIDP canvas as a state machine. A worker thread started
 * by the constructor requests a repaint, then sleeps 100 ms, in a loop. On each frame paint
 * switches on the byte state to draw the current screen, then reads the key stored by keyPressed
 * through handleMenuKeys, handleEditKeys, handleLevelKeys or handleNameInput. Those handlers, and
 * handleSelect which they call, change state, selectedIndex and the shared static fields of
 * GameData and Layout, usually nulling GameData.menuItems so the next frame rebuilds the labels
 * from GameData.texts. Player progress is kept in a RecordStorage as strings of level digit,
 * difficulty digit, score, comma, name, comma, optionally followed by 81 cell digits, the puzzle
 * index, a comma and the seconds left; updates delete every record and add them all back. Timed
 * steps compare System.currentTimeMillis with the static stepStart and lastTick, so they follow
 * wall-clock time rather than the frame count.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so its own thread drives repainting; keyPressed only stores the code, and
 * every key is acted on later inside paint.
 */
public final class SexdokuCanvas extends Canvas implements Runnable {
    /**
     * After a choice in the language list it holds a single record, the chosen text file name:
     * handleSelect deletes all records and adds the new name, and the splash reads record 0.
     */
    public RecordStorage languageStore;
    /**
     * MIDlet used to exit and to hand a link to the platform.
     */
    public Sexdoku sexdoku;
    public Thread thread;
    /**
     * Set by the exit entry of the main menu and by openWebsite; run then leaves its loop and asks
     * the MIDlet to exit.
     */
    public boolean finished = false;
    /**
     * Screen selector read by paint; 1 is the splash. Among the values used, 3 is the main menu, 4
     * a running puzzle, 6 the win animation, 11 the lose wipe and 22 the language list; 14 and 16
     * share the name-entry screen, and 17 and 18 share the player list.
     */
    public byte state = 1;
    /**
     * Start time of the current timed step, shared by the splash (3 s), the win slide (20 ms
     * steps) and the lose wipe (600 ms frames); each of these restamps it as it advances.
     */
    private static long stepStart;
    /**
     * Raw code of the latest press, written by keyPressed and read once per frame by the handler
     * of the current state. Most handlers then set it to -540, which none of the raw-code tests
     * here match, so a press acts only once.
     */
    public int keyCode = 0;
    /**
     * Base name of the file under /Texto/ that loadTexts reads; "Languages" selects the language
     * list, and otherwise it comes from the stored record or from the entry drawLanguages shows as
     * selected.
     */
    public String languageName = "Sexdoku_ru";
    public TextReader tr;
    /**
     * One cursor shared by every carousel menu, the player lists, the language list and the level
     * picker; each transition sets it to the entry the next screen should show first.
     */
    public int selectedIndex = 0;
    /**
     * True while the cursor moves over the grid, false while a digit is being chosen in the picker
     * row.
     */
    public boolean boardMode = true;
    /**
     * Rebuilt by fillCells and loadSavedGame, and set to null with the board images when play
     * ends, before the splash images load.
     */
    public GameBoard grid;
    /**
     * Cursor cell as row*9+col, recomputed right before each edit.
     */
    public int cellIndex = 0;
    /**
     * Win-slide state: slideOffset drops by 4 per step from 24 until it passes -slideLimit, then
     * slideHeight grows by one and slideLimit by 65, for three passes. Every game start resets the
     * three fields to 24, 1 and 42.
     */
    public int slideOffset = 24;
    public int slideHeight = 1;
    public int slideLimit = 42;
    /**
     * Line count from the last wrapText call. drawWrappedText, the scroll arrows of state 8 and
     * the scroll limit in handleMenuKeys read it, so wrapText must run before them in the same
     * frame.
     */
    public static int lineCount = 0;
    /**
     * One record per player, added by createRecord; readers find a player by the name between the
     * first two commas of a record.
     */
    public RecordStorage recordStorage;
    /**
     * Given digits of the current puzzle in row-major order, 0 for an empty cell; row 2 column 4
     * is entry 22. It refers to an array of GameData.puzzles itself, and its nonzero entries keep
     * handleEditKeys from opening the digit picker on that cell.
     */
    public byte[] puzzle;
    /**
     * Expected digits of the same puzzle, compared cell by cell by isCellCorrect and isSolved.
     */
    public byte[] solution;
    /**
     * Last tick time shared by the countdown (1 s), the player-menu banner (2 s) and the win
     * scroller (200 ms). Game starts set it to 1100, a time long past, so the first updateTimer
     * call fires at once and the clock text is filled before any second has elapsed.
     */
    private static long lastTick;
    /**
     * Index into GameData.puzzles and GameData.solutions; saveGame stores it with the board, so a
     * resumed game checks its cells against the same solution.
     */
    public int puzzleIndex = 0;

    /**
     * Nombre del jugador.
     */
    public String playerName = "PLAYER";

    public SoundPlayer pl = null;
    /**
     * Black bands of the lose wipe: rows above wipeTop and from wipeBottom down are painted. The
     * start values, 0 and the canvas height, cover nothing, and the last wipe frame restores them.
     */
    public int wipeTop = 0;
    public int wipeBottom = this.getHeight();
    /**
     * Lose-wipe frame number, advanced every 600 ms in state 11 and reset to 0 by frame 14.
     */
    public int frameCount = 0;
    /**
     * Start of the visible window into text 45 for the win scroller; it begins at -5 and moves by
     * scrollDir, which flips between 1 and -1 at either end.
     */
    public int scrollX = -5;
    public int scrollDir = 1;

    /**
     * Only switches to full screen and starts the thread; the record stores and the other helpers
     * are created in run, on that thread.
     */
    public SexdokuCanvas( Sexdoku sexdoku ) {
        this.sexdoku = sexdoku;
        setFullScreenMode( true );
        thread = new Thread( this );
        thread.start();
    }

    public final void run() {
        // Setup happens before the loop issues its first repaint request, so both stores exist by
        // the time the splash reads the language store.
        recordStorage = new RecordStorage( "Sexdoku" );
        languageStore = new RecordStorage( "Idioma_Sexdoku" );
        this.tr = new TextReader();
        pl = new SoundPlayer();
        pl.init( (byte) 4 );
        // Requests a repaint, then sleeps 100 ms, giving roughly ten frames a second; a timed step
        // shorter than that, such as the 20 ms slide step, advances about once per frame.
        while( !finished ) {
            repaint();
            try {
                Thread.sleep( 100L );
            } catch( InterruptedException e ) {
            }
        }
        // Reached once finished is set; the MIDlet is told to exit from this thread.
        sexdoku.exitMIDlet();
        thread = null;
    }

    /**
     * Each case draws one screen and most end by calling a key handler, so input is read only
     * while painting and a state change shows on the next frame. States 6, 10 and 11 call no key
     * handler, so a press made there stays in keyCode until a later screen reads it or the last
     * wipe frame clears it.
     */
    public final void paint( Graphics g ) {
        switch( state ) {
            case 1:
                // Runs until the cover image is assigned; an IOException is swallowed and the
                // loads are tried again.
                while( GameData.coverImage == null ) {
                    try {
                        GameData.coverImage = Image.createImage( "/" + Layout.tileFolder + "/kitmaker.png" );
                        GameData.tile = Image.createImage( "/" + Layout.tileFolder + "/tapiz.png" );
                        Image.createImage( "/" + Layout.tileFolder + "/letras.png" );
                        Image.createImage( "/" + Layout.tileFolder + "/letrasBlancas.png" );
                        GameData.fontLarge = Image.createImage( "/" + Layout.tileFolder + "/letras1.png" );
                        GameData.fontSmall = Image.createImage( "/" + Layout.tileFolder + "/letras2.png" );
                        clearScreen( g );
                        // Anchor 20 is TOP | LEFT, so the image's top-left corner sits at 0, 0.
                        g.drawImage( GameData.coverImage, 0, 0, 20 );
                    } catch( IOException e ) {
                    }
                    // Setting stepStart after loading starts the three-second splash timer at the
                    // moment the cover is first drawn.
                    stepStart = System.currentTimeMillis();
                }
                // After three seconds an empty language store opens the language list (state 22)
                // read from the Languages file, with languageSelected false; otherwise record 0
                // names the text file and the sound prompt (state 2) follows.
                if( System.currentTimeMillis() - stepStart >= 3000L ) {
                    String[] languages = this.languageStore.loadAll();
                    if( this.languageStore.recordCount == 0 ) {
                        this.languageName = "Languages";
                        GameData.languageLines = this.loadTexts();
                        this.state = 22;
                        GameData.languageSelected = false;
                    } else {
                        GameData.languageSelected = true;
                        this.languageName = languages[ 0 ];
                        this.state = 2;
                    }
                    // loadAlphabet fills glyphChars and buildLetterMap reads its row 5, so the two
                    // calls must keep this order.
                    if( GameData.needFonts ) {
                        try {
                            GameData.glyphChars = this.loadAlphabet( "pola" );
                        } catch( Exception ex ) {
                            System.out.println( "fallo" );
                        }
                        buildLetterMap();
                    }
                    // Dropping the splash cover frees memory and also makes state 2's load loop,
                    // which runs while coverImage is null, load its own cover.
                    GameData.coverImage = null;
                    System.gc();
                }
                return;
            case 2:
                // Runs once after the splash nulls coverImage. Texts load here rather than earlier
                // so that a language picked in state 22 takes effect; texts 47, 43 and 44 are
                // drawn only in this pass.
                while( GameData.coverImage == null ) {
                    try {
                        GameData.coverImage = Image
                                                    .createImage( "/" + Layout.tileFolder + "/portada_soft.png" );
                        GameData.tile = Image.createImage( "/" + Layout.tileFolder + "/tapiz.png" );
                        Image.createImage( "/" + Layout.tileFolder + "/letras.png" );
                        Image.createImage( "/" + Layout.tileFolder + "/letrasBlancas.png" );
                        GameData.fontLarge = Image.createImage( "/" + Layout.tileFolder + "/letras1.png" );
                        GameData.fontSmall = Image.createImage( "/" + Layout.tileFolder + "/letras2.png" );
                        clearScreen( g );
                        g.drawImage( GameData.coverImage, 0, 0, 20 );
                    } catch( IOException e ) {
                        System.out.println( "no carga" );
                    }
                    stepStart = System.currentTimeMillis();
                    GameData.texts = this.loadTexts();
                    this.drawStatusBar( g );
                    SpriteFont.drawText( g, Layout.centerX, Layout.titleBarY, 1, GameData.fontLarge, GameData.texts[ 47 ], GameData.glyphBounds,
                                         GameData.glyphChars, 8 );
                    SpriteFont.drawText( g, Layout.leftCornerX, Layout.titleBarY, 1, GameData.fontSmall, GameData.texts[ 43 ], GameData.glyphBounds,
                                         GameData.glyphChars, 8 );
                    SpriteFont.drawText( g, Layout.rightLabelX, Layout.titleBarY, 1, GameData.fontSmall, GameData.texts[ 44 ], GameData.glyphBounds,
                                         GameData.glyphChars, 8 );
                }
                // maxIndex 0 leaves the selection at 0; confirm turns sound on and back turns it
                // off, and both move to the main menu.
                this.handleMenuKeys( 0 );
                return;
            // Carousel menus share one drawing path; state 12 is drawn over the board, the others
            // over the cover image.
            case 3:
            case 5:
            case 7:
            case 12:
            case 15:
            case 19:
            case 23:
                clearScreen( g );
                if( state == 12 ) {
                    grid.paint( g );
                } else {
                    g.drawImage( GameData.coverImage, 0, 0, 20 );
                }
                // Labels are built lazily: transitions set GameData.menuItems to null and the
                // first frame of the next menu fills it. Most menus take consecutive texts, e.g.
                // state 7 uses setMenuItems(3, 12) for texts 12 to 14.
                while( GameData.menuItems == null ) {
                    switch( state ) {
                        case 3:
                            recordStorage.loadAll();
                            setMenuItems( 6, 0 );
                            break;
                        case 5:
                            setMenuItems( 4, 8 );
                            break;
                        case 7:
                            setMenuItems( 3, 12 );
                            break;
                        case 12:
                            setMenuItems( 4, 24 );
                            break;
                        case 15:
                            setMenuItems( 4, 34 );
                            break;
                        case 19:
                            // State 19 has three layouts: unlocked levels alone give texts 39, 41
                            // and 42; a saved board alone gives 39, 40 and 42; both give 39 to 42.
                            // handleSelect maps entries 1 and 2 to fit whichever layout is built
                            // here.
                            if( GameData.levelsUnlocked ) {
                                GameData.menuItems = null;
                                int size = 3;
                                String[] items = new String[ size ];
                                items[ 0 ] = GameData.texts[ 39 ];
                                items[ 1 ] = GameData.texts[ 41 ];
                                items[ 2 ] = GameData.texts[ 42 ];
                                GameData.menuItems = items;
                            }
                            if( GameData.hasSavedBoard ) {
                                GameData.menuItems = null;
                                int size = 3;
                                String[] items = new String[ size ];
                                items[ 0 ] = GameData.texts[ 39 ];
                                items[ 1 ] = GameData.texts[ 40 ];
                                items[ 2 ] = GameData.texts[ 42 ];
                                GameData.menuItems = items;
                            }
                            if( GameData.hasSavedBoard && GameData.levelsUnlocked ) {
                                setMenuItems( 4, 39 );
                            }
                            break;
                        case 23:
                            setMenuItems( 3, 47 );
                            // The first entry shows the sound state, text 7 when on and text 6
                            // when off; it is rebuilt after each toggle because handleSelect nulls
                            // the menu.
                            GameData.menuItems[ 0 ] = GameData.soundOn ? GameData.texts[ 7 ] : GameData.texts[ 6 ];
                            break;
                        default:
                            break;
                    }
                }
                this.drawStatusBar( g );
                // Only the selected entry is drawn, centred with a triangle on each side, so left
                // and right step through the labels one at a time.
                for( int item = 0; item < GameData.menuItems.length; ++item ) {
                    if( item == selectedIndex ) {
                        SpriteFont.drawText( g, Layout.centerX, Layout.menuItemY, 1, GameData.fontLarge, GameData.menuItems[ item ], GameData.glyphBounds,
                                             GameData.glyphChars, 8 );
                        if( state != 15 ) {
                            g.setColor( 0xFFFFFF );
                            g.fillTriangle( Layout.leftArrowX1, Layout.leftArrowY1, Layout.leftArrowX2, Layout.leftArrowY2, Layout.leftArrowX3, Layout.leftArrowY3 );
                            g.fillTriangle( Layout.rightArrowX1, Layout.rightArrowY1, Layout.rightArrowX2, Layout.rightArrowY2, Layout.rightArrowX3, Layout.rightArrowY3 );
                        } else {
                            g.setColor( 0xFFFFFF );
                            g.fillTriangle( Layout.leftArrowX1, Layout.leftArrowY1, Layout.leftArrowX2, Layout.leftArrowY2, Layout.leftArrowX3, Layout.leftArrowY3 );
                            g.fillTriangle( Layout.rightArrowX1, Layout.rightArrowY1, Layout.rightArrowX2, Layout.rightArrowY2, Layout.rightArrowX3, Layout.rightArrowY3 );
                            // The banner shows while flashHint is set and clears the flag once two
                            // seconds have passed since lastTick, which handleSelect stamps when
                            // it raises the banner.
                            if( GameData.flashHint ) {
                                if( System.currentTimeMillis() - lastTick >= 2000L ) {
                                    lastTick = System.currentTimeMillis();
                                    GameData.flashHint = false;
                                }
                                g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                                g.setColor( 0 );
                                g.fillRect( 0, this.getHeight() / 2, this.getWidth(), 60 );
                                g.setColor( 0xFFAFAF );
                                g.fillRect( 0, this.getHeight() / 2 - 5, this.getWidth(), 5 );
                                g.setColor( 0xFFAFAF );
                                g.fillRect( 0, this.getHeight() / 2 + 60, this.getWidth(), 5 );
                                SpriteFont.drawText( g, this.getWidth() / 2 - 8, Layout.flashTextY, 1, GameData.fontLarge, GameData.texts[ 46 ], GameData.glyphBounds,
                                                     GameData.glyphChars, 8 );
                                g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                            }
                        }
                    }
                }
                // maxIndex is the last label, so selection wraps within the menu that was just
                // built.
                this.handleMenuKeys( GameData.menuItems.length - 1 );
                return;
            // Running puzzle: board, cursor and picker are drawn, then the end-of-game checks, the
            // clock and the edit keys run, in that order.
            case 4:
                clearScreen( g );
                grid.paint( g );
                // In board mode glyph a marks the cell and glyph b the picker; in picker mode they
                // swap, and the mark for digitIndex is also drawn on the cell under the cursor.
                if( boardMode ) {
                    SpriteFont.drawText( g, Layout.cursorX, Layout.cursorY, 8,
                                         GameData.cursorImage, "a", Layout.glyphBounds, GameData.numberGlyphs,
                                         8 );
                    SpriteFont.drawText( g, Layout.pickerX, Layout.pickerY, 8, GameData.cursorImage, "b", Layout.glyphBounds,
                                         GameData.numberGlyphs, 8 );
                } else {
                    SpriteFont.drawText( g, Layout.cursorX, Layout.cursorY, 8,
                                         GameData.markFont, GameData.markNames[ GameData.digitIndex ], Layout.glyphBounds, GameData.numberGlyphs, 8 );
                    SpriteFont.drawText( g, Layout.cursorX, Layout.cursorY, 8,
                                         GameData.cursorImage, "b", Layout.glyphBounds, GameData.numberGlyphs,
                                         8 );
                    SpriteFont.drawText( g, Layout.pickerX, Layout.pickerY, 8,
                                         GameData.cursorImage, "a", Layout.glyphBounds, GameData.numberGlyphs,
                                         8 );
                }
                // 81 filled cells ends the game: a board equal to the solution wins and anything
                // else loses. The mistake limit below also forces the count to 81, so this check
                // runs on the next frame.
                if( GameData.filledCount == 81 ) {
                    if( isSolved() ) {
                        // Win scoring adds half the remaining seconds here and the full remaining
                        // seconds in the puzzleWon block below, in the same frame: with 300
                        // seconds left the score grows by 150 + 300 = 450.
                        GameData.scoreValue += GameData.timeLeft / 2;
                        GameData.puzzleWon = true;
                    } else {
                        // Lose path: stepStart starts the 600 ms wipe frames of state 11;
                        // frameCount is 0 here, as it starts at 0 and the last wipe frame resets
                        // it.
                        stepStart = System.currentTimeMillis();
                        grid.refresh();
                        if( GameData.soundOn ) {
                            this.pl.stop( (byte) 0 );
                            this.playSound( (byte) 0, "/Sonido/PERDER3.MID" );
                        }
                        state = 11;
                    }
                }
                // Shown after a wrong placement until updateTimer clears it two ticks later. The
                // text is text 22, the mistake count, text 23 and the limit, e.g. text 22, 2, text
                // 23, 3 after two of three allowed mistakes.
                if( GameData.showMistake ) {
                    g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                    g.setColor( 0 );
                    g.fillRect( 0, this.getHeight() / 2, this.getWidth(), 60 );
                    g.setColor( 0xFFAFAF );
                    g.fillRect( 0, this.getHeight() / 2 - 5, this.getWidth(), 5 );
                    g.setColor( 0xFFAFAF );
                    g.fillRect( 0, this.getHeight() / 2 + 60, this.getWidth(), 5 );
                    String mistakeText = GameData.texts[ 22 ] + " " + String.valueOf( GameData.mistakeCount ) + " " +
                                         GameData.texts[ 23 ] + " " + String.valueOf( GameData.maxMistakes );
                    drawWrappedText( g, mistakeText, Layout.mistakeTextY, this.getWidth() / 2 - 6, 18, 14 );
                    g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                    // Reaching maxMistakes fills the count so the next frame's full-board check
                    // ends the game.
                    if( GameData.mistakeCount >= GameData.maxMistakes ) {
                        GameData.filledCount = 81;
                    }
                }
                // A win moves to the slide animation; scrollX and scrollDir are reset so the
                // scroller starts from its resting point.
                if( GameData.puzzleWon ) {
                    if( GameData.soundOn ) {
                        this.pl.stop( (byte) 0 );
                        this.playSound( (byte) 0, "/Sonido/GANAR.MID" );
                    }
                    state = 6;
                    GameData.scoreValue += GameData.timeLeft;
                    scrollX = -5;
                    scrollDir = 1;
                }
                // The timer text is refreshed before it is drawn, so the first frame of a new game
                // already shows the full time.
                updateTimer();
                SpriteFont.drawText( g, Layout.timerX, Layout.timerY, 1,
                                     GameData.fontSmall, GameData.minuteText + ":" + GameData.secondText, GameData.glyphBounds, GameData.glyphChars, 8 );
                SpriteFont.drawText( g, Layout.scoreX, Layout.scoreY, 1,
                                     GameData.fontSmall, String.valueOf( GameData.scoreValue ), GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                this.handleEditKeys();
                return;
            // Win animation: grid.drawSlide runs with a shrinking offset, then the level advances
            // and the continue menu opens; the clock and score are drawn but no longer tick.
            case 6:
                if( System.currentTimeMillis() - stepStart >= 20L ) {
                    // First pass: offsets 24, 20, ... -40 are drawn, 17 steps, and -44 ends it;
                    // passes two and three run while the offset stays above -107 and -172. Each
                    // step waits 20 ms since the last, so in practice it advances once per frame.
                    if( slideOffset > -slideLimit ) {
                        stepStart = System.currentTimeMillis();
                        grid.drawSlide( slideOffset, slideHeight );
                        grid.paint( g );
                        slideOffset -= 4;
                    } else if( slideHeight < 3 ) {
                        slideOffset = 24;
                        ++slideHeight;
                        slideLimit += 65;
                    } else {
                        // After the third pass the level rises by one up to 8, the record is
                        // rewritten, the board images are released and the continue menu opens on
                        // entry 1.
                        stepStart = System.currentTimeMillis();
                        // flashHint turns on when the level just finished was 7; only the lose
                        // wipe and the player-menu banner clear it, so later win animations show
                        // the text 45 scroller.
                        GameData.flashHint = GameData.boardLevel == 7;
                        ++GameData.boardLevel;
                        // Level 8 is the cap, and boardLevel 8 is also the one value at which the
                        // level picker offers the level itself.
                        if( GameData.boardLevel > 8 ) {
                            --GameData.boardLevel;
                        }
                        // updateRecord writes only level, difficulty, score and name, so any saved
                        // board for this player is dropped.
                        this.updateRecord( GameData.boardLevel, playerName );
                        GameData.menuItems = null;
                        GameData.levelsUnlocked = true;
                        GameData.hasSavedBoard = false;
                        selectedIndex = 1;
                        grid = null;
                        GameData.cursorImage = null;
                        GameData.markFont = null;
                        System.gc();
                        loadSplashImages();
                        state = 19;
                    }
                }
                if( GameData.flashHint ) {
                    if( System.currentTimeMillis() - lastTick >= 200L ) {
                        lastTick = System.currentTimeMillis();
                        scrollX += scrollDir;
                        // The window of scrollerWidth characters bounces between the ends of text
                        // 45, moving one character every 200 ms; at the start it rests five steps,
                        // as it does before its first move.
                        if( scrollX + Layout.scrollerWidth > GameData.texts[ 45 ].length() || scrollX < -5 ) {
                            scrollX -= scrollDir;
                            scrollDir *= -1;
                        }
                    }
                    g.setColor( 0 );
                    g.fillRect( 0, Layout.scrollerBarY, this.getWidth(), 15 );
                    g.setColor( 0xFFAFAF );
                    g.fillRect( 0, Layout.scrollerBarY - 5, this.getWidth(), 5 );
                    g.setColor( 0xFFAFAF );
                    g.fillRect( 0, Layout.scrollerBarY + 15, this.getWidth(), 5 );
                    // A negative scrollX cannot start a substring, so the window stays at the
                    // start of the text during the rest steps.
                    if( scrollX < 0 ) {
                        SpriteFont.drawText( g, this.getWidth() / 2, Layout.scrollerTextY, 1,
                                             GameData.fontLarge, GameData.texts[ 45 ].substring( 0, Layout.scrollerWidth ), GameData.glyphBounds, GameData.glyphChars,
                                             8 );
                    } else {
                        SpriteFont.drawText( g, this.getWidth() / 2, Layout.scrollerTextY, 1,
                                             GameData.fontLarge, GameData.texts[ 45 ].substring( scrollX, scrollX + Layout.scrollerWidth ), GameData.glyphBounds, GameData.glyphChars,
                                             8 );
                    }
                }
                SpriteFont.drawText( g, Layout.timerX, Layout.timerY, 1,
                                     GameData.fontSmall, GameData.minuteText + ":" + GameData.secondText, GameData.glyphBounds, GameData.glyphChars, 8 );
                SpriteFont.drawText( g, Layout.scoreX, Layout.scoreY, 1,
                                     GameData.fontSmall, String.valueOf( GameData.scoreValue ), GameData.glyphBounds,
                                     GameData.glyphChars, 8 );
                return;
            case 8:
                // Scrolling text screen: text 16 is wrapped to helpLineWidth characters and
                // helpVisibleLines lines are drawn from scrollIndex on, 14 pixels apart.
                int helpY = Layout.helpTextY;
                String[] paragraphs = new String[ 40 ];
                while( GameData.tile == null ) {
                    try {
                        GameData.tile = Image.createImage( "/" + Layout.tileFolder + "/tapiz.png" );
                    } catch( IOException e ) {
                        System.out.println( "no carga" );
                    }
                }
                g.drawImage( GameData.tile, 0, 0, 20 );
                g.setColor( 0 );
                g.fillRect( 0, Layout.helpBoxY, this.getWidth(), Layout.helpBoxHeight );
                paragraphs[ 0 ] = GameData.texts[ 16 ];
                String[] helpLines = wrapText( paragraphs, Layout.helpLineWidth, 1 );
                for( int line = 0 + GameData.scrollIndex; line < Layout.helpVisibleLines + GameData.scrollIndex; ++line ) {
                    SpriteFont.drawText( g, Layout.helpTextX, helpY, 1, GameData.fontLarge, helpLines[ line ].trim(), GameData.glyphBounds, GameData.glyphChars, 8 );
                    helpY += 14;
                }
                SpriteFont.drawText( g, Layout.leftLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 15 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                // The second soft-key label appears only when this screen was opened from state 7;
                // opened from the pause menu, confirm does nothing here and back returns to state
                // 12.
                if( !GameData.helpFromGame ) {
                    SpriteFont.drawText( g, Layout.rightLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 19 ], GameData.glyphBounds, GameData.glyphChars,
                                         8 );
                }
                // The arrows show whether lines remain below or above; handleMenuKeys bounds
                // scrollIndex by the same lineCount - helpVisibleLines.
                if( GameData.scrollIndex < lineCount - Layout.helpVisibleLines ) {
                    g.setColor( 0xFFFFFF );
                    g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                    g.fillTriangle( Layout.downArrowX1, Layout.downArrowY1, Layout.downArrowX2, Layout.downArrowY2, Layout.downArrowX3, Layout.downArrowY3 );
                }
                if( GameData.scrollIndex != 0 ) {
                    g.setColor( 0xFFFFFF );
                    g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                    g.fillTriangle( Layout.upArrowX1, Layout.upArrowY1, Layout.upArrowX2, Layout.upArrowY2, Layout.upArrowX3, Layout.upArrowY3 );
                }
                this.handleMenuKeys( 0 );
                return;
            // Second text screen of the state 7 menu: confirm goes to the main menu, and back or
            // fire return to state 7 with entry 1 selected.
            case 9:
                while( GameData.tile == null ) {
                    try {
                        GameData.tile = Image.createImage( "/" + Layout.tileFolder + "/tapiz.png" );
                    } catch( IOException e ) {
                        System.out.println( "no carga" );
                    }
                }
                g.drawImage( GameData.tile, 0, 0, 20 );
                drawWrappedText( g, GameData.texts[ 17 ], Layout.noticeY, this.getWidth() / 2 - 5, Layout.wrapWidth, Layout.wrapLineHeight );
                SpriteFont.drawText( g, Layout.leftLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 15 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                SpriteFont.drawText( g, Layout.rightLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 19 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                this.handleMenuKeys( 0 );
                return;
            // Hands a fixed link to the platform and ends the MIDlet either way.
            case 10:
                this.openWebsite();
                return;
            // Lose wipe: the board stays for frames 0 and 1, drawWipe closes black bands over
            // frames 2 to 6, and text 21 shows on the black screen from frame 7.
            case 11:
                if( frameCount < 2 ) {
                    grid.paint( g );
                }
                // frameCount advances once per 600 ms, so frame 14, which returns to the main
                // menu, comes about 8.4 seconds after the loss.
                if( System.currentTimeMillis() - stepStart >= 600L ) {
                    stepStart = System.currentTimeMillis();
                    ++frameCount;
                }
                this.drawWipe( g, frameCount );
                if( frameCount > 6 ) {
                    SpriteFont.drawText( g, this.getWidth() / 2 - 6, this.getHeight() / 2, 1,
                                         GameData.fontLarge, GameData.texts[ 21 ], GameData.glyphBounds, GameData.glyphChars, 8 );
                }
                return;
            case 13:
                // Ranking: each player record is parsed into a score and a name, sorted by score
                // from highest, and listed; with no records text 30 is shown instead.
                int rankCount = 0;
                String[] rankRecords = recordStorage.loadAll();
                int[] rankScores = new int[ 13 ];
                String[] rankNames = new String[ 13 ];
                int rankY = Layout.rankingListY;
                while( GameData.tile == null ) {
                    try {
                        GameData.tile = Image
                                            .createImage( "/" + Layout.tileFolder + "/tapiz.png" );
                    } catch( IOException e ) {
                        System.out.println( "no carga" );
                    }
                }
                g.drawImage( GameData.tile, 0, 0, 20 );
                if( recordStorage.recordCount != 0 ) {
                    for( int record = 0; record < recordStorage.recordCount; ++record ) {
                        // Example: record "31120,ANA," gives score 120 from indexes 2 to 4 and
                        // name ANA between the two commas.
                        int pos = 0;
                        // Records are "<level><difficulty><score>,<name>,..."; the
                        // score starts at index 2 because level and difficulty are one digit each.
                        while( rankRecords[ record ].charAt( pos ) != ',' ) {
                            ++pos;
                        }
                        rankScores[ rankCount ] = Integer.parseInt( rankRecords[ record ].substring( 2, pos ) );
                        ++pos;
                        int nameEnd = pos;
                        while( rankRecords[ record ].charAt( nameEnd ) != ',' ) {
                            ++nameEnd;
                        }
                        rankNames[ rankCount++ ] = rankRecords[ record ].substring( pos, nameEnd );
                    }
                    if( rankCount != 0 ) {
                        // Exchange sort: each position ends with the largest score left after it,
                        // and names swap with their scores so the pairs stay together.
                        for( int first = 0; first < rankCount - 1; ++first ) {
                            for( int second = first + 1; second < rankCount; ++second ) {
                                if( rankScores[ first ] < rankScores[ second ] ) {
                                    int score = rankScores[ first ];
                                    String name = rankNames[ first ];
                                    rankScores[ first ] = rankScores[ second ];
                                    rankNames[ first ] = rankNames[ second ];
                                    rankNames[ second ] = name;
                                    rankScores[ second ] = score;
                                }
                            }
                        }
                        SpriteFont.drawText( g, Layout.rankingNameX, Layout.rankingHeaderY, 1, GameData.fontSmall, GameData.texts[ 31 ], GameData.glyphBounds, GameData.glyphChars,
                                             8 );
                        SpriteFont.drawText( g, Layout.rankingScoreX, Layout.rankingHeaderY, 1, GameData.fontSmall, GameData.texts[ 32 ].trim(), GameData.glyphBounds,
                                             GameData.glyphChars, 8 );
                        for( int rank = 0; rank < rankCount; ++rank ) {
                            SpriteFont.drawText( g, Layout.rankingNameX, rankY, 1, GameData.fontLarge, rankNames[ rank ], GameData.glyphBounds, GameData.glyphChars, 8 );
                            String scoreText = String.valueOf( rankScores[ rank ] );
                            SpriteFont.drawText( g, Layout.rankingScoreX, rankY, 1, GameData.fontLarge, scoreText, GameData.glyphBounds, GameData.glyphChars,
                                                 8 );
                            rankY += Layout.rankingStep;
                        }
                    }
                } else {
                    this.drawWrappedText( g, GameData.texts[ 30 ], this.getHeight() / 2, this.getWidth() / 2 - 8, Layout.wrapWidth, Layout.wrapLineHeight );
                }
                SpriteFont.drawText( g, Layout.leftLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 11 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                // Back and fire return to the main menu with its music; the confirm key has no
                // case for this state.
                this.handleMenuKeys( 0 );
                return;
            // Name entry: prompt and typed name sit in a banner, and text 20 replaces text 38
            // while the last confirmed name was taken.
            case 14:
            case 16:
                g.drawImage( GameData.tile, 0, 0, 20 );
                g.setColor( 0 );
                g.fillRect( 0, this.getHeight() / 2, this.getWidth(), 60 );
                g.setColor( 0xFFAFAF );
                g.fillRect( 0, this.getHeight() / 2 - 5, this.getWidth(), 5 );
                g.setColor( 0xFFAFAF );
                g.fillRect( 0, this.getHeight() / 2 + 60, this.getWidth(), 5 );
                SpriteFont.drawText( g, Layout.namePromptX, Layout.namePromptY, 1, GameData.fontSmall, GameData.texts[ 28 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                g.drawLine( Layout.nameLineX1, Layout.nameLineY, Layout.nameLineX2, Layout.nameLineY );
                SpriteFont.drawText( g, Layout.nameInputX, Layout.namePromptY, 1, GameData.fontSmall, GameData.typedName, GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                SpriteFont.drawText( g, Layout.rightLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 15 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                SpriteFont.drawText( g, Layout.leftLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 11 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                if( GameData.nameTaken ) {
                    SpriteFont.drawText( g, this.getWidth() / 2, Layout.nameStatusY, 1, GameData.fontSmall, GameData.texts[ 20 ], GameData.glyphBounds, GameData.glyphChars,
                                         8 );
                } else {
                    SpriteFont.drawText( g, this.getWidth() / 2, Layout.nameStatusY, 1, GameData.fontSmall, GameData.texts[ 38 ], GameData.glyphBounds, GameData.glyphChars,
                                         8 );
                }
                // allKeys is false here, so '0' deletes the last letter and '1' types nothing.
                this.handleNameInput( keyCode, false );
                return;
            // Player list, used both to choose a player (17) and to delete one (18); each row is
            // the text between the first two commas of a record.
            case 17:
            case 18:
                int listY = Layout.nameListY;
                String[] nameRecords = recordStorage.loadAll();
                g.drawImage( GameData.tile, 0, 0, 20 );
                g.setColor( 0 );
                g.fillRect( 0, 20, this.getWidth(), 15 );
                g.setColor( 0xFFAFAF );
                g.fillRect( 0, 15, this.getWidth(), 5 );
                g.fillRect( 0, 35, this.getWidth(), 5 );
                SpriteFont.drawText( g, this.getWidth() / 2 - 6, 18, 1, GameData.fontSmall, GameData.texts[ 34 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                SpriteFont.drawText( g, Layout.leftLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 14 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                SpriteFont.drawText( g, Layout.rightLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 15 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                if( recordStorage.recordCount != 0 ) {
                    for( int record = 0; record < recordStorage.recordCount; ++record ) {
                        if( record == selectedIndex ) {
                            int nameStart = 0;
                            while( nameRecords[ record ].charAt( nameStart ) != ',' ) {
                                ++nameStart;
                            }
                            ++nameStart;
                            int nameEnd = nameStart;
                            while( nameRecords[ record ].charAt( nameEnd ) != ',' ) {
                                ++nameEnd;
                            }
                            // Painting the selected row also sets playerName and
                            // GameData.recordIndex, so handleSelect and loadSavedGame act on the
                            // record last drawn as selected.
                            playerName = nameRecords[ record ].substring( nameStart, nameEnd );
                            GameData.recordIndex = record;
                            SpriteFont.drawText( g, this.getWidth() / 2, listY, 1, GameData.fontLarge, playerName, GameData.glyphBounds, GameData.glyphChars, 8 );
                        } else {
                            int nameStart = 0;
                            while( nameRecords[ record ].charAt( nameStart ) != ',' ) {
                                ++nameStart;
                            }
                            ++nameStart;
                            int nameEnd = nameStart;
                            while( nameRecords[ record ].charAt( nameEnd ) != ',' ) {
                                ++nameEnd;
                            }
                            SpriteFont.drawText( g, this.getWidth() / 2, listY, 1, GameData.fontSmall, nameRecords[ record ].substring( nameStart, nameEnd ), GameData.glyphBounds, GameData.glyphChars,
                                                 8 );
                        }
                        listY += Layout.nameListStep;
                    }
                    // Up and down as well as left and right move through the list, wrapping at
                    // either end.
                    handleMenuKeys( recordStorage.recordCount - 1 );
                    return;
                } else {
                    // With no records the list closes itself and the main menu reopens with its
                    // music.
                    this.selectedIndex = 0;
                    GameData.menuItems = null;
                    this.playMenuMusic();
                    this.state = 3;
                    return;
                }
            // Level picker: left and right preview levels 1 to maxLevel.
            case 20:
                // maxLevel is one below boardLevel except at level 8: boardLevel 5 offers levels 1
                // to 4, boardLevel 8 offers 1 to 8.
                int maxLevel = GameData.boardLevel;
                if( maxLevel != 8 ) {
                    --maxLevel;
                }
                // Runs once per visit, since both paths into state 20 set needBgLoad: the cover
                // and tile are dropped first, the two backgrounds are drawn once and released, and
                // the level 1 preview is loaded. needBgLoad is cleared even after an IOException,
                // so a failed load is not tried again.
                while( ( GameData.bgSoftImage == null ||
                        GameData.bgImage == null ) && GameData.needBgLoad ) {
                    GameData.tile = null;
                    GameData.coverImage = null;
                    System.gc();
                    try {
                        GameData.bgSoftImage = Image
                                                   .createImage( "/" + Layout.tileFolder + "/fondo_juego_soft.png" );
                        GameData.bgImage = Image.createImage( "/" + Layout.tileFolder + "/fondo-juego.png" );
                        g.drawImage( GameData.bgSoftImage, 0, 0, 20 );
                        GameData.bgSoftImage = null;
                        g.setClip( 0, Layout.bgClipY, this.getWidth(), Layout.bgClipHeight );
                        g.drawImage( GameData.bgImage, 0, 0, 20 );
                        g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                        GameData.bgImage = null;
                    } catch( IOException e ) {
                        System.out.println( "Encerrado" );
                    }
                    System.gc();
                    loadImage( 1 );
                    GameData.needBgLoad = false;
                }
                // Anchor 17 is TOP | HCENTER, so levelImageX is the horizontal centre of the
                // image.
                g.drawImage( GameData.levelImage, Layout.levelImageX, Layout.levelImageY, 17 );
                this.drawStatusBar( g );
                SpriteFont.drawText( g, Layout.leftLabelX, Layout.titleBarY, 1, GameData.fontSmall, GameData.texts[ 11 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                String maxLevelText = String.valueOf( maxLevel );
                String selectedText = String.valueOf( selectedIndex );
                // Shown as selected:maximum, e.g. "2:4".
                SpriteFont.drawText( g, Layout.levelTextX, Layout.titleBarY, 1, GameData.fontLarge, selectedText + ":" + maxLevelText, GameData.glyphBounds,
                                     GameData.glyphChars, 8 );
                this.handleLevelKeys( maxLevel );
                return;
            // Delete confirmation: text 18 and the player name with a question mark; confirm
            // deletes through handleSelect, back returns to the list.
            case 21:
                g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                g.setColor( 0 );
                g.fillRect( 0, this.getHeight() / 2, this.getWidth(), 60 );
                g.setColor( 0xFFAFAF );
                g.fillRect( 0, this.getHeight() / 2 - 5, this.getWidth(), 5 );
                g.setColor( 0xFFAFAF );
                g.fillRect( 0, this.getHeight() / 2 + 60, this.getWidth(), 5 );
                SpriteFont.drawText( g, this.getWidth() / 2 - 6, Layout.confirmTitleY, 1, GameData.fontLarge, GameData.texts[ 18 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                SpriteFont.drawText( g, this.getWidth() / 2 - 6, Layout.confirmNameY, 1, GameData.fontLarge, playerName + "?", GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                // Only the soft-key strip is repainted with the tile before its labels are drawn,
                // leaving the banner above untouched.
                g.setClip( 0, Layout.softKeyClipY, this.getWidth(), Layout.softKeyClipHeight );
                g.drawImage( GameData.tile, 0, 0, 20 );
                SpriteFont.drawText( g, Layout.leftLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 43 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                SpriteFont.drawText( g, Layout.rightLabelX, Layout.softKeyY, 1, GameData.fontSmall, GameData.texts[ 44 ], GameData.glyphBounds, GameData.glyphChars,
                                     8 );
                g.setClip( 0, 0, this.getWidth(), this.getHeight() );
                this.handleMenuKeys( 0 );
                return;
            case 22:
                this.drawLanguages( g );
                return;
            default:
                break;
        }
    }

    /**
     * Lists six languages from GameData.languageLines, three lines per entry: the entry's name, a
     * line whose parts before and after its first space take turns above the list, and the name of
     * its text file.
     */
    private void drawLanguages( Graphics g ) {
        g.drawImage( GameData.tile, 0, 0, 20 );
        int y = Layout.languageListY;
        for( int line = 0; line < 18; line += 3 ) {
            if( line == selectedIndex * 3 ) {
                int space = 0;
                while( GameData.languageLines[ line + 1 ].charAt( space ) != ' ' ) {
                    ++space;
                }
                if( GameData.blinkOn ) {
                    SpriteFont.drawText( g, ( this.getWidth() >> 1 ) - 8, Layout.languageListY - 25, 1, GameData.fontLarge, GameData.languageLines[ line + 1 ].substring( 0, space ), GameData.glyphBounds, GameData.glyphChars, 8 );
                } else {
                    SpriteFont.drawText( g, ( this.getWidth() >> 1 ) - 8, Layout.languageListY - 25, 1, GameData.fontLarge, GameData.languageLines[ line + 1 ].substring( space, GameData.languageLines[ line + 1 ].length() ), GameData.glyphBounds, GameData.glyphChars, 8 );
                }
                SpriteFont.drawText( g, ( this.getWidth() >> 1 ) - 8, y, 1, GameData.fontLarge, GameData.languageLines[ line ], GameData.glyphBounds, GameData.glyphChars, 8 );
                // Drawing the selected entry also stores its file name in languageName, which
                // handleSelect saves and loadTexts reads.
                this.languageName = GameData.languageLines[ line + 2 ];
            } else {
                SpriteFont.drawText( g, ( this.getWidth() >> 1 ) - 8, y, 1, GameData.fontSmall, GameData.languageLines[ line ], GameData.glyphBounds, GameData.glyphChars, 8 );
            }
            y += Layout.languageLineStep;
        }
        SpriteFont.drawText( g, Layout.rightCornerX, Layout.menuItemY, 8, GameData.fontLarge, "OK", GameData.glyphBounds, GameData.glyphChars, 8 );
        // Text 49 is drawn only once a language was chosen earlier, which is also the only case in
        // which back leaves this screen.
        if( GameData.languageSelected ) {
            SpriteFont.drawText( g, Layout.leftCornerX, Layout.menuItemY, 4, GameData.fontLarge, GameData.texts[ 49 ], GameData.glyphBounds, GameData.glyphChars, 8 );
        }
        // blinkOn flips once a second, switching which part of the second line is shown.
        if( System.currentTimeMillis() - GameData.blinkTime >= 1000L ) {
            GameData.blinkTime = System.currentTimeMillis();
            if( GameData.blinkOn ) {
                GameData.blinkOn = false;
            } else {
                GameData.blinkOn = true;
            }
        }
        // maxIndex 5 matches the six entries.
        this.handleMenuKeys( 5 );
    }

    private void clearScreen( Graphics g ) {
        g.setColor( 0 );
        g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
    }

    // Seleccion del nivel: izquierda/derecha recorren de 1 a maxLevel, atras vuelve al menu.
    private void handleLevelKeys( int maxLevel ) {
        // Confirm has no effect in the picker and up, down and fire are ignored; only back, left
        // and right act.
        int alt = 0;
        try {
            alt = this.getGameAction( keyCode );
        } catch( Exception e ) {
        }
        if( !isConfirmKey( keyCode, alt ) ) {
            if( isBackKey( keyCode, alt ) ) {
                this.selectedIndex = 0;
                loadSplashImages();
                state = 19;
            } else if( alt != 1 && keyCode != 50 && alt != 6 && keyCode != 56 && alt != 8 && keyCode != 53 ) {
                if( alt != 2 && keyCode != 52 ) {
                    if( alt == 5 || keyCode == 54 ) {
                        ++this.selectedIndex;
                        if( this.selectedIndex > maxLevel ) {
                            this.selectedIndex = 1;
                        }
                        // Each move loads the matching img<n>.png preview; with maxLevel 4, right
                        // from 4 wraps to 1 and left from 1 wraps to 4.
                        loadImage( this.selectedIndex );
                    }
                } else {
                    --this.selectedIndex;
                    if( this.selectedIndex < 1 ) {
                        this.selectedIndex = maxLevel;
                    }
                    loadImage( this.selectedIndex );
                }
            }
        }
        keyCode = -540;
    }

    /**
     * Wraps one string to width characters and draws the lines lineHeight pixels apart from y; it
     * relies on the lineCount that its own wrapText call has just set.
     */
    private void drawWrappedText( Graphics g, String text, int y, int x, int width, int lineHeight ) {
        int lineY = y;
        String[] paragraphs;
        ( paragraphs = new String[ 20 ] )[ 0 ] = text;
        String[] lines = wrapText( paragraphs, width, 1 );
        for( byte line = 0; line < lineCount; ++line ) {
            SpriteFont.drawText( g, x, lineY, 1, GameData.fontLarge, lines[ line ].trim(), GameData.glyphBounds, GameData.glyphChars, 8 );
            lineY += lineHeight;
        }
    }

    /**
     * Black 15-pixel bar at Layout.statusBarY with a 5-pixel band above and below, the same
     * pattern the banners use.
     */
    private void drawStatusBar( Graphics g ) {
        g.setColor( 0 );
        g.fillRect( 0, Layout.statusBarY, this.getWidth(), 15 );
        g.setColor( 0xFFAFAF );
        g.fillRect( 0, Layout.statusBarY - 5, this.getWidth(), 5 );
        g.setColor( 0xFFAFAF );
        g.fillRect( 0, Layout.statusBarY + 15, this.getWidth(), 5 );
    }

    /**
     * Checks one cell against the solution; row 2 column 4 is compared with solution[22].
     */
    private boolean isCellCorrect( int row, int col ) {
        if( GameData.cells[ row ][ col ] != solution[ row * 9 + col ] ) {
            return false;
        }
        return true;
    }

    /**
     * Carries out the chosen entry of the current menu or the confirmation of the current screen.
     * Cases that change screens null menuItems when the next labels must be rebuilt and set
     * selectedIndex to the entry the next screen shows first.
     */
    private void handleSelect() {
        switch( state ) {
            // Main menu: 0 opens name entry when no player exists and the player menu otherwise, 1
            // the sound and language menu (23), 2 the link, 3 the ranking, 4 the state 7 menu and
            // 5 exits.
            case 3:
                recordStorage.loadAll();
                // Menu music stops for any choice; paths back to the main menu restart it through
                // playMenuMusic.
                if( GameData.soundOn ) {
                    this.pl.stop( (byte) 0 );
                }
                switch( selectedIndex ) {
                    case 0:
                        GameData.menuItems = null;
                        state = recordStorage.recordCount == 0 ? (byte) 14 : (byte) 15;
                        break;
                    case 1:
                        selectedIndex = 0;
                        state = 23;
                        GameData.menuItems = null;
                        break;
                    case 2:
                        state = 10;
                        break;
                    case 3:
                        state = 13;
                        break;
                    case 4:
                        GameData.menuItems = null;
                        selectedIndex = 0;
                        state = 7;
                        break;
                    case 5:
                        finished = true;
                        break;
                    default:
                        break;
                }
                return;
            // Difficulty menu, reached after a new name is confirmed; the counters and slide state
            // are reset before any choice.
            case 5:
                GameData.filledCount = 0;
                GameData.mistakeCount = 0;
                GameData.puzzleWon = false;
                slideOffset = 24;
                slideLimit = 42;
                slideHeight = 1;
                switch( selectedIndex ) {
                    case 0:
                        // randomInt bounds are inclusive: difficulty 0 uses puzzles 0 to 4, 1 uses
                        // 4 to 10 and 2 uses 10 to 14, with 600, 1200 or 1800 seconds and 5, 3 or
                        // 2 mistakes allowed.
                        puzzleIndex = randomInt( 0, 4 );
                        GameData.timeLeft = 600;
                        GameData.difficulty = 0;
                        GameData.maxMistakes = 5;
                        state = 4;
                        break;
                    case 1:
                        puzzleIndex = randomInt( 4, 10 );
                        GameData.timeLeft = 1200;
                        GameData.difficulty = 1;
                        GameData.maxMistakes = 3;
                        state = 4;
                        break;
                    case 2:
                        puzzleIndex = randomInt( 10, 14 );
                        GameData.timeLeft = 1800;
                        GameData.difficulty = 2;
                        GameData.maxMistakes = 2;
                        state = 4;
                        break;
                    case 3:
                        GameData.menuItems = null;
                        state = 14;
                        break;
                    default:
                        break;
                }
                // The steps below run for every entry, 3 included; for entry 3 puzzleIndex keeps
                // its earlier value.
                lastTick = 1100L;
                puzzle = GameData.puzzles[ puzzleIndex ];
                solution = GameData.solutions[ puzzleIndex ];
                // puzzle must be set before fillCells copies it; fillCells then builds the new
                // board.
                fillCells();
                // Adds the new player's record at level 1 with the chosen difficulty and the score
                // of 0 set when the name was confirmed, e.g. "110,ANA," for difficulty 1; nothing
                // is added once 20 records exist.
                createRecord( 1, GameData.typedName );
                playerName = GameData.typedName;
                loadImage( 1 );
                // Name-entry state is cleared so the next name starts empty.
                GameData.typedName = "";
                GameData.namePos = -1;
                GameData.nameBuffer.delete( 0, GameData.nameBuffer.length() );
                GameData.menuItems = null;
                // Entry 3 returns to name entry, which draws the tile, so the splash images are
                // loaded first.
                if( selectedIndex == 3 ) {
                    loadSplashImages();
                    selectedIndex = 0;
                    return;
                }
                return;
            // State 7 menu: 0 opens the scrolling text with scrollIndex 0, 1 the second text
            // screen, 2 the main menu with entry 4, the one that opened this menu, selected.
            case 7:
                switch( selectedIndex ) {
                    case 0:
                        GameData.helpFromGame = false;
                        GameData.scrollIndex = 0;
                        state = 8;
                        break;
                    case 1:
                        state = 9;
                        break;
                    case 2:
                        GameData.menuItems = null;
                        selectedIndex = 4;
                        playMenuMusic();
                        state = 3;
                        break;
                    default:
                        break;
                }
                return;
            // Fire on the scrolling text returns to the screen it was opened from: state 7, or the
            // pause menu when helpFromGame is set.
            case 8:
                state = !GameData.helpFromGame ? (byte) 7 : (byte) 12;
                selectedIndex = 0;
                GameData.menuItems = null;
                return;
            case 9:
                state = 7;
                selectedIndex = 1;
                GameData.menuItems = null;
                return;
            // Pause menu: 0 resumes, 1 restarts the same puzzle, 2 opens the scrolling text with a
            // way back here, 3 saves and returns to the main menu.
            case 12:
                switch( selectedIndex ) {
                    case 0:
                        state = 4;
                        break;
                    case 1:
                        GameData.showMistake = false;
                        restartPuzzle();
                        break;
                    case 2:
                        GameData.helpFromGame = true;
                        GameData.scrollIndex = 0;
                        state = 8;
                        break;
                    case 3:
                        GameData.showMistake = false;
                        selectedIndex = 0;
                        GameData.menuItems = null;
                        playMenuMusic();
                        // The board and its images are released and collected before the splash
                        // images load.
                        grid = null;
                        GameData.cursorImage = null;
                        GameData.markFont = null;
                        System.gc();
                        loadSplashImages();
                        state = 3;
                        // saveGame runs after the screen change but reads only the cells,
                        // puzzleIndex, timeLeft, score, level, difficulty and playerName, which
                        // the lines above leave as they were.
                        saveGame();
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                GameData.menuItems = null;
                playMenuMusic();
                state = 3;
                return;
            // Player menu: 0 lists players to continue, 1 opens name entry unless the store holds
            // more than maxRecords records, in which case the banner is shown instead, 2 lists
            // players to delete, 3 returns to the main menu.
            case 15:
                switch( selectedIndex ) {
                    case 0:
                        state = 17;
                        break;
                    case 1:
                        state = recordStorage.recordCount > Layout.maxRecords ? (byte) 15 : (byte) 16;
                        if( recordStorage.recordCount > Layout.maxRecords ) {
                            GameData.flashHint = true;
                            lastTick = System.currentTimeMillis();
                        }
                        break;
                    case 2:
                        selectedIndex = 0;
                        state = 18;
                        break;
                    case 3:
                        selectedIndex = 0;
                        playMenuMusic();
                        state = 3;
                        GameData.menuItems = null;
                        break;
                    default:
                        break;
                }
                return;
            case 17: {
                String[] records = recordStorage.loadAll();
                // A first character other than 1 sets levelsUnlocked, and a record of at least 81
                // characters holds a saved board.
                GameData.levelsUnlocked = !records[ selectedIndex ].substring( 0, 1 ).equals( "1" );
                GameData.hasSavedBoard = records[ selectedIndex ].length() >= 81;
                GameData.boardLevel = Integer.parseInt( records[ selectedIndex ].substring( 0, 1 ) );
                // A player with neither goes straight into a random puzzle at the stored level,
                // with the limits of the current difficulty and a score of 0; otherwise the
                // continue menu opens.
                if( !GameData.levelsUnlocked && !GameData.hasSavedBoard ) {
                    GameData.filledCount = 0;
                    setDifficultyLimits();
                    lastTick = 1100L;
                    puzzleIndex = randomInt( 0, 14 );
                    puzzle = GameData.puzzles[ puzzleIndex ];
                    solution = GameData.solutions[ puzzleIndex ];
                    fillCells();
                    loadImage( GameData.boardLevel );
                    GameData.menuItems = null;
                    GameData.mistakeCount = 0;
                    GameData.scoreValue = 0;
                    GameData.puzzleWon = false;
                    slideOffset = 24;
                    slideLimit = 42;
                    slideHeight = 1;
                    state = 4;
                    return;
                }
                GameData.menuItems = null;
                selectedIndex = 0;
                state = 19;
                return;
            }
            // Fire on the delete list asks for confirmation.
            case 18:
                state = 21;
                return;
            case 19:
                switch( selectedIndex ) {
                    // Looks up the current player's record to restore level and score, e.g.
                    // "31120,ANA," gives level 3 and score 120; with no match the earlier values
                    // stay.
                    case 0: {
                        String[] records = recordStorage.loadAll();
                        for( int record = 0; record < recordStorage.recordCount; ++record ) {
                            int nameStart;
                            for( nameStart = 0; records[ record ].charAt( nameStart ) != ','; ++nameStart ) {
                            }
                            ++nameStart;
                            int nameEnd;
                            for( nameEnd = nameStart; records[ record ].charAt( nameEnd ) != ','; ++nameEnd ) {
                            }
                            if( playerName.equals( records[ record ].substring( nameStart, nameEnd ) ) ) {
                                GameData.boardLevel = Integer.parseInt( records[ record ].substring( 0, 1 ) );
                                GameData.scoreValue = Integer.parseInt( records[ record ].substring( 2, nameStart - 1 ) );
                                GameData.recordIndex = record;
                                break;
                            }
                        }
                        GameData.mistakeCount = 0;
                        GameData.puzzleWon = false;
                        slideOffset = 24;
                        slideLimit = 42;
                        slideHeight = 1;
                        stepStart = System.currentTimeMillis();
                        GameData.filledCount = 0;
                        // Limits come from GameData.difficulty as it stands; this path does not
                        // read the difficulty digit of the record.
                        setDifficultyLimits();
                        lastTick = 1100L;
                        puzzleIndex = randomInt( 0, 14 );
                        puzzle = GameData.puzzles[ puzzleIndex ];
                        solution = GameData.solutions[ puzzleIndex ];
                        fillCells();
                        loadImage( GameData.boardLevel );
                        GameData.menuItems = null;
                        state = 4;
                        return;
                    }
                    case 1:
                        GameData.mistakeCount = 0;
                        GameData.puzzleWon = false;
                        slideOffset = 24;
                        slideLimit = 42;
                        slideHeight = 1;
                        stepStart = System.currentTimeMillis();
                        // Entry 1 is the level picker when only levels are unlocked and the saved
                        // game otherwise, matching the layouts that paint builds for state 19.
                        if( GameData.levelsUnlocked && !GameData.hasSavedBoard ) {
                            selectedIndex = 1;
                            GameData.levelImage = null;
                            GameData.needBgLoad = true;
                            state = 20;
                            return;
                        }
                        loadSavedGame();
                        state = 4;
                        return;
                    case 2:
                        // Entry 2 is the level picker only in the four-entry layout; in the
                        // three-entry layouts it leads back to the main menu.
                        if( GameData.levelsUnlocked && GameData.hasSavedBoard ) {
                            selectedIndex = 1;
                            GameData.levelImage = null;
                            GameData.needBgLoad = true;
                            state = 20;
                            return;
                        }
                        selectedIndex = 0;
                        playMenuMusic();
                        state = 3;
                        GameData.menuItems = null;
                        return;
                    case 3:
                        selectedIndex = 0;
                        playMenuMusic();
                        state = 3;
                        GameData.menuItems = null;
                        break;
                    default:
                        break;
                }
                return;
            case 21: {
                String[] records = recordStorage.loadAll();
                int count = recordStorage.recordCount;
                // Records are read and counted before deleteAll because the rewrite loop needs the
                // old list; every record whose name differs from playerName is added back, so all
                // records with that name are removed.
                recordStorage.deleteAll();
                for( int record = 0; record < count; ++record ) {
                    int nameStart;
                    for( nameStart = 0; records[ record ].charAt( nameStart ) != ','; ++nameStart ) {
                    }
                    ++nameStart;
                    int nameEnd;
                    for( nameEnd = nameStart; records[ record ].charAt( nameEnd ) != ','; ++nameEnd ) {
                    }
                    if( !records[ record ].substring( nameStart, nameEnd ).equals( playerName ) ) {
                        recordStorage.addRecord( records[ record ] );
                    }
                }
                selectedIndex = 0;
                state = 18;
                return;
            }
            case 22:
                // When a language was already set, the new texts load here and the sound and
                // language menu reopens; on first run state 2 loads them instead.
                if( GameData.languageSelected ) {
                    selectedIndex = 1;
                    GameData.texts = loadTexts();
                    state = 23;
                } else {
                    state = 2;
                    GameData.languageSelected = true;
                    selectedIndex = 0;
                }
                // Only the latest choice is stored, and the splash reads it from record 0 next
                // time.
                languageStore.deleteAll();
                languageStore.addRecord( languageName );
                return;
            case 23:
                switch( selectedIndex ) {
                    // Sound toggle: music stops if it was on, the flag flips, and playMenuMusic
                    // plays only when the new value is on.
                    case 0:
                        if( GameData.soundOn ) {
                            this.pl.stop( (byte) 0 );
                        }
                        GameData.menuItems = null;
                        GameData.soundOn = !GameData.soundOn;
                        playMenuMusic();
                        break;
                    case 1:
                        // Reopens the language list from the Languages file; back returns here
                        // because a language was already chosen.
                        languageName = "Languages";
                        GameData.languageLines = loadTexts();
                        GameData.menuItems = null;
                        state = 22;
                        break;
                    case 2:
                        GameData.menuItems = null;
                        selectedIndex = 1;
                        playMenuMusic();
                        state = 3;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    // Fallos permitidos y tiempo segun la dificultad actual.
    private static void setDifficultyLimits() {
        // Any other difficulty leaves both limits as they were; the values match those set in the
        // difficulty menu.
        switch( GameData.difficulty ) {
            case 0:
                GameData.maxMistakes = 5;
                GameData.timeLeft = 600;
                break;
            case 1:
                GameData.maxMistakes = 3;
                GameData.timeLeft = 1200;
                break;
            case 2:
                GameData.maxMistakes = 2;
                GameData.timeLeft = 1800;
                break;
            default:
                break;
        }
    }

    /**
     * Input during play: confirm opens the pause menu, arrows and keypad digits move the cursor or
     * the picker, fire or '5' switches between them, and '0' erases.
     */
    private void handleEditKeys() {
        // The picker moves one pixel less per step than the board cursor.
        int step = Layout.cellStep;
        if( !boardMode ) {
            --step;
        }
        int alt = 0;
        try {
            alt = this.getGameAction( keyCode );
        } catch( Exception e ) {
        }
        if( isConfirmKey( keyCode, alt ) ) {
            GameData.menuItems = null;
            state = 12;
        } else if( !isBackKey( keyCode, alt ) ) {
            // Game actions follow Canvas: UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8; raw codes 50, 56,
            // 52, 54 and 53 are keys 2, 8, 4, 6 and 5, so the keypad works as arrows too. Up and
            // down act only in board mode.
            if( alt != 1 && keyCode != 50 ) {
                if( alt != 6 && keyCode != 56 ) {
                    if( alt != 2 && keyCode != 52 ) {
                        if( alt != 5 && keyCode != 54 ) {
                            if( alt != 8 && keyCode != 53 ) {
                                // Key '0' erases the cell under the cursor, only in board mode.
                                if( keyCode == 48 ) {
                                    cellIndex = GameData.cursorCol + GameData.cursorRow * 9;
                                    if( boardMode ) {
                                        grid.eraseCell( puzzle, cellIndex, Layout.cursorX, Layout.cursorY );
                                    }
                                }
                            } else {
                                // Fire flips the mode. Leaving picker mode places the chosen
                                // digit, resets the picker to its first position and counts a
                                // mistake if the cell now differs from the solution; entering it
                                // is undone below on a given cell.
                                boardMode = !boardMode;
                                cellIndex = GameData.cursorCol + GameData.cursorRow * 9;
                                if( boardMode ) {
                                    boolean empty = true;
                                    // empty records whether the cell held no digit before this
                                    // placement and is passed on to placeDigit.
                                    if( GameData.cells[ GameData.cursorRow ][ GameData.cursorCol ] != 0 ) {
                                        empty = false;
                                    }
                                    grid.placeDigit( empty, puzzle, cellIndex, Layout.cursorX, Layout.cursorY, GameData.digitIndex );
                                    GameData.digitIndex = 0;
                                    Layout.pickerX = Layout.pickerMinX;
                                    if( !isCellCorrect( GameData.cursorRow, GameData.cursorCol ) ) {
                                        GameData.showMistake = true;
                                        ++GameData.mistakeCount;
                                        // mistakeTime marks when the banner appeared so
                                        // updateTimer can hide it two ticks later.
                                        GameData.mistakeTime = GameData.timeLeft;
                                    }
                                }
                                // A given cell sends the mode back to the board, so the picker
                                // never stays open on it.
                                if( puzzle[ cellIndex ] != 0 ) {
                                    boardMode = true;
                                }
                            }
                        } else if( boardMode ) {
                            // The pixel position and the row or column move together; at an edge
                            // both changes are undone so they stay in step.
                            Layout.cursorX += step;
                            ++GameData.cursorCol;
                            if( Layout.cursorX > Layout.cursorMaxX ) {
                                Layout.cursorX = Layout.cursorMaxX;
                                --GameData.cursorCol;
                            }
                        } else {
                            // digitIndex follows pickerX the same way, bounded by pickerMinX and
                            // pickerMaxX.
                            ++GameData.digitIndex;
                            Layout.pickerX += step;
                            if( Layout.pickerX > Layout.pickerMaxX ) {
                                Layout.pickerX = Layout.pickerMaxX;
                                --GameData.digitIndex;
                            }
                        }
                    } else if( boardMode ) {
                        --GameData.cursorCol;
                        Layout.cursorX -= step;
                        if( Layout.cursorX < Layout.cursorMinX ) {
                            Layout.cursorX = Layout.cursorMinX;
                            ++GameData.cursorCol;
                        }
                    } else {
                        --GameData.digitIndex;
                        Layout.pickerX -= step;
                        if( Layout.pickerX < Layout.pickerMinX ) {
                            Layout.pickerX = Layout.pickerMinX;
                            ++GameData.digitIndex;
                        }
                    }
                } else if( boardMode ) {
                    ++GameData.cursorRow;
                    Layout.cursorY += step;
                    if( Layout.cursorY > Layout.cursorMaxY ) {
                        Layout.cursorY = Layout.cursorMaxY;
                        --GameData.cursorRow;
                    }
                }
            } else if( boardMode ) {
                --GameData.cursorRow;
                Layout.cursorY -= step;
                if( Layout.cursorY < Layout.cursorMinY ) {
                    Layout.cursorY = Layout.cursorMinY;
                    ++GameData.cursorRow;
                }
            }
        }
        keyCode = -540;
    }

    /**
     * Once per second: formats timeLeft as minutes and two-digit seconds, then counts it down,
     * stopping at 0.
     */
    private static void updateTimer() {
        if( System.currentTimeMillis() - lastTick >= 1000L ) {
            lastTick = System.currentTimeMillis();
            // Example: 605 seconds gives "10" and "5", padded to "05", shown as 10:05; 42 seconds
            // shows 0:42.
            if( GameData.timeLeft >= 60 ) {
                GameData.minuteText = String.valueOf( GameData.timeLeft / 60 );
                GameData.secondText = String.valueOf( GameData.timeLeft - GameData.timeLeft / 60 * 60 );
                if( GameData.timeLeft - GameData.timeLeft / 60 * 60 < 10 ) {
                    GameData.secondText = "0" + GameData.secondText;
                }
            } else {
                GameData.minuteText = "0";
                GameData.secondText = String.valueOf( GameData.timeLeft );
                if( GameData.timeLeft < 10 ) {
                    GameData.secondText = "0" + GameData.secondText;
                }
            }
            // The mistake banner clears on the second tick after a mistake: with mistakeTime 400
            // the next tick sees 400 and counts to 399, and the one after matches 399 and hides
            // it.
            if( GameData.timeLeft == GameData.mistakeTime - 1 ) {
                GameData.showMistake = false;
            }
            // At 0 the decrement is undone, so the clock rests at 0:00; this method does not end
            // the game.
            --GameData.timeLeft;
            if( GameData.timeLeft < 0 ) {
                ++GameData.timeLeft;
            }
        }
    }

    /**
     * Asks the platform to open a fixed link; finished is set whether or not the request succeeds,
     * so run then exits the MIDlet.
     */
    private void openWebsite() {
        try {
            sexdoku.platformRequest( "http://wap.portal.example/?srcinfo=SOURCE_ID" );
        } catch( ConnectionNotFoundException e ) {
            finished = true;
        }
        finished = true;
    }

    /**
     * Walks the cells in row-major order against solution and returns false at the first
     * difference.
     */
    private boolean isSolved() {
        int index = 0;
        for (byte row = 0; row < 9; ++row) {
            for (byte col = 0; col < 9; ++col) {
                if (GameData.cells[row][col] != solution[index]) {
                    return false;
                }
                ++index;
            }
        }
        return true;
    }

    /**
     * Entrada del nombre con el teclado telefonico: cada tecla recorre sus letras.
     */
    private void handleNameInput( int key, boolean allKeys ) {
        // Confirm accepts a name no record uses, back leaves name entry, and the digit keys type
        // by multi-tap; with allKeys true, '0' and '1' become typing keys instead of delete and
        // no-op.
        int digit = -1;
        int alt = 0;
        try {
            alt = this.getGameAction( keyCode );
        } catch( Exception e ) {
        }
        // A taken name is cleared and nameTaken set, so the length test below fails and the screen
        // stays; a free, non-empty name opens the difficulty menu with the score set to 0.
        if( isConfirmKey( keyCode, alt ) ) {
            String[] records = recordStorage.loadAll();
            for( int record = 0; record < recordStorage.recordCount; ++record ) {
                int nameStart;
                for( nameStart = 0; records[ record ].charAt( nameStart ) != ','; ++nameStart ) {
                }
                ++nameStart;
                int nameEnd;
                for( nameEnd = nameStart; records[ record ].charAt( nameEnd ) != ','; ++nameEnd ) {
                }
                if( records[ record ].substring( nameStart, nameEnd ).equals( GameData.typedName ) ) {
                    GameData.typedName = "";
                    GameData.namePos = -1;
                    GameData.nameBuffer.delete( 0, GameData.nameBuffer.length() );
                    GameData.nameTaken = true;
                    GameData.lastKey = 0;
                }
            }
            if( GameData.typedName.length() != 0 ) {
                GameData.menuItems = null;
                GameData.scoreValue = 0;
                state = 5;
                keyCode = -540;
            }
        } else if( isBackKey( keyCode, alt ) ) {
            recordStorage.loadAll();
            GameData.menuItems = null;
            state = recordStorage.recordCount == 0 ? (byte) 3 : (byte) 15;
            if( state == 3 ) {
                playMenuMusic();
            }
        }
        // Switches on key, the value paint passed in, not on keyCode, which confirm may already
        // have reset.
        switch( key ) {
            case 48:
                GameData.nameTaken = false;
                if( allKeys ) {
                    digit = 0;
                    break;
                }
                // Deleting steps namePos back and cuts the buffer to namePos + 1; lastKey 0 makes
                // the next press start a new letter. With namePos -1 there is nothing to delete.
                if( GameData.namePos != -1 ) {
                    --GameData.namePos;
                    GameData.nameBuffer.setLength( GameData.namePos + 1 );
                    GameData.letterIndex = 0;
                    GameData.lastKey = 0;
                }
                break;
            case 49:
                if( allKeys ) {
                    digit = 1;
                }
                break;
            case 50:
                GameData.nameTaken = false;
                digit = 2;
                break;
            case 51:
                GameData.nameTaken = false;
                digit = 3;
                break;
            case 52:
                GameData.nameTaken = false;
                digit = 4;
                break;
            case 53:
                GameData.nameTaken = false;
                digit = 5;
                break;
            case 54:
                GameData.nameTaken = false;
                digit = 6;
                break;
            case 55:
                GameData.nameTaken = false;
                digit = 7;
                break;
            case 56:
                GameData.nameTaken = false;
                digit = 8;
                break;
            case 57:
                GameData.nameTaken = false;
                digit = 9;
                break;
            // Other codes return before typedName is refreshed and before keyCode is cleared.
            default:
                return;
        }
        if( digit != -1 ) {
            // Multi-tap: the same key again within 1.5 s replaces the current letter with the next
            // one in that key's letterMap row, wrapping to the first; with allKeys false the row's
            // last entry is skipped. Pressing 2 twice quickly leaves letterMap[2][1] in place.
            if( digit == GameData.lastKey && System.currentTimeMillis() - GameData.lastKeyTime <= 1500L ) {
                ++GameData.letterIndex;
                int length = GameData.letterMap[ GameData.lastKey ].length;
                if( !allKeys ) {
                    --length;
                }
                if( GameData.letterIndex == length ) {
                    GameData.letterIndex = 0;
                }
            } else {
                // A different key or a pause starts a new letter; at maxNameLength the position
                // stays on the last character, which is then overwritten.
                ++GameData.namePos;
                if( GameData.namePos == GameData.maxNameLength ) {
                    --GameData.namePos;
                } else if( GameData.nameBuffer.length() < GameData.namePos + 1 ) {
                    GameData.nameBuffer.setLength( GameData.namePos + 1 );
                }
                GameData.lastKey = (byte) digit;
                GameData.letterIndex = 0;
            }
            GameData.nameBuffer.setCharAt( GameData.namePos, GameData.letterMap[ GameData.lastKey ][ GameData.letterIndex ] );
            GameData.lastKeyTime = System.currentTimeMillis();
        }
        // typedName mirrors the buffer after each handled key, and paint draws it.
        GameData.typedName = GameData.nameBuffer.toString();
        keyCode = -540;
    }

    /**
     * Loads the menu cover and tile, retrying until both are set; callers run it before screens
     * that draw them.
     */
    private static void loadSplashImages() {
        while( GameData.coverImage == null || GameData.tile == null ) {
            try {
                GameData.coverImage = Image.createImage( "/" + Layout.tileFolder + "/portada_soft.png" );
                GameData.tile = Image.createImage( "/" + Layout.tileFolder + "/tapiz.png" );
            } catch( IOException e ) {
                System.out.println( "no carga" );
            }
        }
    }

    /**
     * Copies count consecutive texts from offset: setMenuItems(4, 24) gives texts 24 to 27.
     */
    private static void setMenuItems( int count, int offset ) {
        GameData.menuItems = new String[ count ];
        for( byte index = 0; index < count; ++index ) {
            GameData.menuItems[ index ] = GameData.texts[ index + offset ];
        }
    }

    /**
     * Confirm test over a fixed table of raw codes; most codes count only when getGameAction gave
     * 0, and a few also under FIRE (8) or Integer.MIN_VALUE.
     */
    private static boolean isConfirmKey( int key, int ga ) {
        if( ( ( ga == 0 && key == -22 ) || ( ( ga == Integer.MIN_VALUE || ga == 0 ) && key == -7 ) || ( ( ga == 8 || ga == 0 ) && key == -4 ) || ( ga == 0 && key == 0xE002 ) || ( ga == 8 && key == -7 ) || ( ga == 0 && key == 22 ) || ( ga == 0 && key == -203 ) ) ) {
            return true;
        }
        return false;
    }

    /**
     * Same table shape as isConfirmKey, with the paired codes for back.
     */
    private static boolean isBackKey( int key, int ga ) {
        if( ( ( ga == 0 && key == -21 ) || ( ( ga == Integer.MIN_VALUE || ga == 0 ) && key == -6 ) || ( ( ga == 8 || ga == 0 ) && key == -1 ) || ( ga == 0 && key == 0xE001 ) || ( ga == 8 && key == -6 ) || ( ga == 0 && key == 21 ) || ( ga == 0 && key == -202 ) ) ) {
            return true;
        }
        return false;
    }

    /**
     * Shared input for list-like screens: confirm and back act per state, fire or '5' calls
     * handleSelect, and the arrows or keys 2, 4, 6 and 8 move selectedIndex, wrapping between 0
     * and maxIndex.
     */
    private void handleMenuKeys( int maxIndex ) {
        int alt = 0;
        try {
            // getGameAction can throw IllegalArgumentException for a code that is not a key; alt
            // then stays 0.
            alt = this.getGameAction( keyCode );
        } catch( Exception e ) {
        }

        // Only the states listed react to confirm; the others, the main menu among them, act on
        // fire or '5' alone.
        if( isConfirmKey( keyCode, alt ) ) {
            switch( state ) {
                case 2:
                    GameData.soundOn = true;
                    this.playMenuMusic();
                    state = 3;
                    break;
                case 5:
                    this.handleSelect();
                    break;
                case 8:
                    if( !GameData.helpFromGame ) {
                        GameData.menuItems = null;
                        selectedIndex = 0;
                        this.playMenuMusic();
                        state = 3;
                    }
                    break;
                case 9:
                    GameData.menuItems = null;
                    selectedIndex = 0;
                    this.playMenuMusic();
                    state = 3;
                    break;
                case 17:
                    this.handleSelect();
                    break;
                case 18:
                    state = 21;
                    break;
                case 21:
                    this.handleSelect();
                    break;
                case 22:
                    this.handleSelect();
                    break;
                default:
                    break;
            }
        } else if( isBackKey( keyCode, alt ) ) {
            switch( state ) {
                case 2:
                    this.state = 3;
                    GameData.soundOn = false;
                    break;
                case 8:
                    this.state = !GameData.helpFromGame ? (byte) 7 : (byte) 12;
                    selectedIndex = 0;
                    GameData.menuItems = null;
                    break;
                case 9:
                    GameData.menuItems = null;
                    selectedIndex = 1;
                    state = 7;
                    break;
                case 10:
                    GameData.menuItems = null;
                    selectedIndex = 2;
                    state = 3;
                    break;
                case 13:
                    GameData.menuItems = null;
                    this.playMenuMusic();
                    state = 3;
                    break;
                case 17:
                    GameData.menuItems = null;
                    selectedIndex = 0;
                    state = 15;
                    break;
                case 18:
                    GameData.menuItems = null;
                    selectedIndex = 2;
                    state = 15;
                    break;
                case 21:
                    state = 18;
                    break;
                case 22:
                    if( GameData.languageSelected ) {
                        selectedIndex = 1;
                        state = 23;
                        GameData.menuItems = null;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Up (UP or '2') and down (DOWN or '8') also scroll the text of state 8; left ('4')
            // and right ('6') only move the selection.
            if( alt != 1 && keyCode != 50 ) {
                if( alt != 6 && keyCode != 56 ) {
                    if( alt != 8 && keyCode != 53 ) {
                        if( alt != 2 && keyCode != 52 ) {
                            if( alt == 5 || keyCode == 54 ) {
                                ++selectedIndex;
                                if( selectedIndex > maxIndex ) {
                                    selectedIndex = 0;
                                }
                            }
                        } else {
                            --selectedIndex;
                            if( selectedIndex < 0 ) {
                                selectedIndex = maxIndex;
                            }
                        }
                    } else {
                        this.handleSelect();
                    }
                } else {
                    ++selectedIndex;
                    if( selectedIndex > maxIndex ) {
                        selectedIndex = 0;
                    }

                    // scrollIndex is bounded by 0 and lineCount - helpVisibleLines; other screens
                    // change it as well, but both ways into state 8 reset it to 0.
                    ++GameData.scrollIndex;
                    if( GameData.scrollIndex > lineCount - Layout.helpVisibleLines ) {
                        --GameData.scrollIndex;
                    }
                }
            } else {
                --selectedIndex;
                if( selectedIndex < 0 ) {
                    selectedIndex = maxIndex;
                }

                --GameData.scrollIndex;
                if( GameData.scrollIndex < 0 ) {
                    ++GameData.scrollIndex;
                }
            }
        }

        keyCode = -540;
    }

    // Parte los parrafos en lineas de ancho fijo; deja en lineCount el numero de lineas.
    private static String[] wrapText( String[] paragraphs, int limit, int paragraphCount ) {
        // Fills up to 100 lines of at most limit characters, moving each break back to the last
        // space found after index 0; a line cut at a space is padded to limit and leading spaces
        // are dropped. "AB CDE FG" with limit 4 gives "AB  ", then "CDE" from " CDE" (no space
        // after index 0, so a hard cut), then the rest " FG"; lineCount becomes 3.
        String[] lines = new String[ 100 ];
        int count = 0;
        int paragraphLen = 0;
        int start = 0;
        for( byte paragraph = 0; paragraph < paragraphCount; ++paragraph ) {
            int accumulator = 0;
            int end = 0;
            int next = limit;
            // The first estimate of full lines is length / limit; each early break adds its lost
            // columns to accumulator and the estimate is recomputed, so short lines add more
            // lines.
            int lineTotal = paragraphs[ paragraph ].length() / limit;
            for( int line = 0; line < lineTotal; ++line ) {
                lines[ count ] = paragraphs[ paragraph ].substring( end, next );
                // If the last column is a space the break falls at the full width; otherwise a
                // space is searched backward from there.
                if( lines[ count ].charAt( limit - 1 ) != ' ' ) {
                    int space;
                    for( space = limit - 1; space > 0; --space ) {
                        if( lines[ count ].charAt( space ) == ' ' ) {
                            lines[ count ] = lines[ count ].substring( 0, space );
                            for( byte pad = 0; pad < limit - space; ++pad ) {
                                lines[ count ] = lines[ count ] + " ";
                            }
                            end += space;
                            next = end + limit;
                            accumulator += limit - space;
                            lineTotal = ( paragraphs[ paragraph ].length() + accumulator ) / limit;
                            break;
                        }
                    }
                    // No space after index 0: the line is cut at exactly limit characters.
                    if( space == 0 ) {
                        end += limit;
                        next = end + limit;
                    }
                } else {
                    end += limit;
                    next = end + limit;
                }

                // Leading spaces, left over from the break before, are removed.
                int lead;
                for( lead = 0; lines[ count ].charAt( lead ) == ' '; ++lead ) {
                }

                lines[ count ] = lines[ count ].substring( lead, limit );
                ++count;
            }
            // Whatever follows the last full line becomes a final line, even when empty, so each
            // paragraph yields at least one line.
            start = next - limit;
            paragraphLen = paragraphs[ paragraph ].length();
            lines[ count ] = paragraphs[ paragraph ].substring( start, paragraphLen );
            ++count;
        }
        // lineCount is static and shared, so the next call overwrites it.
        lineCount = count;
        return lines;
    }

    // Cortinilla de fin de partida; en el paso 14 vuelve al menu principal.
    private void drawWipe( Graphics g, int frame ) {
        // step is one twelfth of the height: on a 320-pixel screen it is 26, so frame 4 covers
        // rows 0 to 77 and from 242 down, and frame 6 leaves only rows 130 to 189 open.
        int step = this.getHeight() / 12;
        switch( frame ) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                wipeTop = step * ( frame - 1 );
                wipeBottom = this.getHeight() - wipeTop;
                drawWipe( g );
                return;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // Frames 7 to 13 black out the whole screen behind text 21.
                wipeTop = this.getHeight();
                wipeBottom = 0;
                drawWipe( g );
                return;
            // The last frame resets the bands and the counter, saves level and score through
            // updateRecord, frees the board and returns to the main menu with its music.
            case 14:
                drawWipe( g );
                wipeTop = 0;
                wipeBottom = this.getHeight();
                frameCount = 0;
                playMenuMusic();
                keyCode = -540;
                updateRecord( GameData.boardLevel, playerName );
                grid = null;
                GameData.cursorImage = null;
                GameData.markFont = null;
                System.gc();
                loadSplashImages();
                state = 3;
                GameData.menuItems = null;
                selectedIndex = 0;
                GameData.flashHint = false;
                GameData.showMistake = false;
                break;
            default:
                break;
        }
    }

    /**
     * Paints both bands from the current wipeTop and wipeBottom; with 0 and the full height
     * nothing visible is covered.
     */
    private void drawWipe( Graphics g ) {
        g.setColor( 0 );
        g.fillRect( 0, 0, this.getWidth(), wipeTop );
        g.fillRect( 0, wipeBottom, this.getWidth(), this.getHeight() );
    }

    /**
     * Loads img<number>.png into levelImage; after an IOException the previous image stays.
     */
    private static void loadImage( int number ) {
        try {
            GameData.levelImage = Image.createImage( "/" + Layout.tileFolder + "/img" + number + ".png" );
            return;
        } catch( IOException e ) {
            return;
        }
    }

    // Carga la partida guardada del registro seleccionado.
    private void loadSavedGame() {
        // Parses the record at GameData.recordIndex: "31120,ANA," followed by 81 cell digits and
        // "7,450" gives level 3, difficulty 1, score 120, puzzle 7 and 450 seconds left.
        String[] records = recordStorage.loadAll();
        int pos = 0;
        GameData.filledCount = 0;
        // Level and difficulty are the first two characters, one digit each.
        GameData.difficulty = Integer.parseInt( records[ GameData.recordIndex ].substring( 1, 2 ) );
        GameData.boardLevel = Integer.parseInt( records[ GameData.recordIndex ].substring( 0, 1 ) );
        // Only the mistake limit comes from the difficulty; the time comes from the record.
        switch( GameData.difficulty ) {
            case 0:
                GameData.maxMistakes = 5;
                break;
            case 1:
                GameData.maxMistakes = 3;
                break;
            case 2:
                GameData.maxMistakes = 2;
                break;
            default:
                break;
        }
        for( ; records[ GameData.recordIndex ].charAt( pos ) != ','; ++pos ) {
        }
        GameData.scoreValue = Integer.parseInt( records[ GameData.recordIndex ].substring( 2, pos ) );
        ++pos;
        for( ; records[ GameData.recordIndex ].charAt( pos ) != ','; ++pos ) {
        }
        ++pos;
        int from = pos;
        int to = pos + 1;
        // Each cell is one character, read in row-major order, and filledCount counts the nonzero
        // ones.
        for( int row = 0; row < 9; ++row ) {
            for( int col = 0; col < 9; ++col ) {
                GameData.cells[ row ][ col ] = Byte.parseByte( records[ GameData.recordIndex ].substring( from, to ) );
                if( GameData.cells[ row ][ col ] != 0 ) {
                    ++GameData.filledCount;
                }
                ++from;
                ++to;
            }
        }
        // The puzzle index runs from the end of the board to the next comma, and the rest of the
        // string is timeLeft.
        int separator;
        for( separator = from; records[ GameData.recordIndex ].charAt( separator ) != ','; ++separator ) {
        }
        puzzleIndex = Integer.parseInt( records[ GameData.recordIndex ].substring( from, separator ) );
        ++separator;
        GameData.timeLeft = Integer.parseInt( records[ GameData.recordIndex ].substring( separator, records[ GameData.recordIndex ].length() ) );
        puzzle = GameData.puzzles[ puzzleIndex ];
        solution = GameData.solutions[ puzzleIndex ];
        // lastTick 1100 makes the clock text refresh on the first frame.
        lastTick = 1100L;
        loadImage( GameData.boardLevel );
        grid = new GameBoard();
        grid.init();
    }

    /**
     * Restarts the same puzzle: cells are refilled from the givens, time and mistake limit are
     * reset by difficulty, and the score is kept.
     */
    private void restartPuzzle() {
        puzzle = GameData.puzzles[ puzzleIndex ];
        solution = GameData.solutions[ puzzleIndex ];
        GameData.filledCount = 0;
        fillCells();
        lastTick = 1100L;
        setDifficultyLimits();
        GameData.mistakeCount = 0;
        GameData.showMistake = false;
        state = 4;
    }

    /**
     * Copies the 81 givens into cells and adds the nonzero ones to filledCount, which each caller
     * zeroes first, then builds a fresh GameBoard.
     */
    private void fillCells() {
        int index = 0;
        for( byte row = 0; row < 9; ++row ) {
            for( byte col = 0; col < 9; ++col ) {
                GameData.cells[ row ][ col ] = puzzle[ index ];
                if( GameData.cells[ row ][ col ] != 0 ) {
                    ++GameData.filledCount;
                }
                ++index;
            }
        }
        grid = new GameBoard();
        grid.init();
    }

    // Guarda el tablero actual en el registro del jugador.
    private void saveGame() {
        // Builds the full save string: level 3, difficulty 1, score 120, name ANA, puzzle 7 and
        // 450 seconds give "31120,ANA,", the 81 cell digits, then "7,450"; it replaces the
        // player's record and copies the rest unchanged.
        String time = String.valueOf( GameData.timeLeft );
        String difficultyText = String.valueOf( GameData.difficulty );
        String puzzleText = String.valueOf( puzzleIndex );
        String levelText = String.valueOf( GameData.boardLevel );
        String score = String.valueOf( GameData.scoreValue );
        String cellText = "";
        for( int row = 0; row < 9; ++row ) {
            for( int col = 0; col < 9; ++col ) {
                // Each cell becomes one character, which loadSavedGame relies on when it reads one
                // character per cell.
                String cell = String.valueOf( GameData.cells[ row ][ col ] );
                cellText = cellText + cell;
            }
        }
        // Records are read before deleteAll and written back in order, so recordIndex still points
        // at this player.
        String[] records = recordStorage.loadAll();
        int count = recordStorage.recordCount;
        recordStorage.deleteAll();
        for( int record = 0; record < count; ++record ) {
            int nameStart;
            for( nameStart = 0; records[ record ].charAt( nameStart ) != ','; ++nameStart ) {
            }
            ++nameStart;
            int nameEnd;
            for( nameEnd = nameStart; records[ record ].charAt( nameEnd ) != ','; ++nameEnd ) {
            }
            if( records[ record ].substring( nameStart, nameEnd ).equals( playerName ) ) {
                recordStorage.addRecord( levelText + difficultyText + score + "," + playerName + "," + cellText + puzzleText + "," + time );
            } else {
                recordStorage.addRecord( records[ record ] );
            }
        }
    }

    /**
     * Rewrites the named player's record without board data: level 4, difficulty 0 and score 85
     * give "4085,ANA,"; other records are copied as they are.
     */
    private void updateRecord( int level, String name ) {
        GameData.boardLevel = level;
        String[] records = recordStorage.loadAll();
        int count = recordStorage.recordCount;
        recordStorage.deleteAll();
        for( int record = 0; record < count; ++record ) {
            int nameStart;
            for( nameStart = 0; records[ record ].charAt( nameStart ) != ','; ++nameStart ) {
            }
            ++nameStart;
            int nameEnd;
            for( nameEnd = nameStart; records[ record ].charAt( nameEnd ) != ','; ++nameEnd ) {
            }
            if( records[ record ].substring( nameStart, nameEnd ).equals( name ) ) {
                String score = String.valueOf( GameData.scoreValue );
                String difficultyText = String.valueOf( GameData.difficulty );
                String levelText = String.valueOf( level );
                recordStorage.addRecord( levelText + difficultyText + score + "," + name + "," );
            } else {
                recordStorage.addRecord( records[ record ] );
            }
        }
    }

    /**
     * Appends a record while the store holds fewer than 20; it does not look for the name, which
     * handleNameInput checks at confirmation.
     */
    private void createRecord( int level, String name ) {
        GameData.boardLevel = level;
        recordStorage.loadAll();
        if( recordStorage.recordCount < 20 ) {
            String score = String.valueOf( GameData.scoreValue );
            String difficultyText = String.valueOf( GameData.difficulty );
            String levelText = String.valueOf( level );
            recordStorage.addRecord( levelText + difficultyText + score + "," + name + "," );
        }
    }

    /**
     * Every call here uses channel 0, and callers stop that channel before asking for a new tune.
     */
    private void playSound( byte channel, String soundPath ) {
        this.pl.close( channel );
        this.pl.play( soundPath, channel );
        this.pl.start( channel );
        this.pl.release( channel );
    }

    /**
     * Reads the alphabet file from row 2 into groups split by lines holding only "}", each other
     * line giving its first character; buildLetterMap reads group 5. An IOException returns what
     * was read so far.
     */
    private char[][] loadAlphabet( String name ) {
        int seq = 0;
        int row = 2;
        char[][] map = new char[ 7 ][ 33 ];
        int group = 0;
        try {
            InputStream is = this.getClass().getResourceAsStream(
                    "/Texto/Alfabeto.txt"
                    );
            this.tr.load( null, is, 100, 900 );
            while( this.tr.getLine( row ) != null ) {
                if( this.tr.getLine( row ).equals( "}" ) ) {
                    // The sixth separator ends reading, so groups 0 to 5 are filled and row 6
                    // stays empty.
                    if( ++group > 5 ) {
                        break;
                    }
                    seq = 0;
                    row += 1;
                }
                map[ group ][ seq ] = this.tr.getLine( row ).charAt( 0 );
                ++seq;
                row += 1;
            }
            is.close();
        } catch( IOException e1 ) {
        }
        return map;
    }

    /**
     * Fills letters 0 to 3 of keys 2 to 9 from row 5 of glyphChars, in key order.
     */
    private static void buildLetterMap(){
        int glyph = 0;
        byte letter;
        for (byte key = 2; key < 10; key++) {
            for (letter = 0; letter < 4; letter++) {
                GameData.letterMap[key][letter] = GameData.glyphChars[5][glyph];
                // glyph counts through row 5 of glyphChars; after the sixth character it skips one
                // index, so 32 slots (keys 2 to 9, four letters each) read indexes 0 to 5 and 7 to
                // 32.
                glyph++;
                if (glyph == 6) {
                    glyph++;
                }
            }
        }
    }

    /**
     * Returns the lines from row 2 of /Texto/<languageName>.txt up to the first null; later slots
     * of the 200-entry array stay null, and an IOException returns what was read.
     */
    private String[] loadTexts() {
        int counter = 0;
        int seq = 2;
        String[] texts = new String[ 200 ];
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream( "/Texto/" + languageName + ".txt" );
            tr.load( null, is, 5560, 80 );
            while( tr.getLine( seq ) != null ) {
                texts[ counter ] = tr.getLine( seq );
                ++counter;
                ++seq;
            }
            is.close();
        } catch( IOException e1 ) {
        }
        return texts;
    }

    /**
     * Returns a value from min to max inclusive: nextInt() % (max + 1) lies between -max and max,
     * and values below min are drawn again; randomInt(4, 10) keeps only 4 to 10 out of -10 to 10.
     */
    private static int randomInt(int min, int max) {
        int randomValue;
        Random random = new Random();
        while ((randomValue = random.nextInt() % (max + 1)) < min) {}
        return randomValue;
    }

    /**
     * Plays the menu tune only when sound is on, stopping channel 0 first.
     */
    private void playMenuMusic() {
        if( GameData.soundOn ) {
            this.pl.stop( (byte) 0 );
            this.playSound( (byte) 0, "/Sonido/MENU2.MID" );
        }
    }

    /**
     * Runs on the UI event thread and only stores the code; paint handles it on the next frame.
     */
    public final void keyPressed( int i ) {
        this.keyCode = i;
    }

    /**
     * Held keys do not repeat, so each press acts once.
     */
    public final void keyRepeated( int i ) {
    }

    public final void keyReleased( int i ) {
    }
}
