/*
 * Starts the MIDlet afresh under MicroEmulator's headless host before each test and waits for the
 * splash. Each test then drives it with key presses and command actions sent through
 * DisplayAccess, and checks list entries, form text, pixels of a painted frame and the options
 * record. The helpers build on each other: key and select move between screens, screen waits for a
 * title, and newGame, pause and save combine these into menu paths the tests share. The tests read
 * the MIDlet's state field directly, taking 1 with ready as the splash shown, 2 as the demo, 4 as
 * play, 6 as game over and 7 as paused on the menu.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet as its host runs it: MicroEmulator's Headless with an in-memory record store, keys
 * and commands handed in as the phone hands them.
 */
public class MidletTest
{
    /**
     * Key codes of the 5 and star keys as MIDP's Canvas defines them; 5 serves as the any-key on
     * the splash and game over, and star pauses play.
     */
    private static final int KEY_5 = 53, KEY_STAR = 42;

    /**
     * Holds the MIDlet of the previous test, so start waits for a new instance instead of taking
     * the one still current from before.
     */
    private static startup last;
    private startup midlet;
    private DisplayAccess display;

    @Before
    public void start() throws Exception
    {
        // Records are kept in memory, and the system class loader makes the MIDlet's class the
        // same startup class the test uses, so the cast below and direct field reads work.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "startup" });
        waitFor("the MIDlet", 10, () -> MIDletBridge.getCurrentMIDlet() instanceof startup
            && MIDletBridge.getCurrentMIDlet() != last);
        midlet = last = (startup)MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Tests begin only once state is 1 and ready is set, which the tests take as the splash
        // being up.
        waitFor("the splash", 20, () -> midlet.state == 1 && midlet.ready);
    }

