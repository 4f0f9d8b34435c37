import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One object of the game. x and y are its centre, in the game's fixed point (256 units a pixel).
 * The collision box lies at an offset from the frame's top-left corner.
 */
public class Sprite
{
    public int x, y, width, height, left, depth, type, timer, hits;
    public boolean active;
    /** Animation: current step, ticks per step, ticks into the step. */
    public int animStep, animDelay, animTick;
    private int animSteps, animHold;
    private int boxX, boxY, boxW, boxH;

    public Sprite(int id)
    {
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
        // left and depth are the frame's left and bottom edges: x 5120 with width 2048 gives left
        // 4096.
        left = x - width/2;
        depth = y + height/2;
    }

    public void setBounds(int bx, int by, int bw, int bh)
    {
        boxX = bx;
        boxY = by;
        boxW = bw;
        boxH = bh;
    }

    /**
     * hold 1 keeps the last of the steps once it has run out, hold 0 starts the run over. Each
     * step lasts delay ticks.
     */
    public void setFrame(int hold, int step, int w, int h, int steps, int tick, int delay)
    {
        animHold = hold;
        animStep = step;
        width = w;
        height = h;
        animSteps = steps;
        animTick = tick;
        animDelay = delay;
        // Recomputes left and depth for the new size.
        setPosition(x, y);
    }

    public boolean collidesWith(Sprite o)
    {
        int ax = left + boxX, ay = y - height/2 + boxY,
            bx = o.left + o.boxX, by = o.y - o.height/2 + o.boxY;
        // Strict comparisons: boxes that only share an edge don't collide.
        return ax < bx + o.boxW && bx < ax + boxW && ay < by + o.boxH && by < ay + boxH;
    }

    /**
     * Advances the animation one tick. True once the last step has run out: a held run stays
     * there and answers true on every later tick, any other starts over.
     */
    public boolean isReady()
    {
        if (++animTick < animDelay)
            return false;
        // With delay 3 and steps 2, the step changes on tick 3 and true comes on tick 6.
        if (animStep+1 < animSteps) {
            animTick = 0;
            ++animStep;
            return false;
        }
        if (animHold == 0) {
            animTick = 0;
            animStep = 0;
        } else {
            // The next tick's ++ reaches delay+1, so it passes the first test again and answers
            // true.
            animTick = animDelay;
        }
        return true;
    }

    public void save(DataOutputStream out) throws IOException
    {
        out.writeInt(x);
        out.writeInt(y);
        out.writeBoolean(active);
        out.writeInt(timer);
        out.writeInt(hits);
        out.writeInt(animStep);
        out.writeInt(animTick);
    }

    public void load(DataInputStream in) throws IOException
    {
        // Size is not saved, so setFrame must run before load or left and depth come out wrong.
        setPosition(in.readInt(), in.readInt());
        active = in.readBoolean();
        timer = in.readInt();
        hits = in.readInt();
        animStep = in.readInt();
        animTick = in.readInt();
    }
}
