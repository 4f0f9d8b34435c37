import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * What every game shares: the guns that carry keys and score, the screen that hears its sounds,
 * its status (2 running, 3 life lost, 4 over) and its saved games.
 */
public abstract class GameBase
{
    public Gun[] guns;
    /** Hears playSound while set. A game cleared of it at status 4 was lost. */
    public startup screen;
    public int status;
    private int width, height, difficulty;
    private Random rand = new Random();

    public abstract boolean initSprites();

    public abstract int getMaxScore();

    public abstract void save(DataOutputStream out) throws IOException;

    public abstract void load(DataInputStream in) throws IOException;

    public boolean init(int w, int h, int difficulty, Gun[] g, startup s, String gameId)
    {
        width = w;
        height = h;
        this.difficulty = difficulty;
        guns = g;
        screen = s;
        // Every gun starts at score 0, on load too, so loadGame sets the score only after this.
        for (int i=0; i<guns.length; ++i)
            guns[i].adjust(0, true);
        initSprites();
        status = 2;
        return true;
    }

    public void reset()
    {
        status = 2;
    }

    public int getDifficulty()
    {
        return difficulty;
    }

    /** Returns 0..n, both included. */
    public int random(int n)
    {
        // nextInt excludes its bound, hence n+1. An n below 0 makes nextInt throw.
        return rand.nextInt(n+1);
    }

    public void playSound(int n)
    {
        if (screen != null)
            screen.onGameEvent(n);
    }

    public void changeState(int s)
    {
        status = s;
    }

    public void stop()
    {
        status = 0;
    }

    /**
     * save leaves out what init sets from its arguments and the score, so they go first, and
     * loadGame starts the game with them before load.
     */
    public void saveGame(DataOutputStream out) throws IOException
    {
        out.writeInt(difficulty);
        // Only the first gun's score is kept.
        out.writeInt(guns[0].score);
        out.writeInt(width);
        out.writeInt(height);
        save(out);
    }

    public void loadGame(DataInputStream in, Gun[] g, startup s) throws IOException
    {
        int d = in.readInt(),
            score = in.readInt(),
            w = in.readInt(),
            h = in.readInt();
        init(w, h, d, g, s, null);
        load(in);
        // This comes after init, which zeroes every score.
        guns[0].adjust(score, true);
    }

    /** Bytes saveGame writes: the four ints ahead of what save writes. Needs the sprites. */
    public int getSaveSize()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            save(new DataOutputStream(out));
        } catch (IOException e) {}
        // 16 is four ints of 4 bytes each. If save throws, only the bytes written before it are
        // counted.
        return 16 + out.size();
    }
}
