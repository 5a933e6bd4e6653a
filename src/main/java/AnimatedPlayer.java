/**
 * The goalkeeper (kind 1, role 0): thinks and moves as the role-0 code does, and does the keeper's
 * own work: he dives at a shot on target, catches a ball in reach in his area and holds it
 * (Kart.paused), then releases it, by the keys (codes 156, 157) or, on the computer side, with a
 * clearance (kickState 99, code 57).
 */
public class AnimatedPlayer extends Player {
    // Ticks spent in the current action
    public int actionTimer;

    // Dive codes by height (low, middle, high) and side (toward -y, toward +y)
    public static final int[][] DIVES = {{143, 144}, {145, 147}, {148, 150}};
    // Getting up after a dive
    public static final int GET_UP = 155;
    // A dive starts when the shot is this many steps from the goal line
    public static final int DIVE_STEPS = 6;
    // Reach in raw units: 12 units, standing or diving
    public static final int REACH = 3072;
    // Height above which a ball is out of his reach (40 units)
    public static final int TOP = -10240;
    // Ticks the computer keeper holds the ball before his clearance
    public static final int HOLD_TICKS = 30;

    // Where the dive goes
    private int diveY;
    // Where he stands while holding the ball
    private int holdX, holdY;

    /**
     * Every action's timing counts from its own start: the catch pose's 8 ticks in hold, the
     * dive's 16 and the 6 ticks of getting up.
     */
    public void setState2(int v) {
        super.setState2(v);
        this.actionTimer = 0;
        // His sets have no frames of their own for the clearance: the current one starts again,
        // so that code 57 ends when it has played through, not when the last one did
        if (v == 57)
            setAnimation(this.animId, 1);
    }

    public boolean tick(int dt, int frame) {
        if (!super.tick(dt, frame))
            return false;
        this.actionTimer++;
        // The clearance (kickState 99, code 57) goes up the pitch as a long lob (Kart.onCollision)
        if (this.holdTimer == 57 && this.kickState == 99)
            this.kickState = 2;
        // While diving or getting up he neither thinks nor comes out; only dive may catch or
        // parry.
        if (isDiving()) {
            dive();
            return true;
        }
        // Coming out, catching, holding and shot-watching happen only in open play (gameState 4).
        boolean open = Game.gameState == 4;
        if (open && looseForHim() && Kart.stateCode != 2 && ballInHisArea()) {
            // A loose ball in his area that is no shot: he comes out for it
            this.speedScale = 1024;
            // The trail holds three ints a point (x, y, z), so indexes 9 and 10 are the x and y of
            // point 3.
            moveToPoint(Kart.trail[9], Kart.trail[10], true);
            moveTowardBall();
            catchInReach();
            return true;
        }
        // Player.tick thinks only for kind 0; the keeper thinks as any player in the same states
        if (Game.gameState <= 4 || Game.gameState == 101 && Game.stepCount < Game.stepLimit) {
            if (!this.pendingKick)
                think();
        }
        // His clearance (code 57) has let go of the ball: it is out of his hands at once, before
        // the others think (runStateMachine reads Kart.leader while paused)
        if (Kart.paused && Kart.leader == null)
            Kart.paused = false;
        if (!open)
            return true;
        if (Kart.leader == this && Kart.paused) {
            hold();
        } else if (!catchInReach()) {
            watchShot();
        }
        return true;
    }

    private boolean isDiving() {
        for (int h = 0; h < DIVES.length; h++)
            if (this.holdTimer == DIVES[h][0] || this.holdTimer == DIVES[h][1]) return true;
        return this.holdTimer == GET_UP;
    }

    /** x of the goal he defends. */
    public int ownGoalX() {
        // Attacking right means defending x 0; 266240 is 1040 << 8, the right goal line in raw
        // units.
        return this.lap.attacksRight ? 0 : 266240;
    }

    /** A loose ball, not just kicked by him, within his reach in his area. */
    private boolean ballInHisReach() {
        if (!looseForHim())
            return false;
        int dx = this.ballKart.posX - this.posX, dy = this.ballKart.posY - this.posY;
        // Heights grow negative upward, so the ball must be less than 40 units above him.
        return ballInHisArea() && Game.distance(dx, dy) <= REACH && this.ballKart.posZ - this.posZ > TOP;
    }

    /** Nobody holds the ball, and he has not just kicked it. */
    private boolean looseForHim() {
        // Nobody holds the ball, and while Kart.frameCounter is under 15 he cannot take back a
        // ball he last held.
        return Kart.leader == null && !(Kart.prevLeader == this && Kart.frameCounter < 15);
    }

    private boolean ballInHisArea() {
        // zoneBounds 4..7 are read here as x min, y min, x max, y max of his area.
        return this.ballKart.posX >= this.zoneBounds[4] && this.ballKart.posX <= this.zoneBounds[6]
                && this.ballKart.posY >= this.zoneBounds[5] && this.ballKart.posY <= this.zoneBounds[7];
    }

