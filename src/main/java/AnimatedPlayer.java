/** The goalkeeper (kind 1, role 0). */
public class AnimatedPlayer extends Player {
    // Ticks spent in the current action
    public int actionTimer;

    public boolean tick(int dt, int frame) {
        if (!super.tick(dt, frame))
            return false;
        this.actionTimer++;
        // The clearance (kickState 99, code 57) goes up the pitch as a long lob (Kart.onCollision)
        if (this.holdTimer == 57 && this.kickState == 99)
            this.kickState = 2;
        // Player.tick thinks only for kind 0; the keeper thinks as any player in the same states
        if (Game.gameState <= 4 || Game.gameState == 101 && Game.stepCount < Game.stepLimit) {
            if (!this.pendingKick)
                think();
        }
        return true;
    }

    /** The facing to use for a set that has no straight-up frame. */
    public int adjustFacing(int fallback) {
        return this.facing == 4 ? fallback : this.facing;
    }
}
