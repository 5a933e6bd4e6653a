/**
 * One side of the match: its eleven players (slot 0 the keeper, then defence, midfield and attack
 * in rising slots), who drives it, which goal it attacks and its score. The teams, kits and
 * formation come from /teams.txt and /formation.txt.
 */
public class Lap {
    // Shared tactical counters (see Player.runStateMachine)
    public static int[] roleSlots = new int[16];
    // Kit rows of the colour table: tables[0] home kits, tables[1] away kits, entries 1+3t..3+3t
    // for team t
    public static short[][] tables;
    public static String[] teamNames;
    // [team][slot] names and [team][slot][stat] stats as read, before the sides pick theirs
    public static String[][] names;
    public static short[][][] stats;
    // [slot][9]: defensive spot, attacking spot, area box, zone type, in pitch units for the side
    // that attacks x = 1040
    public static int[][] formation = new int[11][9];
    // Roles by slot: keeper, four defenders, four midfielders, two forwards
    public static final int[] ROLES = {0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3};

    public Player[] players = new Player[11];
    // 0 home, 1 away: the kit variant and the index into Player.playerNames/playerStats
    public byte teamIndex;
    // 0 keys, 1 computer
    public int controlType;
    public boolean hasBall;
    // Attacks the goal at x = 1040
    public boolean attacksRight;
    public int score;
    public boolean isWinner;
    public boolean active;
    public boolean ended;
    // Shoot-out kicks: 1 scored
    public byte[] markers = new byte[5];
    public int markIndex;
    // The x of this side's deepest outfield player: the opponents' offside line
    public int lastDefenderX;

    public Lap(int side, int controlType, boolean attacksRight) {
        this.teamIndex = (byte) side;
        this.controlType = controlType;
        this.attacksRight = attacksRight;
    }

    /** Reads the teams and the formation. */
    public static void loadTeams() throws Exception {
        // Per team the file holds its name, three home-kit and three away-kit numbers, then eleven
        // players each with a name and ten stats, in that order.
        Tokens t = new Tokens(Game.readResource("/teams.txt"));
        int count = t.nextInt();
        teamNames = new String[count];
        names = new String[count][11];
        stats = new short[count][11][10];
        // Entry 0 of each kit row is never filled here; team t's kit values go to 1+3t..3+3t, so
        // team 2 uses 7..9.
        tables = new short[2][1 + 3 * count];
        for (int team = 0; team < count; team++) {
            teamNames[team] = t.next();
            for (int k = 0; k < 2; k++)
                for (int e = 1; e <= 3; e++) tables[k][e + 3 * team] = (short) t.nextInt();
            for (int slot = 0; slot < 11; slot++) {
                names[team][slot] = t.next();
                for (int s = 0; s < 10; s++) stats[team][slot][s] = (short) t.nextInt();
            }
        }
        // Eleven rows of nine numbers in slot order, with x given for the side attacking x = 1040.
        t = new Tokens(Game.readResource("/formation.txt"));
        for (int slot = 0; slot < 11; slot++)
            for (int i = 0; i < 9; i++) formation[slot][i] = t.nextInt();
    }

    /** Makes the eleven players of this side from its team's data. */
    public void setUp(Lap other) {
        int team = teamIndex == 0 ? Game.teamIndexA : Game.teamIndexB;
        for (int slot = 0; slot < 11; slot++) {
            Player.playerNames[teamIndex][slot] = names[team][slot];
            // The same short[] is stored in both places, so a change through one shows in the
            // other.
            Player.playerStats[teamIndex][slot] = stats[team][slot];
            // Slot 0 must stay an AnimatedPlayer: KeeperTest casts players[0] to it.
            Player p = slot == 0 ? new AnimatedPlayer() : new Player();
            p.kind = slot == 0 ? 1 : 0;
            p.anim = Game.anims[p.kind];
            p.index = (byte) slot;
            p.role = ROLES[slot];
            p.lap = this;
            p.otherLap = other;
            p.visible = true;
            players[slot] = p;
        }
        // Runs after the loop because it reads every player's zoneBounds.
        setZones();
    }

    /** Puts the formation into each player's zoneBounds, mirrored for the side attacking x = 0. */
    public void setZones() {
        for (int slot = 0; slot < 11; slot++) {
            int[] f = formation[slot];
            int[] z = players[slot].zoneBounds;
            for (int i = 0; i < 8; i += 2) {
                // x is mirrored about the pitch length and y is kept, both shifted into 24.8: a
                // spot at x 200 becomes (1040 - 200) << 8 = 840 << 8 for the side attacking x = 0.
                z[i] = (attacksRight ? f[i] : 1040 - f[i]) << 8;
                z[i + 1] = f[i + 1] << 8;
            }
            // Mirroring reverses the box's x bounds: 600..900 becomes 440..140, and the swap puts
            // 140 back in z[4] so the smaller x stays first.
            if (!attacksRight) {
                int minX = z[6];
                z[6] = z[4];
                z[4] = minX;
            }
            // The zone type is a code, not a position: it is neither shifted nor mirrored.
            z[8] = f[8];
        }
    }

