import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The match: owns the pitch, the karts and both sides, runs the fixed-tick loop and reads the
 * keys. World coordinates are 24.8 fixed point on the 1040 x 600 pitch (see Kart.projectPoint).
 * The phone screen is its View, a full-screen Canvas (Canvas.keyPressed would clash with the
 * static keyPressed the players read).
 */
public class Game implements Runnable {
    public static Game instance;

    // Milliseconds per tick
    public static final int TICK_MS = 60;
    // Size of the projected pitch image; the view scrolls over it
    public static final int WORLD_W = 1216, WORLD_H = 608;

    // Angle tables, 360 entries scaled by 256
    public static int[] cosTable = new int[360];
    public static int[] sinTable = new int[360];
    // One 8-unit step (2048 raw) per facing sector: 0 up (-y), 2 +x, 4 +y, 6 -x
    public static int[] dirX = {0, 1448, 2048, 1448, 0, -1448, -2048, -1448};
    public static int[] dirY = {-2048, -1448, 0, 1448, 2048, 1448, 0, -1448};

    // tan of 0..45 degrees, x65536, for angleOf
    private static int[] tanTable = new int[46];

    static {
        // Rounded to nearest, not truncated, so tanTable[45] is exactly 65536.
        for (int i = 0; i <= 45; i++) tanTable[i] = (int) Math.floor(Math.tan(Math.toRadians(i)) * 65536 + 0.5);
        for (int i = 0; i < 360; i++) {
            double r = Math.toRadians(i);
            cosTable[i] = (int) Math.floor(Math.cos(r) * 256 + 0.5);
            sinTable[i] = (int) Math.floor(Math.sin(r) * 256 + 0.5);
        }
    }

    // Match state
    public static int gameState, prevGameState;
    public static int stepCount, stepLimit;
    public static int ticker;
    public static boolean[] options = new boolean[4];
    public static Player setPiecePlayer;
    public static int selectedIndex;
    public static int possessorIndex = -1;
    public static final int noPossessor = -1;
    public static boolean isOffside;
    public static Player homeControlled, awayControlled;
    public static Lap[] laps = new Lap[2];
    public static int shootOutSide;
    // Two bytes a goal: scorer code (side * 11 + slot), then the minute
    public static byte[] goalLog = new byte[64];
    public static int totalTicks;
    /**
     * 1500 ticks of 60 ms is a 90-second half.
     */
    public static int halfTicks = 1500;
    public static boolean firstHalf = true;
    public static boolean timerRunning;
    public static int hint;
    public static int cupMode;
    public static boolean hasCup;
    public static boolean inShootOut;
    public static int screenCode;
    public static byte cornerCode, throwInLine;
    public static boolean goalKickLeft, goalKickTop;
    public static int throwInX;
    public static boolean assistFlag;
    // Distances between squad members (0-10 home, 11-21 away), cleared each tick
    public static short[] distanceCache = new short[22 * 22];

    // Drawing
    public static Graphics screen;
    public static Graphics backBuffer;
    public static Image backImage;
    public static Image overlayImage;
    public static int baseX, baseY;
    // The view origin in projected pixels
    public static int screenW, screenH;
    public static Image[] kitImages = new Image[2];
    // Image files by sheet slot (part type - 171)
    public static String[] imagePaths = {"sprites.png"};
    // The two teams' kits, rows of Lap.tables
    public static int teamIndexA = 0, teamIndexB = 1;
    public static PngEncoder[] anims = new PngEncoder[8];
    public static PngEncoder encoder;
    public static int[][] offsetTable = {{0, 0, 0, 0}};
    public static Kart shadow, ball, cursor, leftKart, rightKart;
    public static Kart[] karts = new Kart[32];
    public static int kartCount;
    // The sheet in PngEncoder.resourceNames order gives the kind it animates (-1: none)
    public static final int[] sheetKinds = {4, -1, 5, 6, 2, 1, 0, -1};

    public static int keys, keysPressed, keysLatched;
    private static java.util.Random rng = new java.util.Random();

    public boolean running;
    public Thread thread;
    // Karts in drawing order, sorted by depth each frame
    private Kart[] drawOrder = new Kart[32];
    // Pending events (4 kick, 34 goal, 35 ball out, 36 shoot-out kick over)
    private byte[] events = new byte[16];
    private int eventCount;
    public int message, messageTicks;

    public final View view = new View();

    public Game() {
        instance = this;
    }

    // ---- helpers ----

    /** Length of (dx, dy); computed in long so raw 24.8 values do not overflow. */
    public static int distance(int dx, int dy) {
        // A raw coordinate such as 266240 squared is about 7e10, past the int range.
        long sq = (long) dx * dx + (long) dy * dy;
        return (int) Math.sqrt(sq);
    }