    private void waitFor(String what, int seconds, BooleanSupplier done) throws InterruptedException
    {
        // Polls every 20 ms and fails with the label once the time has passed; a condition already
        // true returns before any sleep.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void key(int code) throws InterruptedException
    {
        // Sends both press and release, as a real key does, then gives the MIDlet 50 ms to handle
        // them before the next step.
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(50);
    }

    private void screen(String title) throws InterruptedException
    {
        // Matches the exact title, so a localised screen such as Sprache must be awaited under
        // that title.
        waitFor("screen " + title, 5, () -> display.getCurrent() != null
            && title.equals(display.getCurrent().getTitle()));
    }

    private int index(String label)
    {
        List list = (List)display.getCurrent();
        for (int i=0; i<list.size(); ++i)
            if (list.getString(i).equals(label))
                return i;
        // The message lists the labels actually present, showing which screen was reached instead.
        throw new AssertionError(label + " not in " + entries());
    }

    /** Acts on an entry of an implicit list, as the select key does. */
    private void select(String label)
    {
        List list = (List)display.getCurrent();
        // The selection is set first because SELECT_COMMAND on an implicit list acts on the
        // selected entry.
        list.setSelectedIndex(index(label), true);
        display.commandAction(List.SELECT_COMMAND, list);
    }

    private Set<String> entries()
    {
        Set<String> set = new HashSet<String>();
        List list = (List)display.getCurrent();
        for (int i=0; i<list.size(); ++i)
            set.add(list.getString(i));
        return set;
    }

    private void command(String label) throws Exception
    {
        Displayable current = display.getCurrent();
        // Displayable has no public list of its commands, so its declared getCommands is called by
        // reflection; the first command whose label matches is fired.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>)commands.invoke(current))
            if (((Command)c).getLabel().equals(label)) {
                display.commandAction((Command)c, current);
                return;
            }
        fail("no command " + label + " on " + current.getTitle());
    }

    private String text()
    {
        // Joins the text of each StringItem with no separator, so assertions compare against the
        // joined text, e.g. exactly No records on an empty table.
        StringBuffer text = new StringBuffer();
        Form form = (Form)display.getCurrent();
        for (int i=0; i<form.size(); ++i)
            if (form.get(i) instanceof StringItem)
                text.append(((StringItem)form.get(i)).getText());
        return text.toString();
    }

    private void type(String name)
    {
        // Sets every TextField on the form, which fits the name forms used here, each with one
        // field.
        Form form = (Form)display.getCurrent();
        for (int i=0; i<form.size(); ++i)
            if (form.get(i) instanceof TextField)
                ((TextField)form.get(i)).setString(name);
    }

    /** The 128x128 area as the MIDlet paints it now. */
    private int[] paint()
    {
        // The game is painted into a mutable image, and getRGB unpacks it row by row, so pixel (x,
        // y) sits at y*128 + x.
        Image image = Image.createImage(128, 128);
        midlet.paintScreen(image.getGraphics());
        int[] rgb = new int[128*128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    /** Hearts drawn 7 pixels apart at the top left: one fewer than the lives. */
    private int hearts()
    {
        int[] rgb = paint();
        int n = 0;
        // Compares pixels on row 4 at x = 4, 11, 18, ... with the first. Easy starts with 4 lives
        // and so shows 3 hearts; Hard starts with 2 lives and shows 1. The limit of 8 keeps the
        // reads on the row.
        while (n < 8 && rgb[4*128 + 4 + 7*n] == rgb[4*128 + 4])
            ++n;
        return n;
    }

    private byte[] options() throws Exception
    {
        // Record 1 of the store named after the game holds the options; passing false makes the
        // open fail instead of creating a missing store.
        RecordStore store = RecordStore.openRecordStore(new TankGame().getGameName(), false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    private void newGame(String difficulty) throws Exception
    {
        key(KEY_5);
        screen("Main menu");
        select("New game");
        screen("Difficulty");
        select(difficulty);
        waitFor("play", 5, () -> midlet.state == 4);
    }

    private void pause() throws Exception
    {
        // Star moves the state to 7, and the main menu then replaces the canvas.
        key(KEY_STAR);
        waitFor("pause", 5, () -> midlet.state == 7);
        screen("Main menu");
    }

    private void save(String name) throws Exception
    {
        // Goes from the paused main menu to a new slot and names it; saving under an existing name
        // leads to a Confirm screen instead, which the caller handles.
        select("Saved games");
        screen("Saved games");
        select("Save game");
        screen("Save game");
        select("<New save>");
        command("Save");
        screen("Save as");
        type(name);
        command("OK");
    }

    /** Plays hard with no keys until the game is lost, then records a score under name. */
    private void playToRecord(String name) throws Exception
    {
        newGame("Hard");
        // Hard with no keys held loses every life unaided, which can take long, hence the 180
        // second bound.
        waitFor("game over", 180, () -> midlet.state == 6);
        waitFor("the game over picture", 5, () -> midlet.ready);
        assertNotEquals(0xffff0000, paint()[64*128 + 64]);
        // Presses 5 every 50 ms until the game over picture gives way to the Game over form.
        while (midlet.state == 6)
            key(KEY_5);
        screen("Game over");
        assertTrue(text().startsWith("Score: "));
        command("Record");
        screen("New record");
        type(name);
        command("OK");
        screen("High scores");
        // The new name stands at rank 1, shown as 1. followed by the name.
        assertTrue(text().contains("1." + name));
    }

    @Test
    public void startLoadsEverythingAndShowsTheSplash()
    {
        assertEquals(6, midlet.sounds.length);
        assertNotNull(midlet.scoreDigits);
        assertNotEquals(0xffff0000, paint()[64*128 + 64]);
    }

    @Test
    public void aKeyOpensTheMainMenu() throws Exception
    {
        key(KEY_5);
        screen("Main menu");
        assertTrue(entries().contains("New game"));
        assertFalse(entries().contains("Continue"));
    }

    @Test
    public void newGameStartsPlayAtTheChosenDifficulty() throws Exception
    {
        newGame("Hard");
        assertEquals(1, hearts());
    }

    @Test
    public void pauseAndContinue() throws Exception
    {
        newGame("Easy");
        assertEquals(3, hearts());
        pause();
        // While a game is paused, the menu offers Continue in place of New game.
        assertTrue(entries().contains("Continue"));
        assertFalse(entries().contains("New game"));
        select("Continue");
        waitFor("play again", 5, () -> midlet.state == 4);
        pause();
        // Back on the paused menu resumes play, as Continue does.
        command("Back");
        waitFor("play after Back", 5, () -> midlet.state == 4);
    }

    @Test
    public void saveToANewSlotThenOverwriteIt() throws Exception
    {
        newGame("Easy");
        pause();
        save("one");
        screen("Main menu");
        // The second save under the same name must ask for confirmation and then overwrite the
        // slot, leaving one entry.
        save("one");
        screen("Confirm");
        command("Yes");
        screen("Saved games");
        select("Load game");
        screen("Load game");
        assertEquals(1, ((List)display.getCurrent()).size());
        assertTrue(entries().contains("one"));
    }

    @Test
    public void aLoadedSlotGoesOn() throws Exception
    {
        newGame("Hard");
        pause();
        save("hard");
        screen("Main menu");
        select("Exit");
        screen("Exit");
        // Exit during a game asks about quitting the game rather than the program, and Yes returns
        // to the splash.
        assertEquals("Quit the running game?", text());
        command("Yes");
        waitFor("the splash", 5, () -> midlet.state == 1 && midlet.ready);
        newGame("Easy");
        assertEquals(3, hearts());
        pause();
        select("Saved games");
        screen("Saved games");
        select("Load game");
        screen("Load game");
        select("hard");
        waitFor("play", 5, () -> midlet.state == 4);
        // The Easy game showed 3 hearts, so 1 heart here shows that the difficulty came from the
        // loaded slot.
        assertEquals(1, hearts());
    }

    @Test
    public void gameOverLeadsToTheScoreAndARecord() throws Exception
    {
        playToRecord("ace");
        command("Continue");
        waitFor("the splash", 5, () -> midlet.state == 1);
    }

    @Test
    public void clearEmptiesTheHighScores() throws Exception
    {
        playToRecord("ace");
        command("Continue");
        waitFor("the splash", 5, () -> midlet.state == 1 && midlet.ready);
        key(KEY_5);
        screen("Main menu");
        select("High scores");
        screen("High scores");
        assertTrue(text().contains("ace"));
        command("Clear");
        screen("Confirm");
        command("Yes");
        screen("High scores");
        assertEquals("No records", text());
    }

    @Test
    public void settingsReachTheStore() throws Exception
    {
        // Both bits of mask 6 in the first option byte are set at first, and both are cleared once
        // Backlight and Sound are set to Off and the program exits.
        assertEquals(6, options()[0] & 6);
        key(KEY_5);
        screen("Main menu");
        select("Settings");
        screen("Settings");
        for (String setting : new String[] { "Backlight", "Sound" }) {
            select(setting);
            screen(setting);
            ((List)display.getCurrent()).setSelectedIndex(index("Off"), true);
            command("Back");
            screen("Settings");
        }
        command("Back");
        screen("Main menu");
        select("Exit");
        screen("Exit");
        command("Yes");
        assertEquals(0, options()[0] & 6);
    }

    @Test
    public void languageSwitchesAtOnceAndIsStored() throws Exception
    {
        key(KEY_5);
        screen("Main menu");
        select("Settings");
        screen("Settings");
        select("Language");
        screen("Language");
        select("Deutsch");
        screen("Sprache");
        // The second option byte holds 1 after choosing Deutsch, and the following titles are
        // German without a restart.
        assertEquals(1, options()[1]);
        command("Zurück");
        screen("Einstellungen");
    }

    @Test
    public void helpShowsTheKeys() throws Exception
    {
        key(KEY_5);
        screen("Main menu");
        select("Help");
        screen("Help");
        assertTrue(text().contains("5 or Fire"));
    }

    @Test
    public void exitEndsTheProgram() throws Exception
    {
        key(KEY_5);
        screen("Main menu");
        select("Exit");
        screen("Exit");
        assertEquals("Exit the program?", text());
        command("Yes");
        // The MIDlet has ended once the host no longer reports it as current.
        waitFor("the end", 5, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void theIdleSplashPlaysADemoUntilAKey() throws Exception
    {
        // Left idle on the splash, the MIDlet enters state 2, the demo, within 90 seconds.
        waitFor("the demo", 90, () -> midlet.state == 2);
        Set<Integer> prompt = new HashSet<Integer>();
        for (int i=0; i<20; ++i) {
            // Samples pixel (64, 96) twenty times over about 1.4 s; more than one colour there
            // shows the prompt changing during the demo.
            prompt.add(paint()[96*128 + 64]);
            Thread.sleep(70);
        }
        assertTrue(prompt.size() > 1);
        // The demo thread may end the demo as the key lands and show the splash: press again.
        for (int i=0; i<5 && midlet.state != 7; ++i) {
            key(KEY_5);
            Thread.sleep(500);
        }
        screen("Main menu");
        assertTrue(entries().contains("New game"));
    }
}
