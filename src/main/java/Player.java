/*
 * Runs one footballer on a pitch kept in fixed point, where 256 raw units make one pitch unit (x
 * runs 0..1040 and y 0..600 in the constants used here), whether keys or the computer drive him.
 * Each tick, tick calls think, which refreshes ball distance and facing through updateTarget. The
 * key-driven player then reads input through chooseTarget and handleKick, while other field
 * players pick a tactical state in runStateMachine, and updateAction plays out the action code
 * held in holdTimer. Kicks end in passToTarget, longPass, forwardPass, crossPass or kickToGoal,
 * which fill static receive or shot fields and hand the ball over through Game.ball.onCollision.
 * The statics and the Lap.roleSlots counters are shared by every player, so each slot claim needs
 * its matching release.
 */
import javax.microedition.lcdui.Graphics;

public class Player extends Kart {
    /**
     * Goal distance in pitch units. -1 marks it stale; updateTarget writes -1 on every full
     * update, and getGoalDistance refills it.
     */
    private int cachedGoalDistance;
    /**
     * This is -1 until findNearestOpponent runs in the current frame. It holds an index into
     * otherLap.players, not into lap.players.
     */
    public byte cachedNearestIndex;
    /**
     * Raw distance (pitch units times 256) to the opponent at cachedNearestIndex, filled by
     * findNearestOpponent.
     */
    public int nearestDistance;
    /**
     * Raw distance to the nearest opponent that also passes isNearPlayer, or 102400 when none
     * does.
     */
    public int minClearDistance;
    /**
     * 9 minus stat 2, refreshed in updateTarget. moveToTarget adds it to the wait after arrival
     * (moveTowardBallKeep = 5 + distanceFactor).
     */
    public byte distanceFactor = 0;
    /**
     * 9 minus stat 4, capped at 5. approachGoal and overlapRun use it as the number of ticks to
     * wait in state 19.
     */
    public byte maxStep = 0;
    /**
     * (stat 1 << 8) - 768, so stat 7 gives 1024 and stat 5 gives 512. Field players take it as
     * their speedScale, and computeLeadPoint reads angleBase >> 8, which equals stat 1 minus 3.
     */
    public int angleBase;
    public boolean pendingKick = false;
    /**
     * Set by claimBall when this player becomes his team's controlled player, and cleared by
     * releaseControl. think sends claimed players of controlType 0 teams to chooseTarget.
     */
    public boolean ballClaimed = false;
    /**
     * Ball within 8 pitch units and no more than 24 units above him. posZ grows negative upward,
     * so -6144 raw is 24 units up.
     */
    public boolean closeToBall = false;
    /**
     * Same height test as closeToBall but within 12 pitch units. It is refreshed only on full
     * updates.
     */
    public boolean nearBall = false;
    /**
     * Base animation stage chosen by setState2 for each action code. updateAnimationFrame and
     * setFacingDirection add a facing offset to it.
     */
    public int stageLimit;
    /**
     * Pending kick: 40 short pass, 4 or 5 long or corner pass, 6 shot, 7 or 2 set by tryTackle for
     * state 24, and 99 a forced long pass through state 57. 0 means none.
     */
    public int kickState = 0;
    /**
     * Kick chosen by a key-driven player who is not yet holding the ball. handleKick copies it
     * back into kickState on later ticks, so an early key press still counts.
     */
    public static int kickMemory = 0;
    public static boolean noStumble = false;
    /**
     * Facing stored before a kick or clearing; state 24 restores it when it finishes.
     */
    public int savedFacing;
    /**
     * Direction index 0..7 the player wants to turn or run toward, or -1 for none. Keys set it
     * through chooseTarget, and AI branches set it in updateAction and tryKickAway.
     */
    public int targetFacing = -1;
    /**
     * Direction the next kick leaves in. chooseTarget and setPassTarget fill it, and the kick
     * cases fall back to facing when it is -1.
     */
    public int nextFacing = -1;
    public boolean hasTargetFacing;
    /**
     * Distance to the ball in pitch units. ballFacing holds the direction index toward the ball.
     */
    public int ballDistance = 0;
    public int ballFacing = 0;
    public static int shootDirection;
    public static boolean grabLatched = false;
    /**
     * Kick strength, reset to 2 by chooseTarget unless a charged kick is pending. The power bar
     * draws power*58/12 pixels, and the pass and cross code switches from short to long distances
     * above 6.
     */
    public int power;
    /**
     * Last key direction. chooseTarget keeps offering it as targetFacing until no key is held and
     * the player already faces it.
     */
    public int queuedFacing = -1;
    /**
     * Length of the pause in code 5000, counted against ticks.
     */
    public int pauseTicks;
    public static boolean reclaimLock;
    public boolean pendingRelease;
    /**
     * Time of the last dribble-turn attempt in dribbleOnly mode. It holds back repeat attempts
     * until more than 2 has passed by Game.currentTime.
     */
    public long lastCheckMillis = 0L;
    public static boolean turning = false;
    public byte passTargetIndex;
    public int targetX = 0;
    public int targetY = 0;
    /**
     * One flag per direction index. blockOpponent sets the flag that points at the ball holder
     * when he stands within 16 units, and updateTarget clears all eight first. moveTowardBall
     * refuses, and chaseBall sidesteps, a flagged heading in game state 4.
     */
    public boolean[] blockedAngles = new boolean[8];
    /**
     * Adds 128 to speedScale on the next updateTarget, which then clears it. moveWithAngle and
     * overlapRun set it.
     */
    public boolean boostPending;
    public static boolean chipPending = false;
    public static boolean curvePending = false;
    public static boolean shotHeld = false;
    public static boolean kickInProgress = false;
    /**
     * Cursor position across the 58-pixel shot meter. meterDir is the step added per draw; 0
     * freezes it, and the sign flips at either end.
     */
    public static int meterPos = 0;
    /**
     * Cursor step for drawPassMeter. In game state 4 it is stat 3 minus 2 with a floor of 1,
     * otherwise 3.
     */
    public int meterSpeed = 3;
    public static int meterDir = 3;
    /**
     * Width in pixels of the accuracy window on the shot meter, recomputed by drawPassMeter and
     * read by kickToGoal.
     */
    public static int meterWidth = 0;
    /**
     * The ball's Kart, pointed at Game.ball by reset. Most distance checks read it rather than
     * Game.ball.
     */
    public Kart ballKart;
    public Lap lap;
    public Lap otherLap;
    /**
     * True while this player is Kart.leader, refreshed only in updateTarget.
     */
    public boolean isHolder;
    /**
     * Set when a move arrives or the ball is taken. Many branches skip further movement while it
     * is true, and moveToPoint and moveToTarget clear it each time they run.
     */
    public boolean hasAction;
    public boolean ballInArea;
    public boolean ballNear;
    /**
     * Ticks state 19 waits before returning to resumeState.
     */
    public byte moveTowardBallKeep;
    /**
     * Index into otherLap.players of the opponent that shouldSupportAngle found in the way.
     * computeSafeTarget steers around him.
     */
    public byte blockingOpponent;
    /**
     * When set, moveToTarget and state 40 head for aimX/aimY from computeSafeTarget instead of
     * targetX/targetY. Arrival clears it.
     */
    public boolean directPass;
    /**
     * ballDistance << 8, compared with raw thresholds such as 15360 (60 units).
     */
    public int ballDistanceScaled;
    public int aimX = 0;
    public int aimY = 0;
    public int destX = 0;
    public int destY = 0;
    /**
     * Heading in degrees of the current move. moveTowardBall and state 40 advance along it.
     */
    public short targetAngle;
    /**
     * Ticks spent as ball holder, reset when the player loses the ball and by several state
     * changes.
     */
    public int holdTicks;
    public int supportTicks;
    public int waitCounter;
    public byte runStep;
    public int laneY;
    public byte runPhase;
    public byte supportStep;
    public int supportY;
    public byte attackStep;
    public byte dribbleStep = 0;
    public boolean underPressure;
    public boolean reachedFirst = false;
    public boolean reachedSecond = false;
    /**
     * Role 0 uses its own action codes (140-157, 203) and never enters runStateMachine. Roles 1 to
     * 3 pick different tactical states and slot counters there.
     */
    public int role;
    /**
     * Tactical state for runStateMachine. States 19 and 40 are waits and moves that return to
     * resumeState.
     */
    public int state;
    public int resumeState;
    /**
     * This player's slot in lap.players, 0..10. The distance cache and playerStats are indexed by
     * it.
     */
    public byte index;
    public short[] auxValues;
    public boolean passShort;
    public boolean passLong;
    public boolean needsHeader;
    public boolean tackleReady;
    public int thinkCounter;
    public int moveTimeout = 0;
    public int dribbleX = 0;
    public int dribbleY = 0;
    /**
     * Receiver index used by pickTargetSlot when no candidate search runs, that is, for role 0 or
     * AI teams.
     */
    public byte pickedIndex;
    /**
     * Raw point the ball is sent to by the last pass, read outside this code through onCollision.
     */
    public int kickTargetX = 0;
    public int kickTargetY = 0;
    /**
     * Step scale for movement: each tick moves cosTable*speedScale >> 8. updateTarget rebuilds it
     * from stats, boosts and holding, and several states override it.
     */
    public int speedScale;
    /**
     * Receiver chosen by the last pass search. After forward or cross passes, secondaryTarget
     * holds the opponent nearest that receiver.
     */
    public static Player currentTarget = null;
    public static Player secondaryTarget = null;
    /**
     * Raw point where currentTarget should collect the pass. A lead point from computeLeadPoint
     * can replace the receiver's position.
     */
    public static int receiveX = 0;
    public static int receiveY = 0;
    /**
     * Lead point written into the receiver by the passer's computeLeadPoint.
     */
    public int leadX = 0;
    public int leadY = 0;
    /**
     * forwardMode and crossMode select the distance windows in pickTargetSlot. passRange is the
     * plain-pass limit in pitch units.
     */
    public static boolean forwardMode = false;
    public static boolean crossMode = false;
    public static int passRange = 0;
    /**
     * Shot target written by kickToGoal, already shifted to raw units.
     */
    public static int shotX = 0;
    public static int shotY = 0;
    public static int shotHeight = 0;
    /**
     * Pass lengths in pitch units for forward and cross passes with no receiver. Power 6 or less
     * uses the short value.
     */
    public static int shortForward = 300;
    public static int longForward = 450;
    public static int shortCross = 300;
    public static int longCross = 400;
    /**
     * Receiver previewed by saveTeamState for the current facing. passToTarget consults it.
     */
    public static Player presetReceiver = null;
    public static boolean dribbleOnly = false;
    public static boolean shotFlag = false;
    /**
     * playerStats[team][index][k] holds ten stat values per player. This class reads k = 1 to 4.
     */
    public static String[][] playerNames = new String[2][11];
    public static short[][][] playerStats = new short[2][11][10];
    /**
     * [0],[1] is an anchor point for defending and for role 0, and [2],[3] an anchor for
     * attacking. [4]..[7] form a box as min x, min y, max x, max y tested by ballInArea and
     * isInZone. [8] is a zone code read by isInDefenseZone and isCornerMode.
     */
    public int[] zoneBounds = new int[10];
    /**
     * Action code held before the last setState2 call.
     */
    public int stateCodePrev;
    // Set by the possession timer (Kart.tick case 7): drawn as Game.overlayImage until a restart
    public boolean hidden;
    public static int aimTimer;
    // The ball's travel sector, written by Kart.step
    public static int aimAngle;
    // Non-zero lets the ball go on moving while this player holds it
    public int blockFlag;
    // items[0] is this player's last shot
    public Projectile shots = new Projectile();
    {
        // Gives shots one Projectile in items, so items[0] exists before the first shot.
        this.shots.items = new Projectile[] {new Projectile()};
    }

    /**
     * Puts the player back to action code 0 facing index 0, drops any claim or pending kick, and
     * points ballKart at Game.ball again.
     */
    public void reset() {
        super.reset();
        this.ballKart = Game.ball;
        this.ballClaimed = false;
        this.kickState = 0;
        setState2(0);
        this.facing = 0;
        this.prevStage = 0;
    }

    /**
     * Returns the distance, in pitch units, to the goal the team attacks: x=1040 when
     * lap.attacksRight is set, otherwise x=0, with y at mid-height 300. The result is cached until
     * the next updateTarget.
     */
    public int getGoalDistance() {
        if (this.cachedGoalDistance == -1) {
            // Example: a player at (740, 300) attacking right gives distance 300. The raw
            // difference is shifted down once, after Game.distance.
            this.cachedGoalDistance = this.lap.attacksRight ? Game.distance(this.posX - 266240, this.posY - 76800) >> 8 : Game.distance(this.posX, this.posY - 76800) >> 8;
        }
        return this.cachedGoalDistance;
    }

    /**
     * Scans the opposing side (otherLap) for the nearest opponent that is
     * not in state 5000 or above. It also records in minClearDistance the closest one standing in
     * front (see isNearPlayer). Both distances start at 102400 raw units (400 pitch units), which
     * stands for "none found".
     */
    public int findNearestOpponent() {
        // Recomputes only after updateTarget has reset the index to -1, so repeated calls in the
        // same update share one scan.
        if (this.cachedNearestIndex == -1) {
            this.minClearDistance = 102400;
            this.nearestDistance = 102400;
            this.cachedNearestIndex = 0;
            // The scan starts at 0, so slot 0 counts as well; the isOpponentAhead loop starts at
            // 1.
            for (byte b1 = 0; b1 < 11; b1++) {
                // Opponents in code 5000 or higher (pauses and stumbles) are skipped.
                if (this.otherLap.players[b1] != null && this.otherLap.players[b1].holdTimer < 5000) {
                    int i = getOpponentDistance(b1);
                    if (i < this.nearestDistance) {
                        this.nearestDistance = i;
                        this.cachedNearestIndex = b1;
                    }
                    if (i < this.minClearDistance && isNearPlayer(b1)) {
                        this.minClearDistance = i;
                    }
                }
            }
        }
        return this.cachedNearestIndex;
    }

    /**
     * True for an opponent within 40 pitch units vertically whose x lies less than 90 units ahead
     * in the attack direction. Only that upper bound is tested, so any opponent behind on the same
     * row also passes.
     */
    public boolean isNearPlayer(byte b1) {
        if (this.otherLap.players[b1] == null)
            return false;
        if (Math.abs(this.posY - this.otherLap.players[b1].posY) < 10240 && (
            this.lap.attacksRight && this.otherLap.players[b1].posX - this.posX < 23040 ||
            !this.lap.attacksRight && this.posX - this.otherLap.players[b1].posX < 23040))
            return true;
        return false;
    }

