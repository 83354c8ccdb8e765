import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 8 with 13: after level 2's result the story runs Cover Up ("Go for it!" / "Skip"), then goes on to level 3. */
public class StoryMinigameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        SaveAndEndTest.startGame();
    }

    @Test
    public void levelTwoRunsCoverUpThenTheStoryGoesOn() {
        SaveAndEndTest.selectScene(2);
        SaveAndEndTest.fireUntil("Settings");
        Settings s = (Settings) Phone.top();
        Minigame.waitState(s, 0);
        assertEquals(Arrays.asList("Go for it!", "Rules", "Skip", "Main Menu"), Minigame.items(s));
        // "Skip" asks first; "No" goes back to the menu.
        Minigame.choose(s, "Skip");
        Minigame.waitState(s, 13);
        assertEquals("No", s.menu.getSelected());
        Phone.press(Phone.FIRE);
        Minigame.waitState(s, 0);
        // The first "Go for it!" shows the Rules, then the round.
        Minigame.choose(s, "Go for it!");
        Minigame.waitState(s, 3);
        for (int i = 0; i < 200 && s.menuItems == null; i++) Phone.press(Phone.FIRE);
        Minigame.choose(s, "Ready To Play");
        Minigame.waitState(s, 1);
        // Skipped from the pause menu, the story goes on at level 3's intro.
        Phone.press(Phone.BACK);
        Minigame.waitState(s, 2);
        Minigame.choose(s, "Skip");
        Minigame.waitState(s, 11);
        Minigame.yes(s);
        Phone.waitFor("scene intro", () -> Phone.top() instanceof SceneScreen && ((SceneScreen) Phone.top()).initialized);
        assertEquals(3, GameState.instance.level);
        assertEquals("Close Call", ((SceneScreen) Phone.top()).sceneTitle);
    }
}
