/*
 * Tests the goalkeepers on a match built by MatchHarness, kicked off and run five ticks, with
 * every outfield player moved into two columns near midfield and the ball placed at (520, 300)
 * before each test. One helper stages an away shot at the home goal by colliding the ball with a
 * forward. Another spots a dive by matching the keeper's holdTimer against the DIVES pairs. Each
 * test then ticks the game and checks dives, catches (Kart.leader), pauses, clearances and the
 * score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The goalkeeper's own work, in open play with the outfield players out of the way. */
public class KeeperTest {
    Game game;
    AnimatedPlayer home, away;

    @Before
    public void setUp() throws Exception {
        game = MatchHarness.newMatch();
        game.kickOff(0);
        MatchHarness.ticks(game, 5);
        home = (AnimatedPlayer) Game.laps[0].players[0];
        away = (AnimatedPlayer) Game.laps[1].players[0];
        for (int s = 0; s < 2; s++)
            for (int i = 1; i < 11; i++) Game.laps[s].players[i].setPosition((500 + 40 * s) << 8, (60 + 45 * i) << 8, 0);
        game.placeBall(520, 300);
    }

    /** An away forward at (x, 300) shoots at the home goal, aimed at y. */
    Player shoot(int x, int y) {
        Player s = Game.laps[1].players[9];
        // The forward stands 4 units on the far side of the ball from the home goal at x = 0.
        s.setPosition((x + 4) << 8, 300 << 8, 0);
        game.placeBall(x, 300);
        s.holdTimer = 13;
        // The aim values are in 24.8 units and are set before the ball's collision with the
        // shooter.
        Player.shotX = 0;
        Player.shotY = y << 8;
        Player.shotHeight = 0;
        Game.ball.onCollision(s, 2);
        s.setState2(0);
        return s;
    }

    /**
     * True when holdTimer equals either entry of any DIVES row.
     */
    boolean dives(AnimatedPlayer k) {
        for (int h = 0; h < AnimatedPlayer.DIVES.length; h++)
            if (k.holdTimer == AnimatedPlayer.DIVES[h][0] || k.holdTimer == AnimatedPlayer.DIVES[h][1]) return true;
        return false;
    }

    @Test
    public void aShotOnTargetIsDivedAtThenSavedOrScored() {
        shoot(150, 335);
        boolean dived = false;
        int startY = home.posY;
        for (int t = 0; t < 30 && Game.gameState == 4; t++) {
            MatchHarness.ticks(game, 1);
            dived |= dives(home);
        }
        assertTrue(dived);
        // The shot is aimed at y 335, so a dive toward it raises posY.
        assertTrue("toward the shot's side", home.posY > startY);
        // The shot counts as saved if the keeper last touched the ball or now holds it.
        boolean saved = Kart.prevLeader == home || Kart.leader == home;
        assertTrue(saved ? Game.laps[1].score == 0 : Game.laps[1].score == 1);
    }

    @Test
    public void aShotWideIsNotDivedAt() {
        // Aimed at y 200, far from where the on-target shot went.
        shoot(150, 200);
        for (int t = 0; t < 30 && Game.gameState == 4; t++) {
            MatchHarness.ticks(game, 1);
            assertFalse(dives(home));
        }
    }

    @Test
    public void aSlowBallInHisAreaIsCaughtAndHeldThenTheComputerKeeperClears() {
        game.placeBall(960, 300);
        // 512 raw a step moves the ball 2 units a tick toward the away keeper at x = 1040.
        Kart.kickX = 512;
        for (int t = 0; t < 40 && Kart.leader != away; t++) MatchHarness.ticks(game, 1);
        assertSame(away, Kart.leader);
        assertTrue(Kart.paused);
        int x = away.posX;
        // Held: he stays put with the ball in his hands and nobody takes it
        MatchHarness.ticks(game, 10);
        assertSame(away, Kart.leader);
        assertEquals(x, away.posX);
        // 768 raw is 3 units.
        assertTrue(Game.distance(Game.ball.posX - away.posX, Game.ball.posY - away.posY) <= 768);
        boolean cleared = false;
        for (int t = 0; t < 60 && !cleared; t++) {
            MatchHarness.ticks(game, 1);
            // Only a ball more than 10 units up, with posZ below -2560, counts as a lob.
            cleared = Kart.leader == null && Game.ball.posZ < -2560;
        }
        assertTrue("a lob clearance", cleared);
        assertFalse(Kart.paused);
    }

    @Test
    public void aBallOutsideHisAreaIsNotCaught() {
        game.placeBall(200, 300);
        for (int t = 0; t < 40; t++) {
            MatchHarness.ticks(game, 1);
            assertTrue(Kart.leader != home);
        }
    }

    @Test
    public void theHumanKeeperThrowsAndKicksWithTheKeys() {
        int[] keys = {256, 1024};
        for (int k = 0; k < 2; k++) {
            game.placeBall(80, 300);
            Kart.kickX = -512;
            for (int t = 0; t < 40 && Kart.leader != home; t++) MatchHarness.ticks(game, 1);
            assertSame(home, Kart.leader);
            assertSame(home, Game.homeControlled);
            MatchHarness.ticks(game, 12);
            assertTrue(Kart.paused);
            // Both fields are set so the press is seen at once and also latched. Clearing keys
            // after one tick makes it a tap.
            Game.keys = Game.keysLatched = keys[k];
            boolean released = false;
            for (int t = 0; t < 20 && !released; t++) {
                MatchHarness.ticks(game, 1);
                Game.keys = 0;
                released = !Kart.paused && Kart.leader == null;
            }
            assertTrue(released);
            MatchHarness.ticks(game, 3);
            // The ball was placed at x = 80, so it has travelled at least 10 units.
            assertTrue("the ball leaves him", Game.ball.posX > 90 << 8);
            assertNull(Kart.leader);
        }
    }
}
