/*
 * Plays scene 1 as a player would: the title screens, the scene intro, the pause menu, a run of
 * failed choices to game over and a restart, the story path to the kiss, and the result leading
 * into the next level's intro. Tests run in name order in one game, each starting where the last
 * one stopped. pressUntil repeats a key until its effect shows. game() waits for a loaded Game
 * with a current command and a finished frame before any state is read. Text and labels are read
 * from the boxes by reflection.
 */
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Jobs 5-9 in one game, as a player runs them: scene intro, pause menu, game over with restart,
 * the story scene and its result (save question, love tester, next level). Scene 1 as MakeData builds it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneJobsTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    /** Presses the key until done holds (a key can be dropped while a new screen builds). */
    static void pressUntil(int key, BooleanSupplier done) {
        // Up to 12 presses, each followed by up to 30 polls 20 ms apart, so about 7.2 s in all
        // before the test fails naming the top screen.
        for (int i = 0; i < 12; i++) {
            Phone.press(key);
            for (int t = 0; t < 30 && !done.getAsBoolean(); t++) Phone.pause(20);
            if (done.getAsBoolean()) return;
        }
        fail("no effect of key " + key + " on " + Phone.top());
    }

    static Game game() {
        // A Game with no current command is still loading, so every read waits for one.
        Phone.waitFor("game", () -> Phone.top() instanceof Game && ((Game) Phone.top()).currentChoice != null);
        Phone.frameDone();   // loading a level runs every script entry through currentChoice
        return (Game) Phone.top();
    }

    /** Shows the rest of the current line or text and goes on to the next command. */
    static void next() {
        ScriptCommand c = game().currentChoice;
        // Done when the command changes, or when another screen, such as the result's PauseScreen,
        // replaces the game.
        pressUntil(Phone.FIRE, () -> !(Phone.top() instanceof Game) || ((Game) Phone.top()).currentChoice != c);
    }

    static String text(Object box) {
        return (String) Phone.get(box, "text");
    }

    static String[] labels(Object box) {
        return (String[]) Phone.get(box, "labels");
    }

    static void assertLine(String text, int actor) {
        Game g = game();
        // Opcode 0 is a dialog line; the actor index names who must hold the focus.
        assertEquals(0, g.currentChoice.opcode);
        assertEquals(text, text(g.mainLabel));
        assertSame(g.actors[actor], g.focusActor);
    }

    static void choose(String option) {
        Game g = game();
        // Opcode 1 is a menu. Its entries are ScriptCommands whose text is the label, and DOWN is
        // pressed until the wanted entry is selected.
        assertEquals(1, g.currentChoice.opcode);
        while (!option.equals(((ScriptCommand) g.menuLabel.getSelected()).text)) Phone.press(Phone.DOWN);
        next();
    }

    @Test
    public void a_sceneIntro() {
        // The start screens: scene 15, then 16, then 17 with New Game selected, which opens
        // dialogs that FIRE reads through.
        Phone.waitForScene(15);
        pressUntil(Phone.FIRE, () -> Phone.top() instanceof SceneState && (Byte) Phone.get(Phone.top(), "sceneId") == 16);
        pressUntil(Phone.FIRE, () -> Phone.top() instanceof SceneState && (Byte) Phone.get(Phone.top(), "sceneId") == 17);
        assertEquals("New Game", Phone.box("prompt").getSelected());
        pressUntil(Phone.FIRE, () -> Phone.top() instanceof Dialog);
        // At most ten presses, 600 ms apart, until no Dialog is on top.
        for (int i = 0; i < 10 && Phone.top() instanceof Dialog; i++) {
            Phone.press(Phone.FIRE);
            Phone.pause(600);
        }
        Phone.waitForScreen(SceneScreen.class);
        SceneScreen s = (SceneScreen) Phone.top();
        Phone.waitFor("intro", () -> s.initialized);
        assertEquals("First Date", s.sceneTitle);
        assertEquals("Danny meets Shana in the park. Keep her happy!", s.sceneDescription);
        assertArrayEquals(new String[] {"Start Scene", "Main Menu"}, labels(s.startMenu));
        // BACK on the intro gives state 3 with the return prompt. A second BACK goes to state 2,
        // FIRE goes to state 1 with the description, and FIRE again starts the game.
        pressUntil(Phone.BACK, () -> s.state == 3);
        assertEquals("Return to Main Menu?", text(s.returnPrompt));
        Phone.press(Phone.BACK);
        assertEquals(2, s.state);
        pressUntil(Phone.FIRE, () -> s.state == 1);
        assertEquals("Danny meets Shana in the park. Keep her happy!", text(s.descriptionBox));
        pressUntil(Phone.FIRE, () -> Phone.top() instanceof Game);
        assertLine("Shana! You made it.", 0);
        assertEquals(1, GameState.instance.level);
    }

    @Test
    public void b_pauseMenu() {
        ScriptCommand line = game().currentChoice;
        pressUntil(Phone.BACK, () -> Phone.top() instanceof PauseScreen);
        Object menu = Phone.get(Phone.top(), "mainMenu");
        // The sound entry's label follows SprungMIDP.soundOn.
        assertArrayEquals(new String[] {"Resume", "Restart Scene", SprungMIDP.soundOn ? "Sound: On" : "Sound: Off", "Main Menu", "Quit"}, labels(menu));
        // From Resume, two UP presses wrap round through Quit to Main Menu, which asks for
        // confirmation.
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals("Return to Main Menu?", text(Phone.get(Phone.top(), "confirmMenu")));
        // BACK leaves the prompt, and three UP presses go from Main Menu back to Resume, so the
        // game goes on at the same command.
        Phone.press(Phone.BACK, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertSame(line, game().currentChoice);
    }

    @Test
    public void c_gameOverAndRestart() {
        next();
        assertLine("Hi, Danny. Nice day for the park.", 1);
        next();
        assertLine("Psst! Leanne is in the park too. Keep them apart!", 2);
        Game g = game();
        // On Leanne's warning, actor 2 faces the other way and is both the focus and the active
        // actor.
        assertTrue(g.focusActor.flip);
        assertSame(g.focusActor, g.activeActor);
        next();
        assertArrayEquals(new String[] {"Buy her an ice cream", "Hold her hand", "Go and look for Leanne"}, labels(g.menuLabel));
        choose("Hold her hand");    // fails its first branch: costs love, then back to the same menu
        assertLine("Can I hold your hand?", 0);
        // Each failed try takes 10 love from Danny's slot byte 0: -10 here, then -20 down to -70
        // in the loop. The meter drops to 6 after the first try.
        assertEquals(-10, g.actors[0].slotData[0]);
        Phone.waitFor("meter down", () -> Game.meterLevel == 6);
        for (int love = -20; love >= -70; love -= 10) {
            // Two FIRE presses pass Danny's request and the reply, bringing the menu back.
            next();
            next();
            choose("Hold her hand");
            assertEquals(love, g.actors[0].slotData[0]);
        }
        // The meter is empty: the low-meter action (120) replaces Danny's line.
        assertLine("Ha! Shana has had enough of you, Danny.", 2);
        pressUntil(Phone.FIRE, () -> Phone.top() instanceof PauseScreen);
        PauseScreen p = (PauseScreen) Phone.top();
        assertEquals("Maybe you didn't handle that so well...", text(Phone.get(p, "infoPanel")));
        assertArrayEquals(new String[] {"Restart Scene", "Main Menu", "Quit"}, labels(Phone.get(p, "mainMenu")));
        // These keys take the restart path; the scene starts over with Danny's love back at 0.
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.waitFor("the scene restarted", () -> "Shana! You made it.".equals(text(game().mainLabel)));
        assertLine("Shana! You made it.", 0);
        assertEquals(0, game().actors[0].slotData[0]);
    }

    @Test
    public void d_storyScene() {
        // Three lines lead from the restarted start to the menu.
        next();
        next();
        next();
        choose("Buy her an ice cream");
        Game g = game();
        assertLine("Two ice creams, please!", 0);
        // The ice cream adds 5 love, and flag 1 of set 0 is set by the next line.
        assertEquals(5, g.actors[0].slotData[0]);
        next();
        assertTrue(GameState.instance.getFlag(0, 1));
        String said = text(g.mainLabel);
        // Either reply can be shown, so both are accepted.
        assertTrue(said, said.equals("Mmm, thank you!") || said.equals("Yum. Thanks, Danny!"));
        next();
        // The option already taken leaves the menu.
        assertArrayEquals(new String[] {"Hold her hand", "Go and look for Leanne"}, labels(g.menuLabel));
        choose("Hold her hand");
        assertLine("May I?", 0);
        next();
        // Opcode 3 is an effect: its text takes Shana's tint, a popup shows and the view scrolls.
        // The wait lets the effect end before e_ runs.
        assertEquals(3, g.currentChoice.opcode);
        assertEquals("Shana gives Danny a kiss.", text(g.mainLabel));
        assertEquals(g.actors[1].tint, g.mainLabel.textColor);
        assertNotNull(g.popup);
        assertEquals(12 << 10, g.targetScrollY);
        Phone.waitFor("the effect ends", () -> g.popup == null);
    }

    @Test
    public void e_sceneResult() {
        pressUntil(Phone.FIRE, () -> Phone.top() instanceof PauseScreen);
        PauseScreen p = (PauseScreen) Phone.top();
        assertEquals("Nice work - you're one step closer!", text(Phone.get(p, "infoPanel")));
        assertArrayEquals(new String[] {"Continue", "Main Menu", "Restart Scene"}, labels(Phone.get(p, "mainMenu")));
        // The meter reads 7 after the kiss.
        assertEquals(7, Game.meterLevel);
        Phone.press(Phone.FIRE);
        // Continue leads to job 7 at level 2. FIRE there goes on to scene 11, where saving must be
        // possible and the love tester's target must reach the meter value 7.
        MenuJobsTest.at(7);
        assertEquals(2, GameState.instance.level);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(11);
        assertTrue(GameState.instance.canSave());
        Phone.waitFor("love tester shows the meter", () -> (Integer) Phone.get(Phone.top(), "target") == 7);
        // Done once scene 11 has given way to any other screen.
        pressUntil(Phone.FIRE, () -> !(Phone.top() instanceof SceneState) || (Byte) Phone.get(Phone.top(), "sceneId") != 11);
        Phone.waitForScene(13);
        pressUntil(Phone.FIRE, () -> Phone.top() instanceof SceneScreen);
        SceneScreen s = (SceneScreen) Phone.top();
        Phone.waitFor("intro", () -> s.initialized);
        assertEquals("The Other Date", s.sceneTitle);
        // The second level's intro, with phase 7.
        assertEquals(7, GameState.instance.phase);
    }
}
