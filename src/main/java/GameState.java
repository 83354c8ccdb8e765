/*
 * Holds the game's shared runtime state: two 128-bit flag sets, the current level and phase, four
 * character save slots, a paused-aware clock, frame timing, and a fixed-depth screen stack. load
 * must run before the level table, slots or sine lookups are used. Each frame, runScreens lazily
 * builds the top screen and sends it the latest input, and runFrame draws it or a loading view and
 * smooths the frame time. loadState and saveState map the fields onto one 56-byte checksummed
 * record, so both must keep the same byte layout.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState
{

    /**
     * Single shared object; screens and the push and pop methods reach the state through it, so it
     * must be assigned before those methods are expected to flag redraws.
     */
    public static GameState instance;
    /** Game character names (Danny, Devil, Shana, Leanne). */
    public static final String[] characterNames = {"Danny", "Devil", "Shana", "Leanne"};
    /**
     * When false, loadState leaves unlockedMinigames unchanged but still skips its byte.
     */
    public boolean saveEnabled;
    /** Primary flags bitset (128 bits). */
    public byte[] flagsPrimary;
    /** Secondary flags bitset (128 bits). */
    public byte[] flagsSecondary;
    /**
     * Level table read from a resource, in rows of 16 bytes per level as walked by findNextLevel;
     * load also reads its first four bytes as each slot's present (bit 0), hidden (bit 1) and
     * ready (bit 2) bits.
     */
    public byte[] slotFlags;
    /** Current game level/scene. */
    public byte level;
    /**
     * Saved copy of flagsSecondary that restoreSlots writes back.
     */
    public byte[] backupFlags;
    /** Backup copy of each slot's data. */
    public byte[][] backupSlotData;
    public int unlockedMinigames;
    public byte phase;
    private SaveSlot[] slots;
    private int inputKey;
    private int inputAction;
    private long lastFrameTime;
    /** Frame time in ms (smoothed). */
    public int frameTicks;
    /** Frames per second (smoothed). */
    public int fps;
    /** Cached logo image. */
    public static Image logoImage;
    public boolean loaded;
    private boolean stepDone;
    public boolean resetPending;
    /** Timestamp of the last non-empty input (ms). */
    private long timerStart;
    public boolean running;
    private long pauseStart;
    /**
     * Static offset added to the wall clock by now(); resume lowers it by each paused span, so
     * now() stops advancing while paused.
     */
    private static long pausedTotal;
    /**
     * Parallel arrays indexed by stackTop, eight entries deep; a null screenStack entry means the
     * screen is built on the next runScreens from its type, arg, data and flags.
     */
    private GameScreen[] screenStack;
    private byte[] screenTypes;
    private int[] screenArgs;
    /** Consolidated screen data/state. */
    private Object[] screenData;
    /** Consolidated screen ints. */
    private int[] screenFlags;
    private int stackTop;
    /**
     * Set by any stack change so runScreens knows to loop and run the new top screen.
     */
    private boolean dirty;
    public int exitCode;
    /** Request redraw on next step. */
    public boolean needsRedraw;
    /**
     * Record image: 20 score bytes, 35 game bytes and a trailing checksum byte.
     */
    private byte[] saveBuffer;
    private static Random random;
    /**
     * Sine values for 0 to 90 degrees; sin mirrors them to cover the full circle.
     */
    private static short[] sinTable;

    public final boolean getFlag(int type, int index)
    {
        byte[] bits = (type == 0) ? flagsPrimary : flagsSecondary;
        // For index 13 this tests byte 1 (13 >> 3) with mask 32 (1 << 5).
        return (bits[index >> 3] & (byte) (1 << (index & 7))) != 0;
    }

    public final void setFlag(int type, int index, boolean value)
    {
        byte[] bits = (type == 0) ? flagsPrimary : flagsSecondary;
        // Index -1 sets or clears every bit of the chosen set at once.
        if (index == -1)
        {
            byte v = value ? (byte) -1 : (byte) 0;
            for (int i = 0; i < bits.length; i++) bits[i] = v;
            return;
        }
        byte mask = (byte) (1 << (index & 7));
        int idx = index >> 3;
        // The bit is cleared first, so a false value leaves it off and a true value turns it back
        // on.
        bits[idx] &= ~mask;
        if (value) bits[idx] |= mask;
    }

    public final boolean isStartLevel()
    {
        return level <= 1;
    }

    /**
     * Walks the level's entry table: a non-negative byte is the result,
     * a -1/-2 entry yields its value when the referenced flag is set/clear.
     */
    public final byte findNextLevel()
    {
        // Each level owns a 16-byte row. An entry is either one non-negative byte, which is
        // returned, or three bytes (-1 or -2, flag index, result). For example -1, 5, 3 gives 3
        // when secondary flag 5 is set, and otherwise the walk moves on. A row must end in a
        // non-negative byte, or the walk runs past it.
        int index = level << 4;
        byte entry;
        while (true)
        {
            if ((entry = slotFlags[index++]) >= 0) return entry;
            byte flagIndex = slotFlags[index++];
            byte result = slotFlags[index++];
            if (entry == (getFlag(1, flagIndex) ? -1 : -2)) return result;
        }
    }

    public final void backupSlots()
    {
        System.arraycopy(flagsSecondary, 0, backupFlags, 0, 16);
        for (int i = 0; i < 4; i++)
        {
            System.arraycopy(slots[i].slotData, 0, backupSlotData[i], 0, 4);
        }
    }

    public final void restoreSlots()
    {
        System.arraycopy(backupFlags, 0, flagsSecondary, 0, 16);
        for (int i = 0; i < 4; i++)
        {
            System.arraycopy(backupSlotData[i], 0, slots[i].slotData, 0, 4);
        }
    }

    public final void reset()
    {
        level = 1;
        phase = 0;
        Game.showOverlay = false;
        Settings.clearRulesSeen();
        flagsSecondary = new byte[16];
        for (int i = 0; i < 4; i++)
        {
            slots[i].slotData = new byte[4];
        }
        // Taking the backup here means a later restoreSlots returns to this fresh state, not to
        // older progress.
        backupSlots();
    }

    public final void load()
    {
        // The loaded flag keeps repeat calls from reloading resources or rebuilding slots.
        if (loaded) return;
        if (slots == null)
        {
            slots = new SaveSlot[4];
        }
        if (slotFlags == null)
        {
            // The level table is read before the slots below, because their bits come from its
            // first bytes.
            slotFlags = ResourceReader.fromPicIndex((byte) 17).toByteArray();
        }
        if (sinTable == null)
        {
            ResourceReader r = ResourceReader.fromPicIndex((byte) 16);
            short[] table = new short[91];
            for (int i = 0; i < table.length; i++) table[i] = r.readShort();
            sinTable = table;
        }
        SoundPlayer.loadSoundData();
        ResourceReader.initTextTables();
        for (int i = 0; i < 4; i++)
        {
            // Slots that already exist keep their data; only missing ones are created.
            if (slots[i] != null) continue;
            SaveSlot slot = new SaveSlot(characterNames[i]);
            slot.present = (slotFlags[i] & 1) != 0;
            slot.hidden = (slotFlags[i] & 2) != 0;
            slot.ready = (slotFlags[i] & 4) != 0;
            slots[i] = slot;
        }
        // Passing true lets memory be released even when free memory is already above the
        // threshold.
        collectGarbage(true);
        loaded = true;
    }

    public GameState()
    {
        saveEnabled = true;
        flagsPrimary = new byte[16];
        flagsSecondary = new byte[16];
        level = 1;
        backupFlags = new byte[16];
        backupSlotData = new byte[4][4];
        unlockedMinigames = 0;
        frameTicks = 20;
        fps = 60;
        screenStack = new GameScreen[8];
        screenTypes = new byte[8];
        screenArgs = new int[8];
        screenData = new Object[8];
        screenFlags = new int[8];
        // stackTop starts at 0, so this pops that empty entry down to -1 and then pushes the first
        // screen at index 0.
        switchScreen((byte) 3, 2, null);
    }

    private void loadLogo()
    {
        if (logoImage == null) logoImage = ResourceReader.loadPicImage((byte) 9);
    }

    public final void drawLogo(Graphics g, boolean centered)
    {
        loadLogo();
        // Anchor 17 is HCENTER | TOP, so subtracting the image height places the logo's bottom
        // edge at the returned height.
        if (logoImage != null) g.drawImage(logoImage, ScreenCanvas.screenWidth >> 1, getLogoHeight(centered) - logoImage.getHeight(), 17);
    }

    public final int getLogoHeight(boolean bottom)
    {
        loadLogo();
        if (logoImage != null)
        {
            // With a 40-pixel logo on a 320-pixel screen, bottomY is 41; in bottom mode it is
            // raised to 64 (320 / 5).
            int bottomY = logoImage.getHeight() + 1;
            if (bottom)
            {
                int min = ScreenCanvas.screenHeight / 5;
                if (bottomY < min) bottomY = min;
            }
            return bottomY;
        }
        return 0;
    }

    public final boolean runFrame(Graphics gr)
    {
        // Below the free-memory threshold, collection runs before each frame is drawn.
        if (!hasFreeMemory(0)) System.gc();
        if (needsRedraw)
        {
            if (SceneState.titleArt == null) SceneState.loadTitleArt();
            int topY = instance.getLogoHeight(true);
            // The art is centred in the area below the logo: topY 64, screen 320 and art 200 give
            // 64 + (56 >> 1) = 92.
            int artY = topY + ((ScreenCanvas.screenHeight - topY - SceneState.titleArt.getHeight()) >> 1);
            ScreenCanvas.drawImageWithBackdrop(gr, SceneState.titleArt, 0, ScreenCanvas.screenHeight, SceneState.tintMap[0], 1, -1, artY);
            drawLogo(gr, true);
            MenuDialog md = MenuDialog.create(ScreenCanvas.screenHeight >> 1, ScreenCanvas.screenHeight, (byte) 2, (byte) 2, "Loading...", true, true, false);
            md.setText("Loading...");
            md.paint(gr);
            stepDone = true;
            ScreenCanvas.refresh();
        }
        else
        {
            stepDone = screenStack[stackTop].render(gr);
        }
        stepDone = true;
        if (!stepDone)
        {
            lastFrameTime = 0L;
            return false;
        }
        // Frame time is clamped to 10..500 ms and then blended 3:1 with the previous value. From
        // 20 ms with dt 40, (60 + 40 + 2) >> 2 = 25 ms, and fps is (2000 / 25 + 1) >> 1 = 40.
        long now = now();
        if (lastFrameTime != 0L)
        {
            int dt = (int) (now - lastFrameTime);
            if (dt < 10) dt = 10;
            if (dt > 500) dt = 500;
            frameTicks = (frameTicks * 3 + dt + 2) >> 2;
            if (frameTicks < 1) frameTicks = 1;
            fps = (2000 / frameTicks + 1) >> 1;
            if (fps < 1)
            {
                MenuDialog.ticksPerFrame = -1;
            }
            else
            {
                // With 40 fps ticksPerFrame is (1+1)>>1 = 1; at 60 fps it is (1+1)>>1 = 1, at 20
                // fps (3+1)>>1 = 2.
                MenuDialog.ticksPerFrame = (60 / fps + 1) >> 1;
            }
        }
        lastFrameTime = now;
        return true;
    }

    public final void setInput(int key, int action)
    {
        inputKey = key;
        inputAction = action;
        // Only non-empty input restarts the idle timer, so clearing input never counts as
        // activity.
        if (key != 0 || action != 0) timerStart = now();
    }

    public final long getElapsed()
    {
        // The first call starts the timer, so it returns 0 rather than the full clock value.
        if (timerStart <= 0L) timerStart = now();
        return now() - timerStart;
    }

    public final void resume()
    {
        if (!running)
        {
            running = true;
            // Subtracts the span between the last pause and now from the offset that now() adds
            // to the wall clock.
            if (pauseStart != 0L) pausedTotal -= System.currentTimeMillis() - pauseStart;
            if (SprungMIDP.soundOn) SoundPlayer.enableSound();
        }
    }

    public final void pause()
    {
        if (running)
        {
            // The pause start is kept so resume can shift the clock back by the paused span.
            pauseStart = System.currentTimeMillis();
            SoundPlayer.disableSound();
            running = false;
        }
    }

    public static final long now()
    {
        return System.currentTimeMillis() + pausedTotal;
    }

    public final SaveSlot findSlot(String name)
    {
        for (int i = 0; i < 4; i++)
        {
            if (name.equals(characterNames[i])) return slots[i];
        }
        return null;
    }

    public final SaveSlot findLastSlot(String name)
    {
        int idx = -1;
        for (int i = 0; i < 4; i++)
        {
            // Unlike findSlot, the last matching index wins; with the distinct names in
            // characterNames both return the same slot.
            if (name.equals(characterNames[i])) idx = i;
        }
        if (idx >= 0) return slots[idx];
        return null;
    }

    public static final boolean hasFreeMemory(int reserve)
    {
        long free = Runtime.getRuntime().freeMemory() - reserve;
        // Memory counts as enough when at least 150000 bytes stay free after the reserve is
        // subtracted.
        return (free >= 150000L);
    }

    public final boolean releaseReadySlot(SaveSlot except)
    {
        if (slots == null) return false;
        // Scans from slot 3 down, skips the excluded slot and slots not marked ready, and stops at
        // the first slot whose release succeeds.
        for (int i = 3; i >= 0; i--)
        {
            SaveSlot s = slots[i];
            if (s != except && s.ready && slots[i].tryRelease()) return true;
        }
        return false;
    }

    public final void collectGarbage(boolean aggressive)
    {
        if (slots == null) return;
        // It escalates in steps: a plain collection, then releasing ready slots one at a time,
        // then trying every slot, and it stops as soon as the threshold is met.
        if (!hasFreeMemory(0)) System.gc();
        if (!hasFreeMemory(0))
        {
            while (releaseReadySlot(null))
            {
                System.gc();
                if (hasFreeMemory(0)) return;
            }
            for (int i = 3; i >= 0; i--)
            {
                if (slots[i].tryRelease())
                {
                    System.gc();
                    if (hasFreeMemory(0)) return;
                }
            }
        }
        else
        {
            if (!aggressive) return;
            for (int i = 0; i < 4; i++)
            {
                // When memory is already enough, only the aggressive mode releases every slot,
                // with a false argument.
                slots[i].release(false);
            }
        }
    }

    public final void flushSlots()
    {
        if (!loaded) return;
        for (int i = 0; i < 4; i++)
        {
            // Only runs once load has created the slots.
            slots[i].tryRelease();
        }
        System.gc();
    }

    public final void replaceScreen(int arg, Object data)
    {
        dirty = true;
        // Keeps the top entry's type and flags but drops the built screen, so runScreens rebuilds
        // it with the new arg and data.
        screenStack[stackTop] = null;
        screenArgs[stackTop] = arg;
        screenData[stackTop] = data;
    }

    public final void switchScreen(byte type, int arg, Object extra)
    {
        while (stackTop >= 0) popScreen(0);
        pushScreen(type, arg, extra);
    }

    public final void pushScreen(byte type, int arg, Object extra)
    {
        pushScreenWithFlags(type, arg, extra, 0);
    }

    public final void pushScreenWithFlags(byte type, int arg, Object extra, int flags)
    {
        // Push and pop both set needsRedraw, which makes runScreens return after the change
        // instead of looping.
        if (instance != null) instance.needsRedraw = true;
        stackTop++;
        dirty = true;
        screenTypes[stackTop] = type;
        screenArgs[stackTop] = arg;
        screenData[stackTop] = extra;
        screenFlags[stackTop] = flags;
    }

    public final void popScreen(int exitCode)
    {
        if (instance != null) instance.needsRedraw = true;
        dirty = true;
        this.exitCode = exitCode;
        screenStack[stackTop] = null;
        screenData[stackTop] = null;
        stackTop--;
    }

    private GameScreen createScreen(byte type, int arg, Object extra, int flags)
    {
        // Screen types 1 and 3 to 7 map to concrete screens; type 2 and unknown types give null.
        // Type 7 expects a ResourceReader as its extra data.
        switch (type)
        {
            case 1 :
            {
                Dialog d = new Dialog(arg);
                if (flags == -1) d.navigable = false;
                return d;
            }
            case 3 :
                return new SceneState((byte) arg);
            case 4 :
                // The low two bits of arg choose the first Settings value, and arg 4 or more sets
                // the boolean.
                return new Settings(arg & 3, (short) -1, arg >= 4, flags);
            case 5 :
                return new PauseScreen((byte) arg);
            case 6 :
                return new SceneScreen();
            case 7 :
                return new Game((ResourceReader) extra);
        }
        return null;
    }

    public final void runScreens()
    {
        // A pending reset is delivered to the top screen as action 97 with no key.
        if (resetPending)
        {
            resetPending = false;
            setInput(0, 97);
        }
        // After a stack change the input is cleared, and the cached title art and logo are dropped
        // so they reload for the new screen.
        if (needsRedraw)
        {
            System.gc();
            setInput(0, 0);
            ScreenCanvas.sleep(100);
            SceneState.titleArt = null;
            logoImage = null;
        }
        while (true)
        {
            GameScreen screen;
            needsRedraw = false;
            if ((screen = screenStack[stackTop]) == null)
            {
                screen = createScreen(screenTypes[stackTop], screenArgs[stackTop], screenData[stackTop], screenFlags[stackTop]);
                screenStack[stackTop] = screen;
                // The extra data is passed only to the constructor and is not kept.
                screenData[stackTop] = null;
            }
            dirty = false;
            if (needsRedraw)
            {
                return;
            }
            // Input is delivered once and then cleared, so any later pass in this loop sees an
            // empty key and action.
            screen.handleKey(inputKey, inputAction);
            setInput(0, 0);
            if (needsRedraw)
            {
                return;
            }
            // The loop repeats only when the screen changed the stack without setting needsRedraw,
            // as replaceScreen does.
            if (!dirty)
            {
                return;
            }
        }
    }

    public final void loadState()
    {
        int index = 0;
        readRecord();
        // A missing or invalid record leaves a zero buffer, so scores read as 0 and level 0 is
        // clamped to 1.
        if (saveBuffer == null) saveBuffer = new byte[56];
        for (int i = 0; i < 10; i++)
        {
            // Scores are stored big-endian as signed 16-bit values.
            Settings.highScores[i] = (short) (saveBuffer[index] << 8 | saveBuffer[index + 1] & 0xff);
            index += 2;
        }
        level = saveBuffer[index++];
        // Levels outside 1 up to the number of 16-byte rows in the level table fall back to 1.
        if (level < 1 || level >= slotFlags.length >> 4) level = 1;
        // The byte is read into unlockedMinigames only when saveEnabled is set, but the index
        // still advances past it.
        if (instance.saveEnabled) unlockedMinigames = saveBuffer[index];
        index++;
        phase = saveBuffer[index++];
        // Layout after the scores: level, unlockedMinigames, phase, 16 flag bytes, then 4 bytes
        // per slot, 55 data bytes in all, the last byte being the checksum.
        System.arraycopy(saveBuffer, index, flagsSecondary, 0, 16);
        index += 16;
        for (int i = 0; i < 4; i++)
        {
            if (slots[i].slotData == null) slots[i].slotData = new byte[4];
            System.arraycopy(saveBuffer, index, slots[i].slotData, 0, 4);
            index += 4;
        }
    }

    public final boolean canSave()
    {
        // Writes the current buffer, read from storage first if possible, and reports whether
        // storage accepted it.
        if (saveBuffer == null) readRecord();
        if (saveBuffer == null) saveBuffer = new byte[56];
        if (!writeRecord()) return false;
        return true;
    }

    public final boolean saveState(boolean saveScores, boolean saveGame)
    {
        if (saveBuffer == null) readRecord();
        if (saveBuffer == null) saveBuffer = new byte[56];
        int index = 0;
        // Skipping the score bytes keeps the scores already in the buffer from the stored record.
        if (!saveScores) index += 20;
        else
        {
            for (int i = 0; i < 10; i++)
            {
                saveBuffer[index] = (byte) (Settings.highScores[i] >> 8);
                saveBuffer[index + 1] = (byte) Settings.highScores[i];
                index += 2;
            }
        }
        // Without saveGame, bytes 20 to 54 keep their earlier contents, and the checksum is
        // recomputed over them.
        if (saveGame)
        {
            saveBuffer[index++] = level;
            saveBuffer[index++] = (byte) unlockedMinigames;
            saveBuffer[index++] = phase;
            System.arraycopy(flagsSecondary, 0, saveBuffer, index, 16);
            index += 16;
            for (int i = 0; i < 4; i++)
            {
                System.arraycopy(slots[i].slotData, 0, saveBuffer, index, 4);
                index += 4;
            }
        }
        return writeRecord();
    }

    /**
     * The sum wraps within a byte, so only the low 8 bits of the running total count.
     */
    private static byte checksum(byte initial, byte[] data, int offset, int length)
    {
        byte sum = initial;
        for (; length > 0; length--) sum += data[offset++];
        return sum;
    }

    private boolean readRecord()
    {
        RecordStore store = null;
        try
        {
            byte[] buf;
            {
                store = RecordStore.openRecordStore("save", true);
                buf = store.getRecord(1);
                store.closeRecordStore();
            }
            // Record 1 must be exactly 56 bytes with a matching checksum; otherwise it is ignored
            // and saveBuffer keeps its old value.
            if (buf == null || buf.length != 56 || buf[55] != checksum((byte) 76, buf, 0, 55)) return false;
            saveBuffer = buf;
            return true;
        }
        catch (Exception e)
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ignored)
                {
                }
            }
            try
            {
                // After any storage exception the whole store is deleted, so the next write starts
                // a fresh record.
                RecordStore.deleteRecordStore("save");
            }
            catch (Exception ignored)
            {
            }
            return false;
        }
    }

    private boolean writeRecord()
    {
        RecordStore store = null;
        boolean wrote = false;
        try
        {
            if (saveBuffer == null) saveBuffer = new byte[56];
            // The checksum is stamped before every write, so partial updates from saveState stay
            // consistent.
            saveBuffer[55] = checksum((byte) 76, saveBuffer, 0, 55);
            store = RecordStore.openRecordStore("save", true);
            // A next ID above 1 means record 1 has already been added, so it is overwritten
            // instead of added again.
            if (store.getNextRecordID() > 1) store.setRecord(1, saveBuffer, 0, 56); else store.addRecord(saveBuffer, 0, 56);
            wrote = true;
        }
        catch (Exception e)
        {
        }
        try
        {
            if (store != null) store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        return wrote;
    }

    public static final int randomRange(int a, int b)
    {
        if (random == null) random = new Random();
        int low;
        int high;
        if (a <= b)
        {
            low = a;
            high = b;
        }
        else
        {
            low = b;
            high = a;
        }
        // Bounds may come in either order and both are included: randomRange(5, 2) gives 2 + n %
        // 4, so 2 to 5.
        return low + (random.nextInt() & 0x7fffffff) % (high - low + 1);
    }

    public static final int sin(int angle)
    {
        // Negative angles wrap first: -30 becomes 330, which returns -sinTable[30]; 200 returns
        // -sinTable[20].
        int a = angle % 360;
        if (a < 0) a += 360;
        if (a < 90) return sinTable[a];
        if (a < 180) return sinTable[180 - a];
        if (a < 270) return -sinTable[a - 180];
        return -sinTable[360 - a];
    }

    public static final int parseRgb(String s, int start)
    {
        // Reads three comma-separated decimals up to a dash or the end: "10,20,30" gives (10 <<
        // 16) + (20 << 8) + 30.
        int comma1 = s.indexOf(',', start);
        int comma2 = s.indexOf(',', comma1 + 1);
        int dash = s.indexOf('-', comma2 + 1);
        if (dash < 0) dash = s.length();
        int r = Integer.parseInt(s.substring(start, comma1));
        int g = Integer.parseInt(s.substring(comma1 + 1, comma2));
        int b = Integer.parseInt(s.substring(comma2 + 1, dash));
        return (r << 16) + (g << 8) + b;
    }
}
