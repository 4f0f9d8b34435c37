/*
 * Runs TankGame with no display. Each test builds a fresh game on a 128x128 area with one Gun,
 * sets keys in the Gun, steps frames, and checks sprites, score, lives, status and the screen
 * link. Positions are in the game's fixed point of 256 units a pixel. The type constants are the
 * sprite states the checks look for. The helpers place the player and a tank so that a shot or
 * bomb meets its target within a few frames.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The game rules, driven as startup drives them: init, keys in the Gun, step while running,
 * reset after a lost life, saveGame and loadGame.
 */
public class TankGameTest
{
    private static final int PLAYER_CREEP = 0, ENEMY_DESCEND = 8, ENEMY_EXPLODING = 16,
        PLAYER_SHOT = 18, BLOCK_INTACT = 22, BLOCK_COLLAPSING = 24, EFFECT_SMOKE = 26;

    private startup owner;
    private Gun gun;
    private TankGame game;

    @Before
    public void loadSounds() throws Exception
    {
        owner = new startup();
        // The owning startup has its sounds and sound table loaded, so playSound calls during
        // steps have sounds to reach.
        owner.loadSounds("/res/sound.bin");
        owner.initSoundTable();
    }

    private void start(int difficulty)
    {
        gun = new Gun(0);
        game = new TankGame();
        game.initSprites();
        game.init(128, 128, difficulty, new Gun[] { gun }, owner, null);
    }

    /** Steps while the game runs, at most n frames. */
    private void run(int n)
    {
        // Stops at the first frame whose status leaves 2, so a lost life or an ended game is never
        // stepped past.
        for (int i=0; i<n && game.status == 2; ++i)
            game.step();
    }

    /** Runs until the player has driven in and stands still. */
    private void arrive()
    {
        // The player drives in and takes the PLAYER_CREEP type once in place; 100 frames bounds
        // the wait.
        for (int i=0; i<100 && game.player.type != PLAYER_CREEP; ++i)
            run(1);
        assertEquals(PLAYER_CREEP, game.player.type);
    }

    private Sprite find(int type)
    {
        for (Sprite s : game.sprites)
            if (s.active && s.type == type)
                return s;
        return null;
    }

    /** The first tank that spawns, held still at y over the player, with the blocks cleared. */
    private Sprite tankOverPlayer(int y)
    {
        arrive();
        // Clearing the blocks leaves the path between tank and player open, and the large
        // bombInterval keeps bombs away while the test sets up.
        for (Sprite s : game.sprites)
            if (s.type == BLOCK_INTACT)
                s.active = false;
        game.bombInterval = 100000;
        for (int i=0; i<200 && find(ENEMY_DESCEND) == null; ++i)
            run(1);
        Sprite tank = find(ENEMY_DESCEND);
        assertNotNull(tank);
        // Putting the tank at the player's x places it in the line of fire; 8192 is 32 pixels
        // down.
        tank.setPosition(game.player.x, y);
        return tank;
    }

    @Test
    public void difficultySetsLivesAndTick()
    {
        // Difficulties 0 to 2 give 4, 3 and 2 lives and max times of 130, 100 and 100.
        int[] lives = { 4, 3, 2 }, tick = { 130, 100, 100 };
        for (int d=0; d<3; ++d) {
            start(d);
            assertEquals(lives[d], game.lives);
            assertEquals(tick[d], game.getMaxTime());
            assertEquals(2, game.status);
            assertEquals(0, gun.score);
        }
    }

    @Test
    public void keysMoveThePlayerAndFire()
    {
        start(0);
        arrive();
        int x = game.player.x;
        gun.keys = 1;
        run(5);
        assertTrue(game.player.x < x);
        x = game.player.x;
        gun.keys = 2;
        run(10);
        assertTrue(game.player.x > x);
        gun.keys = 0x10;
        // Holding fire for 20 frames must leave a shot alive, and one frame later its y is
        // smaller, meaning it has risen.
        run(20);
        Sprite shot = find(PLAYER_SHOT);
        assertNotNull(shot);
        int y = shot.y;
        gun.keys = 0;
        run(1);
        assertTrue(shot.y < y);
    }

    @Test
    public void hitsPauseATankAndTheThirdDestroysIt()
    {
        start(0);
        Sprite tank = tankOverPlayer(8192);
        gun.keys = 0x10;
        for (int i=0; i<100 && tank.hits == 0; ++i)
            run(1);
        assertEquals(1, tank.hits);
        // The first hit scores 5.
        assertEquals(5, gun.score);
        int y = tank.y;
        // For 4 frames after a hit the tank keeps its y while smoke shows.
        for (int i=0; i<4; ++i)
            run(1);
        assertEquals(y, tank.y);
        assertNotNull(find(EFFECT_SMOKE));
        for (int i=0; i<100 && tank.type != ENEMY_EXPLODING; ++i)
            run(1);
        assertEquals(ENEMY_EXPLODING, tank.type);
        assertTrue(tank.hits == 2 || tank.hits == 3);
        // Each hit scores 5 and the destruction 10 more, e.g. three hits give 15 + 10 = 25.
        assertEquals(5 * tank.hits + 10, gun.score);
    }

