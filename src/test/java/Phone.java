import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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
 * The phone for the tests, and the base of those that begin on the title: MicroEmulator set up as
 * its Headless host does (the phone's descriptor, records in memory, the MIDlet started by class
 * name with the suite's manifest), except that the screen is painted only when a test asks for a
 * frame, so that each frame of the game is one call of PrinceCanvas.paint.
 */
class Phone {

    /**
     * These are the key codes the game receives; the digit keys send their character codes, e.g.
     * 53 for 5.
     */
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, RED = -12;

    static Common host;
    static Image image;
    static Graphics screen;

    /**
     * The phone starts once per run, and start() does nothing after the first call.
     */
    @BeforeClass
    public static void startGame() {
        startAtTitle();
    }

    @Before
    public void onTheTitle() {
        toTitle();
    }

    static synchronized void start() {
        // The host is static, so every test class shares one started MIDlet.
        if (host != null) {
            return;
        }
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            // Repaint requests are dropped and no display image is kept, so only frame() paints.
            final DisplayComponent component = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    return null;
                }

                public void repaintRequest(int x, int y, int w, int h) {
                }
            };

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources load through the running MIDlet's class, from the test class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Every platform request is refused.
                return false;
            }
        };
        host = new Common(context);
        List<String> args = new ArrayList<String>();
        // Records are kept in memory, so each run starts with no save.
        args.add("--rms");
        args.add("memory");
        args.add("--usesystemclassloader");
        args.add("--propertiesjad");
        // The suite's manifest gives the MIDlet its properties, such as the version on the About
        // page.
        args.add("target/classes/META-INF/MANIFEST.MF");
        args.add("--device");
        args.add("phone/device.xml");
        args.add("CMIDlet");
        host.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        host.initMIDlet(true);
        // Frames paint into this 101 by 80 image, and pixel() reads from it.
        image = Image.createImage(101, 80);
        screen = image.getGraphics();
    }

    /** Paints frames, with the time the splash screen waits for, until the title shows. */
    static void startAtTitle() {
        start();
        // 250 tries of at least 20 ms each make up the five seconds.
        for (int i = 0; PrinceCanvas.screenState != 3; i++) {
            assertTrue("the title comes within five seconds", i < 250);
            sleep(20);
            frame();
        }
    }

    /**
     * Ends the game's loop (screen state EXIT), then starts a new MIDlet in the same host, as the
     * phone does after an exit. The classes stay loaded here, so the static fields that a fresh
     * class starts with are set back first.
     */
    static void restart() {
        // State 15 ends the old loop, and 200 ms gives it time to notice.
        PrinceCanvas.screenState = 15;
        sleep(200);
        PrinceCanvas.firstPaint = true;
        PrinceCanvas.displayMenu = false;
        host.initMIDlet(true);
        startAtTitle();
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of cutting a frame short.
            throw new IllegalStateException(e);
        }
    }

    /**
     * One frame. The game's loop gives each frame 50 ms; 2 ms are enough here, and keep the frame
     * rate that PrinceCanvas.deltaT works out over 16 frames from a division by zero.
     */
    static void frame() {
        sleep(2);
        CMIDlet.game.paint(screen);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    interface Check {
        boolean holds();
    }

    /** Paints frames until the check holds, failing after max frames. */
    static void until(String what, int max, Check check) {
        // The check runs before each frame, so a check that already holds paints none.
        for (int i = 0; !check.holds(); i++) {
            assertTrue(what, i < max);
            frame();
        }
    }

    static void press(int key) {
        CMIDlet.game.keyPressed(key);
    }

    static void release(int key) {
        CMIDlet.game.keyReleased(key);
    }

    /** Presses the key, lets one frame pass and releases it. */
    static void tap(int key) {
        press(key);
        frame();
        release(key);
    }

    /** Holds the key for n frames. */
    static void hold(int key, int n) {
        press(key);
        frames(n);
        release(key);
    }

    /** The colour of a pixel of the last frame, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, and the mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    /** The game's saved record, read from the phone's record store. */
    static byte[] savedRecord() {
        try {
            // With false the store is never created; a missing store throws, which returns null.
            RecordStore store = RecordStore.openRecordStore("prince_s55", false);
            // Only the first record the enumeration gives is read; with no records this is null.
            byte[] record = store.getNumRecords() == 0 ? null : store.enumerateRecords(null, null, false).nextRecord();
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    static Prince prince() {
        return PrinceCanvas.playerController;
    }

    static Level level() {
        return PrinceCanvas.levelScene;
    }

    /**
     * The red key, then a frame: back on the title from any screen. A death sound still playing is
     * let to end first, since no other sound starts while it plays.
     */
    static void toTitle() {
        // The wait ends once songs 7 and 8 finish, after at most 200 waits of 20 ms, about 4 s.
        for (int i = 0; i < 200 && (PrinceCanvas.playing == 7 || PrinceCanvas.playing == 8); i++) {
            sleep(20);
        }
        tap(RED);
        frame();
    }

    /** From the title: New Game, the story skipped, its text skipped, the first level in play. */
    static void newGame() {
        // Soft left opens the menu and picks New Game; key 5 then skips the story.
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        tap(53);
        until("the story scrolls by", 40, () -> PrinceCanvas.screenState == 7);
        tap(53);
        frame();
    }

    /** From the title: Continue with the given level saved as the next one, in play. */
    static void continueAt(int level) {
        // A nextLevel above 0 counts as a save, which puts Continue in the second row.
        PrinceCanvas.nextLevel = level;
        tap(SOFT_LEFT);
        tap(DOWN);
        tap(SOFT_LEFT);
        frame();
    }

    /** One careful step to the right: the start of a run, stopped at once. */
    static void step() {
        // Two frames start the run, and the ten after let it stop.
        hold(RIGHT, 2);
        frames(10);
    }

    /** Steps up to the guard and strikes until its health is down to the given value. */
    static void fightUntil(Enemy guard, int health) {
        // At most 600 frames; outside en garde (17), frames pass until he is back in it.
        for (int i = 0; i < 600 && guard.health > health; i++) {
            if (prince().state == 17) {
                // More than 19 pixels from the guard he steps right; closer, key 5 strikes.
                tap(guard.posX - prince().posX > 19 ? RIGHT : 53);
            } else {
                frame();
            }
        }
        // This also fails if the guard's health went below the given value.
        assertTrue("the guard's health down to " + health, guard.health == health);
    }

    /**
     * Puts the prince down at a spot of the level and lets two frames pass: the view follows him
     * in the first, the objects there see him in the second.
     */
    static void placePrince(int x, int y) {
        prince().posX = x;
        prince().posY = y;
        frames(2);
    }
}