    /** Degrees 0..359 of (dx, dy): 0 toward +x, 90 toward +y. */
    public static int angleOf(int dx, int dy) {
        // A zero vector gives 0 rather than dividing by zero below.
        if (dx == 0 && dy == 0) return 0;
        long ax = Math.abs((long) dx), ay = Math.abs((long) dy);
        // The smaller side over the larger, as 16.16, stays within 0..1: (5, 5) gives 65536, so 45
        // degrees.
        int a = ay <= ax ? octantAngle((ay << 16) / ax) : 90 - octantAngle((ax << 16) / ay);
        // Folds the octant angle into its quadrant: (0, 5) gives 90, (-1, -1) 225, (1, -1) 315.
        if (dy >= 0) return dx >= 0 ? a : 180 - a;
        // wrap turns 360 back into 0 for a tiny negative dy, e.g. (1000, -1).
        return dx < 0 ? 180 + a : wrap(360 - a, 360);
    }

    // The whole degree 0..45 whose tangent (x65536) is nearest to ratio
    private static int octantAngle(long ratio) {
        int a = 0;
        while (a < 45 && tanTable[a + 1] <= ratio) a++;
        // Rounds to whichever neighbouring degree has the nearer tangent.
        if (a < 45 && ratio - tanTable[a] > tanTable[a + 1] - ratio) a++;
        return a;
    }

    public static int wrap(int v, int n) {
        // Java's % keeps the sign of v: wrap(-1, 8) is 7.
        v %= n;
        return v < 0 ? v + n : v;
    }

    /** lo..hi-1 */
    public static int random(int lo, int hi) {
        // An empty or reversed range gives lo.
        if (hi <= lo) return lo;
        // The unsigned shift makes the value non-negative before the modulo.
        return lo + (rng.nextInt() >>> 1) % (hi - lo);
    }

    /** lo..hi */
    public static int randomRange(int lo, int hi) {
        return random(lo, hi + 1);
    }

