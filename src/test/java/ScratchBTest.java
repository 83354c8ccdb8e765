import org.junit.BeforeClass;
import org.junit.Test;

public class ScratchBTest {
    @BeforeClass
    public static void startGame() throws Exception { Phone.start(); }

    static void dump(String w) {
        GameScreen t = Phone.top();
        String s = w + ": " + t.getClass().getName();
        if (t instanceof SceneState) s += " scene " + Phone.get(t, "sceneId");
        if (t instanceof SceneScreen) s += " state " + Phone.get(t, "state");
        if (t instanceof Game) {
            Game g = (Game) t;
            ScriptCommand c = g.currentChoice;
            if (c != null) s += " op " + c.opcode + " pos " + c.position + " text " + c.text + " focus " + (g.focusActor == null ? null : java.util.Arrays.asList(g.actors).indexOf(g.focusActor))
                + " sel " + g.menuLabel.getSelected() + " love " + g.actors[0].slotData[0] + " meter " + Game.meterLevel + " popup " + g.popup;
        }
        if (t instanceof PauseScreen) s += " state " + Phone.get(t, "state") + " sel " + ((MenuDialog) Phone.get(t, "mainMenu")).getSelected();
        System.out.println(s);
    }

    @Test
    public void explore() {
        Phone.waitForScene(15);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(16);
        Phone.press(Phone.FIRE);
        Phone.waitForScene(17);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 12 && !(Phone.top() instanceof SceneScreen); i++) { dump("d" + i); Phone.press(Phone.FIRE); }
        dump("ss");
        SceneScreen ss = (SceneScreen) Phone.top();
        System.out.println(ss.sceneTitle + " / " + ss.sceneDescription);
        for (int i = 0; i < 30; i++) { Phone.press(Phone.FIRE); dump("g" + i); }
    }
}
