/*
 * Keeps one animated sprite per instance, and keeps the state of the one moving ball in static
 * fields: kick velocity, spin, flight mode and play clock. draw calls advanceFrame each frame to
 * step the sprite's frames, and projectPoint turns 24.8 pitch coordinates into screen pixels. For
 * kind 2, tick runs step, which calls integrate, moves the ball, simulates six steps ahead into
 * trail, restores the state, and then checks goals and bounds. onCollision turns a player action
 * or an impact code into new kickX, kickY, velZ, tilt and mode values, and integrate then applies
 * these one step at a time.
 */
import javax.microedition.lcdui.Graphics;

public class Kart {

    // Identity / animation
    public int health;
    /**
     * Taken from Game.anims by kind in loadFrom, so it must be set before setAnimation,
     * refreshPose or advanceFrame run, since all three call it.
     */
    public PngEncoder anim;
    /**
     * Chooses behaviour in updateScreen, draw, reset and tick: 0 and 1 are cast to Player, 2 runs
     * step and draws a shadow, 5 is sorted into Game.leftKart or rightKart, 6 is handled as the
     * cursor, and 7 fires at five seconds.
     */
    public int kind;
    public byte pose;   // index into Game.offsetTable
    /**
     * Loaded position in 24.8 form, kept so that reset can work out offsets from it.
     */
    public int originX;
    public int originY;
    public int posX, posY, posZ; // 24.8 fixed-point world position
    /**
     * Added to posZ each step. Ground is posZ 0 and height is negative, so a negative velZ rises
     * and the +128 gravity in integrate pulls it back down.
     */
    public int velZ;
    public int gravity;
    /**
     * Horizontal and vertical flip, loaded from bits 1 and 2 of the record's flag byte.
     */
    public boolean[] flags = new boolean[2];
    /**
     * Tile index shown now. -1 means no animation, and then advanceFrame returns -1 and tick
     * returns false.
     */
    public int frameId;
    public int frameIndex;
    public int animId;
    /**
     * Counts calls spent on the current frame. A negative value freezes the frame until
     * setAnimation or refreshPose(true) sets it back to 0.
     */
    public byte frameTick;
    /**
     * When set, an animation that runs past its last frame stays there instead of wrapping to
     * frame 0.
     */
    public boolean holdLast;
    /**
     * Set when the animation passes its last frame, whether it wraps or holds. Only setAnimation
     * clears it.
     */
    public boolean finished;
    public int facing;
    /**
     * For a Player, onCollision reads this as the code of the action being carried out.
     */
    public int holdTimer;
    public int idleTicks;
    /**
     * Copied from stage by setAnimation and tick, so placeAimMarker can tell whether the stage
     * just changed.
     */
    public int prevStage;
    public int stage;
    public int ticks;
    public int ageTicks;
    /**
     * A hidden sprite is not painted but still advances its frames in draw.
     */
    public boolean visible;
    public int screenX, screenY;
    /**
     * Two x,y pairs from Game.offsetTable for this pose, made relative to the loaded origin in
     * pixels.
     */
    public int[] offsets = new int[4];
    /**
     * Output of projectPoint, in screen pixels.
     */
    public static int projX, projY;
    /**
     * kickX and kickY are the ball's horizontal velocity in 24.8 units per step. dragX and dragY
     * are the change integrate adds to them each step.
     */
    public static int kickX, kickY, dragX, dragY;
    /**
     * tilt is the spin value, and it also sets how fast the ball sprite animates in draw. spinRate
     * is the change in tilt on the ground.
     */
    public static int tilt, spinRate;
    /**
     * While set, integrate does nothing and draw leaves the ball frame unchanged. step clears it
     * when there is no leader, the leader's blockFlag is set, or a goal is in.
     */
    public static boolean paused;
    // A set piece is being taken: the ball is placed and nobody holds it
    public static boolean setPiece;
    // Predicted positions for the next six steps: (x, y, z) per step
    public static int[] trail = new int[18];
    public static Player lastShooter = new Player();
    /**
     * Counts draws of the ball between frame advances.
     */
    public static int shotCount;
    /**
     * Screen position of the shadow as last drawn under the ball.
     */
    public static int lastScreenX, lastScreenY;
    /**
     * 0 means rolling on the ground and 1 means in flight. integrate switches on it.
     */
    public static int mode;
    /**
     * Per-step braking used by lobs. slideDirX and slideDirY form a unit vector with 8 fraction
     * bits, and slideSteps scales it.
     */
    public static int slideSteps, slideDirY, slideDirX;
    public static boolean isVolley;
    /**
     * Kind of the last launch: 0 low pass, 1 lob or shot, 2 touch by code 3, 3 after a bounce.
     * Only 1 adds the slide braking in flight.
     */
    public static int moveMode;
    /**
     * When set with no leader, tick lets the cursor place the aim marker.
     */
    public static boolean wantsLock;
    /**
     * True only while step simulates ahead. A bounce found in that simulation then does not clear
     * targets or release the leader, because those changes are not part of the saved state.
     */
    public static boolean inUpdate;
    /**
     * Player chosen by tryFinish for the restart. checkBounds reads its team's direction.
     */
    public static Player target;
    public static boolean raceOver;
    /**
     * Save area for step: 14 of the 15 slots are used.
     */
    public static int[] stack = new int[15];
    public static int stackTop;
    // Elapsed play-time clock
    public static long startMillis;
    /**
     * elapsedMillis adds up time while the game state is 4. elapsedSecs is that total in whole
     * seconds.
     */
    public static long elapsedMillis;
    public static int elapsedSecs;
    /**
     * Makes kind 7 fire only once per five-second mark, until its animation finishes.
     */
    public static boolean launched;
    /**
     * First predicted step from trail, read by checkGoal.
     */
    public static int nextX, nextY, nextZ;
    /**
     * Position before the last move. checkGoal works out a line crossing from it.
     */
    public static int prevPosX, prevPosY, prevPosZ;
    public static boolean enabled = true;
    /**
     * Set once a goal counts. It blocks a second count, stops the x reflection of codes 11 and 12,
     * and unpauses the ball.
     */
    public static boolean goalScored;
    /**
     * leader is the player tied to the ball. releaseLeader moves it into prevLeader, and the goal
     * log credits prevLeader.
     */
    public static Player leader, prevLeader;
    /**
     * Written by setState and mapped by resolveMode.
     */
    public static byte stateCode;
    public static short travelAngle;
    /**
     * Size of the kick velocity after the last step. integrate uses it as the spin floor once the
     * ball has nearly stopped.
     */
    public static int speed;
    /**
     * True when the last pass or lob was handed to a visible receiver. resolveMode needs it for
     * states 3, 4 and 8.
     */
    public static boolean hasReceiver;
    /**
     * Incremented each step and zeroed by a kick. Codes 11 and 12 set it to 20 when it was -1.
     */
    public static int frameCounter;

