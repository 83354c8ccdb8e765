/*
 * Methods run in name order, a_ to f_, against one game, so each one starts where the previous one
 * left off, mostly at the main menu, scene 17. The helpers wait on the game's own fields through
 * Phone before keys are pressed: at for a set-up scene, page for a Dialog's text, pick for a
 * main-menu item. f_ answers Yes to quit, which stops the canvas, so it has to run last.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 4, 12 (nothing unlocked), 17, 3 and 16, one after another in one game, from the first start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        at(15);
    }

    /** Waits for the SceneState and lets it settle: a key that comes while a screen is being set up is dropped. */
    static void at(int scene) {
        Phone.waitForScene(scene);
        Phone.waitFor("scene set up", () -> !GameState.instance.needsRedraw && (Boolean) Phone.get(Phone.top(), "started")
                && (Phone.get(Phone.top(), "prompt") != null || Phone.get(Phone.top(), "menu") != null));
        Phone.pause(300);
    }

    static Object soundPlayer(String field) {
        return Phone.get(SoundPlayer.class, field);
    }

    static String page() {
        // A page counts once the top screen is a Dialog whose main panel exists; its text is read
        // after a short settle.
        Phone.waitFor("page", () -> Phone.top() instanceof Dialog && Phone.get(Phone.top(), "mainPanel") != null);
        Phone.pause(300);
        return (String) Phone.get(Phone.get(Phone.top(), "mainPanel"), "text");
    }

    /** The main menu without "Continue": New Game 0, Extras 1, Sound 2, Instructions 3, About 4, Quit 5. */
    static void pick(int item) {
        at(17);
        while (Phone.box("prompt").selectedIndex > item) Phone.press(Phone.UP);
        while (Phone.box("prompt").selectedIndex < item) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_soundQuestionStartsAndStopsTheTheme() {
        // The question starts on No; left then fire answers Yes, which turns sound on and loops
        // sound 7 in scene 16.
        assertEquals("No", Phone.box("prompt").getSelected());
        Phone.press(Phone.LEFT, Phone.FIRE);
        at(16);
        assertTrue(SprungMIDP.soundOn);
        assertEquals(7, soundPlayer("currentSound"));
        assertEquals(true, soundPlayer("looping"));
        Phone.press(Phone.FIRE);
        // Sound on the main menu reopens the question; right then fire answers No, turns sound off
        // and returns to the menu with Sound still selected.
        pick(2);
        at(15);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        at(17);
        assertFalse(SprungMIDP.soundOn);
        assertEquals(false, soundPlayer("soundEnabled"));
        assertEquals("Sound", Phone.box("prompt").getSelected());
        pick(2);
        at(15);
        Phone.press(Phone.LEFT, Phone.FIRE);
        at(17);
        assertEquals(true, soundPlayer("soundEnabled"));
        // Showing a Form takes the canvas off screen, which disables sound; making the canvas
        // current again enables it, and the loop goes on.
        Display display = Display.getDisplay(SprungMIDP.instance);
        display.setCurrent(new Form("call"));
        Phone.waitFor("sound paused", () -> soundPlayer("soundEnabled").equals(false));
        display.setCurrent(Phone.canvas);
        Phone.waitFor("sound resumed", () -> soundPlayer("soundEnabled").equals(true));
        assertEquals(true, soundPlayer("looping"));
    }

    @Test
    public void b_instructionsTurnPagesAndAboutShowsVersion() {
        pick(3);
        assertTrue(page().startsWith("Read each line"));
        Phone.press(Phone.FIRE);
        // Fire on a page leads to a menu, and fire there to the next page; back returns to the
        // previous page, and back again leaves for the main menu.
        Phone.waitFor("menu", () -> Phone.get(Phone.top(), "menuPanel") != null);
        Phone.press(Phone.FIRE);
        assertTrue(page().startsWith("Keep the love meter"));
        Phone.press(Phone.BACK);
        assertTrue(page().startsWith("Read each line"));
        Phone.press(Phone.BACK);
        pick(4);
        // About shows the version page, then a text page, and then returns to the main menu with
        // About still selected.
        assertEquals("Version: v1.0.0", page());
        Phone.press(Phone.FIRE);
        assertTrue(page().startsWith("A dating story"));
        Phone.press(Phone.FIRE);
        at(17);
        assertEquals("About", Phone.box("prompt").getSelected());
    }

    @Test
    public void c_extrasWithNothingUnlockedExplainsAndOffersOnlyTheMenu() {
        pick(1);
        assertTrue(page().startsWith("Nothing here yet"));
        // With nothing unlocked, Extras opens a Dialog in mode 10 and then scene 18, whose only
        // entry is Main Menu.
        assertEquals(10, ((Byte) Phone.get(Phone.top(), "mode")).intValue());
        Phone.press(Phone.FIRE);
        at(18);
        assertEquals("[Main Menu]", Arrays.toString((Object[]) Phone.get(Phone.box("prompt"), "labels")));
        Phone.press(Phone.FIRE);
        at(17);
        assertEquals("Extras", Phone.box("prompt").getSelected());
    }

    @Test
    public void d_debugCodeOpensDebugMenu() {
        at(17);
        // Typing these digits on the main menu opens the debug menu, scene 19.
        Phone.press('3', '1', '3', '3', '7');
        at(19);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        at(20);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(8, soundPlayer("currentSound"));
        Phone.press(Phone.BACK);
        at(19);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        at(21);
        // The info screen's text starts with the screen size, written as width x height.
        assertTrue(((String) Phone.get(Phone.box("menu"), "text")).startsWith(ScreenCanvas.screenWidth + "x" + ScreenCanvas.screenHeight + "\n"));
        Phone.press(Phone.BACK);
        at(19);
        Phone.press(Phone.DOWN, Phone.FIRE);
        at(18);
        // The entry after the first sets unlockedMinigames to 7, and Extras then lists three
        // minigames before Main Menu.
        assertEquals(7, GameState.instance.unlockedMinigames);
        assertEquals("[Cover Up, Spin Control, Meet Ups, Main Menu]", Arrays.toString((Object[]) Phone.get(Phone.box("prompt"), "labels")));
        Phone.press(Phone.BACK);
    }

    @Test
    public void e_newGameShowsIntroThenFirstScene() {
        pick(0);
        assertTrue(page().startsWith("Danny is dating Shana"));
        assertEquals(0, ((Byte) Phone.get(Phone.top(), "mode")).intValue());
        // Fire is pressed while a Dialog is on top, at most ten times, to get through the intro.
        for (int i = 0; i < 10 && Phone.top() instanceof Dialog; i++) Phone.press(Phone.FIRE);
        Phone.waitForScreen(SceneScreen.class);
        Phone.waitFor("title", () -> "First Date".equals(((SceneScreen) Phone.top()).sceneTitle));
        Phone.pause(300);
        assertEquals(1, GameState.instance.level);
        // Level 1 is set; back, up and fire lead back to the main menu with New Game selected.
        Phone.press(Phone.BACK, Phone.UP, Phone.FIRE);
        at(17);
        assertEquals("New Game", Phone.box("prompt").getSelected());
    }

    @Test
    public void f_quitAsksThenEnds() {
        pick(5);
        at(23);
        // The quit question starts on No, and fire there returns to the menu; up then fire answers
        // Yes, and the canvas ends stopped.
        assertEquals("No", Phone.box("prompt").getSelected());
        Phone.press(Phone.FIRE);
        pick(5);
        at(23);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(true, Phone.get(Phone.canvas, "stopped"));
    }
}
