/*
 * Builds a small scene in memory from CMDS and loads it into a new Game before each test. The
 * tests call handleChoice, handleKey, resetLevel and handleResult directly and check the fields
 * these set. load first walks CMDS to give every command its byte offset in pos, then writes the
 * header and the commands, resolving names through pos. The canvas is stopped once, so nothing but
 * these calls moves the game. GameState.instance is shared between tests, so newScene resets it
 * first. Screen pushes are read off GameState's private stack arrays as "type/arg".
 */
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules jobs 5-9 rest on: ScriptCommand's opcodes, conditions and argument header, Game's choice
 * lists, special positions, devil override, overlay bonus and handleResult, and SaveSlot. A small
 * scene is built in memory (FORMATS §5); the canvas is stopped, so only the test drives the game.
 */
public class SceneRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.waitForScene(15);
        // Stopping the canvas after the start screens reach scene 15 means no frame runs between
        // the test's own calls.
        Phone.canvas.stop();
        Phone.pause(200);
    }

    /**
     * Each character becomes a literal, a 1 followed by its low 8 bits, and a 0 ends the text: the
     * form readText reads.
     */
    static byte[] T(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (char c : s.toCharArray()) { o.write(1); o.write(c); }
        o.write(0);
        return o.toByteArray();
    }

    static byte[] b(int... v) {
        // Each int keeps only its low 8 bits, so 0xFF and -1 give the same byte.
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** A header with an argument: a0 FE a1 a2 a3 next. */
    static Object[] arg(int a, Object next) {
        // load writes this as 7 bytes: the low byte of a, then 0xFE, then the next three bytes of
        // a, then a 16-bit reference to next.
        return new Object[] {a, next};
    }

    // Commands grouped by opcode: {op, name, parts...}; a String part is another command's position.
    static final Object[][] CMDS = {
        {0, "L1", b(0x21), T("Hi"), "L2"},
        {0, "L2", b(0x43), T("+Hey"), -1},
        {0, "SKIP", b(0x41), T("+"), "L1"},
        {0, "NONE", b(0x01), T("x"), "L2"},
        {0, "VAR", b(0x41), T("|a|bb"), -1},
        {0, "DEV", b(0x62), T("Boo"), -1},
        {1, "A", b(1), T("A"), b(0, 1), "B", b(2), arg(0xF6, "L1"), b(1, -1, 1, 5), "L2", b(1, 0, 0, 10)},
        {1, "B", b(1), T("B"), b(0, 0, 1), -3, b(0)},
        {1, "C", b(1), T("C"), b(1), "D", b(0, 0)},
        {1, "D", b(1), T("D"), b(0, 0, 0)},
        {1, "E", b(1), T("E"), b(1), -2, b(0, 0)},
        {1, "R", b(1), T("R"), b(0, -1, 0)},
        {2, "F1", b(3, 5), arg(0xF6, "L1")},
        {2, "F2", b(1, 0xFF), -1},
        {3, "BG", T("park"), T("50,60,70"), T(""), T(""), -1, "L1"},
        {3, "BG2", T(""), T("cafe"), T(""), T(""), -1, "L1"},
        {3, "FX", T("hearts"), T("kiss"), T("Shana"), T("Kiss!"), 0, -2},
        {3, "FX0", T("sparks"), T(""), T(""), T(""), 0, "L1"},
        {4, "SX", 0, 0, 64, 0, 60, "L1"},
        {4, "SY", 64, 16, 0, 0, 60, "L1"},
    };
    /**
     * Maps each command name to its byte offset. load fills it before writing any byte, so forward
     * references such as "L2" inside L1 resolve.
     */
    static final Map<String, Integer> pos = new HashMap<>();
    /**
     * The Game under test, loaded fresh by newScene before each test.
     */
    Game g;

    /** Builds the scene (actors Danny, Shana, Devil with opts 1), loads it into a new Game and starts the level. */
    static Game load() throws Exception {
        // Layout: the actor count; each actor's name and two bytes; the entry count and 16-bit
        // entry offsets; a count of specials, each with an id and an offset; four 16-bit opcode
        // limits; then the commands.
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(3);
        s.write(T("Danny")); s.write(b(0, 0));
        s.write(T("Shana")); s.write(b(2, 0));
        s.write(T("Devil")); s.write(b(1, 1));
        String[] entries = {"A", "B", "C", "L1"};
        // Offset of the first command: 40 bytes of actors, 1 + 8 for the entries, 1 + 6 for the
        // two specials and 8 for the limits, so L1 starts at 64.
        int p = s.size() + 1 + 2 * entries.length + 1 + 3 * 2 + 8;
        for (Object[] c : CMDS) {
            pos.put((String) c[1], p);
            // A byte[] part counts its length, an argument header 7 bytes, and anything else a
            // 2-byte reference. L1 is therefore 1 + 5 + 2 = 8 bytes, and L2 starts at 72.
            for (int i = 2; i < c.length; i++) p += c[i] instanceof byte[] ? ((byte[]) c[i]).length : c[i] instanceof Object[] ? 7 : 2;
        }
        s.write(entries.length);
        for (String e : entries) s16(s, pos.get(e));
        s.write(2);
        s.write(120); s16(s, pos.get("DEV"));
        s.write(127); s16(s, pos.get("VAR"));
        for (int k = 1; k < 5; k++) {          // L_k: the first command with an opcode >= k
            // With no command of opcode k or more, the limit is the end of the data. CMDS is in
            // opcode order, so the first match starts that group, for example F1 for k = 2.
            int lim = p;
            for (Object[] c : CMDS) if ((Integer) c[0] >= k) { lim = pos.get(c[1]); break; }
            s16(s, lim);
        }
        for (Object[] c : CMDS)
            for (int i = 2; i < c.length; i++) {
                if (c[i] instanceof byte[]) s.write((byte[]) c[i]);
                else if (c[i] instanceof Object[]) {
                    int a = (Integer) ((Object[]) c[i])[0];
                    // write keeps only the low byte of each int, so a >> 8, a >> 16 and a >> 24
                    // give the next three bytes.
                    s.write(b(a, 0xFE, a >> 8, a >> 16, a >> 24));
                    s16(s, ref(((Object[]) c[i])[1]));
                } else s16(s, ref(c[i]));
            }
        // A reader over a missing resource, with its data and end then replaced by the built
        // scene.
        ResourceReader r = new ResourceReader("none", false);
        set(r, "data", s.toByteArray());
        set(r, "end", s.size());
        Game game = new Game(r);
        game.loadLevel();
        return game;
    }

    @Before
    public void newScene() throws Exception {
        GameState gs = GameState.instance;
        // GameState.instance outlives each test, so the flags, every character's four slot bytes,
        // the level and the overlay switch are reset first.
        gs.setFlag(1, -1, false);
        for (String n : GameState.characterNames) gs.findSlot(n).slotData = new byte[4];
        gs.level = 2;
        Game.showOverlay = false;
        g = load();
    }

    short at(String name) {
        // Narrowed to short, as handleChoice takes it; every offset here is far below 32768.
        return (short) (int) pos.get(name);
    }

    void go(String name) {
        g.handleChoice(at(name));
    }

    String[] menu() {
        return (String[]) Phone.get(g.menuLabel, "labels");
    }

    /** Chooses an entry of the shown menu as fire on it would. */
    void pick(String label) {
        g.menuLabel.selectedIndex = java.util.Arrays.asList(menu()).indexOf(label);
        g.currentChoice.handleKey(-5, 8);
    }

    /** The type and argument of the top screen of the stack. */
    static String topScreen() {
        // The stack's top entry as "type/arg", read from the private arrays.
        int top = (Integer) Phone.get(GameState.instance, "stackTop");
        return ((byte[]) Phone.get(GameState.instance, "screenTypes"))[top] + "/" + ((int[]) Phone.get(GameState.instance, "screenArgs"))[top];
    }

    static void popPushed() {
        GameState.instance.popScreen(0);
    }

    @Test
    public void dialogLinesTakeActorChannelAndText() {
        // The level opens on L1 with Danny speaking; A, B and C wait for the menu that
        // handleChoice(-1) shows.
        assertEquals(at("L1"), g.currentChoice.position);
        assertEquals("Hi", Phone.get(g.mainLabel, "text"));
        assertSame(g.actors[0], g.focusActor);
        go("L2");
        assertEquals("Hey", g.currentChoice.text);          // '+' flips the speaker and is dropped
        assertTrue(g.actors[1].flip);
        assertEquals(2, g.currentChoice.channel);
        assertSame(g.actors[1], g.focusActor);
        assertSame(g.actors[1], g.secondaryActor);
        go("SKIP");                                          // a lone '+' is skipped
        assertEquals(at("L1"), g.currentChoice.position);
        go("NONE");                                          // no actor: not shown, goes on at once
        assertEquals(at("L2"), g.currentChoice.position);
        Set<String> seen = new HashSet<>();
        // VAR's text "|a|bb" holds two variants; 60 runs are used so that both turn up.
        for (int i = 0; i < 60; i++) {
            go("VAR");
            seen.add(g.currentChoice.text);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("a", "bb")), seen);
        go("DEV");                                           // the present Devil pops in, channel 1 grumbles
        assertSame(g.actors[2], g.activeActor);
        assertTrue(g.playDevilGrumble);
    }

    @Test
    public void choiceListsAddRemoveAndRedisplay() {
        // -1 shows the current choice list.
        g.handleChoice((short) -1);
        assertArrayEquals(new String[] {"A", "B", "C", "D"}, menu());   // C's ids add D
        pick("A");
        assertEquals(at("L2"), g.currentChoice.position);
        assertEquals(at("A"), g.lastChoiceId);
        g.handleChoice((short) -1);                                      // A goes, with its altIds (B)
        assertArrayEquals(new String[] {"C", "D"}, menu());
        pick("C");                                                       // no branch: nothing happens
        assertEquals(at("C"), g.lastChoiceId);
        go("C");                                                         // the last choice: shown again as is
        assertArrayEquals(new String[] {"C", "D"}, menu());
        go("R");                                                         // reverse: its own queued list
        assertArrayEquals(new String[] {"R"}, menu());
        assertTrue(g.useQueuedList);
        g.handleChoice((short) -1);
        assertArrayEquals(new String[] {"D"}, menu());
        go("E");                                                         // ids -2 clears the menu first
        assertArrayEquals(new String[] {"E"}, menu());
        pick("E");
        g.handleChoice((short) -1);                                      // nothing left: game over
        // An empty list pushes screen type 5 with argument 2 and flags a transition; -2 pushes
        // type 5 with argument 1.
        assertEquals("5/2", topScreen());
        assertTrue(g.pendingTransition);
        popPushed();
        g.handleChoice((short) -2);
        assertEquals("5/1", topScreen());
        popPushed();
    }

    @Test
    public void firstBranchWhoseConditionsPassIsTaken() {
        g.handleChoice((short) -1);
        GameState.instance.setFlag(0, 5, true);
        g.actors[1].slotData[0] = 11;
        pick("A");                                   // primary flag 5 is not secondary 5, 11 > 10: none passes
        assertEquals(1, g.currentChoice.opcode);
        g.actors[1].slotData[0] = 10;
        pick("A");
        assertEquals(at("L2"), g.currentChoice.position);
        assertEquals(0, g.actors[0].slotData[0]);
        // Shows A's menu again, so it can be picked once more with the secondary flag set.
        g.handleChoice(at("A"));
        GameState.instance.setFlag(1, 5, true);
        pick("A");                                   // both pass: the first wins and adds its argument
        assertEquals(at("L1"), g.currentChoice.position);
        assertArrayEquals(new byte[] {-10, 0, 0, 0}, g.actors[0].slotData);
    }

    @Test
    public void setFlagCommandAndArgumentHeader() {
        // F1 sets flag 5 of the secondary set, adds its 0xF6 argument to Danny's love as -10, then
        // goes on to L1.
        go("F1");
        assertTrue(GameState.instance.getFlag(1, 5));
        assertFalse(GameState.instance.getFlag(0, 5));
        assertEquals(at("L1"), g.currentChoice.position);
        assertArrayEquals(new byte[] {-10, 0, 0, 0}, g.actors[0].slotData);
        // F2's 0xFF sets both flag 0 and flag 127 of the primary set, and its next of -1 returns
        // to the menu.
        go("F2");
        assertTrue(GameState.instance.getFlag(0, 0) && GameState.instance.getFlag(0, 127));
        assertEquals(1, g.currentChoice.opcode);
        GameState.instance.setFlag(0, -1, false);
        g.actors[0].slotData[0] = -120;
        // -120 - 10 = -130, which is held at -128.
        go("F1");
        assertEquals(-128, g.actors[0].slotData[0]);   // setArg adds within the byte range
    }

    @Test
    public void backgroundEffectAndScroll() {
        go("BG");
        assertEquals("park", g.pendingImageName);
        // The tint "50,60,70" packs to 0x323C46.
        assertEquals(50 << 16 | 60 << 8 | 70, g.backgroundTint[0]);
        go("BG2");
        // With the first part empty, the second part names the image and the tint falls back to
        // 0x646464.
        assertEquals("cafe", g.pendingImageName);
        assertEquals(0x646464, g.backgroundTint[0]);
        go("L2");
        go("FX");                                      // the effect hides the other actor, the text waits
        assertEquals(3, g.currentChoice.opcode);
        assertNotNull(g.popup);
        assertTrue(g.actors[1].hidden);
        assertEquals("Kiss!", Phone.get(g.mainLabel, "text"));
        assertEquals(g.actors[1].tint, g.mainLabel.textColor);
        go("FX0");                                     // no text, no time: goes on at once
        assertEquals(at("L1"), g.currentChoice.position);
        go("SX");
        // SX starts from 16 << 10 and moves to 0 over at least 3 frames, or over fps frames when
        // fps is larger.
        assertEquals(16 << 10, g.scrollX);
        assertEquals(0, g.targetScrollX);
        assertEquals(Math.max(3, GameState.instance.fps), g.scrollFrames);
        go("SY");
        // SY resets both positions and sets the vertical target to 12 << 10.
        assertEquals(0, g.scrollX);
        assertEquals(0, g.scrollY);
        assertEquals(12 << 10, g.targetScrollY);
        g.resetLevel();                                // a new start shows the hidden actor again
        assertFalse(g.actors[1].hidden);
    }

    @Test
    public void devilOverrideAtMinus70OncePerLevel() {
        GameState.instance.setFlag(0, 120, true);
        // With flag 120 of the primary set on, L1 still runs as usual at -69.
        g.actors[0].slotData[0] = -69;
        go("L1");
        assertEquals(at("L1"), g.currentChoice.position);
        g.actors[0].slotData[0] = -70;
        // At -70 the special 120 entry, DEV, replaces L1; the next call runs L1 unchanged.
        go("L1");
        assertEquals(at("DEV"), g.currentChoice.position);
        go("L1");
        assertEquals(at("L1"), g.currentChoice.position);
    }

    @Test
    public void overlayBonusRunsItsActionOncePerGame() {
        Game.showOverlay = true;
        // With the overlay on, the first reset adds 10 love and runs special 127 (VAR). A second
        // reset adds another 10 but starts at L1.
        g.resetLevel();
        assertEquals(10, g.actors[0].slotData[0]);
        assertEquals(at("VAR"), g.currentChoice.position);
        g.resetLevel();
        assertEquals(20, g.actors[0].slotData[0]);
        assertEquals(at("L1"), g.currentChoice.position);
    }

    @Test
    public void actorsReadTheirTwoBytesFromTheScene() {
        // The actor is the GameState slot found by name, not a separate object.
        assertSame(GameState.instance.findSlot("Devil"), g.actors[2]);
        // Devil's two bytes are 1, 1 and Shana's are 2, 0; only Devil gets usesPercent.
        assertTrue(g.actors[2].usesPercent);
        assertFalse(g.actors[1].usesPercent);
    }

    @Test
    public void resultLeadsToNextLevelMinigameOrEnding() {
        GameState gs = GameState.instance;
        gs.level = 1;
        // Level 1's result moves to level 2. It tops the stack with 3/7 when saving is on, or 3/11
        // otherwise, and puts type 6 at the bottom.
        g.handleResult();
        assertEquals(2, gs.level);
        assertEquals(gs.saveEnabled ? "3/7" : "3/11", topScreen());
        assertEquals("6/0", ((byte[]) Phone.get(gs, "screenTypes"))[0] + "/0");
        // Level 2's result pushes type 4 with argument 0 at stack index 1.
        g.handleResult();                               // after level 2 comes the Cover Up game
        assertEquals(3, gs.level);
        assertEquals(4, ((byte[]) Phone.get(gs, "screenTypes"))[1]);
        assertEquals(0, ((int[]) Phone.get(gs, "screenArgs"))[1]);
        gs.level = 12;
        gs.unlockedMinigames = 0;
        // Level 12 is the last level: the level resets to 0, 1/7 is on top, bit 0 of
        // unlockedMinigames is set and 3/17 is at the bottom.
        g.handleResult();                               // the last level: ending dialog 7, the rating, the main menu
        assertEquals(0, gs.level);
        assertEquals("1/7", topScreen());
        assertEquals(1, gs.unlockedMinigames & 1);
        assertEquals("3/17", ((byte[]) Phone.get(gs, "screenTypes"))[0] + "/" + ((int[]) Phone.get(gs, "screenArgs"))[0]);
    }

    static int ref(Object x) {
        // Names become their offsets; numbers pass through as raw references such as -1.
        return x instanceof String ? pos.get(x) : (Integer) x;
    }

    static void s16(ByteArrayOutputStream o, int v) {
        // Writes 16 bits little-endian, low byte first, so -1 becomes FF FF.
        o.write(v);
        o.write(v >> 8);
    }

    static void set(Object o, String name, Object v) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }
}