    /** Catches a ball in reach: low (153), chest (141) or high (152), and holds it. */
    private boolean catchInReach() {
        if (!ballInHisReach())
            return false;
        catchBall();
        return true;
    }

    private void catchBall() {
        int z = this.ballKart.posZ;
        // Same height bands as a dive: under 10 units low (153), under 24 chest (141), else high
        // (152).
        setState2(z > -2560 ? 153 : z > -6144 ? 141 : 152);
        resetAndUpdate();
        Kart.paused = true;
        this.blockFlag = 0;
        this.holdX = this.posX;
        this.holdY = this.posY;
        this.holdTicks = 0;
        // The held ball sits on the ground with no vertical speed.
        this.ballKart.posZ = 0;
        this.ballKart.velZ = 0;
    }

    /** The ball in his hands: he stays put, then the computer keeper clears it. */
    private void hold() {
        this.posX = this.holdX;
        this.posY = this.holdY;
        // A quarter of a step, 512 raw (2 units), in front of him the way he faces.
        this.ballKart.posX = this.posX + Game.dirX[this.facing] / 4;
        this.ballKart.posY = this.posY + Game.dirY[this.facing] / 4;
        if ((this.holdTimer == 141 || this.holdTimer == 152 || this.holdTimer == 153) && this.actionTimer > 8)
            setState2(140);
        // Only the computer keeper clears on his own (controlType 1), facing +x (2) or -x (6)
        // toward the far end.
        if (this.lap.controlType == 1 && this.holdTicks > HOLD_TICKS && this.kickState == 0) {
            this.facing = this.lap.attacksRight ? 2 : 6;
            startClearance();
            tryAction();
        }
    }

    /** His clearance the way he faces: tryAction plays it as code 57. */
    public void startClearance() {
        this.targetFacing = this.facing;
        this.kickState = 99;
    }

    /**
     * A shot on his goal (the shooter's Projectile record aims at it and the ball is still on that
     * flight): once it is a few steps from the line he dives toward where its path crosses.
     */
    private void watchShot() {
        if (Kart.leader != null || Kart.stateCode != 2 || Kart.lastShooter.lap == this.lap)
            return;
        int goalX = ownGoalX();
        // kickX 0 would divide by zero below; the sign test skips a ball moving away from his
        // goal.
        if (Kart.lastShooter.shots.items[0].aimX != goalX || Kart.kickX == 0
                || Game.signOf(Kart.kickX) != Game.signOf(goalX - this.ballKart.posX))
            return;
        // Steps left at the current run, e.g. 8192 raw to go at 2048 a step gives 4.
        int steps = (goalX - this.ballKart.posX) / Kart.kickX;
        if (steps > DIVE_STEPS)
            return;
        // The straight-line crossing point on the goal line.
        int crossY = this.ballKart.posY + Kart.kickY * steps;
        // Off target (outside the posts, 249..351 units): no dive
        if (crossY < 63744 || crossY > 89856)
            return;
        int dy = crossY - this.posY;
        // Straight at him: he waits for it
        if (Math.abs(dy) < 2048)
            return;
        // The height where the trail is nearest the line
        int z = Kart.trail[Math.min(steps, 5) * 3 + 2];
        int height = z > -2560 ? 0 : z > -6144 ? 1 : 2;
        this.diveY = crossY;
        // Facing 0 dives toward -y, 4 toward +y, matching the two columns of DIVES.
        this.facing = dy < 0 ? 0 : 4;
        setState2(DIVES[height][dy < 0 ? 0 : 1]);
    }

    /** The dive: across toward the aim point, saving what comes into reach, then up again. */
    private void dive() {
        if (this.holdTimer == GET_UP) {
            if (this.actionTimer > 6)
                setState2(140);
            return;
        }
        // Across at 2 to 3 units a step, faster with his speed stat
        int speed = playerStats[this.lap.teamIndex][this.index][1] + 3 << 6;
        int dy = this.diveY - this.posY;
        // The last step stops on diveY instead of going past it.
        this.posY += Math.abs(dy) < speed ? dy : Game.signOf(dy) * speed;
        if (ballInHisReach() && Game.gameState == 4) {
            // A ball at Kart.speed 2560 or less is held; anything faster is parried.
            if (Kart.speed <= 2560) {
                catchBall();
            } else {
                // Too hard to hold: parried back out
                Kart.prevLeader = this;
                this.ballKart.onCollision(null, 11);
                this.blockFlag = 1;
                setState2(GET_UP);
            }
            return;
        }
        // A dive that reaches nothing ends after 16 ticks.
        if (this.actionTimer > 16)
            setState2(GET_UP);
    }

    /** The facing to use for a set that has no straight-up frame: toward the ball's side. */
    public int adjustFacing(int fallback) {
        // Facing 4 (+y) has no frame: the fallback sector, or its mirror 8 - fallback (3 becomes
        // 5) when the ball is on the -x side.
        if (this.facing != 4)
            return this.facing;
        return this.ballKart.posX < this.posX ? 8 - fallback : fallback;
    }
}
