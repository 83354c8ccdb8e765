import java.util.Arrays;
import java.util.List;

/** Test helper for the minigame screen (Settings): reach it as a player does and read its state. */
final class Minigame {
    /** Title -> debug menu "Minigames" -> Extras -> the game at this row of the Extras list. */
    static Settings openFromExtras(int row) {
        MenuJobsTest.at(15);
        Phone.press(Phone.FIRE);
        MenuJobsTest.at(16);
        Phone.press('3', '1', '3', '3', '7');
        MenuJobsTest.at(19);
        Phone.press(Phone.DOWN, Phone.FIRE);
        MenuJobsTest.at(18);
        for (int i = 0; i < row; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(Settings.class);
        Settings s = (Settings) Phone.top();
        waitState(s, 0);
        return s;
    }

    static void waitState(Settings s, int state) {
        Phone.waitFor("minigame state " + state, () -> s.state == state);
    }

    static List<String> items(Settings s) {
        return Arrays.asList(s.menuItems);
    }

    /** Moves the open menu's selection to this item and presses fire. */
    static void choose(Settings s, String item) {
        int target = items(s).indexOf(item);
        if (target < 0) throw new AssertionError(item + " not in " + items(s));
        MenuDialog menu = s.menu;
        for (int i = 0; i < 10 && menu.selectedIndex != target; i++) Phone.press(menu.selectedIndex < target ? Phone.DOWN : Phone.UP);
        Phone.press(Phone.FIRE);
    }

    /** Rules: fire through the pages until "Ready To Play", then start the round. */
    static void rulesThenPlay(Settings s) {
        choose(s, "Rules");
        waitState(s, 3);
        for (int i = 0; i < 200 && s.menuItems == null; i++) {
            Phone.press(Phone.FIRE);
            Phone.pause(100);
        }
        choose(s, "Ready To Play");
        waitState(s, 1);
    }

    /**
     * Ends the round on time, with no high score: a move's runs or meet-ups are scored after the
     * pause, and a lucky random board could reach the high-score table, which ends the round another way.
     */
    static void runOutTheClock(Settings s) {
        Phone.waitFor("the board to settle", () -> !s.checkPending && !s.refillPending && !s.clearing && !s.shifting);
        s.currentScore = 0;
        s.timeLeft = 0;   // shortens the 90 s clock; the round then ends by itself
    }

    /** Answers the open Yes/No box with "Yes". */
    static void yes(Settings s) {
        for (int i = 0; i < 4 && !"Yes".equals(s.menu.getSelected()); i++) Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
    }

    /** Pause menu: Sound toggles its label, Rules opens and returns, Resume goes back to play. */
    static void pauseMenu(Settings s, java.util.List<String> expected) {
        Phone.press(Phone.BACK);
        waitState(s, 2);
        org.junit.Assert.assertEquals(expected, items(s));
        String sound = SprungMIDP.soundOn ? "Sound: On" : "Sound: Off";
        choose(s, sound);
        org.junit.Assert.assertEquals(SprungMIDP.soundOn ? "Sound: On" : "Sound: Off", s.menu.getSelected());
        org.junit.Assert.assertNotEquals(sound, s.menu.getSelected());
        choose(s, "Rules");
        waitState(s, 3);
        Phone.press(Phone.BACK);
        waitState(s, 2);
        choose(s, "Resume");
        waitState(s, 1);
    }
}
