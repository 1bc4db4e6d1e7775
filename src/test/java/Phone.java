import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game on MicroEmulator in-process, without a window: keys go to the canvas's keyPressed and
 * each frame is the canvas's paint on a 176x220 screen image, as the host does ten times a second.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final List<String> requests = new ArrayList<String>();
    private static Common emulator;

    Sexdoku midlet;
    SexdokuCanvas canvas;
    final Image screen;
    final Graphics g;

    /**
     * The emulator is built once per JVM and shared by every test, hence the guard and the lock.
     * Each Phone starts fresh through its record stores and reset.
     */
    private static synchronized void boot() {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            // Frames are painted by the tests, so the host's repaint requests draw nothing.
            private final DisplayComponent displayComponent = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    return null;
                }

                public void repaintRequest(int x, int y, int width, int height) {
                }
            };

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the test classpath, so images, texts and tunes load as from
                // the jar.
                return Phone.class.getResourceAsStream(name);
            }

            // In MIDP, false means the MIDlet need not exit for the request to be served.
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        // Record stores live in memory, so nothing survives the JVM; within a run the constructor
        // deletes them.
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /**
     * A phone as new: empty record stores.
     */
    Phone() throws Exception {
        boot();
        requests.clear();
        // A store that does not exist throws, which here just means it is already empty.
        for (String store : new String[]{"Sexdoku", "Idioma_Sexdoku"}) {
            try {
                RecordStore.deleteRecordStore(store);
            } catch (RecordStoreException e) {
            }
        }
        // 176x220 is the screen size the Layout coordinates in the tests are checked against.
        screen = Image.createImage(176, 220);
        g = screen.getGraphics();
    }

    /** Sets every static field to the value a fresh load of the class gives it. */
    private static void reset(Class<?> type) throws Exception {
        // A loader that defines only this class itself, from the place it was loaded from, so its
        // static initialiser runs again.
        URL classes = type.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, Phone.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // findClass skips the parent for this one name. Every other class, including those
                // the fresh copy uses, comes from the test's loader, so the copied values have the
                // types the game knows.
                return name.equals(type.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }
        }) {
            // true runs the static initialiser.
            Class<?> fresh = Class.forName(type.getName(), true, loader);
            for (Field field : type.getDeclaredFields()) {
                // Final statics are skipped: they cannot be set, and a fresh load gives them the
                // same constants.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    Field twin = fresh.getDeclaredField(field.getName());
                    twin.setAccessible(true);
                    field.set(null, twin.get(null));
                }
            }
        }
    }

    /** Starts the MIDlet as the host does, on a freshly loaded game: its static state as new. */
    Phone start() throws Exception {
        // The game keeps its state in the statics of GameData and Layout; without this a test
        // would start from the previous one's values.
        reset(GameData.class);
        reset(Layout.class);
        midlet = new Sexdoku();
        midlet.startApp();
        canvas = midlet.canvas;
        return this;
    }

    void frame() {
        // paint may leave a smaller clip on g, which would otherwise carry into the next frame.
        g.setClip(0, 0, 176, 220);
        canvas.paint(g);
    }

    /** Frames for the given milliseconds of the game's time. */
    void frames(long millis) throws InterruptedException {
        // At least one frame, even for zero. The 100 ms sleep matches ten frames a second, so the
        // game's clock runs as on the host.
        long end = System.currentTimeMillis() + millis;
        do {
            frame();
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
    }

    /** Each key is pressed, then one frame reads it. */
    Phone press(int... keys) {
        for (int key : keys) {
            // keyPressed runs on the test's thread; the frame after each key lets the game act on
            // it before the next one comes.
            canvas.keyPressed(key);
            frame();
        }
        return this;
    }

    /** Waits out the splash: the language list (first start) or the title screen shows. */
    Phone pastSplash() throws InterruptedException {
        // State 1 is the splash.
        until(1).frame();
        return this;
    }

    /** Ends the game and waits for its thread to end the MIDlet. */
    void stop() throws InterruptedException {
        // The canvas's thread ends the MIDlet and clears thread; this waits with no time limit.
        canvas.finished = true;
        while (canvas.thread != null) {
            Thread.sleep(20);
        }
    }

    /** From the first start to the main menu, in the given language and with sound off. */
    Phone toMainMenu(int language) throws Exception {
        start().pastSplash();
        // The language is a row of the first-start list, and RIGHT_SOFT confirms it. The frame
        // draws the sound question, which LEFT_SOFT answers with sound off.
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(RIGHT_SOFT);
        frame();
        return press(LEFT_SOFT);
    }

    /** Types a name by multi-tap: each digit is a key press, a space is a pause of over 1.5 s. */
    Phone type(String keys) {
        for (char key : keys.toCharArray()) {
            if (key == ' ') {
                // With lastKeyTime 0, the next key comes more than 1.5 s after the last one, so it
                // starts a new letter.
                GameData.lastKeyTime = 0;
            } else {
                // The digit's char is its key code, as in MIDP: '2' is 50, KEY_NUM2.
                press(key);
            }
        }
        return this;
    }

    /** A new player with this name (typed as multi-tap keys) starts an easy puzzle. */
    Phone newPlayer(String keys) {
        // Name entry, then a frame to draw the difficulty list, whose first item FIRE picks: the
        // easy level.
        press(FIRE).type(keys).press(RIGHT_SOFT);
        frame();
        return press(FIRE);
    }

    /** Moves the board cursor to the cell. */
    Phone moveTo(int row, int col) {
        // Rows first, then columns, one press per step. row and col must be 0 to 8, or a loop
        // never ends.
        while (GameData.cursorRow < row) {
            press(DOWN);
        }
        while (GameData.cursorRow > row) {
            press(UP);
        }
        while (GameData.cursorCol < col) {
            press(RIGHT);
        }
        while (GameData.cursorCol > col) {
            press(LEFT);
        }
        return this;
    }

    /** Places mark 1 to 9 on the cell through the mark picker. */
    Phone place(int row, int col, int mark) {
        moveTo(row, col).press(FIRE);
        // The picker opens on mark 1, and each RIGHT moves one mark up.
        for (int i = 1; i < mark; i++) {
            press(RIGHT);
        }
        return press(FIRE);
    }

    /** Fills every empty cell but the given number of last ones with its solution mark. */
    Phone solveAllBut(int left) {
        int empty = 0;
        for (int i = 0; i < 81; i++) {
            if (canvas.puzzle[i] == 0) {
                empty++;
            }
        }
        // Cells are filled in row order, so the ones left empty are the last.
        for (int i = 0; i < 81 && empty > left; i++) {
            if (canvas.puzzle[i] == 0) {
                place(i / 9, i % 9, canvas.solution[i]);
                empty--;
            }
        }
        return this;
    }

    /** The screen's colour at the pixel, as 0xAARRGGBB. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Opaque pixels read with alpha FF, e.g. white is 0xFFFFFFFF.
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Pixels of the row in either font's colour, from x to x + width. */
    int textWidth(int y, int x, int width) {
        int[] rgb = new int[width];
        screen.getRGB(rgb, 0, width, x, y, width, 1);
        int text = 0;
        for (int pixel : rgb) {
            // White and 0xFFC8C878 are the two font colours, so a row counts the same whichever
            // colour draws it.
            if (pixel == 0xFFFFFFFF || pixel == 0xFFC8C878) {
                text++;
            }
        }
        return text;
    }

    /** Frames until the state changes from the given one, at most 20 seconds. */
    Phone until(int state) throws InterruptedException {
        // After 20 s it returns with the state unchanged, so the test's next assertion fails
        // rather than hanging.
        long end = System.currentTimeMillis() + 20000;
        while (canvas.state == state && System.currentTimeMillis() < end) {
            frame();
            Thread.sleep(20);
        }
        return this;
    }

    /** The player records as stored. */
    String[] records() {
        RecordStorage storage = new RecordStorage("Sexdoku");
        String[] all = storage.loadAll();
        // loadAll's array can be longer than the store; recordCount trims it.
        String[] records = new String[storage.recordCount];
        System.arraycopy(all, 0, records, 0, records.length);
        return records;
    }
}
