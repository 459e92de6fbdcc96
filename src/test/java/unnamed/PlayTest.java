/*
 * Plays level 1 of the shared MIDlet through host key events: the intro dialog, walking, jumping,
 * hanging from a bar, clinging to and climbing a wall, the attack, the pause menu and the pause
 * that hiding the display brings. Most tests begin with Player.newGame, which pages past the
 * intro. Each check polls canvas fields such as timeCount, topY and the movement flags while the
 * game loop runs. Shared.state 2 is the main menu, 5 is play and 11 is the pause menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Player.DOWN;
import static unnamed.Player.JUMP_LEFT;
import static unnamed.Player.JUMP_RIGHT;
import static unnamed.Player.LEFT;
import static unnamed.Player.RIGHT;
import static unnamed.Player.SELECT;
import static unnamed.Player.SOFT_LEFT;
import static unnamed.Player.SOFT_RIGHT;
import static unnamed.Player.UP;
import static unnamed.Player.hold;
import static unnamed.Player.press;
import static unnamed.Player.sleep;
import static unnamed.Player.waitFor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** New game, moving, attack, pause and interruption, each from a new game of one running MIDlet. */
public class PlayTest {

    private final GameCanvas canvas = Player.start();

    /**
     * Walks the enemy list from head through next, counting only enemies not marked removed.
     */
    private int enemiesLeft() {
        int count = 0;
        for (Enemy e = canvas.head; e != null; e = e.next) {
            count += e.removed ? 0 : 1;
        }
        return count;
    }

    @Test
    public void newGameLoadsLevelOneAndPagesTheIntroDialog() {
        waitFor("the main menu", () -> Shared.state == 2 && canvas.inputReady);
        // Select on the main menu opens level 1's intro dialog in play state 5.
        press(SELECT);
        waitFor("the intro dialog", () -> Shared.state == 5 && canvas.inDialog);
        assertEquals(1, canvas.currMap);
        // Level 1 holds three guards.
        assertEquals(3, enemiesLeft());
        assertNotNull(canvas.npcImage);
        assertNotNull(canvas.propImage);
        byte page = canvas.dialogPage;
        press(SELECT);
        // A single Select turns at least one dialog page.
        assertTrue(canvas.dialogPage > page);
        Player.pageDialog();
        assertFalse(canvas.blackScreen);
        int time = canvas.timeCount;
        // A changing timeCount shows the loop running play once the dialog is gone.
        waitFor("play", () -> canvas.timeCount != time);
        assertEquals(5, Shared.state);
    }

