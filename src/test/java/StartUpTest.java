import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: splashes, the sound question, the title and the main menu. */
public class StartUpTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void splashesLeadToSoundQuestionTitleAndMainMenu() {
        Phone.waitForScene(15);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(16);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(17);
        assertEquals("New Game", Phone.box("prompt").getSelected());
    }
}
