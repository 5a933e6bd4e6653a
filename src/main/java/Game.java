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

    static {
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
    public static int currentLap;
    // Two bytes a goal: scorer code (side * 11 + slot), then the minute
    public static byte[] lapTimes = new byte[64];
    public static int totalTicks;
    public static int tickRate = 1500;
    public static boolean clockUp = true;
    public static boolean timerRunning;
    public static int hint;
    public static int raceMode;
    public static boolean hasCup;
    public static boolean sceneLocked;
    public static int screenCode;
    public static byte codeA, codeB;
    public static boolean flagA, flagB;
    public static int lastX;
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
    public static Image[] flipImages = new Image[2];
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
        long sq = (long) dx * dx + (long) dy * dy;
        return (int) Math.sqrt((double) sq);
    }

    /** Degrees 0..359 of (dx, dy): 0 toward +x, 90 toward +y. */
    public static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) return 0;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            long dot = (long) dx * cosTable[a] + (long) dy * sinTable[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int wrap(int v, int n) {
        v %= n;
        return v < 0 ? v + n : v;
    }

    /** lo..hi-1 */
    public static int random(int lo, int hi) {
        if (hi <= lo) return lo;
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
        return d > 0 && d <= 4;
    }

    public static int readShort(byte[] data, int offset) {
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

    /** Loads the sheets, kits, scene and both sides, ready for the kick-off. */
    public synchronized void init() throws Exception {
        for (int i = 0; i < PngEncoder.resourceNames.length; i++) {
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
        PngEncoder.createFlipImages(PngEncoder.flipImages, 0);
        for (int i = 0; i < 2; i++) PngEncoder.flipSprites[i] = new Sprite(PngEncoder.flipImages[i]);
        overlayImage = Image.createImage("/overlay.png");
        backImage = Image.createImage(WORLD_W, WORLD_H);
        backBuffer = backImage.getGraphics();
        paintPitch(backBuffer);

        byte[] scene = readResource("/scene.bin");
        kartCount = 0;
        for (int off = 1; off < 1 + scene[0] * 18; off += 18) {
            Kart k = new Kart();
            karts[kartCount++] = k;
            k.loadFrom(scene, off);
            if (k.kind == 2) ball = k;
            else if (k.kind == 4) shadow = k;
            else if (k.kind == 6) cursor = k;
            k.visible = k.kind == 2 || k.kind == 5;
        }
        laps[0] = new Lap(0, 0, true);
        laps[1] = new Lap(1, 1, false);
        for (int s = 0; s < 2; s++) {
            laps[s].setUp(laps[1 - s]);
            for (int i = 0; i < 11; i++) karts[kartCount++] = laps[s].players[i];
        }
        kickOff(0);
    }

    /** Puts both sides on their spots and the ball on the centre spot, then plays on. */
    public void kickOff(int side) {
        Kart.leader = Kart.prevLeader = null;
        Kart.paused = false;
        Kart.setPiece = false;
        Kart.braking = false;
        Player.currentTarget = Player.secondaryTarget = null;
        ball.setPosition(520 << 8, 300 << 8, 0);
        Kart.kickX = Kart.kickY = 0;
        Kart.mode = 0;
        ball.reset();
        for (int s = 0; s < 2; s++) laps[s].placeOnSpots();
        prevGameState = gameState;
        gameState = 4;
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
            long wait = TICK_MS - (System.currentTimeMillis() - t0);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /** One fixed tick of the match. */
    public synchronized void tick() {
        keysPressed = keysLatched;
        keysLatched = 0;
        ticker++;
        for (int i = 0; i < distanceCache.length; i++) distanceCache[i] = 0;
        for (int s = 0; s < 2; s++) laps[s].update();
        for (int i = 0; i < kartCount; i++) karts[i].tick(0, 0);
        for (int i = 0; i < kartCount; i++) karts[i].updateScreen();
        for (int s = 0; s < 2; s++) laps[1 - s].lastDefenderX = laps[s].computeDefenderLine();
        if (gameState == 4) totalTicks++;
        flushEvents();
        if (messageTicks > 0) messageTicks--;
        screenW = clampInt(ball.screenX - 88, 0, WORLD_W - 176);
        screenH = clampInt(ball.screenY - 104, 0, WORLD_H - 208);
    }

    private static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public synchronized void paint(Graphics g) {
        screen = g;
        resetClip(g);
        if (backImage == null) return;
        g.drawImage(backImage, -screenW, -screenH, Graphics.TOP | Graphics.LEFT);
        int n = 0;
        for (int i = 0; i < kartCount; i++) {
            Kart k = karts[i];
            // Nearer karts (lower on screen) are drawn last
            int j = n++;
            while (j > 0 && drawOrder[j - 1].screenY > k.screenY) {
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = k;
        }
        for (int i = 0; i < n; i++) {
            if (drawOrder[i].frameId < 0) System.out.println("DBG kind " + drawOrder[i].kind + " anim " + drawOrder[i].animId + " hold " + drawOrder[i].holdTimer+ " vis " + drawOrder[i].visible);
            drawOrder[i].draw(g, screenW, screenH);
        }
        resetClip(g);
        if (homeControlled != null) Player.drawMeters(g);
        paintHud(g);
    }

    private void paintHud(Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 208, 176, 12);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(laps[0].score + " - " + laps[1].score, 2, 208, Graphics.TOP | Graphics.LEFT);
        if (messageTicks > 0 && message != 0) {
            g.drawString(messageText(message), 88, 100, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static String messageText(int id) {
        switch (id) {
            case 148: return "CUP GOAL!";
            default: return "";
        }
    }

    // ---- events ----

    public void queueEvent(byte event) {
        if (eventCount < events.length) events[eventCount++] = event;
    }

    /** Handles the pending events in order. */
    public void flushEvents() {
        for (int i = 0; i < eventCount; i++) handleEvent(events[i]);
        eventCount = 0;
    }

    public boolean isBusy() {
        return eventCount > 0;
    }

    public boolean eventsEnabled() {
        return gameState == 4;
    }

    private void handleEvent(byte event) {
        switch (event) {
            case 4:
                playCue(4);
                break;
            default:
                break;
        }
    }

    public void sendMessage(int id) {
        message = id;
        messageTicks = 40;
    }

    public void stopPlay(int team, int x, int y, boolean inBox) {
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
            default: break;
        }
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
        if ((k & (1 | 4)) == (1 | 4)) return (k & ~5) | 2;
        if ((k & (16 | 4)) == (16 | 4)) return (k & ~20) | 8;
        if ((k & (16 | 64)) == (16 | 64)) return (k & ~80) | 32;
        if ((k & (1 | 64)) == (1 | 64)) return (k & ~65) | 128;
        return k;
    }

    private int rawKeys;

    public void keyDownEvent(int keyCode, int action) {
        int bit = keyBits(keyCode, action);
        rawKeys |= bit;
        int before = keys;
        keys = combineArrows(rawKeys);
        keysLatched |= keys & ~before | bit;
    }

    public void keyUpEvent(int keyCode, int action) {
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
                return getGameAction(keyCode);
            } catch (Exception ex) {
                return 0;
            }
        }
    }
}
