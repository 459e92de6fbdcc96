/*
 * Runs one enemy of a tile-based game. spawn sets its type, position and patrol values; after
 * that, each update call is one tick and draw renders the current frame. update first applies
 * gravity against tile layer 3 of the shared GameCanvas. It then steps a state machine held in
 * state, reading the player's box and flags from that same canvas. After spotting the player,
 * types 1, 2 and 4 run to the nearer gong tile (a layer 3 value of -1) and strike it, which calls
 * setState(7) on the canvas. Type 3 chases and hits the player instead. draw picks one of two
 * sprite sheets from state, so frameCount and frame must agree with that choice.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy {

    /**
     * Selects behavior in update: types 1 to 4 patrol and react, types 5 and above stay in state 1
     * unless dying, and 7 also keeps its own frame count.
     */
    public byte type;

    public int x;

    public int y;

    /**
     * Read only by the type 2 to 4 patrol, where true means waiting between legs and showing frame
     * 0.
     */
    public boolean paused;

    /**
     * Pixels per move. spawn sets 1, the alert state raises it to 5 for types 1 to 4, and nothing
     * here lowers it again.
     */
    public int step;

    /**
     * Set by the death animation for types other than 7 once frame has passed 4.
     */
    public boolean finished;

    /**
     * 3 means facing and moving left (x decreases) and 4 means right; draw and seesPlayer do
     * nothing for any other value.
     */
    public byte direction;

    public byte frame;

    public byte frameCount;

    /**
     * Pixel width of the sight rectangle seesPlayer checks ahead of the enemy.
     */
    public int range;

    public Enemy next = null;

    /**
     * While true, draw skips the hit mark even in state 4.
     */
    public boolean removed;

    /**
     * Tick counter reused by patrol, gong, alert and cooldown; code entering states 5, 7 and 8
     * sets it to 0 first.
     */
    public byte timer;

    /**
     * Behavior state: 1 patrol, 2 chase or run, 3 attack, 4 dying, 5 gong strike, 6 fall again, 7
     * alerted, 8 attack cooldown, 9 waiting to face the player.
     */
    public byte state;

    /**
     * Length in pixels of one patrol leg; a leg ends when the next step would take stepProgress
     * past it.
     */
    public int stepDistance;

    /**
     * Vertical speed where negative means downward, because the fall subtracts it from y; each
     * falling tick lowers it by 1.
     */
    public byte velocityY;

    public boolean falling;

    /**
     * Pixels walked so far in the current patrol leg.
     */
    public int stepProgress;

    
    /**
     * Number of draw calls that showed the hit mark during the current death; draw resets it to 0
     * whenever the enemy is not in state 4.
     */
    public int blinkCount = 0;

    /**
     * Shared canvas supplying tiles, map width, the player's box and flags, timeCount, health,
     * images and camera offsets.
     */
    public GameCanvas world;

    /**
     * Set only for type 3 when it leaves the alert state; while true, state 2 loops frames 9 to
     * 12.
     */
    public boolean charging;

    public boolean active;

    public Enemy(GameCanvas world) {
        this.world = world;
    }

    // Initializes an enemy with a given type, position, and AI patrol parameters
    public final void spawn(byte givenType, int givenX, int givenY, int givenStepDistance, int givenRange, byte givenDirection) {

        type = givenType;
        stepDistance = givenStepDistance;
        range = givenRange;
        step = 1;
        state = 1;  // starts in paused idle state
        finished = false;
        charging = false;
        paused = true;
        removed = false;
        // Starting equal to stepDistance makes the first leg end at once. A type 2 to 4 patroller
        // waits, flips, pauses again without moving, flips back, and so first walks in
        // givenDirection.
        stepProgress = stepDistance;
        direction = givenDirection;
        frame = 0;
        velocityY = 0;
        // Starting in the falling state drops the enemy onto the ground below its spawn point on
        // the first updates.
        falling = true;
        timer = 0;

        // Frames in a row of the sprite sheet, by enemy type
        switch (type) {
            // For every type except 7, update replaces this count with 4 or 5 at the end of the
            // first tick.
            case 1:
                frameCount = 16;
                break;
            case 2:
                frameCount = 16;
                break;
            case 3:
                frameCount = 17;
                break;
            case 4:
                frameCount = 20;
                break;
            case 5:
                frameCount = 17;
                break;
            
            case 6:
                frameCount = 6;
                frame = 1;
                break;
                
            // update puts types 5 and above back into state 1 on their first tick unless dying, so
            // this state 2 does not survive.
            case 7:
                frameCount = 7;
                state = 2;
                frame = 1;
                break;
                
        }

        x = givenX;
        y = givenY;

    }

    // Main update logic: handles physics, AI behavior, and animation
    public final void update() {

        // Types 5 and above are reset to state 1 unless dying
        if (type >= 5 && state != 4) {
            // This runs before the state switch, so the state 7 set by the sight check is undone
            // on the next tick. For these types only the state 1 sight check and the death
            // animation ever run.
            state = 1;
        }
        // Gravity and ground collision
        if (falling) {
            // velocityY is negative while falling, so the fall speeds up: y grows by 1, then 2,
            // then 3 pixels per tick.
            if (velocityY < 5) {
                velocityY--;
            }
            if (velocityY <= 0) {
                // Probes the layer 3 tile under the point 41 pixels below y in the column of x; 0
                // means empty, so the enemy keeps falling.
                if (world.getTile(x >> 4, y + 41 >> 4, 3) == 0) {
                    y -= velocityY;
                } else {
                    // Snaps so y + 36 sits on the top edge of that tile row. For example, y = 100
                    // gives y + 41 = 141, row 8, top 128, new y 92.
                    y = (y + 41 >> 4 << 4) - 36;
                    falling = false;
                }
            }
        }
        // State machine for enemy behavior
        switch (state) {

            // IDLE / PATROL state
            case 1:
                switch (type) {
                    case 1:
                        // The break leaves only the type switch, so the sight check below still
                        // runs on each waiting tick.
                        if (timer < 50) {
                            timer++;
                            break; // Wait at spawn
                        }
                        
                        // After wait, enables movement and flips direction
                        paused = false;
                        // Resetting timer makes type 1 stand and turn again every 51 ticks; it
                        // never walks in this state.
                        timer = 0;
                        if (direction == 4) {
                           direction = 3;
                        } else {
                           direction = 4;
                        }
                        
                        break;
                    
                    case 2:
                    case 3:
                    case 4:
                        // Pauses briefly before reversing direction (patrol bounce)
                        if (paused) {
                            // Waits 11 ticks, then flips direction and starts a fresh leg from
                            // stepProgress 0.
                            if (timer < 10) {
                                timer++;
                            } else {
                                paused = false;
                                timer = 0;
                                if (direction == 4) {
                                    direction = 3;
                                } else {
                                    direction = 4;
                                }
                            }
                        } else {
                            // Moves in current direction, bounces at patrol range
                            switch (direction) {
                                case 3:
                                    // With step 1 and stepDistance 32 the enemy walks 32 pixels,
                                    // then the 33rd attempt fails the test, so it pauses and later
                                    // turns.
                                    if (stepProgress + step <= stepDistance) {
                                        x -= step;
                                        if (x <= 0) {
                                            x = 0;
                                        }
                                        stepProgress += step;
                                    } else {
                                        paused = true;
                                        stepProgress = 0;
                                    }
                                    break;
                                case 4:
                                    if (stepProgress + step <= stepDistance) {
                                        x += step;
                                        // Keeps x at most 32 pixels short of the map's right edge,
                                        // which lies at mapWidth tiles of 16 pixels.
                                        if (x >= (world.mapWidth << 4) - 32) {
                                            x = (world.mapWidth << 4) - 32;
                                        }
                                        stepProgress += step;
                                    } else {
                                        paused = true;
                                        stepProgress = 0;
                                    }
                            }
                        }
                        // Walking then shows frames 1, 2, 1, 2, changing only when timeCount is a
                        // multiple of 3.
                        if (paused) {
                            frame = 0;
                            break;
                        }
                        // Animates walking cycle (every 3 ticks)
                        if (world.timeCount % 3 == 0) {
                            if (frame < 2) {
                                frame++;
                            } else {
                                frame = 1;
                            }
                        }
                }
                // Alerted once the player is within sight range
                if (seesPlayer(range) ){
                    // State 7 holds the enemy for 5 ticks before it picks its run or chase
                    // behavior.
                    state = 7;
                    timer = 0;
                }
                break;
                
            // Types 1, 2 and 4 run toward a gong here; type 3 chases the player.
            case 2:
                switch (type) {
                    case 1:
                    case 4:
                        // Runs right to the gong unless a wall is in the way
                        if (direction == 4) {
                            // At the gong — switch to state 5 to strike it
                            if (world.getTile(x + 20 >> 4, y + 5 >> 4, 3) == -1) {
                                state = 5;
                                timer = 0;
                            } else // Wall detection — stop at wall
                            if (world.getTile(x + 15 >> 4, y >> 4, 3) == 0 && world.getTile(x + 15 >> 4, y + 17 >> 4, 3) == 0) {
                                x += step;
                                if (x >= (world.mapWidth << 4) - 32) {
                                    x = (world.mapWidth << 4) - 32;
                                }
                            }
                        } else if (world.getTile(x - 3 >> 4, y + 5 >> 4, 3) == -1) {
                            // Same gong check for moving left
                            state = 5;
                            timer = 0;
                        } else {
                            // Moving left checks only for a gong, not for walls, and stops at x =
                            // 0.
                            x -= step;
                            if (x <= 0) {
                                x = 0;
                            }
                        }
                        // Animates walk cycle (2 frames, every 3 ticks)
                        if (world.timeCount % 3 == 0) {
                            if (frame < 1) {
                                frame++;
                            } else {
                                frame = 0;
                            }
                        }
                        break;

                    // Repeats the type 1 and 4 code line for line, so both copies must be kept in
                    // step when either changes.
                    case 2:
                        // Same behavior for type 2
                        if (direction == 4) {
                            if (world.getTile(x + 20 >> 4, y + 5 >> 4, 3) == -1) {
                                state = 5;
                                timer = 0;
                            } else if (world.getTile(x + 15 >> 4, y >> 4, 3) == 0 && world.getTile(x + 15 >> 4, y + 17 >> 4, 3) == 0) {
                                x += step;
                                if (x >= (world.mapWidth << 4) - 32) {
                                    x = (world.mapWidth << 4) - 32;
                                }
                            }
                        } else if (world.getTile(x - 3 >> 4, y + 5 >> 4, 3) == -1) {
                            state = 5;
                            timer = 0;
                        } else {
                            x -= step;
                            if (x <= 0) {
                                x = 0;
                            }
                        }
                        // Animates walk cycle (2 frames, every 3 ticks)
                        if (world.timeCount % 3 == 0) {
                            if (frame < 1) {
                                frame++;
                            } else {
                                frame = 0;
                            }
                        }
                        break;
                    case 3:
                        // Charges toward player when in range, attacks when adjacent
                        if (direction == 4) {

                            // Facing right, the attack box is 20 by 40 pixels covering x + 10 to x
                            // + 30; a hit there starts the attack at frame 13.
                            if (overlapsPlayer(x + 10, y, 20, 40)) {
                                state = 3;
                                frame = 13;
                            } else if (!world.hanging && world.topY + 20 >= y) {
                                // Moves toward player horizontally
                                if (world.leftX - x > 0) {
                                    // Reached only while the player is not hanging and topY + 20
                                    // >= y, so a player more than 20 pixels above y sends the
                                    // enemy to state 9.
                                    direction = 4;
                                    x += step;
                                    if (x >= (world.mapWidth << 4) - 32) {
                                        x = (world.mapWidth << 4) - 32;
                                    }
                                } else if (world.leftX - x < 0) {
                                    // Turning does not move the enemy; the opposite branch moves
                                    // it on the next tick, so reversing costs one tick, and equal
                                    // x leaves it standing.
                                    direction = 3;
                                }
                            } else {
                                // Player out of reach — switch to waiting state
                                state = 9;
                                frame = 0;
                            }
                        } else {
                            // Same charging behavior for moving left
                            if (overlapsPlayer(x - 10, y, 20, 40)) {
                                state = 3;
                                frame = 13;
                            } else if (!world.hanging && world.topY + 20 >= y) {
                                if (world.leftX - x > 0) {
                                    direction = 4;
                                } else if (world.leftX - x < 0) {
                                    direction = 3;
                                    x -= step;
                                    if (x <= 0) {
                                        x = 0;
                                    }
                                }
                            } else {
                                state = 9;
                                frame = 0;
                            }
                        }
                        // Plays charge animation once enemy starts charging
                        if (charging) {
                            if (world.timeCount % 3 == 0) {
                                if (frame < 12) {
                                    frame++;
                                } else {
                                    frame = 9;
                                }
                            }
                        }
                        break;
                }
                break;

            // ATTACK state — plays animation, deals damage on frame 14
            case 3:
                // One frame step per third tick: from 13, frame 14 does the hit, 15 and 16 follow,
                // and the next step ends the attack.
                if (world.timeCount % 3 == 0) {
                    if (frame < 16) {
                        frame++;

                        if (frame == 14) { // this frame triggers the damage check
                            if (direction == 4) {
                                if (overlapsPlayer(x + 10, y, 20, 40)) {
                                    // Damage is 13 per attack, and it lands only if the player is
                                    // still in the attack box at frame 14.
                                    world.health -= 13;
                                }
                            } else if (overlapsPlayer(x - 10, y, 20, 40)) {
                                world.health -= 13;
                            }
                        }
                    } else {
                        frame = 13; // loop to rest frame
                        state = 8;   // go to recovery
                        timer = 0;
                    }
                }
                break;

            // DEATH state — plays death animation then sets the finished flag
            case 4:
                switch (type) {
                    case 7:
                        // Type 7 advances slowly and stops at frame 2
                        if ((world.timeCount % 60) == 0) {
                            if (frame < 2) {
                                frame++;
                            }
                            // Caps a higher starting frame at 2; type 7 never sets finished, so it
                            // stays on frame 2.
                            if (frame > 2) {
                                frame = 2;
                            }
                        }
                        break;
                    default:
                        // Steps frame on each multiple of 30 up to 4 and sets finished on the
                        // following mark; from frame 0 that takes five marks.
                        if (world.timeCount % 30 == 0) {
                            if (frame < 4) {
                                frame++;
                            } else {
                                finished = true;
                            }
                        }
                        break;
                }
                break;

            // GONG state — strikes the gong, then the mission fails
            case 5:
                // timer rises only on even timeCount, so reaching 10 takes about 20 ticks and each
                // value lasts two ticks.
                if (world.timeCount % 2 == 0) {
                    if (timer < 10) {
                        timer++;
                    }
                }
                // Animates frames over 10 ticks then shows the failed mission
                switch (timer) {
                    case 1:
                        frame = 2;
                        break;
                    case 6:
                        frame = 3;
                        break;
                    case 10:
                        // frameCount is 4 in state 5, so this shows frame 3. timer stays at 10, so
                        // setState(7) is called again on every later tick in this state.
                        frame = (byte) (frameCount - 1);
                        world.setState((byte) 7);
                        break;
                }
                break;

            case 6:
                // Re-enables gravity, then returns to state 2
                if (!falling) {
                    // The chase resumes next tick with gravity on, and the fall code moves the
                    // enemy down until it lands again.
                    falling = true;
                }
                state = 2;
                break;
                
            case 7:
                // Brief pause (5 ticks) before switching to chase behavior
                if (timer < 5) {
                    timer++;
                    frame = 0;
                } else {
                    switch (type) {
                        case 1:
                            state = 2;
                            chooseDirection();
                            step = 5; // faster speed when chasing
                            break;
                        case 2:
                            state = 2;
                            chooseDirection();
                            step = 5;
                            break;
                        case 3:
                            state = 2;
                            // Type 3 keeps its current facing instead of calling chooseDirection.
                            charging = true;
                            step = 5;
                            break;
                        case 4:
                            state = 2;
                            chooseDirection();
                            step = 5;
                            break;
                    }
                }
                break;
            
            case 8:
                // Post-attack cooldown before chasing again
                if (timer < 5) {
                    timer++;
                } else {
                    state = 2;
                }
                break;

            case 9:
                // Waiting — flips direction every 50 ticks until facing the player
                if (world.timeCount % 50 == 0) {
                    // Flips on each multiple of 50 in timeCount, so the enemy looks both ways in
                    // turn.
                    if (direction == 3) {
                        direction = 4;
                    } else {
                        direction = 3;
                    }
                }
                // Returns to the chase at frame 9 only when the player is not hanging and the
                // enemy already faces the player's side; leftX equal to x never matches.
                if (!world.hanging) {
                    if (world.leftX - x > 0 && direction == 4) {
                        state = 2;
                        frame = 9;
                        break;
                    }
                    if (world.leftX - x < 0 && direction == 3) {
                        state = 2;
                        frame = 9;
                        break;
                    }
                }
                break;
        }
        // Matches the sheet that draw picks: 4 for states 2 and 5, which use enemyImage2, and 5
        // otherwise; type 7 keeps the 7 from spawn.
        if (type != 7) {
            if (state == 2 || state == 5) {
                frameCount = 4; 
            } else {
                frameCount = 5; 
            }
        }
    }

    // Checks if player is within a rectangular range in the enemy's facing direction
    private boolean seesPlayer(int range) {

        // Facing left, the rectangle spans x - range to x, 40 pixels tall from y; with range 80
        // and x 200 it covers 120 to 200.
        if (direction == 3) {
            return overlapsPlayer(x - range, y, range, 40);
        } else if (direction == 4) {
            return overlapsPlayer(x, y, range, 40);
        }
        return false;
    }

    // Draws enemy sprite and hurt flash effect when in death state
    public final void draw(Graphics g) {
        // Screen position is world position minus the camera plus the pixel offset; the flipped
        // sprite is placed 20 pixels further left.
        if (direction == 3) {
            // Flipped draw; sprite sheet depends on state
            if (state == 2 || state == 5) {
                world.drawImageFlipped(g, world.enemyImage2, frameCount, 1, frame, x - world.cameraX + world.pixelOffsetX - 20, y - world.cameraY + world.pixelOffsetY);
            } else {
                world.drawImageFlipped(g, world.enemyImage, frameCount, 1, frame, x - world.cameraX + world.pixelOffsetX - 20, y - world.cameraY + world.pixelOffsetY);
            }
        } else if (direction == 4) {
            if (state == 2 || state == 5) {
                GameCanvas.drawImageFrame(g, world.enemyImage2, frameCount, 1, frame, x - world.cameraX + world.pixelOffsetX, y - world.cameraY + world.pixelOffsetY);
            } else {
                GameCanvas.drawImageFrame(g, world.enemyImage, frameCount, 1, frame, x - world.cameraX + world.pixelOffsetX, y - world.cameraY + world.pixelOffsetY);
            }
        }
        // Flash effect — draws a hit mark for 3 frames
        if (state == 4 && !removed) {

            // blinkCount counts draw calls, so the mark shows on the first three draws after the
            // enemy enters state 4, and again only after leaving and re-entering that state.
            if (blinkCount < 3) {
                g.setClip(0, 0, world.screenWidth, world.screenWidth);

                // Four colors each draw a bar at y + 15 and a diagonal crossing it, each pair
                // shorter than the one before, so the earlier colors stay visible as an outline.
                g.setColor(0x8800F0);
                g.drawLine(x - world.cameraX + world.pixelOffsetX, y - world.cameraY + world.pixelOffsetY + 15, x - world.cameraX + world.pixelOffsetX + 21, y - world.cameraY + world.pixelOffsetY + 15);
                g.drawLine(x - world.cameraX + world.pixelOffsetX + 5, y - world.cameraY + world.pixelOffsetY + 10, x - world.cameraX + world.pixelOffsetX + 15, y - world.cameraY + world.pixelOffsetY + 19);

                g.setColor(0xE800F0);

                g.drawLine(x - world.cameraX + world.pixelOffsetX + 1, y - world.cameraY + world.pixelOffsetY + 15, x - world.cameraX + world.pixelOffsetX + 18, y - world.cameraY + world.pixelOffsetY + 15);
                g.drawLine(x - world.cameraX + world.pixelOffsetX + 6, y - world.cameraY + world.pixelOffsetY + 11, x - world.cameraX + world.pixelOffsetX + 13, y - world.cameraY + world.pixelOffsetY + 18);

                g.setColor(0xF0D8C0);

                g.drawLine(x - world.cameraX + world.pixelOffsetX + 3, y - world.cameraY + world.pixelOffsetY + 15, x - world.cameraX + world.pixelOffsetX + 15, y - world.cameraY + world.pixelOffsetY + 15);
                g.drawLine(x - world.cameraX + world.pixelOffsetX + 7, y - world.cameraY + world.pixelOffsetY + 12, x - world.cameraX + world.pixelOffsetX + 12, y - world.cameraY + world.pixelOffsetY + 17);
                g.setColor(0xF8F8F8);

                g.drawLine(x - world.cameraX + world.pixelOffsetX + 5, y - world.cameraY + world.pixelOffsetY + 15, x - world.cameraX + world.pixelOffsetX + 12, y - world.cameraY + world.pixelOffsetY + 15);
                g.drawLine(x - world.cameraX + world.pixelOffsetX + 8, y - world.cameraY + world.pixelOffsetY + 13, x - world.cameraX + world.pixelOffsetX + 11, y - world.cameraY + world.pixelOffsetY + 16);

                blinkCount++;
            }
        } else {
            blinkCount = 0;
        }

    }

    // Scans the enemy's row on both sides and turns it toward the nearer gong
    private void chooseDirection() {

        // Steps count the tiles scanned before a gong. A flag stays true if its loop never runs,
        // and that side then counts as a gong 0 tiles away.
        int rightSteps = 0;
        int leftSteps = 0;
        boolean gongOnRight = true;
        boolean gongOnLeft = true;

        // Counts the tiles up to a gong on the right
        while ((x + 20 >> 4) + rightSteps < world.collision[0].length) {
            if (world.getTile((x + 20 >> 4) + rightSteps, y + 5 >> 4, 3) == -1) {
                gongOnRight = true;
                break;
            } else {
                gongOnRight = false;
            }
            rightSteps++;
        }

        // Counts the tiles up to a gong on the left
        while ((x - 3 >> 4) - leftSteps > 0) {
            if (world.getTile((x - 3 >> 4) - leftSteps, y + 5 >> 4, 3) == -1) {
                gongOnLeft = true;
                break;
            } else {
                gongOnLeft = false;
            }
            leftSteps++;
        }

        // Heads for the side that has a gong, or the nearer one if both do
        if (!gongOnLeft) {
            direction = 4;
        }
        if (!gongOnRight) {
            direction = 3;
        }
        // Example: x = 100, y = 50 scans row 3 from columns 7 and 6. A gong in column 10 gives
        // rightSteps 3 and one in column 2 gives leftSteps 4, so the enemy turns right; equal
        // counts flip the current direction.
        if (gongOnLeft && gongOnRight) {
            if (leftSteps > rightSteps) {
                direction = 4;

            } else if (leftSteps < rightSteps) {
                direction = 3;

            } else {
                if (direction == 3) {
                    direction = 4;
                } else {
                    direction = 3;
                }
            }
        }

    }

        // Checks if player bounding box intersects with a given rectangle,
    // with the player's hitbox offset depending on which direction player is facing
    private boolean overlapsPlayer(int x, int y, int width, int height) {

       // The parameters x and y hide the fields and mark the rectangle's corner. The player's box
       // ends at leftX + 21 and spans topY to topY + 31; any facing other than 3 or 4 gives false.
       switch (world.facing) {

            case 3:

                // Overlap needs one of the player's side edges strictly inside the rectangle's
                // width and one of its top or bottom edges strictly inside its height; an edge
                // exactly on a border does not count. Example: a rectangle from 110 to 130 with
                // leftX 115 and topY = y + 5 gives true.
                if ((world.leftX > x && world.leftX < x + width || world.leftX + 21 > x && world.leftX + 21 < x + width) && (world.topY > y && world.topY < y + height || world.topY + 31 > y && world.topY + 31 < y + height)) {
                    return true;
                }
                     break;

                case 4: // left edge of the player's hitbox shifted right by 8
                    if ((world.leftX + 8 > x && world.leftX + 8 < x + width || world.leftX + 21 > x && world.leftX + 21 < x + width) && (world.topY > y && world.topY < y + height || world.topY + 31 > y && world.topY + 31 < y + height)) {
                        return true;
                    }
                     break;

            }

        return false;
    }
}
