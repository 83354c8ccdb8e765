/*
 * Tests GameState's flag bits, level table, save record and screen stack on a second instance
 * beside the running game. The shared g is loaded once, and each test sets the fields it reads,
 * since these methods run in no fixed order. The save test writes the "save" record in the
 * emulator's in-memory store, reads it back raw and through fresh instances, and restores the
 * static high-score table at the end.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** GameState rules on a second GameState beside the running game (the game waits at the sound question). */
public class GameStateRulesTest {
    static GameState g;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        MenuJobsTest.at(15);
        g = new GameState();
        g.load();
    }

    @Test
    public void flagsAddressOneBitOfTheChosenSetAndFFAddressesAll() {
        // Set 1 is flagsSecondary; flag 9 is byte 9 / 8 = 1, bit 9 % 8 = 1, so the byte becomes 2.
        g.setFlag(1, 9, true);
        assertEquals(2, g.flagsSecondary[1]);
        assertTrue(g.getFlag(1, 9));
        assertFalse(g.getFlag(0, 9));
        assertFalse(g.getFlag(1, 8));
        g.setFlag(1, 9, false);
        assertFalse(g.getFlag(1, 9));
        // Flag 0xFF sets every bit of flagsPrimary without setting any of flagsSecondary's, and
        // clearing it zeroes them all.
        g.setFlag(0, (byte) 0xFF, true);
        for (byte b : g.flagsPrimary) assertEquals(-1, b);
        assertEquals(0, g.flagsSecondary[1]);
        g.setFlag(0, (byte) 0xFF, false);
        assertArrayEquals(new byte[16], g.flagsPrimary);
    }

    @Test
    public void findNextLevelWalksConditionalEntriesOfTheLevelRow() {
        g.slotFlags = new byte[48];
        g.level = 2;
        // The level 2 row starts at byte 32 of slotFlags, and level 1's row stays zero, which
        // gives 0. With no flags the row yields 8, with flag 6 the plain 3, and with flags 5 and 6
        // the 7: a -1 entry is taken when its flag is set, a -2 entry when its flag is clear.
        byte[] row = {-3, 5, 9, -1, 5, 7, -2, 6, 8, 3};
        System.arraycopy(row, 0, g.slotFlags, 32, row.length);
        g.flagsSecondary = new byte[16];
        assertEquals(8, g.findNextLevel());
        g.setFlag(1, 6, true);
        assertEquals(3, g.findNextLevel());
        g.setFlag(1, 5, true);
        assertEquals(7, g.findNextLevel());
        g.level = 1;
        assertEquals(0, g.findNextLevel());
    }

    @Test
    public void saveRecordLayoutChecksumAndLoad() throws Exception {
        short[] scores = Settings.highScores.clone();
        Settings.highScores[0] = 0x1234;
        g.slotFlags = new byte[16 * 14];
        g.level = 5;
        g.unlockedMinigames = 3;
        g.phase = 2;
        g.flagsSecondary = new byte[16];
        g.setFlag(1, 127, true);
        g.findSlot("Leanne").slotData = new byte[] {1, 2, 3, -4};
        assertTrue(g.saveState(true, true));
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] b = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(56, b.length);
        // Bytes 0 and 1 hold the first high score big-endian; bytes 20 to 22 hold level, unlocked
        // minigames and phase.
        assertEquals(0x12, b[0]);
        assertEquals(0x34, b[1]);
        assertArrayEquals(new byte[] {5, 3, 2}, new byte[] {b[20], b[21], b[22]});
        // Secondary flag 127 is bit 7 of its byte 15 and lands in byte 38 as 0x80.
        assertEquals((byte) 0x80, b[38]);
        assertArrayEquals(new byte[] {1, 2, 3, -4}, new byte[] {b[51], b[52], b[53], b[54]});
        // The last byte is 76 plus bytes 0 to 54, summed in byte arithmetic, so it wraps.
        byte sum = 76;
        for (int i = 0; i < 55; i++) sum += b[i];
        assertEquals(sum, b[55]);

        // g and the static score are cleared, so the values checked below can only come from the
        // record.
        Settings.highScores[0] = 0;
        g.level = 1;
        g.flagsSecondary = new byte[16];
        g.findSlot("Leanne").slotData = new byte[4];
        GameState fresh = new GameState();
        fresh.load();
        // fresh uses the same level table g saved with; a level past its 14 rows loads as 1 below.
        fresh.slotFlags = g.slotFlags;
        fresh.loadState();
        assertEquals(0x1234, Settings.highScores[0]);
        assertEquals(5, fresh.level);
        assertEquals(3, fresh.unlockedMinigames);
        assertTrue(fresh.getFlag(1, 127));
        assertArrayEquals(new byte[] {1, 2, 3, -4}, fresh.findSlot("Leanne").slotData);

        // a level past the table, and a record whose checksum is wrong (ignored: level 1, no unlocks)
        g.level = 14;
        assertTrue(g.saveState(false, true));
        fresh = new GameState();
        fresh.load();
        fresh.slotFlags = g.slotFlags;
        fresh.loadState();
        assertEquals(1, fresh.level);
        // b still holds the first save's bytes, and only its checksum changes.
        b[55]++;
        store = RecordStore.openRecordStore("save", false);
        store.setRecord(1, b, 0, 56);
        store.closeRecordStore();
        fresh = new GameState();
        fresh.load();
        fresh.loadState();
        assertEquals(1, fresh.level);
        assertEquals(0, fresh.unlockedMinigames);
        assertTrue(fresh.canSave());
        // Settings.highScores is static and shared with the running game.
        System.arraycopy(scores, 0, Settings.highScores, 0, 10);
    }

    @Test
    public void screenStackPushPopReplaceAndSwitch() {
        GameState s = new GameState();
        assertEquals(0, Phone.get(s, "stackTop"));
        // A new GameState starts with one screen, of type 3, at slot 0.
        assertEquals(3, ((byte[]) Phone.get(s, "screenTypes"))[0]);
        s.pushScreen((byte) 5, 1, "x");
        assertEquals(1, Phone.get(s, "stackTop"));
        assertEquals(5, ((byte[]) Phone.get(s, "screenTypes"))[1]);
        // replaceScreen keeps slot 1's type, stores the new argument and empties the screen
        // object.
        s.replaceScreen(18, null);
        assertEquals(5, ((byte[]) Phone.get(s, "screenTypes"))[1]);
        assertEquals(18, ((int[]) Phone.get(s, "screenArgs"))[1]);
        assertNull(((GameScreen[]) Phone.get(s, "screenStack"))[1]);
        s.popScreen(-1);
        assertEquals(0, Phone.get(s, "stackTop"));
        assertEquals(-1, s.exitCode);
        s.pushScreen((byte) 1, 2, null);
        // switchScreen drops the pushed screen and leaves one screen of the new type at slot 0.
        s.switchScreen((byte) 6, 0, null);
        assertEquals(0, Phone.get(s, "stackTop"));
        assertEquals(6, ((byte[]) Phone.get(s, "screenTypes"))[0]);
    }
}
