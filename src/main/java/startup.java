/*
 * Runs a 128 by 128 arcade game as a MIDlet. A background thread in run() drives a state machine
 * (loading, splash, demo, game, game over, result screen, menu), while the Stage canvas paints
 * each state and turns key presses into a held-key bitmask on gun. Menus come from a binary script
 * of 16-bit words: showScreen builds each LCDUI screen from it, keeps a stack of screen offsets,
 * and routes commands by screen offset into handleCommand and onMenuAction. Settings, a high-score
 * table and named save slots share one record store, with record 1 holding the options and later
 * records holding the saves. Strings, packed images and sounds are loaded once at start in a fixed
 * order, and the engine object is the lock that keeps stepping, drawing and key changes apart.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.LCDLight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class startup extends MIDlet implements Runnable, CommandListener
{
    /**
     * Canvas size, read once in the Stage constructor. Drawing is still clipped to a fixed 128 by
     * 128 area, and these values only size the background fill.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Number of high-score entries kept. openStore sets it from its argument, and it is never read
     * back from the store.
     */
    private int scoreCount;
    private int slotCount;
    /**
     * Maximum name length in characters. storeSize budgets two bytes per character plus the
     * two-byte length prefix of each name.
     */
    private int keyLength;
    /**
     * Option bits with indexes 0 to 5. Bit index 1 holds the backlight setting and bit index 2 the
     * sound setting. Both are read at load and written by the on/off list.
     */
    private int flags;
    /**
     * Chosen language index. -1 means none has been chosen yet, so loadLanguages picks one from
     * the device locale.
     */
    private int language;
    /**
     * Both arrays have one spare entry past scoreCount, where insertScore parks a score that drops
     * off the end of the table.
     */
    private String[] scoreNames;
    private int[] scoreValues;
    /**
     * Save slot names by slot index; null marks a free slot.
     */
    private String[] slotNames;
    /**
     * Set when options or scores differ from what is stored. flushStore clears it, and saveAndExit
     * writes only when it is set.
     */
    private boolean dirty;
    private String storeName;
    /**
     * Byte size of each save record; writeRecord pads shorter data up to this size.
     */
    private int recordSize;
    /**
     * Cleared when openStore fails. readRecord and writeRecord then throw, and flushStore does
     * nothing.
     */
    public boolean storeReady = true;
    private String[] langTitles;
    private String[] langCodes;
    private String[] langPaths;
    /**
     * Starts at -1 so that the first selectLanguage call always loads a string table.
     */
    private int langIndex = -1;
    private String locale;
    private String[] strings;
    /**
     * Shared byte blocks that readCompressed inserts for chunks that do not carry their own. They
     * exist only while loadImages runs.
     */
    private byte[][] imageBlocks = null;
    /**
     * Which shared block readCompressed inserts for the entry being read; loadImages sets it for
     * each entry.
     */
    public int blockIndex;
    /**
     * Loaded resources by index. Each is an Image, raw PNG bytes or a path String, depending on
     * the entry flags, and getImage accepts all three.
     */
    private Object[] resources;
    /**
     * Menu script as 16-bit words. Every screen is identified by the offset where its record
     * starts in this array.
     */
    private short[] script;
    /**
     * Stack of screen offsets, ten deep. navTop is the index of the top entry, and -1 when no
     * script screen is shown.
     */
    private short[] navStack;
    private int navTop;
    /**
     * For each shown item of a script-built screen, its item id and target offset, indexed by the
     * item's position in the list (at most 32).
     */
    private short[] itemIds;
    private short[] itemTargets;
    /**
     * Script offset of each command on the current screen, indexed by the priority given to its
     * Command (at most 16).
     */
    private short[] cmdIds;
    public Displayable current;
    /**
     * Kind bits of the current screen. The value 1 runs handleSelection when the screen is left,
     * and the value 2 marks a screen built by createScreen.
     */
    private int screenFlags;
    /**
     * Offset of the current screen's record, or -1. The switches in the menu handlers key on these
     * offsets.
     */
    private int screenId;
    private int pendingFlag;
    private int exitState;
    /**
     * Item id chosen to open the current screen. Screen 140 uses it to tell whether it edits the
     * light setting or the sound setting.
     */
    private int selectedKey;
    /**
     * Displayable shown when the screen stack empties; loadScript sets it to the Stage canvas.
     */
    private Displayable returnScreen;
    private boolean scriptMode;
    public Sound[] sounds;
    /**
     * Every sound whose clip was created; stopSounds stops all of them.
     */
    private Vector playing = new Vector();
    /**
     * Target length of one game tick in milliseconds, taken from the engine when a game starts.
     */
    private int tickDelay;
    private int score;
    /**
     * How the last game ended: 1 when engine.screen was null at the end, otherwise 2. It picks the
     * game-over image.
     */
    private int outcome;
    private TankGame engine;
    public Gun[] guns;
    public Gun gun;
    private String inputText;
    private int pendingSlot;
    private boolean paused;
    private boolean soundOn;
    private boolean lightOn;
    /**
     * Set when the next splash or game-over state should start its tune. The run loop plays that
     * tune at most once per entry into the state.
     */
    private boolean tunePending = true;
    private Stage stage;
    private Display display;
    private boolean running;
    private int frame;
    /**
     * Top-level state: -1 before start, 0 loading, 1 splash, 2 demo, 4 game running, 5 result
     * screen, 6 game-over splash, 7 script menu.
     */
    public int state = -1;
    /**
     * State before the last setState. Menus use it to tell whether they were opened from a running
     * game (4).
     */
    private int prevState;
    /**
     * Loading counter shown by drawLogo; the bar is full once it reaches progressMax.
     */
    private int loadProgress;
    private int progressMax = 72;
    private boolean drawing;
    /**
     * When set, the next paint fills the whole canvas before drawing the 128 by 128 area. paint
     * clears it afterwards.
     */
    public boolean needsRedraw;
    /**
     * Set once a splash image has been painted. Key presses in the splash and game-over states
     * wait for it.
     */
    public boolean ready;
    /**
     * Game mode passed to the engine; -1 marks the demo.
     */
    private int difficulty;
    private boolean gameLoaded;
    private Image logo;
    private Image menuIcon;
    /**
     * Name of the current loading step, shown in the error alert if loading fails.
     */
    public String loadStage = "";
    /**
     * Time at the start of the current run-loop pass, in milliseconds. Tick timing and the sound
     * queue compare against it.
     */
    public long now;
    /**
     * Ticks counted while the engine is not in status 2; it drives the 20-tick waits in the run
     * loop.
     */
    public int idleFrames;
    public DigitStrip scoreDigits;
    /**
     * Scratch layer lists for drawGame. Each frame fills them from both ends and clears each slot
     * as it is drawn; the length 41 matches the sprite count drawGame scans.
     */
    public Sprite[] fgSprites = new Sprite[41];
    public Sprite[] bgSprites = new Sprite[41];
    public int scoreX;
    public int scoreY;
    /**
     * The sound queue: the accepted sound's deadline, priority and index, plus a sound requested
     * this tick and not yet played. -1 means none.
     */
    public long soundDeadline = 0L;
    public int soundPriority = -1;
    public int soundIndex = -1;
    public int pendingSound = -1;

    /**
     * Turns the backlight on or off when the device supports it. Any exception is ignored, so
     * light control never stops the game.
     */
    private void setLight(boolean on)
    {
        try
        {
            if (LCDLight.isSupported())
            {
                if (on)
                {
                    LCDLight.on(1048575);
                }
                else
                {
                    LCDLight.off();
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Opens or creates the record store and loads options, scores and slot names into memory.
     * Record 1 holds the options, and record slot + 2 holds each save slot. On a first run it
     * writes defaults and reserves one empty record per slot, lowering slotCount if free space is
     * short. Any failure clears storeReady instead of throwing.
     */
    private void openStore(String name, int size, int keyLen, int slots, int scores) throws Exception
    {
        this.keyLength = keyLen;
        this.slotCount = slots;
        this.scoreCount = scores;
        this.storeName = name;
        this.slotNames = new String[this.slotCount];
        this.scoreNames = new String[this.scoreCount + 1];
        this.scoreValues = new int[this.scoreCount + 1];
        this.dirty = false;
        this.recordSize = size;
        RecordStore store = null;

        try
        {
            // Passing true creates the store when it does not exist, which is how a first run is
            // detected below.
            store = RecordStore.openRecordStore(this.storeName, true);

            if (store.getNumRecords() == 0)
            {
                // Defaults for a new store: bit indexes 0, 1 and 2 are set, so light and sound
                // start on. Language -1 lets the locale decide.
                this.setFlag(1, true);
                this.setFlag(0, true);
                this.setFlag(2, true);
                this.setOption(6, -1);
                int sizeNeeded = this.storeSize();
                int availSize = store.getSizeAvailable();
                // Number of slots that fit after the options record, allowing 16 bytes of overhead
                // per record. Example: 10000 bytes free, 331 for options and 484 per save give
                // (10000 - 331 - 16) / 500 = 19, so all 6 slots stay.
                int maxRecords = (availSize - sizeNeeded - 16) / (this.recordSize + 16);

                if (maxRecords < this.slotCount)
                {
                    this.slotCount = maxRecords;
                }

                // Added first, so the options get record id 1, as the slot + 2 offset expects.
                byte[] optionsData = this.buildOptions();
                store.addRecord(optionsData, 0, optionsData.length);
                optionsData = null;
                Runtime.getRuntime().gc();
                // One zero-filled record of recordSize + 16 bytes per slot reserves the space now,
                // so later saves can overwrite them with setRecord.
                byte[] recordData = new byte[this.recordSize + 16];

                for (int i = 0; i < this.slotCount; ++i)
                {
                    store.addRecord(recordData, 0, recordData.length);
                    Runtime.getRuntime().gc();
                }

                store.closeRecordStore();
                store = null;
                Runtime.getRuntime().gc();
            }
            else
            {
                // Layout as written by buildOptions: a flags byte, a language byte and a slot
                // count byte, then scoreCount name and score pairs, then one name per slot.
                byte[] data = store.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                this.flags = dis.readUnsignedByte();
                // Read as a signed byte so that a stored -1 language survives.
                this.language = dis.readByte();
                // The stored slot count replaces the argument, since it may have been lowered on
                // the first run.
                this.slotCount = dis.readUnsignedByte();

                for (int i = 0; i < this.scoreCount; ++i)
                {
                    String entryName = dis.readUTF();
                    int value = dis.readInt();

                    // Free entries are stored as empty names; they come back as null with a score
                    // of -1.
                    if (entryName.length() == 0)
                    {
                        entryName = null;
                        value = -1;
                    }

                    this.scoreNames[i] = entryName;
                    this.scoreValues[i] = value;
                }

                for (int i = 0; i < this.slotCount; ++i)
                {
                    String slotName = dis.readUTF();

                    if (slotName.length() == 0)
                    {
                        slotName = null;
                    }

                    this.slotNames[i] = slotName;
                }

                dis.close();
                data = null;
                store.closeRecordStore();
                store = null;
                Runtime.getRuntime().gc();
            }
        }
        catch (Exception e)
        {
            // Memory keeps its defaults, and later store calls check this flag.
            this.storeReady = false;
        }
    }

    /**
     * Fixed size of the options record, assuming at most two UTF-8 bytes per name character. With
     * names of 8 characters, 6 slots and 10 scores: 6 * 18 + 10 * 22 + 3 = 331 bytes.
     */
    private int storeSize()
    {
        return this.slotCount * (this.keyLength * 2 + 2) + this.scoreCount * (this.keyLength * 2 + 6) + 3;
    }

    /**
     * Serializes flags, language, slot count, scores and slot names in the order openStore reads
     * them. The result is zero-padded to storeSize so record 1 always has the same size.
     */
    private byte[] buildOptions() throws Exception
    {
        int maxLen = this.storeSize();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(maxLen);
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(this.flags);
        dos.writeByte(this.language);
        dos.writeByte(this.slotCount);

        for (int i = 0; i < this.scoreCount; ++i)
        {
            // Null entries are written as empty strings, which openStore turns back into null.
            if (this.scoreNames[i] == null)
            {
                dos.writeUTF("");
            }
            else
            {
                dos.writeUTF(this.scoreNames[i]);
            }

            dos.writeInt(this.scoreValues[i]);
        }

        for (int i = 0; i < this.slotCount; ++i)
        {
            if (this.slotNames[i] == null)
            {
                dos.writeUTF("");
            }
            else
            {
                dos.writeUTF(this.slotNames[i]);
            }
        }

        dos.flush();
        dos = null;
        Runtime.getRuntime().gc();

        // Names with many multi-byte characters can exceed the size budget; the exception
        // propagates to the caller.
        if (baos.size() > maxLen)
        {
            throw new Exception("Option data are too long");
        }

        int padLen = maxLen - baos.size();

        for (int i = 0; i < padLen; ++i)
        {
            baos.write(0);
        }

        baos.flush();
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Returns a stream over the record bytes of save slot slot. The store is closed before the
     * method returns.
     */
    private DataInputStream readRecord(int slot) throws Exception
    {
        if (!this.storeReady)
        {
            throw new Exception("Not enough free RMS");
        }
        else
        {
            try
            {
                // Record 1 is the options record and record ids start at 1, so slot 0 is record 2.
                int recordId = slot + 2;
                RecordStore store = RecordStore.openRecordStore(this.storeName, false);
                byte[] buffer = new byte[0];

                try
                {
                    buffer = store.getRecord(recordId);
                }
                finally
                {
                    store.closeRecordStore();
                }

                store = null;
                Runtime.getRuntime().gc();
                return new DataInputStream(new ByteArrayInputStream(buffer));
            }
            catch (RecordStoreException e)
            {
                // Record store errors become plain Exceptions, whose message the menu handlers
                // show in an alert.
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Counts filled high-score entries; createScreen shows an empty-table message when the count
     * is 0.
     */
    private int usedScoreCount()
    {
        int used = 0;

        for (int i = 0; i < this.scoreCount; ++i)
        {
            if (this.scoreNames[i] != null)
            {
                ++used;
            }
        }

        return used;
    }

    /**
     * Empties the table and marks it dirty only if an entry was present. Nothing is written until
     * flushStore runs.
     */
    private void clearScores()
    {
        for (int i = 0; i < this.scoreCount; ++i)
        {
            if (this.scoreNames[i] != null)
            {
                this.dirty = true;
            }

            this.scoreNames[i] = null;
            this.scoreValues[i] = -1;
        }
    }

    /**
     * Writes data under name, reusing the slot that already has this name or else the lowest free
     * one. It then rewrites the options record so the name is stored.
     */
    private void saveSlot(String name, byte[] data) throws Exception
    {
        int slot = this.findSlot(name);

        if (slot < 0)
        {
            slot = this.findFreeSlot();
        }

        if (slot < 0)
        {
            // Neither an existing slot nor a free one was found; callers show this message.
            throw new Exception("Disk full");
        }
        else
        {
            // The record is written before the name is recorded, so a write that throws leaves
            // slotNames unchanged.
            this.writeRecord(slot, data);
            this.slotNames[slot] = name;
            this.flushStore();
        }
    }

    /**
     * Overwrites the record of slot slot with data, padded with zeros to recordSize. Data longer
     * than recordSize is written as it is.
     */
    private void writeRecord(int slot, byte[] data) throws Exception
    {
        if (!this.storeReady)
        {
            throw new Exception("Not enough free RMS");
        }
        else
        {
            byte[] buf = data;

            if (data.length < this.recordSize)
            {
                buf = new byte[this.recordSize];

                for (int i = 0; i < data.length; ++i)
                {
                    buf[i] = data[i];
                }
            }

            int recordId = slot + 2;
            RecordStore store = RecordStore.openRecordStore(this.storeName, false);

            try
            {
                store.setRecord(recordId, buf, 0, buf.length);
            }
            finally
            {
                store.closeRecordStore();
            }

            buf = null;
            store = null;
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Counts named slots. The save and load lists show the first usedSlotCount names, which
     * assumes named slots come first; saveSlot keeps them packed by filling the lowest free index.
     */
    private int usedSlotCount()
    {
        int used = 0;

        for (int i = 0; i < this.slotCount; ++i)
        {
            if (this.slotNames[i] != null)
            {
                ++used;
            }
        }

        return used;
    }

    /**
     * Returns the lowest slot index with no name, or -1 when every slot is named.
     */
    private int findFreeSlot()
    {
        for (int i = 0; i < this.slotCount; ++i)
        {
            if (this.slotNames[i] == null)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the slot index whose name equals this one exactly (case-sensitive), or -1.
     */
    private int findSlot(String name)
    {
        for (int i = 0; i < this.slotCount; ++i)
        {
            String s = this.slotNames[i];

            if (s != null && s.equals(name))
            {
                return i;
            }
        }

        return -1;
    }

    private String slotName(int index)
    {
        return this.slotNames[index];
    }

    /**
     * Rewrites record 1 from memory and clears dirty. When the store failed to open, it returns
     * without writing and dirty stays set.
     */
    private void flushStore() throws Exception
    {
        if (this.storeReady)
        {
            byte[] opts = this.buildOptions();

            try
            {
                RecordStore store = RecordStore.openRecordStore(this.storeName, false);

                try
                {
                    store.setRecord(1, opts, 0, opts.length);
                }
                finally
                {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException e)
            {
                throw new Exception(e.getMessage());
            }

            opts = null;
            this.dirty = false;
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Sets or clears one option bit. Bit indexes outside 0 to 5 are ignored, and dirty is set only
     * when the value actually changes.
     */
    private void setFlag(int bit, boolean value)
    {
        int before = this.flags;

        if (bit <= 5 && bit >= 0)
        {
            if (value)
            {
                this.flags |= 1 << bit;
            }
            else
            {
                this.flags &= ~(1 << bit);
            }
        }

        if (before != this.flags)
        {
            this.dirty = true;
        }
    }

    /**
     * Tests one option bit; bit indexes outside 0 to 5 read as false.
     */
    private boolean hasFlag(int bit)
    {
        if (bit <= 5 && bit >= 0)
        {
            return (this.flags & 1 << bit) != 0;
        }
        else
        {
            return false;
        }
    }

    /**
     * Inserts a score into the descending table, shifting lower or equal scores down one place, so
     * a new score ranks above an equal one. Example with a table ending 50, 40, 30, 20, 10, 5:
     * inserting 45 shifts 40 through 5 down one place (5 into the spare entry) and stores 45 where
     * 40 was. A score below the last entry lands in the spare entry at index scoreCount and is not
     * shown.
     */
    private void insertScore(String name, int value)
    {
        int i;

        for (i = this.scoreCount - 1; i >= 0 && value >= this.scoreValues[i]; --i)
        {
            this.scoreValues[i + 1] = this.scoreValues[i];
            this.scoreNames[i + 1] = this.scoreNames[i];
        }

        this.scoreValues[i + 1] = value;
        this.scoreNames[i + 1] = name;

        // i starts at scoreCount - 1 and only falls, so this test holds on every call and the
        // table is always marked dirty.
        if (i < this.scoreCount)
        {
            this.dirty = true;
        }
    }

    /**
     * Last shown entry. The result screen offers the name-entry command only when the score
     * reaches this value.
     */
    private int lowestScore()
    {
        return this.scoreValues[this.scoreCount - 1];
    }

    /**
     * Option 6 is the language. Other ids change nothing, but they still compare against
     * getOption's -1 when setting dirty.
     */
    private void setOption(int id, int value)
    {
        if (this.getOption(id) != value)
        {
            this.dirty = true;
        }

        switch (id)
        {
            case 6:
                this.language = value;
                break;

            default:
                break;
        }
    }

    private int getOption(int id)
    {
        switch (id)
        {
            case 6:
                return this.language;

            default:
                return -1;
        }
    }

    private String scoreName(int i)
    {
        return this.scoreNames[i];
    }

    private int scoreValue(int i)
    {
        return this.scoreValues[i];
    }

    /**
     * Reads a string table: a count byte, then that many UTF strings. Empty strings become null
     * and '~' becomes a newline. The old table is replaced only after the new one is fully read,
     * so a failed read leaves the previous strings in place.
     */
    private void loadStrings(String stringsPath) throws IOException
    {
        Runtime.getRuntime().gc();
        InputStream is = this.getClass().getResourceAsStream(stringsPath);
        DataInputStream dis = new DataInputStream(is);
        int count = dis.readUnsignedByte();
        String[] newStrings = new String[count];

        for (int i = 0; i < count; ++i)
        {
            newStrings[i] = dis.readUTF();

            if (newStrings[i].length() == 0)
            {
                newStrings[i] = null;
            }
            else
            {
                newStrings[i] = newStrings[i].replace('~', '\n');
            }

            Runtime.getRuntime().gc();
        }

        this.strings = null;
        this.strings = newStrings;
        dis.close();
        dis = null;
        is = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Loads the strings for language index unless that language is already loaded or the index is
     * out of range. langIndex changes only after a successful load.
     */
    private void selectLanguage(int index) throws IOException
    {
        if (this.langIndex != index && index < this.langTitles.length && index >= 0)
        {
            this.loadStrings(this.langPaths[index]);
            this.langIndex = index;
        }
    }

    /**
     * Returns the index of the language whose code equals lang after trimming and lowercasing, or
     * -1.
     */
    private int findLanguage(String lang)
    {
        lang = lang.trim().toLowerCase();

        for (int i = 0; i < this.langCodes.length; ++i)
        {
            if (lang.equals(this.langCodes[i]))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads the language list (a count byte, then a title, a code and a string-file path for each
     * language) and loads one language's strings. A negative defaultIndex picks the language
     * matching the device locale, falling back to index 0. Any failure is rethrown as a bare
     * IOException.
     */
    private void loadLanguages(String langsPath, int defaultIndex) throws IOException
    {
        try
        {
            this.locale = System.getProperty("microedition.locale");

            if (this.locale == null)
            {
                this.locale = "en";
            }
            else
            {
                // Only the first two letters are compared, so a locale such as "de-AT" matches the
                // code "de". A locale shorter than two characters throws here, and loading fails.
                this.locale = this.locale.trim().toLowerCase().substring(0, 2);
            }

            Runtime.getRuntime().gc();
            InputStream is = this.getClass().getResourceAsStream(langsPath);
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readUnsignedByte();
            this.langTitles = new String[count];
            this.langCodes = new String[count];
            this.langPaths = new String[count];

            for (int i = 0; i < count; ++i)
            {
                this.langTitles[i] = dis.readUTF();
                this.langCodes[i] = dis.readUTF();
                this.langPaths[i] = dis.readUTF();
                Runtime.getRuntime().gc();
            }

            dis.close();
            dis = null;
            is = null;

            if (defaultIndex < 0)
            {
                defaultIndex = this.findLanguage(this.locale);
            }

            if (defaultIndex >= 0)
            {
                this.selectLanguage(defaultIndex);
            }
            else
            {
                this.selectLanguage(0);
            }

            Runtime.getRuntime().gc();
        }
        catch (Exception e)
        {
            throw new IOException();
        }
    }

    /**
     * Updates the CRC by one byte. The low byte of crc XOR value is shifted right eight times,
     * XOR-ing the constant whenever a 1 bit drops out, and the result is XOR-ed with crc shifted
     * right by 8. Callers carry the running value through and invert it once the chunk is done.
     */
    private int crcStep(int crc, byte value)
    {
        int temp = (crc ^ value) & 255;

        for (int i = 0; i < 8; ++i)
        {
            if ((temp & 1) == 0)
            {
                temp >>>= 1;
            }
            else
            {
                temp = temp >>> 1 ^ -306674912;
            }
        }

        return temp ^ crc >>> 8;
    }

    /**
     * Feeds the four bytes of value into the CRC, most significant first, in the same big-endian
     * order that DataOutputStream writes ints.
     */
    private int crc32(int crc, int value)
    {
        return this.crcStep(this.crcStep(this.crcStep(this.crcStep(crc, (byte)(value >>> 24)), (byte)(value >>> 16)), (byte)(value >>> 8)), (byte)value);
    }

    /*
     * Rebuilds a PNG stream (signature, chunks with CRCs, IEND) from the packed
     * chunk data; returns the raw bytes or a decoded Image.
     */
    public Object readCompressed(DataInputStream dis, boolean rawData) throws Exception
    {
        ByteArrayOutputStream baos = null;
        byte[] resultBytes = null;
        boolean embeddedPalette = false;
        // Packed form: an unsigned short giving the expected output size, then tagged chunks.
        // dataSize sizes the buffer and bounds the loop.
        int dataSize = dis.readUnsignedShort();
        baos = new ByteArrayOutputStream(dataSize);
        DataOutputStream dos = new DataOutputStream(baos);
        // The 8-byte stream signature comes first; the chunks follow it.
        dos.writeLong(-8552249625308161526L);
        int maxSize = dataSize;

        // The loop stops once fewer than 12 bytes of the expected size remain, which is exactly
        // the room needed for the 8 + 4 byte trailer written after the loop.
        while (baos.size() < maxSize - 12)
        {
            int v;
            int crc = 0;

            // A tag byte chooses how the next chunk is rebuilt. Each branch leaves in crc the
            // checksum written after the chunk.
            switch (dis.readUnsignedByte())
            {
                case 0:
                    // Header chunk. Width and height are single bytes here, so images are at most
                    // 255 pixels on a side, but they are written out as 4-byte ints.
                    int width = dis.readUnsignedByte();
                    int height = dis.readUnsignedByte();
                    int format = dis.readUnsignedByte();
                    // format packs the bit depth in the high nibble and the colour type in the low
                    // three bits, and its 8 bit selects 0 or 1 for the last header byte. Example:
                    // 0x83 gives depth 8, type 3 and a last byte of 0.
                    int bitDepth = format >> 4;
                    int colorType = format & 7;
                    // Starts from a fixed seed and folds in width, height, depth and type in the
                    // order they are written; the two zero bytes and the last byte are folded in
                    // below.
                    int headerCrc = this.crcStep(this.crcStep(this.crc32(this.crc32(1465799157, width), height), (byte)bitDepth), (byte)colorType);
                    dos.writeLong(57064047698L);
                    dos.writeInt(width);
                    dos.writeInt(height);
                    dos.writeByte(bitDepth);
                    dos.writeByte(colorType);
                    dos.writeShort(0);
                    crc = this.crcStep(this.crcStep(headerCrc, (byte)0), (byte)0);

                    if ((format & 8) == 0)
                    {
                        dos.writeByte(0);
                        crc = this.crcStep(crc, (byte)0);
                    }
                    else
                    {
                        dos.writeByte(1);
                        crc = this.crcStep(crc, (byte)1);
                    }

                    break;

                case 1:
                    // Lengths take one or two bytes. Below 128 the byte is the length; otherwise
                    // its low 7 bits are the high byte of a 15-bit length. Example: 0x81 0x20
                    // gives 1 * 256 + 32 = 288.
                    int maskLength = dis.readUnsignedByte();

                    if (maskLength >= 128)
                    {
                        maskLength = (maskLength & 127) << 8 | dis.readUnsignedByte();
                    }

                    dos.writeInt(maskLength);
                    dos.writeInt(1347179589);
                    // Each data chunk starts crc from a fixed seed for its kind, then folds in
                    // every copied byte.
                    crc = -1269336406;

                    for (int i = 0; i < maskLength; ++i)
                    {
                        v = dis.read();
                        dos.writeByte(v);
                        crc = this.crcStep(crc, (byte)v);
                    }

                    // When the stream carries a chunk of this kind, the shared block is not
                    // inserted later.
                    embeddedPalette = true;
                    break;

                case 2:
                    // Before the first chunk of this kind, if no tag-1 chunk came first, the
                    // shared block for blockIndex is copied in as it is. maxSize grows by the
                    // block's length so the loop bound still leaves room for the whole stream.
                    if (!embeddedPalette && this.imageBlocks != null && this.imageBlocks.length > this.blockIndex)
                    {
                        dos.write(this.imageBlocks[this.blockIndex]);
                        maxSize += this.imageBlocks[this.blockIndex].length;
                        embeddedPalette = true;
                    }

                    int dataLength = dis.readUnsignedByte();

                    if (dataLength >= 128)
                    {
                        dataLength = (dataLength & 127) << 8 | dis.readUnsignedByte();
                    }

                    dos.writeInt(dataLength);
                    dos.writeInt(1229209940);
                    crc = -900662815;

                    for (int i = 0; i < dataLength; ++i)
                    {
                        v = dis.read();
                        dos.writeByte(v);
                        crc = this.crcStep(crc, (byte)v);
                    }

                    break;

                case 3:
                    if (!embeddedPalette && this.imageBlocks != null && this.imageBlocks.length > this.blockIndex)
                    {
                        dos.write(this.imageBlocks[this.blockIndex]);
                        maxSize += this.imageBlocks[this.blockIndex].length;
                        embeddedPalette = true;
                    }

                    int blockLength = dis.readUnsignedByte();

                    if (blockLength >= 128)
                    {
                        blockLength = (blockLength & 127) << 8 | dis.readUnsignedByte();
                    }

                    dos.writeInt(blockLength);
                    dos.writeInt(1951551059);
                    crc = -918122701;

                    for (int i = 0; i < blockLength; ++i)
                    {
                        v = dis.read();
                        dos.writeByte(v);
                        crc = this.crcStep(crc, (byte)v);
                    }
            }

            // Each chunk ends with the inverted running CRC.
            dos.writeInt(~crc);
        }

        // Fixed closing chunk of 12 bytes.
        dos.writeLong(1229278788L);
        dos.writeInt(-1371381630);
        dos.flush();
        dos = null;
        resultBytes = baos.toByteArray();
        baos.close();
        baos = null;

        // With rawData the rebuilt bytes are returned for getImage to decode later; otherwise they
        // are decoded now.
        if (rawData)
        {
            return resultBytes;
        }
        else
        {
            Image finalImage = Image.createImage(resultBytes, 0, resultBytes.length);
            resultBytes = null;
            return finalImage;
        }
    }

    /**
     * Fills resources from the packed images file: a count byte, then entries that each start with
     * a flags byte. Flags 3 and 19 load shared blocks and do not use up an entry. Flags 1 makes an
     * alias to another index, resolved after the loop. Other entries hold a stored PNG, a path or
     * a packed image for readCompressed. Each decoded entry advances loadProgress, and the canvas
     * is repainted at most every 250 ms.
     */
    private void loadImages(String imagesPath) throws Exception
    {
        Runtime.getRuntime().gc();
        InputStream is = this.getClass().getResourceAsStream(imagesPath);
        DataInputStream dis = new DataInputStream(is);
        int count = dis.readUnsignedByte();
        long lastUpdate = System.currentTimeMillis();
        this.resources = new Object[count];

        try
        {
            for (int i = 0; i < count; ++i)
            {
                int flags = dis.readUnsignedByte();
                // Entries use block 0 unless flag 16 picks another block.
                this.blockIndex = 0;

                // Loads one shared block into position 0; --i keeps it from using up an entry.
                if (flags == 3)
                {
                    if (this.imageBlocks == null)
                    {
                        this.imageBlocks = new byte[1][];
                    }

                    this.imageBlocks[0] = new byte[dis.readUnsignedShort()];
                    dis.readFully(this.imageBlocks[0]);
                    --i;
                }
                else if (flags == 19)
                {
                    // Loads a list of shared blocks. The array is reallocated only when it is too
                    // small, so positions beyond blockCount may keep blocks from an earlier list.
                    int blockCount = dis.readUnsignedByte();

                    if (this.imageBlocks == null || this.imageBlocks.length < blockCount)
                    {
                        this.imageBlocks = new byte[blockCount][];
                    }

                    for (int j = 0; j < blockCount; ++j)
                    {
                        this.imageBlocks[j] = new byte[dis.readUnsignedShort()];
                        dis.readFully(this.imageBlocks[j]);
                    }

                    --i;
                }
                else
                {
                    // Flag 16 adds a block-index byte. The flag is then cleared so the checks
                    // below see the plain flags.
                    if ((flags & 16) != 0)
                    {
                        this.blockIndex = dis.readUnsignedByte();
                        flags &= -17;
                    }

                    int imageIndex = dis.readUnsignedByte();

                    // Alias: the byte names another index, kept as a Short until all entries are
                    // loaded.
                    if (flags == 1)
                    {
                        Short shortValue = new Short((short)dis.readUnsignedByte());
                        this.resources[imageIndex] = shortValue;
                    }
                    else
                    {
                        byte[] rawData = null;
                        this.resources[imageIndex] = null;

                        try
                        {
                            // Flag 4 adds an unsigned short, which is read and discarded.
                            if ((flags & 4) != 0)
                            {
                                dis.readUnsignedShort();
                            }

                            // Flag 32 marks a complete PNG. When flags 1 and 2 are also set (35 in
                            // all), nothing is read and the entry becomes the path "<directory of
                            // imagesPath>/<index>.png", which getImage loads on each use. Example:
                            // "/res/images.bin" with index 7 gives "/res/7.png".
                            if ((flags & 32) != 0)
                            {
                                if ((flags & 35) == 35)
                                {
                                    String path = imagesPath.substring(0, imagesPath.lastIndexOf(47)) + "/" + imageIndex + ".png";
                                    this.resources[imageIndex] = path;
                                }
                                else
                                {
                                    rawData = new byte[dis.readUnsignedShort()];
                                    dis.readFully(rawData);

                                    // Flag 2 keeps the bytes so getImage decodes them on demand;
                                    // otherwise they are decoded now.
                                    if ((flags & 2) != 0)
                                    {
                                        this.resources[imageIndex] = rawData;
                                    }
                                    else
                                    {
                                        this.resources[imageIndex] = Image.createImage(rawData, 0, rawData.length);
                                    }

                                    rawData = null;
                                }
                            }
                            else if ((flags & 2) != 0)
                            {
                                // Without flag 32 the entry is a packed image rebuilt by
                                // readCompressed, returned as bytes under flag 2.
                                this.resources[imageIndex] = this.readCompressed(dis, true);
                            }
                            else
                            {
                                this.resources[imageIndex] = this.readCompressed(dis, false);
                            }
                        }
                        catch (Exception e) {}

                        // An entry whose read or decode throws stays null, and loading carries on
                        // with the next entry.
                        rawData = null;
                        Runtime.getRuntime().gc();
                        this.loadProgress++;

                        // Repaints at most every 250 ms, because each repaint waits until the
                        // paint has finished.
                        if (System.currentTimeMillis() - lastUpdate > 250L)
                        {
                            lastUpdate = System.currentTimeMillis();
                            this.repaint();
                        }
                    }
                }
            }

            // Resolves aliases in one pass over the indices, copying whatever the referenced
            // position holds.
            for (int i = 0; i < count; ++i)
            {
                if (this.resources[i] instanceof Short)
                {
                    short refIndex = ((Short)this.resources[i]).shortValue();
                    this.resources[i] = this.resources[refIndex];
                }
            }

        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e) {}

                is = null;
            }

            dis = null;
            // Shared blocks are needed only during loading, so they are dropped even when loading
            // fails.
            this.imageBlocks = null;
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Returns the image at index, decoding on demand. A path is loaded on every call, giving a 1
     * by 1 image if that fails, and raw bytes are decoded on every call.
     */
    private Image getImage(int index)
    {
        Object obj = this.resources[index];

        if (obj instanceof Image)
        {
            return (Image)obj;
        }
        else if (obj instanceof String)
        {
            try
            {
                return Image.createImage((String)obj);
            }
            catch (Exception e)
            {
                return Image.createImage(1, 1);
            }
        }
        else
        {
            return Image.createImage((byte[])obj, 0, ((byte[])obj).length);
        }
    }

    /**
     * Routes LCDUI commands from script screens. Selections in implicit lists arrive as
     * Command.SCREEN (List.SELECT_COMMAND), Back pops the screen stack, and item commands go to
     * handleCommand with the screen offset and the command's script offset.
     */
    public final synchronized void commandAction(Command cmd, Displayable screen)
    {
        int commandType = cmd.getCommandType();
        // Commands are created with their cmdIndex as priority, so the priority leads back to the
        // script offset recorded for them.
        short commandId = this.cmdIds[cmd.getPriority()];

        switch (commandType)
        {
            case Command.SCREEN:
                // Screens built by createScreen pass the raw selected index, which for the load
                // list is the slot number.
                if ((this.screenFlags & 2) != 0)
                {
                    int itemIndex = ((List)this.current).getSelectedIndex();
                    this.onMenuAction(this.screenId, itemIndex);
                }
                else
                {
                    // Script-built lists recorded only their shown items, in order, so the
                    // selected index matches the entries in itemIds and itemTargets.
                    int commandIndex = ((List)this.current).getSelectedIndex();
                    short target = this.itemTargets[commandIndex];
                    short itemId = this.itemIds[commandIndex];

                    // A negative target means the item acts in place. A target of zero or more is
                    // the script offset of the next screen to open, and the item id is
                    // remembered in selectedKey for that screen.
                    if (target < 0)
                    {
                        this.onMenuAction(this.screenId, itemId);
                    }
                    else
                    {
                        this.selectedKey = itemId;
                        this.showScreen(target);
                    }
                }

                return;

            case Command.BACK:
                // popScreen returns true only when no script screen is left, and the game then
                // goes back to the state it had before the menu. Example: Back on the bottom menu
                // opened during a game (state 7, prevState 4) resumes state 4.
                if (this.popScreen())
                {
                    this.setState(this.prevState);
                }

                break;

            // Item commands receive the selected index when the current screen is a List,
            // otherwise -1.
            case Command.ITEM:
                int selectedIndex = -1;

                if (this.current instanceof List)
                {
                    selectedIndex = ((List)this.current).getSelectedIndex();
                }

                this.handleCommand(this.current, this.screenId, commandId, selectedIndex);
        }
    }

    /**
     * Loads the menu script (a word count, then that many shorts) and resets the screen stack and
     * the per-screen tables. returnDisplay is where returnToBase goes when the stack empties.
     */
    private void loadScript(String scriptPath, Displayable returnDisplay) throws Exception
    {
        this.scriptMode = true;
        this.returnScreen = returnDisplay;
        InputStream is = this.getClass().getResourceAsStream(scriptPath);
        DataInputStream dis = new DataInputStream(is);
        int scriptLength = dis.readUnsignedShort();
        this.script = new short[scriptLength];

        for (int i = 0; i < scriptLength; ++i)
        {
            this.script[i] = dis.readShort();
        }

        dis.close();
        dis = null;
        is = null;
        // Fixed limits: ten nested screens, 32 items and 16 commands per screen.
        this.navStack = new short[10];
        this.navTop = -1;
        this.itemIds = new short[32];
        this.itemTargets = new short[32];
        this.cmdIds = new short[16];
        this.screenId = -1;
        this.pendingFlag = -1;
        this.exitState = -1;
        this.screenFlags = 0;
    }

    /**
     * Shows the current script screen again. forceReload rebuilds it from the script, as after a
     * language change, so its texts use the new strings.
     */
    private void restoreScreen(boolean forceReload)
    {
        if (this.navTop >= 0)
        {
            if (this.screenId >= 0)
            {
                if (this.current != null && !forceReload)
                {
                    this.display.setCurrent(this.current);
                }
                else
                {
                    // showScreen pushes the offset again, so the top entry is popped first and the
                    // stack depth stays the same.
                    --this.navTop;
                    this.showScreen(this.screenId);
                }
            }

            Runtime.getRuntime().gc();
        }
    }

    /**
     * Builds and shows the screen whose record starts at pc, then pushes that offset. Record
     * layout: a kind-and-title word, a flags word, two words kept as pendingFlag and exitState,
     * the item count, five words per item, then a command count and two words per command. Screens
     * with kind value 2 are built by createScreen instead, but their commands are still read from
     * the script right after the item count.
     */
    private void showScreen(int pc)
    {
        int startPc = pc;
        // The previous screen is left first, so its selection is applied before it is discarded.
        this.leaveScreen();
        // High byte: kind bits. Low byte: index of the title string.
        short screen = this.script[pc++];
        int screenKind = screen >>> 8;
        int titleIndex = screen & 255;
        short flags = this.script[pc++];
        short onVisit = this.script[pc++];
        short onLeave = this.script[pc++];
        short itemCount = this.script[pc++];
        int isForm = 0;
        String title = this.strings[titleIndex];

        if ((screenKind & 2) != 0)
        {
            this.current = this.createScreen(startPc);
        }
        else
        {
            // Flag bit 1 makes an implicit List. Otherwise the screen is a Form, and isForm
            // records that for the item cases.
            if ((flags & 1) != 0)
            {
                this.current = new List(title, List.IMPLICIT);
            }
            else
            {
                this.current = new Form(title);
                isForm = 1;
            }

            int itemIndex = 0;

            // Each item has an id-and-type word, a text-kind-and-flags word, a label string index,
            // an image resource index (-1 for none) and a target offset (negative to act in
            // place).
            for (int i = 0; i < itemCount; ++i)
            {
                short ref = this.script[pc++];
                int itemId = ref >>> 8;
                int itemType = ref & 255;
                ref = this.script[pc++];
                int textKind = ref >>> 8;
                int itemFlags = ref & 255;
                short labelIndex = this.script[pc++];
                short imageIndex = this.script[pc++];
                short target = this.script[pc++];

                // Items with flag value 1 appear only when isVisible allows them on this screen.
                if ((itemFlags & 1) == 0 || this.isVisible(startPc, itemId))
                {
                    // Text kind 1 appends a list entry, kind 2 a static text in a Form, and kind 8
                    // an item supplied by getItem.
                    switch (textKind)
                    {
                        case 1:
                            String label = this.strings[labelIndex];
                            Image img = null;

                            if (imageIndex >= 0)
                            {
                                // The resource must have been decoded to an Image during loading.
                                img = (Image)this.resources[imageIndex];
                            }

                            ((List)this.current).append(label, img);
                            break;

                        case 2:
                            String text = null;

                            if (labelIndex >= 0)
                            {
                                text = this.strings[labelIndex];
                            }

                            StringItem viewItem = new StringItem(null, text);
                            ((Form)this.current).append(viewItem);
                            break;

                        // Dynamic item: a Form receives a String or an Item such as a TextField,
                        // while a List asks getItem twice, once for the label and once for the
                        // icon.
                        case 8:
                            if (isForm != 0)
                            {
                                Object item = this.getItem(startPc, itemId, false);

                                if (item instanceof String)
                                {
                                    ((Form)this.current).append((String)item);
                                }
                                else
                                {
                                    ((Form)this.current).append((Item)item);
                                }
                            }
                            else
                            {
                                String itemLabel = (String)this.getItem(startPc, itemId, false);
                                Image itemIcon = (Image)this.getItem(startPc, itemId, true);
                                ((List)this.current).append(itemLabel, itemIcon);
                            }
                    }

                    // Entries follow the order of shown items, which commandAction relies on to
                    // map a list index back to an item.
                    this.itemTargets[itemIndex] = target;
                    this.itemIds[itemIndex++] = (short)itemId;
                }
            }
        }

        // Commands follow the items. Each has a flags word, then the offset of a word that holds
        // the command kind (high byte) and the label string index (low byte); that offset becomes
        // the command's id.
        short menuCount = this.script[pc++];
        int cmdIndex = 0;

        for (int i = 0; i < menuCount; ++i)
        {
            short menuFlags = this.script[pc++];
            short labelRef = this.script[pc++];
            int cmdId = labelRef;
            labelRef = this.script[labelRef];
            int cmdKind = labelRef >>> 8;
            int varRef = labelRef & 255;

            // Commands with flag value 1 appear only when isEnabled allows them.
            if ((menuFlags & 1) == 0 || this.isEnabled(startPc, cmdId))
            {
                String label = this.strings[varRef];
                Command newCmd = null;

                // Kind 0 makes a Back command and kind 1 an Item command. cmdIndex is used as the
                // priority so commandAction can map the command back.
                if (cmdKind == 0)
                {
                    newCmd = new Command(label, Command.BACK, cmdIndex);
                }

                if (cmdKind == 1)
                {
                    newCmd = new Command(label, Command.ITEM, cmdIndex);
                }

                this.cmdIds[cmdIndex++] = (short)cmdId;
                this.current.addCommand(newCmd);
            }
        }

        // A screen's identity is its start offset; it is pushed so that Back can return to it.
        this.screenId = startPc;
        this.navStack[++this.navTop] = (short)this.screenId;
        this.pendingFlag = onVisit;
        this.exitState = onLeave;
        this.screenFlags = screenKind;
        this.display.setCurrent(this.current);
        this.current.setCommandListener(this);
        Runtime.getRuntime().gc();
    }

    /**
     * Detaches the current screen. Screens with kind value 1 first store their selection through
     * handleSelection.
     */
    private void leaveScreen()
    {
        if (this.current != null)
        {
            if ((this.screenFlags & 1) != 0)
            {
                this.handleSelection(this.current, this.screenId);
            }

            this.current.setCommandListener(null);
            this.current = null;
        }
    }

    /**
     * Leaves the menu system: empties the stack and shows returnScreen unless it is already
     * current.
     */
    private void returnToBase()
    {
        this.leaveScreen();
        this.navTop = -1;
        Displayable curr = this.display.getCurrent();

        if (curr == null || !curr.equals(this.returnScreen))
        {
            this.display.setCurrent(this.returnScreen);
        }

        Runtime.getRuntime().gc();
    }

    /**
     * Returns the offset of the screen under the top one, or -1. handleCommand uses it to tell
     * which flow opened a shared screen.
     */
    private int peekScreen()
    {
        int newTop = this.navTop - 1;
        return newTop < 0 ? -1 : this.navStack[newTop];
    }

    /**
     * Goes back one screen. Example: with stack A, B, C and navTop 2, navTop drops to 1,
     * showScreen(B) pushes B at index 2, and the final decrement leaves navTop at 1 with B on top.
     * Returns true when the base display is reached instead.
     */
    private boolean popScreen()
    {
        if (this.navTop < 0)
        {
            return true;
        }
        else if (this.navTop == 0)
        {
            this.returnToBase();
            return true;
        }
        else
        {
            this.leaveScreen();
            this.showScreen(this.navStack[--this.navTop]);
            --this.navTop;
            return false;
        }
    }

    /**
     * Drops howMuch screens and rebuilds the one then on top, or returns to the base display when
     * not enough remain. Example: with navTop 3, popScreens(3) shows navStack[0]; with navTop 2 it
     * returns to the base display.
     */
    private boolean popScreens(int howMuch)
    {
        int target = this.navTop - howMuch;

        if (target < 0)
        {
            this.returnToBase();
            return true;
        }
        else
        {
            this.leaveScreen();
            short destScreen = this.navStack[target];
            this.navTop = target;
            this.showScreen(destScreen);
            --this.navTop;
            return false;
        }
    }

    /*
     * Hook called once the sound bank has been loaded.
     */
    public void onSoundsLoaded() {}

    /**
     * Restarts the clip when sound is on. With wait set, the calling thread blocks for the sound's
     * duration in milliseconds.
     */
    public void playSound(Sound snd, boolean wait)
    {
        if (this.soundOn)
        {
            snd.clip.stop();
            snd.clip.play(1, 5);

            if (wait)
            {
                try
                {
                    Thread.sleep(snd.duration);
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Stops every clip that was created, not only the ones playing, while holding the list's lock.
     */
    public void stopSounds()
    {
        synchronized (this.playing)
        {
            for (int i = 0; i < this.playing.size(); ++i)
            {
                ((Sound)this.playing.elementAt(i)).clip.stop();
            }
        }
    }

    public void stopSound(Sound snd)
    {
        snd.clip.stop();
    }

    /**
     * Builds the clip from the sound's bytes, mapping sound types 2, 3 and 4 to AudioClip formats
     * 3, 2 and 1; any other type throws. The byte data is released once the clip exists.
     */
    public void initSound(Sound snd) throws Exception
    {
        byte[] data = snd.getData();
        int format;

        switch (snd.type)
        {
            case 2:
                format = 3;
                break;

            case 3:
                format = 2;
                break;

            case 4:
                format = 1;
                break;

            default:
                throw new IOException("Unknown melody type #" + snd.type);
        }

        snd.clip = new AudioClip(format, data, 0, data.length);
        snd.releaseData();
        this.playing.addElement(snd);
    }

    /**
     * Reads a count byte and one Sound per entry from the stream, then builds every clip. All
     * entries are read before any clip is built. A sound of unknown type throws and stops loading.
     */
    public void loadSounds(String soundsPath) throws Exception
    {
        Runtime.getRuntime().gc();
        InputStream is = this.getClass().getResourceAsStream(soundsPath);
        DataInputStream dis = new DataInputStream(is);
        int soundCount = dis.readUnsignedByte();
        this.sounds = new Sound[soundCount];

        for (int i = 0; i < soundCount; ++i)
        {
            this.sounds[i] = new Sound(i, dis);
            Runtime.getRuntime().gc();
        }

        for (int i = 0; i < soundCount; ++i)
        {
            this.initSound(this.sounds[i]);
        }

        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e) {}

            is = null;
        }

        dis = null;
        Runtime.getRuntime().gc();
        this.onSoundsLoaded();
    }

    @Override
    public void startApp() throws MIDletStateChangeException
    {
        // A state of 0 or more means the app has already been started, so resuming changes
        // nothing.
        if (this.state >= 0)
        {
            /*
             * resuming
             */
        }
        else
        {
            this.running = true;
            this.frame = 0;
            this.loadProgress = 0;
            this.display = Display.getDisplay(this);
            this.stage = new Stage(this);
            this.display.setCurrent(this.stage);

            // The logo and the menu icon are optional. Without them, the loading screen and the
            // in-game icon are not drawn.
            try
            {
                this.logo = Image.createImage("/res/logo.png");
            }
            catch (Exception e)
            {
                this.logo = null;
            }

            try
            {
                this.menuIcon = Image.createImage("/res/menu_icon.png");
            }
            catch (Exception e)
            {
                this.menuIcon = null;
            }

            // State 0 is entered before the thread starts, so the first loop pass runs the loading
            // step.
            this.setState(0);
            this.gun = new Gun(0);
            this.guns = new Gun[]{ this.gun };
            this.engine = new TankGame();
            new Thread(this).start();
        }
    }

    /**
     * Switches state and sets up its display. Sounds stop on every change except into the loading
     * state, the sound queue is cleared, frame restarts at 0 and the old state goes to prevState.
     * Ends with a synchronous repaint.
     */
    private void setState(int newState)
    {
        this.drawing = true;
        this.needsRedraw = true;

        if (newState != 0)
        {
            this.stopSounds();
        }

        this.soundIndex = this.soundPriority = this.pendingSound = -1;
        this.prevState = this.state;
        this.state = newState;
        this.frame = 0;

        switch (this.state)
        {
            // Splash: key presses wait in ready until the splash image has been painted.
            case 1:
                this.returnToBase();
                this.ready = false;
                break;

            // Demo: a negative difficulty makes startGame run the engine in mode 0 and stay in
            // state 2.
            case 2:
                this.difficulty = -1;
                this.gameLoaded = false;
                this.startGame();
                break;

            case 4:
                this.returnToBase();
                break;

            // tunePending is cleared so the game-over tune does not start again while the result
            // screen is open.
            case 5:
                this.tunePending = false;
                this.returnToBase();
                // 82 is the result screen's offset in the script; its commands lead to name entry
                // or back to the splash.
                this.showScreen(82);
                break;

            // Game-over splash: the tune plays once on the first loop pass.
            case 6:
                this.tunePending = true;
                this.returnToBase();
                this.ready = false;
                break;

            case 7:
                // Opens the menu at script offset 160, reached by a key from the splash, demo or
                // game. prevState decides which of its items show.
                this.showScreen(160);
                break;

            default:
                // States without their own screen go back to the canvas.
                this.display.setCurrent(this.stage);
        }

        this.repaint();
    }

    @Override
    public void destroyApp(boolean mandatory) throws MIDletStateChangeException
    {
        this.saveAndExit();
        this.notifyDestroyed();
    }

    @Override
    public void pauseApp()
    {
        this.notifyPaused();
    }

    /**
     * Main loop on its own thread. Each pass reads the clock, does the current state's work,
     * sleeps, refreshes the backlight every 32 passes and counts a frame. Loading and some state
     * changes continue without sleeping. The loop ends when running is cleared or the thread is
     * interrupted.
     */
    public void run()
    {
        while (this.running)
        {
            this.now = System.currentTimeMillis();
            // States without a case here, such as the menu state 7, only sleep 100 ms and count
            // frames; the engine is not stepped.
            long delay = 100L;

            switch (this.state)
            {
                case 0:
                    this.loadStage = "";

                    try
                    {
                        this.loadStage = "initing world";
                        this.engine.initSprites();
                        this.loadStage = "starting RMS";
                        // Store layout: names of up to 8 characters, 6 save slots and a 10-entry
                        // high-score table.
                        this.openStore(this.engine.getGameName(), this.engine.getSaveSize(), 8, 6, 10);
                        this.loadStage = "processing options";
                        // The stored language index (-1 on a first run) becomes the default passed
                        // to loadLanguages.
                        int languageOption = this.getOption(6);
                        this.soundOn = this.hasFlag(2);
                        this.lightOn = this.hasFlag(1);
                        this.loadStage = "loading language set";
                        this.loadLanguages("/res/langs.bin", languageOption);
                        // Progress counts 10 for languages, 10 for the script, 1 per decoded image
                        // entry and 5 for sounds, measured against progressMax 72.
                        this.loadProgress = 10;
                        this.repaint();
                        this.loadStage = "building menu";
                        this.loadScript("/res/menu.bin", this.stage);
                        this.loadProgress += 10;
                        this.repaint();
                        this.loadStage = "extract graphics";
                        this.loadImages("/res/images.bin");
                        this.initScoreDigits();
                        this.loadStage = "loading sounds";
                        this.loadSounds("/res/sound.bin");
                        this.initSoundTable();
                        this.loadProgress += 5;
                        this.repaint();
                        this.loadStage = "";
                        // Loading ends by entering the splash; the logo is no longer needed.
                        this.setState(1);
                        this.logo = null;
                        Runtime.getRuntime().gc();
                    }
                    catch (Exception e)
                    {
                        // A duration of -2 is Alert.FOREVER, so the details stay on screen until
                        // the app closes 15 seconds later.
                        this.showAlert("Loading error", "on stage:" + this.loadStage + "\n" + e.getClass().getName() + ": " + e.getMessage() + "\nTotal memory: " + Runtime.getRuntime().totalMemory() + "\nFree memory:" + Runtime.getRuntime().freeMemory(), AlertType.ERROR, -2);

                        try
                        {
                            Thread.sleep(15000L);
                        }
                        catch (InterruptedException ie)
                        {
                            return;
                        }

                        this.notifyDestroyed();
                        return;
                    }

                    // Skips the sleep and the frame count so the splash starts at once.
                    continue;

                case 1:
                    // The splash tune starts once. frame is lowered by duration / 200, the number
                    // of 200 ms ticks the tune lasts, so the timeout below counts from the tune's
                    // end; a 1000 ms tune would lower it by 5.
                    if (this.tunePending && this.sounds != null)
                    {
                        Thread.yield();
                        Sound snd = this.sounds[2];

                        if (snd != null)
                        {
                            this.frame -= snd.duration / 200;
                            this.playSound(snd, false);
                        }
                    }

                    this.tunePending = false;

                    // After 300 ticks of 200 ms, about a minute, the demo starts.
                    if (this.frame == 300)
                    {
                        this.setState(2);
                        continue;
                    }

                    delay = 200L;
                    break;

                case 2:
                    /*
                     * Demo mode: random keys are fed to the engine, then the
                     * normal game update below runs.
                     */
                    if (this.frame < 150 && this.engine.status == 2)
                    {
                        // Demo input: on every even tick a random game action is turned into a key
                        // code and mapped the same way keyPressed maps keys. Bits: 1 left, 2
                        // right, 4 up, 8 down, 16 fire; each direction clears its opposite.
                        int[] keys =
                        {
                            Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE
                        };

                        if ((this.frame & 1) == 0)
                        {
                            int key = this.stage.getKeyCode(keys[this.engine.random(keys.length - 1)]);
                            int give = this.gun.keys;

                            switch (key)
                            {
                                case Canvas.KEY_NUM1:
                                    give |= 4;
                                    give &= -9;
                                    give |= 1;
                                    give &= -3;
                                    break;

                                case Canvas.KEY_NUM2:
                                    give |= 4;
                                    give &= -9;
                                    break;

                                case Canvas.KEY_NUM3:
                                    give |= 4;
                                    give &= -9;
                                    give |= 2;
                                    give &= -2;
                                    break;

                                case Canvas.KEY_NUM4:
                                    give |= 1;
                                    give &= -3;
                                    break;

                                case Canvas.KEY_NUM5:
                                    give |= 16;
                                    break;

                                case Canvas.KEY_NUM6:
                                    give |= 2;
                                    give &= -2;
                                    break;

                                case Canvas.KEY_NUM7:
                                    give |= 8;
                                    give &= -5;
                                    give |= 1;
                                    give &= -3;
                                    break;

                                case Canvas.KEY_NUM8:
                                    give |= 8;
                                    give &= -5;
                                    break;

                                case Canvas.KEY_NUM9:
                                    give |= 8;
                                    give &= -5;
                                    give |= 2;
                                    give &= -2;
                                    break;

                                default:
                                    int action = this.stage.getGameAction(key);

                                    switch (action)
                                    {
                                        case Canvas.UP:
                                            give |= 4;
                                            give &= -9;
                                            break;

                                        case Canvas.LEFT:
                                            give |= 1;
                                            give &= -3;
                                            break;

                                        case Canvas.RIGHT:
                                            give |= 2;
                                            give &= -2;
                                            break;

                                        case Canvas.DOWN:
                                            give |= 8;
                                            give &= -5;
                                            break;

                                        case Canvas.FIRE:
                                            // Fire by game action replaces every held bit, while
                                            // key 5 adds fire to the held directions.
                                            give = 16;
                                            break;
                                    }
                            }

                            this.gun.keys = give;
                        }
                    }
                    else
                    {
                        // The demo ends after 150 ticks, or as soon as the engine leaves status 2.
                        this.stopGame();
                        this.setState(1);
                        continue;
                    }

                // Demo passes fall through into this case, so the demo runs the same update as a
                // real game.
                case 4:
                    delay = this.tickDelay;

                    if (this.engine.status == 2)
                    {
                        // Stepping holds the engine lock that drawGame and key handling also take,
                        // so no frame is painted halfway through a step.
                        synchronized (this.engine)
                        {
                            this.engine.step();
                        }

                        this.repaint();
                        // Sleeps only what is left of the tick. Example: tickDelay 80 with 30 ms
                        // already spent gives 50; with 95 ms spent it gives -15, which is raised
                        // to 1.
                        delay = Math.min(delay, delay - (System.currentTimeMillis() - this.now));

                        if (delay <= 0L)
                        {
                            delay = 1L;
                        }

                        // A sound requested by an engine event plays after the step, and only
                        // while the canvas is shown in a real game, so the demo plays no event
                        // sounds.
                        if (this.stage.isShown() && this.state == 4 && this.pendingSound >= 0)
                        {
                            this.playSound(this.sounds[this.pendingSound], false);
                            this.pendingSound = -1;
                        }
                    }
                    else
                    {
                        // Outside status 2, a sound past its deadline is stopped and the queue is
                        // cleared.
                        if (this.soundIndex >= 0 && this.soundDeadline <= this.now)
                        {
                            this.stopSound(this.sounds[this.soundIndex]);
                            this.soundPriority = this.soundIndex = -1;
                        }

                        // While engine.screen is null, the game redraws for up
                        // to 20 ticks before other checks run.
                        if (this.engine.screen == null && ++this.idleFrames < 20)
                        {
                            this.repaint();
                            break;
                        }

                        // Status 4 ends the game. The score is kept for the result screen; a real
                        // game goes to the game-over splash, and the demo goes back to the splash.
                        if (this.engine.status == 4)
                        {
                            this.score = this.gun.score;
                            this.outcome = this.engine.screen == null ? 1 : 2;
                            this.idleFrames = 0;
                            this.stopGame();
                            Runtime.getRuntime().gc();

                            if (this.state == 2)
                            {
                                this.setState(1);
                            }
                            else
                            {
                                this.setState(6);
                            }

                            continue;
                        }

                        if (++this.idleFrames < 20)
                        {
                            this.repaint();
                        }
                        else
                        {
                            // After 20 idle ticks, held keys are cleared and engine.reset() is called.
                            this.idleFrames = 0;
                            this.gun.keys = 0;
                            this.engine.reset();
                        }
                    }

                    break;

                // Result screen: an LCDUI screen is shown, so the loop only idles.
                case 5:
                    delay = 200L;
                    break;

                case 6:
                    // The game-over tune starts once, with the same frame adjustment as the splash
                    // tune.
                    if (this.tunePending && this.sounds != null)
                    {
                        Sound snd = null;

                        if (this.outcome == 1)
                        {
                            snd = this.sounds[0];
                        }
                        else
                        {
                            snd = this.sounds[0];
                        }

                        if (snd != null)
                        {
                            this.frame -= snd.duration / 200;
                            this.playSound(snd, false);
                        }
                    }

                    this.tunePending = false;

                    // After 150 ticks of 200 ms, about 30 seconds, the result screen opens by
                    // itself.
                    if (this.frame == 150)
                    {
                        this.setState(5);
                        continue;
                    }

                    delay = 200L;
            }

            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException ie)
            {
                return;
            }

            // Refreshing every 32 frames keeps the backlight on while the setting is on.
            if (this.lightOn && (this.frame & 31) == 0)
            {
                this.setLight(this.lightOn);
            }

            ++this.frame;
        }
    }

    /**
     * Requests a paint and waits until it has run, so callers continue only after the frame has
     * been drawn.
     */
    public void repaint()
    {
        this.stage.repaint();
        this.stage.serviceRepaints();
    }

    /**
     * Draws the current state into the 128 by 128 area. States shown as LCDUI screens, such as 5
     * and 7, draw nothing here.
     */
    public void paintScreen(Graphics g)
    {
        switch (this.state)
        {
            case 0:
                this.drawLogo(g);
                break;

            case 1:
                this.drawSplash(g, true);
                break;

            case 2:
            case 4:
                this.drawGame(g);
                break;

            case 6:
                this.drawSplash(g, false);
        }

        if (!this.stage.painting)
        {
            this.drawing = false;
        }
    }

    /**
     * Centres the logo with a progress bar 5 pixels below it. Example: a 60-pixel-high logo gives
     * posY = 64 - (75 >> 1) = 27 and a bar top of 27 + 60 + 5 - 1 = 91.
     */
    private void drawLogo(Graphics g)
    {
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 128);

        int sx = 64;
        int sy = 64;
        g.setColor(0);
        int imageWidth = 0;
        int imageHeight = 0;
        int barHeight = 10;
        int gap = 5;
        int posX;
        int posY;
        int fillWidth;
        int barTop;

        if (this.logo != null)
        {
            imageWidth = this.logo.getWidth();
            imageHeight = this.logo.getHeight();
            posX = sx - (imageWidth >> 1);
            // The filled width is the share of progress, rounded up. Example: width 100 with
            // progress 36 gives (3600 + 71) / 72 = 50.
            fillWidth = (imageWidth * Math.min(this.loadProgress, this.progressMax) + this.progressMax - 1) / this.progressMax;
            posY = sy - (imageHeight + barHeight + gap >> 1);
            barTop = posY + imageHeight + gap;
            --barHeight;
            --barTop;

            if (fillWidth > 0)
            {
                int barCenterColor = 15694617;
                int barRightAccent = 11820307;
                int barLeftAccent = 16235916;
                g.fillRect(posX, barTop, fillWidth, barHeight);
                int edgeHeight = 3;
                // The bevel sizes shrink on a short or narrow bar; a filled width below 3 leaves
                // no side edges.
                edgeHeight = Math.min(edgeHeight, barHeight - 1 >> 1);
                int edgeWidth = 3;
                edgeWidth = Math.min(edgeWidth, fillWidth - 1 >> 1);

                if (edgeWidth > 0)
                {
                    g.setColor(barLeftAccent);
                    g.fillRect(posX, barTop, edgeWidth, barHeight);
                    g.setColor(barRightAccent);
                    g.fillRect(posX + fillWidth - edgeWidth, barTop, edgeWidth, barHeight);
                }
                else
                {
                    edgeWidth = 0;
                }

                if (edgeHeight > 0)
                {
                    // Row n draws a top line shortened by n on the right and a bottom line
                    // shortened on both ends, which gives slanted bevels.
                    for (int n = 0; n <= edgeHeight; ++n)
                    {
                        g.setColor(barLeftAccent);
                        g.drawLine(posX, barTop + n, posX + fillWidth - 1 - n, barTop + n);
                        g.setColor(barRightAccent);
                        g.drawLine(posX + 1 + n, barTop + barHeight - 1 - n, posX + fillWidth - 1 - n, barTop + barHeight - 1 - n);
                    }
                }
                else
                {
                    edgeHeight = 0;
                }

                // The centre fills whatever the edges leave.
                g.setColor(barCenterColor);
                g.fillRect(posX + edgeWidth, barTop + edgeHeight, fillWidth - edgeWidth * 2, barHeight - edgeHeight * 2);
            }

            // The unfilled rest of the bar is drawn in a second colour.
            if (imageWidth - fillWidth > 0)
            {
                g.setColor(11323624);
                g.fillRect(posX + fillWidth, barTop, imageWidth - fillWidth, barHeight);
            }

            // The logo is drawn last, above the bar.
            g.drawImage(this.logo, posX, posY, 0);
        }
    }

    /**
     * Draws image 0 for the splash, or image 1 or 2 by outcome for game over, centred. If drawing
     * fails, the area is filled with a solid colour instead. ready is set after the attempt in
     * both cases.
     */
    private void drawSplash(Graphics g, boolean introSplash)
    {
        try
        {
            Image img = null;

            if (introSplash)
            {
                img = this.getImage(0);
            }
            else if (this.outcome == 1)
            {
                img = this.getImage(1);
            }
            else
            {
                img = this.getImage(2);
            }

            g.drawImage(img, 128 - img.getWidth() >> 1, 128 - img.getHeight() >> 1, 0);
        }
        catch (Exception e)
        {
            g.setColor(16711680);
            g.fillRect(0, 0, 128, 128);
        }
        finally
        {
            Runtime.getRuntime().gc();
        }

        this.ready = true;
    }

    /**
     * Draws one game frame under the engine lock. Sprites are sorted into layer lists filled from
     * both ends of fgSprites and bgSprites, then drawn in this order: image 4 at the origin,
     * sprites drawn at once, the player's hit image, the bgSprites tail, the player, the fgSprites
     * head with offsets, the fgSprites tail, the bgSprites head, and finally lives, score, menu
     * icon and demo prompt.
     */
    private void drawGame(Graphics g)
    {
        synchronized (this.engine)
        {
            // Nothing is drawn while paused, which stopGame sets.
            if (this.paused)
            {
                return;
            }
            else
            {
                g.drawImage(this.getImage(4), 0, 0, 0);
                int fg = 0;
                int maxFg = this.fgSprites.length;
                int bg = 0;
                int maxBg = this.bgSprites.length;

                int imgIndex;
                int screenX;
                int screenY;
                Sprite sprite;
                Image img;
                int i;

                // Types 16, 17 and 25 are drawn here at once; types 8 to 15, 18 to 21, 24 and 26
                // are filed into the layer lists.
                for (i = 0; i < 41; ++i)
                {
                    sprite = this.engine.sprites[i];

                    if (sprite.active)
                    {
                        imgIndex = -1;

                        switch (sprite.type)
                        {
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                this.bgSprites[--maxBg] = sprite;
                                break;

                            // Type 15 is filed twice: image 10 in the back layer, and image 40, 10
                            // pixels lower, in the front layer.
                            case 15:
                                this.bgSprites[--maxBg] = sprite;
                                this.fgSprites[fg++] = sprite;
                                break;

                            case 16:
                                imgIndex = 6;
                                break;

                            case 17:
                                imgIndex = 6 + sprite.animStep;
                                break;

                            case 18:
                                this.bgSprites[bg++] = sprite;
                                break;

                            case 19:
                                this.bgSprites[bg++] = sprite;
                                break;

                            case 20:
                                this.fgSprites[--maxFg] = sprite;
                                break;

                            case 21:
                                this.fgSprites[--maxFg] = sprite;
                                break;

                            case 24:
                                this.fgSprites[fg++] = sprite;
                                break;

                            case 25:
                                imgIndex = 39;
                                break;

                            case 26:
                                this.fgSprites[--maxFg] = sprite;
                        }

                        if (imgIndex >= 0)
                        {
                            img = this.getImage(imgIndex);
                            // Positions carry 8 fraction bits, so an x of 10880 is pixel 42. Each
                            // image is centred on that point.
                            screenX = sprite.x >> 8;
                            screenY = sprite.y >> 8;
                            g.drawImage(img, screenX - (img.getWidth() >> 1), screenY - (img.getHeight() >> 1), 0);
                        }
                    }
                }

                sprite = this.engine.player;

                // When the player's type is 6, image 38 is drawn, and the normal player image
                // below is skipped.
                if (sprite.type == 6)
                {
                    screenX = sprite.x >> 8;
                    screenY = sprite.y >> 8;
                    Image hitImg = this.getImage(38);
                    g.drawImage(hitImg, screenX - (hitImg.getWidth() >> 1), screenY - (hitImg.getHeight() >> 1), 0);
                }

                boolean blinkFrame;

                for (i = maxBg; i < this.bgSprites.length; ++i)
                {
                    sprite = this.bgSprites[i];
                    // Slots are cleared as they are drawn, so the lists hold no sprites between
                    // frames.
                    this.bgSprites[i] = null;
                    imgIndex = -1;

                    switch (sprite.type)
                    {
                        case 8:
                            imgIndex = 10;
                            break;

                        case 9:
                            imgIndex = 12;
                            break;

                        case 10:
                            imgIndex = 11;
                            break;

                        case 11:
                            imgIndex = 10;
                            break;

                        case 12:
                            imgIndex = 10;
                            break;

                        case 13:
                            imgIndex = 12;
                            break;

                        case 14:
                            imgIndex = 11;
                            break;

                        case 15:
                            imgIndex = 10;
                    }

                    if (imgIndex >= 0)
                    {
                        img = this.getImage(imgIndex);
                        screenX = sprite.x >> 8;
                        screenY = sprite.y >> 8;
                        g.drawImage(img, screenX - (img.getWidth() >> 1), screenY - (img.getHeight() >> 1), 0);
                    }
                }

                sprite = this.engine.player;

                // Outside status 2 the player blinks, drawn on two frames out of four. It also
                // joins the front-layer list, where its type picks a further image.
                if (sprite.type != 6 && (this.engine.status == 2 || (this.frame & 2) == 0))
                {
                    screenX = sprite.x >> 8;
                    screenY = sprite.y >> 8;
                    Image playerImg = this.getImage(37);
                    g.drawImage(playerImg, screenX - (playerImg.getWidth() >> 1), screenY - (playerImg.getHeight() >> 1), 0);
                    this.fgSprites[fg++] = sprite;
                }

                for (i = 0; i < fg; ++i)
                {
                    sprite = this.fgSprites[i];
                    this.fgSprites[i] = null;
                    imgIndex = -1;
                    screenX = sprite.x >> 8;
                    screenY = sprite.y >> 8;

                    switch (sprite.type)
                    {
                        case 0:
                            imgIndex = 14;
                            --screenX;
                            screenY -= 6;
                            break;

                        case 1:
                            imgIndex = 13;
                            screenX -= 5;
                            --screenY;
                            break;

                        case 2:
                            imgIndex = 13;
                            screenX -= 5;
                            --screenY;
                            break;

                        case 3:
                            imgIndex = 14;
                            --screenX;
                            screenY -= 6;
                            break;

                        case 4:
                            imgIndex = 14;
                            --screenX;
                            screenY -= 6;
                            break;

                        // Type 5 draws image 14 five pixels higher, then image 41 sixteen pixels
                        // higher.
                        case 5:
                            --screenX;
                            Image turretImg = this.getImage(14);
                            g.drawImage(turretImg, screenX - (turretImg.getWidth() >> 1), screenY - (turretImg.getHeight() >> 1) - 5, 0);
                            imgIndex = 41;
                            screenY -= 16;
                            break;

                        case 7:
                            imgIndex = 14;
                            --screenX;
                            screenY -= 6;
                            break;

                        case 15:
                            imgIndex = 40;
                            screenY += 10;
                            break;

                        case 24:
                            imgIndex = 28 + sprite.animStep;
                            screenY -= 4;
                    }

                    if (imgIndex >= 0)
                    {
                        img = this.getImage(imgIndex);
                        g.drawImage(img, screenX - (img.getWidth() >> 1), screenY - (img.getHeight() >> 1), 0);
                    }
                }

                int explScale;

                // Animated types pick consecutive images by animStep: type 20 counts up from image
                // 19, type 21 up from 15, and type 26 down from 27.
                for (i = maxFg; i < this.fgSprites.length; ++i)
                {
                    sprite = this.fgSprites[i];
                    this.fgSprites[i] = null;
                    imgIndex = -1;
                    screenX = sprite.x >> 8;
                    screenY = sprite.y >> 8;

                    switch (sprite.type)
                    {
                        case 20:
                            imgIndex = 19 + sprite.animStep;
                            break;

                        case 21:
                            imgIndex = 15 + sprite.animStep;
                            break;

                        case 26:
                            imgIndex = 27 - sprite.animStep;

                            // The offset grows with the animation step, which lifts the image
                            // diagonally as it plays.
                            explScale = sprite.animStep * sprite.animDelay + sprite.animTick;

                            // Example: animStep 2, animDelay 3 and animTick 1 give 7, so the image
                            // moves 14 pixels up and 7 left.
                            screenY -= explScale << 1;
                            screenX -= explScale;
                    }

                    if (imgIndex >= 0)
                    {
                        img = this.getImage(imgIndex);
                        g.drawImage(img, screenX - (img.getWidth() >> 1), screenY - (img.getHeight() >> 1), 0);
                    }
                }

                for (i = 0; i < bg; ++i)
                {
                    sprite = this.bgSprites[i];
                    this.bgSprites[i] = null;
                    imgIndex = -1;
                    screenX = sprite.x >> 8;
                    screenY = sprite.y >> 8;

                    switch (sprite.type)
                    {
                        case 18:
                            imgIndex = 34;
                            break;

                        case 19:
                            imgIndex = 35;
                    }

                    if (imgIndex >= 0)
                    {
                        img = this.getImage(imgIndex);
                        g.drawImage(img, screenX - (img.getWidth() >> 1), screenY - (img.getHeight() >> 1), 0);
                    }
                }

                // Image 33 is repeated rightwards from the top-left corner, once for each life
                // beyond the current one.
                img = this.getImage(33);
                screenX = 2;
                screenY = 2;
                int heartCount = this.engine.lives - 1;

                // In status 3 the row blinks between showing all lives and showing none.
                if (this.engine.status == 3)
                {
                    blinkFrame = (this.frame & 2) == 0;

                    if (blinkFrame)
                    {
                        ++heartCount;
                    }
                    else
                    {
                        heartCount = 0;
                    }
                }

                for (explScale = heartCount; explScale > 0; --explScale)
                {
                    g.drawImage(img, screenX, screenY, 0);
                    screenX += img.getWidth();
                }

                // The score counter uses 4 digits from the strip loaded in initScoreDigits.
                this.scoreDigits.draw(g, this.scoreX, this.scoreY, 4, this.gun.score, 10);

                if (this.menuIcon != null)
                {
                    g.drawImage(this.menuIcon, 5, 128 - this.menuIcon.getHeight() + 2, 0);
                }

                // In the demo, a blinking prompt shows centred at three quarters of the height,
                // between the lower blocks and the player's tank.
                if ((this.frame & 2) == 0 && this.state == 2)
                {
                    Image prompt = this.getImage(3);
                    // Example: a 20-pixel-high prompt gets y = 128 - (84 >> 1) = 86, which centres
                    // it on row 96.
                    g.drawImage(prompt, 128 - prompt.getWidth() >> 1, 128 - (64 + prompt.getHeight() >> 1), 0);
                }
            }
        }
    }

    /**
     * Handles choices that act in place. Lists built by createScreen pass the selected index, and
     * other screens pass the item id. Screen 41 starts a new game, 160 resumes, 213 loads a slot
     * and 233 sets the language.
     */
    private void onMenuAction(int screenId, int selectedItem)
    {
        switch (screenId)
        {
            case 41:
                // Item 9 gives mode 0, item 10 mode 1, and any other item mode 2.
                int mode = 2;

                switch (selectedItem)
                {
                    case 9:
                        mode = 0;
                        break;

                    case 10:
                        mode = 1;
                }

                this.difficulty = mode;
                this.gameLoaded = false;
                this.startGame();
                break;

            case 160:
                switch (selectedItem)
                {
                    case 1:
                        // Resume: the menu is closed and state 4 is entered again without
                        // reinitialising the engine.
                        this.returnToBase();
                        this.setState(4);
                }

                break;

            case 213:
                try
                {
                    // The selected index is used as the slot number, matching the load list, which
                    // shows slots in index order.
                    DataInputStream dis = this.readRecord(selectedItem);
                    this.loadGame(dis);
                    // gameLoaded makes startGame skip engine.init and keep the restored state.
                    this.gameLoaded = true;
                    this.startGame();
                }
                catch (Exception e)
                {
                    this.showAlert("RMSError", e.getMessage(), AlertType.ERROR, -2);
                }

                break;

            case 233:
                try
                {
                    // The strings load before the option is stored, and the screen is rebuilt so
                    // its texts use the new language.
                    this.selectLanguage(selectedItem);
                    this.setOption(6, selectedItem);
                    this.flushStore();
                    this.restoreScreen(true);
                }
                catch (Exception e)
                {
                    this.showAlert("RMSError", e.getMessage(), AlertType.ERROR, -2);
                }
        }
    }

    /**
     * Shows an alert in place of the current screen for duration milliseconds, or until dismissed
     * when duration is -2 (Alert.FOREVER).
     */
    private void showAlert(String title, String text, AlertType alertType, int duration)
    {
        Alert alert = new Alert(title, text, null, alertType);
        alert.setTimeout(duration);
        this.display.setCurrent(alert);
    }

    /**
     * Handles item commands by screen offset. commandId is the command's script offset, and
     * selectedItem is the list index or -1. Several screens are shared between flows, and
     * peekScreen tells those flows apart.
     */
    private void handleCommand(Displayable screen, int screenId, int commandId, int selectedItem)
    {
        switch (screenId)
        {
            case 82:
                // 304 is the name-entry command, which isEnabled offers only for a score that
                // makes the table. Any other command returns to the splash.
                if (commandId == 304)
                {
                    this.showScreen(241);
                }
                else
                {
                    this.setState(1);
                }

                break;

            // Confirmation screen: the screen below it tells what is being confirmed.
            case 110:
                int prevScreen = this.peekScreen();

                // Screen 110 is shared by several flows. The screen under it tells whether this is
                // an overwrite save or a clear of the high-score table.
                switch (prevScreen)
                {
                    case 148:
                    case 289:
                        try
                        {
                            // Overwrite: the game is saved into pendingSlot, the slot keeps its
                            // name, and three screens are popped.
                            byte[] gameData = this.serializeGame();
                            this.writeRecord(this.pendingSlot, gameData);
                            this.flushStore();
                            gameData = null;
                            this.popScreens(3);
                            Runtime.getRuntime().gc();
                        }
                        catch (Exception e)
                        {
                            this.showAlert("RMSError", e.getMessage(), AlertType.ERROR, -2);
                        }

                        break;

                    case 221:
                        // Clearing the scores changes only memory until the options record is next
                        // written.
                        this.clearScores();
                        this.popScreen();
                }

                break;

            case 125:
                if (commandId == 310)
                {
                    // Command 310 ends the game and goes to the splash when the menu came from a
                    // game; otherwise it closes the app.
                    if (this.prevState == 4)
                    {
                        this.stopGame();
                        this.setState(1);
                    }
                    else
                    {
                        try
                        {
                            this.destroyApp(false);
                        }
                        catch (MIDletStateChangeException ee)
                        {
                            ;
                        }

                        return;
                    }
                }

                break;

            // Save list: when a free slot exists, entry 0 starts a new save and saved slots start
            // at entry 1. Example: with a free slot, entry 2 is slot 1; without one, entry 2 is
            // slot 2.
            case 148:
                int freeSlot = this.findFreeSlot();
                int freeOneTop = 0;

                if (freeSlot >= 0)
                {
                    freeOneTop = 1;

                    if (selectedItem == 0)
                    {
                        this.showScreen(289);
                        return;
                    }
                }

                this.pendingSlot = selectedItem - freeOneTop;
                this.showScreen(110);
                break;

            case 221:
                // 306 asks to clear the table (through screen 110), and 311 returns to the splash.
                switch (commandId)
                {
                    case 306:
                        this.showScreen(110);
                        break;

                    case 311:
                        this.setState(1);
                }

                break;

            case 241:
                // The name field is the Form's second item, after the score text.
                String newRecord = ((TextField)((Form)screen).get(1)).getString().trim();

                if (newRecord.length() == 0)
                {
                    // An empty name takes the same default text as the field's initial value.
                    newRecord = this.strings[33];
                }

                // The score goes into the descending high-score table. A score below every entry
                // falls off the end.
                this.insertScore(newRecord, this.score);
                this.showScreen(221);
                break;

            case 289:
                // The slot name comes from the Form's first item; an empty name takes the field's
                // default text.
                String newSlot = ((TextField)((Form)screen).get(0)).getString().trim();

                if (newSlot.length() == 0)
                {
                    newSlot = this.strings[37];
                }

                this.inputText = newSlot;
                // A name already in use goes through the overwrite confirmation; a new name is
                // saved at once.
                int existingSlot = this.findSlot(this.inputText);

                if (existingSlot >= 0)
                {
                    this.pendingSlot = existingSlot;
                    this.showScreen(110);
                }
                else
                {
                    try
                    {
                        byte[] gameData = this.serializeGame();
                        this.saveSlot(this.inputText, gameData);
                        gameData = null;
                        this.popScreens(3);
                        Runtime.getRuntime().gc();
                    }
                    catch (Exception e)
                    {
                        this.showAlert("RMSError", e.getMessage(), AlertType.ERROR, -2);
                    }
                }
        }
    }

    /**
     * Decides which flagged commands a script screen shows. Screen 82 offers 304 only for a score
     * that makes the table. Screen 221 offers clearing only when scores exist, with 311 after a
     * game (state 5) and 308 otherwise. Screen 160 shows all of them, and other screens none.
     */
    private boolean isEnabled(int screenId, int itemId)
    {
        switch (screenId)
        {
            case 82:
                if (itemId == 304)
                {
                    return this.score >= this.lowestScore();
                }

                return false;

            case 148:
                return false;

            case 160:
                return true;

            case 221:
                boolean hasAny = this.usedScoreCount() != 0;

                if (this.state == 5)
                {
                    switch (itemId)
                    {
                        case 306:
                            return hasAny;

                        case 311:
                            return true;

                        default:
                            return false;
                    }
                }
                else
                {
                    switch (itemId)
                    {
                        case 306:
                            return hasAny;

                        case 308:
                            return true;

                        default:
                            return false;
                    }
                }

            default:
                return false;
        }
    }

    /**
     * Decides which flagged items show. On screen 160, item 0 shows only outside a game and item 1
     * only when coming from a game (prevState 4). On other screens item 18 is hidden. Screen 64
     * shows item 12 only while a game is running; its other items carry on into the screen-160
     * cases and then the default ones.
     */
    private boolean isVisible(int screenId, int itemId)
    {
        switch (screenId)
        {
            case 64:
                switch (itemId)
                {
                    case 12:
                        if (this.prevState == 4 && this.engine.status == 2)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                }

            case 160:
                switch (itemId)
                {
                    case 0:
                        if (this.prevState == 4)
                        {
                            return false;
                        }
                        else
                        {
                            return true;
                        }

                    case 1:
                        if (this.prevState == 4)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }

                    case 2:
                        return false;
                }

            default:
                switch (itemId)
                {
                    case 16:
                        return true;

                    case 17:
                        return true;

                    case 18:
                        return false;

                    default:
                        return true;
                }
        }
    }

    /**
     * Supplies dynamic items: score text for screens 82 and 241, a message for 125 that depends on
     * whether a game was running, and 8-character name fields for 241 and 289, matching the
     * 8-character name budget in storeSize.
     */
    private Object getItem(int screenId, int itemId, boolean imageFlag)
    {
        switch (screenId)
        {
            case 82:
                if (itemId == 27)
                {
                    return this.strings[25] + " " + Integer.toString(this.score);
                }
                else
                {
                    return null;
                }

            case 125:
                String message;

                if (this.prevState == 4)
                {
                    message = this.strings[23];
                }
                else
                {
                    message = this.strings[56];
                }

                return message;

            case 241:
                switch (itemId)
                {
                    case 25:
                        return this.strings[25] + " " + Integer.toString(this.score);

                    case 26:
                        return new TextField(this.strings[29], this.strings[33], 8, TextField.ANY);

                    case 27:
                        return this.strings[25] + " " + Integer.toString(this.score);

                    default:
                        return null;
                }

            case 289:
                return new TextField(this.strings[10], this.strings[37], 8, TextField.ANY);

            default:
                return null;
        }
    }

    /**
     * Applies the on/off list when screen 140 is left, setting the option from whether entry 0 is
     * selected. Item 16 sets the backlight and applies it at once; item 17 sets sound. Both only
     * mark the options dirty.
     */
    private void handleSelection(Displayable screen, int screenId)
    {
        switch (screenId)
        {
            case 140:
                List list = (List)screen;
                boolean[] flags = new boolean[2];
                list.getSelectedFlags(flags);

                switch (this.selectedKey)
                {
                    case 16:
                        this.lightOn = flags[0];
                        this.setFlag(1, this.lightOn);
                        this.setLight(this.lightOn);
                        break;

                    case 17:
                        this.soundOn = flags[0];
                        this.setFlag(2, this.soundOn);
                }

            default:
        }
    }

    /**
     * Builds the screens whose kind value 2 is set: 140 the on/off list, 148 the save list, 213
     * the load list or an empty notice, 221 the high-score table, 233 the language list. Any other
     * offset gives null.
     */
    private Displayable createScreen(int screenId)
    {
        switch (screenId)
        {
            case 140:
                // Entry 1 is preselected unless the option bit is set, which matches
                // handleSelection reading entry 0 as on.
                int selected = 1;
                String title = null;

                switch (this.selectedKey)
                {
                    case 16:
                        title = this.strings[32];

                        if (this.hasFlag(1))
                        {
                            selected = 0;
                        }

                        break;

                    case 17:
                        title = this.strings[51];

                        if (this.hasFlag(2))
                        {
                            selected = 0;
                        }
                }

                List checkList = new List(title, List.EXCLUSIVE);
                checkList.append(this.strings[21], null);
                checkList.append(this.strings[1], null);
                checkList.setSelectedIndex(selected, true);
                return checkList;

            case 148:
                List slotsList = new List(this.strings[22], List.IMPLICIT);
                int slotCount = this.usedSlotCount();
                int freeSlot = this.findFreeSlot();
                int freeOneTop = 0;

                if (freeSlot >= 0)
                {
                    freeOneTop = 1;
                }

                // The new-save entry comes first, which the index shift in handleCommand relies
                // on.
                if (freeOneTop != 0)
                {
                    slotsList.append(this.strings[43], null);
                }

                for (int i = 0; i < slotCount; ++i)
                {
                    slotsList.append(this.slotName(i), null);
                }

                return slotsList;

            case 213:
                int usedSlots = this.usedSlotCount();

                if (usedSlots == 0)
                {
                    Form noSlot = new Form(this.strings[41]);
                    noSlot.append(this.strings[3]);
                    return noSlot;
                }
                else
                {
                    List slotList = new List(this.strings[41], List.IMPLICIT);

                    for (int i = 0; i < usedSlots; ++i)
                    {
                        slotList.append(this.slotName(i), null);
                    }

                    return slotList;
                }

            case 221:
                int usedScores = this.usedScoreCount();
                Form form = new Form(this.strings[48]);

                if (usedScores == 0)
                {
                    form.append(this.strings[3]);
                }
                else
                {
                    // Every table position gets a Form entry; empty positions add an empty string.
                    for (int i = 0; i < this.scoreCount; ++i)
                    {
                        String name = this.scoreName(i);
                        int score = this.scoreValue(i);
                        StringBuffer text = new StringBuffer();

                        if (name != null)
                        {
                            text.append(i + 1);
                            text.append('.');
                            text.append(name);
                            text.append("\n    ");
                            text.append(score);
                            text.append('\n');
                        }

                        form.append(text.toString());
                    }
                }

                return form;

            case 233:
                List langList = new List(this.strings[34], List.IMPLICIT);

                for (int i = 0; i < this.langTitles.length; ++i)
                {
                    langList.append(this.langTitles[i], null);
                }

                return langList;

            default:
                return null;
        }
    }

    /**
     * Starts a new game, unless a saved one has just been loaded. A negative difficulty runs the
     * demo on mode 0 and stays in the current state.
     */
    private void startGame()
    {
        this.needsRedraw = true;

        // A loaded game keeps its restored engine state.
        if (!this.gameLoaded)
        {
            this.engine.init(128, 128, this.difficulty < 0 ? 0 : this.difficulty, this.guns, this, null);
        }

        if (this.difficulty >= 0)
        {
            this.setState(4);
        }

        this.gun.keys = 0;
        // Tick length comes from the engine, for the game just started or loaded.
        this.tickDelay = this.engine.getMaxTime();
        this.paused = false;
    }

    /**
     * Has the engine write its state into a buffer sized by getSaveSize and returns the bytes.
     */
    private byte[] serializeGame() throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(this.engine.getSaveSize());
        DataOutputStream dos = new DataOutputStream(baos);
        this.engine.saveGame(dos);
        dos.close();
        byte[] data = baos.toByteArray();
        baos = null;
        dos = null;
        Runtime.getRuntime().gc();
        return data;
    }

    /**
     * Stops the current game under the engine lock before the engine reads the saved state, then
     * enters state 4.
     */
    private void loadGame(DataInputStream dis) throws Exception
    {
        this.stopGame();
        this.engine.loadGame(dis, this.guns, this);
        this.setState(4);
    }

    /**
     * Stops the engine and sets paused so drawGame skips drawing. Holding the engine lock keeps
     * this from overlapping a step or a paint.
     */
    private void stopGame()
    {
        synchronized (this.engine)
        {
            this.engine.stop();
            this.paused = true;
        }

        Runtime.getRuntime().gc();
    }

    /**
     * In the splash, a key opens the menu once the splash is drawn. In the demo, a key ends the
     * demo and opens the menu. In a game, star or pound opens the menu and other keys set held
     * bits. On the game-over splash, a key opens the result screen after 10 ticks.
     */
    public void keyPressed(int keyCode)
    {
        switch (this.state)
        {
            case 1:
                if (this.ready)
                {
                    this.setState(7);
                }

                break;

            case 2:
                this.stopGame();
                // state is set to 1 directly so the menu's prevState is the splash, which hides
                // the resume item.
                this.state = 1;
                this.setState(7);
                break;

            case 4:
                // The lock keeps held-key changes from landing in the middle of an engine step.
                synchronized (this.engine)
                {
                    if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
                    {
                        this.setState(7);
                    }

                    int give = this.gun.keys;

                    switch (keyCode)
                    {
                        case Canvas.KEY_NUM1:
                            give |= 4;
                            give &= -9;
                            give |= 1;
                            give &= -3;
                            break;

                        case Canvas.KEY_NUM2:
                            give |= 4;
                            give &= -9;
                            break;

                        case Canvas.KEY_NUM3:
                            give |= 4;
                            give &= -9;
                            give |= 2;
                            give &= -2;
                            break;

                        case Canvas.KEY_NUM4:
                            give |= 1;
                            give &= -3;
                            break;

                        case Canvas.KEY_NUM5:
                            give |= 16;
                            break;

                        case Canvas.KEY_NUM6:
                            give |= 2;
                            give &= -2;
                            break;

                        case Canvas.KEY_NUM7:
                            give |= 8;
                            give &= -5;
                            give |= 1;
                            give &= -3;
                            break;

                        case Canvas.KEY_NUM8:
                            give |= 8;
                            give &= -5;
                            break;

                        case Canvas.KEY_NUM9:
                            give |= 8;
                            give &= -5;
                            give |= 2;
                            give &= -2;
                            break;

                        default:
                            int action = this.stage.getGameAction(keyCode);

                            switch (action)
                            {
                                case Canvas.UP:
                                    give |= 4;
                                    give &= -9;
                                    break;

                                case Canvas.LEFT:
                                    give |= 1;
                                    give &= -3;
                                    break;

                                case Canvas.RIGHT:
                                    give |= 2;
                                    give &= -2;
                                    break;

                                case Canvas.DOWN:
                                    give |= 8;
                                    give &= -5;
                                    break;

                                case Canvas.FIRE:
                                    give = 16;
                                    break;
                            }
                    }

                    this.gun.keys = give;
                }

                break;

            case 6:
                if (this.ready && this.frame > 10)
                {
                    this.setState(5);
                }

                break;
        }
    }

    /**
     * Clears the bits the released key set; the diagonal keys clear two bits. An unmapped key
     * clears every held bit.
     */
    public void keyReleased(int keyCode)
    {
        int keys = this.gun.keys;
        int released;

        switch (keyCode)
        {
            case Canvas.KEY_NUM1:
                // Example: with left, up and fire held (1 + 4 + 16 = 21), releasing key 1 leaves
                // 16.
                released = keys & ~4 & ~1;
                break;

            case Canvas.KEY_NUM2:
                released = keys & ~4;
                break;

            case Canvas.KEY_NUM3:
                released = keys & ~4 & ~2;
                break;

            case Canvas.KEY_NUM4:
                released = keys & ~1;
                break;

            case Canvas.KEY_NUM5:
                released = keys & ~16;
                break;

            case Canvas.KEY_NUM6:
                released = keys & ~2;
                break;

            case Canvas.KEY_NUM7:
                released = keys & ~8 & ~1;
                break;

            case Canvas.KEY_NUM8:
                released = keys & ~8;
                break;

            case Canvas.KEY_NUM9:
                released = keys & ~8 & ~2;
                break;

            default:
                switch (this.stage.getGameAction(keyCode))
                {
                    case Canvas.UP:
                        released = keys & ~4;
                        break;

                    case Canvas.LEFT:
                        released = keys & ~1;
                        break;

                    case Canvas.RIGHT:
                        released = keys & ~2;
                        break;

                    case Canvas.DOWN:
                        released = keys & ~8;
                        break;

                    case Canvas.FIRE:
                        released = keys & ~16;
                        break;

                    default:
                        released = 0;
                        break;
                }
        }

        this.gun.keys = released;
    }

    /**
     * Writes pending options and scores, stops the run loop and frees the engine's arrays. A store
     * error is shown in an alert, and the exit goes on.
     */
    private void saveAndExit()
    {
        if (this.dirty)
        {
            try
            {
                this.flushStore();
            }
            catch (Exception e)
            {
                this.showAlert("RMSError", e.getMessage(), AlertType.ERROR, -2);
            }
        }

        this.running = false;

        if (this.engine != null)
        {
            this.engine.releaseArrays();
        }
    }

    /**
     * Maps engine events to sound indices and offers each request to queueSound. Events without a
     * mapping offer again whatever is already pending. Always returns 0.
     */
    public int onGameEvent(int event)
    {
        switch (event)
        {
            case 5:
                this.pendingSound = 3;
                break;

            case 10:
                this.pendingSound = 3;
                break;

            case 11:
                this.pendingSound = 5;
                break;

            case 13:
                this.pendingSound = 1;
                break;

            case 17:
                this.pendingSound = 4;
                break;

            case 18:
                this.pendingSound = 5;
                break;

            default:
                break;
        }

        this.queueSound();
        return 0;
    }

    /**
     * Places the score digits at the top right. Four cells of cellWidth and a 2-pixel margin fit
     * the 128-wide area.
     */
    private void initScoreDigits()
    {
        this.scoreDigits = new DigitStrip(this.getImage(36), 10);
        // Example: a cell width of 8 gives x = 128 - 32 - 2 = 94.
        this.scoreX = 128 - this.scoreDigits.cellWidth * 4 - 2;
        this.scoreY = 2;
    }

    /*
     * Keeps the pending sound only if it outranks the one playing or that one has ended.
     */
    public void queueSound()
    {
        // A request is accepted when its priority beats the current one, when the current sound's
        // deadline has passed, or when it is the same sound already accepted this tick. Example:
        // while sound 5 (priority 3) plays, a request for sound 4 (priority 2) is dropped until
        // sound 5's deadline passes.
        if (this.pendingSound >= 0 && this.pendingSound < this.sounds.length && (this.sounds[this.pendingSound].priority > this.soundPriority || this.soundDeadline <= this.now || this.soundIndex == this.pendingSound && this.soundDeadline == this.now + this.sounds[this.pendingSound].duration))
        {
            this.soundPriority = this.sounds[this.pendingSound].priority;
            this.soundDeadline = this.now + this.sounds[this.pendingSound].duration;
            this.soundIndex = this.pendingSound;
            return;
        }

        // Refused requests are dropped, not retried.
        this.pendingSound = -1;
    }

    /**
     * Assigns priority and duration from pairs of sound index and duration in milliseconds. A
     * pair's position is its priority, so later pairs outrank earlier ones. Example: sound 5 in
     * the fourth pair gets priority 3 and 918 ms.
     */
    public void initSoundTable()
    {
        int[] table = {1, 1473, 3, 699, 4, 452, 5, 918, 0, 0, 2, 0};

        for (int i = 0; i < table.length; i += 2)
        {
            if (this.sounds[table[i]] != null)
            {
                this.sounds[table[i]].priority = i >> 1;
                this.sounds[table[i]].duration = table[i + 1];
            }
        }
    }

    /**
     * Canvas for every state not shown as a menu; it passes keys to the owner and paints through
     * paintScreen.
     */
    private class Stage extends Canvas
    {
        public boolean painting;
        public int offX;
        public int offY;
        private final startup owner;

        Stage(startup s)
        {
            this.owner = s;
            s.screenWidth = this.getWidth();
            s.screenHeight = this.getHeight();
            this.offX = s.screenWidth - 128 >> 1;
            this.offY = s.screenHeight - 128 >> 1;
            // Both offsets end at 0, so the 128-pixel area sits at the top-left corner.
            this.offX = 0;
            this.offY = 0;
            this.painting = false;
            s.needsRedraw = true;
        }

        @Override
        public void keyPressed(int currentKey)
        {
            this.owner.keyPressed(currentKey);
        }

        @Override
        public void keyReleased(int currentKey)
        {
            this.owner.keyReleased(currentKey);
        }

        /**
         * Auto-repeat is ignored, so a key stays in the held bits until it is released.
         */
        @Override
        public void keyRepeated(int currentKey) {}

        @Override
        public void paint(Graphics g)
        {
            // Clears the whole canvas first, since it may be larger than the 128 by 128 area drawn
            // below.
            if (this.owner.needsRedraw)
            {
                g.setColor(128);
                g.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
            }

            // Resets the origin and clips to the game area before drawing.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 128, 128);
            this.painting = true;
            this.owner.paintScreen(g);
            this.painting = false;
            this.owner.needsRedraw = false;
        }

        @Override
        public void showNotify()
        {
            // Called when the canvas is shown again. It requests a full redraw and drops held
            // keys, since key releases while the canvas was hidden were not received.
            this.owner.needsRedraw = true;

            if (this.owner.gun != null)
            {
                this.owner.gun.keys = 0;
            }
        }
    }
}
