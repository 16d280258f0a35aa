import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator in this process, with no window and RMS in memory,
 * and drives the current screen with the key codes the game handles.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final GeopodMIDlet midlet;

    private Phone(GeopodMIDlet midlet) {
        this.midlet = midlet;
    }

    /** A new start of the MIDlet, left on its splash screen. */
    public static Phone boot() throws Exception {
        // A new process starts with the class's static flag clear.
        GeopodMIDlet.debugMode = false;
        // The system class loader gives the MIDlet the same classes the tests use, so the cast and
        // reflection work.
        Headless.main(new String[] {"--appclassloader", "system", "GeopodMIDlet"});
        Phone phone = new Phone((GeopodMIDlet) MIDletBridge.getCurrentMIDlet());
        phone.waitFor(SplashCanvas.class);
        return phone;
    }

    /** A new start, with the splash skipped: the main menu is showing. */
    public static Phone start() throws Exception {
        Phone phone = boot();
        // SELECT skips the splash.
        phone.press(Phone.SELECT);
        phone.waitFor(GameCanvas2.class);
        return phone;
    }

    public Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public GameCanvas2 menu() {
        return (GameCanvas2) screen();
    }

    public void waitFor(Class type) throws InterruptedException {
        // Polls up to 100 times at 50 ms each, about five seconds.
        for (int i = 0; i < 100 && !type.isInstance(screen()); i++) {
            Thread.sleep(50);
        }
        if (!type.isInstance(screen())) {
            throw new AssertionError("expected " + type.getName() + " but showing " + screen());
        }
        settle();
    }

    /** The old screen's hideNotify is queued on the event thread before a switch: lets it run. */
    private void settle() throws InterruptedException {
        final Object done = new Object();
        // The lock is held from before callSerially until wait releases it, so the notify cannot
        // come first and be lost.
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            // Bounded, so a stalled event thread does not hang the test.
            done.wait(5000);
        }
    }

    /** Hands back from a race as RaceCanvas does when it ends, and waits for the menu it opens. */
    public void raceEnds(int... finishers) throws InterruptedException {
        Displayable old = screen();
        midlet.awardPrizes(finishers);
        // awardPrizes switches screens on another thread; this waits up to five seconds for the
        // switch.
        for (int i = 0; i < 100 && screen() == old; i++) {
            Thread.sleep(50);
        }
        settle();
    }

    /** The text the menu screen draws, static layer then live layer, glyph by glyph. */
    public String text() throws Exception {
        final Image[] glyphs = (Image[]) get(GeopodMIDlet.letterFont, "glyphImages");
        final StringBuffer text = new StringBuffer();
        Graphics recorder = new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                for (int i = 0; i < glyphs.length; i++) {
                    if (glyphs[i] == image) {
                        // Glyph i is the character with code i + 32, so the table starts at the
                        // space.
                        text.append((char) (i + 32));
                    }
                }
            }

            // Colours and rectangles carry no text and are ignored.
            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }
        };
        // getDeclaredMethod with setAccessible reaches the method whatever its access.
        java.lang.reflect.Method background = GameCanvas2.class.getDeclaredMethod("paintCurrentScreen", Graphics.class);
        background.setAccessible(true);
        background.invoke(menu(), recorder);
        menu().paint(recorder);
        return text.toString();
    }

    /** Presses each key on the current screen and lets it repaint, as the phone does. */
    public void press(int... keys) throws Exception {
        for (int key : keys) {
            Canvas canvas = (Canvas) screen();
            try {
                // getMethod finds only public methods, so the game's canvases must declare
                // keyPressed public.
                canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Unwrapped so callers see the game's own exception, such as the one pressIntoRace
                // expects.
                throw (Exception) e.getCause();
            }
            // A destroyed MIDlet has no screen left to repaint.
            if (!destroyed()) {
                canvas.serviceRepaints();
            }
        }
    }

    /** Presses the key that hands over to a race; returns what the program printed meanwhile. */
    public String pressIntoRace(int key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush, so every printed line is in the buffer when it is read.
        System.setOut(new PrintStream(out, true));
        try {
            press(key);
        } catch (NullPointerException e) {
            // With no scene loaded, loadTrack goes on after quit and stops at the missing world.
        } finally {
            // Restored even when the press throws.
            System.setOut(old);
        }
        return out.toString();
    }

    public boolean destroyed() {
        // The emulator drops the MIDlet's context once it is destroyed.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    public boolean flag(String name) throws Exception {
        return ((Boolean) get(screen(), name)).booleanValue();
    }

    public int number(String name) throws Exception {
        return ((Integer) get(screen(), name)).intValue();
    }

    public static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks at the runtime class only, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The player that is playing, or null. */
    public Player playing() throws Exception {
        Player player = (Player) get(midlet.soundManager, "currentPlayer");
        // A player that exists but is not STARTED counts as not playing.
        return player != null && player.getState() == Player.STARTED ? player : null;
    }
}
