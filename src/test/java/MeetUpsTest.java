import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Job 15: Meet Ups from Extras: menu, Rules, a round, pause, end of round, High Scores, Main Menu. */
public class MeetUpsTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void roundFromExtrasToHighScoresAndMainMenu() {
        Settings s = Minigame.openFromExtras(2);
        assertEquals(Arrays.asList("New Game", "Rules", "High Scores", "Quit minigame", "Main Menu"), Minigame.items(s));
        Minigame.rulesThenPlay(s);
        // A tile's fourth colour state is not a copy of its second.
        int[] second = new int[1], fourth = new int[1];
        s.tileImages[2].getRGB(second, 0, 1, 10, 10, 1, 1);
        s.tileImages[4].getRGB(fourth, 0, 1, 10, 10, 1, 1);
        assertNotEquals(second[0], fourth[0]);
        // The cursor starts on column 2; right moves it a tile, fire turns that tile (a cross, 5, has one way only).
        Phone.press(Phone.RIGHT);
        assertEquals(4, s.cursor[1]);
        byte tile = s.playBoard[s.cursor[0]][4], turn = s.playBoard[s.cursor[0] + 1][4];
        Phone.press(Phone.FIRE);
        if (tile != 5 && tile != 6 && tile != 7 && tile != 8) assertNotEquals(turn, s.playBoard[s.cursor[0] + 1][4]);
        Minigame.pauseMenu(s, Arrays.asList("Resume", "Restart", "Rules", "High Scores",
                SprungMIDP.soundOn ? "Sound: On" : "Sound: Off", "Quit minigame", "Main Menu"));
        Minigame.runOutTheClock(s);
        Phone.waitFor("end of round", () -> s.state == 7 && s.menu != null);
        assertEquals(Arrays.asList("New Game", "Rules", "High Scores", "Quit minigame", "Main Menu"), Minigame.items(s));
        Minigame.choose(s, "High Scores");
        Minigame.waitState(s, 9);
        Phone.press(Phone.FIRE);
        Phone.waitFor("end menu again", () -> s.state == 7 && s.menu != null);
        Minigame.choose(s, "Main Menu");
        Minigame.waitState(s, 11);
        Minigame.yes(s);
        Phone.waitForScene(17);
    }
}