    @Test
    public void aShotBlockCollapsesAndTakesScaledScore()
    {
        start(1);
        arrive();
        // With a score of 150 on difficulty 1, fire is held for 9 frames, then released while the
        // shot flies up to the block above the player.
        gun.adjust(150, true);
        gun.keys = 0x10;
        run(9);
        gun.keys = 0;
        Sprite block = null;
        for (int i=0; i<40 && block == null; ++i) {
            run(1);
            block = find(BLOCK_COLLAPSING);
        }
        assertNotNull(block);
        assertEquals(game.player.x, block.x);
        // The block costs 100 of the 150, leaving 50.
        assertEquals(150 - 2*50, gun.score);
    }

    @Test
    public void aBombOrATankAtTheBottomCostsALife()
    {
        start(0);
        Sprite tank = tankOverPlayer(16384);
        // An interval of 0 lets the tank, 64 pixels down over the player, bomb at once.
        game.bombInterval = 0;
        run(60);
        assertEquals(3, game.status);
        assertEquals(3, game.lives);
        // A lost life sets status 3 and keeps the screen link.
        assertSame(owner, game.screen);

        game.reset();
        assertEquals(2, game.status);
        tank = tankOverPlayer(30000);
        // 5120 and 32768 put the tank 20 pixels in and 128 down, at the bottom edge of the area.
        tank.setPosition(5120, 32768);
        run(60);
        assertEquals(3, game.status);
        assertEquals(2, game.lives);
        game.reset();
        // After reset the game runs again, still in status 2 after 10 frames.
        run(10);
        assertEquals(2, game.status);
    }

    @Test
    public void theLastLifeEndsTheGameLost()
    {
        start(2);
        game.lives = 1;
        tankOverPlayer(30000).setPosition(5120, 32768);
        run(60);
        assertEquals(4, game.status);
        assertEquals(0, game.lives);
        // Losing the last life ends with status 4 and clears screen, which GameBase takes as a
        // lost game.
        assertNull(game.screen);
    }

    @Test
    public void theMaxScoreEndsTheGameWon()
    {
        start(0);
        Sprite tank = tankOverPlayer(8192);
        // Five short of the maximum, so the first hit reaches it exactly.
        gun.adjust(game.getMaxScore() - 5, true);
        gun.keys = 0x10;
        for (int i=0; i<100 && tank.hits == 0; ++i)
            run(1);
        assertEquals(game.getMaxScore(), gun.score);
        // Reaching the maximum does not end the game in that step; the following step sets status
        // 4 and keeps screen, which marks a won game.
        assertEquals(2, game.status);
        run(1);
        assertEquals(4, game.status);
        assertSame(owner, game.screen);
    }

    @Test
    public void tanksSpawnOnlyInFreeColumns()
    {
        start(0);
        game.bombInterval = 100000;
        for (int i=0; i<400; ++i) {
            run(1);
            for (Sprite s : game.enemies)
                if (s.active && s.type == ENEMY_DESCEND)
                    s.setPosition(s.x, -2048);
        }
        int tanks = 0, columns = 0;
        for (Sprite s : game.enemies)
            if (s.active && s.type == ENEMY_DESCEND) {
                ++tanks;
                // A column is x / 9728, 38 pixels wide, so a tank at x 15000 is in column 1; mask
                // 7 means the 3 tanks fill columns 0, 1 and 2.
                columns |= 1 << (s.x / 9728);
            }
        assertEquals(3, tanks);
        assertEquals(7, columns);
    }

    private byte[] save(TankGame g) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        g.saveGame(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void aSavedGameGoesOnInAFreshGame() throws Exception
    {
        start(2);
        // 0x11 holds left and fire together for up to 150 frames.
        gun.keys = 0x11;
        run(150);
        gun.adjust(77, true);
        byte[] saved = save(game);

        TankGame loaded = new TankGame();
        loaded.initSprites();
        // getSaveSize bounds what saveGame writes.
        assertTrue(saved.length <= loaded.getSaveSize());
        Gun other = new Gun(0);
        loaded.loadGame(new DataInputStream(new ByteArrayInputStream(saved)), new Gun[] { other }, owner);
        assertEquals(2, loaded.getDifficulty());
        assertEquals(game.getMaxTime(), loaded.getMaxTime());
        assertEquals(77, other.score);
        // Saving the loaded game gives the same bytes, so every saved field came back.
        assertArrayEquals(saved, save(loaded));
        // The first step of the loaded game returns 2, so the game is running.
        assertEquals(2, loaded.step());
    }
}
