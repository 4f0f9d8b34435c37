/**
 * The player's gun: startup writes the pressed keys, the game keeps the score in energy.
 */
public class Gun
{
    public int keys;
    public int energy;

    public Gun(int score)
    {
        energy = score;
    }

    /** Hands the keys to the game's input. A score that reaches the maximum wins the game. */
    public void update(GameBase game, InputState input)
    {
        input.keys = keys;
        if (energy >= game.getMaxScore())
            game.changeState(4);
    }

    public void adjust(int n, boolean absolute)
    {
        if (absolute)
            energy = n;
        else
            energy += n;
    }
}