    public static int signOf(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    // Sectors apart the short way round
    private static int sectorsApart(int a, int b) {
        // 0..4 sectors: 7 and 1 are 2 apart.
        int d = wrap(a - b, 8);
        return d > 4 ? 8 - d : d;
    }

    public static boolean isFacingAway(int a, int b) {
        return sectorsApart(a, b) >= 3;
    }

    public static boolean isSideways(int a, int b) {
        return sectorsApart(a, b) == 2;
    }

    public static boolean isSlightTurn(int a, int b) {
        return sectorsApart(a, b) == 1;
    }

    /** True when the short way from sector 'from' to 'to' goes up the sector numbers. */
    public static boolean turnsClockwise(int from, int to) {
        int d = wrap(to - from, 8);
        // Exactly opposite (4 apart) counts as clockwise; equal sectors do not.
        return d > 0 && d <= 4;
    }

    public static int readShort(byte[] data, int offset) {
        // Big-endian signed 16 bits.
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** Bits 1..128 the directions in sector order, 256 pass, 512 lob/curl, 1024 shot. */
    public static boolean keyDown(int mask) {
        return (keys & mask) != 0;
    }

    /** Went down since the last tick. */
    public static boolean keyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public static void resetClip(Graphics g) {
        // The whole 176 x 220 screen.
        g.setClip(0, 0, 176, 220);
    }

    public static void playCue(int cue) {
        if (CMIDlet.midlet == null) return;
        AlertType type = cue == 23 ? AlertType.ALARM : AlertType.INFO;
        type.playSound(Display.getDisplay(CMIDlet.midlet));
    }

    // ---- setup ----

    public static byte[] readResource(String name) throws Exception {
        InputStream in = Game.class.getResourceAsStream(name);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** The settings from the MIDlet's properties (manifest or JAD); defaults where unset. */
    public static void readSettings() {
        halfTicks = intSetting("Football-Half-Ticks", 1500);
        teamIndexA = intSetting("Football-Home-Team", 0);
        teamIndexB = intSetting("Football-Away-Team", 1);
        // Only the exact value "true" turns the cup on.
        hasCup = "true".equals(setting("Football-Cup"));
        cupMode = hasCup ? 1 : 0;
        timerRunning = "true".equals(setting("Football-Possession-Timer"));
        String opts = setting("Football-Options");
        // Character i set to '1' turns option i on; a short or absent string leaves the rest off.
        for (int i = 0; i < options.length; i++) options[i] = opts != null && i < opts.length() && opts.charAt(i) == '1';
    }

    private static String setting(String name) {
        return CMIDlet.midlet == null ? null : CMIDlet.midlet.getAppProperty(name);
    }

    private static int intSetting(String name, int fallback) {
        try {
            // An unset property (null) or a non-number falls back through the catch.
            return Integer.parseInt(setting(name).trim());
        } catch (Exception ex) {
            return fallback;
        }
    }

    /** Loads the sheets, kits, scene and both sides, then starts the line-up. */
    public synchronized void init() throws Exception {
        for (int i = 0; i < PngEncoder.resourceNames.length; i++) {
            // Sheets with kind -1 are not loaded.
            if (sheetKinds[i] < 0) continue;
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(readResource(PngEncoder.resourceNames[i])));
            if (sheetKinds[i] == 0) {
                // The player file holds the kit template first (id, length, bytes)
                in.readInt();
                in.skipBytes(in.readInt());
            }
            PngEncoder sheet = new PngEncoder();
            sheet.readPart(in);
            anims[sheetKinds[i]] = sheet;
        }
        // The possession timer shares the cursor's sheet
        anims[7] = anims[6];
        PngEncoder.loadData("/colors.bin");
        Lap.loadTeams();
        PngEncoder.setPalettesFromTables();
        PngEncoder.createKitImages(PngEncoder.kitImages, 0);
        for (int i = 0; i < 2; i++) PngEncoder.kitSprites[i] = new Sprite(PngEncoder.kitImages[i]);
        // The kits' larger figures; a hidden player is drawn as his side's
        PngEncoder.setPalettesAndRefresh();
        overlayImage = kitImages[0];
        backImage = Image.createImage(WORLD_W, WORLD_H);
        backBuffer = backImage.getGraphics();
        paintPitch(backBuffer);

        byte[] scene = readResource("/scene.bin");
        kartCount = 0;
        // Byte 0 counts 18-byte kart records; scene karts plus the 22 players must fit the 32
        // slots, so at most 10.
        for (int off = 1; off < 1 + scene[0] * 18; off += 18) {
            Kart k = new Kart();
            karts[kartCount++] = k;
            k.loadFrom(scene, off);
            if (k.kind == 2) ball = k;
            else if (k.kind == 4) shadow = k;
            else if (k.kind == 6) cursor = k;
            // The ball draws its shadow itself
            k.visible = k.kind == 2 || k.kind == 4 || k.kind == 5;
        }
        laps[0] = new Lap(0, 0, true);
        laps[1] = new Lap(1, 1, false);
        for (int s = 0; s < 2; s++) {
            // Each side is set up against its opponent.
            laps[s].setUp(laps[1 - s]);
            for (int i = 0; i < 11; i++) karts[kartCount++] = laps[s].players[i];
        }
        homeControlled = awayControlled = null;
        for (int i = 0; i < goalLog.length; i++) goalLog[i] = 0;
        shootOutGoals[0] = shootOutGoals[1] = 0;
        totalTicks = 0;
        firstHalf = true;
        inShootOut = false;
        shootOutSide = 0;
        kickoffSide = 0;
        // The ball is placed before the spots, then each side's forward (slot 10) takes control.
        placeBall(520, 300);
        for (int s = 0; s < 2; s++) {
            laps[s].placeOnSpots();
            laps[s].setStates(42);
            // Each side always has a controlled player (the cursor and meters read the home one)
            laps[s].players[10].claimBall();
        }
        // The match opens with the line-up, state 11.
        enter(11);
    }

    // ---- the match: line-up, kick-offs, restarts, the clock, the shoot-out ----

    // Ticks spent in the current game state
    public int phaseTicks;
    // The side that kicks off next
    public int kickoffSide;
    // A foul or offside waiting for the end of the tick: the side that restarts, where, in the box
    private int stopTeam = -1, stopX, stopY;
    private boolean stopInBox;
    // Ticks the players get to take their places before a set piece is taken
    public static final int SET_TICKS = 30;
    // Ticks a computer taker may take over his kick
    public static final int KICK_TICKS = 40;

    public void enter(int state) {
        prevGameState = gameState;
        gameState = state;
        phaseTicks = 0;
        stepCount = 0;
    }

    /** Ball still at (x, y) in pitch units, nobody holding it. */
    public void placeBall(int x, int y) {
        Kart.leader = Kart.prevLeader = null;
        Kart.paused = false;
        Kart.goalScored = false;
        Player.currentTarget = Player.secondaryTarget = null;
        Player.resetGameFlags();
        // Pitch units to raw 24.8.
        ball.setPosition(x << 8, y << 8, 0);
        Kart.kickX = Kart.kickY = 0;
        ball.velZ = 0;
        Kart.mode = 0;
        ball.reset();
        ball.updateScreen();
        // A player hidden by the possession timer comes back at the restart
        for (int s = 0; s < 2; s++)
            for (int i = 0; i < 11; i++) laps[s].players[i].hidden = false;
    }

    /** Kick-off from the centre spot: the side's forward at the ball, then open play. */
    public void kickOff(int side) {
        placeBall(520, 300);
        Kart.setPiece = false;
        setPiecePlayer = null;
        for (int s = 0; s < 2; s++) laps[s].placeOnSpots();
        Player taker = laps[side].players[10];
        // 1536 raw is 6 units on his own side of the centre spot.
        taker.setPosition((520 << 8) + (laps[side].attacksRight ? -1536 : 1536), 300 << 8, 0);
        taker.claimBall();
        taker.resetAndUpdate();
        enter(4);
    }

    /**
     * A dead ball for 'side' at (x, y) in pitch units: the taker (the keeper for a goal kick, else
     * the side's outfield player nearest the ball) stands at it, the rest take their places.
     */
    public void setPieceFor(int state, int side, int x, int y) {
        placeBall(x, y);
        Kart.setPiece = true;
        Lap lap = laps[side];
        lap.hasBall = true;
        laps[1 - side].hasBall = false;
        // The keeper takes a goal kick (state 8); otherwise the nearest of slots 1..10.
        Player taker = lap.players[0];
        if (state != 8) {
            int best = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                Player p = lap.players[i];
                int d = distance(p.posX - ball.posX, p.posY - ball.posY);
                if (d < best) {
                    best = d;
                    taker = p;
                }
            }
        }
        // Behind the ball, looking at the goal for a free kick or penalty, else into the pitch
        int aimX = state < 9 ? 520 : lap.attacksRight ? 1040 : 0;
        // aimTaker runs first because standTaker's holdTaker reads takerX, takerY and takerFacing.
        aimTaker(Player.angleToIndex(angleOf(aimX - x, 300 - y)));
        standTaker(taker);
        if (state == 10) {
            // Only the taker and the keeper stay in the box
            for (int s = 0; s < 2; s++) {
                for (int i = 1; i < 11; i++) {
                    Player p = laps[s].players[i];
                    if (p == taker) continue;
                    // 170 units, 10 beyond the box line that paintPitch draws at 160 (880 at the
                    // right end).
                    int edge = x < 520 ? 170 << 8 : 870 << 8;
                    if (x < 520 ? p.posX < edge : p.posX > edge) p.posX = edge;
                }
            }
            Player keeper = laps[1 - side].players[0];
            // The defending keeper on his goal line, 4 or 1036 units, level with the centre.
            keeper.setPosition(x < 520 ? 4 << 8 : 1036 << 8, 300 << 8, 0);
        }
        enter(state);
    }

    // Where the set-piece taker waits, and his facing
    private int takerX, takerY, takerFacing;

    // The taker faces 'facing' with the ball at his feet, where moveWithBall puts a holder
    private void aimTaker(int facing) {
        takerFacing = facing;
        // Three quarters of a step, 1536 raw (6 units) behind the ball.
        takerX = ball.posX - dirX[facing] * 3 / 4;
        takerY = ball.posY - dirY[facing] * 3 / 4;
    }

    /** The taker drops what he was doing and any request left from open play, and goes to the ball. */
    private void standTaker(Player taker) {
        setPiecePlayer = taker;
        taker.kickState = 0;
        Player.kickMemory = 0;
        taker.hasTargetFacing = false;
        taker.queuedFacing = -1;
        taker.setState2(taker.role == 0 ? 140 : 0);
        holdTaker();
        if (taker.lap.controlType == 0) taker.claimBall();
    }

    /** Keeps the taker standing at the ball until he starts his kick. */
    private void holdTaker() {
        Player taker = setPiecePlayer;
        // A taker who has started his kick (neither idle nor running) is left alone.
        if (!taker.isIdle() && !taker.isRunning()) return;
        taker.setPosition(takerX, takerY, 0);
        taker.facing = takerFacing;
        if (!taker.isIdle()) taker.setState2(taker.role == 0 ? 140 : 0);
    }

    /** The restart after the ball left the pitch, from Kart.checkBounds' codes. */
    public void restartAfterOut() {
        Lap restarting = Kart.target == null ? laps[0] : Kart.target.otherLap;
        int side = restarting.teamIndex;
        if (screenCode == 6) {
            // cornerCode bit 1 picks the right end (1040), bit 0 the bottom line (600): 3 gives
            // (1040, 600).
            setPieceFor(6, side, cornerCode < 2 ? 0 : 1040, (cornerCode & 1) == 0 ? 0 : 600);
        } else if (screenCode == 7) {
            setPieceFor(7, side, Player.clamp(throwInX >> 8, 0, 1040), throwInLine == 0 ? 0 : 600);
        } else {
            setPieceFor(8, side, goalKickLeft ? 50 : 990, goalKickTop ? 250 : 350);
        }
    }

    /** The part of the tick that moves the match from one state to the next. */
    private void updateMatch() {
        phaseTicks++;
        switch (gameState) {
            case 11:
                // Line-up on the halfway line (state 42), then to the spots
                if (laps[0].allLinedUp() && laps[1].allLinedUp() || phaseTicks > 400) {
                    for (int s = 0; s < 2; s++) laps[s].setStates(44);
                    enter(1);
                }
                break;
            case 1:
                if (laps[0].allOnSpots() && laps[1].allOnSpots() || phaseTicks > 200) kickOff(kickoffSide);
                break;
            case 4:
                totalTicks++;
                // In a shoot-out the clock no longer ends the half.
                if (totalTicks >= halfTicks && !inShootOut) endHalf();
                break;
            case 34:
                // Goal celebrations, then back to the spots for the kick-off
                if (phaseTicks > 60) {
                    for (int s = 0; s < 2; s++) laps[s].setStates(44);
                    enter(1);
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                holdTaker();
                // 30 ticks (1.8 s) to take places, then the kick phase, 101.
                if (phaseTicks > SET_TICKS) {
                    enter(101);
                }
                break;
            case 101:
                takeSetPiece();
                break;
            case 45:
                // Full time: the end states, then the results
                if (phaseTicks > 100) enter(50);
                break;
            default:
                break;
        }
    }

    /** gameState 101: the taker has stepLimit ticks to kick; his kick (event 4) restarts play. */
    private void takeSetPiece() {
        Player taker = setPiecePlayer;
        holdTaker();
        stepCount++;
        if (taker.lap.controlType == 0) {
            // The human aims and kicks with his keys, with no time limit. He turns to the direction
            // held, or toward a kick that he faced away from (tryAction leaves that in targetFacing
            // for tryPassToTeammate, which turns a holder but not a taker)
            stepLimit = stepCount + 2;
            int turnTo = taker.targetFacing;
            taker.chooseTarget(true);
            if (taker.targetFacing != -1) turnTo = taker.targetFacing;
            if (turnTo != -1) {
                aimTaker(turnTo);
                holdTaker();
            }
        } else {
            stepLimit = KICK_TICKS;
            // The computer taker decides once, on step 5, unless a kick is already under way.
            if (stepCount == 5 && taker.kickState == 0) {
                // prevGameState holds the set piece (enter(101) saved it); a penalty, or a free
                // kick within 250 units, is shot at goal.
                if (prevGameState == 10 || prevGameState == 9 && taker.getGoalDistance() < 250) taker.prepareShot();
                else if (taker.role == 0) ((AnimatedPlayer) taker).startClearance();
                else taker.choosePass();
            }
            // After 60 steps without a kick, play goes on.
            if (stepCount > KICK_TICKS + 20) {
                // No kick came: the taker plays on with the ball
                taker.resetAndUpdate();
                playOn();
            }
        }
    }

    private void playOn() {
        Kart.setPiece = false;
        setPiecePlayer = null;
        enter(4);
    }

    private void endHalf() {
        if (firstHalf) {
            // Half time: change ends, the other side kicks off
            firstHalf = false;
            totalTicks = 0;
            for (int s = 0; s < 2; s++) {
                // Ends change; zones and states follow the new direction.
                laps[s].attacksRight = !laps[s].attacksRight;
                laps[s].setZones();
                laps[s].setStates(44);
            }
            kickoffSide = 1;
            placeBall(520, 300);
            sendMessage(2);
            enter(1);
        } else if (laps[0].score == laps[1].score && cupMode == 1 && hasCup) {
            startShootOut();
        } else {
            fullTime();
        }
    }

    private void fullTime() {
        inShootOut = false;
        ball.releaseLeader();
        Kart.setPiece = false;
        setPiecePlayer = null;
        // Shoot-out goals decide the winner; on a draw neither side is a winner.
        int a = laps[0].score + shootOutGoals[0], b = laps[1].score + shootOutGoals[1];
        laps[0].isWinner = a > b;
        laps[1].isWinner = b > a;
        for (int s = 0; s < 2; s++) laps[s].setStates(46);
        sendMessage(3);
        enter(45);
    }

    // ---- the cup shoot-out: five kicks each at the goal on the right, then the winner ----

    private void startShootOut() {
        inShootOut = true;
        for (int s = 0; s < 2; s++) {
            laps[s].markIndex = 0;
            shootOutGoals[s] = 0;
        }
        shootOutSide = 0;
        sendMessage(4);
        nextShootOutKick();
    }

    // Goals in the shoot-out by side (Lap.markers shows the last five kicks)
    public static int[] shootOutGoals = new int[2];

    private void nextShootOutKick() {
        Lap lap = laps[shootOutSide];
        // The marker of the kick about to be taken is cleared; five markers wrap round.
        lap.markers[lap.markIndex % 5] = 0;
        // The kicking side attacks the right goal, the other side's keeper defends it
        laps[shootOutSide].attacksRight = true;
        laps[1 - shootOutSide].attacksRight = false;
        for (int s = 0; s < 2; s++) {
            laps[s].setZones();
            laps[s].placeOnSpots();
            // Outfield players wait in a row at 410..500 units, y 150 for side 0 and 450 for side
            // 1.
            for (int i = 1; i < 11; i++) laps[s].players[i].setPosition((400 + i * 10) << 8, (150 + s * 300) << 8, 0);
        }
        setPieceFor(10, shootOutSide, 930, 300);
        // Replaces the taker setPieceFor chose: slots 10, 9, 8, 7, 6, then round again.
        standTaker(lap.players[10 - lap.markIndex % 5]);
    }

    /** Event 34 (scored) or 36 in the shoot-out: the kick is over, the next one or the winner. */
    private void shootOutKickOver(boolean scored) {
        if (scored) shootOutGoals[shootOutSide]++;
        laps[shootOutSide].markIndex++;
        if (shootOutDecided(shootOutGoals[0], shootOutGoals[1], laps[0].markIndex, laps[1].markIndex)) {
            fullTime();
            return;
        }
        shootOutSide = 1 - shootOutSide;
        nextShootOutKick();
    }

    /**
     * In the first five kicks each, over once one side cannot be caught with the kicks left;
     * after that, kick by kick: over when a pair ends with one side ahead.
     */
    public static boolean shootOutDecided(int goalsA, int goalsB, int kicksA, int kicksB) {
        if (kicksA <= 5 && kicksB <= 5) {
            // One side cannot be caught: 3 goals from 3 kicks against 0 from 3 exceeds 0 + 2 left.
            if (goalsA > goalsB + 5 - kicksB || goalsB > goalsA + 5 - kicksA) return true;
            if (kicksA < 5 || kicksB < 5) return false;
        }
        // Past five kicks each: decided when kicks are level and goals are not.
        return kicksA == kicksB && goalsA != goalsB;
    }

    /** The pitch in perspective: grass, touchlines, halfway line, boxes and goal mouths. */
    public static void paintPitch(Graphics g) {
        g.setColor(0x2E8B2E);
        g.fillRect(0, 0, WORLD_W, WORLD_H);
        g.setColor(0xFFFFFF);
        line(g, 0, 0, 1040, 0);
        line(g, 0, 600, 1040, 600);
        line(g, 0, 0, 0, 600);
        line(g, 1040, 0, 1040, 600);
        line(g, 520, 0, 520, 600);
        for (int side = 0; side < 2; side++) {
            int x0 = side == 0 ? 0 : 1040;
            int x1 = side == 0 ? 160 : 880;
            line(g, x0, 140, x1, 140);
            line(g, x1, 140, x1, 460);
            line(g, x1, 460, x0, 460);
        }
    }

    private static void line(Graphics g, int x0, int y0, int x1, int y1) {
        // projectPoint leaves its result in the shared projX/projY, so the first end is saved
        // before the second call.
        Kart.projectPoint(x0 << 8, y0 << 8, 0);
        int sx = Kart.projX, sy = Kart.projY;
        Kart.projectPoint(x1 << 8, y1 << 8, 0);
        g.drawLine(sx, sy, Kart.projX, Kart.projY);
    }

    // ---- loop ----

    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long t0 = System.currentTimeMillis();
            tick();
            view.repaint();
            view.serviceRepaints();
            // At least 5 ms sleep even when a tick overruns its 60 ms.
            long wait = TICK_MS - (System.currentTimeMillis() - t0);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException ex) {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    /** One fixed tick of the match. */
    public synchronized void tick() {
        // Keys latched by key events since the last tick become this tick's presses.
        keysPressed = keysLatched;
        keysLatched = 0;
        ticker++;
        for (int i = 0; i < distanceCache.length; i++) distanceCache[i] = 0;
        for (int s = 0; s < 2; s++) laps[s].update();
        // Every kart moves before any screen position is updated.
        for (int i = 0; i < kartCount; i++) karts[i].tick(0, 0);
        for (int i = 0; i < kartCount; i++) karts[i].updateScreen();
        for (int s = 0; s < 2; s++)
            for (int i = 0; i < 11; i++)
                if (laps[s].players[i].hidden && overlayImage != kitImages[s]) {
                    overlayImage = kitImages[s];
                    // drawFlipped's sprite is made from the overlay once: made again for this one
                    PngEncoder.flipSprite = null;
                }
        for (int s = 0; s < 2; s++) laps[s].lastDefenderX = laps[s].computeDefenderLine();
        updateMatch();
        // A shoot-out kick still in open play after 60 ticks, with nothing pending, ends as a miss
        // (event 36).
        if (inShootOut && gameState == 4 && phaseTicks > 60 && !isBusy()) queueEvent((byte) 36);
        flushEvents();
        // One stop handled per tick, after the events; stopTeam is cleared before the set piece
        // starts.
        if (stopTeam >= 0) {
            int team = stopTeam;
            stopTeam = -1;
            // The penalty spot: 930 units at the right end, 110 at the left.
            if (inBoxFor(team, stopX, stopY, stopInBox)) setPieceFor(10, team, laps[team].attacksRight ? 930 : 110, 300);
            else setPieceFor(9, team, Player.clamp(stopX >> 8, 0, 1040), Player.clamp(stopY >> 8, 0, 600));
        }
        if (messageTicks > 0) messageTicks--;
        // Centres the ball in the 176 x 208 view above the HUD strip, kept inside the pitch image.
        screenW = Player.clamp(ball.screenX - 88, 0, WORLD_W - 176);
        screenH = Player.clamp(ball.screenY - 104, 0, WORLD_H - 208);
    }

    public synchronized void paint(Graphics g) {
        screen = g;
        resetClip(g);
        if (backImage == null) return;
        g.drawImage(backImage, -screenW, -screenH, Graphics.TOP | Graphics.LEFT);
        int n = 0;
        for (int i = 0; i < kartCount; i++) {
            Kart k = karts[i];
            // The shadow is skipped here.
            if (k == shadow) continue;
            // Nearer karts (lower on screen) are drawn last
            int j = n++;
            // Insertion by screenY; strict > leaves karts at equal depth in array order.
            while (j > 0 && drawOrder[j - 1].screenY > k.screenY) {
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = k;
        }
        for (int i = 0; i < n; i++) {
            drawOrder[i].draw(g, screenW, screenH);
        }
        resetClip(g);
        if (homeControlled != null) Player.drawMeters(g);
        paintHud(g);
    }

    private void paintHud(Graphics g) {
        resetClip(g);
        g.setColor(0);
        // A 12-pixel HUD strip along the bottom.
        g.fillRect(0, 208, 176, 12);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(laps[0].score + " - " + laps[1].score, 2, 208, Graphics.TOP | Graphics.LEFT);
        g.drawString(minute() + "'", 174, 208, Graphics.TOP | Graphics.RIGHT);
        if (inShootOut) g.drawString(shootOutGoals[0] + " pens " + shootOutGoals[1], 88, 208, Graphics.TOP | Graphics.HCENTER);
        if (messageTicks > 0 && message != 0) {
            g.drawString(messageText(message), 88, 100, Graphics.TOP | Graphics.HCENTER);
        }
        if (gameState == 50) paintResults(g);
    }

    /** The match minute, 46 on in the second half, as checkGoal records it. */
    public static int minute() {
        // 750 of 1500 ticks is minute 22; capped at 45, with 45 added in the second half.
        int min = (int) (totalTicks * 45L / halfTicks);
        if (min > 45) min = 45;
        return firstHalf ? min : min + 45;
    }

    /** Full time: the score and each goal's scorer and minute from goalLog. */
    private void paintResults(Graphics g) {
        g.setColor(0);
        g.fillRect(8, 20, 160, 180);
        g.setColor(0xFFFFFF);
        int y = 24;
        g.drawString(Lap.teamNames[teamIndexA] + " " + laps[0].score + " - " + laps[1].score + " " + Lap.teamNames[teamIndexB], 88, y, Graphics.TOP | Graphics.HCENTER);
        if (shootOutGoals[0] + shootOutGoals[1] > 0) {
            y += 14;
            g.drawString("(" + shootOutGoals[0] + " - " + shootOutGoals[1] + " pens)", 88, y, Graphics.TOP | Graphics.HCENTER);
        }
        // Stops at the log's 32 entries or the bottom of the panel, whichever comes first.
        for (int i = 0; i < laps[0].score + laps[1].score && i * 2 + 1 < goalLog.length && y < 180; i++) {
            // Side is code / 11, slot code % 11.
            int code = goalLog[i * 2];
            y += 14;
            g.drawString(Player.playerNames[code / 11][code % 11] + " " + goalLog[i * 2 + 1] + "'", code / 11 == 0 ? 12 : 164, y, Graphics.TOP | (code / 11 == 0 ? Graphics.LEFT : Graphics.RIGHT));
        }
    }

    public static String messageText(int id) {
        switch (id) {
            case 1: return "GOAL!";
            case 2: return "HALF TIME";
            case 3: return "FULL TIME";
            case 4: return "PENALTIES";
            case 5: return "FOUL!";
            case 6: return "OFFSIDE!";
            case 16: return "CORNER";
            case 17: return "THROW-IN";
            case 18: return "GOAL KICK";
            case 148: return "CUP GOAL!";
            default: return "";
        }
    }

    // ---- events ----

    public void queueEvent(byte event) {
        // Past 16 pending events the rest are dropped.
        if (eventCount < events.length) events[eventCount++] = event;
    }

    /** Handles the pending events in order (Kart.tryFinish drops those before a ball out). */
    public void flushEvents() {
        // The count is reset before handling.
        int n = eventCount;
        eventCount = 0;
        for (int i = 0; i < n; i++) handleEvent(events[i]);
    }

    public boolean isBusy() {
        return eventCount > 0 || gameState == 34 || inShootOut && gameState != 4;
    }

    // A kick is reported in open play and when a set piece is taken
    public boolean eventsEnabled() {
        return gameState == 4 || isSetPiece();
    }

    public static boolean isSetPiece() {
        return gameState >= 6 && gameState <= 10 || gameState == 101;
    }

    private void handleEvent(byte event) {
        switch (event) {
            case 4:
                playCue(4);
                if (isSetPiece()) playOn();
                break;
            case 34:
                if (inShootOut) {
                    shootOutKickOver(true);
                    break;
                }
                // The side that conceded kicks off; the ball is dead, nobody holds it
                kickoffSide = laps[0].active ? 1 : 0;
                ball.releaseLeader();
                Kart.goalScored = false;
                for (int s = 0; s < 2; s++) laps[s].setStates(laps[s].active ? 48 : 47);
                sendMessage(1);
                enter(34);
                break;
            case 35:
                // Not after a goal that the same step saw (checkGoal runs before checkBounds)
                if (gameState != 4) break;
                restartAfterOut();
                // screenCode 6, 7, 8 give messages 16, 17, 18: corner, throw-in, goal kick.
                sendMessage(10 + screenCode);
                break;
            case 36:
                if (inShootOut && gameState == 4) shootOutKickOver(false);
                break;
            default:
                break;
        }
    }

    public void sendMessage(int id) {
        message = id;
        messageTicks = 40;
    }

    /** A foul or offside in open play: 'team' restarts at (x, y), from the spot when in the box. */
    public void stopPlay(int team, int x, int y, boolean inBox) {
        // Only in open play, and the first stop in a tick wins.
        if (gameState != 4 || stopTeam >= 0) return;
        stopTeam = team;
        stopX = x;
        stopY = y;
        stopInBox = inBox;
        sendMessage(isOffside ? 6 : 5);
    }

    // A foul by the defending side inside its own penalty box
    private boolean inBoxFor(int team, int x, int y, boolean inBox) {
        if (!inBox || isOffside) return false;
        int px = x >> 8, py = y >> 8;
        // Box rows 140..460 at the end the restarting side attacks; an offside never gives a
        // penalty.
        return py > 140 && py < 460 && (laps[team].attacksRight ? px > 880 : px < 160);
    }

    /** Neither side is on the keys. */
    public boolean isAutoMode() {
        return laps[0].controlType != 0 && laps[1].controlType != 0;
    }

    // ---- keys ----

    private static int keyBits(int keyCode, int action) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: return 1;
            case Canvas.KEY_NUM3: return 2;
            case Canvas.KEY_NUM6: return 4;
            case Canvas.KEY_NUM9: return 8;
            case Canvas.KEY_NUM8: return 16;
            case Canvas.KEY_NUM7: return 32;
            case Canvas.KEY_NUM4: return 64;
            case Canvas.KEY_NUM1: return 128;
            case Canvas.KEY_NUM5: return 256;
            case Canvas.KEY_NUM0:
            case Canvas.KEY_STAR: return 512;
            case Canvas.KEY_POUND: return 1024;
            // The soft keys, for the emulator's window that keeps * and # for its input modes
            case -6: return 512;
            case -7: return 1024;
            default: break;
        }
        // Without a number or soft key, the device's game action decides.
        switch (action) {
            case Canvas.UP: return 1;
            case Canvas.RIGHT: return 4;
            case Canvas.DOWN: return 16;
            case Canvas.LEFT: return 64;
            case Canvas.FIRE: return 256;
            case Canvas.GAME_A: return 512;
            case Canvas.GAME_B: return 1024;
            default: return 0;
        }
    }

    // Two arrow keys held together make the diagonal between them
    private static int combineArrows(int k) {
        // Up (1) with right (4) becomes up-right (2); the other three pairs likewise.
        if ((k & (1 | 4)) == (1 | 4)) return (k & ~5) | 2;
        if ((k & (16 | 4)) == (16 | 4)) return (k & ~20) | 8;
        if ((k & (16 | 64)) == (16 | 64)) return (k & ~80) | 32;
        if ((k & (1 | 64)) == (1 | 64)) return (k & ~65) | 128;
        return k;
    }

    private int rawKeys;

    public void keyDownEvent(int keyCode, int action) {
        int bit = keyBits(keyCode, action);
        // rawKeys keeps the keys really held; keys is the combined form.
        rawKeys |= bit;
        int before = keys;
        keys = combineArrows(rawKeys);
        // New combined bits plus the key's own bit are latched, so a press and release between
        // ticks still counts.
        keysLatched |= keys & ~before | bit;
    }

    public void keyUpEvent(int keyCode, int action) {
        // Releasing either arrow of a diagonal ends it.
        rawKeys &= ~keyBits(keyCode, action);
        keys = combineArrows(rawKeys);
    }

    public class View extends Canvas {
        View() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            Game.this.paint(g);
        }

        protected void keyPressed(int keyCode) {
            keyDownEvent(keyCode, action(keyCode));
        }

        protected void keyReleased(int keyCode) {
            keyUpEvent(keyCode, action(keyCode));
        }

        private int action(int keyCode) {
            try {
                // getGameAction throws for a key code the device does not know; 0 then means no
                // action.
                return getGameAction(keyCode);
            } catch (Exception ex) {
                return 0;
            }
        }
    }
}
