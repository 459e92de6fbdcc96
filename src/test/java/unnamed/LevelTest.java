/*
 * Checks each level's collision grid against its tile codes, walks the player through every exit,
 * and plays the boss scene and the ending, all on the MIDlet that Player.start shares. LEVELS
 * holds the expected classes, assertCollisionClasses compares them with canvas.collision cell by
 * cell, and takeExit places the player above an exit so that the running game drops him onto it
 * and loads the next map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static unnamed.Player.waitFor;

import java.util.Arrays;

import org.junit.Test;

/** The levels' maps, their exits and the boss scene, in one running game. */
public class LevelTest {

    private final GameCanvas canvas = Player.start();

    /** Each level: floor, bar and wall tile codes, then the exit's column, row and event, and the gong's cell. */
    private static final int[][][] LEVELS = {
        { { 0x27 }, { 0x07, 0x08, 0x0B }, { 0x0A, 0x10, 0x16, 0x1C, 0x22 }, { 38, 7, 40, 32, 12 } },
        { { 0x27, 0x2A }, { 0x0A, 0x0B, 0x07 }, { 0x12, 0x18, 0x1E, 0x24 }, { 38, 10, 41, 37, 8 } },
        { { 0x27, 0x2A }, { 0x0A, 0x0B, 0x07 }, { 0x12, 0x18, 0x1E, 0x24 }, { 38, 14, 42, 37, 12 } },
        { { 0x15, 0x16 }, { 0x13 }, {}, { 38, 13, 48, 35, 11 } },
    };

    /**
     * A linear scan; an empty list, such as level 4's walls, never matches.
     */
    private static boolean has(int[] codes, int code) {
        return Arrays.stream(codes).anyMatch(c -> c == code);
    }

    private void assertCollisionClasses(int[][] level) {
        for (int y = 0; y < canvas.mapHeight; y++) {
            for (int x = 0; x < canvas.mapWidth; x++) {
                int code = canvas.mapLayer[x + y * canvas.mapWidth];
                // Floor is tested before bar and bar before wall, so a code listed twice takes the
                // earlier class; a code in no list gives 0.
                int expected = has(level[0], code) ? 1 : has(level[1], code) ? 2 : has(level[2], code) ? 3 : 0;
                // The length check lets the boss scene pass only three lists, with no exit or gong
                // cell.
                if (level.length > 3 && x == level[3][0] && y == level[3][1]) {
                    expected = level[3][2];
                } else if (level.length > 3 && x == level[3][3] && y == level[3][4]) {
                    // The gong's cell holds -1, e.g. column 32, row 12 on level 1.
                    expected = -1;
                }
                // collision is indexed row first, while mapLayer is row-major, x + y * mapWidth.
                assertEquals("map " + canvas.currMap + " cell " + x + "," + y, expected, canvas.collision[y][x]);
            }
        }
    }

    /** Drops the player onto the current level's exit cell. */
    private void takeExit(int[] exit) {
        // (604 + 9) >> 4 = 38, the exit column on every level.
        canvas.leftX = 604;
        // Standing on a row puts topY at row * 16 - 35, so this starts the player 40 px higher and
        // he falls onto the exit; on level 1 this gives 37.
        canvas.topY = exit[1] * 16 - 75;
    }

    @Test
    public void eachExitCellLoadsTheNextLevel() {
        Player.newGame();
        for (int map = 1; map <= 3; map++) {
            assertEquals(map, canvas.currMap);
            assertCollisionClasses(LEVELS[map - 1]);
            takeExit(LEVELS[map - 1][3]);
            int next = map + 1;
            waitFor("level " + next, () -> canvas.currMap == next && !canvas.isLoading);
            // Each new level places the player at x 1.
            assertEquals(1, canvas.leftX);
        }
        assertCollisionClasses(LEVELS[3]);
        // level 4's exit waits while any guard, not only the first, is alerted
        Player.showPlayerTo(Player.guard(448));
        takeExit(LEVELS[3][3]);
        waitFor("the mission to fail", () -> Shared.state == 7);
        assertEquals(4, canvas.currMap);
    }

    @Test
    public void getTileOutsideTheMapIsEmpty() {
        Player.newGame();
        // Cell 0,14 of level 1 is floor (class 1); one step outside the map on any side reads 0.
        assertEquals(1, canvas.getTile(0, 14, 3));
        assertEquals(0, canvas.getTile(-1, 14, 3));
        assertEquals(0, canvas.getTile(canvas.mapWidth, 14, 3));
        assertEquals(0, canvas.getTile(0, -1, 3));
        assertEquals(0, canvas.getTile(0, canvas.mapHeight, 3));
    }

    @Test
    public void levelFourExitPlaysTheBossSceneThroughTheEndingToTheMenu() {
        Player.newGame();
        for (int map = 1; map <= 4; map++) {
            takeExit(LEVELS[map - 1][3]);
            int next = map + 1;
            // After level 4 the game loads map 9, the boss scene, not map 5.
            waitFor("the next level", () -> (canvas.currMap == next || canvas.currMap == 9) && !canvas.isLoading);
        }
        waitFor("the boss scene", () -> Shared.state == 3 && canvas.loadedMap == 9);
        // The head of the enemy list is the boss, type 7, drawn with enemyImage alone.
        assertEquals(7, canvas.head.type);
        assertNotNull(canvas.enemyImage);
        assertNull(canvas.enemyImage2);
        // The boss map uses level 4's floor and bar codes and has no walls, no exit and no gong.
        assertCollisionClasses(new int[][] { LEVELS[3][0], LEVELS[3][1], {} });
        Player.pageDialog();
        waitFor("the boss to fall", () -> canvas.head.state == 4);
        // In state 4 the fallen boss is no longer active.
        assertFalse(canvas.head.active);
        Player.pageDialog();
        waitFor("the ending", () -> Shared.state == 8);
        int scroll = canvas.counter;
        // A rising counter shows the ending text scrolling.
        waitFor("the text to scroll up", () -> canvas.counter > scroll);
        waitFor("the main menu", () -> Shared.state == 2);
    }
}