    public Kart() {
        health = 2;
        holdTimer = 1;
        screenX = 0;
        screenY = 0;
    }

    public void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    /**
     * Record layout after two skipped bytes: kind, animation id, flag byte, one skipped byte, then
     * x and y as shorts in pixels, moved into 24.8 form. The next eight bytes are skipped. anim is
     * set before setAnimation uses it, and the origin is set before reset reads it.
     */
    public void loadFrom(byte[] data, int offset) {
        offset += 2;
        kind = data[offset++];
        anim = Game.anims[kind];
        animId = data[offset++] & 0xFF;
        byte flags = data[offset++];
        this.flags[0] = (flags & 1) != 0;
        this.flags[1] = (flags & 2) != 0;
        offset++;
        posX = Game.readShort(data, offset) << 8;
        offset += 2;
        posY = Game.readShort(data, offset) << 8;
        offset += 2;
        offset += 8;
        setAnimation(animId, 1);
        originX = posX;
        originY = posY;
        reset();
    }

    /**
     * An id of -1 stops the sprite. Otherwise it starts at frame 0 with a fresh count and clears
     * holdLast, so a call to setHold(false) has to come after this one.
     */
    public void setAnimation(int v, int restartFrame) {
        prevStage = stage;
        finished = false;
        animId = v;
        if (animId == -1) {
            frameId = -1;
            frameIndex = -1;
        } else {
            frameIndex = 0;
            frameTick = 0;
            frameId = anim.getTileIndex(animId, frameIndex);
            holdLast = false;
        }
    }

    // Shows the frame a caller has just put in frameIndex, restarting its duration if asked
    public void refreshPose(boolean restartTick) {
        if (animId == -1) return;
        frameId = anim.getTileIndex(animId, frameIndex);
        if (restartTick) frameTick = 0;
    }

    /**
     * true freezes the current frame through a negative tick count. false makes the animation stop
     * on its last frame instead of looping.
     */
    public void setHold(boolean on) {
        if (on) frameTick = -1;
        else holdLast = true;
    }

    /**
     * Each call counts one tick and moves on when the count reaches the frame's duration from
     * getTileFlag. With a duration of 3, the frame shows for three calls. reset skips the wait and
     * advances at once. The cast assumes kinds 0 and 1 are Player objects. A hidden player or a
     * frozen or empty animation returns -1 and changes nothing.
     */
    public int advanceFrame(boolean reset) {
        if ((kind == 0 || kind == 1) && ((Player) this).hidden) return -1;
        if (frameId == -1) return -1;
        if (frameTick < 0) return -1;
        if (!reset) {
            frameTick++;
            if (frameTick < anim.getTileFlag(animId, frameIndex)) return frameId;
        }
        frameIndex++;
        // Running past the end either wraps to frame 0 or, with holdLast, stays on the last frame.
        // finished is set in both cases.
        if (frameIndex >= anim.tileCounts[animId]) {
            if (holdLast) {
                frameIndex = anim.tileCounts[animId] - 1;
            } else {
                frameIndex = 0;
            }
            finished = true;
        }
        frameId = anim.getTileIndex(animId, frameIndex);
        frameTick = 0;
        return frameId;
    }

    public void setFlipH(boolean flip) {
        if (flags[0] == flip) return;
        flags[0] = flip;
    }

    public void setFlipV(boolean flip) {
        if (flags[1] == flip) return;
        flags[1] = flip;
    }

    /**
     * Perspective mapping of the 1040 by 600 px pitch (266240 and 153600 in 24.8). The far edge, y
     * 0, goes to screen row 64 and the near edge to row 543, because 153600*479/600 is 122624. x
     * is blended between a near-edge scale of 1088/1040 from 64 px and a far-edge scale of
     * 992/1040 from 112 px, so x 1040 lands at 1152 near and 1104 far. Height moves only the row.
     */
    public static void projectPoint(int posXFixed, int posYFixed, int velZFixed) {
        projY = velZFixed + 139008 + (153600 - posYFixed) * -479 / 600;
        int xLeft = 16384 + posXFixed * 1088 / 1040;
        int xRight = 28672 + posXFixed * 992 / 1040;
        projX = xLeft + ((139008 - (projY - velZFixed)) * (xRight - xLeft) / 122624);
        projX >>= 8;
        projY >>= 8;
    }

    /**
     * Kinds 0, 1, 2 and 4 are projected, and the ball is shifted 2 px right. Kind 6 is left alone
     * because placeAimMarker sets its screen position. Other kinds map pixels straight across.
     */
    public void updateScreen() {
        if (kind == 2 || kind == 0 || kind == 1 || kind == 4) {
            projectPoint(posX, posY, posZ);
            screenX = projX;
            screenY = projY;
            if (kind == 2) screenX += 2;
        } else if (kind != 6) {
            screenX = posX >> 8;
            screenY = posY >> 8;
        }
    }

