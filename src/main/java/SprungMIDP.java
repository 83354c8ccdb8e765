import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the game state and the canvas, and holds the sound preference.
 */
public final class SprungMIDP extends MIDlet {

    public static SprungMIDP instance;
    public static boolean soundOn;
    ScreenCanvas canvas;

    public void startApp() {
        // After pauseApp the system calls startApp again; the game is kept and only shown again.
        if (canvas == null) {
            instance = this;
            GameState.instance = new GameState();
            canvas = new ScreenCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        // The first request starts the canvas's repaint thread.
        canvas.requestRepaint();
    }

    public void pauseApp() {
        // hideNotify and showNotify on the canvas pause and resume the game.
    }

    public void destroyApp(boolean unconditional) {
        canvas.stop();
        SoundPlayer.stopSound();
        notifyDestroyed();
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
        if (on) {
            SoundPlayer.enableSound();
        } else {
            SoundPlayer.disableSound();
        }
    }

    public static void quit() {
        instance.destroyApp(true);
    }
}
