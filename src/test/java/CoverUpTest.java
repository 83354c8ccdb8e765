import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 13: Cover Up from Extras: menu, Rules, a round, pause, caught three times, Continue, Main Menu. */
public class CoverUpTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void roundFromExtrasToTheEndAndMainMenu() {
        Settings s = Minigame.openFromExtras(0);
        assertEquals(Arrays.asList("New Game", "Rules", "Quit minigame", "Main Menu"), Minigame.items(s));
        Minigame.rulesThenPlay(s);
        // Danny starts in the top left cell; a step right turns the floor tile there to the target colour.
        int danny = (Integer) Phone.get(s, "playerPiece");
        byte[][] at = (byte[][]) Phone.get(s, "piecePositions");
        assertEquals(1, at[danny][0]);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Danny moved", () -> at[danny][0] == 3);
        assertEquals(2, s.playBoard[0][2]);
        Minigame.pauseMenu(s, Arrays.asList("Resume", "Restart", "Rules",
                SprungMIDP.soundOn ? "Sound: On" : "Sound: Off", "Quit minigame", "Main Menu"));
        // Danny walks into the girl until she has caught him three times: the round is lost.
        byte[] types = (byte[]) Phone.get(s, "pieceTypes");
        int girl = types[0] == 1 || types[0] == 2 ? 0 : types[1] == 1 || types[1] == 2 ? 1 : 2;
        for (int i = 0; i < 600 && s.state != 7; i++) {
            byte[] d = at[danny], g = at[girl];
            Phone.press(g[0] < d[0] ? Phone.LEFT : g[0] > d[0] ? Phone.RIGHT : g[1] < d[1] ? Phone.UP : Phone.DOWN);
        }
        Phone.waitFor("caught three times", () -> s.state == 7 && s.menu != null);
        assertEquals(Arrays.asList("Continue (5)", "Rules", "Quit minigame", "Main Menu"), Minigame.items(s));
        Minigame.choose(s, "Continue (5)");
        Minigame.waitState(s, 1);
        assertEquals(3, Phone.get(s, "attemptsLeft"));
        Phone.press(Phone.BACK);
        Minigame.waitState(s, 2);
        Minigame.choose(s, "Main Menu");
        Minigame.waitState(s, 11);
        Minigame.yes(s);
        Phone.waitForScene(17);
    }
}
