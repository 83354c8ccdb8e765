/*
 * Plays one Spin Control round through simulated key presses, from opening it in Extras to
 * quitting the minigame. After each press the test waits on the Settings object's state number (7
 * for the end menu, 9 for the High Scores dialog, 11 for the quit question) before it sends the
 * next key, so the steps must run in this order. The setup in startGame must run before the test
 * does.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 14: Spin Control from Extras: menu, Rules, a round, pause, end of round, High Scores, Quit minigame. */
public class SpinControlTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void roundFromExtrasToHighScoresAndBack() {
        Settings s = Minigame.openFromExtras(1);
        assertEquals(Arrays.asList("New Game", "Rules", "High Scores", "Quit minigame", "Main Menu"), Minigame.items(s));
        Minigame.rulesThenPlay(s);
        // A spin: the cursor moves right, then fire turns the 2x2 block under it.
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(2, s.cursor[0]);
        assertEquals(2, s.cursor[1]);
        byte[][] board = s.playBoard;
        board[3][4] = board[4][3] = board[4][5] = board[5][4] = 0;   // a random wall inside the block would stop the spin
        byte[] block = {board[2][2], board[2][4], board[4][2], board[4][4]};
        Phone.press(Phone.FIRE);
        Phone.waitFor("spin done", () -> !s.blockRotating);
        byte[] turned = {board[2][2], board[2][4], board[4][2], board[4][4]};
        // When all four tiles are equal, turning the block leaves them as they were, so only then
        // may the two arrays match.
        assertTrue("the block turned", Arrays.equals(block, turned) == (block[0] == block[1] && block[1] == block[2] && block[2] == block[3]));
        Minigame.pauseMenu(s, Arrays.asList("Resume", "Restart", "Rules", "High Scores",
                SprungMIDP.soundOn ? "Sound: On" : "Sound: Off", "Quit minigame", "Main Menu"));
        Minigame.runOutTheClock(s);
        Phone.waitFor("end of round", () -> s.state == 7 && s.menu != null);
        assertEquals(Arrays.asList("Restart", "Rules", "High Scores", "Quit minigame", "Main Menu"), Minigame.items(s));
        Minigame.choose(s, "High Scores");
        Minigame.waitState(s, 9);
        assertEquals("High Scores", s.dialog.title() == null ? null : new String(s.dialog.title()));
        Phone.press(Phone.FIRE);
        // Dismissing High Scores with fire returns to state 7, not to the game.
        Phone.waitFor("end menu again", () -> s.state == 7 && s.menu != null);
        Minigame.choose(s, "Quit minigame");
        Minigame.waitState(s, 11);
        Minigame.yes(s);
        Phone.waitForScene(18);
    }
}
