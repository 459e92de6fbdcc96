package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode inside the test JVM and plays it through the host's key events.
 */
final class Player {

    /**
     * Game keys use the negative codes of MicroEmulator's default device. 49 and 51 are the key
     * codes of the digits 1 and 3.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, JUMP_LEFT = 49, JUMP_RIGHT = 51,
            SOFT_LEFT = -21, SOFT_RIGHT = -22;

    private static GameCanvas canvas;

    /** Starts the MIDlet once per JVM and answers its canvas. */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            // The system class loader makes the MIDlet's classes the test's own, so the cast below
            // and direct field reads work.
            Headless.main(new String[] { "--usesystemclassloader", "--device",
                    "org/microemu/device/default/softkeys.xml", "src.Midlet" });
            waitFor("the game's canvas", () -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is polled every 5 ms for up to 60 s and may have side effects, which run
        // on every poll. pageDialog and showPlayerTo rely on that.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key as the host does, holding it for the given time. */
    static void hold(int keyCode, long millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // The pause after release lets the game see it before the next key.
        sleep(60);
    }

    static void press(int keyCode) {
        hold(keyCode, 100);
    }

    /** From play, the pause menu, the fail screen or the main menu: starts a new game and pages into play. */
    static void newGame() {
        waitFor("play, a menu or the fail screen", () -> Shared.state == 2 || Shared.state == 11
                || Shared.state == 5 || Shared.state == 7 && canvas.inputReady);
        if (Shared.state == 5 && canvas.inDialog) {
            pageDialog();
        }
        if (Shared.state == 5) {
            press(SOFT_RIGHT);
        }
        while (Shared.state == 11 && canvas.menuIndex != 0) {
            press(UP);
        }
        // From the fail screen, or from pause item 0, Select leads to the main menu.
        if (Shared.state != 2) {
            press(SELECT);
        }
        waitFor("the main menu", () -> Shared.state == 2 && canvas.inputReady);
        // Main menu item 0 starts a new game.
        while (canvas.menuIndex != 0) {
            press(UP);
        }
        press(SELECT);
        waitFor("the intro dialog", () -> Shared.state == 5 && canvas.inDialog);
        pageDialog();
    }

    /** Pages the dialog on the screen to its end with Select. */
    static void pageDialog() {
        waitFor("a dialog", () -> canvas.inDialog);
        waitFor("the dialog's end", () -> {
            // Each poll pages once, about every 165 ms, until the dialog closes.
            press(SELECT);
            return !canvas.inDialog;
        });
    }

    /** Stands the player in front of the guard until it sees him. */
    static void showPlayerTo(Enemy guard) {
        waitFor("the guard to see the player", () -> {
            // The player is placed again on every poll, on whichever side the guard faces now.
            canvas.leftX = guard.direction == 4 ? guard.x + 40 : guard.x - 40;
            return guard.state != 1;
        });
    }

    /** The guard of the current level that started at the given x, once it stands on the floor. */
    static Enemy guard(int x) {
        for (Enemy e = canvas.head; e != null; e = e.next) {
            // A stepDistance of 50 marks a guard. The 8 px margin allows for how far it has moved
            // from its start.
            if (!e.removed && e.stepDistance == 50 && Math.abs(e.x - x) < 8) {
                Enemy guard = e;
                waitFor("the guard to land", () -> !guard.falling);
                return guard;
            }
        }
        throw new AssertionError("no guard at " + x);
    }
}