    /**
     * The arguments are a camera offset, subtracted from the screen position. Every path ends in
     * advanceFrame, and for the ball the frame step depends on spin.
     */
    public void draw(Graphics g, int originX, int originY) {
        if (!visible) {
            advanceFrame(false);
            return;
        }
        int drawX = screenX - originX;
        int drawY = screenY - originY;
        boolean flipH = flags[0];
        boolean flipV = flags[1];
        if (kind == 2) {
            if (paused) {
                advanceFrame(false);
                return;
            }
            // Frame rate follows the size of the spin: z is 16 minus |tilt|/64, and the frame
            // advances once shotCount reaches z/4. At tilt 512, z is 8 and the frame moves every
            // third draw. Below |tilt| 192, z is at least 14, so the frame never moves.
            int cx = tilt > 0 ? tilt : -tilt;
            int z = 16 - (cx >> 6);
            if (shotCount++ >= z / 4 && z < 14) {
                shotCount = 0;
                advanceFrame(false);
            }
            // The shadow is drawn on the ground under the ball, before the ball so the ball covers
            // it. It switches to frame set 1 once the ball is more than 15 px up (-3840).
            Game.shadow.setPosition(posX, posY, 0);
            Game.shadow.updateScreen();
            Game.shadow.setAnimation(posZ < -3840 ? 1 : 0, 1);
            Game.shadow.draw(g, Game.screenW - 1, Game.screenH - 1);
            lastScreenX = Game.shadow.screenX;
            lastScreenY = Game.shadow.screenY;
            anim.paintFrame(g, drawX, drawY, flipH, flipV, frameId, 0);
            return;
        } else {
            byte variant = 0;
            if (kind == 0 || kind == 1) {
                Player player = (Player) this;
                if (kind == 0) variant = player.lap.teamIndex;
                if (player.hidden) {
                    // A hidden player is shown as the overlay image 32 px above its spot, with the
                    // clip reset to the 176 by 220 area.
                    g.setClip(0, 0, 176, 220);
                    g.drawImage(Game.overlayImage, drawX, drawY - 32, Graphics.TOP | Graphics.LEFT);
                } else {
                    anim.paintFrame(g, drawX, drawY, flipH, flipV, frameId, variant);
                }
            } else {
                anim.paintFrame(g, drawX, drawY, flipH, flipV, frameId, variant);
            }
        }
        advanceFrame(false);
    }

