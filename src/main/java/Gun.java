/**
 * The player's gun: startup writes the pressed keys, the game keeps the score.
 */
public class Gun
{
    public int keys;
    public int score;

    public Gun(int score)
    {
        this.score = score;
    }

    /** Hands the keys to the game's input. A score that reaches the maximum wins the game. */
    public void update(GameBase game, InputState input)
    {
        input.keys = keys;
        // Checked only here, so a maximum reached during a frame ends the game at the next update.
        // A higher score wins too.
        if (score >= game.getMaxScore())
            game.changeState(4);
    }

    public void adjust(int n, boolean absolute)
    {
        if (absolute)
            score = n;
        else
            score += n;
    }
}
