import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A whole match's stops and restarts, driven through Game's loop on a set-up match. */
public class MatchFlowTest {
    Game game;

    @Before
    public void setUp() throws Exception {
        game = MatchHarness.newMatch();
        game.kickOff(0);
        MatchHarness.ticks(game, 5);
    }

    /** The ball rolls from (x, y) pixels at (vx, vy) raw a step, last touched by 'last'. */
    void roll(int x, int y, int vx, int vy, Player last) {
        game.placeBall(x, y);
        // The last toucher decides which side gets the restart.
        Kart.prevLeader = last;
        Kart.kickX = vx;
        Kart.kickY = vy;
    }

    int ticksUntil(int state, int limit) {
        int t = 0;
        while (Game.gameState != state && t++ < limit) MatchHarness.ticks(game, 1);
        return Game.gameState;
    }

    @Test
    public void aGoalCountsThenTheConcedingSideKicksOff() {
        Player scorer = Game.laps[0].players[10];
        // 1536 raw is 6 units a step: from 1037 the ball crosses x = 1040 in one tick.
        roll(1037, 300, 1536, 0, scorer);
        MatchHarness.ticks(game, 1);
        assertEquals(1, Game.laps[0].score);
        assertEquals(34, Game.gameState);
        // goalLog keeps slot + 11 * side: home slot 10 gives 10, and away slot 9 gives 20 in the
        // half-time test.
        assertEquals(10, Game.goalLog[0]);
        assertEquals(48, Game.laps[0].players[5].state);
        assertEquals(47, Game.laps[1].players[5].state);
        assertEquals(4, ticksUntil(4, 600));
        // Away conceded, so its slot 10 kicks off near the centre at x 520.
        assertSame(Game.laps[1].players[10], Kart.leader);
        assertTrue(Math.abs((Game.ball.posX >> 8) - 520) < 16);
    }

    @Test
    public void aGoalWhileTheComputerHoldsTheBallEndsInAKickOff() {
        // An away player carries the ball into his own net
        Player holder = Game.laps[1].players[10];
        // Away attacks x = 0, so x = 1040 is its own net; the conceding away side still kicks off.
        roll(1037, 300, 1536, 0, holder);
        Kart.leader = holder;
        MatchHarness.ticks(game, 1);
        assertEquals(34, Game.gameState);
        assertEquals(4, ticksUntil(4, 600));
        assertSame(Game.laps[1].players[10], Kart.leader);
    }

    @Test
    public void theBallOutGivesACornerAThrowInOrAGoalKickToTheOtherSide() {
        Player home = Game.laps[0].players[9], away = Game.laps[1].players[3];
        // Away touched it last past its own line: a corner for home, with the ball put at (1040,
        // 0).
        roll(1036, 100, 1536, 0, away);
        MatchHarness.ticks(game, 1);
        assertEquals(6, Game.gameState);
        assertEquals(1040 << 8, Game.ball.posX);
        assertEquals(0, Game.ball.posY);
        assertSame(Game.laps[0], Game.setPiecePlayer.lap);
        assertTrue(Kart.setPiece);

        game.kickOff(0);
        // Over y = 0 off a home player: a throw-in for away where it crossed, at x 400.
        roll(400, 2, 0, -1536, home);
        MatchHarness.ticks(game, 1);
        assertEquals(7, Game.gameState);
        assertEquals(400 << 8, Game.ball.posX);
        assertSame(Game.laps[1], Game.setPiecePlayer.lap);

        game.kickOff(0);
        // Home put it past x = 1040: a goal kick for the away keeper, with the ball at y 350.
        roll(1036, 400, 1536, 0, home);
        MatchHarness.ticks(game, 1);
        assertEquals(8, Game.gameState);
        assertSame(Game.laps[1].players[0], Game.setPiecePlayer);
        assertEquals(350 << 8, Game.ball.posY);
        // The computer's keeper takes it himself, then play goes on
        assertEquals(4, ticksUntil(4, 200));
        assertFalse(Kart.setPiece);
    }

