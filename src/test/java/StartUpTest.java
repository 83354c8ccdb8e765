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
        MenuJobsTest.at(15);
        Phone.press(Phone.FIRE);
        MenuJobsTest.at(16);
        Phone.press(Phone.FIRE);
        MenuJobsTest.at(17);
        assertEquals("New Game", Phone.box("prompt").getSelected());
    }
}