    /**
     * Even offsets take away originX and odd ones take away originY, both in pixels. The ball also
     * loses its spin, leaders and state.
     */
    public void reset() {
        for (byte i = 0; i < 4; i++) {
            offsets[i] = Game.offsetTable[pose][i] - (((i & 1) == 0 ? originX : originY) >> 8);
        }
        posZ = 0;
        gravity = 0;
        velZ = 0;
        updateScreen();
        switch (kind) {
            case 2:
                spinRate = 0;
                tilt = 0;
                prevLeader = leader = null;
                setState(0);
                break;
            case 5:
                // Each kind-5 reset scans every kart. Those left of x 200 px become leftKart and
                // the rest rightKart. The scan runs downward, so the lowest index on each side is
                // kept.
                for (int n = Game.kartCount - 1; n >= 0; n--) {
                    Kart k = Game.karts[n];
                    if (k != null && k.kind == 5) {
                        if ((k.posX >> 8) < 200) {
                            Game.leftKart = k;
                        } else {
                            Game.rightKart = k;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false, without counting ticks, while the sprite has no frame. Otherwise it counts
     * ticks and runs the step for its kind.
     */
    public boolean tick(int force, int dt) {
        if (frameId == -1) return false;
        prevStage = stage;
        ticks++;
        ageTicks++;
        switch (kind) {
            case 2:
                step();
                break;
            case 5:
                boolean home = this == Game.rightKart;
                setFlipH(home);
                break;
            case 6:
                // Only the cursor instance moves the marker, and only while the home player is
                // under control type 0 and in shooting range. With no leader it also needs
                // wantsLock. With a leader, that leader must be under control type 0 and
                // reclaimLock must be clear.
                if (this == Game.cursor) {
                    Player u = Game.homeControlled;
                    if (u.lap.controlType == 0 && u.inShootingRange()) {
                        if (leader == null && wantsLock) {
                            placeAimMarker(u, Game.cursor);
                        } else if (leader != null && leader.lap.controlType == 0 && !Player.reclaimLock) {
                            placeAimMarker(u, Game.cursor);
                        }
                    }
                }
                break;
            case 7:
                // At the fifth second, once: hides the leader, stops the clock by clearing
                // startMillis, and throws the ball with code 13 from the ball's spot. This needs a
                // non-null leader. The kick values are static, so they reach the ball even though
                // this kart receives the call.
                if (elapsedSecs == 5 && !launched) {
                    launched = true;
                    startMillis = 0L;
                    leader.hidden = true;
                    leader.clearBallPossession();
                    setPosition(Game.ball.posX, Game.ball.posY, Game.ball.posZ);
                    setAnimation(0, 1);
                    onCollision(null, 13);
                }
                if (finished) {
                    launched = false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    // Moves the cursor marker to the goal line at the height given by the bar.
    public void placeAimMarker(Player player, Kart marker) {
        int cursorY = 58 / 2 - Player.meterWidth / 2;
        int dy = Player.meterPos - cursorY;
        if (Player.meterWidth == 0) {
            Player.meterWidth = 1;
        }
        dy = dy * 102 / Player.meterWidth;
        int worldX = player.lap.attacksRight ? 1040 : 0;
        int worldY = dy + 249;
        if (worldY <= 0) {
            worldY = 0;
        }
        if (worldY >= 600) {
            worldY = 600;
        }
        Game.cursor.posX = worldX << 8;
        Game.cursor.posY = worldY << 8;
        projectPoint(Game.cursor.posX, Game.cursor.posY, 0);
        Game.cursor.screenX = projX;
        Game.cursor.screenY = projY;
        if (player.lap.attacksRight) {
            setFlipH(false);
        } else {
            setFlipH(true);
        }
        stage = 1;
        // The marker's animation restarts only when the stage differs from the one tick saved, so
        // holding the same stage does not restart it every tick.
        if (prevStage != stage) {
            marker.setAnimation(stage, 1);
        }
    }

    /**
     * Clamps speed to 0..2048, turns the direction index into a table angle, and splits the speed
     * into kickX and kickY. It also clears slideSteps so no lob braking carries over.
     */
    public void computeKick(Kart other, int direction, int speed, boolean highAngle) {
        slideSteps = 0;
        kickX = 0;
        kickY = 0;
        speed = Player.clamp(speed, 0, 2048);
        int idx = Player.indexToAngle(direction);
        kickX = speed * Game.cosTable[idx] >> 8;
        kickY = speed * Game.sinTable[idx] >> 8;
    }

    // Starts the response to an event: the code selects the kind of kick, hit or bounce.
    public void onCollision(Player player, int code) {
        // Codes 2, 3 and 5 use player, so they need it non-null. Codes 4, 12 and 13 come with null
        // and leave wantsLock unchanged.
        if (player != null) {
            if (player.lap.controlType == 0 && !Player.reclaimLock) {
                wantsLock = true;
            } else if (code == 11 || code == 12 || code == 3) {
                wantsLock = true;
            } else {
                wantsLock = false;
            }
        }
        slideSteps = 0;
        switch (code) {
            case 2:
                // With no leader, the player is reset first. A different leader cancels the kick
                // and skips the clean-up below.
                if (leader == null) player.resetAndUpdate();
                else if (leader != player) { Player.aimTimer = 0; break; }
                if ((player.holdTimer == 24 || player.holdTimer == 57) && player.kickState == 2
                        || player.holdTimer == 19 || player.holdTimer == 20 || player.holdTimer == 21
                        || player.holdTimer == 157 || player.holdTimer == 152 || player.holdTimer == 149) {
                    // Lob toward the player's target, slowed by drag along the flight line
                    isVolley = player.holdTimer == 24;
                    moveMode = 1;
                    int dx = player.kickTargetX - this.posX;
                    int dy = player.kickTargetY - this.posY;
                    // At least a pixel, so a target on the ball's own spot does not divide by zero
                    int dist = Math.max(1, Game.distance(dx, dy) >> 8);
                    int t = 0;
                    // Speed is a tenth of the distance, kept between 15 and 40 px per step. At 200
                    // px: speed 5120, total 5120, slide 1280, t 3840, and slideSteps =
                    // (3840-1280)/20 = 128. Along x, slideDirX is 256 and kickX is 3840, so the
                    // ball starts at 15 px per step and loses 0.5 px each step in the air.
                    int speed = Player.clamp(dist / 10 << 8, 3840, 10240);
                    if ((speed >> 8) == 0) speed = 256;
                    int total = (2 * (dist << 8) * 1000 / speed << 8) / 1000;
                    int slide;
                    if (total - 1280 < 1280) slide = total * 3 >> 3;
                    else slide = 1280;
                    t = total - slide;
                    slideSteps = (t - slide) / (speed >> 8);
                    // The unit direction is in 8-bit fraction form, because dx/dy are 24.8 and
                    // dist is in pixels.
                    slideDirY = dy / dist;
                    slideDirX = dx / dist;
                    kickX = t * dx / dist >> 8;
                    kickY = t * dy / dist >> 8;
                    // A volley has a 2-in-10 chance of going down at once. Otherwise the upward
                    // speed grows with speed squared and with the room below 12 px of height. At
                    // 20 px and ground level, velZ = -(6144+51200)/40 = -1433.
                    if (Game.randomRange(0, 10) < 2 && isVolley) {
                        velZ = 512;
                    } else {
                        int speedPx = speed >> 8;
                        velZ = -((2 * (3072 - Math.abs(this.posZ)) + 128 * speedPx * speedPx) / (2 * speedPx));
                    }
                    int snapX = kickX;
                    int snapY = kickY;
                    int snapVZ = velZ;
                    int snapPX = this.posX;
                    int snapPY = this.posY;
                    int snapPZ = this.posZ;
                    while (!(snapPZ >= -128 && snapVZ > 0)) {
                        snapX += -(slideSteps * slideDirX >> 8);
                        snapY += -(slideSteps * slideDirY >> 8);
                        snapVZ += 128;
                        snapPX += snapX;
                        snapPY += snapY;
                        snapPZ += snapVZ;
                    }
                    tilt = -400;
                    // A visible target takes the ball at once and the kicker lets go. Both teams'
                    // slots are reset in either case.
                    if (Player.currentTarget == null || Player.currentTarget.hidden) {
                        hasReceiver = false;
                    } else {
                        player.releaseControl();
                        Player.currentTarget.claimBall();
                        hasReceiver = true;
                    }
                    Game.laps[0].resetSlots();
                    Game.laps[1].resetSlots();
                    mode = 1;
                    // Action codes 57 and 149 get state 8 instead of 4. resolveMode treats both alike
                    // when hasReceiver.
                    if (player.holdTimer != 57 && player.holdTimer != 149) {
                        setState(4);
                    } else {
                        setState(8);
                    }
                } else if ((player.holdTimer == 57 || player.holdTimer == 24)
                        && player.kickState == 7) {
                    lastShooter = player;
                    moveMode = 1;
                    Projectile shot = player.shots.items[0];
                    shot.aimX = Player.shotX;
                    shot.aimY = Player.shotY;
                    shot.fromX = this.posX;
                    shot.fromY = this.posY;
                    int dx = Player.shotX - this.posX;
                    int dy = Player.shotY - this.posY;
                    int distToTarget = Game.distance(dx, dy) >> 8;
                    int launchSpeed;
                    // Beyond 300 px, 150 is taken off the distance used to choose the speed, but
                    // the direction still uses the true distance. A low shot (shotHeight up to
                    // 3584) from a ball already in the air always gets velZ 256, so it drops.
                    int dist = distToTarget > 300 ? distToTarget - 150 : distToTarget;
                    if (dist < 200) {
                        if (Player.shotHeight <= 3584) {
                            launchSpeed = 2720;
                            if (this.posZ < 0) velZ = 256;
                        } else {
                            launchSpeed = 800 + 1760;
                            velZ = -(640 + ((Player.shotHeight - Math.abs(this.posZ)) / 10));
                        }
                    } else if (Player.shotHeight <= 3584) {
                        // Long low shot: one px per step for each 32 px. At 400 px, dist becomes
                        // 250, giving 1792, with velZ -1536.
                        launchSpeed = (dist / 32) << 8;
                        velZ = -2048;
                        velZ = velZ * 3 >> 2;
                        if (this.posZ < 0) velZ = 256;
                    } else {
                        launchSpeed = 800 + 1760;
                        velZ = -(2048 + ((Player.shotHeight - Math.abs(this.posZ)) / 32));
                    }
                    kickX = launchSpeed * dx / distToTarget >> 8;
                    kickY = launchSpeed * dy / distToTarget >> 8;
                    // This branch already needs kickState 7, so any target nearer than 120 px gets
                    // 1.5 times the speed and a random rise or drop.
                    if (player.kickState == 7 && distToTarget < 120) {
                        kickX = 3 * kickX / 2;
                        kickY = 3 * kickY / 2;
                        if (Game.randomRange(0, 2) == 0) {
                            velZ = -Game.randomRange(0, 1024);
                        } else {
                            velZ = Game.randomRange(0, 512);
                        }
                    }
                    tilt = Game.randomRange(0, 512);
                    if (velZ < 0 || this.posZ < 0) mode = 1;
                    else mode = 0;
                    setState(2);
                } else if (player.holdTimer == 7 || player.holdTimer == 6 || player.holdTimer == 9
                        || player.holdTimer == 10 || player.holdTimer == 156) {
                    // Low pass toward the player's target
                    moveMode = 0;
                    int dx = player.kickTargetX - this.posX;
                    int dy = player.kickTargetY - this.posY;
                    int dist = Game.distance(dx, dy);
                    int distPx = dist >> 8;
                    // The divisor grows with distance in bands: under 20 px it is 2, 20 to 49 px
                    // give 4, then it is a tenth of the distance less 2, 5 or 7. Horizontal speed
                    // is the distance over this divisor. At 120 px: divisor 7, about 17 px per
                    // step, velZ -224, which stays on the ground.
                    int yScale = distPx / 10;
                    if (yScale < 2) yScale = 2;
                    else if (2 <= yScale && yScale < 5) yScale = 4;
                    else if (5 <= yScale && yScale <= 10) yScale -= 2;
                    else if (10 <= yScale && yScale <= 15) yScale -= 5;
                    else if (yScale > 15) yScale -= 7;
                    int factor;
                    if (distPx >= 200) {
                        factor = dist / yScale;
                        // For 100 px and more the rise is divisor times 32, so passes with a
                        // divisor above 8, such as 200 px with divisor 13 and velZ -416, go into
                        // flight. A ball more than 8 units down (posZ > 8) drops instead.
                        velZ = -((yScale * 128) >> 1);
                        velZ >>= 1;
                        if (this.posZ > 8) velZ = 256;
                    } else if (distPx >= 100) {
                        factor = dist / yScale;
                        velZ = -((yScale * 128) >> 1);
                        velZ >>= 1;
                        if (this.posZ > 8) velZ = 256;
                    } else if (distPx >= 50) {
                        factor = dist / yScale;
                        velZ = 0;
                    } else {
                        factor = dist / yScale;
                        velZ = 0;
                    }
                    dx = factor * dx / dist;
                    kickX = dx;
                    dy = factor * dy / dist;
                    kickY = dy;
                    if (Math.abs(velZ) <= 256) mode = 0;
                    else mode = 1;
                    tilt = -1 * Game.randomRange(256, 768);
                    // Here the slots are reset only when no receiver takes the pass, unlike the
                    // lob above.
                    if (Player.currentTarget == null || Player.currentTarget.hidden) {
                        hasReceiver = false;
                        Game.laps[0].resetSlots();
                        Game.laps[1].resetSlots();
                    } else {
                        player.releaseControl();
                        Player.currentTarget.claimBall();
                        hasReceiver = true;
                    }
                    setState(3);
                } else if (player.holdTimer == 13 || player.holdTimer == 14
                        || player.holdTimer == 16 || player.holdTimer == 15) {
                    // Shot toward the aim point
                    lastShooter = player;
                    Projectile shot = player.shots.items[0];
                    shot.aimX = Player.shotX;
                    shot.aimY = Player.shotY;
                    shot.fromX = this.posX;
                    shot.fromY = this.posY;
                    int dx = Player.shotX - this.posX;
                    int dy = Player.shotY - this.posY;
                    int dist = Game.distance(dx, dy) >> 8;
                    int shotSpeed;
                    // From 150 to 220 px the speed is one px per 11 px of distance. Low shots at
                    // other distances get 4096 raised by 16/15 six times in integer steps, which
                    // is 6030, about 23.6 px per step.
                    if (dist >= 150 && dist <= 220) {
                        if (Player.shotHeight <= 3584) {
                            shotSpeed = dist / 11 << 8;
                            velZ = -704;
                            velZ = velZ * 3 >> 2;
                            if (this.posZ < 0) velZ = 256;
                        } else {
                            shotSpeed = 4096;
                            velZ = -((Player.shotHeight - Math.abs(this.posZ)) / 11 + 704);
                        }
                    } else if (Player.shotHeight <= 3584) {
                        shotSpeed = 4096;
                        for (int n = 0; n < 6; n++) {
                            shotSpeed = shotSpeed * 16 / 15;
                        }
                        if (this.posZ < 0) velZ = 256;
                    } else {
                        shotSpeed = 4096;
                        velZ = -((Player.shotHeight - Math.abs(this.posZ)) / 6 + 384);
                    }
                    tilt = Game.randomRange(768, 1024);
                    kickX = shotSpeed * dx / dist >> 8;
                    kickY = shotSpeed * dy / dist >> 8;
                    if (velZ >= 0 && this.posZ >= 0) mode = 0;
                    else mode = 1;
                    setState(2);
                }
                // Clean-up for every case-2 kick, including one that matched no branch: the player
                // stops kicking and loses the ball, the frame counter and aim timer restart, and
                // event 4 is queued if events are on.
                player.kickState = 0;
                player.clearBallPossession();
                Player.aimTimer = 0;
                frameCounter = 0;
                Player.resetGameFlags();
                if (Game.instance.eventsEnabled()) {
                    Game.instance.queueEvent((byte) 4);
                }
                break;
            case 3:
                moveMode = 2;
                if (player.holdTimer == 5 || player.holdTimer == 47
                        || player.holdTimer == 48 || player.holdTimer == 203) {
                    // A ball above 6 px (-1536) drops straight down. A lower one pops up and
                    // creeps toward the player's facing at 80.
                    if (this.posZ < -1536) {
                        velZ = 336;
                        kickY = kickX = 0;
                    } else {
                        velZ = -336;
                        aimFromTarget(player, 0, 1, 80);
                    }
                }
                // Moves spin 256 toward zero, and never past it: 600 becomes 344, and 200 becomes
                // 0.
                tilt = Game.signOf(tilt) * (Math.abs(tilt) <= 256 ? 0 : Math.abs(tilt) - 256);
                if (this.posZ <= -128 || velZ < 0) {
                    mode = 1;
                } else {
                    mode = 0;
                }
                break;
            case 4:
                // Bounce on the ground
                if (moveMode == 1) {
                    // A lob's first real bounce that still goes up by more than 1 px ends the
                    // pass: targets are cleared, the leader is released and the slots are reset.
                    // The simulation in step skips this because it cannot undo these changes.
                    if (!inUpdate && velZ > 256) {
                        Player.secondaryTarget = Player.currentTarget = null;
                        releaseLeader();
                        Game.laps[0].resetSlots();
                        Game.laps[1].resetSlots();
                        setState(6);
                    }
                    // A lob keeps half its horizontal speed after a bounce, and any other ball
                    // keeps 176/256. velZ is reversed at 160/256, so a landing at 1024 bounces up
                    // at -640. Once it is within 256, the ball rolls.
                    kickX = 16 * kickX * 8 >> 8;
                    kickY = 16 * kickY * 8 >> 8;
                } else {
                    kickX = 16 * kickX * 11 >> 8;
                    kickY = 16 * kickY * 11 >> 8;
                }
                moveMode = 3;
                velZ = -1 * Game.signOf(velZ) * ((Math.abs(velZ) * 160) >> 8);
                // Spin of 256 or more loses a sixteenth, so 512 becomes 480. Lower spin gains 256.
                if (tilt >= 256) tilt += -Math.abs(tilt) * 16 >> 8;
                else tilt += 256;
                if (Math.abs(velZ) <= 256) mode = 0;
                else mode = 1;
                break;
            case 5:
                // Only the ball holder can touch it here. holdTimer 1 and 142 steer and push the
                // ball along the facing when the player is close and speedScale is 1024 or less.
                // The other codes aim at a point around the player.
                if (!player.isHolder) break;
                if (player.holdTimer == 1 || player.holdTimer == 142) {
                    player.steerToward(player.facing);
                    if (player.closeToBall && player.speedScale <= 1024) {
                        launchAlong(player, player.speedScale + 128);
                    }
                } else if (player.holdTimer == 29 || player.holdTimer == 30
                        || player.holdTimer == 206 || player.holdTimer == 207) {
                    aimFromTarget(player, 4, 4, player.speedScale + 256);
                    tilt = Game.randomRange(256, 768);
                } else if (player.holdTimer == 27 || player.holdTimer == 204
                        || player.holdTimer == 28 || player.holdTimer == 205) {
                    aimFromTarget(player, player.holdTimer != 27 && player.holdTimer != 204 ? 2 : -2,
                            3, player.speedScale - 256);
                    tilt = Game.randomRange(256, 512);
                } else if (player.holdTimer == 59 || player.holdTimer == 60) {
                    aimFromTarget(player, player.holdTimer == 59 ? -1 : 1, 5, player.speedScale + 256);
                    tilt = Game.randomRange(256, 512);
                }
                // A ball more than 10 px up (-2560) moves at half speed.
                if (posZ < -2560) {
                    kickX /= 2;
                    kickY /= 2;
                }
                setState(1);
                break;
            case 11:
            case 12:
                // A rebound reverses x, unless a goal is in, and scales both parts by
                // randomRange(160, 224)/256.
                if (!goalScored) {
                    kickX = -(kickX * Game.randomRange(160, 224)) >> 8;
                }
                kickY = kickY * Game.randomRange(160, 224) >> 8;
                if (frameCounter == -1) frameCounter = 20;
                else frameCounter = 0;
                if (Game.inShootOut && code == 12 && !Game.instance.isBusy()) {
                    Game.instance.queueEvent((byte) 36);
                }
                setState(6);
                break;
            case 13:
                // Random drift of up to 8 px each way and a rise of 4 to 8 px. The rise is written
                // to Game.ball.velZ because velZ belongs to each instance and this call can come
                // from another kart.
                kickX = Game.randomRange(-8, 8) << 8;
                kickY = Game.randomRange(-8, 8) << 8;
                Game.ball.velZ = -(Game.randomRange(4, 8) << 8);
                tilt = Game.randomRange(256, 768);
                setState(6);
                if (Math.abs(Game.ball.velZ) <= 256) mode = 0;
                else mode = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Aims from the ball toward a point dist steps from the player along the direction facing+dir,
     * and the kick moves at speed toward it. The byte cast and &7 wrap the index: facing 0 with
     * dir -2 gives 6.
     */
    public void aimFromTarget(Player player, int dir, int dist, int speed) {
        byte d = (byte) (player.facing + dir);
        int dx = player.posX + Game.dirX[d & 7] * dist - posX;
        int dy = player.posY + Game.dirY[d & 7] * dist - posY;
        int idx = Game.angleOf(dx, dy);
        int vx = speed * Game.cosTable[idx] >> 8;
        kickX = vx;
        vx = speed * Game.sinTable[idx] >> 8;
        kickY = vx;
    }

    /**
     * Kicks along the player's facing. Spin is random within a 256-wide band that starts at 256
     * times a fifth of the pixel speed: 2560 gives a band from 512 to 768.
     */
    public void launchAlong(Player player, int speed) {
        int idx = Player.indexToAngle(player.facing);
        if (player.kickState != 0) {}
        int vx = speed * Game.cosTable[idx] >> 8;
        kickX = vx;
        vx = speed * Game.sinTable[idx] >> 8;
        kickY = vx;
        int scidx = (speed >> 8) / 5;
        vx = Game.randomRange(scidx << 8, (scidx << 8) + 256);
        tilt = vx;
    }

    /**
     * One step of motion for the current mode. It changes only velocities and spin, and step adds
     * them to the position.
     */
    public void integrate() {
        if (paused) return;
        switch (mode) {
            case 0:
                // On the ground: friction slows the ball and its spin.
                velZ = 0;
                posZ = 0;
                // Friction takes away a sixteenth each step, so kickX 1600 becomes 1500. Spin
                // fades the same way above 2 px per step. Below that it follows the last speed, at
                // least 256. Under 16 on both axes the ball stops dead.
                int dx = -kickX * 16 >> 8;
                dragX = dx;
                dx = -kickY * 16 >> 8;
                dragY = dx;
                int groundSpeed = Game.distance(kickX, kickY);
                if (groundSpeed > 512) {
                    spinRate = -tilt * 16 >> 8;
                    tilt += spinRate;
                } else {
                    tilt = speed <= 256 ? 256 : speed;
                }
                kickX += dragX;
                kickY += dragY;
                if (Math.abs(kickX) < 16 && Math.abs(kickY) < 16) {
                    tilt = 0;
                    kickX = kickY = 0;
                }
                break;
            case 1:
                // In flight: drag along the lob line, then gravity.
                if (moveMode == 1) {
                    dragX = -(slideSteps * slideDirX >> 8);
                    dragY = -(slideSteps * slideDirY >> 8);
                    kickX += dragX;
                    kickY += dragY;
                }
                // Gravity adds 128 each step. A ball within half a pixel of the ground and going
                // down bounces through code 4.
                gravity = 128;
                velZ += gravity;
                if (posZ >= -128 && velZ > 0) onCollision(null, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Net area behind either goal line, up to 36 px deep (9216), across the mouth from 249 px to
     * 351 px (63744 to 89856). These are the same limits that placeAimMarker uses.
     */
    public boolean inZone(int x, int y) {
        return ((x <= 0 && x >= -9216) || (x >= 266240 && x <= 275456))
                && y > 63744 && y < 89856;
    }

    /**
     * Needs a trail filled by this step and the previous position. It turns the move into post,
     * bar and net rebounds, or a goal.
     */
    public void checkGoal() {
        // Kind-5 karts whose animation has run out go back to animation 0, each facing its own
        // side.
        if (Game.leftKart.finished && Game.leftKart.animId != 0) {
            Game.leftKart.setFlipH(false);
            Game.leftKart.setAnimation(0, 1);
        }
        if (Game.rightKart.finished && Game.rightKart.animId != 0) {
            Game.rightKart.setFlipH(true);
            Game.rightKart.setAnimation(0, 1);
        }
        nextX = trail[0];
        nextY = trail[1];
        nextZ = trail[2];
        // The ball counts as on the right goal's side past the halfway x of 520 px (133120).
        boolean side = this.posX > 133120;
        if (this.posX == 0) return;
        int vx = this.posX - prevPosX;
        int vy = this.posY - prevPosY;
        int vz = this.posZ - prevPosZ;
        int crossX = 0;
        int inMouth = 0;
        int inZRange = 0;
        int crossY = 0;
        int crossZ = -256000;
        if (vx != 0) {
            // Where the last step crossed the goal line
            if ((this.posX < 0 && prevPosX >= 0) || (this.posX > 266240 && prevPosX <= 266240))
                crossX = 1;
            // Goes back along the last step to the goal line. Going from x 2 px to -2 px while y
            // rises from 296 px to 300 px gives a crossing y of 298 px, inside the mouth. The
            // height must be below the bar at 28 px (-7168).
            int ref = side ? 266240 : 0;
            crossY = this.posY - vy * (this.posX - ref) / vx;
            if (crossY > 63744 && crossY < 89856) inMouth = 1;
            else inMouth = 0;
            crossZ = this.posZ - vz * (this.posX - ref) / vx;
            if (crossZ > -7168) inZRange = 1;
            else inZRange = 0;
        }
        // More than 30 px from both goal lines, nothing here applies.
        if (posX > 7680 && posX < 258560) return;
        // A crossing on the next predicted step rebounds as code 12 in two cases. One is inside
        // the mouth with the mean height within 3 px of the bar. The other is a mean y within 3 px
        // of either post while below the bar.
        if (((nextX < 0 && posX > 0) || (nextX > 266240 && posX < 266240))
                && (posY > 63744 && posY < 89856 && Math.abs((this.posZ + nextZ >> 1) + 7168) < 768
                || ((nextY + posY >> 1 > 62976 && nextY + posY >> 1 < 64512)
                || (nextY + posY >> 1 > 89088 && nextY + posY >> 1 < 90624))
                && (nextZ + posZ >> 1) >= -7168)) {
            onCollision(null, 12);
            return;
        }
        // Passing into or out of the net area through its side, below the bar, sends the ball back
        // at 1 px per step. Inside the net, crossing bar height reverses velZ at a quarter.
        if (inZone(posX, posY) != inZone(nextX, nextY) && (nextZ + posZ >> 1) >= -7168
                && (posX <= 0 || nextX >= 0) && (posX >= 266240 || nextX <= 266240)) {
            kickX = -1 * Game.signOf(kickX) << 8;
            kickY = -1 * Game.signOf(kickY) << 8;
        } else if (((posX < 0 && posX > -9216) || (posX > 266240 && posX < 275456))
                && posY > 63744 && posY < 89856
                && (posZ >= -7168 && nextZ <= -7168 || posZ <= -7168 && nextZ >= -7168)) {
            velZ = -velZ >> 2;
        }
        // Goal scored
        if (crossX != 0 && inMouth != 0 && inZRange != 0 && !goalScored && Game.gameState == 4) {
            goalScored = true;
            if (Game.inShootOut) {
                Lap lap = Game.laps[Game.shootOutSide];
                lap.markers[lap.markIndex % 5] = 1;
                if (!Game.instance.isBusy()) {
                    // The team whose attacksRight matches the crossing side is credited.
                    int last = Game.laps[0].attacksRight == side ? 0 : 1;
                    Game.laps[last].active = true;
                    Game.laps[1 - last].active = false;
                    Game.instance.queueEvent((byte) 34);
                    Game.hint = 0;
                }
            } else {
                int last = Game.laps[0].attacksRight == side ? 0 : 1;
                Game.laps[last].score++;
                Game.laps[last].active = true;
                Game.laps[1 - last].active = false;
                Game.laps[last].ended = false;
                Game.laps[1 - last].ended = true;
                Game.instance.queueEvent((byte) 34);
                Game.hint = 0;
                if (Game.cupMode == 1 && Game.hasCup) {
                    Game.playCue(23);
                    Game.instance.sendMessage(148);
                }
                Player f = prevLeader;
                // Each goal takes two bytes of goalLog: the scorer code, then the minute.
                int slot = Game.laps[0].score + Game.laps[1].score - 1;
                byte roleId = f.lap.teamIndex;
                Game.goalLog[slot * 2] = (byte) (roleId * 11 + f.index);
                // Scales the ticks played to a 45-minute half. One third of halfTicks gives minute
                // 15.
                long tick = Game.totalTicks * (long) 45 * 60L;
                byte min = (byte) (tick / Game.halfTicks / 60L);
                // Minutes are capped at 45. In the second half 45 is added, so the second
                // half stores 46..90.
                if (min > 45) min = 45;
                if (Game.firstHalf) {
                    Game.goalLog[slot * 2 + 1] = min;
                } else {
                    Game.goalLog[slot * 2 + 1] = (byte) (min + 45);
                }
            }
        }
    }

    public void setState(int newState) {
        stateCode = (byte) newState;
    }

    /**
     * Maps state 1 to 3, state 3 to 2 with a receiver, and states 4 and 8 to 1 with a receiver.
     * Every other case gives 0.
     */
    public byte resolveMode() {
        if (stateCode == 1)
            return 3;
        if (stateCode == 3 && hasReceiver)
            return 2;
        if (stateCode == 4 || stateCode == 8) {
            if (hasReceiver)
                return 1;
        } else {
            if (stateCode == 0)
                return 0;
            if (stateCode == 2)
                return 0;
            if (stateCode == 7)
                return 0;
            if (stateCode == 6)
                return 0;
        }
        return 0;
    }

    /**
     * Also clears startMillis, so the next step zeroes the play clock.
     */
    public void releaseLeader() {
        if (leader != null) prevLeader = leader;
        leader = null;
        startMillis = 0L;
        setAnimation(0, 1);
    }

    /**
     * During the shoot-out this only queues event 36 and reports failure, so callers must
     * stop.
     */
    public boolean tryFinish() {
        if (Game.inShootOut) {
            if (!Game.instance.isBusy()) {
                Game.instance.queueEvent((byte) 36);
            }
            return false;
        }
        // Pending events are flushed before event 35 is queued. target falls back to the last
        // leader, and checkBounds then reads it, so one of the two must be set.
        Player.resetGameFlags();
        Game.instance.flushEvents();
        Game.instance.queueEvent((byte) 35);
        Game.ticker = 0;
        target = leader == null ? prevLeader : leader;
        Game.selectedIndex = 0;
        wantsLock = false;
        return true;
    }

    /**
     * Only during game state 4. Past a goal line, the team of target decides the restart: if it
     * attacks that end the restart is a goal kick (8), and if it defends it, a corner (6). The
     * corner or side is chosen by which half the ball is in, split at 300 px (76800). Past a
     * touchline it is a throw-in (7) at the ball's x.
     */
    public void checkBounds() {
        if (Game.gameState != 4) return;
        if (this.posX < 0) {
            if (!tryFinish()) return;
            if (target.lap.attacksRight) {
                Game.screenCode = 6;
                Game.cornerCode = this.posY < 76800 ? (byte) 0 : (byte) 1;
            } else {
                Game.screenCode = 8;
                Game.goalKickTop = this.posY < 76800;
                Game.goalKickLeft = true;
                Projectile.lastSlot = -1;
            }
        } else if (this.posX > 266240) {
            if (!tryFinish()) return;
            if (!target.lap.attacksRight) {
                Game.screenCode = 6;
                Game.cornerCode = this.posY < 76800 ? (byte) 2 : (byte) 3;
            } else {
                Game.screenCode = 8;
                Game.goalKickTop = this.posY < 76800;
                Game.goalKickLeft = false;
                Projectile.lastSlot = -1;
            }
        } else if (this.posY < 0 || this.posY > 153600) {
            if (!tryFinish()) return;
            Game.screenCode = 7;
            Game.throwInLine = this.posY < 76800 ? (byte) 0 : (byte) 1;
            Game.throwInX = this.posX;
        }
    }

    public void push(int v) { stack[stackTop++] = v;}
    /**
     * pop also counts upward, so after stackTop goes back to 0 the values come out in the order
     * they were pushed.
     */
    public int pop() { return stack[stackTop++];}

    public void step() {
        // Integration runs before the move, so a bounce found there changes this step's velocity.
        // The snapshot is taken after the move.
        if (leader == null || leader.blockFlag != 0 || goalScored) paused = false;
        integrate();
        prevPosX = posX;
        prevPosY = posY;
        prevPosZ = posZ;
        posX += kickX;
        posY += kickY;
        posZ += velZ;
        // Save the state, simulate six steps ahead into trail, then restore it
        stackTop = 0;
        push(posX);
        push(posY);
        push(posZ);
        push(kickX);
        push(kickY);
        push(velZ);
        push(tilt);
        push(dragX);
        push(dragY);
        push(gravity);
        push(spinRate);
        push(mode);
        push(moveMode);
        push(stateCode);
        // The six simulated steps fill trail with x, y, z per step. Everything integrate or a
        // code-4 bounce can change is in the snapshot, and is restored in the same order.
        inUpdate = true;
        for (int i = 0; i < 6; i++) {
            integrate();
            posX += kickX;
            posY += kickY;
            posZ += velZ;
            trail[i * 3 + 0] = posX;
            trail[i * 3 + 1] = posY;
            trail[i * 3 + 2] = posZ;
        }
        inUpdate = false;
        stackTop = 0;
        posX = pop();
        posY = pop();
        posZ = pop();
        kickX = pop();
        kickY = pop();
        velZ = pop();
        tilt = pop();
        dragX = pop();
        dragY = pop();
        gravity = pop();
        spinRate = pop();
        mode = pop();
        moveMode = pop();
        stateCode = (byte) pop();
        checkGoal();
        checkBounds();
        // Direction comes from the pixel velocity. A still ball takes the leader's facing.
        travelAngle = (short) Game.angleOf(kickX >> 8, kickY >> 8);
        if (kickX == 0 && kickY == 0 && leader != null)
            travelAngle = (short) Player.indexToAngle(leader.facing);
        Player.aimAngle = Player.angleToIndex(travelAngle);
        speed = Game.distance(kickX, kickY);
        frameCounter++;
        // The clock stays at zero while the timer is off or startMillis is clear. It builds up
        // from wall time only in game state 4.
        if (!Game.timerRunning || startMillis == 0L)
            elapsedMillis = elapsedSecs = 0;
        else if (Game.gameState == 4) {
            long now = System.currentTimeMillis();
            elapsedMillis += now - startMillis;
            startMillis = now;
            int before = elapsedSecs;
            elapsedSecs = (int) (elapsedMillis / 1000L);
            // Started once, as the clock reaches 4 s, so that it plays through
            if (elapsedSecs == 4 && before != 4) setAnimation(1, 1);
        }
    }
}
