/*
 * Drives whole matches through MatchHarness, one tick and one paint per step, and judges them by
 * the game's static state (Game.gameState, Kart.leader, Kart.stateCode, the shooter's record) and
 * by the colours of the painted frame. The harness stops the game's own thread, so only the test
 * advances the match. Input goes in by writing Game.keys and Game.keysLatched directly, or through
 * the key events the canvas would receive. All this state is static and shared, so every test
 * starts from a freshly rebuilt match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The jobs of a match, each driven through the game's own loop (tick, then paint). */
public class MatchTest {
    Game game;

    @Before
    public void setUp() throws Exception {
        // newMatch clears the keys, rereads the default settings and reruns init, so positions,
        // control types and held keys left by an earlier test do not leak in and test order does
        // not matter.
        game = MatchHarness.newMatch();
    }

    /**
     * Masks off alpha and stops at the first exact RGB match, so it proves a colour was drawn
     * somewhere in the frame, not where it was drawn.
     */
    static boolean hasColour(Image img, int rgb) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < px.length; i++)
            if ((px[i] & 0xFFFFFF) == rgb) return true;
        return false;
    }

    /**
     * Setting both words makes the key held and newly pressed for the next tick; the keypad test
     * shows a latched press is seen on one tick only.
     */
    static void press(Game game, int bits) {
        Game.keys = bits;
        Game.keysLatched = bits;
    }

    @Test
    public void startShowsPitchTwentyTwoPlayersInTwoKitsAndTheBall() {
        // The game's canvas must be what the display currently shows, which proves the MIDlet put
        // it on screen.
        assertSame(game.view, Display.getDisplay(CMIDlet.midlet).getCurrent());
        int players = 0;
        // Only Player instances are counted among the karts; 22 means two sides of eleven.
        for (int i = 0; i < Game.kartCount; i++)
            if (Game.karts[i] instanceof Player) players++;
        assertEquals(22, players);
        assertTrue(Game.laps[1].players[0] instanceof AnimatedPlayer);
        assertEquals(1, Game.laps[1].players[0].kind);
        game.kickOff(0);
        MatchHarness.ticks(game, 1);
        Image f = MatchHarness.frame;
        // The kit colours are the same ones PngEncoderTest expects from the kit images.
        assertTrue("pitch", hasColour(f, 0x2E8B2E));
        assertTrue("home kit red", hasColour(f, 0xD02020));
        assertTrue("away kit blue", hasColour(f, 0x2030D0));
        assertTrue("ball", hasColour(f, 0xFFFFFF));
        // Away from the players: the shadow under the ball
        Game.ball.setPosition(700 << 8, 100 << 8, 0);
        MatchHarness.ticks(game, 1);
        assertTrue("shadow", hasColour(MatchHarness.frame, 0x143C14));
    }

    @Test
    public void lineUpThenSpotsThenKickOff() {
        // A new match begins in state 11; up to 700 turns are allowed to reach state 4, where the
        // home side's players[10] holds the ball.
        assertEquals(11, Game.gameState);
        for (int t = 0; t < 700 && Game.gameState != 4; t++) MatchHarness.ticks(game, 1);
        assertEquals(4, Game.gameState);
        assertSame(Game.laps[0].players[10], Kart.leader);
    }

    @Test
    public void computerSideChasesDribblesPassesAndShoots() {
        // The home side on the computer too, so that both sides play
        Game.laps[0].controlType = 1;
        game.kickOff(1);
        boolean dribble = false, pass = false, shot = false, chase = false;
        int lastDistance = Integer.MAX_VALUE;
        // The last shooter's first record and its fromX are the baseline; a shot either replaces
        // that record or rewrites fromX, and either change counts.
        Projectile firstRecord = Kart.lastShooter.shots.items[0];
        int firstFrom = firstRecord.fromX;
        // Runs for at most 8000 turns and stops early once all four behaviours have been seen.
        for (int t = 0; t < 8000 && !(dribble && pass && shot && chase); t++) {
            MatchHarness.ticks(game, 1);
            Player l = Kart.leader;
            // A shot writes the shooter's record (Kart.onCollision code 2)
            Projectile record = Kart.lastShooter.shots.items[0];
            if (record != firstRecord || record.fromX != firstFrom) shot = true;
            // Shots count in any state; the other three only in state 4.
            if (Game.gameState != 4) continue;
            // A dribble is a computer-side holder with holdTimer at 1 while the ball is moving.
            if (l != null && l.lap.controlType == 1 && l.holdTimer == 1 && Kart.speed > 0) dribble = true;
            if (Kart.stateCode == 3 && Kart.prevLeader != null) pass = true;
            // With nobody holding the ball, d is the distance of the last away outfield player
            // (indices 1 to 10) flagged ballNear; it stays MAX_VALUE if none is flagged.
            if (l == null) {
                int d = Integer.MAX_VALUE;
                for (int i = 1; i < 11; i++) {
                    Player p = Game.laps[1].players[i];
                    if (p.ballNear) d = Game.distance(p.posX - Game.ball.posX, p.posY - Game.ball.posY);
                }
                // A drop of more than 256, one pixel in 8.8, between two consecutive loose-ball
                // turns counts as chasing.
                if (d < lastDistance - 256 && lastDistance != Integer.MAX_VALUE) chase = true;
                lastDistance = d;
            } else {
                // Possession breaks the run, so distances from either side of a held spell are
                // never compared.
                lastDistance = Integer.MAX_VALUE;
            }
        }
        assertTrue("dribble", dribble);
        assertTrue("pass", pass);
        assertTrue("shot", shot);
        assertTrue("chase", chase);
    }

    @Test
    public void computerHolderTurnsAndStrikesHisPendingPass() {
        game.kickOff(0);
        MatchHarness.ticks(game, 5);
        // The away forward, running right with the ball at his feet, passes one sector to his left
        Player holder = Game.laps[1].players[10], mate = Game.laps[1].players[8];
        // Sector 2 is +x, as RulesTest shows, and the mate at (480,220) lies up and to the right,
        // in sector 1, the nextFacing given. kickState 40 leaves the strike pending, so the holder
        // must first turn from 2 to 1 and then kick.
        holder.setPosition(400 << 8, 300 << 8, 0);
        holder.facing = 2;
        game.placeBall(406, 300);
        holder.claimBall();
        holder.resetAndUpdate();
        holder.setState2(1);
        mate.setPosition(480 << 8, 220 << 8, 0);
        holder.kickTargetX = mate.posX;
        holder.kickTargetY = mate.posY;
        holder.kickState = 40;
        holder.nextFacing = 1;
        int t = 0;
        while (Kart.leader == holder && t++ < 30) MatchHarness.ticks(game, 1);
        assertTrue("struck within " + t + " ticks", t < 30);
        assertEquals(3, Kart.stateCode);
    }

    @Test
    public void humanRunsPassesAndControlGoesToTheReceiver() {
        game.kickOff(0);
        Player p = Game.homeControlled;
        assertSame(p, Kart.leader);
        int x = p.posX;
        press(game, 4);
        // 4096 is 16 pixels; over 12 turns with bit 4 held the holder must move right at least
        // that far and keep the ball.
        MatchHarness.ticks(game, 12);
        assertTrue("runs right with the ball", p.posX > x + 4096);
        assertSame(p, Kart.leader);
        // A team-mate ahead in the stick's direction receives the pass
        Player mate = Game.laps[0].players[9];
        // The mate stands 80 pixels straight ahead on the same row.
        mate.setPosition(p.posX + (80 << 8), p.posY, 0);
        press(game, 256);
        Player receiver = null;
        for (int t = 0; t < 20 && receiver == null; t++) {
            MatchHarness.ticks(game, 1);
            // The button is released after the first turn so that the pass is struck; the loop
            // then waits for stateCode 3 and reads the chosen receiver.
            Game.keys = 0;
            if (Kart.stateCode == 3) receiver = Player.currentTarget;
        }
        assertTrue("a ground pass", receiver != null);
        assertNotSame(p, receiver);
        // Control of the home side moves to whoever received the pass.
        assertSame(receiver, Game.homeControlled);
    }

    @Test
    public void humanChargesAndShootsWithThePowerBar() {
        game.kickOff(0);
        // Kicks are dropped in the first ticks after taking control
        MatchHarness.ticks(game, 5);
        Player p = Game.homeControlled;
        // Places the player near x=880 with the ball four pixels ahead of him.
        p.setPosition(880 << 8, 300 << 8, 0);
        Game.ball.setPosition(884 << 8, 300 << 8, 0);
        press(game, 1024);
        // Six turns with bit 1024 held must charge power to 8 or more and draw the bar.
        MatchHarness.ticks(game, 6);
        assertTrue("charging", p.power >= 8);
        assertTrue("power bar drawn", hasColour(MatchHarness.frame, 0xF0F020));
        Game.keys = 0;
        boolean shot = false;
        for (int t = 0; t < 20 && !shot; t++) {
            MatchHarness.ticks(game, 1);
            shot = Kart.stateCode == 2;
        }
        assertTrue(shot);
        // The shot aims at x=1040, the same shot point RulesTest uses for the goal mouth.
        assertEquals(1040 << 8, p.shots.items[0].aimX);
    }

    @Test
    public void humanLobs() {
        game.kickOff(0);
        MatchHarness.ticks(game, 5);
        press(game, 512);
        // Three turns of bit 512, then release; a ball height below -2560 (ten pixels, negative
        // being up) shows it was lobbed.
        MatchHarness.ticks(game, 3);
        Game.keys = 0;
        boolean inAir = false;
        for (int t = 0; t < 30 && !inAir; t++) {
            MatchHarness.ticks(game, 1);
            inAir = Game.ball.posZ < -2560;
        }
        assertTrue("the ball goes up", inAir);
    }

    @Test
    public void keypadAndArrowsMapToTheDirectionBits() {
        game.keyDownEvent(javax.microedition.lcdui.Canvas.KEY_NUM9, 0);
        assertTrue(Game.keyDown(8));
        game.keyUpEvent(javax.microedition.lcdui.Canvas.KEY_NUM9, 0);
        // keyDown(255) tests the low eight bits at once, so releasing the 9 key must leave none
        // set.
        assertFalse(Game.keyDown(255));
        // Up and right together make up-right (sector 1)
        game.keyDownEvent(-1, javax.microedition.lcdui.Canvas.UP);
        game.keyDownEvent(-4, javax.microedition.lcdui.Canvas.RIGHT);
        assertEquals(2, Game.keys);
        game.keyUpEvent(-1, javax.microedition.lcdui.Canvas.UP);
        // Releasing up leaves bit 4, which is right alone.
        assertEquals(4, Game.keys);
        game.keyUpEvent(-4, javax.microedition.lcdui.Canvas.RIGHT);
        // A press and release between two ticks still counts as pressed once
        game.keyDownEvent(javax.microedition.lcdui.Canvas.KEY_POUND, 0);
        game.keyUpEvent(javax.microedition.lcdui.Canvas.KEY_POUND, 0);
        game.tick();
        // The latch keeps a press released before the tick visible for that tick, and it is gone
        // on the tick after.
        assertTrue(Game.keyPressed(1024));
        game.tick();
        assertFalse(Game.keyPressed(1024));
    }
}
