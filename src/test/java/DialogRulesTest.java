/*
 * Checks Dialog's script parser and MenuDialog's key handling on boxes the tests build themselves,
 * so the running game's screens are not touched. dialog() writes a script into Dialog's private
 * field and runs the private parseNext through reflection. Each test then reads the fields parsing
 * set, or the selection, scroll and result of handleKey, whose first argument is one of Phone's
 * key codes.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Dialog's script commands and MenuDialog's wrapping, scrolling, lists and Yes/No (the game waits at the sound question). */
public class DialogRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        // Waits until scene 15 is built and idle, so the tests don't overlap the game setting up
        // its first screen.
        MenuJobsTest.at(15);
    }

    /** A Dialog on this script, parsed up to its first page or menu. */
    static Dialog dialog(String script) throws Exception {
        Dialog d = new Dialog(3);
        java.lang.reflect.Field f = Dialog.class.getDeclaredField("script");
        f.setAccessible(true);
        f.set(d, script);
        // True means parsing stopped at a page or menu; false means the script has ended.
        assertTrue(parse(d));
        return d;
    }

    static boolean parse(Dialog d) throws Exception {
        Method m = Dialog.class.getDeclaredMethod("parseNext");
        m.setAccessible(true);
        return (Boolean) m.invoke(d);
    }

    static Object text(Object d, String panel) {
        return Phone.get(Phone.get(d, panel), "text");
    }

    @Test
    public void pagesMenusOptionsAndVersion() throws Exception {
        // % takes two r,g,b triples split by a dash as top and bottom colours (255,128,0 is
        // 0xFF8000); $ sets overlay, highlight and centred from its letters, upper case on and
        // lower case off; ^ sets the label; %ver in page text becomes the version.
        Dialog d = dialog("#note~%255,128,0-0,0,255~$TwC~^Top~[!~[Made by %ver.~'Menu~[End~x");
        assertEquals(0xFF8000, Phone.get(d, "topColor"));
        assertEquals(0x0000FF, Phone.get(d, "bottomColor"));
        assertEquals(true, Phone.get(d, "overlay"));
        assertEquals(false, Phone.get(d, "highlight"));
        assertEquals(true, Phone.get(d, "centered"));
        assertEquals("Top", Phone.get(d, "label"));
        assertEquals("Made by v1.0.0.", text(d, "mainPanel"));
        // The ' menu keeps the page text on screen; the [End page then clears the menu, and after
        // x parsing reports the end.
        assertTrue(parse(d));
        assertEquals("Menu", text(d, "menuPanel"));
        assertEquals("Made by v1.0.0.", text(d, "mainPanel"));
        assertTrue(parse(d));
        assertNull(Phone.get(d, "menuPanel"));
        assertFalse(parse(d));
        // A single triple sets only the bottom colour, with 1,2,3 packing to 0x010203.
        d = dialog("%1,2,3~$t~[A~");
        assertEquals(0x010203, Phone.get(d, "bottomColor"));
        assertEquals(false, Phone.get(d, "overlay"));
    }

    @Test
    public void backKeyReturnsToThePreviousMarkedPage() throws Exception {
        // Two fires reach Three; each back key steps one dot-marked page back, leaving one stack
        // entry at the first page.
        Dialog d = dialog(".[One~.[Two~.[Three~");
        d.handleKey(-5, 8);
        d.handleKey(-5, 8);
        assertEquals("Three", text(d, "mainPanel"));
        d.handleKey(-7, 98);
        assertEquals("Two", text(d, "mainPanel"));
        d.handleKey(-7, 98);
        assertEquals("One", text(d, "mainPanel"));
        assertEquals(1, Phone.get(d, "stackDepth"));
    }

    static MenuDialog list(boolean wrap, String... items) {
        MenuDialog m = MenuDialog.create(items, (byte) 1, ScreenCanvas.screenHeight, "T", 0);
        m.wrapAround = wrap;
        return m;
    }

    @Test
    public void listSelectionStopsOrWrapsAtTheEnds() {
        MenuDialog m = list(false, "a", "+b", "c");
        // Without wrap, up at index 0 and right are refused, and three downs stop on the last
        // item; of these keys only fire returns true.
        assertFalse(m.handleKey(-1, 1));
        assertEquals(0, m.selectedIndex);
        m.handleKey(-2, 6);
        m.handleKey(-2, 6);
        m.handleKey(-2, 6);
        assertEquals("c", m.getSelected());
        assertFalse(m.handleKey(-4, 5));
        assertEquals(2, m.selectedIndex);
        assertTrue(m.handleKey(-5, 8));
        assertFalse(m.handleKey(-7, 98));
        assertFalse(m.handleKey(0, 0));
        m = list(true, "a", "+b", "c");
        // With wrap, up from 0 goes to index 2 and down from there comes back to 0.
        m.handleKey(-1, 1);
        assertEquals(2, m.selectedIndex);
        m.handleKey(-2, 6);
        assertEquals(0, m.selectedIndex);
        // getSelected returns the row's value, so the second row gives Y, not y.
        m.setItems(new String[] {"x", "y"}, new Object[] {"X", "Y"});
        m.handleKey(-2, 6);
        assertEquals("Y", m.getSelected());
        // The + prefix is not shown: the row reads just b.
        assertEquals("b", new String(((char[][]) Phone.get(list(false, "a", "+b"), "rows"))[1]));
    }

    @Test
    public void yesNoMovesSidewaysAndTakesItsDefault() {
        // True starts on Yes and false on No; right moves to No and left back to Yes.
        MenuDialog q = MenuDialog.create("Sure?", true, (byte) 2);
        assertEquals("Yes", q.getSelected());
        q.handleKey(-4, 5);
        assertEquals("No", q.getSelected());
        q.handleKey(-3, 2);
        assertEquals("Yes", q.getSelected());
        // defaultNo takes effect at the next paint, which selects No and clears the flag.
        q.defaultNo = true;
        q.paint(Image.createImage(ScreenCanvas.screenWidth, ScreenCanvas.screenHeight).getGraphics());
        assertEquals("No", q.getSelected());
        assertFalse(q.defaultNo);
        assertEquals("No", MenuDialog.create("Sure?", false, (byte) 2).getSelected());
    }

    @Test
    public void textWrapsAtSpacesAndScrollsAndPagesBeforeConfirming() {
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
        MenuDialog m = MenuDialog.create(0, MenuDialog.heightForRows(2) + 2 * MenuDialog.borderSize, (byte) 0, (byte) 0, text + "\nlast", false, true, true);
        int rows = (Integer) Phone.get(m, "rowCount");
        char[][] r = (char[][]) Phone.get(m, "rows");
        int room = m.width - 2 * MenuDialog.borderSize - 2 * MenuDialog.padding;
        StringBuilder joined = new StringBuilder();
        // Rejoining the rows with single spaces rebuilds the text, so wrapping breaks only at
        // spaces and drops them; the newline puts last on its own row.
        for (int i = 0; i < rows - 1; i++) {
            assertTrue(MenuDialog.textWidth(r[i], 0, r[i].length, false) <= room);
            joined.append(i > 0 ? " " : "").append(r[i]);
        }
        assertEquals(text, joined.toString());
        assertEquals("last", new String(r[rows - 1]));
        assertTrue(rows > 3);
        m.handleKey(-2, 6);
        assertEquals(1, m.scrollY);
        m.handleKey(-1, 1);
        m.handleKey(-1, 1);
        assertEquals(0, m.scrollY);
        while (m.scrollY < rows - 2) assertFalse(m.handleKey(-5, 8));
        assertEquals(rows - 2, m.scrollY);
        assertTrue(m.handleKey(-5, 8));
        m.handleKey(-2, 6);
        assertEquals(rows - 2, m.scrollY);
        // A word wider than the room is split over several rows that each fit.
        MenuDialog word = MenuDialog.create(0, ScreenCanvas.screenHeight, (byte) 0, (byte) 0, "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", false, true, true);
        r = (char[][]) Phone.get(word, "rows");
        assertTrue((Integer) Phone.get(word, "rowCount") > 1);
        assertTrue(MenuDialog.textWidth(r[0], 0, r[0].length, false) <= room);
    }

    @Test
    public void countdownTapDismissFormatAndLayoutItems() {
        // This box refuses fire at first and accepts it once 1.1 s have passed.
        MenuDialog m = MenuDialog.create(false, 10, 10, 100, 100, "Hi", 0, (byte) 0, 0xFFFFFF, 0, (byte) 2, false);
        assertFalse(m.handleKey(-5, 8));
        Phone.pause(1100);
        assertTrue(m.handleKey(-5, 8));
        // tapDismiss lets down close the box too, while a disabled box takes no key.
        m.tapDismiss = true;
        assertTrue(m.handleKey(-2, 6));
        m.enabled = false;
        assertFalse(m.handleKey(-2, 6));
        // format puts the number in place of ~; layoutItems drops null entries, keeps their order
        // and returns an array even when none are left.
        assertEquals("Score: 42 pts", MenuDialog.format("Score: ~ pts", 42));
        assertEquals("none", MenuDialog.format("none", 1));
        String[] items = MenuDialog.layoutItems(new String[] {null, "b", null, "d"});
        assertEquals("[b, d]", java.util.Arrays.toString(items));
        assertNotNull(MenuDialog.layoutItems(new String[0]));
    }
}
