/*
 * Runs a tank shooting game on top of GameBase. The player's tank drives along the bottom and
 * fires shots upward, and it dies to bombs or ramming. Enemy tanks enter from three columns at the
 * top, steer around six blocks and drop bombs. Every sprite carries an integer type that is both
 * its state and a row of spriteDefs, and initSprite changes state by reloading that row. step
 * drives each frame: the gun fills input, updateSprites moves and collides the 41 pooled sprites,
 * updatePlayer handles keys, then spawnEnemy and the spawn-delay swing run, while save and load
 * write the pools in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TankGame extends GameBase
{
    /**
     * Type codes are grouped as player states 0 to 7, tank states 8 to 17, shot, bomb and two
     * effects 18 to 21, block states 22 to 25 and smoke 26. Each code is also its row index in
     * spriteDefs, so a new code needs a ten-int row at the matching position.
     */
    private static final int
        PLAYER_CREEP = 0,
        PLAYER_START = 1,
        PLAYER_ARRIVE = 2,
        PLAYER_MOVE_LEFT = 3,
        PLAYER_MOVE_RIGHT = 4,
        PLAYER_FIRE = 5,
        PLAYER_DEAD = 6,
        PLAYER_EXPLODING = 7,

        ENEMY_DESCEND = 8,
        ENEMY_ADVANCE_RIGHT = 9,
        ENEMY_ADVANCE_LEFT = 10,
        ENEMY_TURN_RIGHT = 11,
        ENEMY_TURN_LEFT = 12,
        ENEMY_DROP_RIGHT = 13,
        ENEMY_DROP_LEFT = 14,
        ENEMY_FIRE = 15,
        ENEMY_EXPLODING = 16,
        ENEMY_WRECK = 17,

        PLAYER_SHOT = 18,
        ENEMY_BOMB = 19,
        EFFECT_EXPLOSION = 20,
        EFFECT_IMPACT = 21,

        BLOCK_INTACT = 22,
        BLOCK_HIT = 23,
        BLOCK_COLLAPSING = 24,
        BLOCK_RUBBLE = 25,

        EFFECT_SMOKE = 26;
    /**
     * sprites holds the same 41 objects as enemies followed by effects, so one pass over sprites
     * reaches both pools; player sits outside all three arrays.
     */
    public Sprite[] sprites, enemies, effects;
    public Sprite player;
    /**
     * Round length chosen by difficulty in init and returned by getMaxTime; save and load do not
     * store it.
     */
    private int maxTime;
    /**
     * Each last*Frame pairs with an interval in the test last + interval < frame, so two events
     * are at least interval + 1 frames apart. frame counts calls to step.
     */
    public int lives, frame, lastSpawnFrame, spawnDelay, lastShotFrame,  shotInterval, lastBombFrame, bombInterval;
    /**
     * Direction of the spawnDelay swing in step: true while it falls toward the difficulty
     * minimum.
     */
    public boolean spawnDelayFalling;
    public InputState input;

    /**
     * Ten ints per type: frame width and height, collision offset x and y, collision width and
     * height, animation steps, delay, start step and hold flag, in the same units as positions.
     * Every row has -1 in bx, so initSprite centers each collision box.
     */
    private static final int[] spriteDefs = {
    //  w    h   bx  by    bw  bh  steps delay start hold
        4096,2048,-1,0,    4096,2560, 2,1,0, 0,
        4096,2048,-1,0,    4096,2560, 2,1,0, 0,
        4096,2048,-1,0,    4096,2560, 5,1,0, 1,
        4096,2048,-1,0,    4096,2560, 2,1,0, 0,
        4096,2048,-1,0,    4096,2560, 2,1,0, 0,
        4096,2048,-1,0,    4096,2560, 2,1,0, 1,
        4096,2048,-1,0,    4096,2560, 5,2,0, 1,
        4096,2048,-1,0,    4096,2560, 5,2,0, 1,
        2560,4096,-1,0,    2048,5120, 2,1,0, 0,
        4096,2048,-1,0,    4096,5120, 2,1,0, 0,
        4096,2048,-1,0,    4096,5120, 2,1,0, 0,
        4096,4096,-1,0,    2048,5120, 3,2,0, 1,
        4096,4096,-1,0,    2048,5120, 3,2,0, 1,
        4096,4096,-1,0,    2048,5120, 3,2,0, 1,
        4096,4096,-1,0,    2048,5120, 3,2,0, 1,
        2560,4096,-1,0,    2048,5120, 2,1,0, 1,
        3072,3072,-1,0,    3072,3072, 5,2,0, 1,
        3072,3072,-1,0,    3072,3072, 4,4,0, 1,
        512,768,  -1,0,    512, 768,  1,1,0, 1,
        512,768,  -1,0,    512, 768,  1,1,0, 1,
        4608,4608,-1,0,    4608,4608, 5,2,0, 1,
        1536,1536,-1,0,    1536,1536, 4,2,0, 1,
        4864,4864,-1,0,    4864,4864, 1,1,0, 0,
        4864,4864,-1,0,    4864,4864, 5,2,0, 0,
        4864,4864,-1,0,    4864,4864, 5,2,0, 0,
        4864,4864,-1,0,    3584,4864, 1,1,0, 0,
        2560,2560,-1,0,    2560,2560, 4,3,0, 1,
    };

    /**
     * Only clears the flag; the slot keeps its type and position until initSprite reuses it.
     */
    private void deactivate(Sprite s)
    {
        s.active = false;
    }

    /**
     * Turns s into type t by loading row t*10 of spriteDefs into its animation and collision box
     * and marking it active. initSprite itself does not touch timer or hits, which is why
     * spawnEnemy clears both after calling it.
     */
    private void initSprite(Sprite s, int t)
    {
        s.type = t;
        int o = t*10;
        int w = spriteDefs[o+0];
        int h = spriteDefs[o+1];
        int collisionRectX = spriteDefs[o+2],
            collisionRectY = spriteDefs[o+3],
            collisionRectW = spriteDefs[o+4],
            collisionRectH = spriteDefs[o+5];
        int steps = spriteDefs[o+6];
        int animDelay = spriteDefs[o+7];
        int startStep = spriteDefs[o+8];
        int hold = spriteDefs[o+9];
        s.setFrame(hold, startStep, w, h, steps, 0, animDelay);
        // Worked case, ENEMY_DESCEND: frame 2560 by 4096, box 2048 by 5120, so offsets are
        // (2560-2048)>>1 = 256 and (4096-5120)>>1 = -512, and the box reaches 512 above and below
        // the frame.
        if (collisionRectX >= 0 && collisionRectY >= 0) {
            s.setBounds(collisionRectX, collisionRectY, collisionRectW, collisionRectH);
        } else {
            // negative offset: center the collision rect in the frame
            s.setBounds((w-collisionRectW)>>1, (h-collisionRectH)>>1, collisionRectW, collisionRectH);
        }
        // Because initSprite reactivates the slot, callers that grab a free slot need nothing more
        // to make it live.
        s.active = true;
    }

    /**
     * Linear scan of the 25-slot effects pool, shared by shots, bombs, explosions, impacts and
     * smoke. Null means all are busy, and each caller then skips its spawn.
     */
    private Sprite findFreeEffect()
    {
        for (int i=0; i<25; ++i)
            if (!effects[i].active)
                return effects[i];
        return null;
    }

    /**
     * Blocks also take enemy slots, so after placeBlocks only 10 of the 16 stay free for
     * tanks.
     */
    private Sprite findFreeEnemy()
    {
        // Returns the lowest-index inactive slot, or null when all 16 are active, in which case
        // spawnEnemy and placeBlocks add nothing.
        for (int i=0; i<16; ++i)
            if (!enemies[i].active)
                return enemies[i];
        return null;
    }

    /**
     * Advances every active pool sprite one frame in two passes. First, if its animation isReady,
     * a finished state hands over to the next one; then the per-type switch moves it and tests
     * collisions. Because the hand-over comes first, a sprite changed to ENEMY_DESCEND or
     * BLOCK_COLLAPSING also runs that state's movement in the same frame.
     */
    private void updateSprites()
    {
        for (int i=0; i<41; ++i)
        {
            Sprite s = sprites[i];
            if (!s.active) continue;
            if (s.isReady())
            {
                switch(s.type)
                {
                    // A turning tank only starts advancing when the advance frame at its spot
                    // would clear every other tank; otherwise it stays in the turn state and the
                    // test repeats on a later frame.
                    case ENEMY_TURN_RIGHT:
                        if (!wouldOverlap(s, ENEMY_ADVANCE_RIGHT))
                            initSprite(s, ENEMY_ADVANCE_RIGHT);
                        break;
                    case ENEMY_TURN_LEFT:
                        if (!wouldOverlap(s, ENEMY_ADVANCE_LEFT))
                            initSprite(s, ENEMY_ADVANCE_LEFT);
                        break;
                    // Only the descend and advance cases below count timer down, so a pause set
                    // while a tank is turning, dropping or firing stays frozen until the tank is
                    // back in one of those states.
                    case ENEMY_DROP_RIGHT:
                    case ENEMY_DROP_LEFT:
                        initSprite(s, ENEMY_DESCEND);
                        break;
                    case ENEMY_FIRE:
                        initSprite(s, ENEMY_DESCEND);
                        break;
                    // Destroyed tanks go exploding, then wreck, then free, so the slot is open to
                    // spawnEnemy only after the wreck animation ends.
                    case ENEMY_EXPLODING:
                        initSprite(s, ENEMY_WRECK);
                        break;
                    case ENEMY_WRECK:
                        deactivate(s);
                        break;
                    case EFFECT_EXPLOSION:
                    case EFFECT_IMPACT:
                        deactivate(s);
                        break;
                    case BLOCK_HIT:
                        initSprite(s, BLOCK_COLLAPSING);
                        playSound(13);
                        // Collapse lasts 200 frames before the block becomes rubble. The -50
                        // score is scaled by difficulty in addScore, giving -50, -100 or -150.
                        s.timer = 200;
                        addScore(-50);
                        break;
                    case EFFECT_SMOKE:
                        deactivate(s);
                        break;
                }
            }
            // Second pass: movement and collisions by current type, which may have just changed
            // above. Turn, drop, fire, exploding, wreck and resting block states have no case here
            // and only animate.
            switch(s.type)
            {
            case ENEMY_DESCEND:
                {
                    // A positive timer means the tank is paused after a hit or a bump. It only
                    // smokes on even counts, and emitSmoke adds the rule that the timer must be
                    // above 12. Example: after a shot sets 30, smoke comes at 28, 26 ... 14.
                    if (s.timer > 0)
                    {
                        --s.timer;
                        if ((s.timer & 1) == 0) emitSmoke(s);
                        // lastBombFrame is shared by all tanks. With bombInterval 40, at most
                        // one bomb falls every 41 frames across the whole field.
                        if (lastBombFrame+bombInterval < frame)
                        {
                            lastBombFrame = frame;
                            dropBomb(s);
                            // Firing swaps the tank into ENEMY_FIRE for one animation, and the
                            // first pass returns it to ENEMY_DESCEND, so a paused tank can bomb
                            // without ending its pause.
                            initSprite(s, ENEMY_FIRE);
                            playSound(10);
                        }
                    }
                    else
                    {
                        // Pause over. Clearing hits here means damage only adds up while the
                        // 30-frame pause from the last shot is running: a second hit within it
                        // finds hits at 1 and makes it 2, while one after the timer has run out
                        // finds hits back at 0. The tank then moves 256 down and tests the new
                        // spot.
                        s.hits = 0;
                        // test for hits
                        s.setPosition(s.x, s.y+256);
                        for (int j=0; j<16; ++j)
                        {
                            Sprite src = enemies[j];
                            if (!src.active || src == s) continue;
                            switch (src.type)
                            {
                                case ENEMY_DESCEND:
                                case ENEMY_ADVANCE_RIGHT:
                                case ENEMY_ADVANCE_LEFT:
                                case ENEMY_TURN_RIGHT:
                                case ENEMY_TURN_LEFT:
                                case ENEMY_DROP_RIGHT:
                                case ENEMY_DROP_LEFT:
                                case ENEMY_FIRE:
                                    // Bumping another tank undoes the move, pauses this one 12
                                    // frames and zeroes the other's timer, so a descending or
                                    // advancing other tank resumes moving on its next update.
                                    if (src.collidesWith(s))
                                    {
                                        s.hits = 0;
                                        s.timer = 12;
                                        s.setPosition(s.x, s.y-256);
                                        playSound(8);
                                        if (src.timer > 0)
                                            src.timer = 0;
                                    }
                                    break;
                                case BLOCK_INTACT:
                                case BLOCK_HIT:
                                case BLOCK_COLLAPSING:
                                case BLOCK_RUBBLE:
                                    // Touching any block, whole or ruined, turns the tank right or
                                    // left on random(16) < 8. It keeps its lowered position, and
                                    // the turn state later checks for space with wouldOverlap.
                                    if (src.collidesWith(s))
                                    {
                                        if (random(16)<8) {
                                            initSprite(s, ENEMY_TURN_RIGHT);
                                            playSound(9);
                                        } else {
                                            initSprite(s, ENEMY_TURN_LEFT);
                                            playSound(9);
                                        }
                                    }
                                    break;
                            }
                        }
                        // Only a tank still descending after the tests may bomb: a bump leaves it
                        // descending, while a block has turned it.
                        if (s.type == ENEMY_DESCEND)
                        {
                            if (lastBombFrame+bombInterval < frame)
                            {
                                lastBombFrame = frame;
                                dropBomb(s);
                                initSprite(s, ENEMY_FIRE);
                                playSound(10);
                            }
                        }
                    }
                    // enemy reached the bottom
                    if (s.y + s.height/2 > limitY && player.type != PLAYER_DEAD && player.type != PLAYER_EXPLODING)
                    {
                        // With limitY at 32768, a tank whose y plus half its height passes that
                        // line blows up the player; the guard keeps this from restarting the
                        // explosion every frame while the player is dying.
                        initSprite(player, PLAYER_EXPLODING);
                        playSound(7);
                    }
                    // enemy ran into the player
                    if (s.collidesWith(player) && player.type != PLAYER_DEAD)
                    {
                        // Ramming kills both: the tank scores 10 before scaling, and the player
                        // becomes PLAYER_DEAD, which updatePlayer reports as a lost life once that
                        // animation is ready.
                        addScore(10);
                        spawnExplosion(s);
                        initSprite(s, ENEMY_EXPLODING);
                        playSound(11);
                        spawnExplosion(player);
                        initSprite(player, PLAYER_DEAD);
                        playSound(6);
                    }
                }
                break;
            // An advancing tank slides right 256 per frame while it still touches a block. On the
            // first frame it touches none it becomes ENEMY_DROP_RIGHT and then ENEMY_DESCEND, so
            // it runs along a block and drops past its edge.
            case ENEMY_ADVANCE_RIGHT:
                {
                    if (s.timer > 0)
                    {
                        --s.timer;
                        if ((s.timer & 1) == 0) emitSmoke(s);
                        break;
                    }
                    s.hits = 0;
                    boolean dropTank = true;
                    s.setPosition(s.x+256, s.y);
                    // test for hits
                    for (int j=0; j<16; ++j)
                    {
                        Sprite src = enemies[j];
                        if (!src.active || src == s) continue;
                        switch (src.type) {
                            case ENEMY_DESCEND:
                            case ENEMY_ADVANCE_RIGHT:
                            case ENEMY_ADVANCE_LEFT:
                            case ENEMY_TURN_RIGHT:
                            case ENEMY_TURN_LEFT:
                            case ENEMY_DROP_RIGHT:
                            case ENEMY_DROP_LEFT:
                            case ENEMY_FIRE:
                                if (src.collidesWith(s))
                                {
                                    // A bump with another tank only undoes the move and pauses;
                                    // dropTank stays true unless a block is also touched, and
                                    // later blocks are tested at the undone position.
                                    s.timer = 12;
                                    s.hits = 0;
                                    s.setPosition(s.x-256, s.y);
                                    playSound(8);
                                    if (src.timer > 0)
                                        src.timer = 0;
                                }
                                break;
                            case BLOCK_INTACT:
                            case BLOCK_HIT:
                            case BLOCK_COLLAPSING:
                            case BLOCK_RUBBLE:
                                if (src.collidesWith(s))
                                    dropTank = false;
                                break;
                        }
                    }
                    if (dropTank) {
                        initSprite(s, ENEMY_DROP_RIGHT);
                        playSound(9);
                    }
                }
                break;
            // Mirror of ENEMY_ADVANCE_RIGHT with the x steps negated and ENEMY_DROP_LEFT as the
            // result.
            case ENEMY_ADVANCE_LEFT:
                {
                    if (s.timer > 0)
                    {
                        --s.timer;
                        if ((s.timer & 1) == 0) emitSmoke(s);
                        break;
                    }
                    s.hits = 0;
                    boolean dropTank = true;
                    s.setPosition(s.x-256, s.y);
                    // test for hits
                    for (int j=0; j<16; ++j)
                    {
                        Sprite src = enemies[j];
                        if (!src.active || src == s) continue;
                        switch (src.type)
                        {
                            case ENEMY_DESCEND:
                            case ENEMY_ADVANCE_RIGHT:
                            case ENEMY_ADVANCE_LEFT:
                            case ENEMY_TURN_RIGHT:
                            case ENEMY_TURN_LEFT:
                            case ENEMY_DROP_RIGHT:
                            case ENEMY_DROP_LEFT:
                            case ENEMY_FIRE:
                                if (src.collidesWith(s))
                                {
                                    s.hits = 0;
                                    s.timer = 12;
                                    s.setPosition(s.x+256, s.y);
                                    playSound(8);
                                    if (src.timer > 0)
                                        src.timer = 0;
                                }
                                break;
                            case BLOCK_INTACT:
                            case BLOCK_HIT:
                            case BLOCK_COLLAPSING:
                            case BLOCK_RUBBLE:
                                if (src.collidesWith(s))
                                    dropTank = false;
                                break;
                        }
                    }
                    if (dropTank) {
                        initSprite(s, ENEMY_DROP_LEFT);
                        playSound(9);
                    }
                }
                break;
            // Shots rise 1536 per frame, six times a tank's 256 step.
            case PLAYER_SHOT:
                {
                    s.setPosition(s.x, s.y-1536);
                    // test for hits; the first hit turns the shot into an impact and ends the test
                    for (int j=0; j<16 && s.type == PLAYER_SHOT; ++j)
                    {
                        Sprite src = enemies[j];
                        if (!src.active) continue;
                        switch (src.type)
                        {
                        case ENEMY_DESCEND:
                        case ENEMY_ADVANCE_RIGHT:
                        case ENEMY_ADVANCE_LEFT:
                        case ENEMY_TURN_RIGHT:
                        case ENEMY_TURN_LEFT:
                        case ENEMY_DROP_RIGHT:
                        case ENEMY_DROP_LEFT:
                        case ENEMY_FIRE:
                            if (src.collidesWith(s))
                            {
                                // Against a tank that is not mid-turn, the shot is pushed 768
                                // further up before it turns into the impact effect.
                                if (src.type != ENEMY_TURN_RIGHT && src.type != ENEMY_TURN_LEFT)
                                    s.setPosition(s.x, s.y-768);
                                // Each hit pauses the tank 30 frames and scores 5. The first hit
                                // never kills, the second kills when random(16) < 8, and the third
                                // always kills, each kill adding 10 more before the difficulty
                                // factor.
                                src.hits++;
                                src.timer = 30;
                                playSound(17);
                                initSprite(s, EFFECT_IMPACT);
                                addScore(5);
                                if (src.hits > 2) {
                                    addScore(10);
                                    initSprite(src, ENEMY_EXPLODING);
                                    playSound(11);
                                    spawnExplosion(src);
                                } else if (src.hits > 1) {
                                    if (random(16)<8) {
                                        addScore(10);
                                        initSprite(src, ENEMY_EXPLODING);
                                        playSound(11);
                                        spawnExplosion(src);
                                    }
                                }
                            }
                            break;

                        // A shot turns an intact block into BLOCK_HIT, and the first pass later
                        // starts the 200-frame collapse with its -50. Damaged and ruined blocks
                        // just absorb shots.
                        case BLOCK_INTACT:
                            if (src.collidesWith(s)) {
                                initSprite(s, EFFECT_IMPACT);
                                playSound(17);
                                initSprite(src, BLOCK_HIT);
                            }
                            break;

                        case BLOCK_HIT:
                        case BLOCK_COLLAPSING:
                        case BLOCK_RUBBLE:
                            if (src.collidesWith(s)) {
                                initSprite(s, EFFECT_IMPACT);
                                playSound(17);
                            }
                            break;
                        }
                    }
                    // shot left the top of the screen
                    if (s.y + s.height < 0)
                        deactivate(s);
                }
                break;
            case ENEMY_BOMB:
                {
                    // Bombs fall 1536 per frame and test only the player; a hit still counts while
                    // the player is exploding, since only PLAYER_DEAD is excluded.
                    s.setPosition(s.x, s.y+1536);
                    // test for player hit
                    if (s.collidesWith(player) && player.type != PLAYER_DEAD) {
                        initSprite(s, EFFECT_IMPACT);
                        playSound(17);
                        initSprite(player, PLAYER_DEAD);
                        playSound(6);
                        spawnExplosion(player);
                    }
                    // Removed once y minus height passes limitY, which is 32768.
                    if (s.y - s.height > limitY)
                        deactivate(s);
                }
                break;
            case BLOCK_COLLAPSING:
                {
                    // Counts down the 200 set when the collapse began, then leaves the block as
                    // rubble, which still turns tanks and absorbs shots.
                    if (s.timer > 0) {
                        --s.timer;
                        break;
                    }
                    initSprite(s, BLOCK_RUBBLE);
                    playSound(14);
                }
                break;
            case EFFECT_SMOKE:
                // Smoke drifts by random(256) - 128 on each axis every frame until its animation
                // ends.
                s.setPosition(s.x-128+random(256), s.y-128+random(256));
                break;
            }
        }
    }

    /**
     * Runs one frame of the player tank with the key bits from input: 1 moves left, 2 moves right,
     * 0x10 fires. Returns false only when a PLAYER_DEAD or PLAYER_EXPLODING animation isReady,
     * which step turns into a lost life; every other path returns true.
     */
    private boolean updatePlayer(int keys)
    {
        int px = player.x,
            py = player.y;
        // Finished arrive and fire animations fall back to PLAYER_CREEP before the key switch
        // runs, so keys act in that same frame.
        if (player.isReady()) {
            switch (player.type)
            {
            case PLAYER_ARRIVE:
                initSprite(player, PLAYER_CREEP);
                playSound(0);
                break;
            case PLAYER_FIRE:
                initSprite(player, PLAYER_CREEP);
                break;
            case PLAYER_DEAD:
                return false;
            case PLAYER_EXPLODING:
                return false;
            }
        }
        switch (player.type)
        {
        case PLAYER_CREEP:
            {
                // Left wins when both direction bits are set. Both edges keep a 2048 margin, so px
                // stays within 2048..widthScale-2048 give or take one 512 step.
                if ((keys & 1) != 0) {
                    if (px > 2048) {
                        initSprite(player, PLAYER_MOVE_LEFT);
                        playSound(2);
                    }
                } else if ((keys & 2) != 0) {
                    if (px < widthScale-2048) {
                        initSprite(player, PLAYER_MOVE_RIGHT);
                        playSound(3);
                    }
                }
                // The fire test runs after the move test in the same creep frame, so when fire and
                // a direction are both pressed and a shot is allowed, PLAYER_FIRE replaces the
                // move state just set.
                if ((keys & 0x10) != 0) {
                    // With shotInterval 7, shots are at least 8 frames apart. init sets
                    // lastShotFrame to frame + 7, so the first shot comes no earlier than frame 15.
                    if (lastShotFrame+shotInterval < frame) {
                        lastShotFrame = frame;
                        fireShot(player);
                        initSprite(player, PLAYER_FIRE);
                        playSound(5);
                    }
                }
            }
            break;
        // Example: with w = 128, widthScale is 32768 and the stop line is 32768/4*3 = 24576.
        // Starting from 32768 plus half the player's width, the tank needs just over 16 steps of
        // 512 to arrive.
        case PLAYER_START:
            {
                // drive in from the right edge
                if (px > widthScale/4*3) {
                    player.setPosition(px-512, py);
                } else {
                    initSprite(player, PLAYER_ARRIVE);
                    playSound(1);
                }
            }
            break;
        // Holding left keeps the tank moving 512 per frame; releasing the key or reaching the
        // margin returns it to PLAYER_CREEP with sound 4.
        case PLAYER_MOVE_LEFT:
            {
                if ((keys & 1) != 0) {
                    if (px > 2048) {
                        player.setPosition(px-512, py);
                    } else {
                        initSprite(player, PLAYER_CREEP);
                        playSound(4);
                    }
                } else {
                    initSprite(player, PLAYER_CREEP);
                    playSound(4);
                }
            }
            break;
        case PLAYER_MOVE_RIGHT:
            {
                if ((keys & 2) != 0) {
                    if (px < widthScale-2048) {
                        player.setPosition(px+512, py);
                    } else {
                        initSprite(player, PLAYER_CREEP);
                        playSound(4);
                    }
                } else {
                    initSprite(player, PLAYER_CREEP);
                    playSound(4);
                }
            }
            break;
        }
        return true;
    }

    /**
     * Adds one smoke puff 512 above a paused tank. The cut-off at 12 means a bump pause, which
     * starts at 12, never smokes; only the 30-frame shot pause does.
     */
    private void emitSmoke(Sprite s)
    {
        if (s.timer <= 12) return;
        Sprite effect = findFreeEffect();
        if (effect != null) {
            initSprite(effect, EFFECT_SMOKE);
            effect.active = true;
            effect.setPosition(s.x, s.y - 512);
            playSound(19);
        }
    }

    /**
     * Places an explosion at s's position. If all 25 effect slots are busy no explosion appears,
     * but the caller's state change still happens.
     */
    private void spawnExplosion(Sprite s)
    {
        Sprite effect = findFreeEffect();
        if (effect != null) {
            initSprite(effect, EFFECT_EXPLOSION);
            effect.active = true;
            effect.setPosition(s.x, s.y);
            playSound(18);
        }
    }

    /**
     * The shot starts 256 left of and 4352 above the firing sprite. With no free effect slot no
     * shot appears, yet updatePlayer has already stamped lastShotFrame and switched to
     * PLAYER_FIRE.
     */
    private void fireShot(Sprite s)
    {
        Sprite effect = findFreeEffect();
        if (effect != null) {
            initSprite(effect, PLAYER_SHOT);
            effect.active = true;
            effect.setPosition(s.x-256, s.y-4352);
            playSound(15);
        }
    }

    /**
     * The bomb appears 3072 below the tank. It shares the pool limit of fireShot, and the caller
     * stamps lastBombFrame either way.
     */
    private void dropBomb(Sprite s)
    {
        Sprite effect = findFreeEffect();
        if (effect != null) {
            initSprite(effect, ENEMY_BOMB);
            effect.active = true;
            effect.setPosition(s.x, s.y + 3072);
            playSound(16);
        }
    }

    /**
     * Six blocks in two rows of three, 9728 apart. Trace: row one at y 7168 with x 5120, 14848,
     * 24576, which are also spawnEnemy's columns; row two at y 18688 with x 7680, 17408, 27136.
     * Blocks live in the enemy pool, so a full pool places fewer.
     */
    private void placeBlocks()
    {
        int sy = 7168,
            sx = 5120,
            spawnType = BLOCK_INTACT;
        for (int i=0; i<6; ++i)
        {
            if (i == 3){
                sy = 18688;
                sx = 7680;
            }
            Sprite s = findFreeEnemy();
            if (s != null) {
                initSprite(s, spawnType);
                s.active = true;
                s.setPosition(sx, sy);
            }
            sx += 9728;
        }
    }

    /**
     * Gated by spawnDelay, which step moves up and down. Example: spawnDelay 90 means at least 91
     * frames between spawns.
     */
    private void spawnEnemy()
    {
        if (lastSpawnFrame+spawnDelay >= frame) return;
        // lastSpawnFrame is stamped before the slot check, so a full pool still costs a whole
        // spawn delay.
        lastSpawnFrame = frame;
        Sprite s = findFreeEnemy();
        if (s != null) {
            int sy = 0, sx = 0, type = ENEMY_DESCEND;
            // Candidate x positions. An occupied one is removed by copying the last live entry
            // over it and shrinking count, and when none remain no tank spawns this time.
            int[] columns = {5120, 14848, 24576};
            int count = columns.length;

            // For ENEMY_DESCEND, top = 4096 and w2 = 1280, so column 5120 counts as taken by a
            // sprite that lies within 3840..6400 above that depth.
            int top = sy + spriteDefs[type*10+1],
                w2 = spriteDefs[type*10] >> 1;
            // drop every spawn column that is still occupied near the top
            for (int j=0; j<16; ++j)
            {
                Sprite src = enemies[j];
                if (!src.active || src.depth >= top)
                    continue;
                for (int i=0; i<count; ++i){
                    if (src.left >= columns[i]-w2 && src.left+src.width <= columns[i]+w2){
                        --count;
                        columns[i] = columns[count];
                        if (count == 0) return;
                    }
                }
            }
            sx = columns[random(count-1)];

            // timer and hits are cleared because the reused slot may still carry values from an
            // earlier tank.
            initSprite(s, type);
            s.setPosition(sx, sy - s.height/2);
            s.timer = 0;
            s.hits = 0;
            s.active = true;
            playSound(12);
        }
    }

    /**
     * Tests whether s, if switched to newType, would overlap another active tank. A throwaway
     * Sprite gets newType's frame at s's position, and blocks and effects are ignored. One Sprite
     * is allocated per call, on each frame a turning tank isReady.
     */
    private boolean wouldOverlap(Sprite s, int newType)
    {
        Sprite t = new Sprite(0);
        initSprite(t, newType);
        t.setPosition(s.x, s.y);
        boolean overlaps = false;
        for (int i=0; i<16; ++i) {
            Sprite src = enemies[i];
            if (src != s && src.active && src.collidesWith(t)) {
                switch (src.type) {
                    case ENEMY_DESCEND:
                    case ENEMY_ADVANCE_RIGHT:
                    case ENEMY_ADVANCE_LEFT:
                    case ENEMY_TURN_RIGHT:
                    case ENEMY_TURN_LEFT:
                    case ENEMY_DROP_RIGHT:
                    case ENEMY_DROP_LEFT:
                    case ENEMY_FIRE:
                        overlaps = true;
                        break;
                }
            }
        }
        return overlaps;
    }

    /*
========================================================================
============================= GameBase Code ============================
========================================================================
    */

    public boolean init(int w, int h, int difficulty, Gun[] g, startup s, String gameId)
    {
        // Sizes are set after super.init. widthScale is w << 8, the scale of sprite sizes and
        // positions, and limitY is 32768, the bottom line for tanks, bombs and the player's y.
        super.init(w, h, difficulty, g, s, gameId);
        widthScale = w << 8;
        limitY = 1 << 15;
        // Easier levels get more lives, more time and a longer spawn delay. Only difficulties 0, 1
        // and 2 are handled, and any other value leaves these fields as they were.
        switch (difficulty) {
            case 0: maxTime = 130; lives = 4; spawnDelay = 90; shotInterval = 7; bombInterval = 40; break;
            case 1: maxTime = 100; lives = 3; spawnDelay = 80; shotInterval = 7; bombInterval = 40; break;
            case 2: maxTime = 100; lives = 2; spawnDelay = 75; shotInterval = 7; bombInterval = 40; break;
        }
        frame = 0;
        lastSpawnFrame = frame;
        lastShotFrame = frame + 7;
        lastBombFrame = frame;
        spawnDelayFalling = true;
        initSprite(player, PLAYER_START);
        // The player starts half its width past the right edge, resting its height above limitY,
        // and PLAYER_START drives it in.
        player.setPosition(widthScale + player.width/2, limitY - player.height);
        // placeBlocks fills slots through findFreeEnemy, so the sprite pools must exist by this
        // point.
        placeBlocks();
        return true;
    }

    public void reset()
    {
        // Rebuilds all sprites. lives, maxTime, shotInterval and bombInterval keep their values.
        // spawnDelay is restored because step changes it.
        super.reset();
        // releaseArrays followed by initSprites replaces every Sprite object and the input state,
        // so references taken before a reset point at discarded objects.
        releaseArrays();
        initSprites();
        frame = 0;
        lastSpawnFrame = frame;
        lastShotFrame = frame + 7;
        lastBombFrame = frame;
        spawnDelayFalling = true;
        initSprite(player, PLAYER_START);
        player.setPosition(widthScale + player.width/2, limitY - player.height);
        placeBlocks();
        // These are the starting values from init, each the top of step's swing for that
        // difficulty.
        switch (getDifficulty()) {
            case 0: spawnDelay = 90; break;
            case 1: spawnDelay = 80; break;
            case 2: spawnDelay = 75; break;
        }
    }

    public String getGameName()
    {
        return "TANKATTACK";
    }

    public boolean initSprites()
    {
        // One array of 41 objects; the first 16 double as enemies and the last 25 as effects, so
        // the three arrays share the same sprites.
        sprites = new Sprite[16+25];
        enemies = new Sprite[16];
        effects = new Sprite[25];
        for (int i=0; i<16+25; ++i) {
            Sprite s = new Sprite(i);
            sprites[i] = s;
            if (i < 16) enemies[i] = s;
            else effects[i-16] = s;
        }
        // The player is built apart from the pools, with id -1.
        player = new Sprite(-1);
        input = new InputState();
        return true;
    }

    /**
     * Drops every sprite reference and asks the runtime for a collection; sprites and player stay
     * null until initSprites runs again.
     */
    public void releaseArrays()
    {
        sprites = null;
        enemies = null;
        effects = null;
        player = null;
        Runtime.getRuntime().gc();
    }

    public int getMaxScore()
    {
        return 999;
    }

    /**
     * load must read this layout in the same order: for each of the 41 pool sprites a type byte
     * and its own data, then the player the same way, then eight ints and the spawn direction
     * flag. maxTime is not written.
     */
    public void save(DataOutputStream out) throws IOException
    {
        for (int i=0; i<16+25; ++i) {
            // Type codes go up to 26, so a single byte holds them.
            out.writeByte(sprites[i].type);
            sprites[i].save(out);
        }
        out.writeByte(player.type);
        player.save(out);
        out.writeInt(lives);
        out.writeInt(frame);
        out.writeInt(lastSpawnFrame);
        out.writeInt(spawnDelay);
        out.writeInt(lastShotFrame);
        out.writeInt(shotInterval);
        out.writeInt(lastBombFrame);
        out.writeInt(bombInterval);
        out.writeBoolean(spawnDelayFalling);
    }

    public void load(DataInputStream in) throws IOException
    {
        for (int i=0; i<16+25; ++i) {
            // readByte sign-extends. initSprite runs before Sprite.load so the type's frame and
            // bounds are in place before the saved state is read.
            int type = in.readByte();
            initSprite(sprites[i], type);
            sprites[i].load(in);
        }
        int type = in.readByte();
        initSprite(player, type);
        player.load(in);
        // The ints and the flag come back in the order save wrote them; maxTime and the difficulty
        // keep the values from init.
        lives = in.readInt();
        frame = in.readInt();
        lastSpawnFrame = in.readInt();
        spawnDelay = in.readInt();
        lastShotFrame = in.readInt();
        shotInterval = in.readInt();
        lastBombFrame = in.readInt();
        bombInterval = in.readInt();
        spawnDelayFalling = in.readBoolean();
    }

    public int step()
    {
        // Per frame, input is read, all pool sprites update, then the player. A bomb or tank that
        // kills the player this frame reaches updatePlayer's death check only once the death
        // animation is ready.
        guns[0].update(this, input);
        updateSprites();
        boolean isAlive = updatePlayer(input.keys);
        if (!isAlive)
        {
            // On a lost life, lives reaching 0 clears screen and moves to state 4; any other count
            // moves to state 3. The rest of the step still runs.
            --lives;
            switch (lives)
            {
                case 0:
                    screen = null;
                    changeState(4);
                    break;
                default:
                    changeState(3);
            }
        }

        spawnEnemy();

        ++frame;

        // Swing range by difficulty: 75..90, 70..80 and 60..75. An unknown difficulty keeps the
        // 75..90 defaults.
        int min = 75;
        int max = 90;
        switch (getDifficulty()) {
            case 0: min = 75; max = 90; break;
            case 1: min = 70; max = 80; break;
            case 2: min = 60; max = 75; break;
        }
        // Every 32 frames spawnDelay moves one step toward min, then back toward max. Example:
        // difficulty 0 falls from 90 to 75 over 480 frames, then climbs back.
        if ((frame & 0x1f) == 0) {
            // Reaching a limit only flips the direction, and the value moves on the next 32-frame
            // tick. A spawnDelay outside the range, as after load, walks back in by one per tick.
            if (spawnDelayFalling) {
                if (spawnDelay > min)
                    --spawnDelay;
                else
                   spawnDelayFalling = !spawnDelayFalling;
            } else {
                if (spawnDelay < max)
                    ++spawnDelay;
                else
                   spawnDelayFalling = !spawnDelayFalling;
            }
        }
        return status;
    }

    /**
     * Multiplies by 1, 2 or 3 for difficulty 0, 1 or 2 before passing the amount to the first gun.
     * Example: a shot kill at difficulty 1 gives (5 + 10) * 2 = 30.
     */
    public void addScore(int amount)
    {
        switch (getDifficulty())
        {
            case 1:
                amount *= 2;
                break;
            case 2:
                amount *= 3;
                break;
        }
        Gun g = guns[0];
        g.adjust(amount, false);
        // Penalties can push the score below zero; that case gets a second adjust call with 0 and
        // the flag set.
        if (g.score < 0)
            g.adjust(0, true);
    }

    /**
     * 130 at difficulty 0 and 100 at 1 or 2, as set by init.
     */
    public int getMaxTime()
    {
        return maxTime;
    }


    /**
     * Static, so all TankGame instances share them and the last init wins. widthScale bounds
     * player movement and its start and stop positions; limitY is the bottom line.
     */
    private static int widthScale, limitY;
}
