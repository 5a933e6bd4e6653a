/*
 * Checks Game's static helpers (distance, angles, sector arithmetic, random bounds, reading
 * shorts) and the ball's step and onCollision, calling them directly and not through the loop.
 * Ball tests start from ballOnly, a fresh match after kick-off with the ball moved to (300,300),
 * then set Kart's static fields (kickX, mode, moveMode) and player fields to stage one roll,
 * flight or kick. Pixel values are shifted by 8, since positions are 8.8 fixed point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the match rests on: Game's helpers, the ball's physics, the joined names on a kick. */
public class RulesTest {

    @Test
    public void distanceDoesNotOverflowOnRawValues() {
        // 300000 squared already exceeds the int range, while the expected 424264 is 300000 times
        // the square root of 2, rounded down.
        assertEquals(424264, Game.distance(300000, 300000));
        assertEquals(300000, Game.distance(-300000, 0));
        assertEquals(5, Game.distance(3, -4));
    }

    @Test
    public void angleOfWrapsTo0To359() {
        // Degrees run from +x (0) towards +y (90), and negative angles wrap, so (10,-10) gives 315
        // and not -45.
        assertEquals(0, Game.angleOf(10, 0));
        assertEquals(90, Game.angleOf(0, 10));
        assertEquals(180, Game.angleOf(-10, 0));
        assertEquals(270, Game.angleOf(0, -10));
        assertEquals(315, Game.angleOf(10, -10));
        // 1745/100000 is just under one degree below the +x axis, so the result must be 359, not
        // 360 or 0.
        assertEquals(359, Game.angleOf(100000, -1745));
        // Sector and degrees agree: 0 up (-y), 2 right (+x)
        assertEquals(0, Player.angleToIndex(Game.angleOf(0, -1)));
        assertEquals(2, Player.angleToIndex(Game.angleOf(1, 0)));
        // dirY for sector 0 divided by 8 (256/2048) must equal the sine table at that sector's
        // angle.
        assertEquals(Game.dirY[0] * 256 / 2048, Game.sinTable[Player.indexToAngle(0)]);
    }

    @Test
    public void sectorHelpersCountTheShortWayRound() {
        assertEquals(7, Game.wrap(-1, 8));
        // Sectors 0 and 4 are opposite, and 7 and 2 are three steps apart across the wrap; 0 and 6
        // are two steps apart, which counts as sideways, not away.
        assertTrue(Game.isFacingAway(0, 4));
        assertTrue(Game.isFacingAway(7, 2));
        assertFalse(Game.isFacingAway(0, 6));
        assertTrue(Game.isSideways(0, 6));
        assertTrue(Game.isSlightTurn(7, 0));
        // From 7 to 1 the short way passes through 0, which is clockwise; the reverse is not.
        assertTrue(Game.turnsClockwise(7, 1));
        assertFalse(Game.turnsClockwise(1, 7));
        // The two bytes are read big-endian and signed, so FF FE gives -2.
        assertEquals(-2, Game.readShort(new byte[] {(byte) 0xFF, (byte) 0xFE}, 0));
    }

    @Test
    public void randomStaysInItsBounds() {
        for (int i = 0; i < 500; i++) {
            // random excludes its upper bound (3 to 5 for 3,6), randomRange includes both ends,
            // and an empty range such as (4,4) returns the lower bound.
            int r = Game.random(3, 6);
            assertTrue(r >= 3 && r <= 5);
            int q = Game.randomRange(-8, 8);
            assertTrue(q >= -8 && q <= 8);
        }
        assertEquals(4, Game.random(4, 4));
    }

    static Game ballOnly() throws Exception {
        Game game = MatchHarness.newMatch();
        game.kickOff(0);
        game.placeBall(300, 300);
        return game;
    }

    @Test
    public void aGroundPassSlowsToAStop() throws Exception {
        ballOnly();
        // A ground pass of strength 2048: over 200 steps the speed must never rise, and it must
        // end at 0 with the ball on the ground.
        Kart.kickX = 2048;
        int last = Integer.MAX_VALUE;
        for (int i = 0; i < 200; i++) {
            Game.ball.step();
            assertTrue(Kart.speed <= last);
            last = Kart.speed;
        }
        assertEquals(0, Kart.speed);
        assertEquals(0, Game.ball.posZ);
    }