    /** Play waits in state 101 for the home taker; a tap of 5 (and a direction) restarts it. */
    void passKeyRestartsPlay(int direction) {
        assertEquals(101, ticksUntil(101, 100));
        MatchHarness.ticks(game, 20);
        assertEquals("waits for the keys", 101, Game.gameState);
        // 256 is the pass key, with the direction bits ORed in.
        Game.keys = Game.keysLatched = 256 | direction;
        MatchHarness.ticks(game, 1);
        Game.keys = 0;
        assertEquals(4, ticksUntil(4, 40));
    }

    @Test
    public void theHomeTakerKicksWithHisKeysWhateverHeWasDoingWhenPlayStopped() {
        // He ran down-right to the line, and asked for a pass on the way
        Player runner = Game.laps[0].players[5];
        runner.setPosition(1006 << 8, 590 << 8, 0);
        runner.claimBall();
        runner.setState2(1);
        runner.facing = runner.nextFacing = 3;
        runner.hasTargetFacing = true;
        Player.kickMemory = 40;
        // The ball crosses y = 600 next to him, so he takes the throw-in although he was still
        // running.
        roll(1000, 598, 0, 1536, Game.laps[1].players[3]);
        MatchHarness.ticks(game, 1);
        assertEquals(7, Game.gameState);
        assertSame(runner, Game.setPiecePlayer);
        passKeyRestartsPlay(0);
        MatchHarness.ticks(game, 3);
        assertTrue(Game.ball.posY < 600 << 8);

        // Along the line toward the corner, facing away from where he stands: he turns, then passes
        game.kickOff(0);
        roll(1000, 598, 0, 1536, Game.laps[1].players[3]);
        MatchHarness.ticks(game, 1);
        passKeyRestartsPlay(4);
        // Direction 4 sends the ball toward larger x, the corner.
        assertTrue(Kart.kickX > 0);

        // A goal kick lobbed up-left: a lob this near his own goal goes for the other goal, so the
        // keeper turns to it
        game.kickOff(0);
        roll(3, 400, -1536, 0, Game.laps[1].players[9]);
        MatchHarness.ticks(game, 1);
        assertEquals(8, Game.gameState);
        assertEquals(101, ticksUntil(101, 100));
        Game.keys = Game.keysLatched = 512 | 128;
        MatchHarness.ticks(game, 1);
        Game.keys = 0;
        assertEquals(4, ticksUntil(4, 60));

        // A free kick to a player still stumbling from the foul
        game.kickOff(0);
        Player fouled = Game.laps[0].players[9];
        fouled.setPosition(737 << 8, 294 << 8, 0);
        fouled.setState2(5001);
        // Cleared first, since it decides between a foul and offside.
        Game.isOffside = false;
        game.stopPlay(0, 740 << 8, 290 << 8, false);
        MatchHarness.ticks(game, 1);
        assertEquals(9, Game.gameState);
        assertSame(fouled, Game.setPiecePlayer);
        passKeyRestartsPlay(0);
    }

    @Test
    public void aFoulGivesAFreeKickOrAPenaltyAndOffsideAFreeKick() {
        // As Player's foul calls do
        Game.isOffside = false;
        game.stopPlay(1, 600 << 8, 200 << 8, false);
        MatchHarness.ticks(game, 1);
        assertEquals(9, Game.gameState);
        assertEquals(600 << 8, Game.ball.posX);
        assertSame(Game.laps[1], Game.setPiecePlayer.lap);
        assertEquals("FOUL!", Game.messageText(game.message));

        game.kickOff(0);
        // The away side attacks x = 0: a foul in that box is a penalty from its spot
        Game.isOffside = false;
        // The last argument true with isOffside false gives a penalty, with the ball at x 110,
        // that far from the x = 0 line.
        game.stopPlay(1, 60 << 8, 300 << 8, true);
        MatchHarness.ticks(game, 1);
        assertEquals(10, Game.gameState);
        assertEquals(110 << 8, Game.ball.posX);
        // The computer's taker shoots
        boolean shot = false;
        for (int t = 0; t < 80 && !shot; t++) {
            MatchHarness.ticks(game, 1);
            shot = Kart.stateCode == 2;
        }
        assertTrue(shot);

        game.kickOff(0);
        Game.isOffside = true;
        // With isOffside set, the same spot and flag give a free kick instead.
        game.stopPlay(0, 60 << 8, 300 << 8, true);
        MatchHarness.ticks(game, 1);
        assertEquals(9, Game.gameState);
        assertEquals("OFFSIDE!", Game.messageText(game.message));
    }

