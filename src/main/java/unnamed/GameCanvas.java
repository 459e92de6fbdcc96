/*
 * Runs a tile-based side-scrolling game on a full-screen MIDP canvas, driven by one state byte
 * held in Shared.state. A thread started in the constructor calls update about every 40 ms while
 * the canvas is shown, then requests a repaint. paint dispatches on that state to the splash
 * sequence, the menu, staged loading, the map screen, scrolling text screens, a message screen,
 * the ending scroll and a two-item pause list. setState releases the old state's images, loads the
 * new state's images and resets its counters before publishing the state. Map loading reads tile
 * layers from bundled binary files, derives a byte collision grid from tile ids and respawns
 * enemies into a linked list; physics, camera, drawing and event triggers all read that grid. Key
 * handlers only set flags and counters, which the next update or paint consumes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import src.Midlet;

public final class GameCanvas extends Canvas implements Runnable {

   /**
    * Font whose metrics drive text layout and centering; drawText also sets it on the Graphics
    * before drawing its lines.
    */
   public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   public Midlet midlet;

   /**
    * Half the pixel width of commonText[0], computed once in the constructor. drawText advances by
    * this amount for every character outside '!'..'z', spaces included, when it wraps lines.
    */
   public static byte  wideCharWidth;

   /**
    * Font height in pixels, cached in the constructor. drawText divides the box height by it to
    * get visibleLines, and the ending scroll uses it to decide when the last line has gone past.
    */
   public static byte  fontHeight;

   /**
    * First node of the enemy list chained through next. This class never unlinks nodes:
    * removeAllSprite only flags them removed, and createEnemy respawns flagged nodes. On map 9
    * this node itself is respawned as the figure that the timeline in update animates.
    */
   public Enemy head;

   public int screenWidth;

   public int screenHeight;

   /**
    * Tick incremented at the start of every update and wrapped back to 0 once it passes 1000;
    * initState(0) zeroes it.
    */
   public  int   timeCount;

   /**
    * Set by showNotify and cleared by hideNotify. While it is false, run keeps requesting repaints
    * but skips update, so nothing moves while the canvas is hidden.
    */
   public boolean isRunning;

   /**
    * While true, paint draws the loading text over black and returns before the state switch.
    * State 1 is the exception, because its staged loading must keep advancing under the text.
    */
   public  boolean isLoading = false;

   /**
    * When true, drawBattle covers the map with solid black before any dialog is drawn; drawDialog
    * clears it once the last page is dismissed.
    */
   public boolean blackScreen;

   /**
    * Holds the start time of a loop pass, then the elapsed milliseconds of that update-and-repaint
    * pass.
    */
   private long frameTime;

   /**
    * Horizontal pixels per step. Jump keys set 2 for airborne drift, and advanceWalkCycle sets 5
    * or 6 for walking and 3 or 0 while hanging. movePlayer uses whatever value is current.
    */
   public byte moveSpeed;

   /**
    * Frame counter shared by the menu input delay, the attack timeline, the failure-screen delay,
    * the ending scroll offset and the map 9 timeline. setState does not clear it, so a state that
    * reads it starts from whatever the previous user left unless its own entry code resets it.
    */
   public int counter;

   public boolean attacking;

   public boolean crouching;

   /**
    * Input gate: drawMenu sets it after ten frames and update sets it after 30 ticks in state 7.
    * Menu selection and leaving state 7 are ignored until then.
    */
   public boolean inputReady;

   /**
    * True while the player stands, hangs or clings. Walking requires it, and the airborne branch
    * of the physics clears it on each pass.
    */
   public boolean onGround;

   /**
    * Airborne drift direction set by keys 1 and 3. It also arms the wall-cling probes on that
    * side, and is cleared on landing and on clinging.
    */
   public boolean jumpLeft;

   public boolean jumpRight;

   /**
    * True while gripping a kind 2 cell above the head. Walking then uses the hanging frames and
    * jump keys are refused; DOWN, or a missing bar found by checkLanding, lets go.
    */
   public boolean hanging;

   /**
    * Set when airborne drift meets a wall two cells tall. keyPressed clears it at the end of every
    * key press, so any key releases the wall.
    */
   public boolean clinging;

   /**
    * Frames spent clinging, counted up to a cap of 9 by updatePlayerPhysics and reset to 0 on each
    * new cling.
    */
   public byte clingCounter;

   /**
    * Counts up by one per physics update until it equals cooldownMax. An attack may start only
    * when the two are equal, and starting one resets this to 0; paintMinimap draws a bar while it
    * is lower.
    */
   public byte cooldown;

   public byte cooldownMax;

   /**
    * State to return to when the pause list resumes; set before entering state 11 and put back to
    * 5 after each resume.
    */
   public byte savedState;

   /**
    * Airborne flag. A jump from standing or walking off a ledge in checkLanding sets it; landing,
    * grabbing a bar or clinging clears it.
    */
   public boolean inAir;

   /**
    * Jumps used since last touching ground or a wall. A mid-air press adds a jump only while this
    * is below 2, so one extra jump at most. Walking off a ledge sets it straight to 2, which
    * forbids a jump during that fall.
    */
   public byte jumpCount;

   /**
    * 3 moves left and 4 moves right. It selects the probe side in movement and attacks, the sprite
    * strip in drawPlayer and the lead side in drawMap; any other value draws no player.
    */
   public byte facing;

   /**
    * Frame index into the 12-frame run strips, or into the 2-frame attack strips while attacking.
    * Physics, the walk cycle, dialog idling and the map 9 timeline all set it.
    */
   public byte playerFrame;

   /**
    * Upward speed in pixels per update; a positive value rises because physics subtracts it from
    * topY. Jumps set 10, gravity takes 1 per update, and it is floored at -10.
    */
   public byte velocityY;

   /**
    * Entry 0 only feeds wideCharWidth, entry 1 is drawn as the back label on text screens, and the
    * entry at length-2 is drawn while isLoading, so those positions must stay put.
    */
   public static String[] commonText=
   {
         "\u786E\u5B9A", "\u8FD4\u56DE", "\u88C5\u8F7D\u4E2D...", "\u4EFB\u610F\u952E\u7EE7\u7EED"
   };

   /**
    * Four entries: menuIndex wraps over 0..3 in state 2, and gameMenu acts on indices 0 to 3.
    */
   public String[] mainMenuItems=
   {
         "\u5F00\u59CB\u6E38\u620F", "\u5E2E \u52A9", "\u5173 \u4E8E", "\u9000 \u51FA"
   };

   /**
    * Two entries, so menuIndex wraps over 0..1 in state 11; onPauseItemSelected acts on these
    * indices.
    */
   public String[] pauseMenuItems=
   {
         "\u8FD4\u56DE\u83DC\u5355", "\u7EE7\u7EED\u6E38\u620F"
   };

   public Image splashImage;

   /**
    * drawMenu centers index 1 on screen first, then draws index 0 at the top-left corner over it.
    */
   public Image[] menuImages;

   /**
    * Run strips hold 12 frames in one row. drawPlayer uses runRightImage for facing 4 and
    * runLeftImage for facing 3, including the last frame of an attack.
    */
   public Image runRightImage;

   public Image runLeftImage;

   /**
    * Two-frame strips: frame 0 is shown for attack counts 0 to 9 and frame 1 for counts 10 to 19.
    */
   public Image attackRightImage;

   public Image attackLeftImage;

   /**
    * Released when pausing and reloaded when resuming; onEvent(48) replaces enemyImage with a
    * different image for map 9.
    */
   public Image enemyImage;

   public Image enemyImage2;

   /**
    * Drawn at every collision cell marked -1, clipped to 22 by 30 pixels.
    */
   public Image propImage;

   /**
    * Strip of three portrait frames used by drawDialog. loadMap drops it, so code that opens a
    * dialog after a map load reloads it, as loadNewGame and onEvent(48) do.
    */
   public Image npcImage;

   /**
    * Set by loadMap as soon as loading starts; saveGame stores it and the map 6 checks read it.
    */
   public byte currMap;

   /**
    * Copied from currMap only after a map load returns without an exception. The map 9 timeline
    * and the camera test this copy.
    */
   public byte loadedMap;

   /**
    * Screen size is read once, on the first paint; until then screenWidth and screenHeight are 0.
    */
   public boolean firstPaint = true;

   /**
    * Serves as the splash frame counter in state 0 and the staged-loading step in state 1;
    * gameMenu resets it to 0 after entering state 1.
    */
   public int loadStep;

   public byte menuIndex;

   /**
    * When set, loading step 6 tries the saved record before falling back to a new game.
    */
   public boolean continueGame;

   public boolean helpFlag;

   /**
    * Moved by 2 each time the visible tile window shifts, in updateCamera. The X offset wraps to 0
    * once it reaches a full screen width in either direction.
    */
   public int bgScrollX = 0;

   public int   bgScrollY = 10;

   /**
    * Tile-window origin as it was at the previous updateCamera, compared with firstTileX and
    * firstTileY to detect a shift.
    */
   public int lastTileX;

   public int lastTileY = 0;

   /**
    * Main tile layer: a flat int array indexed x + y*mapWidth, where tile 0 is empty and other
    * values are 1-based cells of tileImage. loadMap also builds the collision grid from its ids.
    */
   public int[] mapLayer;

   /**
    * Drawn after the player and enemies, so its tiles cover them; skipped when null.
    */
   public int[] frontLayer;

   /**
    * Drawn under mapLayer in the same pass; skipped when null.
    */
   public int[] backLayer;

   /**
    * Row-major [row][column] grid of the map's size. Besides the kinds derived from tile ids,
    * loadMap writes event codes 40 to 42 and 48, which onEvent turns into map loads, and -1 cells
    * where propImage is drawn.
    */
   public byte[][] collision;

   /**
    * Limits an attack to one enemy hit: FIRE clears it and the first hit sets it. loadMap also
    * sets it, so an attack carried across a map load hits nothing.
    */
   public boolean hitDone;

   public int tileIndex;

   /**
    * Visible tile window in tile units with exclusive end bounds. drawMap computes it each frame,
    * and paintMinimap and updateCamera reuse it.
    */
   public int firstTileX = 0;

   public int firstTileY = 0;

   public int endTileX = 0;

   public int endTileY = 0;

   /**
    * Pixel offset of the camera inside the first visible tile. drawMap translates the Graphics by
    * its negative, and sprite positions add it back to cancel the translation.
    */
   public int pixelOffsetX = 0;

   public int pixelOffsetY = 0;

   /**
    * Top-left corner of the view in world pixels, clamped to the map by drawMap.
    */
   public int cameraX;

   public int cameraY;

   /**
    * Player's top-left corner in world pixels. Collision probes add fixed offsets, such as topY +
    * 36 for the feet and leftX + 33 for the right side.
    */
   public int leftX;

   public int topY;

   /**
    * Map size in tiles, read as shorts and narrowed to byte, so a map side must stay within 127
    * tiles for these to remain positive.
    */
   public byte mapWidth;

   public byte mapHeight;

   /**
    * Horizontal look-ahead in pixels. It grows by 5 per grounded frame to 50 when facing right or
    * 30 when facing left, and flips sign when the facing changes so the view glides across.
    */
   public byte cameraLead;

   /**
    * Facing at the last grounded frame seen by drawMap, used to detect turns and to pick the lead
    * side while airborne.
    */
   public byte lastFacing;

   /**
    * Scripted camera position used on map 6 while scrollLimit is above 1000; drawMap moves it each
    * frame.
    */
   public int panX;

   public int panY;

   /**
    * Map 6 threshold. Values above 1000 drive the scripted pan, values in 115..1000 shrink each
    * update and cap the camera, and a player 90 or more pixels below it ends in state 7.
    */
   public int scrollLimit = 0;

   /**
    * Number of laid-out text lines. 0 means drawText must split the text again, and setState
    * resets it so every state entry lays the text out afresh.
    */
   public int lineCount = 0;

   /**
    * First text line shown; drawText clamps it into 0..lineCount-visibleLines, and UP and DOWN
    * change it in state 6.
    */
   public int scrollLine = -1;

   public int visibleLines = 0;

   /**
    * Wrapped lines built by drawText and cleared by setState.
    */
   public String[] lines;

   /**
    * True when lineCount exceeds visibleLines; enables the scrolling keys and the scrollbar.
    */
   public boolean scrollable = false;

   /**
    * Shared by the walk cycle, which uses 0..3, and the idle cycle, which uses 0..20, so switching
    * between them starts mid-cycle.
    */
   public byte animCounter;

   /**
    * Set to 37 for a new game and stored as byte 0 of the saved record.
    */
   public byte health;

   public boolean loopActive = true;

   /**
    * Held-key flags set by keyPressed and cleared by keyReleased; physics reads left and right on
    * every update. loadNewGame and resume clear them so a key held through a state change does not
    * keep the player walking.
    */
   public boolean leftPressed;

   public boolean rightPressed;

   public boolean firePressed;

   /**
    * True only while key -21 is held; cmdLeft acts only when it is set.
    */
   public boolean softKeyPressed;

   /**
    * Last code passed to onEvent. checkLanding passes the cell under the feet on every grounded
    * frame, so this usually holds that cell's value; drawDialog and the pause key read it.
    */
   public int pendingEvent;

   /**
    * Tile sheet of 16-pixel cells; loadTileset derives tileRows and tileColumns from its size.
    */
   public Image tileImage;

   public int tileRows;

   public int tileColumns;

   /**
    * Together with the three fields below it: the dialog script, the count of '~' marks in it, the
    * index of the mark that starts the current page, and whether the dialog overlay is active.
    */
   public String dialogText;

   public byte dialogMarks;

   public byte dialogPage;

   public boolean inDialog;

   public GameCanvas(Midlet parent)
   {
      super();
      // Full-screen mode is requested before anything is drawn; paint reads the resulting size on
      // its first call.
      setFullScreenMode(true);
      this.midlet = parent;
      new Thread(this).start();
      // Loads and initializes for whatever Shared.state holds at construction, without releasing
      // anything first.
      loadStateResources(Shared.state);
      initState(Shared.state);
      // Both metrics are cached here for drawText, which needs them before its first layout.
      wideCharWidth = (byte) (this.font.stringWidth(commonText[0]) >> 1);
      fontHeight = (byte) this.font.getHeight();
   }

   /**
    * Switches to a new state: releases the old state's images, loads and initializes the new one,
    * resets text layout, and only then publishes the state.
    */
   public final void setState(byte newState)
   {
      repaint();
      // The old state's images are released and a garbage collection is requested before the new
      // ones load, so both sets are not held at once.
      releaseState(Shared.state);
      releaseSplash(Shared.state);
      loadStateResources(newState);
      initState(newState);
      // Clearing the layout makes the next drawText call re-split its text for the new screen.
      this.lineCount = 0;
      this.lines = null;
      // The state is published last, after its resources are in place.
      Shared.state = newState;
   }

   /**
    * Loads /res/<name>.png. Any failure yields null instead of an exception, so callers get null
    * for a missing or unreadable image.
    */
   private static Image createImage(String name)
   {
      Image image = null;
      try
      {
         image = Image.createImage("/res/" + name + ".png");
      }
      catch (Exception e)
      {
      }
      return image;
   }

   /**
    * Loads the images a state needs on entry. Only states 0 and 2 load here, state 1 loads in
    * steps from paint, states 7 and 8 drop the play-screen images, and unlisted states do nothing.
    */
   private void loadStateResources(byte newState)
   {
      switch (newState)
      {
      case 0:
         this.splashImage = createImage("yd");
         return;
      case 1:
      case 5:
         return;
      case 2:
         this.menuImages = new Image[2];
         this.menuImages[0] = createImage("menu");
         this.menuImages[1] = createImage("menu2");
         return;
      case 3:
         return;
      case 6:
         return;
      case 7:
         this.enemyImage = null;
         this.enemyImage2 = null;
         this.runLeftImage = null;
         this.attackRightImage = null;
         this.attackLeftImage = null;
         this.propImage = null;
         this.runRightImage = null;
         this.tileImage = null;
         break;
      case 8:
         this.enemyImage = null;
         this.enemyImage2 = null;
         this.runLeftImage = null;
         this.attackRightImage = null;
         this.attackLeftImage = null;
         this.propImage = null;
         this.runRightImage = null;
         this.tileImage = null;
         return;
      case 11:
         return;
      }
   }

   /**
    * Resets counters on entry: state 0 zeroes timeCount, state 2 zeroes the menu delay and
    * selection, and state 7 closes the input gate until update reopens it.
    */
   private void initState(byte state)
   {
      switch (state)
      {
      case 0:
         this.timeCount = 0;
         return;
      case 2:
         this.counter = 0;
         this.inputReady = false;
         this.menuIndex = 0;
         return;
      case 3:
         return;
      case 5:
         return;
      case 6:
         return;
      case 7:
         this.inputReady = false;
         break;
      case 8:
         return;
      }
   }

   /**
    * Frees the image set owned by the state being left, the splash for 0 and the menu pair for 2,
    * and requests a garbage collection whatever the state.
    */
   private void releaseState(byte state)
   {
      switch (state)
      {
      case 0:
         this.splashImage = null;
         break;
      case 2:
         this.menuImages = null;
         break;
      }
      System.gc();
   }

   /**
    * Drops the splash image when leaving state 0; setState calls it right after releaseState,
    * which clears the same field.
    */
   private void releaseSplash(byte state)
   {
      switch (state)
      {
      case 0:
         this.splashImage = null;
         break;
      }
   }

   /**
    * Starts a fresh game on map 1. It enters state 1, sets health, loads the map, reloads the
    * portraits, opens the opening dialog over a black screen and switches to state 5; a map load
    * exception is printed and the game carries on.
    */
   private void loadNewGame()
   {
      setState((byte) 1);
      this.health = 37;
      // Cleared so a stale code neither blocks the pause key nor steers drawDialog's end-of-dialog
      // branch.
      this.pendingEvent = 0;
      try
      {
         loadMap(1);
         this.loadedMap = this.currMap;
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      // loadMap releases npcImage, so it is reloaded after the map for the dialog portraits.
      this.npcImage = createImage("npc");
      this.blackScreen = true;
      // drawDialog pages through this script two lines at a time while blackScreen hides the map.
      showDialog("~2\u4f5c\u4e3a\u5bb6\u65cf~\u6700\u6770\u51fa\u7684\u5fcd\u8005\u3002~2\u6211\u73b0\u5728\u6709\u4e00\u9879~\u8270\u5de8\u7684\u4efb\u52a1~2\u4ea4\u7ed9\u4f60\u3002~~1\u5c5e\u4e0b\u4e00\u5207~\u542c\u4ece\u65cf\u957f\u5b89\u6392\u3002~2\u5982\u679c\u6211\u4eec\u541e\u5e76\u4e86~\u7532\u8d3a\u548c\u7eaa\u4f0a2\u4e2a~2\u5bb6\u65cf\uff0c\u90a3\u6211\u4eec\u5c31~\u7edd\u5bf9\u51cc\u9a7e\u4e8e\u5fb7\u5ddd~2\u5bb6\u4e4b\u4e0a\u4e86\u3002~~1\u60a8\u7684\u610f\u601d\uff1f~~2\u6211\u6253\u7b97\u6d3e\u4f60\u53bb~\u6697\u6740\u6389\u5fb7\u5ddd\u7684~2\u9996\u9886\u6740\u622e\u8fd9\u6837~\u6211\u4eec\u5c31\u53ef\u4ee5\u8f7b~2\u800c\u6613\u4e3e\u7684\u541e\u5e76~\u4ed6\u4eec\u3002~1\u5c5e\u4e0b\u660e\u767d\u3002~~2\u5fb7\u5ddd\u5bb6\u7684\u5b88\u536b~\u90fd\u5f88\u673a\u8b66\uff0c\u5982~2\u679c\u88ab\u4ed6\u4eec\u53d1\u73b0~\u4efb\u52a1\u5f88\u53ef\u80fd\u5c31~2\u4f1a\u5931\u8d25\u3002\u4e00\u5b9a~\u8981\u5c0f\u5fc3!~\u5730\u70b9\uff1a~\u5fb7\u5ddd\u5bb6\u5ead\u9662\u5916~\u4efb\u52a1\uff1a~\u6740\u6389\u5fb7\u5ddd\u5bb6\u65cf~\u65cf\u957f\u6740\u622e~");
      // Clears held-key flags so a key still down from the menu does not walk the player once the
      // dialog ends.
      this.rightPressed = false;
      this.leftPressed = false;
      setState((byte) 5);
   }

   /**
    * Clears the screen to black, then draws the current state. The runtime calls it after repaint
    * requests from run and from state changes.
    */
   public final void paint(Graphics g)
   {
      if (this.firstPaint)
      {
         screenWidth=getWidth();
         screenHeight=getHeight();
         this.firstPaint = false;
      }
      // The clip is widened a pixel past every edge because earlier drawing leaves narrower clips
      // behind.
      g.setClip(-1, -1, screenWidth + 2, screenHeight + 2);
      g.setColor(0);
      g.fillRect(-1, -1, screenWidth + 2, screenHeight + 2);
      // The loading text is drawn for every state, but only state 1 goes on to its switch case
      // while it shows.
      if (this.isLoading)
      {
         g.setColor(0xFFFFFF);
         // Subtraction binds tighter than the shift, so x = (screenWidth - textWidth) / 2; on a
         // 176-pixel screen with a 60-pixel string, x is 58.
         g.drawString(commonText[commonText.length - 2], screenWidth - this.font.stringWidth(commonText[commonText.length - 2]) >> 1, screenHeight >> 1, 0);
         if (Shared.state != 1) return;
      }
      switch (Shared.state)
      {
      case 0:
         drawSplash(g);
         return;
      case 1:
         // resources are loaded one step per frame
         if (this.loadStep < 7) this.loadStep++;
         // Each paint advances one step and returns, so the image pairs load on successive frames;
         // the cap at 7 stops counting once loading has finished.
         switch (this.loadStep)
         {
         // Step 1 resets pose flags, faces right and drops the menu and splash images, freeing
         // their memory before the sprites load.
         case 1:
            this.inAir = true;
            this.attacking = false;
            this.crouching = false;
            this.facing = 4;
            if (this.menuImages != null)
            {
               this.menuImages = null;
            }
            if (this.splashImage != null)
            {
               this.splashImage = null;
               return;
            }
            return;
         case 2:
            this.propImage = createImage("luo");
            this.runRightImage = createImage("run");
            return;
         case 3:
            this.attackRightImage = createImage("atack2");
            this.attackLeftImage = createImage("atack5");
            return;
         case 4:
            this.runLeftImage = createImage("run1");
            return;
         case 5:
            this.enemyImage = createImage("rz1");
            this.enemyImage2 = createImage("rz2");
            return;
         case 6:
            // Without continueGame a new game starts; with it, loadGame is tried first, and a
            // missing record or a failure falls back to a new game.
            if (!this.continueGame)
            {
               loadNewGame();
            }
            else if (!loadGame())
            {
               loadNewGame();
            }
            // Reset for the next entry into state 1, and isLoading cleared to remove the overlay.
            this.loadStep = 0;
            this.isLoading = false;
            break;
         }
         return;
      case 2:
         drawMenu(g);
         return;
      case 3:
         drawBattle(g);
         return;
      case 5:
         drawBattle(g);
         return;
      case 6:
         drawHelp(g);
         return;
      case 7:
         drawFail(g);
         break;
      case 8:
         drawEnding(g);
         return;
      case 11:
         // Draws the pause list over a cleared screen with rows 17 pixels apart from y = 10.
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(12, 0, 255);
         for( int i = 0; i < pauseMenuItems.length; i++)
         {
            // Unselected items are drawn in blue. The selected one is stamped in white one pixel
            // left, right, up and down, then once in blue on top, which gives it a white outline.
            if( this.menuIndex!=i)
            g.drawString(pauseMenuItems[i], screenWidth >> 1, 10 + i * 17, Graphics.TOP | Graphics.HCENTER);
         }
         g.setColor(0xffffff);
         g.drawString(pauseMenuItems[menuIndex], (screenWidth >> 1) - 1, 10 + menuIndex * 17, Graphics.TOP | Graphics.HCENTER);
         g.drawString(pauseMenuItems[menuIndex], (screenWidth >> 1) + 1, 10 + menuIndex * 17, Graphics.TOP | Graphics.HCENTER);
         g.drawString(pauseMenuItems[menuIndex], (screenWidth >> 1), 9 + menuIndex * 17, Graphics.TOP | Graphics.HCENTER);
         g.drawString(pauseMenuItems[menuIndex], (screenWidth >> 1), 10 + menuIndex * 17 + 1, Graphics.TOP | Graphics.HCENTER);
         g.setColor(0, 0, 255);
         g.drawString(pauseMenuItems[menuIndex], (screenWidth >> 1), 10 + menuIndex * 17, Graphics.TOP | Graphics.HCENTER);
         return;
      }
   }


   /**
    * Advances game logic by one tick for the current state; run calls it about every 40 ms while
    * the canvas is shown, before requesting a repaint.
    */
   private void update()
   {
      this.timeCount++;
      if (this.timeCount > 1000)
      {
         this.timeCount = 0;
      }
      switch (Shared.state)
      {
      case 0:
         // Here loadStep counts splash frames. drawSplash swaps images at 30 and 60 and leaves at
         // 91, so the sequence lasts about 91 × 40 = 3640 ms when frames keep their pace.
         this.loadStep++;
         return;
      case 2:
         return;
      case 3:
         // scripted boss scene
         if ((this.loadedMap == 9) && (!this.inDialog))
         {
            // loadMap(9) starts the count at 21, so the first pass runs from 22 to 67. Count 67
            // resets it to 0, and the second pass then reaches 20. Counts without a case are
            // pauses.
            if (this.counter < 67)
               this.counter++;
            switch (this.counter)
            {
            // Counts 1 to 12 walk the player right, 5 and then 2 pixels per tick, while the
            // scripted enemy steps through frames 0 to 2.
            case 1:
            case 2:
            case 3:
            case 4:
               this.leftX += 5;
               return;
            case 5:
            case 6:
            case 7:
            case 8:
               this.leftX += 5;
               this.head.frame = 0;
               return;
            case 9:
            case 10:
               this.leftX += 2;
               this.head.frame = 1;
               return;
            case 11:
            case 12:
               this.leftX += 2;
               this.head.frame = 2;
               return;
            case 13:
            case 14:
            case 15:
            case 19:
               return;
            case 20:
               // onEvent(64) opens a dialog; when it is dismissed with pendingEvent 64, drawDialog
               // switches to state 8.
               onEvent(64);
               return;
            case 21:
            // Counts 21 and 22 fall through into the steps for 23 and 25, and 23 falls into 25.
            // Each of 21, 22, 23 and 25 therefore lifts the enemy 10 pixels, and 21 and 22 also
            // move the player 10.
            case 22:
               this.leftX += 10;
            case 23:
               this.playerFrame = 0;
            case 25:
               this.head.frame = 3;
               this.head.y -= 10;
               return;
            case 30:
               this.head.frame = 4;
               this.head.y += 5;
               this.playerFrame = 5;
               return;
            case 35:
               this.head.frame = 5;
               return;
            case 40:
               this.head.frame = 5;
               return;
            case 45:
               this.head.frame = 6;
               return;
            case 50:
               // Opening the dialog sets inDialog, which halts the timeline until it is dismissed,
               // because the outer test requires !inDialog.
               showDialog("~1\u554a\u2026\u2026~~3\u5fcd\u8005\u4e3a\u4e86\u80dc\u5229~\u4f1a\u4e0d\u62e9\u624b\u6bb5\u3002~1\u662f\u4e48~");
               return;
            case 52:
               // Sets the direction and falls into the shared walk step, so count 52 also moves
               // both figures.
               this.head.direction = 4;
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
               // Counts 52 to 66 animate both figures walking right: the player cycles frames 0 to
               // 2 and the enemy frames 3 and 4. They advance 10 and 9 pixels per tick, 150 and
               // 135 pixels over the 15 ticks.
               if (this.playerFrame < 2)
                  this.playerFrame++;
               else {
                  this.playerFrame = 0;
               }
               if (this.head.frame < 4)
                  this.head.frame++;
               else {
                  this.head.frame = 3;
               }
               this.head.x += 9;
               this.leftX += 10;
               return;
            case 67:
               // Count 67 starts the attack pose, sets the enemy's state to 4 (the value a hit
               // sets) and resets the counter, so the timeline restarts from 1.
               this.attacking = true;
               this.counter = 0;
               this.head.state = 4;
               this.head.frame = 0;
               this.head.active = false;
               break;
            }
            return;
         }
         break;
      case 5:
         if (!this.inDialog)
         {
            // On map 6 the limit shrinks by 2 per tick below 730 and by 1 from 730 to 1000, but
            // only while it lies within 115..1000.
            if (this.currMap == 6)
            {
               if ((this.scrollLimit <= 1000) && (this.scrollLimit >= 115))
               {
                  if (this.scrollLimit < 730)
                     this.scrollLimit -= 2;
                  else {
                     this.scrollLimit--;
                  }
               }
               // A player 90 or more pixels below the limit ends in state 7.
               if (this.scrollLimit + 90 <= this.topY) setState((byte) 7);
            }
            // Order matters: checkLanding tests the position left by the previous tick, physics
            // then moves the player, enemies react to the new position, and updateCamera compares
            // the tile window that drawMap computed on the last paint.
            checkLanding();
            updatePlayerPhysics();
            updateEnemies();
            updateCamera();
            return;
         }
         // While a dialog is open the player idles: animCounter runs 0..20, and frame 4 shows for
         // the nine values 11 to 19 out of every 21 ticks.
         if (this.animCounter < 20)
            this.animCounter++;
         else
            this.animCounter = 0;
         if (this.animCounter % 20 > 10)
         {
            this.playerFrame = 4;
            return;
         }
         this.playerFrame = 3;
         return;
      case 6:
         return;
      case 7:
         // Input stays closed for 30 ticks, about 1.2 seconds at 40 ms each.
         if (this.counter < 30)
         {
            this.counter++;
            return;
         }
         this.inputReady = true;
         break;
      case 8:
         // lineCount stays 0 until drawEnding's first drawText call lays the text out. The text
         // then rises one pixel per tick, with screenHeight 208, fontHeight 16 and 10 lines it
         // returns to the menu once counter reaches 336, when 192 - counter is no longer above
         // -144.
         if (this.lineCount == 0)
         {
            this.counter++;
            return;
         }
         if (screenHeight - fontHeight - this.counter > -(this.lineCount - 1) * fontHeight)
         {
            this.counter++;
            return;
         }
         setState((byte) 2);
         return;
      }
   }

   /**
    * Shows the splash images centered on white in turn, then enters the menu once loadStep passes
    * 90.
    */
   private void drawSplash(Graphics g)
   {
      if (this.loadStep < 91)
      {
         // Reloads the first image at step 1 if it is missing.
         if ((this.loadStep == 1) && (this.splashImage == null))
         {
            this.splashImage = createImage("yd");
         }
         if (this.loadStep == 30)
         {
            this.splashImage = null;
            this.splashImage = createImage("yidonglogo1");
         }
         if (this.loadStep == 60)
         {
            this.splashImage = null;
            this.splashImage = createImage("title");
         }
         g.setClip(0, 0, screenWidth, screenHeight);
         // setColor keeps only the low 24 bits, so -1 fills white.
         g.setColor(-1);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

         return;
      }
      // After step 90 the menu is entered and another frame requested.
      setState((byte) 2);
      repaint();
   }

   private void drawMenu(Graphics g)
   {
      g.drawImage(menuImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      g.drawImage(menuImages[0], 0, 0, 0);
      g.setColor(0, 0, 255);
      g.setClip(0, 0, screenWidth, screenHeight);
      // The item column sits 90 pixels from the left of a centered 128-pixel area; on a 176-pixel
      // screen that is 24 + 90 = 114.
      int fontStartX = (screenWidth - 128) / 2 + 90;

      // Items are 17 pixels apart, starting 5 pixels above the screen's middle; the selected one
      // gets the same white outline as in the pause list.
      for (int i = 0; i < mainMenuItems.length; i++)
      {
         if(this.menuIndex!=i)
         g.drawString(mainMenuItems[i], fontStartX, i * 17 + (screenHeight >> 1) - 5, Graphics.TOP | Graphics.HCENTER);
      }
      g.setColor(0xffffff);
      g.drawString(mainMenuItems[menuIndex], fontStartX - 1, (screenHeight >> 1) + menuIndex * 17 - 5, Graphics.TOP | Graphics.HCENTER);
      g.drawString(mainMenuItems[menuIndex], fontStartX + 1, (screenHeight >> 1) + menuIndex * 17 - 5, Graphics.TOP | Graphics.HCENTER);
      g.drawString(mainMenuItems[menuIndex], fontStartX, (screenHeight >> 1) + menuIndex * 17 - 1 - 5, Graphics.TOP | Graphics.HCENTER);
      g.drawString(mainMenuItems[menuIndex], fontStartX, (screenHeight >> 1) + menuIndex * 17 + 1 - 5, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0, 0, 255);
      g.drawString(mainMenuItems[menuIndex], fontStartX, (screenHeight >> 1) + menuIndex * 17 - 5, Graphics.TOP | Graphics.HCENTER);
      // Selection is ignored for the first ten frames after entry, because initState(2) zeroed the
      // counter and cleared inputReady.
      if (this.counter < 10)
      {
         this.counter++;
         return;
      }
      this.inputReady = true;
   }

   /**
    * Acts on the selected main-menu entry when the input gate is open.
    */
   private void gameMenu()
   {
      switch (this.menuIndex)
      {
      case 0:
         // setState leaves loadStep alone, so zeroing it here after entering state 1 makes staged
         // loading begin at step 1.
         this.isLoading = true;
         this.continueGame = false;
         setState((byte) 1);
         repaint();
         this.loadStep = 0;
         return;
      case 1:
      // Indices 1 and 2 share state 6; drawHelp then picks its text from the same menuIndex.
      case 2:
         setState((byte) 6);
         repaint();
         return;
      case 3:
         try
         {
            // Index 3 asks the midlet to shut down; a refusal is only printed.
            this.midlet.destroyApp(true);
            return;
         }
         catch (MIDletStateChangeException e)
         {
            e.printStackTrace();
            break;
         }
      }
   }

   /**
    * Returns from the text screens to the menu with menuIndex reset to 0. It acts only while
    * softKeyPressed is set, and with helpFlag set it clears that flag first.
    */
   private void cmdLeft()
   {
      switch (this.menuIndex)
      {
      case 1:
         if (this.softKeyPressed)
         {
            this.menuIndex = 0;
            if (this.helpFlag)
            {
               this.helpFlag = false;
               setState((byte) 2);
               repaint();
               return;
            }
            setState((byte) 2);
            repaint();
            this.menuIndex = 0;
            setState((byte) 2);
            repaint();
            return;
         }
         break;
      case 2:
         if (this.softKeyPressed)
         {
            this.menuIndex = 0;
            setState((byte) 2);
            repaint();
         }
         break;
      }
   }

   /**
    * Acts on the pause-list entry selected in state 11.
    */
   private void onPauseItemSelected()
   {
      switch (this.menuIndex)
      {
      case 0:
         // Index 0 goes back to the menu, dropping the tile sheet.
         this.menuIndex = 0;
         this.tileImage = null;
         setState((byte) 2);
         System.gc();
         repaint();
         return;
      case 1:
         // Index 1 resumes: the seven play images released when pausing are reloaded before the
         // saved state is restored.
         this.enemyImage = createImage("rz1");
         this.enemyImage2 = createImage("rz2");
         this.runLeftImage = createImage("run1");
         this.attackRightImage = createImage("atack2");
         this.attackLeftImage = createImage("atack5");
         this.propImage = createImage("luo");
         this.runRightImage = createImage("run");
         this.rightPressed = false;
         this.leftPressed = false;
         // Assigning Shared.state directly, not through setState, keeps the map, text layout and
         // counters as they were when pausing.
         Shared.state = this.savedState;
         repaint();
         this.savedState = 5;
         return;
      case 2:
         this.menuIndex = 0;
         // Index 2 saves the record, then resumes, reloading only the images that are null.
         saveGame();
         System.gc();
         Shared.state = this.savedState;
         if (this.enemyImage == null) this.enemyImage = createImage("rz1");
         if (this.enemyImage2 == null) this.enemyImage2 = createImage("rz2");
         if (this.runLeftImage == null) this.runLeftImage = createImage("run1");
         if (this.attackRightImage == null) this.attackRightImage = createImage("atack2");
         if (this.attackLeftImage == null) this.attackLeftImage = createImage("atack5");
         if (this.propImage == null) this.propImage = createImage("luo");
         if (this.runRightImage == null) this.runRightImage = createImage("run");
         repaint();
         this.savedState = 5;
         break;
      }
   }

   /**
    * Draws the map screen: tiles and sprites, then the minimap and cooldown bar, then an optional
    * black cover and either the dialog or the bottom-right menu label. The first fill uses the
    * current color, which paint has just set to black.
    */
   private void drawBattle(Graphics g)
   {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
      drawMap(g);
      paintMinimap(g);
      if (this.blackScreen)
      {
         g.setColor(0);
         g.setClip(0, 0, screenWidth, screenHeight);
         g.fillRect(0, 0, screenWidth, screenHeight);
      }
      if (this.inDialog)
      {
         drawDialog(g);
         return;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xffffff);
      g.drawString("\u83DC\u5355", screenWidth, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Shifts the background offsets by 2 whenever the visible tile window moves: a move toward
    * smaller tile indices adds 2, a move toward larger ones subtracts 2, and the stored window is
    * then updated.
    */
   private void updateCamera()
   {
      if (this.lastTileY - this.firstTileY > 0)
      {
         this.bgScrollY += 2;
         this.lastTileY = this.firstTileY;
      }
      else
      {
         if (this.lastTileY - this.firstTileY < 0)
         {
            this.bgScrollY -= 2;
            this.lastTileY = this.firstTileY;
         }
      }
      if (this.lastTileX - this.firstTileX > 0)
      {
         this.bgScrollX += 2;
         this.lastTileX = this.firstTileX;
      }
      else
      {
         if (this.lastTileX - this.firstTileX < 0)
         {
            this.bgScrollX -= 2;
            this.lastTileX = this.firstTileX;
         }
      }
      // Wraps the horizontal offset once it reaches a full screen width either way.
      if ((this.bgScrollX >= screenWidth) || (this.bgScrollX <= -screenWidth))
      {
         this.bgScrollX = 0;
      }
   }

   /**
    * Loads a map by id: picks the tile sheet, flags all enemies removed, drops the old layers,
    * reads the new ones, builds the collision grid, writes event and prop cells, places the player
    * and spawns enemies. Ids without a case below load no layers.
    */
   private void loadMap(int mapId)
      throws IOException
   {
      // Pose and attack state are reset, and hitDone set, so nothing from the previous map can
      // still hit.
      this.cameraLead = 0;
      this.attacking = false;
      this.hitDone = true;
      if (this.npcImage != null)
      {
         this.npcImage = null;
      }
      // Maps 1 to 3 use sheet 0 and maps 4 to 9 sheet 1; any other id loads no sheet.
      switch (mapId)
      {
      case 1:
      case 2:
      case 3:
         loadTileset(0);
         break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         loadTileset(1);
         break;
      }

      // Every node is flagged removed so the createEnemy calls below respawn them in place.
      removeAllSprite();
      // Cooldown starts full, so an attack is available at once.
      this.cooldownMax = 17;
      this.cooldown = this.cooldownMax;
      this.currMap = (byte) mapId;
      // All layers are dropped so a map that reads only some of them does not draw stale ones.
      if (this.mapLayer != null)
      {
         this.mapLayer = null;
      }
      if (this.backLayer != null)
      {
         this.backLayer = null;
      }
      if (this.frontLayer != null)
      {
         this.frontLayer = null;
      }
      if (this.collision != null)
      {
         this.collision = null;
      }
      // collision grid: 0 empty, 1 floor, 2 hanging bar, 3 wall
      switch (this.currMap)
      {
      case 1:
         // Map 1 has only a main layer, read from file 0.
         readMap(0, (byte) 2);
         this.collision = new byte[this.mapHeight][this.mapWidth];
         for (int y = 0; y < this.mapHeight; y++)
         {
            for (int x = 0; x < this.mapWidth; x++)
            {
               // Map 1 uses its own id set: 0x27 gives kind 1, ids 7, 8 and 0x0B give kind 2, the
               // other five listed ids give kind 3, and every other id is 0.
               if ((this.mapLayer[x + y * this.mapWidth] != 0x27) && (this.mapLayer[x + y * this.mapWidth] != 0x07) && (this.mapLayer[x + y * this.mapWidth] != 0x08) && (this.mapLayer[x + y * this.mapWidth] != 0x0B) && (this.mapLayer[x + y * this.mapWidth] != 0x22) && (this.mapLayer[x + y * this.mapWidth] != 0x1C) && (this.mapLayer[x + y * this.mapWidth] != 0x16) && (this.mapLayer[x + y * this.mapWidth] != 0x10) && (this.mapLayer[x + y * this.mapWidth] != 0x0A))
               {
                  this.collision[y][x] = 0;
               }
               else if (this.mapLayer[x + y * this.mapWidth] == 0x27)
               {
                  this.collision[y][x] = 1;
               }
               else if ((this.mapLayer[x + y * this.mapWidth] == 7) || (this.mapLayer[x + y * this.mapWidth] == 8) || (this.mapLayer[x + y * this.mapWidth] == 11))
               {
                  this.collision[y][x] = 2;
               }
               else
               {
                  this.collision[y][x] = 3;
               }

            }

         }
         // Event cell 40: when the player's feet stand on it, checkLanding passes 40 to onEvent,
         // which loads map 2. Being above 0 it also acts as solid ground.
         this.collision[7][38] = 40;
         // -1 marks where propImage is drawn. It is below every threshold physics tests (above 0,
         // equal to 2 or 3), so the cell behaves as empty space, and it never blocks movement,
         // which requires below 3.
         this.collision[12][32] = -1;
         // Start position in world pixels; topY 192 places the feet probe at 228, in tile row 14.
         this.leftX = 0;
         this.topY = 192;
         this.bgScrollY = 10;
         // Arguments are type, x, y, step distance, range and direction; paintMinimap draws range
         // >> 4 tiles of sight, 3 pixels per tile.
         createEnemy((byte) 1, 176, 160, 50, 80, (byte) 3);
         createEnemy((byte) 1, 464, 160, 50, 80, (byte) 4);
         createEnemy((byte) 2, 272, 160, 160, 80, (byte) 4);
         break;
      case 2:
         readMap(1, (byte) 2);
         this.collision = new byte[this.mapHeight][this.mapWidth];
         for (int y = 0; y < this.mapHeight; y++)
         {
            for (int x = 0; x < this.mapWidth; x++)
            {
               // Maps 2 and 3 share one id set: 0x27 and 0x2A give kind 1, 0x0A, 0x0B and 0x07
               // give kind 2, and 0x12, 0x18, 0x1E and 0x24 give kind 3.
               if ((this.mapLayer[x + y * this.mapWidth] == 0x27) || (this.mapLayer[x + y * this.mapWidth] == 0x2A))
               {
                  this.collision[y][x] = 1;
               }
               else if ((this.mapLayer[x + y * this.mapWidth] == 0x0A) || (this.mapLayer[x + y * this.mapWidth] == 0x0B) || (this.mapLayer[x + y * this.mapWidth] == 0x07))
               {
                  this.collision[y][x] = 2;
               }
               else if ((this.mapLayer[x + y * this.mapWidth] == 0x12) || (this.mapLayer[x + y * this.mapWidth] == 0x18) || (this.mapLayer[x + y * this.mapWidth] == 0x1E) || (this.mapLayer[x + y * this.mapWidth] == 0x24))
               {
                  this.collision[y][x] = 3;
               }
               else
               {
                  this.collision[y][x] = 0;
               }

            }

         }
         // Event cell 41 leads to map 3 and cell 8,37 holds the prop.
         this.collision[10][38] = 41;
         this.collision[8][37] = -1;
         this.leftX = 1;
         this.topY = 128;
         createEnemy((byte) 1, 176, 112, 50, 80, (byte) 3);
         createEnemy((byte) 1, 336, 112, 50, 80, (byte) 3);
         createEnemy((byte) 1, 544, 112, 50, 80, (byte) 3);
         createEnemy((byte) 2, 400, 112, 160, 80, (byte) 4);
         break;
      case 3:
         readMap(2, (byte) 2);
         this.collision = new byte[this.mapHeight][this.mapWidth];
         for (int y = 0; y < this.mapHeight; y++)
         {
            for (int x = 0; x < this.mapWidth; x++)
            {
               if ((this.mapLayer[x + y * this.mapWidth] == 0x27) || (this.mapLayer[x + y * this.mapWidth] == 0x2A))
               {
                  this.collision[y][x] = 1;
               }
               else if ((this.mapLayer[x + y * this.mapWidth] == 0x0A) || (this.mapLayer[x + y * this.mapWidth] == 0x0B) || (this.mapLayer[x + y * this.mapWidth] == 0x07))
               {
                  this.collision[y][x] = 2;
               }
               else if ((this.mapLayer[x + y * this.mapWidth] == 0x12) || (this.mapLayer[x + y * this.mapWidth] == 0x18) || (this.mapLayer[x + y * this.mapWidth] == 0x1E) || (this.mapLayer[x + y * this.mapWidth] == 0x24))
               {
                  this.collision[y][x] = 3;
               }
               else
               {
                  this.collision[y][x] = 0;
               }

            }

         }
         // Event cell 42 leads to map 4.
         this.collision[14][38] = 42;
         this.leftX = 1;
         this.topY = 80;
         this.collision[12][37] = -1;
         createEnemy((byte) 1, 128, 160, 50, 80, (byte) 3);
         createEnemy((byte) 1, 352, 160, 50, 80, (byte) 3);
         createEnemy((byte) 1, 512, 160, 50, 80, (byte) 3);
         createEnemy((byte) 2, 288, 160, 160, 80, (byte) 4);
         createEnemy((byte) 2, 448, 160, 128, 80, (byte) 3);
         break;
      case 4:
         // Reads two layers, file 3 as the back layer and file 4 as the main layer. mapWidth and
         // mapHeight keep the values of the last read, so both files must have the same
         // dimensions.
         readMap(3, (byte) 1);
         readMap(4, (byte) 2);
         this.collision = new byte[this.mapHeight][this.mapWidth];
         for (int y = 0; y < this.mapHeight; y++)
         {
            for (int x = 0; x < this.mapWidth; x++)
            {
               // Maps 4 and 9 share one id set: 0x15 and 0x16 give kind 1, 0x13 gives kind 2, and
               // no id gives kind 3.
               if ((this.mapLayer[x + y * this.mapWidth] == 0x15) || (this.mapLayer[x + y * this.mapWidth] == 0x16))
               {
                  this.collision[y][x] = 1;
               }
               else {
                  if (this.mapLayer[x + y * this.mapWidth] == 0x13)
                  {
                     this.collision[y][x] = 2;
                  }
                  else
                  {
                     this.collision[y][x] = 0;
                  }
               }
            }
         }
         this.bgScrollY = 20;
         this.bgScrollX = 86;
         this.leftX = 1;
         this.topY = 176;
         // Event cell 48 leads to map 9.
         this.collision[13][38] = 48;
         this.collision[11][35] = -1;
         createEnemy((byte) 1, 144, 160, 50, 80, (byte) 3);
         createEnemy((byte) 1, 288, 160, 50, 80, (byte) 3);
         createEnemy((byte) 1, 448, 160, 50, 80, (byte) 3);
         createEnemy((byte) 2, 208, 160, 160, 80, (byte) 4);
         createEnemy((byte) 2, 368, 160, 128, 80, (byte) 3);
         break;
      case 9:
    	  // File 2 serves as the back layer here and as the main layer of map 3; as on map 4, both
    	  // files must share dimensions.
    	  readMap(2, (byte) 1);
    	  readMap(3, (byte) 2);
          this.collision = new byte[this.mapHeight][this.mapWidth];
          for (int y = 0; y < this.mapHeight; y++)
          {
             for (int x = 0; x < this.mapWidth; x++)
             {
                if ((this.mapLayer[x + y * this.mapWidth] == 0x15) || (this.mapLayer[x + y * this.mapWidth] == 0x16))
                {
                   this.collision[y][x] = 1;
                }
                else {
                   if (this.mapLayer[x + y * this.mapWidth] == 0x13)
                   {
                      this.collision[y][x] = 2;
                   }
                   else
                   {
                      this.collision[y][x] = 0;
                   }
                }
             }
          }
          this.bgScrollY = 20;
          this.bgScrollX = 86;
          this.leftX = 1;
          this.topY = 176;

          // The list head becomes the scripted type 7 figure, reusing the node when one exists.
          // onEvent(48) clears its removed flag afterwards.
          if(this.head==null)
          {
              Enemy boss = new Enemy(this);
              boss.spawn((byte) 7, 80, 170, 128, 80, (byte) 3);
              this.head = boss;
          }
          else
          {
              this.head.spawn((byte) 7, 80, 170, 128, 80, (byte) 3);
          }
          // The timeline starts at 21, and the state is set directly, without setState, so images
          // and text layout stay as they are.
          this.counter = 21;
          Shared.state = 3;
         break;
      }
      // Clears the loading overlay and requests a frame of the new map.
      this.isLoading = false;
      repaint();
   }

   /**
    * Reads one layer from /res/dmap<mapId>.bin into the layer chosen by id (1 back, 2 main, 3
    * front). Any exception, a missing file included, is printed and leaves that layer null or
    * partly filled.
    */
   private void readMap(int mapId, byte id)
   {
      try
      {
         DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/dmap" + mapId + ".bin"));

         // Header: two shorts, height first, then width.
         this.mapHeight = (byte) input.readShort();
         this.mapWidth = (byte) input.readShort();
         switch (id)
         {
         case 1:
            this.backLayer = new int[this.mapWidth * this.mapHeight];
            // The index y + x*mapHeight runs 0, 1, 2, ... in read order, so the array holds the
            // ints exactly as stored; every reader indexes it as x + y*mapWidth.
            for (int x = 0; x < this.mapWidth; x++)
               for (int y = 0; y < this.mapHeight; y++)
               {
                  this.backLayer[(y + x * this.mapHeight)] = input.readInt();
               }
            break;
         case 2:
            this.mapLayer = new int[this.mapWidth * this.mapHeight];
            for (int x = 0; x < this.mapWidth; x++)
               for (int y = 0; y < this.mapHeight; y++)
               {
                  this.mapLayer[(y + x * this.mapHeight)] = input.readInt();
               }
            break;
         case 3:
            this.frontLayer = new int[this.mapWidth * this.mapHeight];
            for (int x = 0; x < this.mapWidth; x++)
               for (int y = 0; y < this.mapHeight; y++)
               {
                  this.frontLayer[(y + x * this.mapHeight)] = input.readInt();
               }
            break;
         }
         input.close();
      }
      catch (Exception e)
      {
         System.out.println("readMap's Exception:" + e.getMessage());
      }
   }

   /**
    * Flags every node removed without unlinking it; drawing, updates and hit tests skip flagged
    * nodes.
    */
   private void removeAllSprite()
   {
      Enemy temp = this.head;
      while (temp != null)
      {
         if (!temp.removed)
         {
            temp.removed = true;
         }
         temp = temp.next;
      }
   }

   /**
    * Runs one tick of player movement: cooldown, the airborne branch (bar grab, ceiling, wall
    * cling, landing or gravity and drift), then exactly one of attack, walking or idle frames.
    */
   private void updatePlayerPhysics()
   {
      // Recharges by 1 per tick, so with cooldownMax 17 a new attack is possible 17 ticks after
      // the last one.
      if (this.cooldown < this.cooldownMax)
         this.cooldown++;
      if (this.inAir)
      {
         this.onGround = false;
         // Grabs a bar when both head probes, 3 pixels above topY, find kind 2 and the player is
         // not falling.
         if ((getTile(this.leftX + 6 >> 4, this.topY - 3 >> 4, 3) == 2) && (getTile(this.leftX + 12 >> 4, this.topY - 3 >> 4, 3) == 2) && (this.velocityY >= 0))
         {
            this.hanging = true;
            this.inAir = false;
            this.onGround = true;
            // Snaps topY to 11 pixels below the bar cell's top: topY 100 gives (97 >> 4) << 4 =
            // 96, so topY becomes 107.
            this.topY = ((this.topY - 3 >> 4 << 4) + 11);
            return;
         }
         // Hitting anything overhead while rising stops the upward speed.
         if (((getTile(this.leftX + 6 >> 4, this.topY - 1 >> 4, 3) > 0) || (getTile(this.leftX + 12 >> 4, this.topY - 1 >> 4, 3) > 0)) && (this.velocityY > 0))
         {
            this.velocityY = 0;
         }
         // Clings when drifting left and both side probes, 2 pixels left at heights 6 and 20, find
         // kind 3.
         if ((this.jumpLeft) && (getTile(this.leftX - 2 >> 4, this.topY + 20 >> 4, 3) == 3) && (getTile(this.leftX - 2 >> 4, this.topY + 6 >> 4, 3) == 3))
         {
            this.clinging = true;
            this.inAir = false;
            this.onGround = true;
            this.clingCounter = 0;
            this.jumpCount = 0;
            this.jumpLeft = false;
            this.jumpRight = false;
            // Snaps to the wall's right edge: leftX 50 gives (48 >> 4) << 4 = 48, so leftX becomes
            // 64.
            this.leftX = ((this.leftX - 2 >> 4 << 4) + 16);
         }
         if ((this.jumpRight) && (getTile(this.leftX + 23 >> 4, this.topY + 20 >> 4, 3) == 3) && (getTile(this.leftX + 23 >> 4, this.topY + 6 >> 4, 3) == 3))
         {
            this.clinging = true;
            this.inAir = false;
            this.onGround = true;
            this.clingCounter = 0;
            this.jumpCount = 0;
            this.jumpLeft = false;
            this.jumpRight = false;
            // Snaps beside the right wall: leftX 90 gives (69 >> 4) << 4 = 64, so leftX becomes
            // 88.
            this.leftX = ((this.leftX - 21 >> 4 << 4) + 24);
         }
         if (!this.clinging)
         {
            // In effect the player lands only when velocityY is 0 or below and either foot probe,
            // projected by this tick's fall, finds a cell above 0.
            if ((this.velocityY <= 0) && ((this.velocityY > 0)
                  || (getTile(this.leftX + 5 >> 4, this.topY + 36 - (this.velocityY - 1) >> 4, 3) > 0)
                  || (this.velocityY > 0)
                  || (getTile(this.leftX + 14 >> 4, this.topY + 36 - (this.velocityY - 1) >> 4, 3) > 0)))
            {
               this.inAir = false;
               this.jumpLeft = false;
               this.jumpRight = false;
               this.onGround = true;
               this.jumpCount = 0;
               // Snaps so the feet rest one pixel into the landing cell: topY 100 with velocityY
               // -3 gives 140 >> 4 = 8, so topY becomes 128 - 35 = 93 and topY + 36 is 129.
               this.topY = ((this.topY + 36 - (this.velocityY - 1) >> 4 << 4) - 35);
            }
            else
            {
               // Speed drops by 1 before it is applied, so a jump from 10 rises 9 + 8 + ... + 1 =
               // 45 pixels before descending.
               this.velocityY--;
               if (this.velocityY < -10)
               {
                  this.velocityY = -10;
               }
               this.topY -= this.velocityY;
               if ((this.jumpLeft) && (!this.clinging))
               {
                  // Drifts only while both probes on the leading side read 0, so drift stops at
                  // any nonempty cell.
                  if ((getTile(this.leftX + 3 >> 4, this.topY + 5 >> 4, 3) == 0) && (getTile(this.leftX + 3 >> 4, this.topY + 30 >> 4, 3) == 0))
                  {
                     this.leftX -= this.moveSpeed;
                     if (this.leftX <= 0)
                     {
                        this.leftX = 0;
                     }
                  }
               }
               else if ((this.jumpRight) && (!this.clinging) && (getTile(this.leftX + 20 >> 4, this.topY + 5 >> 4, 3) == 0) && (getTile(this.leftX + 20 >> 4, this.topY + 30 >> 4, 3) == 0))
               {
                  this.leftX += this.moveSpeed;
                  // Keeps the player at least 32 pixels from the map's right end, as walking and
                  // attacks do.
                  if (this.leftX >= (this.mapWidth << 4) - 32)
                  {
                     this.leftX = ((this.mapWidth << 4) - 32);
                  }
               }
            }
         }
      }
      // Attack timeline: the counter advances 3 per tick (+2, then +1 after the pause), taking the
      // values 0, 3, 6, 9, 12, 15 and 18. The attack ends on the seventh tick, and with no walls
      // in the way the lunge steps total 16 + 10 + 10 + 5 = 41 pixels.
      if (this.attacking)
      {
         // While the count is at most 9, the first live enemy in list order that overlaps the
         // player, is not already in state 4 and has a type below 5 is hit. It gets state 4 and
         // frame 2, and hitDone stops further hits.
         if ((this.counter <= 9) && (!this.hitDone))
         {
            Enemy temp = this.head;
            while (temp != null)
            {
               if ((!temp.removed) && (temp.state != 4) && (overlapsEnemy(temp.x, temp.y)) && (temp.type < 5))
               {
                  temp.state = 4;
                  this.hitDone = true;
                  temp.frame = 2;
                  break;
               }
               temp = temp.next;
            }
         }
         // Lunge steps fire only at the listed counts, and only when both probes ahead (3 pixels
         // in from the left edge, or 33 pixels to the right) read below 3.
         switch (this.counter)
         {
         case 0:
         case 2:
         case 3:
         case 5:
         case 7:
         case 9:
            if ((this.facing == 3) && (getTile(this.leftX + 3 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 3 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX -= 10;
            }
            else if ((this.facing == 4) && (getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 33 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX += 10;
            }
            break;
         case 10:
         case 15:
            if ((this.facing == 3) && (getTile(this.leftX + 3 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 3 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX -= 5;
            }
            else if ((this.facing == 4) && (getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 33 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX += 5;
            }
            break;
         case 20:
            if ((this.facing == 3) && (getTile(this.leftX + 3 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 3 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX -= 6;
            }
            else if ((this.facing == 4) && (getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 33 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX += 6;
            }
            this.playerFrame = 4;
            break;
         }
         if (this.counter >= 20)
         {
            this.attacking = false;
            this.counter = 0;
         }
         if ((this.counter <= 10) && (!this.hitDone))
         {
            Enemy temp = this.head;

            while (temp != null)
            {
               if ((!temp.removed) && (temp.state != 4) && (overlapsEnemy(temp.x, temp.y)) && (temp.type < 5))
               {
                  temp.state = 4;
                  this.hitDone = true;
                  temp.frame = 2;
                  break;
               }
               temp = temp.next;
            }
         }
         // Second step table, read after the first; with the count advancing by 3, only counts 0
         // and 15 match here.
         switch (this.counter)
         {
         case 0:
            if ((this.facing == 3) && (getTile(this.leftX + 3 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 3 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX -= 6;
            }
            else if ((this.facing == 4) && (getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 33 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX += 6;
            }
            break;
         case 5:
            if ((this.facing == 3) && (getTile(this.leftX + 3 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 3 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX -= 13;
            }
            else if ((this.facing == 4) && (getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 33 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX += 13;
            }
            break;
         case 10:
            if ((this.facing == 3) && (getTile(this.leftX + 3 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 3 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX -= 13;
            }
            else if ((this.facing == 4) && (getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 33 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX += 13;
            }
            break;
         case 15:
            if ((this.facing == 3) && (getTile(this.leftX + 3 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 3 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX -= 0;
            }
            else if ((this.facing == 4) && (getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 33 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX += 0;
            }
            break;
         case 20:
            if ((this.facing == 3) && (getTile(this.leftX + 3 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 3 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX -= 0;
            }
            else if ((this.facing == 4) && (getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 33 >> 4, this.topY + 32 >> 4, 3) < 3))
            {
               this.leftX += 0;
            }
            this.playerFrame = 4;
            break;
         }
         this.counter += 2;
         if (this.counter >= 20)
         {
            this.attacking = false;
            this.counter = 0;
         }
         // This pause falls inside run's timed pass, so the 40 ms pacing absorbs it unless the
         // pass runs long.
         sleep(10);
         this.counter++;
         // Clamps the lunge to the map's horizontal range.
         if (this.leftX <= 0) this.leftX = 0;
         if (this.leftX >= (this.mapWidth << 4) - 32)
         {
            this.leftX = ((this.mapWidth << 4) - 32); return;
         }
      }
      else if (this.leftPressed && this.onGround && !this.clinging)
      {
         if (this.currMap != 6 || this.scrollLimit <= 1000)
         {
            this.facing = 3;
            movePlayer();
            advanceWalkCycle();
            return;
         }
      }
      else if (this.rightPressed && this.onGround && !this.clinging)
      {
         if (this.currMap != 6 || this.scrollLimit <= 1000)
         {
            this.facing = 4;
            movePlayer();
            advanceWalkCycle();
            return;
         }
      }
      else
      {
         // Idle poses: crouching shows frame 5, and clinging shows frame 9 for every clingCounter
         // value from 0 to 9.
         if (this.crouching)
         {
            this.playerFrame = 5;
            return;
         }
         if (this.clinging)
         {
            this.clingCounter++;
            if (this.clingCounter > 9)
            {
               this.clingCounter = 9;
            }
            if (this.clingCounter < 3)
            {
               this.playerFrame = 9;
               return;
            }
            if (this.clingCounter < 6)
            {
               this.playerFrame = 9;
               return;
            }
            if (this.clingCounter <= 9)
            {
               this.playerFrame = 9;
               return;
            }
         }
         else
         {
            switch (this.facing)
            {
            case 1:
            case 2:
            case 3:
            case 4:
               // Hanging still shows frame 10; otherwise the idle cycle alternates frames 3 and 4
               // as during dialogs.
               if (this.hanging)
               {
                  this.playerFrame = 10;
                  return;
               }
               if (this.animCounter < 20)
                  this.animCounter++;
               else
                  this.animCounter = 0;
               if (this.animCounter % 20 > 10)
               {
                  this.playerFrame = 4;
                  return;
               }
               this.playerFrame = 3;
               break;
            }
         }
      }
   }

   /**
    * Checks whether the player overlaps an enemy at (x, y). The horizontal test asks whether the
    * player's left edge or left + 33 lies strictly inside (x, x + 33); the vertical test asks
    * whether topY lies strictly inside (y, y + 33) or topY + 49 strictly inside (y, y + 41). With
    * leftX 100 and x 120, 133 lies inside (120, 153), so that half passes.
    */
   private boolean overlapsEnemy(int x, int y)
   {
      if ( ((this.leftX > x) && (this.leftX < x + 33)) ||
    		(this.leftX + 33 > x) && (this.leftX + 33 < x + 33))
      {
         if (((this.topY > y) && (this.topY < y + 33)) ||
        		  (this.topY + 49 > y) && (this.topY + 49 < y + 41))
            return true;

      }
      return false;
   }

   /**
    * Places the camera, derives the visible tile window, then draws back and main layers, props,
    * player, enemies and the front layer in that order, all under one translation by the sub-tile
    * offset.
    */
   private void drawMap(Graphics g)
   {
      // A grounded turn negates the lead, so the view glides across: turning left from +50 steps
      // by 5 from -50 up to 30, which takes 16 frames.
      if (!this.inAir && this.lastFacing != this.facing)
      {
         this.cameraLead = (byte) -this.cameraLead;
         this.lastFacing = this.facing;
      }
      // While airborne the lead keeps its value, because the inner !inAir tests fail, and its side
      // follows lastFacing.
      if (this.inAir)
      {
         if (this.lastFacing == 4)
         {
            if (!this.inAir && this.cameraLead < 50)
            {
               this.cameraLead += 5;
            }
            this.cameraX = this.leftX - (screenWidth >> 1) + this.cameraLead;
         }
         else
         {
            if (!this.inAir && this.cameraLead < 30)
            {
               this.cameraLead += 5;
            }
            this.cameraX = this.leftX - (screenWidth >> 1) - this.cameraLead;
         }
      }
      else if (this.loadedMap == 9)
      {
         // Map 9 centers on the player with no lead.
         this.cameraX = this.leftX - (screenWidth >> 1);
      }
      else if (this.facing == 4)
      {
         if (!this.inAir && this.cameraLead < 50)
         {
            this.cameraLead += 5;
         }
         this.cameraX = this.leftX - (screenWidth >> 1) + this.cameraLead;
      }
      else
      {
         if (!this.inAir && this.cameraLead < 30)
         {
            this.cameraLead += 5;
         }
         this.cameraX = this.leftX - (screenWidth >> 1) - this.cameraLead;
      }
      // Map 6 pan: above 1143 the pan climbs 10 per frame, between 1000 and 1143 it descends until
      // panY reaches 932 and the limit drops to 1000. Below that, the camera follows the player
      // until the player passes the limit, then holds at the limit.
      if (this.currMap == 6)
      {
         if (this.scrollLimit > 1143)
         {
            this.panY -= 10;
            this.panX++;
         }
         else if (this.scrollLimit > 1000)
         {
            this.panY += 10;
            this.panX--;
            if (this.panY >= 932)
            {
               this.scrollLimit = 1000;
            }
         }
         if (this.scrollLimit > 1000)
         {
            this.scrollLimit--;
            this.cameraY = this.panY - (screenHeight >> 1);
            this.cameraX = this.panX;
         }
         else if (this.scrollLimit > 858)
         {
            this.cameraY = this.topY - (screenHeight >> 1);
         }
         else if (this.topY < this.scrollLimit)
         {
            this.cameraY = this.topY - (screenHeight >> 1);
         }
         else
         {
            this.cameraY = this.scrollLimit - (screenHeight >> 1);
         }
      }
      else
      {
         this.cameraY = this.topY - (screenHeight >> 1);
      }
      // Lower clamps run first and upper clamps last, so on a map narrower or shorter than the
      // screen the camera ends up negative.
      this.cameraX = this.cameraX < 0 ? 0 : this.cameraX;
      this.cameraY = this.cameraY < 0 ? 0 : this.cameraY;
      if (this.cameraX > (this.mapWidth << 4) - screenWidth)
      {
         this.cameraX = (this.mapWidth << 4) - screenWidth;
      }
      if (this.cameraY > (this.mapHeight << 4) - screenHeight)
      {
         this.cameraY = (this.mapHeight << 4) - screenHeight;
      }
      // With a 176 by 208 screen and the camera at (40, 0), the window is columns 2 to 14 and rows
      // 0 to 15, clamped to the map, with a pixel offset of 8.
      this.firstTileX = this.cameraX >> 4;
      this.firstTileY = this.cameraY >> 4;
      this.endTileX = this.firstTileX + (screenWidth >> 4) + 1;
      this.endTileY = this.firstTileY + (screenHeight >> 4) + 2;
      this.firstTileX = this.firstTileX < 0 ? 0 : this.firstTileX;
      this.firstTileY = this.firstTileY < 0 ? 0 : this.firstTileY;
      this.endTileX = this.endTileX > this.mapWidth ? this.mapWidth : this.endTileX;
      this.endTileY = this.endTileY > this.mapHeight ? this.mapHeight : this.endTileY;
      this.pixelOffsetX = this.cameraX - (this.firstTileX << 4);
      this.pixelOffsetY = this.cameraY - (this.firstTileY << 4);
      // The Graphics is shifted by the sub-tile offset so tile cells can be drawn at column << 4
      // and row << 4; sprites add the offset back, and the last line of the method undoes the
      // shift.
      g.translate(-this.pixelOffsetX, -this.pixelOffsetY);
      int column = 0;
      for (int x = this.firstTileX; x < this.endTileX; x++)
      {
         int row = 0;
         for (int y = this.firstTileY; y < this.endTileY; y++)
         {
            // Back layer first, then the main layer over it in the same cell. Tile 0 is skipped
            // and other ids are 1-based cells in tileImage.
            if (this.backLayer != null)
            {
               this.tileIndex = this.backLayer[x + y * this.mapWidth];
               if (this.tileIndex != 0)
               {
                  drawImageFrame(g, this.tileImage, this.tileColumns, this.tileRows, this.tileIndex - 1, column << 4, row << 4);
               }
            }
            this.tileIndex = this.mapLayer[x + y * this.mapWidth];
            if (this.tileIndex != 0)
            {
               drawImageFrame(g, this.tileImage, this.tileColumns, this.tileRows, this.tileIndex - 1, column << 4, row << 4);
            }
            row++;
         }
         column++;
      }
      column = 0;
      // Props are drawn in a second pass so they cover all tiles, 6 pixels below their cell's top.
      for (int x = this.firstTileX; x < this.endTileX; x++)
      {
         int row = 0;
         for (int y = this.firstTileY; y < this.endTileY; y++)
         {
            if (this.collision[y][x] == -1)
            {
               g.setClip(column << 4, row << 4, 22, 30);
               g.drawImage(this.propImage, column << 4, (row << 4) + 6, Graphics.TOP | Graphics.LEFT);
            }
            row++;
         }
         column++;
      }
      // Player and enemies go over tiles and props, and the front layer covers them.
      drawPlayer(g);
      drawEnemies(g);
      if (this.frontLayer != null)
      {
         column = 0;
         for (int x = this.firstTileX; x < this.endTileX; x++)
         {
            int row = 0;
            for (int y = this.firstTileY; y < this.endTileY; y++)
            {
               this.tileIndex = this.frontLayer[x + y * this.mapWidth];
               if (this.tileIndex != 0)
               {
                  drawImageFrame(g, this.tileImage, this.tileColumns, this.tileRows, this.tileIndex - 1, column << 4, row << 4);
               }
               row++;
            }
            column++;
         }
      }
      g.translate(this.pixelOffsetX, this.pixelOffsetY);
   }

   /**
    * Clears to the current color and shows the text picked by menuIndex, which gameMenu left at 1
    * or 2. The text box stops one font line above the bottom, where the back label goes.
    */
   private void drawHelp(Graphics g)
   {
      fillRectClip(g, 0, 0, screenWidth, screenHeight);
      switch (this.menuIndex)
      {
      case 1:
         drawText(g, "\u6e38\u620f\u7b80\u4ecb\uff1a&   \u516c\u5143\u4e03\u4e16\u7eaa\u5fcd\u8005\u5206\u51fa\u5f88\u591a\u6d3e\u7cfb\uff0c\u5176\u4e2d\u53c8\u4ee5\u4f0a\u8d3a\u5bb6\u65cf\u52bf\u529b\u5c24\u4e3a\u5f3a\u5927\u3002\u4f46\u662f\u5bb6\u65cf\u7684\u65cf\u89c4\u662f\u975e\u5e38\u4e13\u5236\u7684\uff0c\u56e0\u6b64\u6210\u4e3a\u4f0a\u8d3a\u5fcd\u8005\u5c31\u7b49\u4e8e\u5931\u53bb\u4e86\u4eba\u8eab\u81ea\u7531\uff01\u4f5c\u4e3a\u4f0a\u8d3a\u5bb6\u65cf\u6700\u6770\u51fa\u7684\u5fcd\u8005\uff0c\u63a5\u53d7\u4e86\u6697\u6740\u5176\u4ed6\u5bb6\u65cf\u9996\u9886\u7684\u4efb\u52a1\u3002\u867d\u7136\u5371\u9669\uff0c\u4f46\u662f\u80fd\u62ef\u6551\u81ea\u5df1\u7684\u53ea\u6709\u4ed6\u81ea\u5df1\u548c\u4ed6\u624b\u4e2d\u7684\u90a3\u628a\u5200\u2026\u2026&&\u6309\u952e\u5e2e\u52a9\uff1a&1\u952e \u5de6\u8df3 \u8fde\u6309\u53ef\u4ee52\u6bb5\u8df3&2\u952e \u4e0a\u8df3 \u8fde\u6309\u53ef\u4ee52\u6bb5\u8df3&3\u952e \u53f3\u8df3 \u8fde\u6309\u53ef\u4ee52\u6bb5\u8df3&4\u952e \u5411\u5de6\u79fb\u52a8&5\u952e \u7ede\u6740 \u8fd1\u8ddd\u79bb\u653b\u51fb \u6062\u590d\u901f\u5ea6\u5feb&6\u952e \u5411\u53f3\u79fb\u52a8&8\u952e \u4e0b\u8e72&\u5730\u56fe\u8bf4\u660e\uff1a&\u7eff\u70b9\u662f\u73a9\u5bb6,\u7ea2\u70b9\u662f\u654c\u4eba\uff0c\u7c89\u8272\u7684\u4e09\u89d2\u4ee3\u8868\u654c\u4eba\u89c6\u7ebf\u3002\u5f53\u7eff\u70b9\u8fdb\u5165\u7c89\u8272\u4e09\u89d2\u65f6\u65e2\u88ab\u654c\u4eba\u53d1\u73b0\u3002\u654c\u4eba\u5c06\u4f1a\u8fdb\u884c\u653b\u51fb\u3002\u6216\u53bb\u62a5\u8b66\u3002\u654c\u4eba\u62a5\u8b66\u6210\u529f\u6e38\u620f\u5931\u8d25\u3002", 0, 0, screenWidth, screenHeight - this.font.getHeight(), 0xffffff);
         break;
      case 2:
         drawText(g, "\u516c\u53f8\u540d\u79f0\uff1a&\u793a\u4f8b\u8f6f\u4ef6\u5de5\u4f5c\u5ba4&\u5ba2\u670d\u8d1f\u8d23\u4eba\uff1a&\u5f20  \u4e09&\u5ba2\u670d\u7535\u8bdd\uff1a&000-00000000&\u5ba2\u670d\u4fe1\u7bb1\uff1a&support@studio.example&\u516c\u53f8\u7f51\u5740\uff1a&www.studio.example", 0, 0, screenWidth, screenHeight - this.font.getHeight(), 0xffffff);
         break;
      }
      g.setColor(0xffffff);
      g.drawString(commonText[1], 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
   }

   // '&' starts a new line; the text is split into lines on the first call
   private void drawText(Graphics g, String text, int x, int y, int width, int height, int color)
   {
      // Layout is cached in lines and lineCount; the same call either draws from the cache or,
      // when lineCount is 0, builds it and draws nothing that frame.
      g.setClip(x, y, width, height);
      if (this.lineCount != 0)
      {
         // scrollLine is clamped into 0..lineCount-visibleLines before drawing, so the scroll keys
         // can overshoot harmlessly.
         if (this.scrollLine > this.lineCount - this.visibleLines)
         {
            this.scrollLine = this.lineCount - this.visibleLines;
         }
         if (this.scrollLine < 0)
         {
            this.scrollLine = 0;
         }
         for (int line = this.scrollLine; line < this.scrollLine + this.visibleLines && line < this.lineCount; line++)
         {
            g.setFont(this.font);
            g.setColor(color);
            g.drawString(this.lines[line], x, y + (line - this.scrollLine) * this.font.getHeight(), 0);
            if (this.scrollable)
            {
               // Only runs when scrollable, which means lineCount is above visibleLines, so the
               // divisor is at least 1. The 8-pixel thumb sits at step × scrollLine and is pinned
               // to the bottom at the last position.
               int step = height / (this.lineCount - this.visibleLines);
               g.setColor(-1);
               g.fillRect(x + width - 2, y, 2, height);
               g.setColor(0x00FF00);
               if (this.scrollLine != this.lineCount - this.visibleLines)
               {
                  g.fillRect(x + width - 2, y + step * this.scrollLine, 2, 8);
               }
               else
               {
                  g.fillRect(x + width - 2, y + height - 8, 2, 8);
               }
            }
         }
      }
      else
      {
         // First pass counts lines, second pass fills them; both use the same wrapping rules so
         // the counts match.
         this.scrollable = false;
         this.scrollLine = 0;
         this.visibleLines = height / fontHeight;
         this.lineCount = 1;
         int stringWidth = 0;
         for (int i = 0; i < text.length(); i++)
         {
            if (text.charAt(i) != '&')
            {
               // Widths are estimated, not measured: characters from '!' to 'z' count as the width
               // of 'a', everything else as wideCharWidth. A line wraps when the next character
               // would pass width - 2: with width 100 and 'a' 6 pixels wide, 16 narrow characters
               // fit and the 17th starts a new line.
               if ((text.charAt(i) > ' ') && (text.charAt(i) < '{'))
               {
                  if (stringWidth <= width - 2 - this.font.charWidth('a'))
                  {
                     stringWidth += this.font.charWidth('a');
                  }
                  else
                  {
                     this.lineCount++;
                     stringWidth = this.font.charWidth('a');
                  }
               }
               else if (stringWidth <= width - 2 - wideCharWidth)
               {
                  stringWidth += wideCharWidth;
               }
               else
               {
                  stringWidth = wideCharWidth;
                  this.lineCount++;
               }
            }
            else
            {
               stringWidth = 0;
               this.lineCount++;
            }
         }
         if (this.lineCount > this.visibleLines)
         {
            this.scrollable = true;
         }
         stringWidth = 0;
         int line = 0;
         this.lines = new String[this.lineCount];
         for (int i = 0; i < text.length(); i++)
         {
            if (text.charAt(i) != '&')
            {
               if ((text.charAt(i) > ' ') && (text.charAt(i) < '{'))
               {
                  if (stringWidth <= width - 2 - this.font.charWidth('a'))
                  {
                     stringWidth += this.font.charWidth('a');
                  }
                  else
                  {
                     stringWidth = this.font.charWidth('a');
                     line++;
                  }
               }
               else if (stringWidth <= width - 2 - wideCharWidth)
               {
                  stringWidth += wideCharWidth;
               }
               else
               {
                  stringWidth = wideCharWidth;
                  line++;
               }
               // Each line string is created when its first character or '&' reaches it, so an '&'
               // at the end leaves an empty last line rather than a null one.
               if (this.lines[line] == null)
               {
                  this.lines[line] = "";
               }
               this.lines[line] = this.lines[line] + text.charAt(i);
            }
            else
            {
               stringWidth = 0;
               line++;
               if (this.lines[line] == null)
               {
                  this.lines[line] = "";
               }
            }
         }
      }
      // Restores the full-screen clip that this method narrowed.
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws the ending text rising from just above the bottom label, one pixel per tick of counter,
    * with the label strip kept black on top.
    */
   private void drawEnding(Graphics g)
   {
      // Offset starts one font line above the bottom and shrinks as counter grows, which moves the
      // text up.
      int offset = screenHeight - fontHeight - this.counter;
      g.setColor(0);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
      String text = "\u9b3c\u5f11\u7ecf\u8fc7\u4e86\u6b8a\u6b7b\u640f\u6597\u7ec8\u4e8e\u6740\u6389\u4e86\u5fb7\u5ddd\u5bb6\u7684\u9996\u9886\uff0c\u53ef\u662f\u90a3\u53e5\uff1a\u201c\u5fcd\u8005\u90fd\u4e0d\u4f1a\u6709\u597d\u4e0b\u573a\u201d\u7684\u8bdd\u4e00\u76f4\u6d6e\u73b0\u5728\u4ed6\u7684\u8111\u6d77\u91cc\u3002\u9009\u62e9\u5fcd\u8005\u8fd9\u6761\u8def\u662f\u6b63\u786e\u8fd8\u662f\u9519\u8bef\u7684\u5462\uff1f&\u4ed6\u4e0d\u60f3\u53bb\u60f3\uff0c\u4e5f\u6765\u4e0d\u6025\u60f3,\u56e0\u4e3a\u4e0b\u4e00\u4e2a\u4efb\u52a1\u8fd8\u5728\u7b49\u7740\u4ed6\u3002";
      g.translate(0, offset);
      // A 500-pixel box gives visibleLines = 500 / fontHeight, so all of the text usually fits
      // without scrolling.
      drawText(g, text, 5, 5, screenWidth - 10, 500, -1);
      g.translate(0, -offset);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      // Blanks the bottom line so the label stays readable over the moving text.
      g.fillRect(0, screenHeight - this.font.getHeight(), screenWidth, this.font.getHeight());
      g.setColor(0xff0000);
      g.drawString("\u786e\u8ba4\u952e\u8fd4\u56de", screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
   }

   /**
    * Draws an outlined message (four white copies offset one pixel, red on top) and a black
    * 30-pixel bottom strip with a label.
    */
   private void drawFail(Graphics g)
   {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xffffff);
      g.drawString("\u4efb\u52a1\u5931\u8d25", (screenWidth >> 1) - 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u4efb\u52a1\u5931\u8d25", (screenWidth >> 1) + 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u4efb\u52a1\u5931\u8d25", screenWidth >> 1, (screenHeight >> 1) - 1, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u4efb\u52a1\u5931\u8d25", screenWidth >> 1, (screenHeight >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0xff0000);
      g.drawString("\u4efb\u52a1\u5931\u8d25", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0);
      g.fillRect(0, screenHeight - 30, screenWidth, 30);
      g.setColor(0xffffff);
      g.drawString("\u786e\u8ba4\u952e\u8fd4\u56de", screenWidth >> 1, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
   }

   /**
    * Steps the player by moveSpeed toward the facing side if both side probes read below 3;
    * otherwise, facing right, a blocking cell of 31 or 59 triggers onEvent(59).
    */
   private void movePlayer()
   {
      switch (this.facing)
      {
      case 3:
         // Left probes are at the left edge at heights 8 and 32; walls and event codes, all 3 or
         // above, block.
         if ((getTile(this.leftX >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX >> 4, this.topY + 32 >> 4, 3) < 3))
         {
            this.leftX -= this.moveSpeed;
            if (this.leftX <= 0)
            {
               this.leftX = 0;
               return;
            }
         }
         break;
      case 4:
         // Right probes are 33 pixels in at heights 8 and 30.
         if ((getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) < 3) && (getTile(this.leftX + 33 >> 4, this.topY + 30 >> 4, 3) < 3))
         {
            this.leftX += this.moveSpeed;
            if (this.leftX >= (this.mapWidth << 4) - 32)
            {
               this.leftX = (this.mapWidth << 4) - 32;
               return;
            }
            break;
         }
         if ((getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) == 31) || (getTile(this.leftX + 33 >> 4, this.topY + 30 >> 4, 3) == 31))
         {
            // onEvent(59) sets state 3 directly and records pendingEvent 61, which drawDialog
            // later checks to spawn a type 5 enemy.
            onEvent(59);
         }
         if ((getTile(this.leftX + 33 >> 4, this.topY + 8 >> 4, 3) != 59) && (getTile(this.leftX + 33 >> 4, this.topY + 30 >> 4, 3) != 59))
         {
            break;
         }
         onEvent(59);
         break;
      }
   }

   /**
    * Runs before physics each tick: lets go of a bar that is no longer above, starts a fall when
    * both foot probes are empty, and otherwise passes the cell under the feet to onEvent.
    */
   private void checkLanding()
   {
      // Releases when either head probe, 5 pixels above topY, no longer finds kind 2.
      if (this.hanging && ((getTile(this.leftX + 6 >> 4, this.topY - 5 >> 4, 3) != 2) || (getTile(this.leftX + 12 >> 4, this.topY - 5 >> 4, 3) != 2)))
      {
         this.hanging = false;
      }
      if ((!this.inAir) && (!this.clinging) && (!this.hanging))
      {
         // Walking off a ledge starts a fall from rest with jumpCount 2, so no jump is allowed
         // during it.
         if ((getTile(this.leftX + 16 >> 4, this.topY + 36 >> 4, 3) == 0) && (getTile(this.leftX + 3 >> 4, this.topY + 36 >> 4, 3) == 0))
         {
            this.inAir = true;
            this.jumpCount = 2;
            this.velocityY = 0;
            return;
         }
         // Any cell value reaches onEvent here, so event cells fire as soon as the feet stand on
         // them, and blocked transitions retry every grounded tick.
         onEvent(getTile(this.leftX + 9 >> 4, this.topY + 36 >> 4, 3));
      }
   }

   /**
    * Walking animation: animCounter cycles 0..3 showing frames 0, 1, 2, 1 at speeds 5, 6, 5, 6,
    * which is 22 pixels per four ticks. movePlayer runs before this, so each step moves at the
    * speed chosen on the previous call.
    */
   private void advanceWalkCycle()
   {
      this.animCounter++;
      if (this.animCounter > 3)
      {
         this.animCounter = 0;
      }
      // While hanging, frames alternate 10 and 11 at speed 3 when the frame changes and 0 when it
      // repeats.
      switch (this.facing)
      {
      case 3:
      case 4:
         switch (this.animCounter)
         {
         case 0:
            if (this.hanging)
            {
               if (this.playerFrame != 10)
               {
                  this.moveSpeed = 3;
               }
               else
               {
                  this.moveSpeed = 0;
               }
               this.playerFrame = 10;
               return;
            }
            this.playerFrame = 0;
            this.moveSpeed = 5;
            return;
         case 1:
            if (this.hanging)
            {
               if (this.playerFrame != 11)
               {
                  this.moveSpeed = 3;
               }
               else
               {
                  this.moveSpeed = 0;
               }
               this.playerFrame = 11;
               return;
            }
            this.playerFrame = 1;
            this.moveSpeed = 6;
            return;
         case 2:
            if (this.hanging)
            {
               if (this.playerFrame != 10)
               {
                  this.moveSpeed = 3;
               }
               else
               {
                  this.moveSpeed = 0;
               }
               this.playerFrame = 10;
               return;
            }
            this.playerFrame = 2;
            this.moveSpeed = 5;
            return;
         case 3:
            if (this.hanging)
            {
               if (this.playerFrame != 11)
               {
                  this.moveSpeed = 3;
               }
               else
               {
                  this.moveSpeed = 0;
               }
               this.playerFrame = 11;
               return;
            }
            this.playerFrame = 1;
            this.moveSpeed = 6;
            return;
         default:
            return;
         }
      }
   }

   /**
    * Draws the minimap panel at (43, 2), 56 by 23 pixels. Each tile column is 3 pixels wide and
    * each row 1 pixel tall, with solid cells in blue, the player in green and each live enemy in
    * red with a pink sight triangle; the cooldown bar follows.
    */
   private void paintMinimap(Graphics g)
   {
      g.setClip(43, 2, 56, 23);
      g.setColor(0x0A2301);
      g.fillRect(43, 2, 56, 23);
      g.setColor(0x008AFF);
      int column = 0;
      // Covers the visible columns plus up to five more to the right when the map has them.
      for (int x = this.firstTileX; x < (this.endTileX + 5 < this.mapWidth ? this.endTileX + 5 : this.endTileX); x++)
      {
         int row = 0;
         for (int y = this.firstTileY; y < this.endTileY; y++)
         {
            if (this.collision[y][x] > 0)
            {
               g.fillRect(column * 3 + 47, row + 4, 3, 1);
            }
            if ((x == this.endTileX) && (this.endTileX + 5 >= this.mapWidth))
            {
               g.fillRect(column + 47, row + 4, 40, 40);
            }
            row++;
         }
         column++;
      }
      g.setColor(0x30FF00);
      // leftX - cameraX + pixelOffsetX equals leftX - firstTileX × 16, so the shift gives the
      // player's column relative to the first visible tile: leftX 200 with firstTileX 10 gives
      // column 2 and x 56.
      g.fillRect((this.leftX - this.cameraX + this.pixelOffsetX >> 4) * 3 + 50, (this.topY - this.cameraY + this.pixelOffsetY >> 4) + 4, 3, 2);
      // enemies with their line of sight
      if (this.head != null)
      {
         for (Enemy temp = this.head; temp != null; temp = temp.next)
         {
            if ((!temp.removed) && (temp.state != 4))
            {
               g.setColor(0xFF9393);
               // Direction 3 draws the triangle opening to the left of the marker, anything else
               // to the right, each range >> 4 tiles long at 3 pixels per tile.
               if (temp.direction == 3)
               {
                  g.drawLine((temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 50 - (temp.range >> 4) * 3, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 2, (temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 50, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 4);
                  g.drawLine((temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 50, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 4, (temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 50 - (temp.range >> 4) * 3, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 6);
                  g.drawLine((temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 50 - (temp.range >> 4) * 3, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 2, (temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 50 - (temp.range >> 4) * 3, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 6);
               }
               else
               {
                  g.drawLine((temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 53 + (temp.range >> 4) * 3, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 2, (temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 53, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 4);
                  g.drawLine((temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 53, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 4, (temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 53 + (temp.range >> 4) * 3, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 6);
                  g.drawLine((temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 53 + (temp.range >> 4) * 3, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 6, (temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 53 + (temp.range >> 4) * 3, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 2);
               }
               g.setColor(0xFF0000);
               g.fillRect((temp.x - this.cameraX + this.pixelOffsetX >> 4) * 3 + 50, (temp.y - this.cameraY + this.pixelOffsetY >> 4) + 4, 3, 2);
            }
         }
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.drawRect(43, 2, 56, 23);
      // While recharging, fills the part of a 17-pixel bar at x 107 that is not yet recovered:
      // cooldown 5 of 17 fills from x 112 with width 12. cooldownMax must stay at least 17, or the
      // divisor cooldownMax / 17 becomes 0.
      if (this.cooldownMax != this.cooldown)
      {
         fillRectClip(g, 107 + this.cooldown / (this.cooldownMax / 17), 7, 17 - this.cooldown / (this.cooldownMax / 17), 19);
      }
   }

   /**
    * Draws the player at screen position (world minus camera plus pixel offset), 4 pixels below
    * topY, choosing the strip by attack count and facing.
    */
   private void drawPlayer(Graphics g)
   {
      // Airborne frames: 6 when rising at 7 or more straight up, 7 when rising that fast with
      // drift, otherwise 8.
      if (this.inAir)
      {
         if ((this.velocityY >= 7) && (!this.jumpRight) && (!this.jumpLeft))
         {
            this.playerFrame = 6;
         }
         else if ((this.velocityY >= 7) && ((this.jumpRight) || (this.jumpLeft)))
         {
            this.playerFrame = 7;
         }
         else
         {
            this.playerFrame = 8;
         }
      }
      // Attack counts 0 to 9 show attack frame 0, 10 to 19 frame 1, and 20 the run strip with
      // playerFrame.
      if (this.attacking)
      {
         if ((this.counter >= 0) && (this.counter <= 9))
         {
            if (this.facing == 3)
            {
               drawImageFrame(g, this.attackLeftImage, 2, 1, 0, this.leftX - this.cameraX + this.pixelOffsetX, this.topY - this.cameraY + this.pixelOffsetY + 4);
               return;
            }
            if (this.facing == 4)
            {
               drawImageFrame(g, this.attackRightImage, 2, 1, 0, this.leftX - this.cameraX + this.pixelOffsetX, this.topY - this.cameraY + this.pixelOffsetY + 4);
               return;
            }
         }
         else if ((this.counter >= 10) && (this.counter <= 19))
         {
            if (this.facing == 3)
            {
               drawImageFrame(g, this.attackLeftImage, 2, 1, 1, this.leftX - this.cameraX + this.pixelOffsetX, this.topY - this.cameraY + this.pixelOffsetY + 4);
               return;
            }
            if (this.facing == 4)
            {
               drawImageFrame(g, this.attackRightImage, 2, 1, 1, this.leftX - this.cameraX + this.pixelOffsetX, this.topY - this.cameraY + this.pixelOffsetY + 4);
               return;
            }
         }
         else if (this.counter == 20)
         {
            if (this.facing == 3)
            {
               drawImageFrame(g, this.runLeftImage, 12, 1, this.playerFrame, this.leftX - this.cameraX + this.pixelOffsetX, this.topY - this.cameraY + this.pixelOffsetY + 4);
               return;
            }
            if (this.facing == 4)
            {
               drawImageFrame(g, this.runRightImage, 12, 1, this.playerFrame, this.leftX - this.cameraX + this.pixelOffsetX, this.topY - this.cameraY + this.pixelOffsetY + 4);
               return;
            }
         }
      }
      else
      {
         if (this.facing == 3)
         {
            drawImageFrame(g, this.runLeftImage, 12, 1, this.playerFrame, this.leftX - this.cameraX + this.pixelOffsetX, this.topY - this.cameraY + this.pixelOffsetY + 4);
            return;
         }
         if (this.facing == 4)
         {
            drawImageFrame(g, this.runRightImage, 12, 1, this.playerFrame, this.leftX - this.cameraX + this.pixelOffsetX, this.topY - this.cameraY + this.pixelOffsetY + 4);
         }
      }
   }

   // layer 1 reads the tile map, layer 3 the collision grid
   public final int getTile(int x, int y, int layer)
   {
      // Reads a tile value. Layer 1 treats x as a flat index into mapLayer, clamped only at the
      // top, and ignores y. Layer 3 returns 0 for any cell outside the collision grid, so off-map
      // probes read as empty. Other layers return -1.
      switch (layer)
      {
      case 1:
      {
         int index = x > this.mapLayer.length - 1 ? this.mapLayer.length - 1 : x;
         return this.mapLayer[index];
      }
      case 3:
         // Width comes from collision[0].length, so the grid must have at least one row.
         if (x >= 0 && x < this.collision[0].length && y >= 0 && y < this.collision.length)
         {
            return this.collision[y][x];
         }
         return 0;
      default:
         return -1;
      }
   }

   /**
    * Frame loop: runs update only while shown, requests a repaint, then sleeps out the rest of 40
    * ms, about 25 ticks per second. A pass longer than 40 ms gets no sleep.
    */
   public final void run()
   {
      while (this.loopActive)
      {
         this.frameTime = System.currentTimeMillis();
         if (this.isRunning)
         {
            update();
         }
         repaint();
         this.frameTime = System.currentTimeMillis() - this.frameTime;
         if (this.frameTime < 40L)
         {
            sleep(40 - (int) this.frameTime);
         }
      }
   }

   /**
    * Interruptions are only printed; the caller carries on with a shorter pause.
    */
   private static void sleep(int millis)
   {
      try
      {
         Thread.sleep(millis);
      }
      catch (Exception e)
      {
         System.out.println("sleep Thread is Error.");
      }
   }

   /**
    * Resumes ticking when the canvas is shown.
    */
   public final void showNotify()
   {
      this.isRunning = true;
   }

   /**
    * Stops ticking when hidden. In state 5 it also opens the pause list with index 1, the resume
    * entry, preselected; unlike the key-driven pause, the play images stay loaded.
    */
   public final void hideNotify()
   {
      this.isRunning = false;
      if(Shared.state == 5){
          this.savedState = Shared.state;
          setState((byte) 11);
          this.menuIndex = 1;
          repaint();
      }
   }

   /**
    * Handles a key press. Raw codes -22 and -21 act by state, keys 1 and 3 jump sideways, game
    * actions move, jump, scroll, select or attack, and every press ends by releasing a wall cling.
    */
   public final void keyPressed(int keyCode)
   {
      if (keyCode == -22)
      {
         this.firePressed = true;
         switch (Shared.state)
         {
         case 2:
            if (this.inputReady)
               gameMenu();
            break;
         case 5:
            // This reduces to: not in a dialog and pendingEvent is not 60, 61 or 62. Pausing
            // releases the seven play images and remembers state 5.
            if ((this.pendingEvent != 62 && this.pendingEvent != 60 && this.pendingEvent != 61 || this.inDialog) && !this.inDialog)
            {
               this.enemyImage = null;
               this.enemyImage2 = null;
               this.runLeftImage = null;
               this.attackRightImage = null;
               this.attackLeftImage = null;
               this.propImage = null;
               this.runRightImage = null;
               this.savedState = Shared.state;
               setState((byte) 11);
               this.menuIndex = 0;
               repaint();
            }
            break;
         case 6:
            cmdLeft();
            break;
         case 7:
            if (this.inputReady)
               setState((byte) 2);
            break;
         case 8:
            setState((byte) 2);
            break;
         case 11:
            onPauseItemSelected();
            break;
         }
      }
      // Key -21 is ignored during dialogs. In state 11 it resumes like pause index 1, then runs
      // setState on the restored state, which only resets text layout for state 5.
      if (keyCode == -21 && !this.inDialog)
      {
         this.softKeyPressed = true;
         switch (Shared.state)
         {
         case 6:
            cmdLeft();
            break;
         case 11:
            this.enemyImage = createImage("rz1");
            this.enemyImage2 = createImage("rz2");
            this.runLeftImage = createImage("run1");
            this.attackRightImage = createImage("atack2");
            this.attackLeftImage = createImage("atack5");
            this.propImage = createImage("luo");
            this.runRightImage = createImage("run");
            this.rightPressed = false;
            this.leftPressed = false;
            Shared.state = this.savedState;
            repaint();
            this.savedState = 5;
            setState(Shared.state);
            break;
         }
      }
      // Jump left: refused in dialogs, while hanging or attacking, on map 9, and while clinging
      // with facing 3, so from a left-wall cling only key 3 jumps away. The first press from
      // ground or cling sets speed 10; a second in the air is allowed while jumpCount is below 2.
      if (keyCode == Canvas.KEY_NUM1 && !this.inDialog && (!this.clinging || this.facing != 3) && !this.hanging && !this.attacking && this.currMap != 9)
      {
         this.facing = 3;
         this.jumpLeft = true;
         this.jumpRight = false;
         this.moveSpeed = 2;
         if (!this.inAir)
         {
            this.inAir = true;
            this.velocityY = 10;
            this.jumpCount++;
         }
         else if (this.jumpCount < 2)
         {
            this.jumpCount++;
            this.velocityY = 10;
         }
      }
      if (keyCode == Canvas.KEY_NUM3 && !this.inDialog && (!this.clinging || this.facing != 4) && !this.hanging && !this.attacking && this.currMap != 9)
      {
         this.facing = 4;
         this.jumpRight = true;
         this.jumpLeft = false;
         this.moveSpeed = 2;
         if (!this.inAir)
         {
            this.inAir = true;
            this.velocityY = 10;
            this.jumpCount++;
         }
         else if (this.jumpCount < 2)
         {
            this.jumpCount++;
            this.velocityY = 10;
         }
      }
      // Any key other than NUM0 clears crouching first, and the DOWN branch below sets it again,
      // so a crouch lasts only until another key is pressed.
      if (keyCode != Canvas.KEY_NUM0 || this.inDialog || this.clinging || this.inAir || this.hanging || this.attacking || this.currMap == 9)
      {
         this.crouching = false;
      }
      switch (getGameAction(keyCode))
      {
      // UP wraps the menu selection 0..3 in state 2 and 0..1 in state 11, jumps straight up in
      // state 5, and scrolls text in state 6.
      case Canvas.UP:
         switch (Shared.state)
         {
         case 2:
            this.menuIndex--;
            if (this.menuIndex < 0)
               this.menuIndex = 3;
            break;
         case 5:
            if (!this.hanging && !this.attacking && this.currMap != 9)
            {
               if (!this.inAir)
               {
                  this.inAir = true;
                  this.velocityY = 10;
                  this.jumpCount++;
               }
               else if (this.jumpCount < 2)
               {
                  this.jumpCount++;
                  this.velocityY = 10;
               }
            }
            break;
         case 6:
            if (this.scrollable)
               this.scrollLine--;
            break;
         case 11:
            this.menuIndex--;
            if (this.menuIndex < 0)
               this.menuIndex = 1;
            break;
         }
         break;
      case Canvas.LEFT:
         this.leftPressed = true;
         break;
      case Canvas.RIGHT:
         this.rightPressed = true;
         break;
      case Canvas.DOWN:
         switch (Shared.state)
         {
         case 2:
            this.menuIndex++;
            if (this.menuIndex > 3)
               this.menuIndex = 0;
            break;
         case 5:
            // DOWN while hanging drops 20 pixels; the next checkLanding finds no bar and, if the
            // feet are over empty cells, starts a fall.
            if (this.hanging && this.currMap != 9)
            {
               this.jumpLeft = false;
               this.jumpRight = false;
               this.hanging = false;
               this.topY += 20;
               break;
            }
            if (!this.crouching)
               this.crouching = true;
            break;
         case 6:
            if (this.scrollable)
               this.scrollLine++;
            break;
         case 11:
            this.menuIndex++;
            if (this.menuIndex > 1)
               this.menuIndex = 0;
            break;
         }
         break;
      case Canvas.FIRE:
         this.firePressed = true;
         switch (Shared.state)
         {
         case 2:
            if (this.inputReady)
               gameMenu();
            break;
         case 5:
            // An attack starts only with full cooldown, on the ground and free of dialogs,
            // clinging, hanging, map 9 and any running attack; it resets the hit flag, the counter
            // and the cooldown.
            if (!this.inDialog && this.cooldown == this.cooldownMax && this.currMap != 9 && !this.inAir && !this.clinging && !this.hanging && !this.attacking)
            {
               this.attacking = true;
               this.hitDone = false;
               this.counter = 0;
               this.cooldown = 0;
            }
            break;
         case 7:
            if (this.inputReady)
               setState((byte) 2);
            break;
         case 8:
            setState((byte) 2);
            break;
         case 11:
            onPauseItemSelected();
            break;
         }
         break;
      }
      // Runs after the jump checks above, which still see the cling; any key therefore ends a
      // cling.
      this.clinging = false;
   }

   /**
    * Clears the held-key flags that keyPressed set.
    */
   public final void keyReleased(int keyCode)
   {
      if (keyCode == -22)
      {
         this.firePressed = false;
         return;
      }
      if (keyCode == -21)
      {
         this.softKeyPressed = false;
         return;
      }
      switch (getGameAction(keyCode))
      {
      case Canvas.UP:
         return;
      case Canvas.LEFT:
         this.leftPressed = false;
         return;
      case Canvas.RIGHT:
         this.rightPressed = false;
         return;
      case Canvas.DOWN:
         return;
      case Canvas.FIRE:
         this.firePressed = false;
         break;
      }
   }

   /**
    * Draws live enemies whose 33 by 48 box meets the view, with a 30-pixel margin past the right
    * and bottom edges.
    */
   private void drawEnemies(Graphics g)
   {
      if (this.head == null)
      {
         return;
      }
      for (Enemy temp = this.head; temp != null; temp = temp.next)
      {
         if (temp.x + 33 > this.cameraX && temp.x < this.cameraX + screenWidth + 30 && temp.y + 48 > this.cameraY && temp.y < this.cameraY + screenHeight + 30 && !temp.removed)
         {
            temp.draw(g);
         }
      }
   }

   /**
    * Ticks every enemy not flagged removed, in list order.
    */
   private void updateEnemies()
   {
      Enemy temp = this.head;
      while (temp != null)
      {
         if (!temp.removed)
         {
            temp.update();
         }
         temp = temp.next;
      }
   }

   // reuses a removed enemy from the list before appending a new one
   private void createEnemy(byte type, int x, int y, int stepDistance, int range, byte direction)
   {
      // The first enemy starts the list.
      Enemy temp = this.head;
      if (this.head == null)
      {
         Enemy first = new Enemy(this);
         first.spawn(type, x, y, stepDistance, range, direction);
         this.head = first;
         return;
      }
      // The scan stops on the last node without testing its flag, so reuse covers every node but
      // the tail; when none qualifies, the new node goes after the tail.
      while (temp.next != null)
      {
         if (temp.removed)
         {
            temp.spawn(type, x, y, stepDistance, range, direction);
            return;
         }
         temp = temp.next;
      }
      Enemy next = new Enemy(this);
      next.spawn(type, x, y, stepDistance, range, direction);
      temp.next = next;
   }

   /**
    * Records the code in pendingEvent, then acts on it: 40, 41 and 42 load maps 2, 3 and 4, 48
    * loads map 9, 59 switches to state 3, and 64 opens a dialog. Any other code is only recorded.
    */
   private void onEvent(int pendingEvent)
   {
      this.pendingEvent = pendingEvent;
      switch (pendingEvent)
      {
      case 40:
         // A map change waits while any live enemy is in state 2, 5 or 7; since checkLanding calls
         // this every grounded tick, the change happens on the first tick that check passes.
         for (Enemy temp = this.head; temp != null; temp = temp.next)
         {
            if ((!temp.removed) && ((temp.state == 2) || (temp.state == 7) || (temp.state == 5)))
            {
               return;
            }
         }
         // The overlay is raised and the tile sheet released before loading, so the old sheet can
         // be collected before the new one loads.
         this.isLoading = true;
         this.tileImage = null;
         repaint();
         System.gc();
         try
         {
            loadMap(2);
            this.loadedMap = this.currMap;
            return;
         }
         catch (Exception e)
         {
            System.out.println(e);
            return;
         }
      case 41:
         for (Enemy temp = this.head; temp != null; temp = temp.next)
         {
            if ((!temp.removed) && ((temp.state == 2) || (temp.state == 7) || (temp.state == 5)))
            {
               return;
            }
         }
         this.isLoading = true;
         this.tileImage = null;
         repaint();
         System.gc();
         try
         {
            loadMap(3);
            this.loadedMap = this.currMap;
            return;
         }
         catch (Exception e)
         {
            System.out.println(e);
            return;
         }
      case 42:
         for (Enemy temp = this.head; temp != null; temp = temp.next)
         {
            if ((!temp.removed) && ((temp.state == 2) || (temp.state == 7) || (temp.state == 5)))
            {
               return;
            }
         }
         this.isLoading = true;
         this.tileImage = null;
         repaint();
         System.gc();
         try
         {
            loadMap(4);
            this.loadedMap = this.currMap;
            return;
         }
         catch (Exception e)
         {
            System.out.println(e);
            return;
         }
      case 48:
      {
         for (Enemy temp = this.head; temp != null; temp = temp.next)
         {
            if (!temp.removed && (temp.state == 2 || temp.state == 7 || temp.state == 5))
            {
               return;
            }
         }
         // Map 9 additionally releases the enemy and prop images, then loads its own enemy image
         // and the portraits after the map.
         this.isLoading = true;
         this.tileImage = null;
         this.enemyImage = null;
         this.enemyImage2 = null;
         this.propImage = null;
         System.gc();
         repaint();
         try
         {
            loadMap(9);
            this.enemyImage = createImage("boss");
            this.npcImage = createImage("npc");
            this.loadedMap = this.currMap;
         }
         catch (Exception e)
         {
            System.out.println(e);
         }
         // Re-enables the scripted figure that removeAllSprite flagged during loadMap.
         this.head.removed = false;
         return;
      }
      case 59:
         // Switches to state 3 without setState, then records 61 through a nested call.
         Shared.state = 3;
         onEvent(61);
         return;
      case 64:
         showDialog("~3\u554a\u3002\u3002\u4f60\uff0c\u4f60\u6ca1\u4e8b\uff1f~~1\u4f60\u521a\u8bf4\u4e86\u5fcd\u8005\u4e3a~\u4e86\u80dc\u5229\u4f1a\u4e0d\u62e9\u624b\u6bb5\u3002~3\u6211\u5f7b\u5e95\u8f93\u4e86\u3002~\u4e0d\u8fc7\u5fcd\u8005\u90fd\u4e0d\u4f1a~3\u6709\u4ec0\u4e48\u597d\u4e0b\u573a\u3002~~1\u8fd9\u6211\u77e5\u9053\uff0c~\u4f46\u4f60\u4e0d\u8981\u5fd8\u8bb0\uff0c~1\u65e2\u7136\u4f60\u9009\u62e9\u4e86~\u5fcd\u8005\u8fd9\u6761\u8def~1\u5c31\u5e94\u8be5\u4e0d~\u4f1a\u540e\u6094\u3002~");
         break;
      }
   }

   /**
    * Loads sheet map<index> and derives its grid of 16-pixel cells: a 256 by 64 sheet gives 16
    * columns and 4 rows.
    */
   private void loadTileset(int index)
   {
      this.tileImage = createImage("map" + index);
      this.tileRows = this.tileImage.getHeight() >> 4;
      this.tileColumns = this.tileImage.getWidth() >> 4;
      System.gc();
   }

   // '~' separates dialog lines; a digit after it selects the speaker portrait
   private void showDialog(String text)
   {
      // Counts the '~' marks so drawDialog knows when the last page is passed; pages start at mark
      // 1.
      this.dialogText = text;
      this.dialogMarks = 0;
      this.dialogPage = 1;
      for (int i = 0; i < this.dialogText.length(); i++)
      {
         if (this.dialogText.charAt(i) == '~')
         {
            this.dialogMarks++;
         }
      }
      this.inDialog = true;
   }

   /**
    * Draws the current dialog page, or on a fresh fire press advances two marks. A script with 9
    * marks shows pages at marks 1, 3, 5 and 7 and closes on the fourth press.
    */
   private void drawDialog(Graphics g)
   {
      g.setColor(-1);
      StringBuffer buffer = new StringBuffer();
      byte line = 0;
      g.setClip(0, 0, screenWidth, screenHeight);
      if (this.firePressed)
      {
         this.firePressed = false;
         this.dialogPage += 2;
         if (this.dialogPage >= this.dialogMarks)
         {
            this.inDialog = false;
            this.blackScreen = false;
            this.dialogPage = 1;
            // Closing turns the cell under the player's feet into plain floor, so the event cell
            // that led here cannot fire again.
            this.collision[this.topY + 36 >> 4][this.leftX + 9 >> 4] = 1;
            if (this.pendingEvent == 61)
            {
               createEnemy((byte) 5, 752, 128, 50, 80, (byte) 3);
               this.counter = 0;
               return;
            }
            if (this.pendingEvent == 63)
            {
               onEvent(44);
               Shared.state = 5;
               return;
            }
            if (this.pendingEvent == 64)
            {
               setState((byte) 8);
            }
            return;
         }
      }
      g.setColor(0);
      // Scans for the '~' numbered dialogPage; line is reused first as a mark counter and then,
      // after reset, as the drawn-line index.
      for (int i = 0; i < this.dialogText.length(); i++)
      {
         if (this.dialogText.charAt(i) == '~')
         {
            line++;
         }
         if (line == this.dialogPage)
         {
            line = 0;
            // A digit 1 to 7 after the mark picks portrait frame digit - '1' and is skipped; '1'
            // is drawn on the left, the others on the right. '0' is skipped with no portrait, and
            // any other character starts the text.
            char speaker = this.dialogText.charAt(i + 1);
            if (speaker != '1' && speaker != '2' && speaker != '3' && speaker != '4'
                  && speaker != '5' && speaker != '6' && speaker != '7')
            {
               if (speaker == '0')
               {
                  i++;
               }
            }
            else
            {
               if (speaker == '1')
               {
                  drawImageFrame(g, this.npcImage, 3, 1, speaker - 49, 5, screenHeight - 67);
               }
               else
               {
                  drawImageFrame(g, this.npcImage, 3, 1, speaker - 49, screenWidth - 21, screenHeight - 67);
               }
               i++;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x946B29);
            // Brown 46-pixel panel across the bottom of the screen.
            g.fillRect(0, screenHeight - 46, screenWidth, 46);
            g.setColor(0x523910);
            g.drawRect(0, screenHeight - 46, screenWidth, 46);
            // Text is flushed only at a '~', so each line must end with one; lines sit 18 pixels
            // apart and the page stops after two.
            for (int j = i + 1; j < this.dialogText.length(); j++)
            {
               char ch = this.dialogText.charAt(j);
               if (ch == '~')
               {
                  g.setClip(0, 0, screenWidth, screenHeight);
                  g.drawString(buffer.toString(), 10, line * 18 + screenHeight - 46, Graphics.TOP | Graphics.LEFT);
                  line++;
                  buffer.delete(0, buffer.length());
                  if (line >= 2)
                  {
                     buffer = null;
                     i = this.dialogText.length();
                     break;
                  }
               }
               else
               {
                  buffer.append(ch);
               }
            }
         }
      }
   }

   /**
    * Fills a rectangle with the current color and leaves the clip narrowed to it; callers reset
    * the clip themselves.
    */
   private static void fillRectClip(Graphics g, int x, int y, int width, int height)
   {
      g.setClip(x, y, width, height);
      g.fillRect(x, y, width, height);
   }

   /**
    * Writes a 10-byte record to store "aa": byte 0 is health, byte 3 is currMap, and the rest are
    * zero. Failures are only printed.
    */
   private void saveGame()
   {
      byte[] record = new byte[10];
      try
      {
         RecordStore rs = RecordStore.openRecordStore("aa", true);
         record[0] = this.health;
         record[3] = this.currMap;
         // The first record added to an empty store gets id 1, which is the id setRecord and
         // loadGame use afterwards.
         if (rs.getNumRecords() == 0)
         {
            rs.addRecord(record, 0, record.length);
         }
         else
         {
            rs.setRecord(1, record, 0, record.length);
         }
         rs.closeRecordStore();
      }
      catch (Exception ex)
      {
         System.out.println("write save is Error:");
         ex.printStackTrace();
      }
   }

   /**
    * Restores health and map from record 1 of store "aa", loads that map and enters state 5. It
    * returns false when the store is empty or on any store error; a failed map load is only
    * printed and still returns true.
    */
   private boolean loadGame()
   {
      try
      {
         RecordStore rs = RecordStore.openRecordStore("aa", true);
         if (rs.getNumRecords() == 0)
         {
            return false;
         }
         byte[] record = rs.getRecord(1);

         this.health = record[0];

         this.currMap = record[3];

         // Enters state 1 before loading so the map and its text state start fresh, then state 5
         // once the record is read.
         setState((byte) 1);

         try
         {
            loadMap(this.currMap);
         }
         catch (Exception e)
         {
            System.out.println("load map" + this.currMap + " is Error.");
         }

         rs.closeRecordStore();
      }
      catch (Exception ex)
      {
         System.out.println("load save is Error:");
         ex.printStackTrace();
         return false;
      }

      setState((byte) 5);
      return true;
   }

   /**
    * Draws one frame of a sheet laid out as columns × rows equal cells, row-major. The clip is set
    * to the cell at (x, y) and the whole image shifted so the frame lands there: a 288-pixel strip
    * of 12 gives 24-pixel frames, and frame 5 is drawn from x - 120. The clip stays narrowed
    * afterwards.
    */
   public static void drawImageFrame(Graphics g, Image image, int columns, int rows, int frame, int x, int y)
   {
      int width = image.getWidth();
      int height = image.getHeight();
      g.setClip(x, y, width / columns, height / rows);
      // Multiplication runs before the division, so offsets are exact when the width divides
      // evenly by columns.
      g.drawImage(image, x - frame % columns * width / columns, y - frame / columns * height / rows, Graphics.TOP | Graphics.LEFT);
   }

   // draws the frame mirrored, one pixel column at a time
   public final void drawImageFlipped(Graphics g, Image image, int columns, int rows, int frame, int x, int y)
   {
      // Only the first row of the sheet is addressed, because frame selects a column and the image
      // is drawn at y unchanged.
      int width = image.getWidth();
      int height = image.getHeight();
      g.setClip(0, 0, screenWidth, screenHeight);
      int frameWidth = width / columns;
      int frameHeight = height / rows;
      // Costs one drawImage per pixel column of the frame.
      for (int i = 0; i < frameWidth; i++)
      {
         g.setClip(x + i, y, 1, frameHeight);
         // For clip column x + i the image origin puts frame column frameWidth - 1 - i there, so
         // the frame appears mirrored left to right.
         g.drawImage(image, x - frame * frameWidth - frameWidth + 1 + 2 * i, y, Graphics.TOP | Graphics.LEFT);
      }
   }

}
