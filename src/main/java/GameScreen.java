import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen on GameState's stack. GameState.runFrame calls render once per frame and
 * GameState.runScreens passes each input to handleKey.
 */
public abstract class GameScreen {

    /** Draws one frame. */
    public abstract boolean render(Graphics g);

    /** Takes the raw key code and its action code (1, 2, 5, 6, 8, 97, 98, 99), as setInput stored them. */
    public abstract void handleKey(int key, int action);
}
