/*
 * Drives guards on level 1 of the shared MIDlet, partly through the running game loop and partly
 * by stopping the loop and calling Enemy.update by hand after setting the guard's state, timer and
 * direction and the player's position. Guard state 1 is unalerted, 7 alerted, 2 running to the
 * gong and 4 dying; direction 4 faces rising x and 3 falling x. The helpers stop the loop and
 * leave it stopped, so the @After method restarts it for whichever test runs next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Player.SELECT;
import static unnamed.Player.press;
import static unnamed.Player.showPlayerTo;
import static unnamed.Player.sleep;
import static unnamed.Player.waitFor;

import org.junit.After;
import org.junit.Test;

/** Guards: sight, the run to the gong and the failed mission, on level 1 of one running game. */
public class EnemyTest {

    /**
     * Player.start launches the MIDlet once per JVM, so every test shares this canvas and starts
     * from whatever screen the last test left.
     */
    private final GameCanvas canvas = Player.start();

    @After
    public void runTheLoop() {
        // Without this, a test after sees or runDirection would find the game frozen and its waits
        // would time out.
        canvas.isRunning = true;
    }

    @Test
    public void alertedGuardRunsToTheGongAndTheMissionFails() {
        Player.newGame();
        Enemy guard = Player.guard(464);
        showPlayerTo(guard);
        // State 2 is the run, and direction 4 means the gong lies to this guard's right.
        waitFor("the run to the gong", () -> guard.state == 2);
        assertEquals(4, guard.direction);
        waitFor("the mission to fail", () -> Shared.state == 7);
        // The guard's column is (x + 20) >> 4; the mission fails at column 32, the gong, e.g. x
        // 492 gives 512 >> 4 = 32.
        assertEquals(32, guard.x + 20 >> 4);
        waitFor("the fail screen to take a key", () -> canvas.inputReady);
        press(SELECT);
        waitFor("the main menu", () -> Shared.state == 2);
    }

    /** With the game loop stopped, as the host stops it, steps the guard once with the player at x. */
    private boolean sees(Enemy guard, int direction, int playerX, int playerY) {
        canvas.isRunning = false;
        // The pause gives the loop thread time to stop before the guard is stepped by hand.
        sleep(100);
        guard.state = 1;
        guard.timer = 0;
        guard.direction = (byte) direction;
        canvas.leftX = playerX;
        canvas.topY = playerY;
        guard.update();
        // One update from state 1 with timer 0 moves the guard to 7 only if it saw the player.
        return guard.state == 7;
    }

    @Test
    public void guardSeesThePlayerOnlyInFrontAndWithinItsRange() {
        Player.newGame();
        Enemy guard = Player.guard(176);
        // One pixel below the guard's y puts the player level with it.
        int y = guard.y + 1;
        assertTrue(sees(guard, 4, guard.x + 40, y));
        assertTrue(sees(guard, 3, guard.x - 40, y));
        assertFalse(sees(guard, 4, guard.x - 40, y));
        assertFalse(sees(guard, 3, guard.x + 40, y));
        // Ten pixels beyond range is out of sight even straight in front.
        assertFalse(sees(guard, 4, guard.x + guard.range + 10, y));
        // Sixty pixels higher is out of sight too.
        assertFalse(sees(guard, 4, guard.x + 40, y - 60));
    }

    /** Alerts the guard at x, facing away from where it should turn, and steps it into its run. */
    private byte runDirection(Enemy guard, int x, int facing) {
        canvas.isRunning = false;
        sleep(100);
        guard.x = x;
        guard.direction = (byte) facing;
        guard.state = 7;
        guard.timer = 5;
        // From state 7 with timer 5, this one update must start the run (state 2) and set its
        // direction.
        guard.update();
        assertEquals(2, guard.state);
        return guard.direction;
    }

    @Test
    public void alertedGuardTurnsToTheGongsSide() {
        Player.newGame();
        Enemy guard = Player.guard(176);
        // the gong stands on column 32
        assertEquals(4, runDirection(guard, 176, 3));
        // Column 36 lies right of the gong, so a guard facing right must turn to 3.
        assertEquals(3, runDirection(guard, 36 * 16, 4));
    }

    @Test
    public void levelExitWaitsWhileAGuardIsAlerted() {
        Player.newGame();
        showPlayerTo(Player.guard(464));
        // (604 + 9) >> 4 = 38, and topY 40 puts the player just above level 1's exit cell on row
        // 7.
        canvas.leftX = 604;
        canvas.topY = 40;
        waitFor("the mission to fail", () -> Shared.state == 7);
        assertEquals(1, canvas.currMap);
        // The player ends standing on row 7 (7 * 16 - 35 = 77), and the cell under him, column 38
        // and row (77 + 36) >> 4 = 7, is exit event 40, yet the map did not change.
        assertEquals(7 * 16 - 35, canvas.topY);
        assertEquals(40, canvas.getTile(canvas.leftX + 9 >> 4, canvas.topY + 36 >> 4, 3));
    }

    @Test
    public void dyingEnemyOfAHigherTypePlaysItsDeathFramesToTheEnd() {
        Player.newGame();
        Enemy guard = Player.guard(176);
        canvas.isRunning = false;
        sleep(100);
        // Type 5 in state 4 with frame 0 starts the death animation; five updates must play it out
        // while the guard stays in state 4.
        guard.type = 5;
        guard.state = 4;
        guard.frame = 0;
        canvas.timeCount = 0;
        for (int i = 0; i < 5; i++) {
            guard.update();
        }
        assertEquals(4, guard.state);
        assertTrue(guard.finished);
    }
}
