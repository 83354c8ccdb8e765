/*
 * Shows a scripted run of text pages and menus, taken from the cards.dat entry chosen by mode.
 * ensureLoaded reads the script on the first render or key. parseNext then runs commands that set
 * the label, colours, sprite and layout options until one of them builds a page or a menu. render
 * paints the resulting panels and background in layers. handleKey passes keys to the active panel,
 * advances the script, or rewinds to an earlier '.' marker saved in positionStack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog extends GameScreen {

    /**
     * Selects the script entry and widens the sprite indent for values 3 to 23. Values 1, 2 and 10
     * change icon or key handling.
     */
    private byte mode;
    private String script;
    private int scriptPos;
    private String label;
    private SaveSlot sprite;
    private Image background;
    private int topColor;
    private int bottomColor;
    private boolean centered;
    private boolean overlay;
    private boolean highlight;
    private MenuDialog labelPanel;
    private MenuDialog mainPanel;
    private MenuDialog menuPanel;
    /**
     * Fixed bottom strip built once in the constructor. render shows it under a sprite when no
     * menu is open and overlay is off.
     */
    private MenuDialog panel;
    /**
     * Panel that receives keys; null means the next key simply advances the script.
     */
    private MenuDialog activePanel;
    private int[] positionStack;
    private int stackDepth;
    /**
     * When false, each key sets the active panel's enabled flag to false, and action 98 skips the
     * step-back and close logic.
     */
    public boolean navigable;

    /**
     * Uses three text rows, or two when the screen is under 170 pixels tall, and places the strip
     * on the bottom edge just above margin. menuPanel starts as this same object.
     */
    public Dialog(int kind) {
        navigable = true;
        GameState.instance.needsRedraw = true;
        positionStack = new int[4];
        mode = (byte) kind;
        int rows = 3;
        if (ScreenCanvas.screenHeight < 170) {
            rows = 2;
        }
        panel = new MenuDialog((byte) 0, false, 0, ScreenCanvas.screenHeight - (MenuDialog.heightForRows(rows) + ScreenCanvas.margin), ScreenCanvas.screenWidth, MenuDialog.heightForRows(rows), 0, (byte) 0, (byte) 0, 16777215, 0, 0, 0, 0, false, "", true, false, false);
        panel.setText("");
        menuPanel = panel;
    }

    /**
     * Two colours separated by '-' give the gradient's top and bottom. Without a '-', indexOf
     * returns -1, so both colours parse from index 0 and match. Clearing background makes the next
     * buildPage redraw the gradient.
     */
    private void parseColors(String str) {
        background = null;
        topColor = GameState.parseRgb(str, 0);
        bottomColor = GameState.parseRgb(str, str.indexOf('-') + 1);
    }

    private void buildPage(String text) {
        // Only the first "%ver" is replaced, by "v" plus the MIDlet-Version application property,
        // or by a fixed string when that property is absent.
        int close = text.indexOf("%ver");
        if (close >= 0) {
            String ver = SprungMIDP.instance.getAppProperty("MIDlet-Version");
            if (ver == null) {
                ver = "v1.2.7";
            } else {
                ver = new StringBuffer().append("v").append(ver).toString();
            }
            text = new StringBuffer().append(text.substring(0, close)).append(ver).append(text.substring(close + 4, text.length())).toString();
        }
        mainPanel = null;
        labelPanel = null;
        int left = 0;
        // centerY starts at half the screen height. Each band taken off height moves it by half
        // that band, so it stays in the middle of the remaining area. For example, a 20-pixel
        // label moves it down 10 and shrinks height by 20.
        int centerY = ScreenCanvas.screenHeight >> 1;
        int width = ScreenCanvas.screenWidth;
        int height = ScreenCanvas.screenHeight;
        boolean hasLabel = label != null && label.length() > 0;
        if (overlay) {
            left += MenuDialog.borderSize + 1;
            // Shift binds looser than plus, so this is twice (borderSize + 1). With a border of 3,
            // the panel starts at x 4 and loses 8 pixels of width and height.
            width -= MenuDialog.borderSize + 1 << 1;
            height -= MenuDialog.borderSize + 1 << 1;
            if (hasLabel) {
                // The overlay title bar is taller than the plain border, so only the difference is
                // removed, and half of it moves the centre.
                int excess = MenuDialog.titleSize - MenuDialog.borderSize;
                centerY += excess >> 1;
                height -= excess;
            }
        } else {
            if (hasLabel) {
                labelPanel = MenuDialog.create(0, ScreenCanvas.screenHeight, (byte) 0, (byte) 2, label, true, true, false);
                labelPanel.opaque = true;
                labelPanel.setColors(8421631, 192);
                centerY += labelPanel.height >> 1;
                height -= labelPanel.height;
            }
            if (sprite != null) {
                centerY -= panel.height >> 1;
                height -= panel.height;
            }
            centerY -= ScreenCanvas.margin >> 1;
            height -= ScreenCanvas.margin;
        }
        int indent = 0;
        // Text is indented past the sprite. In modes 3 to 23 the indent reaches the quarter-width
        // sprite anchor plus half the sprite: width 176 and sprite 40 give 44 + 20 = 64. Any
        // indent is capped at half the panel width.
        if (sprite != null) {
            indent = sprite.width;
            if (mode >= 3 && mode <= 23) {
                indent = (ScreenCanvas.screenWidth >> 2) + (sprite.width >> 1);
            }
            if (indent > (width >> 1)) {
                indent = width >> 1;
            }
        }
        // Alignment is 2 when centered, else 1 beside a sprite, else 0. The label becomes the
        // panel's title only in overlay mode.
        mainPanel = new MenuDialog((byte) 0, false, left, centerY, width, height, indent, (byte) 2, centered ? (byte) 2 : sprite != null ? (byte) 1 : (byte) 0, 0, 0, highlight ? 16777215 : 0, 0, 0, overlay, overlay && hasLabel ? label : "", false, false, true);
        if (highlight) {
            mainPanel.inverted = true;
        }
        if (sprite != null) {
            // The sprite is anchored at a quarter of the screen width and at the text's top, and
            // is clipped at the bottom strip when that strip is shown.
            int clipBottom = mainPanel.bottom;
            if (!overlay) {
                clipBottom = panel.top;
            }
            sprite.place(ScreenCanvas.screenWidth >> 2, mainPanel.top, clipBottom);
        }
        int top = topColor;
        int bottom = bottomColor;
        // When both colours are zero, a fixed default colour is used at both ends.
        if (top == 0 && bottom == 0) {
            top = 11719152;
            bottom = 11719152;
        }
        // Overlay pages always build a new gradient, while other pages keep the cached one until
        // parseColors clears it. The gradient stops margin pixels above the bottom.
        if (overlay) {
            background = ScreenCanvas.createGradientImage(ScreenCanvas.screenWidth, ScreenCanvas.screenHeight - ScreenCanvas.margin, top, bottom);
        } else {
            mainPanel.opaque = false;
            if (background == null) {
                background = ScreenCanvas.createGradientImage(ScreenCanvas.screenWidth, ScreenCanvas.screenHeight - ScreenCanvas.margin, top, bottom);
            }
        }
        mainPanel.setText(text);
        activePanel = mainPanel;
    }

    private void buildMenu(String text) {
        // An empty page is built first if none exists, so the menu always has text behind it. The
        // menu copies the constructor strip's geometry and takes the keys.
        if (mainPanel == null) {
            buildPage("");
        }
        int rows = 3;
        if (ScreenCanvas.screenHeight < 170) {
            rows = 2;
        }
        menuPanel = new MenuDialog((byte) 0, false, 0, ScreenCanvas.screenHeight - (MenuDialog.heightForRows(rows) + ScreenCanvas.margin), ScreenCanvas.screenWidth, MenuDialog.heightForRows(rows), 0, (byte) 0, (byte) 0, 16777215, 0, 0, 0, 0, false, "", true, false, true);
        menuPanel.setText(text);
        activePanel = menuPanel;
    }

    // Reads script commands of the form <cmd><arg>~ until one that shows a page or menu.
    private boolean parseNext() {
        // Clearing both means that commands ending without a page or menu leave nothing to handle
        // keys, so the next key reads on.
        activePanel = null;
        menuPanel = null;
        while (scriptPos < script.length()) {
            char cmd = script.charAt(scriptPos++);
            if (cmd <= ' ') {
                continue;
            }
            if (cmd == '.') {
                // remembers a position to step back to
                positionStack[stackDepth++] = scriptPos - 1;
                continue;
            }
            int end = script.indexOf('~', scriptPos);
            // A command with no closing '~' ends reading as if the script were over, and handleKey
            // then closes the screen.
            if (end < 0) {
                return false;
            }
            String arg = script.substring(scriptPos, end);
            scriptPos = end + 1;
            switch (cmd) {
                // Commands are '[' page, a single quote menu, '%' colours, '^' label, '*' sprite,
                // '?' sprite command and '$' options. Only page and menu stop reading.
                case 91:
                    // "!" clears to an empty page and keeps reading, so the following commands run
                    // without waiting for a key.
                    if (arg.equals("!")) {
                        buildPage("");
                        break;
                    }
                    buildPage(arg);
                    return true;
                case 39:
                    buildMenu(arg);
                    return true;
                case 37:
                    parseColors(arg);
                    break;
                case 94:
                    label = arg;
                    break;
                case 42:
                    if (arg != null && arg.length() > 0) {
                        sprite = GameState.instance.findSlot(arg);
                        sprite.place(ScreenCanvas.screenWidth >> 2, 0, ScreenCanvas.screenHeight);
                        sprite.sendCommand((byte) 0, 0);
                        break;
                    }
                    sprite = null;
                    break;
                case 63:
                    sprite.sendCommand((byte) Integer.parseInt(arg), 10000);
                    break;
                case 36:
                    // upper case letter switches an option on, lower case switches it off
                    for (int i = 0; i < arg.length(); i++) {
                        boolean on = false;
                        int option = arg.charAt(i);
                        // Codes up to 90 count as upper case and are lowered, so "Tw" turns
                        // overlay on and highlight off. Only 't', 'w' and 'c' have an effect;
                        // other letters are ignored.
                        if (option <= 90) {
                            on = true;
                            option += 'a' - 'A';
                        }
                        switch (option) {
                            case 116:
                                overlay = on;
                                break;
                            case 119:
                                highlight = on;
                                break;
                            case 99:
                                centered = on;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        }
        return false;
    }

    private void ensureLoaded() {
        // Garbage collection is requested on every render and key, but the script is read and its
        // first page parsed only once.
        GameState.instance.collectGarbage(false);
        if (script == null) {
            script = new ResourceReader(new ResourceReader("cards.dat", true), mode).readText();
            parseNext();
        }
    }

    @Override
    public final boolean render(Graphics g) {
        ensureLoaded();
        g.setColor(0);
        // In overlay mode the gradient covers only the main panel's rows, and the bands above and
        // below are filled black. Otherwise the gradient covers the screen minus margin.
        if (background != null) {
            int top = 0;
            int bottom = ScreenCanvas.screenHeight - ScreenCanvas.margin;
            if (mainPanel != null && overlay) {
                top = mainPanel.top;
                bottom = mainPanel.bottom;
            }
            if (top > 0) {
                g.fillRect(0, 0, ScreenCanvas.screenWidth, top + ScreenCanvas.offset);
            }
            if (bottom < ScreenCanvas.screenHeight) {
                g.fillRect(0, bottom, ScreenCanvas.screenWidth, (ScreenCanvas.screenHeight - bottom) + ScreenCanvas.offset);
            }
            ScreenCanvas.tileHorizontally(g, background, 0, top, ScreenCanvas.screenWidth, bottom - top);
        } else if (mainPanel == null) {
            g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight + ScreenCanvas.offset);
        } else {
            g.fillRect(0, 0, ScreenCanvas.screenWidth, mainPanel.top + ScreenCanvas.offset);
            g.fillRect(0, mainPanel.bottom, ScreenCanvas.screenWidth, (ScreenCanvas.screenHeight - mainPanel.bottom) + ScreenCanvas.offset);
        }
        // The sprite is drawn behind the panel background, then come the label and the text, with
        // the menu or bottom strip on top.
        if (sprite != null) {
            sprite.drawSelf(g);
        }
        if (mainPanel != null) {
            mainPanel.paintBackground(g);
        }
        if (labelPanel != null) {
            labelPanel.paint(g);
        }
        if (mainPanel != null) {
            mainPanel.paintContent(g);
        }
        if (menuPanel != null) {
            menuPanel.paint(g);
            if (sprite != null) {
                menuPanel.paintPointer(g, sprite.screenX(), sprite.screenY());
            }
        } else if (sprite != null && !overlay) {
            panel.paint(g);
        }
        if (navigable) {
            // The bottom icon shows frame 3 once a marker is on the stack, except in modes 2 and
            // 10, and frame 2 otherwise. Mode 1 then picks the frame by game level instead.
            if (stackDepth > 0 && mode != 2 && mode != 10) {
                ScreenCanvas.setBottomIconFrame((byte) 3);
            } else {
                ScreenCanvas.setBottomIconFrame((byte) 2);
            }
        }
        if (mode == 1) {
            if (GameState.instance.level == 0) {
                ScreenCanvas.setBottomIconFrame((byte) 3);
            } else {
                ScreenCanvas.setBottomIconFrame((byte) 2);
            }
        }
        return false;
    }

    @Override
    public final void handleKey(int key, int action) {
        ensureLoaded();
        if (mode == 1 && action == 98) {
            GameState.instance.popScreen(0);
            GameState.instance.pushScreen((byte) 3, 17, null);
        }
        if (activePanel != null && !navigable) {
            activePanel.enabled = false;
        }
        if (navigable && action == 98) {
            // Each '.' is pushed when read, so with markers A then B the current page sits at
            // depth 2. Going back drops two entries and rewinds to A; rereading A pushes it again,
            // giving depth 1. Back from depth 1 closes the screen with -1, and with no markers it
            // closes with 0.
            if (stackDepth > 0) {
                if (stackDepth >= 2) {
                    stackDepth -= 2;
                    scriptPos = positionStack[stackDepth];
                    parseNext();
                    return;
                } else {
                    GameState.instance.popScreen(-1);
                    return;
                }
            }
            GameState.instance.popScreen(0);
            return;
        }
        // The script advances only when there is no panel or handleKey returns true. Reaching the
        // end closes the screen.
        if (activePanel == null || activePanel.handleKey(key, action)) {
            if (!parseNext()) {
                GameState.instance.popScreen(0);
            }
        }
    }
}
