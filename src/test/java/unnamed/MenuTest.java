/*
 * Walks the menus of the shared MIDlet: the splash pictures, wrap-around navigation, the about and
 * help text screens, and exit. JUnit runs the methods in name order, so the a_ to d_ prefixes fix
 * the sequence, and each test starts from the main menu the previous one returned to. d_ must come
 * last, because it ends the MIDlet. Main menu items are 0 for new game, 1 for help, 2 for about
 * and 3 for exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Player.DOWN;
import static unnamed.Player.SELECT;
import static unnamed.Player.SOFT_LEFT;
import static unnamed.Player.UP;
import static unnamed.Player.press;
import static unnamed.Player.waitFor;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import src.Midlet;

/** Splash, main menu, help and about, exit: one running game, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private final GameCanvas canvas = Player.start();

    @Test
    public void a_startShowsTheThreeSplashPicturesThenTheMenu() {
        List<Image> shown = new ArrayList<Image>();
        // Each distinct splashImage seen while polling is recorded once, so the count is of
        // pictures, not of polls.
        waitFor("the main menu", () -> {
            Image image = canvas.splashImage;
            if (image != null && !shown.contains(image)) {
                shown.add(image);
            }
            return Shared.state == 2 && canvas.inputReady;
        });
        assertEquals(3, shown.size());
        assertNotNull(canvas.menuImages[0]);
        assertNotNull(canvas.menuImages[1]);
    }

    /** From the main menu, Down to the item and Select; answers once its text is laid out. */
    private void open(int item) {
        waitFor("the main menu", () -> Shared.state == 2 && canvas.inputReady);
        // Down wraps from 3 to 0, so this loop ends for any item from 0 to 3.
        while (canvas.menuIndex != item) {
            press(DOWN);
        }
        press(SELECT);
        // State 6 is the text screen; lines becomes non-null once the text has been split into
        // lines.
        waitFor("the text screen", () -> Shared.state == 6 && canvas.lines != null);
        assertEquals(item, canvas.menuIndex);
    }

    private void back() {
        press(SOFT_LEFT);
        waitFor("the main menu", () -> Shared.state == 2);
    }

    @Test
    public void b_menuWrapsAroundAndSelectOpensTheItem() {
        waitFor("the main menu", () -> Shared.state == 2 && canvas.inputReady);
        assertEquals(0, canvas.menuIndex);
        press(UP);
        // Up from the first item wraps to the last, and Down wraps back, so the menu has four
        // items, 0 to 3.
        assertEquals(3, canvas.menuIndex);
        press(DOWN);
        assertEquals(0, canvas.menuIndex);
        open(2);
        // the about text: each ampersand starts a line, and no line is long enough to wrap
        assertEquals(10, canvas.lineCount);
        assertEquals("000-00000000", canvas.lines[5]);
        assertEquals("support@studio.example", canvas.lines[7]);
        // Ten short lines leave nothing to scroll.
        assertFalse(canvas.scrollable);
        back();
    }

    @Test
    public void c_helpWrapsToTheScreenScrollsAndTheLeftSoftKeyGoesBack() {
        open(1);
        // twelve ampersands give 13 lines; the long paragraphs wrap into more, each within the width
        assertTrue(canvas.lineCount > 13);
        for (int i = 0; i < canvas.lineCount; i++) {
            // Each line's pixel width in the canvas font must fit within screenWidth.
            assertTrue(canvas.lines[i], canvas.font.stringWidth(canvas.lines[i]) <= canvas.screenWidth);
        }
        assertTrue(canvas.scrollable);
        press(DOWN);
        press(DOWN);
        // Each Down moves the text by one line.
        assertEquals(2, canvas.scrollLine);
        press(UP);
        waitFor("a line up", () -> canvas.scrollLine == 1);
        back();
    }

    @Test
    public void d_exitDestroysTheMidlet() {
        waitFor("the main menu", () -> Shared.state == 2 && canvas.inputReady);
        press(UP);
        assertEquals(3, canvas.menuIndex);
        press(SELECT);
        // Once the game ends itself, the host's current MIDlet is no longer a Midlet.
        waitFor("the host to end the MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
    }
}