    @Test
    public void halfTimeChangesEndsAndFullTimeShowsTheResults() {
        Game.halfTicks = 100;
        // Both sides on the computer, so that no restart waits for the keys
        Game.laps[0].controlType = 1;
        assertEquals(1, ticksUntil(1, 2000));
        assertFalse(Game.firstHalf);
        assertFalse(Game.laps[0].attacksRight);
        assertEquals(4, ticksUntil(4, 400));
        assertSame(Game.laps[1].players[10], Kart.leader);
        // A goal in the second half is stored with its minute past 45
        Game.totalTicks = 50;
        roll(1037, 300, 1536, 0, Game.laps[1].players[9]);
        MatchHarness.ticks(game, 1);
        assertEquals(1, Game.laps[1].score);
        assertEquals(11 + 9, Game.goalLog[0]);
        assertEquals(67, Game.goalLog[1]);
        assertEquals(4, ticksUntil(4, 600));
        // One tick short of the end, so the next tick brings full time (state 45).
        Game.totalTicks = 99;
        assertEquals(45, ticksUntil(45, 5));
        assertTrue(Game.laps[1].isWinner);
        assertFalse(Game.laps[0].isWinner);
        assertEquals(46, Game.laps[0].players[3].state);
        assertEquals(50, ticksUntil(50, 200));
        assertTrue(MatchTest.hasColour(MatchHarness.frame, 0x000000));
    }

    @Test
    public void aLevelCupMatchEndsInAShootOut() {
        Game.cupMode = 1;
        Game.hasCup = true;
        Game.laps[0].controlType = 1;
        Game.firstHalf = false;
        // Level at 0-0 with one tick left, so the next tick goes to penalties, with the ball at
        // 930, 110 from x = 1040.
        Game.totalTicks = Game.halfTicks - 1;
        MatchHarness.ticks(game, 1);
        assertTrue(Game.inShootOut);
        assertEquals(10, Game.gameState);
        assertEquals(930 << 8, Game.ball.posX);
        assertEquals(45, ticksUntil(45, 6000));
        Lap a = Game.laps[0], b = Game.laps[1];
        int ga = Game.shootOutGoals[0], gb = Game.shootOutGoals[1];
        assertTrue(a.isWinner != b.isWinner);
        assertEquals(a.isWinner, ga > gb);
        assertTrue(Game.shootOutDecided(ga, gb, a.markIndex, b.markIndex));
    }

    @Test
    public void theShootOutEndsWhenOneSideCannotBeCaught() {
        // The arguments are each side's goals, then the kicks each has taken. At 3-0 after three
        // each, the second side can reach at most 2 in five.
        assertTrue(Game.shootOutDecided(3, 0, 3, 3));
        assertFalse(Game.shootOutDecided(3, 1, 3, 3));
        assertTrue(Game.shootOutDecided(3, 0, 4, 3));
        assertFalse(Game.shootOutDecided(4, 4, 5, 5));
        assertTrue(Game.shootOutDecided(4, 3, 5, 5));
        // Sudden death: only a pair that ends with one side ahead
        assertFalse(Game.shootOutDecided(5, 4, 6, 5));
        assertTrue(Game.shootOutDecided(5, 4, 6, 6));
        assertFalse(Game.shootOutDecided(5, 5, 6, 6));
    }

    @Test
    public void thePossessionTimerHidesTheHolderUntilTheRestart() {
        Game.timerRunning = true;
        Player holder = Kart.leader;
        assertNotNull(holder);
        // Backdates the start by 5500 ms so that the limit is passed within two ticks.
        Kart.startMillis = System.currentTimeMillis() - 5500;
        MatchHarness.ticks(game, 2);
        assertTrue(holder.hidden);
        assertSame(Game.kitImages[0], Game.overlayImage);
        game.kickOff(1);
        assertFalse(holder.hidden);
    }
}
