/*
 * Runs the save path through one game: scene select up to a save, Continue restoring the saved
 * level, the overwrite warning on New Game, the last scene ending the game, and Erase Save from
 * the debug menu. Tests run in name order, and each starts where the last one left off, at job 17
 * with the save still in place. Places passed while firing go into the shared seen set. Save bytes
 * are read straight from record 1 of the "save" record store.
 */
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 10 (save, then "Continue" from the save), 3 (overwrite warning), 11 (end of the game), 12 and 17 (Erase Save). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndEndTest {
    /**
     * Static, so it gathers the places passed in every test of the class.
     */
    static Set<String> seen = new HashSet<>();

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        MenuJobsTest.at(15);
        Phone.press(Phone.FIRE);
        MenuJobsTest.at(16);
        Phone.press(Phone.FIRE);
    }

    static String where() {
        GameScreen t = Phone.top();
        // These labels are what fireUntil compares and records.
        return t == null ? "none" : t instanceof SceneState ? "scene " + Phone.get(t, "sceneId")
                : t instanceof Dialog ? "dialog " + Phone.get(t, "mode") : t.getClass().getName();
    }

    /** Presses fire, as a player reading on, until the game gets there. */
    static void fireUntil(String place) {
        // At most 60 presses; if the place is never reached, the assertion after the loop reports
        // where play stopped.
        for (int i = 0; i < 60; i++) {
            Phone.waitReady();   // the screen that the last key opens is on top before it is read
            if (where().equals(place)) break;
            seen.add(where());
            Phone.press(Phone.FIRE);
            Phone.pause(100);
        }
        assertEquals(place, where());
        Phone.pause(300);
    }

    /** Debug menu, Scene Select, "Scene n", and the scene's intro. */
    static void selectScene(int n) {
        MenuJobsTest.at(17);
        // Typed on the main menu at job 17, these keys open the debug menu at job 19.
        Phone.press('3', '1', '3', '3', '7');
        MenuJobsTest.at(19);
        Phone.press(Phone.FIRE);
        MenuJobsTest.at(25);
        // Scene Select lists scenes from 1, so n-1 DOWN presses reach scene n.
        for (int i = 1; i < n; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("scene intro", () -> Phone.top() instanceof SceneScreen && ((SceneScreen) Phone.top()).initialized);
        Phone.pause(300);
    }

    static void backToMenu() {
        Phone.press(Phone.BACK, Phone.UP, Phone.FIRE);
        MenuJobsTest.at(17);
    }

    static byte[] record() throws Exception {
        // With false the store is not created, so a missing save makes the call throw and the test
        // fail.
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] b = store.getRecord(1);
        store.closeRecordStore();
        return b;
    }

    static String menu() {
        return Arrays.toString((Object[]) Phone.get(Phone.box("prompt"), "labels"));
    }

    @Test
    public void a_savedLevelIsOfferedAsContinue() throws Exception {
        selectScene(10);
        fireUntil("scene 7");
        Phone.press(Phone.FIRE);
        Phone.waitForScene(9);
        byte[] b = record();
        // The record is 56 bytes, with level 11 at byte 20. Byte 55 is a checksum: 76 plus bytes
        // 0..54, wrapped by byte arithmetic.
        assertEquals(56, b.length);
        assertEquals(11, b[20]);
        byte sum = 76;
        for (int i = 0; i < 55; i++) sum += b[i];
        assertEquals(sum, b[55]);
        fireUntil("SceneScreen");
        backToMenu();
        // Scene select sets the level to 3, so the later 11 can only come from the save.
        selectScene(3);
        assertEquals(3, GameState.instance.level);
        backToMenu();
        assertEquals("Continue", Phone.box("prompt").getSelected());
        Phone.press(Phone.FIRE);
        Phone.waitFor("scene intro", () -> Phone.top() instanceof SceneScreen && "Decision".equals(((SceneScreen) Phone.top()).sceneTitle));
        assertEquals(11, GameState.instance.level);
        Phone.pause(300);
        backToMenu();
    }

    @Test
    public void b_newGameWarnsBeforeOverwritingTheSave() {
        // DOWN from Continue selects New Game. With a save present it warns at job 24 with No
        // selected, and FIRE on No returns with the level unchanged.
        Phone.press(Phone.DOWN, Phone.FIRE);
        MenuJobsTest.at(24);
        assertEquals("This will overwrite your existing game!", Phone.get(Phone.box("menu"), "text"));
        assertEquals("No", Phone.box("prompt").getSelected());
        Phone.press(Phone.FIRE);
        MenuJobsTest.at(17);
        assertEquals(11, GameState.instance.level);
    }

    @Test
    public void c_lastSceneEndsTheGameAndUnlocksAMinigame() throws Exception {
        selectScene(13);
        fireUntil("dialog 1");
        // seen spans both a_ and c_, so any of these places may have been added by either test.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("scene 7", "scene 14", "dialog 11")));
        assertEquals(2, GameState.instance.unlockedMinigames);
        Phone.press(Phone.BACK);
        MenuJobsTest.at(17);
        // After the ending the menu has no Continue and shows Extras, which offers the unlocked
        // Spin Control.
        assertEquals("[New Game, Extras, Sound, Instructions, About, Quit]", menu());
        Phone.press(Phone.DOWN, Phone.FIRE);
        MenuJobsTest.at(18);
        assertEquals("[Spin Control, Main Menu]", menu());
        Phone.press(Phone.BACK);
    }

    @Test
    public void d_eraseSaveClearsUnlocks() throws Exception {
        MenuJobsTest.at(17);
        Phone.press('3', '1', '3', '3', '7');
        MenuJobsTest.at(19);
        // Six DOWN presses, then FIRE, pick the seventh debug entry. It clears unlockedMinigames
        // and byte 21 of the saved record.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        MenuJobsTest.at(17);
        assertEquals(0, GameState.instance.unlockedMinigames);
        assertEquals(0, record()[21]);
    }
}
