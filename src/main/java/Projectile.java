/** The shot record: where a shot was aimed and where it was struck from (24.8 world units). */
public class Projectile {
    public static int lastSlot = -1;
    /**
     * Values in 24.8: 300 << 8 is 300 units.
     */
    public int aimX, aimY, fromX, fromY;
    // In a player's list (Player.shots), items[0] is his last shot
    public Projectile[] items;
}
