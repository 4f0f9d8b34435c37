/**
 * Keys the game reads this frame: bit 0 left, bit 1 right, 0x10 fire.
 */
public class InputState
{
    /**
     * Gun.update overwrites all of it each frame.
     */
    public int keys;
}