    /**
     * Runs one frame for this player and returns false without acting while frameId is -1. Only
     * kind 0 does anything: it decides whether to think in the current game state and then applies
     * vertical motion.
     */
    public boolean tick(int dt, int frame) {
        if (this.frameId == -1)
            return false;
        this.prevStage = this.stage;
        this.ticks++;
        this.ageTicks++;
        switch (this.kind) {
            case 0:
                // In game states 7, 6 and 9, and in 101 after them once stepCount passes stepLimit
                // + 1, each player other than Game.setPiecePlayer may claim a nearby ball and
                // think, then returns before the gravity step.
                if (Game.gameState == 7 || Game.gameState == 6 || Game.gameState == 9
                        || Game.gameState == 101 && Game.prevGameState == 7 && Game.stepCount > Game.stepLimit + 1
                        || Game.gameState == 101 && Game.prevGameState == 6 && Game.stepCount > Game.stepLimit + 1
                        || Game.gameState == 101 && Game.prevGameState == 9 && Game.stepCount > Game.stepLimit + 1) {
                    if (this != Game.setPiecePlayer) {
                        if (this.ballNear && !this.lap.hasBall)
                            claimBall();
                        if (!this.pendingKick)
                            think();
                        break;
                    }
                }
                // In most game states above 4, everyone except the set-piece player stops here;
                // 101, 11, 33 to 36 and 1 are exempt. State 101 stops for everyone once stepCount
                // reaches stepLimit.
                if (Game.gameState > 4 && Game.gameState != 101 && this != Game.setPiecePlayer && Game.gameState != 33
                        && Game.gameState != 34 && Game.gameState != 36 && Game.gameState != 35 && Game.gameState != 1
                        && Game.gameState != 11 || Game.gameState == 101 && Game.stepCount >= Game.stepLimit)
                    break;
                // While pendingKick is set, thinking is skipped but the jump still settles.
                if (!this.pendingKick)
                    think();
                // simple gravity for the player's jump height
                this.velZ += 256;
                // posZ is negative above ground, so clamping at 0 keeps the player from sinking
                // below the pitch.
                this.posZ += this.velZ;
                if (this.posZ > 0)
                    this.posZ = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Full per-update refresh. It clears both caches so getGoalDistance and findNearestOpponent
     * recompute, measures the ball in pitch units, and rebuilds speedScale, distanceFactor,
     * maxStep and meterSpeed from playerStats. think's decisions read what it writes, so it must
     * run before them.
     */
    public void updateTarget() {
        this.cachedGoalDistance = -1;
        this.cachedNearestIndex = -1;
        int i = this.ballKart.posX - this.posX >> 8;
        int j = this.ballKart.posY - this.posY >> 8;
        this.ballDistance = Game.distance(i, j);
        this.ballFacing = angleToIndex(Game.angleOf(i, j));
        this.nearBall = this.ballDistance <= 12 && this.ballKart.posZ - this.posZ > -6144;
        this.closeToBall = this.ballDistance <= 8 && this.ballKart.posZ - this.posZ > -6144;
        // ballInArea tests the ball against this player's zone box in zoneBounds[4..7].
        this.ballInArea = this.ballKart.posX > this.zoneBounds[4] && this.ballKart.posX < this.zoneBounds[6] && this.ballKart.posY > this.zoneBounds[5] && this.ballKart.posY < this.zoneBounds[7];
        if (Kart.leader == this) {
            this.isHolder = true;
        } else {
            this.isHolder = false;
        }
        this.ballDistanceScaled = this.ballDistance << 8;
        // Example: stat 1 at 5 gives 1280 - 768 = 512. Stat 6 gives exactly 768, which the check
        // below raises to 848.
        this.angleBase = (playerStats[this.lap.teamIndex][this.index][1] << 8) - 768;
        if (this.role == 0) {
            // Role 0 always moves at 1024 before boosts, and so does everyone in game state 33.
            this.speedScale = 1024;
        } else {
            this.speedScale = this.angleBase;
        }
        if (this.speedScale == 768)
            this.speedScale = 848;
        if (Game.gameState == 33)
            this.speedScale = 1024;
        // Example: stat 2 at 7 gives a distanceFactor of 2, so waits after arrival last 7 ticks.
        this.distanceFactor = (byte) (9 - playerStats[this.lap.teamIndex][this.index][2]);
        this.maxStep = (byte) (9 - playerStats[this.lap.teamIndex][this.index][4]);
        if (this.maxStep > 5)
            this.maxStep = 5;
        if (Game.gameState == 4) {
            // Example: stat 3 at 6 gives a cursor step of 4 pixels per draw; stat 3 or lower is
            // held at 1.
            this.meterSpeed = playerStats[this.lap.teamIndex][this.index][3] - 2;
            if (this.meterSpeed <= 1)
                this.meterSpeed = 1;
        } else {
            this.meterSpeed = 3;
        }
        // boostPending is used up here, so a boost lasts one update unless it is set again.
        if (this.boostPending)
            this.speedScale += 128;
        this.boostPending = false;
        // A holder right at the ball loses 256 of speed, so a 1024 runner moves at three quarters.
        if (this.isHolder && this.closeToBall)
            this.speedScale -= 256;
        if (this.isHolder) {
            this.holdTicks++;
        } else {
            this.holdTicks = 0;
        }
        // The flags are cleared before blockOpponent marks the current holder's direction, so a
        // flag never outlives one full update.
        for (int i2 = 0; i2 < 8; i2++)
            this.blockedAngles[i2] = false;
        if ((this.ballNear || this.ballDistance < 30) && !this.isHolder && !Kart.paused)
            blockOpponent();
        // A pending kick is dropped as soon as someone else holds the ball.
        if (this.kickState != 0 && Kart.leader != null && Kart.leader != this)
            this.kickState = 0;
    }

    /**
     * Per-tick decision step. It does a full or cheap refresh, then either reads input (claimed
     * player of a controlType 0 team), runs the tactical state machine (other field players on
     * full updates), or neither, and always ends in updateAction.
     */
    public void think() {
        this.thinkCounter++;
        // On controlType 1 teams with Game.options[0] set, nothing runs outside the listed game
        // states.
        if (this.lap.controlType == 1 && Game.gameState != 34 && Game.gameState != 36 && Game.gameState != 35
                && Game.gameState != 1 && Game.gameState != 11
                && (Game.gameState != 101 || Game.stepCount > Game.stepLimit) && Game.options[0])
            return;
        // Only uninvolved, idle or running players away from the ball take the cheap path, and
        // every fourth think (thinkCounter % 4 == 3) forces a full update. Example: counter values
        // 0, 1 and 2 are cheap, and 3 is full.
        boolean fullUpdate = !(!this.ballClaimed && this.kickState == 0 && this != currentTarget && this != secondaryTarget
                && (isIdle() || isRunning()) && !this.ballNear && this.state != 15 && this.resumeState != 15
                && this.state != 18 && this.resumeState != 18 && this.thinkCounter % 4 != 3
                && (this.index != 2 && this.index != 3 || this.lap.hasBall) && Game.gameState != 33 && Game.gameState != 34
                && Game.gameState != 36 && Game.gameState != 35 && Game.gameState != 1 && Game.gameState != 11
                && (Game.gameState != 101 || Game.stepCount > Game.stepLimit));
        if (fullUpdate) {
            updateTarget();
        } else {
            // The cheap path keeps ballDistance, ballFacing and closeToBall current, but nearBall,
            // isHolder, speedScale and the caches keep their values from the last full update.
            int dx = this.ballKart.posX - this.posX >> 8;
            int dy = this.ballKart.posY - this.posY >> 8;
            this.ballDistance = Game.distance(dx, dy);
            this.ballFacing = angleToIndex(Game.angleOf(dx, dy));
            this.closeToBall = this.ballDistance <= 8 && this.ballKart.posZ - this.posZ > -6144;
        }
        // For the claimed player of a non-AI team, chooseTarget gets true when his team has the
        // ball or the ball's resolveMode is 0.
        if (this.lap.controlType != 1 && this.ballClaimed) {
            if (this != Game.setPiecePlayer)
                chooseTarget(this.lap.hasBall || this.ballKart.resolveMode() == 0);
        } else if (this.holdTimer < 5000 && (isIdle() || isRunning()) && this.kickState == 0 && this != currentTarget
                && this != secondaryTarget && this.role != 0 && fullUpdate) {
            // Resetting the counter makes the next three thinks cheap again unless something else
            // forces a full update.
            this.thinkCounter = 0;
            runStateMachine();
        }
        updateAction();
    }

    /**
     * Switches the action code kept in holdTimer, records the old one, restarts ticks, clears
     * finished and picks the base animation stage. Every change of action goes through here.
     */
    public void setState2(int v) {
        // The flip is cleared only when leaving a code that was neither running nor idle, before
        // holdTimer changes.
        if (!isRunning() && !isIdle())
            setFlipH(false);
        this.finished = false;
        this.ticks = 0;
        this.stateCodePrev = this.holdTimer;
        this.holdTimer = v;
        switch (v) {
            case 0:
            case 5000:
                this.stageLimit = 30;
                break;
            case 1:
            case 61:
                this.stageLimit = 35;
                break;
            case 5:
                this.stageLimit = 0;
                break;
            case 6:
            case 7:
                this.stageLimit = 13;
                break;
            case 9:
            case 10:
                this.stageLimit = 19;
                break;
            case 13:
                this.stageLimit = 5;
                break;
            case 14:
                this.stageLimit = 13;
                break;
            case 15:
            case 16:
                this.stageLimit = 11;
                break;
            case 19:
                this.stageLimit = 5;
                break;
            case 20:
            case 21:
                this.stageLimit = 11;
                break;
            case 24:
                this.stageLimit = 21;
                break;
            case 27:
            case 28:
                // Codes 27-30, 59, 60, 65 and 204-207 start already finished, so their handlers
                // see finished set when they first run.
                this.finished = true;
                break;
            case 29:
            case 30:
                this.finished = true;
                break;
            case 34:
                this.stageLimit = 13;
                break;
            case 47:
            case 48:
                this.stageLimit = 30;
                break;
            case 54:
                this.stageLimit = 43;
                break;
            case 57:
                this.stageLimit = 27;
                break;
            case 59:
            case 60:
                this.finished = true;
                break;
            case 62:
                this.stageLimit = 37;
                break;
            case 63:
                this.stageLimit = 29;
                break;
            case 64:
                this.stageLimit = 32;
                break;
            case 65:
                this.finished = true;
                break;
            case 67:
                this.stageLimit = 30;
                break;
            case 140:
                this.stageLimit = 0;
                break;
            case 141:
                this.stageLimit = 5;
                break;
            case 142:
                this.stageLimit = 6;
                break;
            case 143:
                this.stageLimit = 11;
                break;
            case 144:
                this.stageLimit = 13;
                break;
            case 145:
                this.stageLimit = 14;
                break;
            case 146:
                this.stageLimit = 2;
                break;
            case 147:
                this.stageLimit = 17;
                break;
            case 148:
                this.stageLimit = 19;
                break;
            case 149:
                this.stageLimit = 29;
                break;
            case 150:
                this.stageLimit = 21;
                break;
            case 151:
                this.stageLimit = 23;
                break;
            case 152:
                this.stageLimit = 25;
                break;
            case 153:
                this.stageLimit = 2;
                break;
            case 154:
                this.stageLimit = 27;
                break;
            case 155:
                this.stageLimit = 1;
                break;
            case 156:
                this.stageLimit = 26;
                break;
            case 157:
                this.stageLimit = 25;
                break;
            case 203:
                this.stageLimit = 0;
                break;
            case 204:
            case 205:
                this.finished = true;
                break;
            case 206:
            case 207:
                this.finished = true;
                break;
            case 5001:
                this.stageLimit = 24;
                break;
            default:
                this.stageLimit = 0;
                break;
        }
        // Role 0 codes up to 200 use setFacingDirection, which knows 140-157 and 203. All other
        // codes use updateAnimationFrame.
        if (this.role == 0 && this.holdTimer <= 200) {
            setFacingDirection();
        } else {
            updateAnimationFrame();
        }
    }

    /**
     * Turns key presses into kickState for the key-driven player and charges power while the kick
     * key stays down. chooseTarget calls it when the team has the ball or the ball is loose.
     */
    public void handleKick(Kart le) {
        // claimBall zeroes ageTicks for key sides, so input in the first four ticks after taking
        // control is dropped and any remembered kick is forgotten.
        if (this.ageTicks < 4) {
            this.kickState = 0;
            kickMemory = 0;
            return;
        }
        // A kick chosen before getting the ball comes back here until the player holds it.
        if (!this.isHolder && this.kickState == 0 && kickMemory != 0) {
            this.kickState = kickMemory;
            return;
        }
        // A new kick starts only when none is pending. Key 256 starts a short pass, key 512 a long
        // pass (5 from the corner, otherwise 4), and key 1024 a shot that also freezes the meter
        // through meterDir = 0.
        if ((this.lap.hasBall || this.ballKart.resolveMode() == 0) && this.kickState == 0)
            if (Game.keyPressed(256)) {
                this.kickState = 40;
                if (!this.isHolder)
                    kickMemory = this.kickState;
            } else if (Game.keyPressed(512)) {
                if (isHolderInCorner()) {
                    this.kickState = 5;
                    shotHeld = true;
                } else {
                    this.kickState = 4;
                    curvePending = true;
                }
                if (!this.isHolder)
                    kickMemory = this.kickState;
            } else if (Game.keyPressed(1024)) {
                this.kickState = 6;
                meterDir = 0;
                chipPending = true;
                if (!this.isHolder)
                    kickMemory = this.kickState;
            }
        // While the matching key stays down, power rises by one per tick, and once it has gone
        // past 12 the check sets it back to 12.
        if ((this.kickState == 6 && Game.keyDown(1024)) || ((this.kickState == 5 || this.kickState == 4) && Game.keyDown(512)))
            if (this.power++ > 12)
                this.power = 12;
    }

    /**
     * Kart.trail stores triples of (x, y, z) per slot. Index 3*i is x and 3*i+1 is y, so slot
     * 0 is positions[0..2]. The increment followed by i-1 cancels out.
     */
    public int getDistanceToAngle(int i) {
        i++;
        int i1 = Kart.trail[(i - 1 << 1) + (i - 1)] - this.posX >> 8;
        // Example: slot 3 reads trail[9] and trail[10] and returns the distance in pitch units.
        return Game.distance(i1, Kart.trail[(i - 1 << 1) + (i - 1) + 1] - this.posY >> 8);
    }

    /**
     * Direction index from this player toward trail slot i, using the same slot layout as
     * getDistanceToAngle.
     */
    public int slotAngleIndex(int i) {
        i++;
        int i1 = Kart.trail[(i - 1 << 1) + (i - 1)] - this.posX >> 8;
        return angleToIndex(Game.angleOf(i1, Kart.trail[(i - 1 << 1) + (i - 1) + 1] - this.posY >> 8));
    }

    /**
     * Direction index toward the middle of the attacked goal line, at x 1040 or 0 and y 300.
     */
    public int goalAngleIndex() {
        return angleToIndex(Game.angleOf((this.lap.attacksRight ? 266240 : 0) - this.posX >> 8, 76800 - this.posY >> 8));
    }

    /**
     * Heading in degrees from the ball to the middle of the goal this team attacks.
     */
    public short ballAngle() {
        return (short) Game.angleOf((this.lap.attacksRight ? 266240 : 0) - Game.ball.posX >> 8, 76800 - Game.ball.posY >> 8);
    }

    /**
     * Lets a non-holder with a kick pending strike a ball in flight through action code 24.
     * Returns true when it starts.
     */
    public boolean tryTackle() {
        if (this.kickState == 0)
            return false;
        if (Kart.paused && this.role != 0)
            return false;
        if (this.ballKart.velZ < 0)
            return false;
        if (!this.isHolder && this.kickState != 0) {
            // trail[5] is slot 1's height. Negating it and dropping 8 bits gives pitch units above
            // ground, so heights 12 to 23 and 25 to 33 pass the test, with slot 1 within 12 units.
            int i = -(Kart.trail[5] >> 8);
            if (!(getDistanceToAngle(1) <= 12 && (i - 24 > 0 && i - 24 < 10 || i - 24 < 0 && 24 - i <= 12)))
                return false;
            // Kick types 40, 4 and 5 become 2, which state 24 turns into longPass; the rest become
            // 7, which state 24 turns into kickToGoal.
            if (this.kickState != 40 && this.kickState != 4 && this.kickState != 5) {
                this.kickState = 7;
            } else {
                this.kickState = 2;
            }
            setState2(24);
            this.savedFacing = this.facing;
            // Clearing both receivers stops them running to the old receive point.
            currentTarget = null;
            secondaryTarget = null;
            return true;
        }
        return false;
    }

    /**
     * True when a charged kick should go off. Key sides wait until the key is released or power
     * reaches 12; controlType 1 teams fire at once.
     */
    public boolean isPassing() {
        return (this.kickState == 6 && this.lap.controlType == 0 && (
            !Game.keyDown(1024) || this.power >= 12)) || (this.kickState == 6 && this.lap.controlType == 1) || (this.kickState == 5 && this.lap.controlType == 0 && (
            !Game.keyDown(512) || this.power >= 12)) || (this.kickState == 5 && this.lap.controlType == 1) || (this.kickState == 4 && this.lap.controlType == 0 && (
            !Game.keyDown(512) || this.power >= 12)) || (this.kickState == 4 && this.lap.controlType == 1);
    }

    /**
     * Starts the pending kick when the ball can be touched, or first turns the player toward the
     * kick direction. It acts only in game state 4 or for the set-piece player, and returns true
     * when a kick or turn began.
     */
    public boolean tryAction() {
        if (this.kickState == 0)
            return false;
        if (Game.gameState != 4 && this != Game.setPiecePlayer)
            return false;
        if (Kart.paused && this.role != 0)
            return false;
        // Code 99 skips every check: face targetFacing and run the long pass in action code 57.
        if (this.kickState == 99) {
            this.facing = this.targetFacing;
            setState2(57);
            return true;
        }
        if (this.role != 0 && tryTackle())
            return true;
        int dist = this.ballDistance;
        int slotDist = getDistanceToAngle(0);
        boolean facingAway = Game.isFacingAway(this.ballFacing, slotAngleIndex(0));
        // A holder reaches 4 units further toward trail slot 0 than a loose-ball chaser.
        int margin = this.isHolder ? 4 : 0;
        boolean canTouch;
        // Touch is possible when the ball is within 12 units in roughly the direction of slot 0,
        // or slot 0 is close. Slot 2's height (trail[8]) must also be less than 12 units above the
        // player.
        if (facingAway && dist <= 12 || slotDist <= 8 + margin) {
            canTouch = Kart.trail[8] - this.posZ > -3072;
        } else {
            canTouch = false;
        }
        // A short pass needs the ball within 6 units in height of the player.
        if (this.kickState == 40 && Math.abs(this.ballKart.posZ - this.posZ) >> 8 <= 6) {
            // Aim behind him: turn two steps toward it, drop the kick, and try to turn with the
            // ball instead.
            if (Game.isFacingAway(this.facing, this.nextFacing)) {
                this.targetFacing = Game.turnsClockwise(this.facing, this.nextFacing) ? Game.wrap(this.facing + 2, 8) : Game.wrap(this.facing - 2, 8);
                this.kickState = 0;
                return tryPassToTeammate(false);
            }
            if (canTouch) {
                if (handleBallTouch(this, this.nextFacing))
                    return true;
                return false;
            }
        } else if (isPassing()) {
            this.queuedFacing = -1;
            int aim = this.nextFacing;
            // Shots, corner passes and any kick from the own quarter aim at the goal rather than
            // the chosen direction.
            if (this.kickState == 6 || isBallInOwnQuarter() || this.kickState == 5)
                aim = goalAngleIndex();
            if (Game.isFacingAway(this.facing, aim)) {
                this.targetFacing = aim;
                return tryPassToTeammate(false);
            }
            if (canTouch) {
                if (handleBallTouch(this, aim))
                    return true;
                return false;
            }
        }
        return false;
    }

    /**
     * First touch for a non-holder without a pending kick who reaches a ball within 50 units in
     * game state 4. quickPass turns with the ball toward a target direction; clearBall traps or
     * turns. Returns true when either starts.
     */
    public boolean tryKickAway() {
        if (Game.gameState != 4)
            return false;
        if (this.ballDistance > 50)
            return false;
        if (Kart.paused && this.role != 0)
            return false;
        if (!this.isHolder && this.kickState == 0) {
            boolean quickPass = false;
            boolean clearBall = false;
            // AI players here aim toward the attacked goal when no opponent is ahead, and
            // otherwise at a direction index Game.random picks: 0 or 4, or no change for other
            // values.
            if (dribbleOnly) {
                if (this.role != 0) {
                    if (this.lap.controlType == 1) {
                        int r = Game.random(0, 2);
                        if (!isOpponentAhead()) {
                            this.targetFacing = this.lap.attacksRight ? 2 : 6;
                        } else if (r == 0) {
                            this.targetFacing = 0;
                        } else if (r == 1) {
                            this.targetFacing = 4;
                        }
                    } else if (!isOpponentAhead()) {
                        this.targetFacing = this.lap.attacksRight ? 2 : 6;
                    }
                }
            } else if (this.lap.controlType == 1) {
                int r = Game.random(0, 2);
                if (!isOpponentAhead()) {
                    this.targetFacing = this.lap.attacksRight ? 2 : 6;
                } else if (r == 0) {
                    this.targetFacing = 0;
                } else if (r == 1) {
                    this.targetFacing = 4;
                }
            }
            // A ball more than 10 units up (posZ <= -2560) counts as high.
            boolean ballHigh = this.ballKart.posZ <= -2560;
            int dist = this.ballDistance;
            getDistanceToAngle(0);
            int ballDir = this.ballFacing;
            boolean facingAway = Game.isFacingAway(ballDir, slotAngleIndex(0));
            // quickPass needs a target direction different from facing, the ball low and within
            // reach, and the ball not lying away from his facing.
            if (this.targetFacing != -1 && !ballHigh && this.facing != this.targetFacing && Kart.mode != 1) {
                boolean notAway = !Game.isFacingAway(ballDir, this.facing);
                quickPass = (facingAway && dist <= 12 || dist <= 8) && notAway && this.ballKart.posZ > -2560;
            } else if (this.targetFacing == -1 || this.targetFacing != -1 && this.facing == this.targetFacing || ballHigh) {
                if (this.targetFacing != -1 && !Game.isFacingAway(this.targetFacing, shootDirection) && !ballHigh) {
                    clearBall = facingAway && Kart.trail[8] - this.posZ > -6144;
                } else {
                    clearBall = (facingAway && dist <= 12 || dist <= 8) && Kart.trail[8] - this.posZ > -6144;
                }
                // velZ turns positive as gravity pulls toward the ground (see tick), so an
                // airborne player cannot clear while the ball is still rising or hanging.
                if (this.posZ < -1536 && this.ballKart.velZ <= 0)
                    clearBall = false;
            }
            if (!clearBall && !quickPass)
                return false;
            // The secondary receiver never takes this first touch.
            if (this == secondaryTarget)
                return false;
            currentTarget = null;
            secondaryTarget = null;
            if (quickPass) {
                resetAndUpdate();
                return tryPassToTeammate(true);
            }
            if (clearBall) {
                // If not facing away from shootDirection, the player stops and turns (47/48) or
                // runs on with the ball (1). Otherwise he traps it with 203 or 5 and takes
                // possession at once.
                if (!Game.isFacingAway(this.facing, shootDirection)) {
                    if (this.targetFacing == -1) {
                        setState2(Game.turnsClockwise(this.facing, this.ballFacing) ? 47 : 48);
                    } else {
                        resetAndUpdate();
                        setState2(1);
                        moveWithBall();
                        updateBallPosition();
                    }
                    this.savedFacing = this.facing;
                } else {
                    if (this.role == 0) {
                        setState2(203);
                    } else {
                        setState2(5);
                    }
                    this.savedFacing = this.ballFacing;
                    this.holdTicks = 0;
                    takePossession();
                }
            }
            return true;
        }
        return false;
    }

    public void clearKickState() {
        Kart.kickX = 0;
        Kart.kickY = 0;
        moveWithBall();
    }

    /**
     * Drags the ball a quarter of a facing step forward and sets the player three quarters of a
     * step behind it. Example: with dirX[facing] = d, the ball gains d/4 in x and the player
     * stands at ball x - 3d/4.
     */
    public void moveWithBall() {
        this.ballKart.posX += Game.dirX[this.facing] / 4;
        this.ballKart.posY += Game.dirY[this.facing] / 4;
        this.posX = this.ballKart.posX - Game.dirX[this.facing] * 3 / 4;
        this.posY = this.ballKart.posY - Game.dirY[this.facing] * 3 / 4;
    }

    public static int clamp(int value, int min, int max) {
        if (value > max)
            return max;
        if (value < min)
            return min;
        return value;
    }

    /**
     * Applies steerToward for the direction i1 steps round from i, then for i itself. Kick states
     * call it with i1 = 2 so both axes get corrected.
     */
    public void steerByAngle(int i, int i1) {
        steerToward(Game.wrap(i + i1, 8));
        steerToward(i);
    }

    /**
     * Pulls the player toward the ball across his direction: facings 0 and 4 (headings 270 and 90)
     * correct x by a third of the gap, facings 2 and 6 correct y, and diagonals correct both by a
     * sixth. Each step is clamped to one pitch unit (256 raw).
     */
    public void steerToward(int i) {
        switch (i) {
            case 0:
            case 4:
                this.posX += clamp((this.ballKart.posX - this.posX) / 3, -256, 256);
                break;
            case 1:
            case 3:
            case 5:
            case 7:
                indexToAngle(i);
                this.posX += clamp((this.ballKart.posX - this.posX) / 6, -256, 256);
                this.posY += clamp((this.ballKart.posY - this.posY) / 6, -256, 256);
                break;
            case 2:
            case 6:
                this.posY += clamp((this.ballKart.posY - this.posY) / 3, -256, 256);
                break;
            default:
                break;
        }
    }

    /**
     * Despite the name, this turns the holder with the ball toward targetFacing. It reverses for a
     * target behind, makes a two-step turn for a target at the side, and makes a one-step turn
     * with a forward step for a slight change. The ball must be within 8 units and under 10 units
     * up; b forces the turn even when not closeToBall.
     */
    public boolean tryPassToTeammate(boolean b) {
        if (Kart.paused && this.role != 0)
            return false;
        if (this == Game.setPiecePlayer)
            return false;
        boolean inReach = this.ballDistance <= 8 && this.ballKart.posZ > -2560;
        if (!inReach)
            return false;
        // Each branch needs this player to be Kart.leader with a target direction, and the first
        // comparison that matches decides the kind of turn.
        if (Kart.leader == this && this.targetFacing != -1 && Game.isFacingAway(this.targetFacing, this.facing)) {
            if (this.closeToBall || b) {
                this.savedFacing = this.targetFacing;
                Kart.kickX = 0;
                Kart.kickY = 0;
                if (Game.turnsClockwise(this.facing, this.targetFacing)) {
                    // Reversal: the ball is pushed (onCollision code 5), facing turns 4 steps (180
                    // degrees), and the player runs on with the ball.
                    int turned = Game.wrap(this.facing + 4, 8);
                    Game.ball.onCollision(this, 5);
                    this.facing = turned;
                    setState2((this.role == 0) ? 142 : 1);
                    moveWithBall();
                    updateBallPosition();
                } else {
                    int turned = Game.wrap(this.facing + 4, 8);
                    Game.ball.onCollision(this, 5);
                    this.facing = turned;
                    setState2((this.role == 0) ? 142 : 1);
                    moveWithBall();
                    updateBallPosition();
                }
                return true;
            }
        } else if (Kart.leader == this && this.targetFacing != -1 && Game.isSideways(this.targetFacing, this.facing)) {
            if (inReach || b) {
                boolean counterClockwise;
                if (Game.turnsClockwise(this.facing, this.targetFacing)) {
                    counterClockwise = false;
                } else {
                    counterClockwise = true;
                }
                Kart.kickX = 0;
                Kart.kickY = 0;
                int step;
                int frame;
                if (counterClockwise) {
                    step = -1;
                    frame = 3;
                } else {
                    step = 1;
                    frame = 7;
                }
                Game.ball.onCollision(this, 5);
                // Two steps round in the turn direction, with frame 3 or 7 set after setState2 so
                // the pose starts mid-turn.
                this.facing = Game.wrap(this.facing + step * 2, 8);
                setState2((this.role == 0) ? 142 : 61);
                this.frameIndex = frame;
                moveWithBall();
                updateBallPosition();
                refreshPose(false);
                return true;
            }
        } else if (Kart.leader == this && this.targetFacing != -1 && Game.isSlightTurn(this.targetFacing, this.facing)) {
            if ((this.closeToBall || b) && this.kind == 0) {
                Kart.kickX = 0;
                Kart.kickY = 0;
                Game.ball.onCollision(this, 5);
                if (Game.turnsClockwise(this.facing, this.targetFacing)) {
                    this.facing = Game.wrap(this.facing + 1, 8);
                    this.frameIndex = 3;
                } else {
                    this.facing = Game.wrap(this.facing - 1, 8);
                    this.frameIndex = 7;
                }
                // The one-step turn moves at a fixed 768 for this single step.
                this.speedScale = 768;
                int angle = indexToAngle(this.facing);
                this.posX += Game.cosTable[angle] * this.speedScale >> 8;
                this.posY += Game.sinTable[angle] * this.speedScale >> 8;
                setState2(61);
                moveWithBall();
                updateBallPosition();
                refreshPose(false);
                return true;
            }
            // For kind 1 he simply faces the target and the ball snaps under him; the extra step
            // happens only when already in code 1.
            if ((this.closeToBall || b) && this.kind == 1) {
                if (this.holdTimer == 1) {
                    this.posX += Game.cosTable[indexToAngle(this.facing)] * this.speedScale >> 8;
                    this.posY += Game.sinTable[indexToAngle(this.facing)] * this.speedScale >> 8;
                }
                this.facing = this.targetFacing;
                setState2((this.role == 0) ? 142 : 1);
                this.ballKart.posX = this.posX;
                this.ballKart.posY = this.posY;
                if (this.closeToBall)
                    Game.ball.onCollision(this, 5);
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the kick animation code for the pending kick type and direction i, then clears the
     * kick vector. The kick itself happens later, in updateAction, at that code's kick tick.
     * Returns true except in the guarded case below.
     */
    public boolean handleBallTouch(Kart le, int i) {
        if (this.kickState == 40) {
            // Short pass: 9 or 10 for a sideways target, 156 for role 0, otherwise 6 or 7 by turn
            // direction.
            if (Game.isSideways(this.facing, i)) {
                if (Game.turnsClockwise(this.facing, i)) {
                    setState2(10);
                } else {
                    setState2(9);
                }
            } else if (this.role == 0) {
                setState2(156);
            } else if (this.facing == i) {
                if (!isIdle() && !isRunning()) {
                    if (!isIdle() && !isRunning())
                        return false;
                    setState2(6);
                } else {
                    setState2(7);
                }
            } else if (Game.turnsClockwise(this.facing, i)) {
                setState2(7);
            } else {
                setState2(6);
            }
        } else if (this.kickState != 4 && this.kickState != 5) {
            if (this.kickState == 6) {
                int goalFacing = goalAngleIndex();
                // Shot: 15 or 16 when the goal lies sideways, else 14 for power up to 4 and 13 for
                // stronger shots.
                if (Game.isSideways(this.facing, goalFacing)) {
                    if (Game.turnsClockwise(this.facing, goalFacing)) {
                        setState2(16);
                    } else {
                        setState2(15);
                    }
                } else if (this.power <= 4) {
                    setState2(14);
                } else {
                    setState2(13);
                }
                this.holdTicks = 0;
            }
        } else {
            // A long pass (4) outside the own quarter uses nextFacing rather than the goal
            // direction. Sideways gives 20 or 21, else 19, and role 0 always ends in 157.
            if (this.kickState == 4 && !isBallInOwnQuarter())
                i = this.nextFacing;
            if (Game.isSideways(this.facing, i)) {
                if (Game.turnsClockwise(this.facing, i)) {
                    setState2(21);
                } else {
                    setState2(20);
                }
            } else {
                setState2(19);
            }
            if (this.role == 0)
                setState2(157);
        }
        Kart.kickY = 0;
        Kart.kickX = 0;
        return true;
    }

    public boolean hasFireInput() {
        return Game.keyDown(255) && this.lap.controlType == 0;
    }

    /**
     * Maps held direction keys, bits 1 to 128, to direction indexes 0 to 7, with the lowest bit
     * winning. In dribbleOnly mode, keys 4 and 64 rotate the current facing by one step, and & 7
     * wraps it, so facing 7 plus one gives 0.
     */
    public int readDirection() {
        int i = -1;
        if (!dribbleOnly) {
            if (Game.keyDown(1)) {
                i = 0;
            } else if (Game.keyDown(2)) {
                i = 1;
            } else if (Game.keyDown(4)) {
                i = 2;
            } else if (Game.keyDown(8)) {
                i = 3;
            } else if (Game.keyDown(16)) {
                i = 4;
            } else if (Game.keyDown(32)) {
                i = 5;
            } else if (Game.keyDown(64)) {
                i = 6;
            } else if (Game.keyDown(128)) {
                i = 7;
            }
        } else if (Game.keyDown(4)) {
            i = (this.facing + 1) & 7;
        } else if (Game.keyDown(64)) {
            i = (this.facing - 1) & 7;
        }
        return i;
    }

    /**
     * Reads this tick's direction and kick input for the controlled player and settles
     * targetFacing, queuedFacing, nextFacing and power. isPassing is true when his team has the
     * ball or it is loose.
     */
    public void chooseTarget(boolean isPassing) {
        this.targetFacing = -1;
        if (hasFireInput()) {
            this.targetFacing = readDirection();
            this.queuedFacing = this.targetFacing;
        }
        if (!dribbleOnly) {
            // A remembered direction is dropped once the player faces it with no key held.
            if (this.queuedFacing != -1 && this.targetFacing == -1 && this.queuedFacing == this.facing)
                this.queuedFacing = -1;
            if (this.queuedFacing != -1)
                this.targetFacing = this.queuedFacing;
        }
        // power restarts at 2 unless a shot or long pass is charging.
        if (this.kickState != 6 && this.kickState != 5 && this.kickState != 4)
            this.power = 2;
        if (isPassing) {
            handleKick(this);
            if (this.targetFacing != -1) {
                this.hasTargetFacing = true;
                this.nextFacing = this.targetFacing;
            }
            // Without a fresh direction, the kick goes where the player faces.
            if (this.nextFacing == -1 || !this.hasTargetFacing)
                this.nextFacing = this.facing;
        } else {
            this.kickState = 0;
            this.nextFacing = this.facing;
        }
        // dribbleOnly locks kicks to the current facing, and key 128 latches grabLatched for
        // updateAction.
        if (dribbleOnly && !grabLatched) {
            if (Game.keyPressed(128))
                grabLatched = true;
            this.nextFacing = this.facing;
        }
    }

    /**
     * While running (codes 1 or 142), pushes the ball if close and moves the player one step along
     * his facing. updateAction calls it after deciding a holder's action.
     */
    public void updateBallPosition() {
        if (this.holdTimer == 1 || this.holdTimer == 142) {
            if (this.closeToBall)
                Game.ball.onCollision(this, 5);
            this.posX += Game.cosTable[indexToAngle(this.facing)] * this.speedScale >> 8;
            this.posY += Game.sinTable[indexToAngle(this.facing)] * this.speedScale >> 8;
        }
    }

    /**
     * Advances along targetAngle in the running codes 1, 142, 62 and 63 and sets facing to match.
     * It does nothing when that heading is blocked in game state 4.
     */
    public void moveTowardBall() {
        int e = angleToIndex(this.targetAngle);
        if (this.blockedAngles[e] && Game.gameState == 4)
            return;
        if (this.holdTimer == 1 || this.holdTimer == 142 || this.holdTimer == 62 || this.holdTimer == 63) {
            this.facing = angleToIndex(this.targetAngle);
            // Adding 360 before the modulo keeps negative headings inside the 0..359 table range.
            int i = (this.targetAngle + 360) % 360;
            this.posX += Game.cosTable[i] * this.speedScale >> 8;
            this.posY += Game.sinTable[i] * this.speedScale >> 8;
        }
    }

    /**
     * AI-only shot trigger: true within 100 units of goal, false beyond 130, and decided by
     * Game.random in between.
     */
    public boolean isUnderPressure() {
        if (this.lap.controlType != 1)
            return false;
        getGoalDistance();
        if (this.cachedGoalDistance > 100 && (this.cachedGoalDistance > 130 || Game.random(0, 10) >= 5))
            return false;
        return true;
    }

    /**
     * Carries out the current action code each think. The first block lets a bystander trap a
     * loose ball; then the switch on holdTimer handles idle and running decisions, kick timing,
     * turns, tackles, pauses and stumbles, and most cases end in setState2 when the action
     * finishes.
     */
    public void updateAction() {
        // True only for the claimed player of a controlType 0 team, the one reading keys.
        boolean bool = this.lap.controlType == 0 && this.ballClaimed;
        // a loose ball hit while running is trapped and taken over
        if (this != Kart.leader && this != Kart.prevLeader && this != currentTarget && this.ballNear
                && (isIdle() || isRunning()) && this.closeToBall
                && (Kart.frameCounter < 4 || Kart.frameCounter < 10 && Kart.stateCode == 2)) {
            // Kart.stateCode is read before onCollision, which may change it. Codes 2 and 4 make
            // the trapping player stumble (5001) when Kart.speed is over 2048, and otherwise pause
            // him five ticks.
            byte code = Kart.stateCode;
            Kart.frameCounter = -1;
            Game.ball.onCollision(null, 11);
            Kart.prevLeader = this;
            if (code == 2 || code == 4) {
                if (Kart.speed > 2048) {
                    setState2(5001);
                } else {
                    this.pauseTicks = 5;
                    setState2(5000);
                }
                return;
            }
        }
        switch (this.holdTimer) {
            case 0:
            case 1:
            case 140:
            case 142:
                // Idle and running codes. In game states 11, 34 and 36 they only move along
                // targetAngle (the moveTowardBall at the end of this case).
                if (Game.gameState != 11 && Game.gameState != 34 && Game.gameState != 36) {
                    // An AI holder makes any previewed receiver meaningless, so it is cleared.
                    if (Kart.leader != null && Kart.leader.lap.controlType == 1)
                        presetReceiver = null;
                    if (!this.isHolder) {
                        // Role 0 without the ball: receive a pass, obey keys if controlled, or
                        // hold a formation point.
                        if (this.role == 0) {
                            if (currentTarget == this) {
                                if (this.hasAction)
                                    this.facing = this.ballFacing;
                                runToReceivePoint();
                                break;
                            }
                            if (bool) {
                                if (tryAction())
                                    break;
                                if (Kart.leader == null) {
                                    // A loose ball within 60 units (15360 raw) draws the
                                    // controlled role 0 player to it; otherwise he idles with code
                                    // 140.
                                    if (this.ballDistanceScaled < 15360) {
                                        updateDefense();
                                        if (!this.hasAction)
                                            moveTowardBall();
                                        break;
                                    }
                                    setState2(140);
                                }
                                break;
                            }
                            // handleBallKick(1) gives the attacking formation point and 2 the
                            // defending one.
                            handleBallKick(this.lap.hasBall ? 1 : 2);
                            if (tryAction() || this.hasAction)
                                break;
                            moveTowardBall();
                            break;
                        }
                        // Field players who are not pass receivers.
                        if (currentTarget != this && secondaryTarget != this) {
                            if (bool) {
                                // Previews the receiver for the current facing so passToTarget has
                                // presetReceiver ready.
                                if (this.lap.controlType == 0)
                                    saveTeamState();
                                if (tryAction())
                                    break;
                                // The ball is loose.
                                if (Kart.leader == null) {
                                    // pendingRelease set (by claimBall and others) keeps the
                                    // controlled player heading for the ball while Kart.stateCode
                                    // is not 8.
                                    if (this.pendingRelease && Kart.stateCode != 8) {
                                        updateDefense();
                                        moveTowardBall();
                                        if (dribbleOnly) {
                                            if (this.holdTimer == 0) {
                                                grabLatched = true;
                                                break;
                                            }
                                            grabLatched = false;
                                        }
                                        break;
                                    }
                                    if (dribbleOnly) {
                                        if (grabLatched) {
                                            this.pendingRelease = true;
                                            break;
                                        }
                                        setState2(0);
                                        break;
                                    }
                                    // A pending kick or direction in game state 4 keeps
                                    // pendingRelease set so he goes for the ball next tick.
                                    if ((this.kickState != 0 || this.targetFacing != -1) && Game.gameState == 4) {
                                        this.pendingRelease = true;
                                        break;
                                    }
                                    // After 3 ticks the player settles to idle unless shotFlag is
                                    // set.
                                    if (!shotFlag && this.ticks >= 3)
                                        setState2(0);
                                    break;
                                }
                                // An AI opponent holds the ball.
                                if (Kart.leader != this && Kart.leader.lap.controlType == 1) {
                                    if (Kart.paused && this.role != 0) {
                                        handleBallKick(2);
                                        moveTowardBall();
                                        break;
                                    }
                                    // Outside game state 4 he marks the opponent at the index the
                                    // set-piece player's findTeammateWithState9 returns, or idles
                                    // when that is 0.
                                    if (Game.gameState != 4) {
                                        byte b = Game.setPiecePlayer.findTeammateWithState9();
                                        if (b != 0) {
                                            markOpponent(b, -1);
                                        } else {
                                            setState2(0);
                                        }
                                        moveTowardBall();
                                        break;
                                    }
                                    if (tryStealBall())
                                        break;
                                    // Within 80 units, a held direction runs him that way and key
                                    // 256 chases the ball. Further away he moves to cover the ball
                                    // through moveWithAngle.
                                    if (this.ballDistance <= 80 && (!isIdle() || this.ticks <= 10)) {
                                        if (this.targetFacing == -1 && !Game.keyDown(256)) {
                                            if (!isIdle())
                                                setState2((this.role == 0) ? 140 : 0);
                                        } else if (this.targetFacing != -1) {
                                            this.facing = this.targetFacing;
                                            this.targetAngle = (short) indexToAngle(this.facing);
                                            setState2(1);
                                            moveTowardBall();
                                        } else if (Game.keyDown(256)) {
                                            chaseBall(-1);
                                            moveTowardBall();
                                        }
                                    } else {
                                        moveWithAngle(-1);
                                        moveTowardBall();
                                    }
                                    // Key 256 within 50 units flags an intercept for
                                    // runStateMachine's tail. Keys in 1536 within 100 units start
                                    // the slide in code 54.
                                    if (!Kart.paused && Game.keyDown(256) && this.ballDistanceScaled < 12800) {
                                        this.needsHeader = true;
                                        break;
                                    }
                                    if (!Kart.paused && Game.keyDown(1536) && this.ballDistanceScaled < 25600)
                                        setState2(54);
                                }
                                break;
                            }
                            if (tryAction())
                                break;
                            moveTowardBall();
                            break;
                        }
                        // Pass receiver: refresh the preview, drop both receivers when the ball
                        // has settled (resolveMode 0), drop the secondary receiver unless
                        // Kart.mode is 1, and run to the receive point.
                        if (this.lap.controlType == 0)
                            saveTeamState();
                        if (this.ballKart.resolveMode() == 0) {
                            currentTarget = null;
                            secondaryTarget = null;
                        }
                        if (Kart.mode != 1)
                            secondaryTarget = null;
                        runToReceivePoint();
                        if (!this.hasAction)
                            moveTowardBall();
                        break;
                    }
                    // A field-player holder gives the ball up while Kart.paused.
                    if (this.role != 0 && Kart.paused && this.role != 0 && Kart.leader == this) {
                        clearBallPossession();
                        break;
                    }
                    if (this.lap.controlType == 0)
                        saveTeamState();
                    // Holder not yet within 12 units: go back to the ball with 256 extra speed.
                    if (!this.nearBall) {
                        updateDefense();
                        this.speedScale += 256;
                        moveTowardBall();
                        break;
                    }
                    // Holder with a kick or direction pending but not within 8 units hurries to
                    // the ball the same way before acting.
                    if (!this.closeToBall && (this.kickState != 0 || this.targetFacing != -1)) {
                        updateDefense();
                        this.speedScale += 256;
                        moveTowardBall();
                        break;
                    }
                    // Ball at least 10 units up and within 4 units: stop dead and idle so it can
                    // drop.
                    if (this.ballKart.posZ >> 8 <= -10 && this.ballDistance <= 4) {
                        this.speedScale = 0;
                        setState2(0);
                        break;
                    }
                    // Controlled holder: kick first, then turn with the ball, then dribble.
                    if (bool) {
                        if (tryAction())
                            break;
                        boolean stopAfter = false;
                        if (!dribbleOnly && this.kickState == 0 && tryPassToTeammate(false))
                            break;
                        // dribbleOnly: from idle, start running on a latched grab or direction,
                        // and stop again after one tick when only a direction started it. While
                        // running, a latched grab stops him at the ball, and a held direction
                        // tries a turn at most once per time gap.
                        if (dribbleOnly) {
                            if (isIdle() && (grabLatched || this.targetFacing != -1)) {
                                if (!grabLatched)
                                    stopAfter = true;
                                setState2((this.role == 0) ? 142 : 1);
                                grabLatched = false;
                            }
                            if (isRunning()) {
                                if (grabLatched && this.closeToBall) {
                                    clearKickState();
                                    setState2((this.role == 0) ? 140 : 0);
                                    grabLatched = false;
                                } else if (this.targetFacing != -1 && Game.currentTime() - this.lastCheckMillis > 2L) {
                                    if (this.kickState == 0)
                                        tryPassToTeammate(false);
                                    this.lastCheckMillis = Game.currentTime();
                                } else if (this.targetFacing == -1) {
                                    setState2((this.role == 0) ? 142 : 1);
                                }
                            }
                            updateBallPosition();
                            if (stopAfter) {
                                clearKickState();
                                setState2((this.role == 0) ? 140 : 0);
                            }
                            break;
                        }
                        // With shotFlag set he keeps running and reuses his facing when no
                        // direction is held.
                        if (shotFlag) {
                            if (this.closeToBall && this.targetFacing != -1 && isIdle())
                                setState2((this.role == 0) ? 142 : 1);
                            if (isRunning() && this.targetFacing == -1)
                                this.targetFacing = this.facing;
                            updateBallPosition();
                            break;
                        }
                        // Run when a direction is held near the ball. With no direction, no kick
                        // and more than 4 ticks out of idle, clear Game.assistFlag and stop if
                        // close.
                        if (this.closeToBall && this.targetFacing != -1) {
                            setState2((this.role == 0) ? 142 : 1);
                        } else if (this.targetFacing == -1 && !isIdle() && this.ticks > 4 && this.kickState == 0) {
                            Game.assistFlag = false;
                            if (this.closeToBall) {
                                clearKickState();
                                setState2((this.role == 0) ? 140 : 0);
                            }
                        }
                        updateBallPosition();
                        break;
                    }
                    // AI holder: steer toward the kick direction when a kick is pending, along
                    // targetAngle when still moving, or nowhere once arrived, then try turning and
                    // kicking.
                    if (this.kickState != 0 && (isIdle() || isRunning())) {
                        this.targetFacing = this.nextFacing;
                    } else if (!this.hasAction) {
                        this.targetFacing = angleToIndex(this.targetAngle);
                    } else {
                        this.targetFacing = -1;
                    }
                    if (tryPassToTeammate(false) || tryAction())
                        break;
                    // With no kick pending he keeps running with the ball.
                    if (this.kickState == 0) {
                        if (!this.hasAction)
                            setState2((this.role == 0) ? 142 : 1);
                        updateBallPosition();
                        break;
                    }
                    updateDefense();
                    if (this.isHolder) {
                        updateBallPosition();
                        break;
                    }
                    moveTowardBall();
                    break;
                }
                moveTowardBall();
                break;
            case 5:
            case 47:
            case 48:
            case 203:
                // Trap and stop codes. On tick 1 the ball is set half a facing step in front and
                // taken (onCollision code 3); on tick 3 the player returns to idle, latching
                // grabLatched in dribbleOnly mode.
                if (this.ticks == 1) {
                    Game.ball.posX = this.posX;
                    Game.ball.posY = this.posY;
                    Game.ball.posX += Game.dirX[this.facing] / 2;
                    Game.ball.posY += Game.dirY[this.facing] / 2;
                    resetAndUpdate();
                    Game.ball.onCollision(this, 3);
                }
                if (this.ticks == 3) {
                    if (dribbleOnly)
                        grabLatched = true;
                    setState2((this.role == 0) ? 140 : 0);
                }
                break;
            case 6:
            case 7:
            case 9:
            case 10: {
                // Contact tick for short passes: 3 for codes 9 and 10, 1 for 6 and 7, and always 1
                // for a non-holder.
                int kickTick = 3;
                if (this.holdTimer != 9 && this.holdTimer != 10) {
                    if (this.holdTimer == 7 || this.holdTimer == 6)
                        kickTick = 1;
                } else {
                    kickTick = 3;
                }
                if (!this.isHolder)
                    kickTick = 1;
                // steerByAngle keeps him lined up on the ball until the kick tick.
                steerByAngle(this.ballFacing, 2);
                // On finishing he faces the ball and returns to idle at once (pauseTicks 0).
                if (this.finished) {
                    this.facing = this.ballFacing;
                    this.pauseTicks = 0;
                    setState2(5000);
                }
                // The pass goes toward nextFacing, or toward the current facing when none is set.
                if (this.ticks == kickTick) {
                    int dir = this.nextFacing;
                    if (dir == -1)
                        dir = this.facing;
                    passToTarget((byte) dir);
                }
                break;
            }
            case 13:
            case 14:
            case 15:
            case 16: {
                // Contact tick for shots: 3 for code 13, 1 for 14, 4 for 15 and 16, and 2 for a
                // non-holder.
                int kickTick = 4;
                if (this.holdTimer == 13) {
                    kickTick = 3;
                } else if (this.holdTimer == 14) {
                    kickTick = 1;
                }
                if (!this.isHolder)
                    kickTick = 2;
                steerByAngle(this.ballFacing, 2);
                if (this.ticks == kickTick) {
                    int dir = this.nextFacing;
                    if (dir == -1)
                        dir = this.facing;
                    // The break on the kick tick skips the finished check for that tick.
                    kickToGoal((byte) dir);
                    break;
                }
                if (this.finished) {
                    this.facing = this.ballFacing;
                    this.pauseTicks = 0;
                    setState2(5000);
                    // Ending the shot unlocks the meter: kickInProgress off and the cursor moving
                    // again at this player's speed.
                    kickInProgress = false;
                    meterDir = this.meterSpeed;
                }
                break;
            }
            case 19:
            case 20:
            case 21: {
                // Contact tick for long passes: 3 for code 19, 4 for 20 and 21, and 2 for a
                // non-holder.
                int kickTick = 3;
                if (this.holdTimer == 20 || this.holdTimer == 21)
                    kickTick = 4;
                if (!this.isHolder)
                    kickTick = 2;
                steerByAngle(this.ballFacing, 2);
                if (this.ticks == kickTick) {
                    int dir = this.nextFacing;
                    if (dir == -1)
                        dir = this.facing;
                    // From a corner position the ball is crossed; otherwise it goes as a forward
                    // pass.
                    if (isHolderInCorner()) {
                        crossPass((byte) dir);
                        break;
                    }
                    forwardPass((byte) dir);
                    break;
                }
                if (this.finished) {
                    this.facing = this.ballFacing;
                    this.pauseTicks = 0;
                    setState2(5000);
                }
                break;
            }
            case 24: {
                int kickTick = 1;
                // On finishing, the player restores his stored facing, then stumbles (5001) or
                // pauses depending on Game.random unless noStumble is set.
                if (this.finished) {
                    this.facing = this.savedFacing;
                    if (Game.random(0, 2) >= 1 && !noStumble) {
                        setState2(5001);
                    } else {
                        this.pauseTicks = 0;
                        setState2(5000);
                    }
                    kickInProgress = false;
                    meterDir = this.meterSpeed;
                    break;
                }
                if (this.ticks == kickTick) {
                    int dir;
                    if (this.lap.controlType == 0) {
                        dir = this.nextFacing;
                    } else {
                        // An AI player aims direction 4 (heading 90) when his y is under 300 and
                        // direction 0 (heading 270) otherwise, and picks a runner in state 7-9 or
                        // a random teammate.
                        dir = this.posY >> 8 < 300 ? 4 : 0;
                        this.pickedIndex = findTeammateWithState7();
                        if (this.pickedIndex == -1)
                            this.pickedIndex = pickRandomTeammate();
                    }
                    if (dir == -1)
                        dir = this.facing;
                    // kickState 2 (from short or long passes) sends a longPass, and the rest
                    // shoot.
                    if (this.kickState == 2) {
                        longPass((byte) dir);
                        break;
                    }
                    kickToGoal((byte) dir);
                }
                break;
            }
            case 27:
            case 28:
            case 204:
            case 205: {
                int step;
                int frame;
                // Codes 27 and 204 turn one step counter-clockwise per tick on ticks 2 and 3; 28
                // and 205 turn clockwise. Each ends in code 61 (142 for role 0) with frame 3 or 7.
                if (this.holdTimer == 27 || this.holdTimer == 204) {
                    step = -1;
                    frame = 3;
                } else {
                    step = 1;
                    frame = 7;
                }
                if (this.ticks == 1) {
                    turning = true;
                    Game.ball.onCollision(this, 5);
                } else if (this.ticks <= 3) {
                    this.facing = Game.wrap(this.facing + step, 8);
                }
                if (this.finished) {
                    turning = false;
                    setState2((this.role == 0) ? 142 : 61);
                    this.frameIndex = frame;
                    refreshPose(false);
                }
                break;
            }
            case 29:
            case 30:
            case 206:
            case 207: {
                // Reversal: after pushing the ball on tick 1, the player waits until the ball lies
                // in the direction opposite his facing, or the animation ends, then turns round
                // and runs.
                int reversed = Game.wrap(this.facing + 4, 8);
                if (this.ticks == 1)
                    Game.ball.onCollision(this, 5);
                if (this.ballFacing != reversed && !this.finished)
                    break;
                this.facing = reversed;
                setState2((this.role == 0) ? 142 : 1);
                break;
            }
            case 34:
                // Challenge started by tryIntercept. Once he reaches the ball, an opposing holder
                // stumbles and the ball is knocked along his facing with strength 1536.
                if (this.ticks >= 1 && this.nearBall) {
                    boolean foul = false;
                    if (Kart.leader != null && Kart.leader.lap != this.lap) {
                        // In game state 4 a foul is drawn when Game.random(0, 4) returns 0 and the
                        // two players do not face away from each other.
                        if (Game.gameState == 4 && Game.random(0, 4) == 0) {
                            if (!Game.isFacingAway(this.facing, Kart.leader.facing))
                                foul = true;
                        }
                        if (!Kart.leader.isIdle()) {
                            if (Kart.leader.isRunning())
                                Kart.leader.setState2(5001);
                        } else {
                            Kart.leader.setState2(5001);
                        }
                        resetGameFlags();
                    }
                    Kart.frameCounter = 0;
                    takePossession();
                    this.ballKart.computeKick(this, this.facing, 1536, false);
                    clearBallPossession();
                    this.ballKart.setState(6);
                    if (foul) {
                        Game.isOffside = false;
                        // A foul stops play for the other team at this player's position, flagged
                        // when the ball is in his own box.
                        Game.instance.stopPlay(this.otherLap.teamIndex, this.posX, this.posY, isBallInOwnBox());
                    }
                    setState2(1);
                    this.pendingRelease = true;
                    this.ballNear = true;
                }
                if (this.finished) {
                    this.pauseTicks = 8;
                    setState2(5000);
                }
                break;
            case 54:
                // Slide: moves half a facing step per tick until he reaches the ball or the
                // animation ends.
                this.posX += Game.dirX[this.facing] >> 1;
                this.posY += Game.dirY[this.facing] >> 1;
                if (this.nearBall) {
                    boolean foul = false;
                    if (Kart.leader != null && Kart.leader.lap != this.lap) {
                        Kart.leader.setState2(5001);
                        if (Game.gameState == 4) {
                            // When isFacingAway holds it is a foul unless Game.random(0, 4)
                            // returns 0; otherwise it is a foul only when the first draw returns
                            // 0.
                            if (Game.isFacingAway(this.facing, Kart.leader.facing) || Game.random(0, 4) != 0) {
                                if (Game.isFacingAway(this.facing, Kart.leader.facing) && Game.random(0, 4) > 0)
                                    foul = true;
                            } else {
                                foul = true;
                            }
                        }
                    }
                    Kart.frameCounter = 0;
                    takePossession();
                    // The slide knocks the ball harder than code 34 (2048 against 1536).
                    this.ballKart.computeKick(this, this.facing, 2048, false);
                    clearBallPossession();
                    this.ballKart.setState(6);
                    if (foul) {
                        Game.isOffside = false;
                        Game.instance.stopPlay(this.otherLap.teamIndex, this.posX, this.posY, isBallInOwnBox());
                    }
                    this.pauseTicks = 0;
                    setState2(5000);
                    this.pendingRelease = true;
                }
                if (this.finished) {
                    this.pauseTicks = 5;
                    setState2(5000);
                }
                break;
            case 57:
                if (this.finished) {
                    this.facing = this.ballFacing;
                    this.pauseTicks = 10;
                    setState2(5000);
                    kickInProgress = false;
                    break;
                }
                if (this.ticks == 1) {
                    // Forced long pass toward y = 300, with an AI player choosing a state 9 runner
                    // or falling back to findBackTeammate.
                    int dir = this.posY >> 8 < 300 ? 4 : 0;
                    if (this.lap.controlType != 0) {
                        this.pickedIndex = findTeammateWithState9();
                        if (this.pickedIndex == 0)
                            this.pickedIndex = findBackTeammate();
                    }
                    longPass((byte) dir);
                }
                break;
            case 59:
            case 60: {
                // One-step turn with a forward step at speed 768, ending in code 61 posed at frame
                // 7 or 3.
                if (this.ticks == 1) {
                    Game.ball.onCollision(this, 5);
                    if (this.holdTimer == 59) {
                        this.facing = Game.wrap(this.facing - 1, 8);
                    } else {
                        this.facing = Game.wrap(this.facing + 1, 8);
                    }
                }
                this.speedScale = 768;
                int angle = indexToAngle(this.facing);
                this.posX += Game.cosTable[angle] * this.speedScale >> 8;
                this.posY += Game.sinTable[angle] * this.speedScale >> 8;
                if (this.finished) {
                    setState2(61);
                    if (this.holdTimer == 59) {
                        this.frameIndex = 7;
                    } else {
                        this.frameIndex = 3;
                    }
                    refreshPose(false);
                }
                break;
            }
            case 61:
                // Code 61 corrects the line to the ball for one tick, then becomes plain running.
                steerByAngle(this.facing, 2);
                if (this.ticks >= 1)
                    setState2(1);
                break;
            case 62:
                // Half-speed run; headings that index to 0 or 4 are bent 45 degrees.
                this.speedScale = 512;
                if (angleToIndex(this.targetAngle) == 0 || angleToIndex(this.targetAngle) == 4)
                    this.targetAngle += 45;
                moveTowardBall();
                break;
            case 63:
                this.speedScale = 1024;
                moveTowardBall();
                break;
            case 156:
            case 157:
                // Role 0 kick. On tick 2 a controlType 0 team borrows role 2 so pickTargetSlot
                // searches candidates in its direction; an AI team picks index 4-5 for code 157 or
                // 1-4 for 156. Either way the ball is released and Kart.paused cleared.
                setFlipH(false);
                if (this.ticks == 2) {
                    if (this.lap.controlType == 0) {
                        this.role = 2;
                        if (this.holdTimer == 157) {
                            forwardPass((byte) this.facing);
                        } else {
                            passToTarget((byte) this.facing);
                        }
                        this.role = 0;
                    } else if (this.holdTimer == 157) {
                        this.pickedIndex = (byte) Game.random(4, 5);
                        forwardPass((byte) this.facing);
                    } else {
                        this.pickedIndex = (byte) Game.random(1, 4);
                        passToTarget((byte) this.facing);
                    }
                    clearBallPossession();
                    Kart.paused = false;
                }
                if (this.finished) {
                    // The cast assumes this object is an AnimatedPlayer; anything else throws
                    // ClassCastException.
                    setState2(140);
                    ((AnimatedPlayer) this).actionTimer = 0;
                }
                break;
            case 5000:
                // 5000 is a pause of pauseTicks ticks. The human's own player is held for at most
                // 8 ticks.
                if (this.ticks <= this.pauseTicks && (!bool || this.ticks <= 8))
                    break;
                setState2(0);
                break;
            case 5001:
                // Stumble drift of dirX*speedScale/4096 per tick. Example: speedScale 1024 moves a
                // quarter of dirX. When finished, the player pauses 15 ticks.
                this.posX += Game.dirX[this.facing] * this.speedScale >> 3 >> 9;
                this.posY += Game.dirY[this.facing] * this.speedScale >> 3 >> 9;
                if (this.finished) {
                    this.pauseTicks = 15;
                    setState2(5000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * When an opponent holds the ball in game state 4, a player with trail slot 3 within 12 units,
     * or slots 1 and 2 in opposite directions with the ball under 10 units up, turns to it, idles
     * and flags an intercept.
     */
    public void checkBallProximity() {
        if (Kart.paused && this.role != 0)
            return;
        if (Game.gameState != 4)
            return;
        if (Kart.leader != null && Kart.leader.lap != this.lap) {
            boolean facingAway = Game.isFacingAway(slotAngleIndex(1), slotAngleIndex(2));
            if (getDistanceToAngle(3) <= 12 || facingAway && this.ballKart.posZ >> 8 > -10) {
                this.facing = this.ballFacing;
                setState2(0);
                this.needsHeader = true;
            }
            return;
        }
    }

    /**
     * Takes the ball from an opponent when facing it within reach: 8 + (stat 4 - 6) units for key
     * sides, a third of that for AI. Example: stat 4 at 8 gives 10 units, or 3 for AI. The old
     * holder stumbles and the kick flags reset.
     */
    public boolean tryStealBall() {
        if (Kart.paused && this.role != 0)
            return false;
        if (Game.gameState != 4)
            return false;
        int skill = playerStats[this.lap.teamIndex][this.index][4] - 6;
        if (!Game.isFacingAway(this.ballFacing, this.facing) && !Game.isFacingAway(this.facing, this.ballFacing)
                && this.ballDistance <= (8 + skill) / ((this.lap.controlType == 1) ? 3 : 1)
                && this.ballKart.posZ - this.posZ > -6144) {
            byte mode = this.ballKart.resolveMode();
            // Receivers and a settled ball (resolveMode 0) are excluded, and so is a leader from a
            // side with the same controlType.
            if (mode != 0 && this != currentTarget) {
                if (Kart.leader != null && Kart.leader.lap.controlType == this.lap.controlType)
                    return false;
                // Already facing the ball, he takes it where he stands; otherwise he turns to it
                // and starts running with it.
                if (this.facing == this.ballFacing) {
                    if (Kart.leader != null) {
                        Kart.leader.setState2(5001);
                        resetGameFlags();
                    }
                    resetAndUpdate();
                    updateBallPosition();
                    return true;
                }
                if (Kart.leader != null) {
                    Kart.leader.setState2(5001);
                    resetGameFlags();
                }
                this.facing = this.ballFacing;
                setState2((this.role == 0) ? 142 : 1);
                resetAndUpdate();
                updateBallPosition();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the sum of roleSlots 12 to 14, the attack-slot counters that claimAttackSlot fills
     * for roles 1 to 3.
     */
    public byte findTeammateWithState5x() {
        int sum = Lap.roleSlots[14] + Lap.roleSlots[13];
        return (byte) (sum + Lap.roleSlots[12]);
    }

    /**
     * Tactical state machine for field players, run from think on full updates. Each state checks
     * its exit rules, claims or releases a Lap.roleSlots counter, and sets a move through
     * moveToTarget, which switches to state 40 and returns through 19 to resumeState. The tail
     * turns needsHeader and tackleReady into actions when an opponent holds the ball.
     */
    public void runStateMachine() {
        // While paused with an opponent holding, everyone takes the defending formation point.
        if (Kart.paused) {
            if (Kart.leader.lap == this.otherLap) {
                this.state = 2;
                handleBallKick(this.state);
                return;
            }
        }
        // When a role 0 teammate holds the ball, everyone takes the attacking formation point.
        if (Kart.leader != null && Kart.leader.role == 0 && Kart.leader.lap == this.lap) {
            this.state = 1;
            handleBallKick(this.state);
            return;
        }
        boolean forward = this.role == 3;
        switch (this.state) {
            // State 0 routes to attack (1) or defence (2) and marks the player as arrived.
            case 0:
                this.hasAction = true;
                if (this.lap.hasBall) {
                    this.state = 1;
                    break;
                }
                this.state = 2;
                break;
            case 1:
                // A settled ball nearby is played through updateDefense; the holder moves on to
                // state 11.
                if (this.ballKart.resolveMode() == 0 && this.ballNear) {
                    updateDefense();
                    break;
                }
                if (this.isHolder) {
                    this.state = 11;
                    break;
                }
                switch (this.role) {
                    case 1:
                        // Role 1 goes into channel state 9 when roleSlots[10] is free, the ball is
                        // in his own half, his zone code is 1 or 3, and the ball is on his half of
                        // the width.
                        if (Lap.roleSlots[10] == 0 && isBallInOwnHalf() && isInDefenseZone() && isOnBallSide()) {
                            this.state = 9;
                            this.supportStep = 0;
                            Lap.roleSlots[10]++;
                            break;
                        }
                        handleBallKick(this.state);
                        break;
                    case 2:
                        // Role 2 runs wide (state 4) when the ball is within 370 units of the
                        // attacked goal and roleSlots[1] is free, so only one role 2 runner can be
                        // counted.
                        if (ballGoalDistance() < 370 && Lap.roleSlots[1] < 1) {
                            this.state = 4;
                            this.runStep = 0;
                            Lap.roleSlots[1]++;
                            break;
                        }
                        // Support run (7) outside corner mode, or channel run (9) in corner mode
                        // when the ball is past halfway on his side and the holder is not in a
                        // corner.
                        if (!isCornerMode() && isInNearThird() && Lap.roleSlots[6] < 1) {
                            this.state = 7;
                            this.supportStep = 0;
                            Lap.roleSlots[6]++;
                            break;
                        }
                        if (isCornerMode() && isInNearThird() && !isBallInOwnHalf() && isOnBallSide() && !isHolderInCorner()) {
                            this.state = 9;
                            this.supportStep = 0;
                            Lap.roleSlots[10]++;
                            break;
                        }
                        // handleBallKick sets underPressure when the holder is close and the
                        // player stands along the ball's travel, which switches him to dribble
                        // state 10.
                        this.underPressure = false;
                        handleBallKick(this.state);
                        if (this.underPressure) {
                            this.dribbleStep = 0;
                            this.state = 10;
                        }
                        break;
                    case 3:
                        // Role 3 can have two wide runners at once (roleSlots[2] < 2) and starts
                        // closer, within 340 units.
                        if (ballGoalDistance() < 340 && Lap.roleSlots[2] < 2) {
                            this.state = 4;
                            this.runStep = 0;
                            Lap.roleSlots[2]++;
                            break;
                        }
                        if (isInNearThird() && Lap.roleSlots[7] < 1 && !isBallInOwnHalf()) {
                            this.state = 7;
                            this.supportStep = 0;
                            Lap.roleSlots[7]++;
                            break;
                        }
                        this.underPressure = false;
                        handleBallKick(this.state);
                        if (this.underPressure) {
                            this.dribbleStep = 0;
                            this.state = 10;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Outside game state 4 defenders mark an attacking runner in their zone when there
                // is one.
                if (Game.gameState != 4) {
                    if (findAttackerInZone() != 0 && !forward && this.role != 3) {
                        this.state = 17;
                        break;
                    }
                    handleBallKick(this.state);
                    break;
                }
                if (this.lap.controlType == 0) {
                    if (this.ballNear) {
                        updateDefense();
                        break;
                    }
                    // Both halves of this test reduce to roleSlots[15] < 1, so only one overlap
                    // runner (state 18) is counted.
                    if (isInOwnPenaltyArea() && (isBallInOwnThird() && Lap.roleSlots[15] < 1 || !isBallInOwnThird() && Lap.roleSlots[15] < 1)) {
                        Lap.roleSlots[15]++;
                        this.supportTicks = 0;
                        this.state = 18;
                        break;
                    }
                    // The player goes straight to pressing (15) when the ball is in his zone box
                    // or near and, in the own third, no attack slot is claimed. Otherwise he
                    // presses only if the ball is near, none is claimed and the holder has kept it
                    // over 40 ticks, then marks an attacker in zone or holds formation.
                    if (!this.ballInArea && !this.ballNear || (!isBallInOwnThird() || findTeammateWithState5x() >= 1) && (isBallInOwnThird() || findTeammateWithState5x() >= 0)) {
                        if (this.ballNear && findTeammateWithState5x() == 0 && Kart.leader != null && Kart.leader.holdTicks > 40) {
                            this.state = 15;
                            claimAttackSlot();
                            break;
                        }
                        if (findAttackerInZone() != 0 && !forward) {
                            this.state = 17;
                            break;
                        }
                        handleBallKick(this.state);
                        break;
                    }
                    this.state = 15;
                    claimAttackSlot();
                    break;
                }
                // AI teams use the same choices, but a near settled or mode 2 ball is played
                // through updateDefense.
                if (this.ballKart.resolveMode() != 0 && this.ballKart.resolveMode() != 2 || !this.ballNear) {
                    if (isInOwnPenaltyArea() && (isBallInOwnThird() && Lap.roleSlots[15] < 1 || !isBallInOwnThird() && Lap.roleSlots[15] < 1)) {
                        Lap.roleSlots[15]++;
                        this.supportTicks = 0;
                        this.state = 18;
                        break;
                    }
                    if (!this.ballInArea && !this.ballNear || (!isBallInOwnThird() || findTeammateWithState5x() >= 1) && (isBallInOwnThird() || findTeammateWithState5x() >= 0)) {
                        if (this.ballNear && findTeammateWithState5x() == 0 && Kart.leader != null && Kart.leader.holdTicks > 40) {
                            this.state = 15;
                            claimAttackSlot();
                            break;
                        }
                        if (findAttackerInZone() != 0 && !forward) {
                            this.state = 17;
                            break;
                        }
                        handleBallKick(this.state);
                        break;
                    }
                    this.state = 15;
                    claimAttackSlot();
                    break;
                }
                updateDefense();
                break;
            case 4: {
                byte mode = this.ballKart.resolveMode();
                // The wide run ends when the ball is loose and near, when he has the ball, or when
                // the ball is over 370 units from goal, and gives its slot back by role.
                if (mode == 0 && this.ballNear || this.isHolder || ballGoalDistance() > 370) {
                    this.state = 0;
                    if (this.role == 2) {
                        Lap.roleSlots[1]--;
                        break;
                    }
                    Lap.roleSlots[2]--;
                    break;
                }
                // A forward still on his first step switches to running behind the line (state 6)
                // when that slot is free.
                if (forward && Lap.roleSlots[11] == 0 && this.runStep == 0 && !isHolderInCorner()) {
                    this.runStep = 0;
                    this.state = 6;
                    Lap.roleSlots[11]++;
                    break;
                }
                // With the holder in a corner, up to two runners head into the box (state 5).
                if (isHolderInCorner() && Lap.roleSlots[9] < 2) {
                    this.runStep = 0;
                    this.state = 5;
                    Lap.roleSlots[9]++;
                    break;
                }
                runWide(4);
                break;
            }
            case 5: {
                byte mode = this.ballKart.resolveMode();
                if (mode == 0 && this.ballNear || this.isHolder || !isHolderInCorner()) {
                    this.state = 4;
                    this.runStep = 0;
                    Lap.roleSlots[9]--;
                    break;
                }
                runIntoBox(5);
                break;
            }
            case 6: {
                byte mode = this.ballKart.resolveMode();
                if (mode == 0 && this.ballNear || this.isHolder) {
                    this.state = 4;
                    Lap.roleSlots[11]--;
                    this.runStep = 0;
                    break;
                }
                if (isHolderInCorner()) {
                    this.runStep = 0;
                    Lap.roleSlots[11]--;
                    if (Lap.roleSlots[9] < 2) {
                        Lap.roleSlots[9]++;
                        this.state = 5;
                        break;
                    }
                    this.state = 4;
                    break;
                }
                runBehind(6);
                break;
            }
            case 7: {
                byte mode = this.ballKart.resolveMode();
                if (mode == 0 && this.ballNear || this.isHolder || !isInNearThird()) {
                    this.state = 11;
                    // The support slot index is 5 + role - 1, the same one case 1 claimed.
                    Lap.roleSlots[5 + (this.role - 1)]--;
                    break;
                }
                if (this.role == 2) {
                    // Role 2 supports 80 units behind the ball in the attacking quarter and 70
                    // ahead elsewhere; role 3 uses 60 and 100 ahead.
                    if (isBallInAttackingQuarter()) {
                        supportRun(-80, 7);
                        break;
                    }
                    supportRun(70, 7);
                    break;
                }
                if (this.role == 3) {
                    if (isHolderInCorner() && Lap.roleSlots[8] < 1) {
                        this.supportStep = 0;
                        this.state = 8;
                        Lap.roleSlots[8]++;
                        break;
                    }
                    if (isBallInAttackingQuarter()) {
                        supportRun(60, 7);
                        break;
                    }
                    supportRun(100, 7);
                }
                break;
            }
            case 8: {
                byte mode = this.ballKart.resolveMode();
                if (mode == 0 && this.ballNear || this.isHolder || !isHolderInCorner()) {
                    this.state = 7;
                    Lap.roleSlots[8]--;
                    this.supportStep = 0;
                    break;
                }
                runNearPost(8);
                break;
            }
            case 9: {
                byte mode = this.ballKart.resolveMode();
                if (mode == 0 && this.ballNear || this.isHolder || !isOnBallSide() || isHolderInCorner()) {
                    Lap.roleSlots[10]--;
                    this.state = 0;
                    break;
                }
                // With someone running behind the line, the channel run sits 40 units behind the
                // ball; otherwise Game.random picks the distance ahead.
                if (Lap.roleSlots[11] > 0) {
                    runChannel(-40, 9);
                    break;
                }
                runChannel(Game.random(20, 85), 9);
                break;
            }
            case 10:
                // Picks one dribble point on entry. moveToTarget then switches to state 40 with
                // resume 10, and the return to state 0 comes after arrival.
                if (this.dribbleStep == 0) {
                    pickDribbleTarget();
                    this.destX = this.dribbleX;
                    this.destY = this.dribbleY;
                    this.dribbleStep++;
                }
                moveToTarget(this.destX, this.destY, false, 20, false, 10);
                if (!this.hasAction && this.dribbleStep <= 1)
                    break;
                this.state = 0;
                break;
            case 11:
                Game.random(0, 10);
                // Holder logic: in his own half he carries forward, passes after 12 ticks if
                // blocked, or escapes pressure; past halfway (12) he may go for the wing, shoot,
                // escape or pass.
                if (!isBallInOwnHalf()) {
                    this.state = 12;
                    break;
                }
                if (!this.isHolder) {
                    this.state = 0;
                    break;
                }
                if (tryEscapePressure())
                    break;
                if (this.holdTicks > 12 && isOpponentAhead()) {
                    choosePass();
                    break;
                }
                runTowardGoal(11);
                break;
            case 12:
                if (!this.isHolder) {
                    this.state = 0;
                    break;
                }
                if (isBallInOwnHalf()) {
                    this.state = 11;
                    break;
                }
                if (isOnAttackingWing() && Game.random(0, 10) < 5) {
                    this.attackStep = 0;
                    this.state = 13;
                    break;
                }
                if (tryShootChance() || tryEscapePressure())
                    break;
                if (this.holdTicks > Game.random(0, 30) && isOpponentAhead()) {
                    choosePass();
                    break;
                }
                runTowardGoal(12);
                break;
            case 13:
                getGoalDistance();
                if (!this.isHolder) {
                    this.state = 11;
                    break;
                }
                if (!isOnAttackingWing() && this.holdTicks > Game.random(0, 30)) {
                    this.state = 12;
                    break;
                }
                if (this.attackStep == 0) {
                    // Wing target: x near the attacked goal line (950-1000 or 50-100 units, ranges
                    // given to Game.random) and y 550 or 50 on his side of 300.
                    this.destX = this.lap.attacksRight ? Game.random(95, 100) * 10 << 8 : Game.random(5, 10) * 10 << 8;
                    this.destY = this.posY > 76800 ? 140800 : 12800;
                    this.attackStep++;
                } else if (this.hasAction) {
                    if (Game.random(0, 2) != 0) {
                        this.passTargetIndex = findTeammateWithState4();
                    } else {
                        this.passTargetIndex = findTeammateWithState5();
                    }
                    setPassTarget(this.passTargetIndex);
                    break;
                }
                if (tryShootChance() || tryEscapePressure())
                    break;
                // Near the goal line, the cross goes to the box runner if he is in the box, or
                // near goal on a good draw.
                if (isNearSideLine()) {
                    this.passTargetIndex = findTeammateWithState5();
                    if (this.lap.players[this.passTargetIndex].isInAttackingBox() || this.lap.players[this.passTargetIndex].isNearGoal() && Game.random(0, 5) > 2) {
                        setPassTarget(this.passTargetIndex);
                        break;
                    }
                }
                moveToTarget(this.destX, this.destY, true, 2, false, 13);
                break;
            case 15: {
                byte mode = this.ballKart.resolveMode();
                // Pressing continues while the ball is not settled, he lacks it, and it is in his
                // zone or near or no attack slots are counted. Otherwise he gives the slot back
                // and resets.
                if (mode != 0 && !this.isHolder && (this.ballInArea || this.ballNear || findTeammateWithState5x() <= 0)) {
                    // Past halfway and away from the ball he covers through moveWithAngle;
                    // otherwise approachGoal closes in.
                    if (!isBallInOwnHalf() && !this.ballNear) {
                        moveWithAngle(15);
                        break;
                    }
                    approachGoal(15);
                    break;
                }
                this.holdTicks = 0;
                this.state = 0;
                releaseAttackSlot();
                break;
            }
            case 17:
                // Marking: role 2 presses when the ball is in his zone and slot 13 is free, else
                // marks an attacking runner; role 1 uses slot 12 and also marks any opponent in
                // his zone.
                if (Kart.leader != null && !this.isHolder) {
                    if (this.role == 2) {
                        if ((this.ballInArea || this.ballNear) && Lap.roleSlots[13] == 0) {
                            this.state = 2;
                            break;
                        }
                        byte attacker = findAttackerInZone();
                        if (attacker != 0) {
                            markOpponent(attacker, 17);
                            break;
                        }
                        this.state = 0;
                        break;
                    }
                    if (this.role == 1) {
                        if ((this.ballInArea || this.ballNear) && Lap.roleSlots[12] == 0) {
                            this.state = 2;
                            break;
                        }
                        byte attacker = findAttackerInZone();
                        if (attacker != 0) {
                            markOpponent(attacker, 17);
                            break;
                        }
                        byte opponent = findOpponentInZone();
                        if (opponent != 0) {
                            markOpponent(opponent, 17);
                            break;
                        }
                        this.state = 0;
                    }
                    break;
                }
                this.holdTicks = 0;
                this.state = 11;
                break;
            case 18:
                this.supportTicks++;
                // Overlap run lasts while an opponent holds the ball, the player lacks it, and
                // isInOwnPenaltyArea holds. Arrival after the holder kept it over 40 ticks turns
                // it into pressing.
                if (Kart.leader != null && !this.isHolder && isInOwnPenaltyArea()) {
                    if (this.hasAction && Kart.leader != null && Kart.leader.holdTicks > 40 && findTeammateWithState5x() == 0) {
                        Lap.roleSlots[15]--;
                        this.state = 15;
                        claimAttackSlot();
                        break;
                    }
                    overlapRun(18);
                    break;
                }
                Lap.roleSlots[15]--;
                this.holdTicks = 0;
                this.state = 0;
                break;
            case 19: {
                // Wait state: each tick faces the ball and idles until waitCounter exceeds
                // moveTowardBallKeep. States 11 and 13 resume at once, as do 22 and 17 when
                // waitCounter is 2.
                this.hasAction = true;
                this.directPass = false;
                byte mode = this.ballKart.resolveMode();
                if (mode == 0 && Game.gameState != 33 && Game.gameState != 34 && Game.gameState != 36 && Game.gameState != 35
                        && Game.gameState != 1 && Game.gameState != 11) {
                    this.state = 0;
                    break;
                }
                // While waiting he can still intercept a holder or steal the ball.
                checkBallProximity();
                if (tryStealBall())
                    break;
                if (this.resumeState != 11 && this.resumeState != 13) {
                    if (this.resumeState != 22 && this.resumeState != 17 || this.waitCounter != 2) {
                        if (this.waitCounter++ >= 0) {
                            this.facing = this.ballFacing;
                            setState2((this.role == 0) ? 140 : 0);
                        }
                        if (this.waitCounter > this.moveTowardBallKeep) {
                            this.waitCounter = 0;
                            this.state = this.resumeState;
                        }
                        break;
                    }
                    this.state = this.resumeState;
                    break;
                }
                this.state = this.resumeState;
                break;
            }
            case 22: {
                // Shadowing ends for pressing when the ball is more than 40 units away (36 for
                // roles other than 3).
                int range = 40;
                if (this.role != 3)
                    range = 36;
                if (Kart.leader != null && !this.isHolder && (this.ballInArea || this.ballNear || findTeammateWithState5x() <= 0)) {
                    if (this.ballDistanceScaled > range << 8) {
                        this.state = 15;
                        break;
                    }
                    supportHolder(22);
                    break;
                }
                this.state = 0;
                releaseAttackSlot();
                break;
            }
            case 23: {
                // Chasing allows 50 units for role 1 and 40 for others before falling back to
                // pressing.
                int range = 40;
                if (this.role == 1)
                    range = 50;
                if (Kart.leader != null && !this.isHolder && (this.ballInArea || this.ballNear || findTeammateWithState5x() <= 0)) {
                    if (this.ballDistanceScaled > range << 8) {
                        this.state = 15;
                        break;
                    }
                    chaseBall(23);
                    break;
                }
                this.state = 11;
                releaseAttackSlot();
                break;
            }
            case 40: {
                byte mode = this.ballKart.resolveMode();
                // A settled ball nearby aborts the move and gives back every slot the resumed
                // state held.
                if (mode == 0 && this.ballNear && Game.gameState != 33 && Game.gameState != 34 && Game.gameState != 36
                        && Game.gameState != 35 && Game.gameState != 1 && Game.gameState != 11
                        && (Game.gameState != 101 || Game.stepCount > Game.stepLimit)) {
                    releaseTeammateSlot();
                    releaseActionResource();
                    this.state = 0;
                    break;
                }
                // State 40 is "moving to a target", set by moveToTarget. Blocked by the holder,
                // the player releases the resource and presses instead.
                int dirIndex = angleToIndex(this.targetAngle);
                if (this.blockedAngles[dirIndex] && Game.gameState == 4) {
                    releaseActionResource();
                    this.state = 15;
                    claimAttackSlot();
                    break;
                }
                int dist;
                // Arrival means within 6 units (1536 raw), or that the next step would take him
                // further from the target than he is now.
                if (!this.directPass) {
                    dist = Game.distance(this.posX - this.targetX, this.posY - this.targetY);
                    int angle = (this.targetAngle + 360) % 360;
                    int vx = Game.cosTable[angle] * this.speedScale >> 8;
                    int vy = Game.sinTable[angle] * this.speedScale >> 8;
                    int projDist = Game.distance(this.posX + vx - this.targetX, this.posY + vy - this.targetY);
                    if (dist < 1536 || projDist > dist)
                        this.hasAction = true;
                } else {
                    dist = Game.distance(this.posX - this.aimX, this.posY - this.aimY);
                    if (dist < 1536)
                        this.hasAction = true;
                }
                if (dist < 1536)
                    this.hasAction = true;
                checkBallProximity();
                // The move ends on arrival or when moveTimeout runs out, and then waits in state
                // 19.
                if (tryStealBall() || this.moveTimeout-- > 0 && !this.hasAction)
                    break;
                this.state = 19;
                // Overlap runs wait with no extra delay and restart their counter on arrival.
                if (this.resumeState == 18) {
                    this.moveTowardBallKeep = 0;
                    if (this.hasAction)
                        this.supportTicks = 0;
                    break;
                }
                // Moves that resume 23 or 15, or that end near the ball, return straight to their
                // state without waiting.
                if (this.resumeState != 23 && this.resumeState != 15 && !this.ballNear) {
                    if (Game.gameState == 4) {
                        this.moveTowardBallKeep = 0;
                        break;
                    }
                    this.moveTowardBallKeep = 0;
                    break;
                }
                this.state = this.resumeState;
                break;
            }
            case 42:
                // Scripted two-leg walk: first to y 150 at his current x, then to a spot on y 300
                // spaced by team and index, then idle facing direction 4.
                if (!this.reachedFirst) {
                    moveToTarget(this.posX, 38400, false, 200, false, 42);
                    if (this.hasAction) {
                        this.reachedFirst = true;
                        System.out.println("reach1! team:" + this.lap.teamIndex + " ID:" + this.index);
                    }
                    break;
                }
                if (!this.reachedSecond) {
                    // x = 520 + (2*team - 1)*(10 + 20*index). Example: team 1, index 2 gives 570;
                    // team 0, index 2 gives 470.
                    moveToTarget(520 + (this.lap.teamIndex * 2 - 1) * (10 + this.index * 20) << 8, 76800, false, 200, false, 42);
                    if (this.hasAction) {
                        this.reachedSecond = true;
                        System.out.println("reach2! team:" + this.lap.teamIndex + " ID:" + this.index);
                    }
                    break;
                }
                this.facing = 4;
                setState2(0);
                break;
            case 43:
                // When the winning team is not yet on its side of x 520, it walks there in code
                // 63; otherwise it faces 4 or toward its goal and plays code 65. The losing team
                // plays 64 or 67.
                if (this.lap.isWinner) {
                    if (!(this.lap.attacksRight ? this.posX >> 8 <= 520 : this.posX >> 8 >= 520) && !this.reachedFirst) {
                        setState2(63);
                        moveToTarget(this.lap.attacksRight ? 520 - this.index * 10 << 8 : 520 + this.index * 10 << 8, this.posY, false, 200, false, 43);
                        if (this.hasAction)
                            this.reachedFirst = false;
                        break;
                    }
                    if (Game.random(0, 2) < 1) {
                        this.facing = 4;
                    } else if (this.lap.attacksRight) {
                        this.facing = 2;
                    } else {
                        this.facing = 6;
                    }
                    setState2(65);
                    break;
                }
                if (Game.random(0, 2) < 1) {
                    this.facing = 4;
                } else if (this.lap.attacksRight) {
                    this.facing = 2;
                } else {
                    this.facing = 6;
                }
                if (Game.random(0, 2) < 1) {
                    setState2(64);
                    break;
                }
                setState2(67);
                break;
            case 44:
                // Walks to the zone anchor in the slow code 62.
                setState2(62);
                moveToTarget(this.zoneBounds[0], this.zoneBounds[1], false, 200, false, 44);
                break;
            case 45:
                setState2(62);
                moveToTarget(this.lap.attacksRight ? 0 : 262144, 0, false, 200, false, 43);
                break;
            case 46:
                // Leaders by score play 65, trailers 64 or 67, and level teams walk off toward the
                // corner at x 0 or 1024.
                if (this.lap.score > this.otherLap.score) {
                    if (Game.random(0, 3) < 2) {
                        this.facing = 4;
                    } else if (this.lap.attacksRight) {
                        this.facing = 2;
                    } else {
                        this.facing = 6;
                    }
                    setState2(65);
                    break;
                }
                if (this.otherLap.score > this.lap.score) {
                    if (Game.random(0, 3) < 2) {
                        this.facing = 4;
                    } else if (this.lap.attacksRight) {
                        this.facing = 2;
                    } else {
                        this.facing = 6;
                    }
                    if (Game.random(0, 2) < 1) {
                        setState2(64);
                        break;
                    }
                    setState2(67);
                    break;
                }
                setState2(62);
                moveToTarget(this.lap.attacksRight ? 0 : 262144, 0, false, 200, false, 43);
                break;
            case 47:
                if (Game.random(0, 2) < 1) {
                    setState2(64);
                    break;
                }
                setState2(67);
                break;
            case 48:
                setState2(65);
                break;
            default:
                break;
        }
        // Only while an opponent holds the ball: a flagged intercept keeps trying until
        // tryIntercept starts, and tackleReady starts the slide at once, dropping the attack slot.
        if (Kart.leader != null && Kart.leader.lap.teamIndex != this.lap.teamIndex) {
            if (this.needsHeader) {
                if (tryIntercept())
                    this.needsHeader = false;
            } else if (this.tackleReady) {
                if (this.lap.controlType == 1)
                    this.facing = this.ballFacing;
                this.state = 0;
                releaseAttackSlot();
                setState2(54);
                this.tackleReady = false;
            }
        }
    }

    /**
     * Picks a pass receiver by Game.random: a wide runner for 0-3, a support runner for 4, a
     * random teammate for 5, findBackTeammate for 6-7. Higher values keep the previous
     * passTargetIndex, and an index of 0 or less falls back to findBackTeammate.
     */
    public void choosePass() {
        int r = Game.random(0, 10);
        if (r <= 3) {
            this.passTargetIndex = findTeammateWithState4();
        } else if (r == 4) {
            this.passTargetIndex = findTeammateWithState7();
        } else if (r == 5) {
            this.passTargetIndex = pickRandomTeammate();
        } else if (r <= 7) {
            this.passTargetIndex = findBackTeammate();
        }
        if (this.passTargetIndex > 0) {
            setPassTarget(this.passTargetIndex);
        } else {
            setPassTarget(findBackTeammate());
        }
    }

    /**
     * Decides whether to shoot from goal distance: always within 100 units, then only for lower
     * draws as distance grows up to 180, and for a draw of 8 up to 240. A shot is set up through
     * prepareShot.
     */
    public boolean tryShootChance() {
        getGoalDistance();
        int r = Game.random(0, 9);
        if (this.cachedGoalDistance <= 100) {
            prepareShot();
        } else if (this.cachedGoalDistance <= 120 && r <= 7) {
            prepareShot();
        } else if (this.cachedGoalDistance <= 140 && r <= 5) {
            prepareShot();
        } else if (this.cachedGoalDistance <= 180 && r <= 3) {
            prepareShot();
        } else {
            if (this.cachedGoalDistance > 240 || r != 8)
                return false;
            prepareShot();
        }
        return true;
    }

    /**
     * Passes away from a close opponent in front. With someone ahead in his row he needs the
     * nearest opponent within 40 units and further forward; otherwise within 30 units and at least
     * 10 units forward. Even after setting a pass it may return false near goal or on a draw, so
     * callers try other actions.
     */
    public boolean tryEscapePressure() {
        if (isOpponentAhead()) {
            if (getOpponentDistance((byte) findNearestOpponent()) >> 8 >= 40
                    || (!this.lap.attacksRight || this.otherLap.players[this.cachedNearestIndex].posX <= this.posX) && (this.lap.attacksRight || this.otherLap.players[this.cachedNearestIndex].posX >= this.posX))
                return false;
            // findTeammateBySide(0) gives the teammate ahead who stands closest to this player's
            // nearest opponent; without one, a line runner (6) or support runner is used.
            byte behind = findTeammateBySide(0);
            if (behind == -1) {
                byte runner = findTeammateWithState6();
                if (runner != -1) {
                    setPassTarget(runner);
                } else {
                    setPassTarget(findTeammateWithState7());
                }
            } else {
                setPassTarget(behind);
            }
        } else {
            if (getOpponentDistance((byte) findNearestOpponent()) >> 8 >= 30
                    || (!this.lap.attacksRight || this.otherLap.players[this.cachedNearestIndex].posX <= this.posX - 2560) && (this.lap.attacksRight || this.otherLap.players[this.cachedNearestIndex].posX >= this.posX + 2560))
                return false;
            choosePass();
        }
        if (getGoalDistance() < 300 && Game.random(0, 10) <= 8)
            return false;
        if (Game.random(0, 10) < 4)
            return false;
        return true;
    }

    /**
     * Sets a shot at the goal with power goalDistance/16 - 2 plus Game.random(0, 5), clamped to
     * 4..12. Example: 120 units gives 5 plus the draw.
     */
    public void prepareShot() {
        this.kickState = 6;
        getGoalDistance();
        this.power = clamp(this.cachedGoalDistance / 16 - 2 + Game.random(0, 5), 4, 12);
        this.nextFacing = goalAngleIndex();
    }

    /**
     * Returns the first teammate 1..10 in or returning to state 4, or a random teammate when there
     * is none. The next helpers search the same way for other states.
     */
    public byte findTeammateWithState4() {
        for (byte b1 = 1; b1 < 11; b1++) {
            Player mate = this.lap.players[b1];
            if (mate != null && this.index != b1 && (mate.state == 4 || mate.resumeState == 4))
                return b1;
        }
        return pickRandomTeammate();
    }

    public byte findTeammateWithState5() {
        for (byte b1 = 1; b1 < 11; b1++) {
            Player mate = this.lap.players[b1];
            if (mate != null && this.index != b1 && (mate.state == 5 || mate.resumeState == 5))
                return b1;
        }
        return pickRandomTeammate();
    }

    public byte findTeammateWithState6() {
        for (byte b1 = 1; b1 < 11; b1++) {
            Player mate = this.lap.players[b1];
            if (mate != null && this.index != b1 && (mate.state == 6 || mate.resumeState == 6))
                return b1;
        }
        return -1;
    }

    public byte findTeammateWithState7() {
        for (byte b1 = 1; b1 < 11; b1++) {
            Player mate = this.lap.players[b1];
            if (mate != null && this.index != b1
                    && (mate.state == 7 || mate.resumeState == 7 || mate.state == 8 || mate.resumeState == 8 || mate.state == 9 || mate.resumeState == 9))
                return b1;
        }
        return pickRandomTeammate();
    }

    /**
     * Unlike the others, this returns 0 when no state 9 runner exists.
     */
    public byte findTeammateWithState9() {
        for (byte b1 = 1; b1 < 11; b1++) {
            if (this.lap.players[b1] != null && this.index != b1 && (this.lap.players[b1].state == 9 || this.lap.players[b1].resumeState == 9))
                return b1;
        }
        return 0;
    }

    /**
     * Highest index from 10 down to 2, other than this player, that has a player; 0 if none.
     */
    public byte findLastTeammate() {
        byte found = 0;
        for (byte b2 = 10; b2 > 1; b2--) {
            if (b2 != this.index && this.lap.players[b2] != null) {
                found = b2;
                break;
            }
        }
        return found;
    }

    /**
     * Draws a teammate index above the last role 1 or 2 player, redrawing while it equals this
     * player's index, and falls back to findLastTeammate for an empty slot. A role 3 player
     * finding that bound at 10 uses findBackTeammate instead.
     */
    public byte pickRandomTeammate() {
        byte low = 0;
        byte pick = this.index;
        for (byte b2 = 10; b2 > 0; b2--) {
            if (this.lap.players[b2] != null && (this.lap.players[b2].role == 2 || this.lap.players[b2].role == 1)) {
                low = (byte) (b2 + 1);
                break;
            }
        }
        if (this.role == 3 && low == 10)
            return findBackTeammate();
        for (; pick == this.index; pick = (byte) Game.random(low, 11)) {}
        if (pick < 1)
            pick = 1;
        if (this.lap.players[pick] == null)
            pick = findLastTeammate();
        return pick;
    }

    /**
     * Draws an index between the first role 2 player and the first role 3 player through
     * Game.random, redrawing while it hits this player, capped at 10.
     */
    public byte findBackTeammate() {
        byte low = 0;
        byte high = 0;
        byte pick = this.index;
        for (byte b3 = 1; b3 < 11; b3++) {
            if (this.lap.players[b3] != null) {
                if (this.lap.players[b3].role == 2 && low == 0)
                    low = b3;
                if (this.lap.players[b3].role == 3) {
                    high = b3;
                    break;
                }
            }
        }
        for (; pick == this.index; pick = (byte) Game.random(low, high)) {}
        if (pick > 10)
            pick = 10;
        if (this.lap.players[pick] == null)
            pick = findLastTeammate();
        return pick;
    }

    /**
     * Sets a pass to lap.players[target]: within 350 units (89600 raw) and not from a corner it is
     * a short pass (kickState 40), otherwise a long one (kickState 4, power 6). nextFacing points
     * at him.
     */
    public void setPassTarget(byte target) {
        if (getTeammateDistance(target) <= 89600 && !isHolderInCorner()) {
            this.passShort = true;
            this.passLong = false;
        } else {
            this.passShort = false;
            this.passLong = true;
        }
        this.pickedIndex = target;
        if (this.passLong || this.passShort) {
            short angle = angleFromPoint(this.lap.players[this.pickedIndex].posX, this.lap.players[this.pickedIndex].posY);
            if (this.passLong) {
                this.power = 6;
                this.kickState = 4;
            } else {
                this.kickState = 40;
            }
            this.nextFacing = angleToIndex(angle);
        }
    }

    /**
     * Same measure as getGoalDistance but from the ball's position, in pitch units.
     */
    public int ballGoalDistance() {
        return this.lap.attacksRight ? Game.distance(this.ballKart.posX - 266240, this.ballKart.posY - 76800) >> 8 : Game.distance(this.ballKart.posX, this.ballKart.posY - 76800) >> 8;
    }

    /**
     * Carries the ball toward x 1000 or 40; within 200 units of goal he aims at y 300, otherwise
     * at his zone's attacking y.
     */
    public void runTowardGoal(int i) {
        getGoalDistance();
        int y;
        if (this.cachedGoalDistance < 200) {
            y = 76800;
        } else {
            y = this.zoneBounds[3];
        }
        int x;
        if (this.lap.attacksRight) {
            x = 256000;
        } else {
            x = 10240;
        }
        moveToTarget(x, y, true, 0, false, i);
    }

    /**
     * Tells whether an opponent stands within 25 units vertically and 5 to 70 units ahead.
     */
    public boolean isOpponentAhead() {
        for (byte b1 = 1; b1 < 11; b1++) {
            if (this.otherLap.players[b1] != null) {
                int ahead;
                if (this.lap.attacksRight) {
                    ahead = this.otherLap.players[b1].posX - this.posX;
                } else {
                    ahead = this.posX - this.otherLap.players[b1].posX;
                }
                if (Math.abs(this.otherLap.players[b1].posY - this.posY) < 6400 && ahead > 1280 && ahead < 17920)
                    return true;
            }
        }
        return false;
    }

    /**
     * Starts the challenge in code 34 when an opponent holds, the ball is no higher than 10 units
     * and trail slot 3 is within 30 units. It is refused when the holder's facing is more than 75
     * degrees off the line to this player and the two do not see the ball in the same direction
     * with the holder further away.
     */
    public boolean tryIntercept() {
        Player holder = Kart.leader;
        if (Game.gameState == 4 && !Kart.paused) {
            if (holder != null && Game.ball.posZ >= -2560 && getDistanceToAngle(3) <= 30) {
                boolean sameLine = holder.ballFacing == this.ballFacing && holder.ballDistance > this.ballDistance;
                // holder.angleToOpponent(this.index) is the heading from the holder to this
                // player, because this player is in the holder's otherLap.
                if (Math.abs(holder.facingDelta(holder.angleToOpponent(this.index))) > 75 && !sameLine)
                    return false;
                this.facing = slotAngleIndex(2);
                setState2(34);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Heading in degrees from this player to opponent b1.
     */
    public short angleToOpponent(byte b1) {
        return angleFromPoint(this.otherLap.players[b1].posX, this.otherLap.players[b1].posY);
    }

    /**
     * Among teammates ahead (i == 0) or behind (i == 1) in the attack direction, returns the one
     * closest to this player's nearest opponent, or -1.
     */
    public byte findTeammateBySide(int i) {
        int best = 256000;
        byte found = -1;
        for (byte b2 = 1; b2 < 11; b2++) {
            if (b2 != this.index && this.lap.players[b2] != null && (i == 1
                    && (this.lap.attacksRight && this.lap.players[b2].posX < this.posX || !this.lap.attacksRight && this.lap.players[b2].posX > this.posX)
                    || i == 0 && (this.lap.attacksRight && this.lap.players[b2].posX > this.posX || !this.lap.attacksRight && this.lap.players[b2].posX < this.posX))) {
                int dist = this.lap.players[b2].getOpponentDistance((byte) findNearestOpponent());
                if (dist < best) {
                    best = dist;
                    found = b2;
                }
            }
        }
        return found;
    }

    /**
     * Moves toward the ball. When that heading is blocked in game state 4, the heading turns 70
     * degrees and he moves 20 table steps along it. Arriving flags an intercept.
     */
    public void chaseBall(int i) {
        moveToTarget(Game.ball.posX, Game.ball.posY, false, 1, false, i);
        byte dir = (byte) angleToIndex(this.targetAngle);
        if (this.blockedAngles[dir] && Game.gameState == 4) {
            // sidestep around a blocking opponent
            this.targetAngle = (short) Game.wrap(this.targetAngle + 70, 360);
            moveToTarget(this.posX + 20 * Game.cosTable[this.targetAngle], this.posY + 20 * Game.sinTable[this.targetAngle], false, 3, false, i);
        }
        if (this.hasAction)
            this.needsHeader = true;
    }

    /**
     * Shadows the ball from the goal side. The back-off is 10 units when the movement heads toward
     * this side's goal, and 45 units otherwise, along Kart.travelAngle.
     */
    public void supportHolder(int i) {
        int x;
        if (this.lap.attacksRight) {
            if (Kart.travelAngle >= 90) {
                if (Kart.travelAngle <= 270) {
                    x = this.ballKart.posX - 2560;
                } else {
                    x = this.ballKart.posX - 11520;
                }
            } else {
                x = this.ballKart.posX - 11520;
            }
        } else if (Kart.travelAngle > 90) {
            if (Kart.travelAngle < 270) {
                x = this.ballKart.posX + 11520;
            } else {
                x = this.ballKart.posX + 2560;
            }
        } else {
            x = this.ballKart.posX + 2560;
        }
        // A slow holder (speedScale under 100) or a slow loose ball is shadowed from directly on
        // the ball's x.
        if (Kart.leader != null && Kart.leader.speedScale < 100) {
            x = this.ballKart.posX;
        } else if (Kart.leader == null && Kart.speed < 10) {
            x = this.ballKart.posX;
        }
        moveToTarget(x, this.ballKart.posY, false, 10, false, i);
        // A tackle is readied only within 25 units and when the holder faces 70 to 290 degrees
        // away from this player's facing.
        if (Kart.leader != null) {
            short s = (short) (indexToAngle(Kart.leader.facing) - indexToAngle(this.facing));
            if (s < 0)
                s += 360;
            if (s < 70 || s > 290)
                return;
        }
        if (this.ballDistanceScaled < 6400)
            this.tackleReady = true;
    }

    /**
     * Marks opponent b from the goal side: 25 units nearer the own goal (unless he is within 50
     * units of a goal line) and 20 units toward the middle when he is outside y 250..350.
     */
    public void markOpponent(byte b, int state) {
        if (this.otherLap.players[b] == null)
            return;
        int ox = this.otherLap.players[b].posX;
        int oy = this.otherLap.players[b].posY;
        int y;
        if (oy > 89600) {
            y = oy - 5120;
        } else if (oy < 64000) {
            y = oy + 5120;
        } else {
            y = oy;
        }
        int x;
        if (this.lap.attacksRight) {
            if (ox < 12800) {
                x = ox;
            } else {
                x = ox - 6400;
            }
        } else if (ox > 253440) {
            x = ox;
        } else {
            x = ox + 6400;
        }
        moveToTarget(x, y, false, 5, true, state);
    }

    /**
     * Attack-slot index is 12 + role - 1, so each role has one counter, summed by
     * findTeammateWithState5x.
     */
    public void releaseAttackSlot() {
        Lap.roleSlots[12 + (this.role - 1)]--;
    }

    public void claimAttackSlot() {
        Lap.roleSlots[12 + (this.role - 1)]++;
    }

    /**
     * Within 40 units of the ball, he waits maxStep ticks and then shadows (22) or chases (23),
     * chosen by Game.random and by whether the ball is in the attacking quarter (role 1 instead
     * checks isOnKickerSide). Further off he covers through moveWithAngle.
     */
    public void approachGoal(int i) {
        if (this.ballDistanceScaled < 10240) {
            if (Game.random(0, 10) < 2 && (this.role != 1 && !isBallInAttackingQuarter() || this.role == 1 && isOnKickerSide())) {
                this.state = 19;
                this.resumeState = 22;
                this.moveTowardBallKeep = this.maxStep;
            } else {
                this.state = 19;
                this.resumeState = 23;
                this.moveTowardBallKeep = this.maxStep;
            }
        } else {
            moveWithAngle(i);
        }
    }

    /**
     * Covers trail slot 2's position from 15 units on the goal side and boosts when the ball is in
     * his own quarter, he faces along Kart.travelAngle and it is within 60 units.
     */
    public void moveWithAngle(int i) {
        int y = Kart.trail[7];
        int x;
        if (this.lap.attacksRight) {
            x = Kart.trail[6] - 3840;
        } else {
            x = Kart.trail[6] + 3840;
        }
        moveToTarget(x, y, false, 5, false, i);
        this.boostPending = false;
        if (Kart.leader != null && isOnKickerSide()) {
            int dir = this.facing;
            if (dir == angleToIndex(Kart.travelAngle) && this.ballDistanceScaled < 15360)
                this.boostPending = true;
        }
    }

    /**
     * Runs to 30 units (45 when slot 2 is over 50 units away) behind trail slot 5, unless he is
     * already within 6 units of the ball's row, in which case he waits 5 + maxStep ticks in state
     * 19.
     */
    public void overlapRun(int nextState) {
        if (Math.abs(this.posY - this.ballKart.posY) >> 8 > 6) {
            boolean far = getDistanceToAngle(2) > 50;
            int y = Kart.trail[16];
            int x;
            if (this.lap.attacksRight) {
                x = Kart.trail[15] - ((far ? 45 : 30) << 8);
            } else {
                x = Kart.trail[15] + ((far ? 45 : 30) << 8);
            }
            int slot = 1;
            // If another overlap runner stands within 6 units of the point, this player moves 80
            // units toward the middle instead.
            while (slot < 11) {
                Player mate = this.lap.players[slot];
                if (mate == this || mate.state != 18 && mate.resumeState != 18) {
                    slot++;
                    continue;
                }
                if (Game.distance(mate.posX - x, mate.posY - y) >> 8 < 6)
                    y += this.posY > 76800 ? -20480 : 20480;
                break;
            }
            moveToTarget(x, y, false, this.lap.controlType == 0 ? 5 : 20, false, nextState);
            this.boostPending = true;
            return;
        }
        this.resumeState = nextState;
        this.moveTowardBallKeep = (byte) (5 + this.maxStep);
        this.state = 19;
    }

    /**
     * Chooses the animation stage from the action code, stageLimit and facing, flipping for
     * facings 5-7, and restarts the animation only when the stage changed. Example: facing 6 in
     * code 0 uses stage base + 2 flipped.
     */
    public void updateAnimationFrame() {
        if (this.holdTimer == 62) {
            int base = this.stageLimit;
            setFlipH(this.facing > 4);
            this.stage = base;
            if (this.prevStage != this.stage)
                setAnimation(base, 1);
        } else if (this.holdTimer == 63) {
            int base = this.stageLimit;
            if (this.facing == 4)
                base = this.stageLimit + 1;
            setFlipH(this.facing > 4);
            this.stage = base;
            if (this.prevStage != this.stage)
                setAnimation(base, 1);
        } else if (this.holdTimer == 65 || this.holdTimer == 64) {
            int base = this.stageLimit;
            if (this.facing == 4)
                base = this.stageLimit + 1;
            if (this.facing == 6)
                setFlipH(true);
            this.stage = base;
            if (this.prevStage != this.stage)
                setAnimation(base, 1);
        } else if (this.holdTimer == 24 || this.holdTimer == 5001) {
            // Codes 24 and 5001 have four frames: facing/2, mirrored through 8 - facing. Example:
            // facing 7 gives base + 0 flipped.
            int frame = this.facing / 2 + this.stageLimit;
            boolean mirrored = this.facing > 4;
            setFlipH(mirrored);
            if (mirrored)
                frame = Game.wrap(8 - this.facing, 8) / 2 + this.stageLimit;
            this.stage = frame;
            if (this.prevStage != this.stage)
                setAnimation(frame, 1);
        } else if (this.holdTimer == 0 || this.holdTimer == 67 || this.holdTimer == 5000 || this.holdTimer == 13
                || this.holdTimer == 19 || this.holdTimer == 157 || this.holdTimer == 54 || this.holdTimer == 5
                || this.holdTimer == 203) {
            int frame = this.facing + this.stageLimit;
            boolean mirrored = this.facing > 4;
            setFlipH(mirrored);
            if (mirrored)
                frame = Game.wrap(8 - this.facing, 8) + this.stageLimit;
            this.stage = frame;
            // Codes above 200 (5000 and 203 here) restart the animation even when the stage did
            // not change.
            if (this.prevStage != this.stage || this.holdTimer > 200)
                setAnimation(frame, 1);
        } else if (this.holdTimer == 29 || this.holdTimer == 30 || this.holdTimer == 206 || this.holdTimer == 207
                || this.holdTimer == 15 || this.holdTimer == 16 || this.holdTimer == 20 || this.holdTimer == 21
                || this.holdTimer == 9 || this.holdTimer == 10 || this.holdTimer == 47 || this.holdTimer == 48) {
            // Turn codes use facing rounded down to even, halved; the clockwise codes flip and
            // count back from 4. Example: facing 3 gives base + 1, or base + 3 flipped.
            if (this.holdTimer != 30 && this.holdTimer != 16 && this.holdTimer != 10 && this.holdTimer != 21 && this.holdTimer != 48) {
                setFlipH(false);
                this.stage = Game.wrap(this.facing - this.facing % 2, 8) / 2 + this.stageLimit;
            } else {
                setFlipH(true);
                this.stage = Game.wrap(4 - Game.wrap(this.facing - this.facing % 2, 8) / 2, 4) + this.stageLimit;
            }
            if (this.prevStage != this.stage)
                setAnimation(this.stage, 1);
        } else if (this.holdTimer == 7 || this.holdTimer == 6 || this.holdTimer == 156 || this.holdTimer == 27
                || this.holdTimer == 28 || this.holdTimer == 59 || this.holdTimer == 60 || this.holdTimer == 204
                || this.holdTimer == 205) {
            if (this.holdTimer != 7 && this.holdTimer != 5 && this.holdTimer != 28 && this.holdTimer != 60) {
                setFlipH(false);
                this.stage = this.facing + this.stageLimit;
            } else {
                setFlipH(true);
                this.stage = Game.wrap(8 - this.facing, 8) + this.stageLimit;
            }
            if (this.prevStage != this.stage)
                setAnimation(this.stage, 1);
        } else if (this.holdTimer == 57) {
            int frame = this.stageLimit;
            if (!Game.isFacingAway(this.facing, 4))
                frame = 1 + this.stageLimit;
            this.stage = frame;
            if (this.prevStage != this.stage)
                setAnimation(this.stage, 1);
        } else {
            this.stage = this.facing + this.stageLimit;
            setFlipH(false);
            if (this.prevStage != this.stage)
                setAnimation(this.stage, 1);
        }
    }

    /**
     * Frame picker for role 0 codes 140-157 and 203. Directional codes use facing mirrored through
     * 8 - facing, and the four-frame group halves it; 141, 152 and 153 use the base frame. 156 and
     * 157 always restart their animation.
     */
    public void setFacingDirection() {
        int dir = this.facing;
        boolean mirrored = dir > 4;
        boolean handled = false;
        if (this.holdTimer == 142 || this.holdTimer == 140 || this.holdTimer == 203) {
            handled = true;
            if (mirrored)
                dir = 8 - dir;
            this.stage = dir + this.stageLimit;
        } else if (this.holdTimer == 141 || this.holdTimer == 152 || this.holdTimer == 153) {
            handled = true;
            this.stage = this.stageLimit;
        } else if (this.holdTimer == 143 || this.holdTimer == 144 || this.holdTimer == 145 || this.holdTimer == 147
                || this.holdTimer == 148 || this.holdTimer == 149 || this.holdTimer == 150 || this.holdTimer == 151
                || this.holdTimer == 154 || this.holdTimer == 155 || this.holdTimer == 146) {
            handled = true;
            // In the four-frame group, facing 4 is replaced through the AnimatedPlayer's
            // adjustFacing(3), which needs this object to be an AnimatedPlayer.
            if (this.facing == 4)
                this.facing = ((AnimatedPlayer) this).adjustFacing(3);
            if (mirrored)
                dir = 8 - dir;
            this.stage = dir / 2 + this.stageLimit;
        }
        if (handled) {
            setFlipH(mirrored);
            if (this.prevStage != this.stage)
                setAnimation(this.stage, 1);
        } else if (this.holdTimer == 156 || this.holdTimer == 157) {
            setFlipH(false);
            this.stage = this.stageLimit;
            setAnimation(this.stageLimit, 1);
        }
    }

    /**
     * Draws the shot meter for the home-controlled player of a key-driven team in shooting range,
     * at a set piece with no holder or while his team holds with no kick in flight. It draws the
     * power bar while a charged kick is pending.
     */
    public static void drawMeters(Graphics graphics) {
        Game.resetClip(graphics);
        Player player = Game.homeControlled;
        if (player.lap.controlType == 0) {
            if (player.inShootingRange()) {
                if (Kart.leader == null && Kart.setPiece) {
                    player.drawPassMeter(graphics);
                } else if (Kart.leader != null && Kart.leader.lap.controlType == 0 && !kickInProgress) {
                    player.drawPassMeter(graphics);
                }
            }
            if (chipPending || curvePending || shotHeld)
                player.drawPowerBar(graphics);
        }
    }

    /**
     * Ball's distance in pitch units from the point 50 units in front of the attacked goal, at
     * (990, 300) or (50, 300).
     */
    public int getFieldDistance() {
        return this.lap.attacksRight ? Game.distance(this.ballKart.posX - 253440, this.ballKart.posY - 76800) >> 8 : Game.distance(this.ballKart.posX - 12800, this.ballKart.posY - 76800) >> 8;
    }

    public boolean inShootingRange() {
        if (getFieldDistance() < 220)
            return true;
        return false;
    }

    /**
     * Yellow fill of power*58/12 pixels inside a 59-pixel white frame. Example: power 6 fills 29
     * pixels.
     */
    public void drawPowerBar(Graphics graphics) {
        int i = 6;
        graphics.setColor(240, 240, 32);
        graphics.fillRect(59, 208 - i - 13 - 7, this.power * 58 / 12, 4);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(59, 208 - i - 13 - 7, 59, 4);
        Game.resetClip(graphics);
    }

    /**
     * Moves the meter cursor between 0 and 58 and sizes a window centred on x 88 that narrows with
     * distance, widened by stat 3 in game state 4. kickToGoal later turns the cursor's place in
     * the window into a shot height.
     */
    public void drawPassMeter(Graphics graphics) {
        graphics.setColor(240, 240, 32);
        if (meterPos >= 58 && meterDir != 0)
            meterDir = -this.meterSpeed;
        if (meterPos <= 0 && meterDir != 0)
            meterDir = this.meterSpeed;
        meterPos += meterDir;
        // Example: field distance 110 gives 100 - 50 + 1 = 51, then 51*58/100 = 29 pixels. In game
        // state 4 with stat 3 at 8 that becomes 23, doubled to 46.
        meterWidth = 100 - getFieldDistance() * 100 / 220 + 1;
        meterWidth = meterWidth * 58 / 100;
        if (Game.gameState == 4) {
            meterWidth = meterWidth * playerStats[this.lap.teamIndex][this.index][3] / 10;
            if (playerStats[this.lap.teamIndex][this.index][3] >= 8) {
                meterWidth *= 2;
            } else if (playerStats[this.lap.teamIndex][this.index][3] >= 6) {
                meterWidth = meterWidth * 3 / 2;
            }
        }
        if (meterWidth > 58)
            meterWidth = 58;
        graphics.setColor(2, 145, 255);
        graphics.fillRect(88 - meterWidth / 2, 188, meterWidth, 6);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(59, 188, 58, 6);
        Game.cursor.setAnimation(1, 1);
        if (Game.gameState == 9) {
            // marker follows where the aimed ball line crosses the goal
            int scale = 600 * meterWidth / 102;
            int by = Game.ball.posY;
            int dx = Math.abs(Game.ball.posX - 266240);
            int rise = dx * Game.sinTable[Player.aimAngle];
            int offset = scale * ((by + rise / Game.cosTable[Player.aimAngle] >> 8) - 300) / 600;
            if (Math.abs(offset) > 29)
                offset = Game.signOf(offset) * 58 / 2;
            meterPos = offset + 29;
        }
        Game.cursor.anim.paintFrame(graphics, 88 + meterPos - 29 - 2, 191, false, false, Game.cursor.frameId, 0);
        Game.resetClip(graphics);
    }

    /**
     * Cached distance in raw units, rounded to whole pitch units, in a 22x22 table: home players
     * take 0-10 and away players 11-21. A zero entry counts as not yet measured, and both
     * directions are filled together. Example: home index 3 to teammate 5 uses slot 3*22 + 5 = 71.
     */
    public int getTeammateDistance(byte b) {
        boolean home = this.lap.teamIndex == 0;
        int from = home ? this.index : this.index + 11;
        int to = home ? b : b + 11;
        int slot = from * 22 + to;
        if (Game.distanceCache[slot] == 0 && from != to) {
            short dist = (short) (Game.distance(this.posX - this.lap.players[b].posX, this.posY - this.lap.players[b].posY) >> 8);
            Game.distanceCache[to * 22 + from] = dist;
            Game.distanceCache[slot] = dist;
        }
        return Game.distanceCache[slot] << 8;
    }

    /**
     * Same cache for an opponent: the other team's index is offset by 11. Example: home index 3
     * against away index 5 uses slot 3*22 + 16.
     */
    public int getOpponentDistance(byte b) {
        boolean home = this.lap.teamIndex == 0;
        int from = home ? this.index : this.index + 11;
        int to = home ? b + 11 : b;
        int slot = from * 22 + to;
        if (Game.distanceCache[slot] == 0 && from != to) {
            short dist = (short) (Game.distance(this.posX - this.otherLap.players[b].posX, this.posY - this.otherLap.players[b].posY) >> 8);
            Game.distanceCache[to * 22 + from] = dist;
            Game.distanceCache[slot] = dist;
        }
        return Game.distanceCache[slot] << 8;
    }

    /**
     * Gives back the roleSlots counter of the current tactical state. A wait or move (state 19 or
     * above) is first resolved to its resumeState, so the counter matches what was claimed.
     */
    public void releaseTeammateSlot() {
        if (this.state >= 19)
            this.state = this.resumeState;
        if (this.state == 4) {
            Lap.roleSlots[1 + (this.role - 2)]--;
        } else if (this.state == 10) {
            Lap.roleSlots[3 + (this.role - 2)]--;
        } else if (this.state == 7) {
            Lap.roleSlots[5 + (this.role - 1)]--;
        } else if (this.state == 8) {
            Lap.roleSlots[8]--;
        } else if (this.state == 5) {
            Lap.roleSlots[9]--;
        } else if (this.state == 9) {
            Lap.roleSlots[10]--;
        } else if (this.state == 6) {
            Lap.roleSlots[11]--;
        }
    }

    /**
     * Gives back the press or overlap counter (slots 12-15) in the same way.
     */
    public void releaseActionResource() {
        if (this.state >= 19)
            this.state = this.resumeState;
        if (this.state == 18) {
            Lap.roleSlots[15]--;
        } else if (this.state == 15 || this.state == 23 || this.state == 22) {
            Lap.roleSlots[12 + (this.role - 1)]--;
        }
    }

    /**
     * The first takePossession switches the team and leader. The second finds the team already
     * holding and this player leading, so it only repeats the clearing steps.
     */
    public void resetAndUpdate() {
        takePossession();
        takePossession();
    }

    /**
     * Makes this player the ball holder. It clears the kick vectors and the ball's vertical speed,
     * switches possession and resets both teams' slots if his team lacked the ball, strips the
     * previous leader, clears the other receiver, and claims control.
     */
    public void takePossession() {
        Kart.tilt = 0;
        Kart.kickX = 0;
        Kart.kickY = 0;
        this.ballKart.velZ = 0;
        if (this.lap.hasBall && this.lap.controlType == 0) {
            releaseTeammateSlot();
        } else if (!this.lap.hasBall) {
            this.lap.resetSlots();
            this.otherLap.resetSlots();
            if (this.lap.controlType == 1)
                resetGameFlags();
            reclaimLock = false;
            this.lap.hasBall = true;
            Game.possessorIndex = this.index;
            this.otherLap.hasBall = false;
        }
        boolean tookOver = false;
        if (Kart.leader != null && Kart.leader != this) {
            Kart.leader.state = 0;
            Kart.leader.kickState = 0;
            Kart.leader.clearBallPossession();
            tookOver = true;
        }
        // startMillis restarts only when the leader actually changes.
        if (Kart.leader != this)
            Kart.startMillis = System.currentTimeMillis();
        Kart.stateCode = 1;
        Kart.leader = this;
        if (currentTarget == this || secondaryTarget == this) {
            if (currentTarget != null && currentTarget != this) {
                currentTarget.kickState = 0;
                currentTarget = null;
            }
            if (secondaryTarget != null && secondaryTarget != this) {
                secondaryTarget.kickState = 0;
                secondaryTarget = null;
            }
        }
        this.hasAction = true;
        if (!this.ballClaimed)
            claimBall();
        // Unless he was already the previous leader, a ball still in flight is released from the
        // leader and put in state 6.
        if (Kart.prevLeader != this && this.ballKart.resolveMode() != 0) {
            clearBallPossession();
            this.ballKart.setState(6);
        }
        clearFlags();
        // A field player who took the ball from someone moves on it at once through updateDefense.
        if (tookOver && this.role != 0) {
            this.pendingRelease = true;
            updateDefense();
        }
    }

    /**
     * Releases the ball from its leader, marks possession as none and clears this player's
     * tactical flags.
     */
    public void clearBallPossession() {
        this.ballKart.releaseLeader();
        Game.possessorIndex = Game.noPossessor;
        clearFlags();
    }

    /**
     * Resets the tactical state to 0 and clears the intercept, tackle and pass-length flags, so
     * runStateMachine starts over.
     */
    public void clearFlags() {
        this.thinkCounter = 0;
        this.state = 0;
        this.needsHeader = false;
        this.tackleReady = false;
        this.passShort = false;
        this.passLong = false;
    }

    /**
     * True when the ball is in his zone box or near, lies ahead of him in the attack direction,
     * sits at least 50 units inside his zone box's edge, and he stands inside the box's x range.
     */
    public boolean isInOwnPenaltyArea() {
        return (this.ballInArea || this.ballNear)
            && (this.lap.attacksRight && this.ballKart.posX > this.posX || !this.lap.attacksRight && this.ballKart.posX < this.posX)
            && (this.lap.attacksRight && this.ballKart.posX - 12800 > this.zoneBounds[4] || !this.lap.attacksRight && this.ballKart.posX + 12800 < this.zoneBounds[6])
            && this.posX > this.zoneBounds[4] && this.posX < this.zoneBounds[6];
    }

    /**
     * Beyond his zone's attacking anchor x by at least 15 units, but short of x 903 (or 137 when
     * attacking left).
     */
    public boolean isInNearThird() {
        return (this.lap.attacksRight && this.posX > this.zoneBounds[2] + 3840 && this.posX < 231168) || (!this.lap.attacksRight && this.posX < this.zoneBounds[2] - 3840 && this.posX > 35072);
    }

    public boolean isInDefenseZone() {
        return this.zoneBounds[8] == 1 || this.zoneBounds[8] == 3;
    }

    public boolean isCornerMode() {
        return this.role == 2 && (this.zoneBounds[8] == 4 || this.zoneBounds[8] == 7);
    }

    /**
     * Inside x beyond 903 (or under 137) toward the attacked goal, with y between 141 and 459.
     */
    public boolean isInAttackingBox() {
        if (this.posY > 36096 && this.posY < 117504) {
            if (this.lap.attacksRight) {
                if (this.posX > 231168)
                    return true;
            } else if (this.posX < 35072) {
                return true;
            }
        }
        return false;
    }

    /**
     * Within 220 units of the point 50 units in front of the attacked goal.
     */
    public boolean isNearGoal() {
        if ((this.lap.attacksRight ? Game.distance(this.posX - 253440, this.posY - 76800) >> 8 : Game.distance(this.posX - 12800, this.posY - 76800) >> 8) < 220)
            return true;
        return false;
    }

    /**
     * Ball inside the box in front of the goal this team defends: x under 137 or over 903 and y
     * between 141 and 459.
     */
    public boolean isBallInOwnBox() {
        if ((this.lap.attacksRight && this.ballKart.posX < 35072 || !this.lap.attacksRight && this.ballKart.posX > 231168) && this.ballKart.posY > 36096 && this.ballKart.posY < 117504)
            return true;
        return false;
    }

    /**
     * In the attacking half (past x 520) with y under 150 or over 450.
     */
    public boolean isOnAttackingWing() {
        if ((this.lap.attacksRight && this.posX > 133120 || !this.lap.attacksRight && this.posX < 133120) && (this.posY < 38400 || this.posY > 115200))
            return true;
        return false;
    }

    /**
     * Past x 923 (or under 117) toward the attacked goal, with y under 100 or over 500.
     */
    public boolean isNearSideLine() {
        if ((this.lap.attacksRight && this.posX > 236288 || !this.lap.attacksRight && this.posX < 29952) && (this.posY < 25600 || this.posY > 128000))
            return true;
        return false;
    }

    /**
     * Keeps destY at least 60 units from any teammate in state 5 or 8 whose y lies within 80
     * units, moving it to his other side.
     */
    public void adjustBoundary() {
        for (byte b = 1; b < 11; b++) {
            if (b != this.index && this.lap.players[b] != null && (this.lap.players[b].state == 5 || this.lap.players[b].state == 8)
                    && Math.abs(this.destY - this.lap.players[b].posY) < 20480) {
                if (this.destY < this.lap.players[b].posY) {
                    this.destY = this.lap.players[b].posY - 15360;
                } else {
                    this.destY = this.lap.players[b].posY + 15360;
                }
            }
        }
    }

    /**
     * Ball in the quarter this team defends: x under 260 attacking right, over 780 attacking left.
     */
    public boolean isBallInOwnQuarter() {
        return (this.lap.attacksRight && this.ballKart.posX < 66560) || (!this.lap.attacksRight && this.ballKart.posX > 199680);
    }

    public boolean isBallInOwnHalf() {
        return (this.lap.attacksRight && this.ballKart.posX < 133120) || (!this.lap.attacksRight && this.ballKart.posX > 133120);
    }

    public boolean isBallInOwnThird() {
        return (this.lap.attacksRight && this.ballKart.posX < 88576) || (!this.lap.attacksRight && this.ballKart.posX > 177408);
    }

    /**
     * Looks for an opponent within 70 units (100 when b) and within 40 degrees of targetAngle.
     * moveToTarget calls it for a holder avoiding opponents.
     */
    public boolean shouldSupportAngle(boolean b) {
        for (byte b1 = 1; b1 < 11; b1++) {
            if (this.otherLap.players[b1] != null) {
                int i = angleFromPoint(this.otherLap.players[b1].posX, this.otherLap.players[b1].posY) - this.targetAngle;
                if (i < 0)
                    i = -i;
                if (getOpponentDistance(b1) < (b ? 25600 : 17920) && (i < 40 || i > 320)) {
                    // Records an opponent within 70 units (100 when b) and within 40 degrees of
                    // the heading in blockingOpponent, which is read by computeSafeTarget.
                    this.blockingOpponent = b1;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as isBallInOwnQuarter.
     */
    public boolean isOnKickerSide() {
        return (this.lap.attacksRight && this.ballKart.posX < 66560) || (!this.lap.attacksRight && this.ballKart.posX > 199680);
    }

    public boolean isBallInAttackingQuarter() {
        return (this.lap.attacksRight && this.ballKart.posX > 199680) || (!this.lap.attacksRight && this.ballKart.posX < 66560);
    }

    /**
     * Ball and the zone anchor y (zoneBounds[1]) lie on the same side of y 300.
     */
    public boolean isOnBallSide() {
        return (this.ballKart.posY > 76800 && this.zoneBounds[1] > 76800) || (this.ballKart.posY <= 76800 && this.zoneBounds[1] <= 76800);
    }

    /**
     * The ball holder stands beyond x 903 (or under 137) in his own attack direction and outside y
     * 141..459.
     */
    public boolean isHolderInCorner() {
        if (Kart.leader == null)
            return false;
        int px = Kart.leader.posX;
        int py = Kart.leader.posY;
        boolean cc = Kart.leader.lap.attacksRight;
        if (((cc && px > 231168) || (!cc && px < 35072)) && (py < 36096 || py > 117504))
            return true;
        return false;
    }

    /**
     * Heading in degrees from this player to (x, y), with both offsets cut to pitch units.
     */
    public short angleFromPoint(int x, int y) {
        return (short) Game.angleOf((short) (x - this.posX >> 8), (short) (y - this.posY >> 8));
    }

    /**
     * Formation move: from the attacking anchor (i == 1) or the defending anchor, the player
     * shifts toward the ball and forward by depth. Example: attacking with the ball 600 units up
     * the pitch moves 40 + 2*40 = 120 units forward; defending moves -40 + 2*25 = 10. Role 0
     * always returns to zoneBounds[0],[1].
     */
    public void handleBallKick(int i) {
        int x;
        int y;
        int dx;
        int shift;
        int dy;
        if (i == 1) {
            // Attacking roles 2 and 3 within 120 units of the holder and along the ball's travel
            // only flag underPressure and do not move.
            if (this.role == 3 || this.role == 2) {
                if (Kart.leader != null && getTeammateDistance(Kart.leader.index) < 30720) {
                    short ballDir = Kart.travelAngle;
                    short s = (short) Math.abs(ballDir - Kart.leader.angleFromPoint(this.posX, this.posY));
                    if (s < 30 || s > 330) {
                        this.underPressure = true;
                        return;
                    }
                }
            }
            x = this.zoneBounds[2];
            y = this.zoneBounds[3];
            dx = this.ballKart.posX - x >> 2;
            int depth;
            if (this.lap.attacksRight) {
                depth = this.ballKart.posX >> 8;
            } else {
                depth = 1040 - (this.ballKart.posX >> 8);
            }
            shift = 10240 + depth / 260 * 10240;
            if (isInDefenseZone()) {
                dy = this.ballKart.posY - y >> 3;
            } else {
                dy = this.ballKart.posY - y >> 2;
            }
        } else {
            x = this.zoneBounds[0];
            y = this.zoneBounds[1];
            dx = (this.ballKart.posX - x) / 2;
            dy = this.ballKart.posY - y >> 2;
            int depth;
            if (this.lap.attacksRight) {
                depth = this.ballKart.posX >> 8;
            } else {
                depth = 1040 - (this.ballKart.posX >> 8);
            }
            shift = -10240 + depth / 260 * 6400;
        }
        int offset;
        if (this.lap.attacksRight) {
            offset = dx + shift;
        } else {
            offset = dx - shift;
        }
        // While Kart.paused the shifts are skipped, so everyone holds his anchor.
        if (!Kart.paused) {
            x += offset;
            y += dy;
        }
        if (this.role == 0) {
            x = this.zoneBounds[0];
            y = this.zoneBounds[1];
        } else if (this.role == 1 && !isInDefenseZone()) {
            // Role 1 outside a defensive zone stays behind x 370 (or beyond 670 when attacking
            // left).
            if (this.lap.attacksRight && x > 94720) {
                x = 94720;
            } else if (!this.lap.attacksRight && x < 171520) {
                x = 171520;
            }
        } else {
            // With the holder in a corner, zone players on the ball's side go 30 to 60 units
            // toward the middle from the holder's y.
            if ((isInDefenseZone() || isCornerMode()) && Kart.leader != null && isOnBallSide() && isHolderInCorner()) {
                if (Kart.leader.posY < 76800) {
                    y = Kart.leader.posY + Game.random(7680, 15360);
                    moveToTarget(x, y, false, 20, false, -1);
                    return;
                }
                y = Kart.leader.posY - Game.random(7680, 15360);
                moveToTarget(x, y, false, 20, false, -1);
                return;
            }
            // Corner-mode players on the far side move 100 units forward and 100 units in y.
            if (isCornerMode() && !isOnBallSide() && isHolderInCorner()) {
                if (this.lap.attacksRight) {
                    x += 25600;
                } else {
                    x -= 25600;
                }
                if (Kart.leader.posY < 76800) {
                    y += 25600;
                } else {
                    y -= 25600;
                }
            }
        }
        moveToTarget(x, y, false, 20, false, -1);
    }

    /**
     * Running codes. Many checks treat these and the idle codes as free to take a new action.
     */
    public boolean isRunning() {
        return this.holdTimer == 1 || this.holdTimer == 61 || this.holdTimer == 142 || this.holdTimer == 62 || this.holdTimer == 63;
    }

    public boolean isIdle() {
        return this.holdTimer == 0 || this.holdTimer == 140;
    }

    /**
     * One step toward a point for defence and receiving. It sets targetAngle, then either keeps
     * running (not arrived) or marks hasAction, snaps a receiver onto a point within 6 units, and
     * idles facing the ball. The kicking argument is not read.
     */
    public void moveToPoint(int targetX, int targetY, boolean kicking) {
        int dist = Game.distance(this.posX - targetX, this.posY - targetY);
        this.targetAngle = (short) Game.angleOf((short) (targetX - this.posX >> 8), (short) (targetY - this.posY >> 8));
        this.hasAction = false;
        int angle = (this.targetAngle + 360) % 360;
        int vx = Game.cosTable[angle] * this.speedScale >> 8;
        int vy = Game.sinTable[angle] * this.speedScale >> 8;
        int projDist = Game.distance(this.posX + vx - targetX, this.posY + vy - targetY);
        if (dist >= 1536 && projDist <= dist) {
            if (!this.hasAction) {
                if (!this.isHolder)
                    this.facing = angleToIndex(this.targetAngle);
                // A holder already running keeps his current running code.
                if (!this.isHolder || !isRunning())
                    setState2((this.role == 0) ? 142 : 1);
            }
            return;
        }
        this.hasAction = true;
        if (this == currentTarget && dist < 1536) {
            this.posX = targetX;
            this.posY = targetY;
        }
        if (!this.isHolder) {
            if (this != currentTarget) {
                this.facing = this.ballFacing;
            } else if (Kart.mode == 1 || this.ballDistance > 80) {
                this.facing = this.ballFacing;
            }
            setState2((this.role == 0) ? 140 : 0);
        }
    }

    /**
     * Keeps a move target out of the area around the ball at set pieces: a target within 150 units
     * is moved to the ball plus 120 table steps along the same bearing.
     */
    public void adjustTargetOffset() {
        int dx = this.targetX - this.ballKart.posX;
        int dy = this.targetY - this.ballKart.posY;
        int angle = Game.angleOf(dx, dy);
        if (Game.distance(dx, dy) < 38400) {
            this.targetX = Game.ball.posX + 120 * Game.cosTable[angle];
            this.targetY = Game.ball.posY + 120 * Game.sinTable[angle];
        }
    }

    /**
     * Starts or continues a move to (x, y), recording nextState (or the current state for -1) as
     * resumeState. Non-holders switch to state 40. When not yet arrived, it faces and runs; on
     * arrival it idles facing the ball and waits in state 19 for 5 + distanceFactor ticks.
     */
    public void moveToTarget(int x, int y, boolean avoidOpponents, int timeout, boolean marking, int nextState) {
        this.targetX = x;
        this.targetY = y;
        if (Game.gameState == 9 || Game.gameState == 6) {
            adjustTargetOffset();
        } else if (Game.gameState == 8) {
            adjustTargetOffset();
        }
        if (nextState != -1) {
            this.resumeState = nextState;
        } else {
            this.resumeState = this.state;
        }
        if (avoidOpponents) {
            this.moveTimeout = timeout;
        } else {
            // Timeouts without opponent avoidance get 9 - stat 2 extra ticks.
            this.moveTimeout = timeout + (9 - playerStats[this.lap.teamIndex][this.index][2]);
        }
        if (!this.isHolder)
            this.state = 40;
        int distance = 0;
        if (!this.directPass || !avoidOpponents) {
            distance = Game.distance(this.posX - this.targetX, this.posY - this.targetY);
            this.targetAngle = (short) Game.angleOf((short) (this.targetX - this.posX >> 8), (short) (this.targetY - this.posY >> 8));
            // A holder avoiding opponents sidesteps when one blocks the heading, and
            // computeSafeTarget sets directPass.
            if (avoidOpponents && this.isHolder && shouldSupportAngle(false))
                computeSafeTarget();
        }
        if (this.directPass && avoidOpponents) {
            distance = Game.distance(this.posX - this.aimX, this.posY - this.aimY);
            this.targetAngle = (short) Game.angleOf((short) (this.aimX - this.posX >> 8), (short) (this.aimY - this.posY >> 8));
        }
        this.hasAction = false;
        int angle = (this.targetAngle + 360) % 360;
        int vx = Game.cosTable[angle] * this.speedScale >> 8;
        int vy = Game.sinTable[angle] * this.speedScale >> 8;
        int curDist = Game.distance(this.posX - this.targetX, this.posY - this.targetY);
        int projDist = Game.distance(this.posX + vx - this.targetX, this.posY + vy - this.targetY);
        // Arrival uses the same rule as state 40: within 6 units, or the next step would
        // overshoot.
        if (distance >= 1536 && projDist <= curDist) {
            if (!this.hasAction && !this.isHolder) {
                this.facing = angleToIndex(this.targetAngle);
                // The slow and fast walk codes 62 and 63 are kept instead of being replaced by
                // running.
                if (this.holdTimer == 62) {
                    setState2(62);
                } else if (this.holdTimer == 63) {
                    setState2(63);
                } else {
                    setState2((this.role == 0) ? 142 : 1);
                }
            }
            return;
        }
        if (this.directPass)
            this.directPass = false;
        this.hasAction = true;
        this.facing = this.ballFacing;
        setState2((this.role == 0) ? 140 : 0);
        this.moveTowardBallKeep = (byte) (5 + this.distanceFactor);
        this.state = 19;
    }

    /**
     * Degrees to direction index, with buckets centred on multiples of 45 and index 2 at heading
     * 0. Example: 0 degrees gives 23/45 = 0, plus 2, so index 2; 90 gives 113/45 = 2, plus 2, so
     * index 4; 270 gives 6 + 2, wrapped to index 0.
     */
    public static int angleToIndex(int angleDeg) {
        return Game.wrap((angleDeg + 360 + 23) % 360 / 45 + 2, 8);
    }

    /**
     * Inverse of angleToIndex: index 0 is 270 degrees, 2 is 0, 4 is 90 and 6 is 180.
     */
    public static int indexToAngle(int fval) {
        return (fval * 45 - 90 + 360) % 360;
    }

    /**
     * Sets aimX/aimY 80 units (20480 raw) off the current heading, on the side away from
     * blockingOpponent, with aimY kept within 40..560 units.
     */
    public void computeSafeTarget() {
        this.directPass = true;
        if (this.otherLap.players[this.blockingOpponent] == null)
            return;
        boolean vertical = false;
        boolean horizontal = false;
        // Headings 80-99 and 260-279 step along y and choose x by the opponent's side. Headings
        // 100-259 and the rest step along x and choose y.
        if (this.targetAngle >= 80 && this.targetAngle < 280) {
            if (this.targetAngle < 100) {
                this.aimY = this.posY + 20480;
                vertical = true;
            } else if (this.targetAngle < 260) {
                this.aimX = this.posX - 20480;
                horizontal = true;
            } else if (this.targetAngle < 280) {
                this.aimY = this.posY - 20480;
                vertical = true;
            }
        } else {
            this.aimX = this.posX + 20480;
            horizontal = true;
        }
        if (vertical) {
            if (this.otherLap.players[this.blockingOpponent].posX > this.posX) {
                this.aimX = this.posX - 20480;
            } else {
                this.aimX = this.posX + 20480;
            }
        }
        if (horizontal) {
            if (this.otherLap.players[this.blockingOpponent].posY > this.posY) {
                this.aimY = this.posY - 20480;
            } else {
                this.aimY = this.posY + 20480;
            }
        }
        this.aimY = clamp(this.aimY, 10240, 143360);
    }

    /**
     * Plays toward the ball in game state 4 or auto mode. A controlled player with a slight
     * direction change from a distance runs that way; otherwise he moves to trail slot 3 and tries
     * the pending kick or a first touch. A low ball within 12 units is then taken and tapped with
     * zero strength.
     */
    public void updateDefense() {
        if (Game.gameState != 4 && !Game.instance.isAutoMode())
            return;
        // A ball more than 10 units up is ignored unless Kart.stateCode is 4.
        if (this.ballKart.posZ < -2560 && Kart.stateCode != 4)
            return;
        if (Kart.leader == null && this.lap.controlType == 0 && this.ballClaimed && this.kickState == 0 && this.targetFacing != -1 && this.ballDistance > 40
                && Game.isSlightTurn(this.targetFacing, this.ballFacing)) {
            this.targetAngle = (short) indexToAngle(this.targetFacing);
            this.facing = this.targetFacing;
            setState2((this.role == 0) ? 142 : 1);
        } else {
            int ballX = Kart.trail[9];
            moveToPoint(ballX, Kart.trail[10], true);
            // The flag on the heading just chosen is cleared so blockOpponent cannot stop this
            // approach.
            this.blockedAngles[angleToIndex(this.targetAngle)] = false;
            if (isUnderPressure() && !this.isHolder)
                prepareShot();
            if (tryAction())
                return;
            if (tryKickAway())
                return;
        }
        if ((Kart.leader == null || this.ballKart.resolveMode() != 3) && this.nearBall && this.ballKart.posZ > -2560) {
            this.hasAction = true;
            resetAndUpdate();
            this.ballKart.computeKick(this, this.facing, 0, false);
        }
    }

    /**
     * Receiver run to the shared receive point, with the secondary receiver 10 units off in both
     * axes. AI receivers may prepare a shot or a quick short pass, and the player gives up the
     * receive point when the ball will reach him sooner where he is.
     */
    public void runToReceivePoint() {
        int x = receiveX;
        int y = receiveY;
        if (this == secondaryTarget) {
            x += 2560;
            y += 2560;
        }
        moveToPoint(x, y, false);
        this.blockedAngles[angleToIndex(this.targetAngle)] = false;
        if (this.role != 0) {
            if (currentTarget == this && isUnderPressure()) {
                prepareShot();
            } else if (this.lap.controlType == 1) {
                if (Kart.mode == 1) {
                    findNearestOpponent();
                    // With Kart.mode 1, an AI receiver who has an opponent within 40 units readies
                    // a short pass.
                    if (getOpponentDistance(this.cachedNearestIndex) < 10240)
                        this.kickState = 40;
                }
            }
        }
        if (this.hasAction) {
            if (Kart.mode == 1 || this.ballDistance > 80)
                this.facing = this.ballFacing;
            if (this == currentTarget && this.lap.controlType == 0 && this.targetFacing != -1) {
                byte mode = this.ballKart.resolveMode();
                // A controlled receiver drops his role when the ball is in mode 2, over 20 units
                // away, and his direction is away from shootDirection.
                if (mode == 2 && this.ballDistance > 20 && Game.isFacingAway(this.targetFacing, shootDirection))
                    currentTarget = null;
            }
        }
        if (tryAction())
            return;
        if (tryKickAway())
            return;
        byte mode = this.ballKart.resolveMode();
        if (mode != 0 && Kart.leader == null) {
            int bx = this.ballKart.posX - x;
            int by = this.ballKart.posY - y;
            int ballToPoint = Game.distance(bx, by) >> 8;
            int ballDir = angleToIndex(Game.angleOf(bx, by));
            int sx = Kart.trail[0] - this.posX;
            int sy = Kart.trail[1] - this.posY;
            int slotDist = Game.distance(sx, sy) >> 8;
            int slotDir = angleToIndex(Game.angleOf(sx, sy));
            // the ball passes nearer than the receive point: step in for it
            if (Kart.frameCounter >= 2 && Kart.mode != 1 && !this.nearBall
                    && (ballToPoint < slotDist && ballDir == slotDir || Kart.speed < 128)) {
                System.out.println("BALL OVER ME!");
                this.pendingRelease = true;
                updateDefense();
                if (this == currentTarget) {
                    currentTarget = null;
                } else if (this == secondaryTarget) {
                    secondaryTarget = null;
                }
                this.ballKart.setState(6);
                return;
            }
            // An arrived receiver with the ball beyond slot 0 waits only while Kart.speed is at
            // least 128.
            if (this.hasAction && Kart.frameCounter >= 2 && !this.nearBall) {
                if (this.ballDistance >= getDistanceToAngle(0)) {
                    if (Kart.speed >= 128)
                        return;
                }
                System.out.println("BALL OVER ME2 !");
                this.pendingRelease = true;
                updateDefense();
                if (this == currentTarget) {
                    currentTarget = null;
                } else if (this == secondaryTarget) {
                    secondaryTarget = null;
                }
                this.ballKart.setState(6);
                return;
            }
            return;
        }
        // With the ball settled or held, the receive role ends for both receivers.
        this.pendingRelease = true;
        updateDefense();
        currentTarget = null;
        secondaryTarget = null;
    }

    /**
     * Two-leg wide run in a lane picked on the first step: out to x 900 (phase 0), then back to
     * 820, toggling at each arrival. Arriving back starts a new lane on the next call.
     */
    public void runWide(int i) {
        if (this.runStep++ == 0) {
            this.runPhase = 0;
            // Lane y is 100 + 10 * Game.random(0, 40) units, for example 300 for a draw of 20.
            this.laneY = 100 + 10 * Game.random(0, 40) << 8;
        }
        int y = this.laneY;
        int x;
        if (this.lap.attacksRight) {
            x = this.runPhase == 0 ? 230400 : 209920;
        } else {
            x = this.runPhase == 0 ? 35840 : 56320;
        }
        moveToTarget(x, y, false, 20, false, i);
        // Near or past the last defender and ahead of the ball, he stops and faces the ball to
        // stay level.
        if (this.lap.attacksRight && this.posX > this.otherLap.lastDefenderX - 5120 && this.posX > this.ballKart.posX || !this.lap.attacksRight && this.posX < this.otherLap.lastDefenderX + 5120 && this.posX < this.ballKart.posX && this.runPhase == 0) {
            this.hasAction = true;
            this.facing = this.ballFacing;
            setState2((this.role == 0) ? 140 : 0);
        }
        if (this.hasAction) {
            if (this.runPhase != 0)
                this.runStep = 0;
            this.runPhase = (byte) (1 - this.runPhase);
        }
    }

    /**
     * Every 16 steps he picks a point 10 units beyond the last defender, with y near his own
     * touchline (25-90 or 510-575 units). In between, holdOffside pulls the point back when
     * needed.
     */
    public void runBehind(int i) {
        if ((this.runStep++ & 0xf) == 0) {
            if (this.lap.attacksRight) {
                this.destX = this.otherLap.lastDefenderX + 2560;
            } else {
                this.destX = this.otherLap.lastDefenderX - 2560;
            }
            boolean lowerHalf = this.posY >= 76800;
            if (lowerHalf) {
                this.destY = Game.random(510, 575) << 8;
            } else {
                this.destY = Game.random(25, 90) << 8;
            }
        } else {
            holdOffside();
        }
        moveToTarget(this.destX, this.destY, false, 20, false, i);
    }

    /**
     * Moves destX 20 units back when he is within 5 units of the last defender, or past him, and
     * ahead of the ball.
     */
    public void holdOffside() {
        if (this.lap.attacksRight && this.posX > this.otherLap.lastDefenderX - 1280 && this.posX > this.ballKart.posX) {
            this.destX -= 5120;
        } else if (!this.lap.attacksRight && this.posX < this.otherLap.lastDefenderX + 1280 && this.posX < this.ballKart.posX) {
            this.destX += 5120;
        }
    }

    /**
     * On its first call it picks a point in the box near the defensive line (capped at 990 or 50
     * units) with y 220-380, moved off box teammates by adjustBoundary.
     */
    public void runIntoBox(int i) {
        if (this.runStep == 0) {
            int line = this.lap.attacksRight ? (this.otherLap.lastDefenderX >> 8) - 10 < 990 ? (this.otherLap.lastDefenderX >> 8) - 10 : 990
                    : (this.otherLap.lastDefenderX >> 8) + 10 < 50 ? 50 : (this.otherLap.lastDefenderX >> 8) + 10;
            if (this.lap.attacksRight) {
                this.destX = Game.random(line - 20, line + 10) << 8;
            } else {
                this.destX = Game.random(line - 10, line + 20) << 8;
            }
            this.destY = Game.random(220, 380) << 8;
            adjustBoundary();
        } else {
            holdOffside();
        }
        moveToTarget(this.destX, this.destY, false, 20, false, i);
    }

    /**
     * Supports at i units ahead of the ball, halved in game states 6 and 7. Every 16 steps it
     * picks a y within 30 units of the midpoint between the ball and his zone's attacking y.
     */
    public void supportRun(int i, int i1) {
        if (Game.gameState != 7) {
            if (Game.gameState == 6)
                i /= 2;
        } else {
            i /= 2;
        }
        int x;
        if (this.lap.attacksRight) {
            x = this.ballKart.posX + (i << 8);
        } else {
            x = this.ballKart.posX - (i << 8);
        }
        if ((this.supportStep++ & 0xf) == 0)
            this.supportY = Game.random((this.ballKart.posY + this.zoneBounds[3]) / 2 - 7680, (this.ballKart.posY + this.zoneBounds[3]) / 2 + 7680);
        int y = this.supportY;
        holdOffside();
        moveToTarget(x, y, false, 20, false, i1);
    }

    /**
     * Near-post point: near the defensive line, capped at 930 or 110, with y 220-380. It is picked
     * only while supportStep is 0, and nothing here advances supportStep.
     */
    public void runNearPost(int i) {
        if (this.supportStep == 0) {
            int line = this.lap.attacksRight ? (this.otherLap.lastDefenderX >> 8) - 10 < 930 ? (this.otherLap.lastDefenderX >> 8) - 10 : 930
                    : (this.otherLap.lastDefenderX >> 8) + 10 < 110 ? 110 : (this.otherLap.lastDefenderX >> 8) + 10;
            if (this.lap.attacksRight) {
                this.destX = Game.random(line - 10, line + 30) << 8;
            } else {
                this.destX = Game.random(line - 30, line + 10) << 8;
            }
            this.destY = Game.random(220, 380) << 8;
            adjustBoundary();
        } else {
            holdOffside();
        }
        moveToTarget(this.destX, this.destY, false, 20, false, i);
    }

    /**
     * Channel run i units ahead of the ball, halved in game states 7 and 9, with y near his
     * touchline redrawn every 16 steps.
     */
    public void runChannel(int i, int i1) {
        if (Game.gameState != 7) {
            if (Game.gameState == 9)
                i /= 2;
        } else {
            i /= 2;
        }
        if (this.lap.attacksRight) {
            this.destX = this.ballKart.posX + (i << 8);
        } else {
            this.destX = this.ballKart.posX - (i << 8);
        }
        if ((this.supportStep++ & 0xf) == 0) {
            boolean lowerHalf = this.posY >= 76800;
            if (lowerHalf) {
                this.destY = Game.random(510, 575) << 8;
            } else {
                this.destY = Game.random(25, 90) << 8;
            }
        } else {
            holdOffside();
        }
        moveToTarget(this.destX, this.destY, false, 20, false, i1);
    }

    /**
     * Whether another player stands inside this player's zone box, zoneBounds[4..7].
     */
    public boolean isInZone(Player other) {
        return other.posX > this.zoneBounds[4] && other.posX < this.zoneBounds[6] && other.posY > this.zoneBounds[5] && other.posY < this.zoneBounds[7];
    }

    /**
     * First opponent 1..10 in or returning to a run state (4, 5 or 6) inside this player's zone,
     * or 0.
     */
    public byte findAttackerInZone() {
        for (byte b1 = 1; b1 < 11; b1++) {
            Player opponent = this.otherLap.players[b1];
            if (opponent != null && (opponent.state == 4 || opponent.resumeState == 4 || opponent.state == 5 || opponent.resumeState == 5 || opponent.state == 6 || opponent.resumeState == 6)
                    && isInZone(opponent))
                return b1;
        }
        return 0;
    }

    public byte findOpponentInZone() {
        for (byte b1 = 1; b1 < 11; b1++) {
            if (this.otherLap.players[b1] != null && !this.otherLap.players[b1].isHolder && isInZone(this.otherLap.players[b1]))
                return b1;
        }
        return 0;
    }

    /**
     * Dribble point from Kart.travelAngle bands: up to 55 or over 305 gives 50-100 units in +x,
     * 126-235 gives 50-100 in -x, and the rest -30 to +30. y varies by ±50, the point is clamped
     * to the pitch, and it stays 10 units short of the last defender.
     */
    public void pickDribbleTarget() {
        int dx = 0;
        int quadrant;
        if (Kart.travelAngle <= 55) {
            quadrant = 0;
        } else if (Kart.travelAngle <= 125) {
            quadrant = 1;
        } else if (Kart.travelAngle <= 235) {
            quadrant = 2;
        } else if (Kart.travelAngle <= 305) {
            quadrant = 3;
        } else {
            quadrant = 0;
        }
        switch (quadrant) {
            case 0:
                dx = Game.random(50, 100) << 8;
                break;
            case 1:
                dx = (Game.random(0, 60) << 8) - 7680;
                break;
            case 2:
                dx = (Game.random(50, 100) << 8) - 38400;
                break;
            case 3:
                dx = (Game.random(0, 60) << 8) - 7680;
                break;
            default:
                break;
        }
        int x = clamp(this.posX + dx, 2560, 263680);
        int y = clamp(this.posY - 12800 + (Game.random(0, 100) << 8), 12800, 140800);
        this.dribbleX = x;
        this.dribbleY = y;
        if (this.lap.attacksRight && this.dribbleX >= this.otherLap.lastDefenderX) {
            this.dribbleX = this.otherLap.lastDefenderX - 2560;
        } else if (!this.lap.attacksRight && this.dribbleX <= this.otherLap.lastDefenderX) {
            this.dribbleX = this.otherLap.lastDefenderX + 2560;
        }
    }

    /**
     * Makes this player his team's controlled one, releasing the previous one, and sets
     * pendingRelease and ballClaimed. Key-driven sides also restart ageTicks, which handleKick
     * uses to ignore the first ticks of input.
     */
    public void claimBall() {
        if (this.lap.teamIndex == 0) {
            if (Game.homeControlled != null && Game.homeControlled != this) {
                Game.homeControlled.releaseControl();
                this.hasTargetFacing = false;
            }
            Game.homeControlled = this;
            this.hasAction = true;
        } else {
            if (Game.awayControlled != null && Game.awayControlled != this) {
                Game.awayControlled.releaseControl();
                this.hasTargetFacing = false;
            }
            Game.awayControlled = this;
            this.hasAction = true;
        }
        if (this.lap.controlType == 0)
            this.ageTicks = 0;
        this.pendingRelease = true;
        this.ballClaimed = true;
    }

    public void releaseControl() {
        this.pendingRelease = false;
        this.ballClaimed = false;
        this.kickState = 0;
    }

    /**
     * For field players within 16 units of their nearest opponent when that opponent holds the
     * ball: flags the direction to him, and when the current heading points at him, halves speed
     * or stops if he is idle.
     */
    public void blockOpponent() {
        if (this.role == 0)
            return;
        findNearestOpponent();
        byte nearest = this.cachedNearestIndex;
        if (this.nearestDistance <= 4096) {
            Player opponent = this.otherLap.players[nearest];
            if (opponent != Kart.leader)
                return;
            short angle = angleFromPoint(opponent.posX, opponent.posY);
            byte dir = (byte) angleToIndex(angle);
            this.blockedAngles[dir] = true;
            if (angleToIndex(this.targetAngle) == dir) {
                if (!opponent.isIdle()) {
                    this.speedScale /= 2;
                } else {
                    this.speedScale = 0;
                }
            }
        }
    }

    /**
     * Absolute gap in degrees between heading s and direction b1, folded into 0..180. Example: s =
     * 350 and b1 = 2 (0 degrees) gives 10.
     */
    public short angleDelta(short s, byte b1) {
        int i = s - indexToAngle(b1);
        if (i > 180) {
            i -= 360;
        } else if (i < -180) {
            i += 360;
        }
        if (i < 0)
            i = -i;
        return (short) i;
    }

    /**
     * Signed gap from this player's facing to heading s, within -180..180.
     */
    public short facingDelta(short s) {
        short delta = (short) (s - indexToAngle(this.facing));
        if (delta > 180) {
            delta -= 360;
        } else if (delta < -180) {
            delta += 360;
        }
        return delta;
    }

    /**
     * Chooses the pass receiver. A key-driven field player searches teammates within 60 degrees of
     * the aim inside a distance window, keeps them sorted by distance, and takes the first one the
     * next farther candidate does not beat on angle. Others take pickedIndex. Example: distances
     * 80, 120, 200 with offsets 40, 20, 25 pick the 120-unit player.
     */
    public void pickTargetSlot(byte b1) {
        byte[] candidates = new byte[11];
        int[] distances = new int[11];
        short[] offsets = new short[11];
        byte chosen = -1;
        short[] angles = new short[11];
        // Game state 32 takes Game.selectedIndex and leaves secondaryTarget unchanged.
        if (Game.gameState == 32) {
            Player[] players = this.lap.players;
            currentTarget = players[Game.selectedIndex];
            return;
        }
        if (this.role != 0 && this.lap.controlType == 0) {
            byte count = 0;
            for (byte b4 = 0; b4 < 11; b4++) {
                angles[b4] = 0;
                if (this.lap.players[b4] != null && b4 != this.index) {
                    angles[b4] = angleFromPoint(this.lap.players[b4].posX, this.lap.players[b4].posY);
                    short offset;
                    // Forward passes from the own quarter aim along the attack direction; crosses
                    // aim across the pitch toward y 300.
                    if (isBallInOwnQuarter() && forwardMode) {
                        if (this.lap.attacksRight) {
                            offset = angleDelta(angles[b4], (byte) 2);
                        } else {
                            offset = angleDelta(angles[b4], (byte) 6);
                        }
                    } else if (crossMode) {
                        if (this.posY > 76800) {
                            offset = angleDelta(angles[b4], (byte) 0);
                        } else {
                            offset = angleDelta(angles[b4], (byte) 4);
                        }
                    } else {
                        offset = angleDelta(angles[b4], b1);
                    }
                    if (offset <= 60) {
                        int dist = getTeammateDistance(b4);
                        // Windows in pitch units: forward 200-350 for power up to 6 and 350-500
                        // above; cross 150-300 and 250-400; plain 10 up to passRange.
                        if (forwardMode ? (this.power > 6 || dist >= 51200 && dist <= 89600) && (this.power <= 6 || dist >= 89600 && dist <= 128000)
                                : crossMode
                                ? (this.power > 6 || dist >= 38400 && dist <= 76800) && (this.power <= 6 || dist >= 64000 && dist <= 102400)
                                : dist >= 2560 && dist <= passRange << 8) {
                            // keep candidates sorted by distance
                            if (count != 0) {
                                for (int k = count - 1; k >= 0; k--) {
                                    if (distances[k] <= dist) {
                                        candidates[k + 1] = b4;
                                        distances[k + 1] = dist;
                                        offsets[k + 1] = offset;
                                        break;
                                    }
                                    candidates[k + 1] = candidates[k];
                                    distances[k + 1] = distances[k];
                                    offsets[k + 1] = offsets[k];
                                    if (k == 0) {
                                        candidates[0] = b4;
                                        distances[0] = dist;
                                        offsets[0] = offset;
                                        break;
                                    }
                                }
                            } else {
                                candidates[0] = b4;
                                distances[0] = dist;
                                offsets[0] = offset;
                            }
                            count++;
                        }
                    }
                }
            }
            // With no candidates count is 0, the loop does nothing and chosen stays -1. offsets
            // past the last candidate are 0, so the last one is taken when no earlier one
            // qualifies.
            if (count != 1) {
                for (byte b4 = 0; b4 < count; b4++) {
                    if (offsets[b4 + 1] >= offsets[b4]) {
                        chosen = candidates[b4];
                        break;
                    }
                    if (b4 == count - 1)
                        chosen = candidates[b4];
                }
            } else {
                chosen = candidates[0];
            }
        } else {
            chosen = this.pickedIndex;
        }
        if (chosen != -1) {
            currentTarget = this.lap.players[chosen];
            // Forward passes and crosses also set secondaryTarget to the opponent nearest the
            // receiver.
            if (forwardMode || crossMode) {
                currentTarget.findNearestOpponent();
                secondaryTarget = this.otherLap.players[currentTarget.cachedNearestIndex];
            }
        } else {
            currentTarget = null;
            secondaryTarget = null;
        }
    }

    /**
     * In game state 4, stops play for offside when the receiver is ahead of the passer, in the
     * attacking half, on the pitch, and more than 30 units beyond the last defender.
     */
    public void checkOffside() {
        if (Game.gameState != 4)
            return;
        int x = currentTarget.posX;
        int y = currentTarget.posY;
        if (this.lap.attacksRight && this.posX >= x || !this.lap.attacksRight && this.posX <= x)
            return;
        if (this.lap.attacksRight && x <= 133120 || !this.lap.attacksRight && x >= 133120)
            return;
        if (x >= 0 && x <= 266240 && y >= 0 && y <= 153600) {
            if (this.lap.attacksRight && x > this.otherLap.lastDefenderX + 7680 || !this.lap.attacksRight && x < this.otherLap.lastDefenderX - 7680) {
                Game.isOffside = true;
                Game.instance.stopPlay(currentTarget.otherLap.teamIndex, x, y, false);
            }
            return;
        }
    }

    /**
     * Aims a shot at the attacked goal line: the key side's meter maps the cursor inside the
     * window to y 249..351 (for example, the centre of a 58-pixel window gives 300), and AI spread
     * grows as stat 3 falls. The result is clamped to 10..590, shifted to raw units, and the ball
     * is kicked.
     */
    public void kickToGoal(byte b1) {
        chipPending = false;
        kickInProgress = true;
        if (this.lap.controlType == 0 && inShootingRange()) {
            int start = 29 - meterWidth / 2;
            int pos = meterPos - start;
            if (meterWidth == 0)
                meterWidth = 1;
            shotY = 249 + pos * 102 / meterWidth;
            if (this.power <= 7) {
                shotHeight = Game.random(0, 14);
            } else {
                shotHeight = Game.random(14, 41);
            }
        } else {
            // Example: stat 3 at 7 gives a spread of 30 (y 219..381) and a lift of 6 (height up to
            // 34), cut to an eighth and a quarter in game state 10.
            int spread = 10 * (10 - playerStats[this.lap.teamIndex][this.index][3]);
            int lift = 2 * (10 - playerStats[this.lap.teamIndex][this.index][3]);
            if (Game.gameState == 10) {
                spread /= 8;
                lift /= 4;
            }
            if (lift > 20)
                lift = 20;
            shotY = Game.random(249 - spread, 351 + spread);
            shotHeight = Game.random(0, 28 + lift);
        }
        shotX = this.lap.attacksRight ? 1040 : 0;
        if (shotY >= 600)
            shotY = 590;
        if (shotY <= 0)
            shotY = 10;
        shotX <<= 8;
        shotY <<= 8;
        shotHeight <<= 8;
        Game.ball.onCollision(this, 2);
    }

    /**
     * Plain pass within 300 units. It aims at a receiver's lead point when computeLeadPoint
     * accepts one, at his position otherwise, or 100 table steps along b1 with no receiver, then
     * kicks and checks offside.
     */
    public void passToTarget(byte b1) {
        forwardMode = false;
        crossMode = false;
        passRange = 300;
        if (presetReceiver == null && this.lap.controlType != 1) {
            currentTarget = presetReceiver;
        } else {
            pickTargetSlot(b1);
        }
        if (currentTarget != null) {
            if (computeLeadPoint(b1)) {
                receiveX = currentTarget.leadX;
                receiveY = currentTarget.leadY;
            }
            this.kickTargetX = receiveX;
            this.kickTargetY = receiveY;
        } else {
            int angle = indexToAngle(b1);
            this.kickTargetX = this.posX + 100 * Game.cosTable[angle];
            this.kickTargetY = this.posY + 100 * Game.sinTable[angle];
        }
        Game.ball.onCollision(this, 2);
        if (currentTarget != null)
            checkOffside();
    }

    /**
     * Long pass to a receiver within 150 units (38400 raw); otherwise it goes 150 table steps
     * along b1.
     */
    public void longPass(byte b1) {
        forwardMode = false;
        crossMode = false;
        passRange = 150;
        pickTargetSlot(b1);
        if (currentTarget != null && Game.distance(currentTarget.posX - this.posX, currentTarget.posY - this.posY) > 38400)
            currentTarget = null;
        if (currentTarget != null) {
            receiveX = currentTarget.posX;
            receiveY = currentTarget.posY;
            this.kickTargetX = receiveX;
            this.kickTargetY = receiveY;
        } else {
            int angle = indexToAngle(b1);
            this.kickTargetX = this.posX + 150 * Game.cosTable[angle];
            this.kickTargetY = this.posY + 150 * Game.sinTable[angle];
        }
        Game.ball.onCollision(this, 2);
        if (currentTarget != null)
            checkOffside();
    }

    /**
     * Forward pass. In game state 9 it goes without a receiver. With no receiver, from the own
     * quarter it travels straight up the pitch 300 or 450 units by power, and elsewhere that far
     * along b1.
     */
    public void forwardPass(byte b1) {
        curvePending = false;
        forwardMode = true;
        crossMode = false;
        if (Game.gameState == 9) {
            currentTarget = null;
        } else {
            pickTargetSlot(b1);
        }
        if (currentTarget != null) {
            receiveX = currentTarget.posX;
            receiveY = currentTarget.posY;
            this.kickTargetX = receiveX;
            this.kickTargetY = receiveY;
        } else if (isBallInOwnQuarter()) {
            if (this.power <= 6) {
                if (this.lap.attacksRight) {
                    this.kickTargetX = this.posX + (shortForward << 8);
                } else {
                    this.kickTargetX = this.posX - (shortForward << 8);
                }
                this.kickTargetY = this.posY;
            } else {
                if (this.lap.attacksRight) {
                    this.kickTargetX = this.posX + (longForward << 8);
                } else {
                    this.kickTargetX = this.posX - (longForward << 8);
                }
                this.kickTargetY = this.posY;
            }
        } else {
            int angle = indexToAngle(b1);
            if (this.power <= 6) {
                this.kickTargetX = this.posX + shortForward * Game.cosTable[angle];
                this.kickTargetY = this.posY + shortForward * Game.sinTable[angle];
            } else {
                this.kickTargetX = this.posX + longForward * Game.cosTable[angle];
                this.kickTargetY = this.posY + longForward * Game.sinTable[angle];
            }
        }
        Game.ball.onCollision(this, 2);
        if (currentTarget != null)
            checkOffside();
    }

    /**
     * Cross aimed 50 units beyond the receiver toward goal, or with no receiver along direction 0
     * or 4 by his side of y 300, for the short or long cross length by power.
     */
    public void crossPass(byte b1) {
        shotHeld = false;
        forwardMode = false;
        crossMode = true;
        pickTargetSlot(b1);
        if (currentTarget != null) {
            receiveX = this.lap.attacksRight ? currentTarget.posX + 12800 : currentTarget.posX - 12800;
            receiveY = currentTarget.posY;
            this.kickTargetX = receiveX;
            this.kickTargetY = receiveY;
        } else {
            int angle = indexToAngle(this.posY > 76800 ? 0 : 4);
            if (this.power <= 6) {
                this.kickTargetX = this.posX + shortCross * Game.cosTable[angle];
                this.kickTargetY = this.posY + shortCross * Game.sinTable[angle];
            } else {
                this.kickTargetX = this.posX + longCross * Game.cosTable[angle];
                this.kickTargetY = this.posY + longCross * Game.sinTable[angle];
            }
        }
        Game.ball.onCollision(this, 2);
        if (currentTarget != null)
            checkOffside();
    }

    /**
     * Lead point for currentTarget: ahead by 60 minus (9 - stat 1)*10 units, and toward y 300 by
     * 50 minus the same amount when the two are level within 10 units. Example: stat 1 at 7 gives
     * 40 ahead and 30 across. It refuses close passes under 100 units, points off the pitch,
     * passers in their own half, backward receivers, and leads over 30 degrees off b1.
     */
    public boolean computeLeadPoint(byte b1) {
        receiveX = currentTarget.posX;
        receiveY = currentTarget.posY;
        int slowdown = (6 - (currentTarget.angleBase >> 8)) * 10;
        int ahead = 60 - slowdown;
        int side = 50 - slowdown;
        int leadDx = this.lap.attacksRight ? ahead << 8 : -(ahead << 8);
        int leadDy;
        if (Math.abs(currentTarget.posY - this.posY) < 2560) {
            leadDy = currentTarget.posY > 76800 ? -(side << 8) : side << 8;
        } else {
            leadDy = 0;
        }
        if (Game.distance(currentTarget.posX - this.posX, currentTarget.posY - this.posY) < 25600)
            return false;
        if (this.lap.attacksRight && currentTarget.posX + leadDx > 266240 || !this.lap.attacksRight && currentTarget.posX + leadDx < 0)
            return false;
        if (this.lap.attacksRight && this.posX < 133120 || !this.lap.attacksRight && this.posX > 133120)
            return false;
        short angle = angleFromPoint(currentTarget.posX, currentTarget.posY);
        if (this.lap.attacksRight && angle > 135 && angle < 225 || !this.lap.attacksRight && (angle < 45 || angle > 315))
            return false;
        currentTarget.leadX = currentTarget.posX + leadDx;
        currentTarget.leadY = currentTarget.posY + leadDy;
        if (angleDelta(angleFromPoint(currentTarget.leadX, currentTarget.leadY), b1) > 30)
            return false;
        return true;
    }

    /**
     * Previews the receiver for the current aim without changing currentTarget, storing it in
     * presetReceiver. Role 0 is lifted to 1 for the search, because pickTargetSlot searches only
     * for field players.
     */
    public void saveTeamState() {
        Player saved = currentTarget;
        boolean roleChanged = false;
        if (this.role == 0) {
            roleChanged = true;
            this.role = 1;
        }
        int dir;
        if (Game.gameState != 4) {
            dir = -1;
        } else {
            dir = this.queuedFacing;
        }
        if (dir == -1)
            dir = this.facing;
        passRange = 300;
        pickTargetSlot((byte) dir);
        if (currentTarget != null) {
            presetReceiver = currentTarget;
        } else {
            presetReceiver = null;
        }
        currentTarget = saved;
        if (roleChanged)
            this.role = 0;
    }

    /**
     * Clears the shared kick and meter flags and sets the meter step back to 3, after a change of
     * possession or a finished challenge.
     */
    public static void resetGameFlags() {
        kickInProgress = false;
        meterDir = 3;
        chipPending = false;
        curvePending = false;
        shotHeld = false;
    }
}