    /** Every player back on his defensive spot, facing the other goal. */
    public void placeOnSpots() {
        resetSlots();
        for (int slot = 0; slot < 11; slot++) {
            Player p = players[slot];
            p.setPosition(p.zoneBounds[0], p.zoneBounds[1], 0);
            p.reset();
            p.facing = attacksRight ? 2 : 6;
            p.releaseControl();
        }
        hasBall = false;
    }

    /** Gives every player tactical state 'state', from a standstill. */
    public void setStates(int state) {
        for (int slot = 0; slot < 11; slot++) {
            Player p = players[slot];
            p.state = state;
            p.resumeState = state;
            p.reachedFirst = p.reachedSecond = false;
            p.kickState = 0;
            p.setState2(p.role == 0 ? 140 : 0);
        }
    }

    /** Every outfield player has reached the halfway line (state 42). */
    public boolean allLinedUp() {
        for (int slot = 1; slot < 11; slot++)
            if (!players[slot].reachedSecond) return false;
        return true;
    }

    /** Every outfield player is within 12 units of his defensive spot. */
    public boolean allOnSpots() {
        for (int slot = 1; slot < 11; slot++) {
            Player p = players[slot];
            // 3072 is 12 << 8, the 12 units in 24.8.
            if (Game.distance(p.posX - p.zoneBounds[0], p.posY - p.zoneBounds[1]) > 3072) return false;
        }
        return true;
    }

    /** Sends every player back to his first tactical state and frees the shared counters. */
    public void resetSlots() {
        for (int slot = 0; slot < 11; slot++) {
            players[slot].state = 0;
            players[slot].resumeState = 0;
        }
        // roleSlots is static, so this clears the counters of both sides, not only this one.
        for (int i = 0; i < roleSlots.length; i++) roleSlots[i] = 0;
    }

    /**
     * Marks the outfield player nearest the ball (ballNear) as the side's chaser; a side on the
     * keys that is not in possession hands its control to him.
     */
    public void update() {
        Player nearest = null;
        int best = Integer.MAX_VALUE;
        // The keeper is left out; with the strict <, a tie goes to the lower slot.
        for (int slot = 1; slot < 11; slot++) {
            Player p = players[slot];
            int d = Game.distance(p.posX - Game.ball.posX, p.posY - Game.ball.posY);
            // Every outfield flag is cleared first, so only one player per side has ballNear.
            p.ballNear = false;
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        nearest.ballNear = true;
        Player controlled = teamIndex == 0 ? Game.homeControlled : Game.awayControlled;
        // Control moves only on the keys, in state 4, without possession. It never goes to a
        // player whose holdTimer is 5000 or more, and is never taken from a controlled player who
        // is Kart.leader or Player.currentTarget.
        if (controlType == 0 && Game.gameState == 4 && !hasBall && nearest != controlled && nearest.holdTimer < 5000
                && (controlled == null || Kart.leader != controlled && Player.currentTarget != controlled)) {
            nearest.claimBall();
        }
    }

    /** The x of the deepest outfield player of this side. */
    public int computeDefenderLine() {
        // Starts beyond any real x so that the first outfield player sets the line. The side
        // attacking x = 1040 defends x = 0, so its deepest player has the smallest x.
        int line = attacksRight ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        for (int slot = 1; slot < 11; slot++) {
            int x = players[slot].posX;
            if (attacksRight ? x < line : x > line) line = x;
        }
        return line;
    }

    /** Whitespace-separated tokens of a text resource; '#' starts a comment to the line end. */
    static class Tokens {
        private final byte[] data;
        private int pos;

        Tokens(byte[] data) {
            this.data = data;
        }

        String next() {
            while (pos < data.length) {
                // '#' opens a comment only where a token would start; inside a token it is kept as
                // a character.
                if (data[pos] == '#') {
                    while (pos < data.length && data[pos] != '\n') pos++;
                } else if (data[pos] <= ' ') {
                    pos++;
                } else {
                    break;
                }
            }
            int start = pos;
            while (pos < data.length && data[pos] > ' ') pos++;
            return new String(data, start, pos - start);
        }

        int nextInt() {
            return Integer.parseInt(next());
        }
    }
}
