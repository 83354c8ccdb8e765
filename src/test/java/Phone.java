import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts SprungMIDP in MicroEmulator without a window, presses the phone keys on the
 * canvas the MIDlet made, and reads the game's state. Each test class runs in its own JVM
 * (surefire reuseForks=false), so every class starts a fresh game.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    static ScreenCanvas canvas;

    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "SprungMIDP.jad", "SprungMIDP"});
        waitFor("MIDlet started", () -> SprungMIDP.instance != null && get(SprungMIDP.instance, "canvas") != null);
        canvas = (ScreenCanvas) get(SprungMIDP.instance, "canvas");
    }

    /** Presses a key and waits until the game has taken it and painted again. */
    static void press(int... keys) {
        for (int key : keys) {
            waitReady();
            canvas.keyPressed(key);
            canvas.requestRepaint();
            waitFor("key " + key + " taken", () -> (Integer) get(GameState.instance, "inputKey") == 0);
            pause(150);
        }
    }

    /** A key is dropped while a screen is being built or input is blocked, as on the phone: waits until one would be taken. */
    static void waitReady() {
        waitFor("game ready for a key", () -> (Integer) get(GameState.instance, "inputKey") == 0 && !GameState.instance.needsRedraw
            && top() != null && (Long) get(ScreenCanvas.class, "inputBlockedUntil") <= GameState.now());
    }

    /** Waits for the frame being painted to end: the event thread runs callSerially between paints. */
    static void frameDone() {
        CountDownLatch ran = new CountDownLatch(1);
        Display.getDisplay(SprungMIDP.instance).callSerially(ran::countDown);
        waitFor("the frame to end", () -> ran.getCount() == 0);
    }

    static GameScreen top() {
        GameScreen[] stack = (GameScreen[]) get(GameState.instance, "screenStack");
        return stack[(Integer) get(GameState.instance, "stackTop")];
    }

    /** Waits for the top screen to be the SceneState with this id. */
    static void waitForScene(int id) {
        waitFor("scene " + id, () -> top() instanceof SceneState && ((Byte) get(top(), "sceneId")) == id);
    }

    /** The top screen's MenuDialog in this field, once the screen has built it. */
    static MenuDialog box(String field) {
        waitFor(field, () -> get(top(), field) != null);
        return (MenuDialog) get(top(), field);
    }

    static void waitForScreen(Class<?> type) {
        waitFor(type.getName(), () -> type.isInstance(top()));
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " (top: " + top() + ")", System.currentTimeMillis() < end);
            canvas.requestRepaint();
            pause(20);
        }
    }

    static Object get(Object o, String name) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