    /**
     * Returns the rise in pixels of the highest point reached. topY grows downward, so the least
     * topY over 1.5 s marks the peak; e.g. a start of 100 and a least of 60 give 40. A second UP
     * 200 ms after the first makes a double jump.
     */
    private int peak(int jumps) {
        int top = canvas.topY;
        for (int i = 0; i < jumps; i++) {
            press(UP);
            sleep(200);
        }
        int highest = top;
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; sleep(5)) {
            highest = Math.min(highest, canvas.topY);
        }
        return top - highest;
    }

    @Test
    public void playerWalksJumpsHangsAndClingsAndTheCameraFollows() {
        Player.newGame();
        hold(LEFT, 300);
        // Holding left from the start reaches x 0 and stops there.
        assertEquals(0, canvas.leftX);
        // the guards are taken off, as removeAllSprite does, so that none sees the player go by
        for (Enemy e = canvas.head; e != null; e = e.next) {
            e.removed = true;
        }
        // Moves the player to the middle of the level.
        canvas.leftX = 420;
        hold(RIGHT, 300);
        assertTrue(canvas.leftX > 420);
        // The camera follows until cameraX passes 420 minus half the screen width.
        waitFor("the camera", () -> canvas.cameraX > 420 - canvas.screenWidth / 2);
        int single = peak(1);
        int twice = peak(2);
        // A single jump rises more than two tiles (32 px), and a double jump rises higher still.
        assertTrue(single + " then " + twice, single > 32 && twice > single);
        int x = canvas.leftX;
        press(JUMP_LEFT);
        // inAir clears on landing.
        waitFor("a jump to the left", () -> !canvas.inAir);
        assertTrue(canvas.leftX < x);
        press(DOWN);
        assertTrue(canvas.crouching);

        // the bar over columns 30 and 31, row 10
        canvas.leftX = 476;
        // At x 476 the player is under the bar, and UP grabs it.
        press(UP);
        waitFor("hanging", () -> canvas.hanging);
        hold(RIGHT, 120);
        // Holding right while hanging moves the player along the bar.
        assertTrue(canvas.hanging && canvas.leftX > 476);
        press(DOWN);
        // DOWN lets go of the bar; a topY above 180 means the player is back on the lower floor.
        waitFor("landing", () -> !canvas.hanging && !canvas.inAir && canvas.topY > 180);

        // the wall on column 35 stops the walk; a jump into it clings, and up and right climb it
        hold(RIGHT, 800);
        // The player's right side, leftX + 33, stops short of 35 * 16 + 6 = 566.
        assertTrue(canvas.leftX + 33 < 35 * 16 + 6);
        press(JUMP_RIGHT);
        waitFor("clinging", () -> canvas.clinging);
        // Each round of UP and then a jump right climbs the wall, until the player no longer
        // clings or four rounds have run.
        for (int i = 0; i < 4 && canvas.clinging; i++) {
            press(UP);
            sleep(250);
            press(JUMP_RIGHT);
            waitFor("a hold higher on the wall or its top", () -> !canvas.inAir);
        }
        // A player standing on row 7, the top of the wall, has topY 7 * 16 - 35 = 77.
        assertEquals(7 * 16 - 35, canvas.topY);
        hold(LEFT, 400);
        waitFor("falling off and landing", () -> !canvas.inAir && canvas.topY > 180);
    }

    @Test
    public void attackWithAFullCooldownKillsTheGuardInReach() {
        Player.newGame();
        Enemy guard = Player.guard(464);
        // The guard faces right (4) and the player is placed to its left, behind it.
        waitFor("the guard to face away", () -> guard.direction == 4 && guard.timer < 20);
        canvas.leftX = guard.x - 30;
        press(SELECT);
        waitFor("the hit", () -> guard.state == 4);
        // The attack spends cooldown, and the bar must then refill to cooldownMax.
        assertTrue(canvas.cooldown < canvas.cooldownMax);
        waitFor("the death frames", () -> guard.finished);
        waitFor("the cooldown bar to refill", () -> canvas.cooldown == canvas.cooldownMax);
        // The mission did not fail, and play goes on.
        assertEquals(5, Shared.state);
    }

    @Test
    public void rightSoftKeyPausesAndThePauseMenuGoesOnOrBackToTheMenu() {
        Player.newGame();
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> Shared.state == 11);
        assertEquals(0, canvas.menuIndex);
        // The run image is not held while the pause menu shows, and resuming reloads it.
        assertNull(canvas.runRightImage);
        press(DOWN);
        assertEquals(1, canvas.menuIndex);
        // Item 1 resumes play.
        press(SELECT);
        assertEquals(5, Shared.state);
        assertNotNull(canvas.runRightImage);
        press(SOFT_RIGHT);
        // The left soft key also resumes.
        press(SOFT_LEFT);
        assertEquals(5, Shared.state);
        press(SOFT_RIGHT);
        // UP moves the pause menu to item 1, and DOWN then selects item 0, which quits to the main
        // menu.
        press(UP);
        assertEquals(1, canvas.menuIndex);
        press(DOWN);
        press(SELECT);
        waitFor("the main menu", () -> Shared.state == 2 && canvas.inputReady);

        press(SELECT);
        waitFor("the intro dialog", () -> Shared.state == 5 && canvas.inDialog);
        press(SOFT_RIGHT);
        // The right soft key does not pause the game during the intro dialog.
        assertEquals(5, Shared.state);
    }

    @Test
    public void hidingTheGameOpensThePauseMenuAndShowingItRunsTheLoop() {
        Player.newGame();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another screen hides the canvas; the game stops its loop and opens the pause
        // menu on item 1, which resumes.
        display.setCurrent(new Form("call"));
        waitFor("the pause menu", () -> Shared.state == 11 && !canvas.isRunning);
        assertEquals(1, canvas.menuIndex);
        // Showing the canvas again restarts the loop, but play stays paused until Select on item
        // 1.
        display.setCurrent(canvas);
        waitFor("the loop", () -> canvas.isRunning);
        press(SELECT);
        int time = canvas.timeCount;
        waitFor("play", () -> Shared.state == 5 && canvas.timeCount != time);
    }
}