    @Test
    public void aLobLandsAndBounces() throws Exception {
        ballOnly();
        // Mode 1 with upward velZ (negative is up) launches the ball; it must rise above 32 pixels
        // (-8192), bounce at least once (velZ turning from down to up) and end rolling in mode 0.
        Kart.mode = 1;
        Kart.moveMode = 0;
        Game.ball.velZ = -2048;
        Kart.kickX = 512;
        int highest = 0, bounces = 0;
        for (int i = 0; i < 300; i++) {
            int vz = Game.ball.velZ;
            Game.ball.step();
            highest = Math.min(highest, Game.ball.posZ);
            if (vz > 0 && Game.ball.velZ < 0) bounces++;
        }
        assertTrue("rises", highest < -8192);
        assertTrue("bounces", bounces >= 1);
        assertEquals("rolls on the ground at last", 0, Kart.mode);
    }

    @Test
    public void aPassGoesToTheKickTargetNotWhereThePlayerRuns() throws Exception {
        ballOnly();
        Player p = Game.laps[0].players[5];
        p.setPosition(296 << 8, 300 << 8, 0);
        // holdTimer 7 stages a pass; the run target at (0,0) lies away from the kick target, which
        // is 100 pixels straight right of the ball, so the kick must go right, with kickX positive
        // and kickY 0.
        p.holdTimer = 7;
        p.targetX = 0;
        p.targetY = 0;
        p.kickTargetX = 400 << 8;
        p.kickTargetY = 300 << 8;
        Game.ball.onCollision(p, 2);
        assertTrue(Kart.kickX > 0);
        assertEquals(0, Kart.kickY);
        // A first-time kick takes possession first: the kicker is the last toucher
        assertEquals(p, Kart.prevLeader);
        // A lob at a target within a pixel of the ball still flies
        p.holdTimer = 19;
        p.kickTargetX = Game.ball.posX;
        p.kickTargetY = Game.ball.posY + 128;
        Game.ball.onCollision(p, 2);
        assertEquals(1, Kart.moveMode);
    }

    @Test
    public void aForwardOrCrossKickAtPowerSixPicksAReceiverInTheShortBand() throws Exception {
        ballOnly();
        Player p = Game.laps[0].players[9];
        Player mate = Game.laps[0].players[10];
        // Everyone is gathered at (100,100) first, so the only team-mate in range is the mate
        // placed next.
        for (Player other : Game.laps[0].players)
            other.setPosition(100 << 8, 100 << 8, 0);
        p.setPosition(400 << 8, 100 << 8, 0);
        Game.ball.setPosition(404 << 8, 100 << 8, 0);
        p.power = 6;
        // Forward: 250 units along the stick, inside the 200-350 band for power 6 or less
        mate.setPosition(650 << 8, 100 << 8, 0);
        p.forwardPass((byte) 2);
        assertEquals(mate, Player.currentTarget);
        // Cross from y 100: toward the middle, 200 units, inside 150-300
        mate.setPosition(400 << 8, 300 << 8, 0);
        p.crossPass((byte) 2);
        assertEquals(mate, Player.currentTarget);
    }

    @Test
    public void aShotIsRecordedAndAimedAtTheShotPoint() throws Exception {
        ballOnly();
        Player p = Game.laps[0].players[9];
        p.setPosition(296 << 8, 300 << 8, 0);
        // holdTimer 13 stages a shot at the static shot point (1040,300).
        p.holdTimer = 13;
        Player.shotX = 1040 << 8;
        Player.shotY = 300 << 8;
        Player.shotHeight = 0;
        Game.ball.onCollision(p, 2);
        Projectile shot = p.shots.items[0];
        assertEquals(1040 << 8, shot.aimX);
        // The record's from point is the ball's spot (300,300), not the shooter's (296,300).
        assertEquals(300 << 8, shot.fromY);
        assertEquals(300 << 8, shot.fromX);
        assertTrue(Kart.kickX > 0);
        assertEquals(2, Kart.stateCode);
    }

    @Test
    public void theMeterCursorSnapsToTheGoalMouth() throws Exception {
        ballOnly();
        Player p = Game.homeControlled;
        // A pos of 29 on a meter 58 wide is its middle, and the cursor must then snap to the
        // goal-mouth point (1040,300).
        Player.meterWidth = 58;
        Player.meterPos = 29;
        Game.cursor.placeAimMarker(p, Game.cursor);
        assertEquals(1040 << 8, Game.cursor.posX);
        assertEquals(300 << 8, Game.cursor.posY);
    }
}
