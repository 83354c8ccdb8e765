/*
 * Runs the game's front-end flow as one screen whose behaviour depends on sceneId. The scenes
 * cover the startup splashes, the sound and memory prompts, the main, extras and debug menus, the
 * save dialogs and the animated rating reel. handleKey and render both call ensureStarted first.
 * On its first call, ensureStarted loads game data for the later scenes and runs setupScene, which
 * builds the dialogs and images for the current scene; the two switches on sceneId then read keys
 * and draw. Moving within this screen calls setupScene again, while leaving it goes through
 * GameState screen calls. Several exits null the static titleArt and the logo image, so
 * ensureStarted reloads the art later.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class SceneState extends GameScreen {
    /**
     * Fade bounds for the splash scenes. render rewrites them on every frame of scene 2 or 4, so
     * they only hold meaning while one of those scenes is showing.
     */
    public static int fadeMin;
    public static int fadeMax;
    public static int fadeLevel;

    /**
     * Set by the first ensureStarted call. Later calls only reload the shared title art.
     */
    private boolean started;

    /**
     * Two tint colours passed to the title art loader. Entry 0 is also the backdrop colour
     * whenever titleArt is drawn.
     */
    public static int[] tintMap = new int[2];
    private Image splashImage;
    private MenuDialog menu;
    /**
     * Set once a splash fade has finished. Scenes 2 and 4 ignore their 3000 ms delay until it is
     * set.
     */
    private boolean ready;
    /**
     * Time of the last reel step. drawReels recomputes elapsed from it on every frame.
     */
    private long lastTick;
    private long elapsed;
    private byte sceneId;
    private MenuDialog prompt;
    /**
     * In scene 29, stays false while the memory warning must still be dismissed. Only when it is
     * true does render show the yes/no prompt and handleKey pass keys to it.
     */
    private boolean canPlay;
    private MenuDialog warning;
    /**
     * Set when the sound prompt is opened from the main menu. Scene 15 then accepts action 98 as
     * cancel and returns to scene 17, instead of going on to scene 16.
     */
    private boolean fromSound;
    private Image reelOnImage;
    private Image altTitleArt;
    private String label;
    private Image frameImage;
    private Image reelOffImage;
    /**
     * Number of reel cells the spin should end with lit. layout clamps it to 1..8 to pick the
     * label, then to at most 7 for drawing.
     */
    private int target;
    /**
     * Set by layout when target was 8. drawReels then draws the popup effect behind and in front
     * of the final reel.
     */
    private boolean showEffect;
    /**
     * Step delay multiplier for the reel: the highlight moves once more than 45 * speed ms have
     * passed.
     */
    private int speed;
    private int rightX;
    /**
     * Added to speed each time the highlight returns to cell 0. A value of 0 keeps the reel idling
     * at speed 1, and a value of 1 slows it pass by pass.
     */
    private int step;
    /**
     * Tells drawReels to call layout once before its next frame, after target has been set.
     */
    private boolean needsLayout;

    public Popup effect;
    /**
     * Top of the lowest reel cell. Cell i is drawn at baseY - i * itemHeight.
     */
    private int baseY;
    private Image reelImage;
    private int[] reelTints = new int[2];
    private int itemHeight;
    private int itemWidth;
    private int topY;
    private int bottomY;
    private int leftX;
    /**
     * Gap used for the double white border around the reel screen. layout derives inset from it.
     */
    public byte margin;
    /**
     * Index of the highlighted reel cell, 0 to 6, moved by drawReels.
     */
    public int spinPos;
    private int inset;
    /**
     * True while the highlight is moving back down from cell 6 toward cell 0.
     */
    private boolean reversing;
    /**
     * Time of the first render after setupScene, or 0 before that frame. handleKey measures the
     * splash and save delays from it.
     */
    private long sceneStart;

    public SceneState(byte sceneId) {
        this.reversing = false;
        this.margin = 6;

        // Scenes other than 1, 2, 3, 4, 6, 7 and 15 ask GameState for a redraw; the rest leave
        // needsRedraw as it is.
        switch (this.sceneId = sceneId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 15:
                break;
            default:
                GameState.instance.needsRedraw = true;
        }
    }

    /**
     * Backdrop colour for the untinted title art in scene 16. It is set to 0 when render loads
     * that art.
     */
    public static int[] altTintMap = new int[1];

    private void ensureStarted() {
        // Called before every key event and frame, so the tile image is dropped each time.
        ScreenCanvas.tileImage = null;
        // After the first call only the title art is reloaded. Leaving through the save, scene
        // select and continue paths sets titleArt to null.
        if (this.started) {
            loadTitleArt();
            return;
        }

        this.started = true;
        // Memory is reclaimed before any scene data is loaded.
        GameState.instance.collectGarbage(false);

        // Scenes from 15 on need the saved game. load is repeated until GameState reports loaded,
        // then the stored state is read and the title art these scenes draw is loaded.
        if (this.sceneId >= 15) {
            while (!GameState.instance.loaded) {
                GameState.instance.load();
            }

            GameState.instance.loadState();
            loadTitleArt();
        }

        // Only the menu scenes 16 to 28 start the theme looping.
        if (this.sceneId >= 16 && this.sceneId <= 28) {
            SoundPlayer.playSound("theme", true);
        }

        setupScene(this.sceneId);
        this.canPlay = true;

        // the memory warning has to be dismissed first when it does not fit above the prompt
        if (this.sceneId == 29 && this.warning.bottom > this.prompt.top) {
            this.canPlay = false;
        }
    }

    public static Image titleArt = null;

    /**
     * Does nothing once titleArt exists. The tint colours go into the shared tintMap first because
     * render later reads tintMap[0] as the backdrop colour.
     */
    public static final void loadTitleArt() {
        if (titleArt == null) {
            tintMap[0] = 0x212121;
            tintMap[1] = 0x32664;
            titleArt = ResourceReader.loadTintedImage("titleArt.png", true, tintMap, true);
        }
    }

    /**
     * Leaves this screen by having GameState replace it with a new screen for dest, rather than
     * reconfiguring this object as setupScene does.
     */
    private void switchScene(byte dest, boolean freeLogo) {
        GameState.instance.replaceScreen(dest, null);
    }

    /**
     * Reconfigures this object for scene dest. It clears the old splash, menu and prompt, and
     * resets sceneStart so timed scenes count from their next frame. Any scene that fills items
     * gets a list prompt built at the end. previous lets the main menu put the cursor back on the
     * item the player came from.
     */
    private void setupScene(byte dest) {
        String title = "";
        sceneStart = 0L;
        String[] items = null;
        int selected = 0;

        byte previous = this.sceneId;
        this.sceneId = dest;

        this.splashImage = null;
        this.menu = null;
        this.prompt = null;
        this.ready = false;

        switch (this.sceneId) {
            case 2:
                splashImage = ResourceReader.loadPicImage((byte) 8);
                break;
            case 4:
                splashImage = ResourceReader.loadPicImage((byte) 28);
                break;
            case 7:
                // The save question starts with Yes selected.
                prompt = MenuDialog.create("Do you want to save?", true, (byte) 2);
                prompt.defaultYes = true;
                break;
            case 8:
                // Scenes 8 to 10 each show one centred message. Scene 8 stays up only until
                // handleKey performs the save.
                menu = MenuDialog.create(ScreenCanvas.screenHeight >> 1, ScreenCanvas.screenHeight, (byte) 2, (byte) 2, "Saving...", true, true, false);
                break;
            case 9:
                menu = MenuDialog.create(ScreenCanvas.screenHeight >> 1, ScreenCanvas.screenHeight, (byte) 2, (byte) 2, "Save successful", true, true, false);
                break;
            case 10:
                menu = MenuDialog.create(ScreenCanvas.screenHeight >> 1, ScreenCanvas.screenHeight, (byte) 2, (byte) 2, "Save failed: Not enough phone memory", true, true, true);
                break;
            // Shows the label over an idle reel. With step 0, speed stays at 1, so the highlight
            // bounces without slowing. target comes from meterLevel here and from phase in scene
            // 14.
            case 11:
                label = "Press 5 to see how well you did!";
                step = 0;
                target = Game.meterLevel;
                needsLayout = true;
                speed = 1;
                menu = MenuDialog.create(false, ScreenCanvas.screenWidth / 5, ScreenCanvas.screenHeight / 3 * 2, (3 * ScreenCanvas.screenWidth) / 5, MenuDialog.lineHeight * 4, label, 2, (byte) 2, 0xffffff, 0, 0,
                        (byte) 2, false, true);
                break;
            case 12:
                // Starts the real spin. step 1 makes each return to cell 0 add one to speed, and
                // target carries over from scene 11 or 14. menu stays null, so render draws only
                // the reels.
                lastTick = GameState.now();
                elapsed = 45;
                step = 1;
                speed = 1;
                break;
            case 13:
                // label here is the rating that layout picked from target. The box is one line
                // taller than in scenes 11 and 14, and the popup is created for drawReels to draw
                // when showEffect is set.
                menu = MenuDialog.create(false, ScreenCanvas.screenWidth / 5, ScreenCanvas.screenHeight / 3 * 2, (3 * ScreenCanvas.screenWidth) / 5, MenuDialog.lineHeight * 5, label, 2, (byte) 2, 0xffffff, 0, 0,
                        (byte) 2, false, true);
                effect = new Popup("happy", 40, 50, ScreenCanvas.screenWidth);
                break;
            case 14:
                label = "Press 5 to see how you did for the entire game!";
                step = 0;
                target = GameState.instance.phase;
                needsLayout = true;
                speed = 1;
                menu = MenuDialog.create(false, ScreenCanvas.screenWidth / 5, ScreenCanvas.screenHeight / 3 * 2, (3 * ScreenCanvas.screenWidth) / 5, MenuDialog.lineHeight * 4, label, 2, (byte) 2, 0xffffff, 0, 0,
                        (byte) 2, false, true);
                break;
            case 15:
                // The sound question starts on the current sound setting.
                prompt = MenuDialog.create("Would you like sound?", SprungMIDP.soundOn, (byte) 2);
                break;
            case 16:
                menu = MenuDialog.create(
                        ScreenCanvas.screenHeight >> 1, ScreenCanvas.screenHeight, (byte) 2, (byte) 2, " ", false, false, true);
                break;
            case 17:
                // Continue is only offered when the game is not at its start level.
                if (!GameState.instance.isStartLevel()) {
                    items = new String[] {
                            "Continue", "New Game", "Extras", "Sound", "Instructions", "About", "Quit"
                    };

                    // From the sound prompt the cursor lands on Sound at index 3, and from Extras
                    // it lands on Extras at index 2.
                    switch (previous) {
                        case 15:
                            selected = 2;
                            selected++;
                            break;
                        case 18:
                            selected = 2;
                            break;
                        default:
                            selected = 0;
                    }
                    break;
                }

                items = new String[] {
                        "New Game", "Extras", "Sound", "Instructions", "About", "Quit"
                };

                // Without Continue every item sits one place lower, so Sound is at 2 and Extras at
                // 1.
                switch (previous) {
                    case 15:
                        selected = 1;
                        selected++;
                        break;
                    case 18:
                        selected = 1;
                        break;
                    default:
                        selected = 0;
                }
                break;
            case 18: {
                // Each bit of unlockedMinigames unlocks one minigame. Slots for locked games stay
                // null and are left for layoutItems to handle. With no game unlocked another screen
                // is pushed on top of this one.
                int numItems = 0;
                items = new String[4];

                if ((GameState.instance.unlockedMinigames & 1) == 1) {
                    items[0] = "Cover Up";
                    numItems++;
                }

                if ((GameState.instance.unlockedMinigames & 2) == 2) {
                    items[1] = "Spin Control";
                    numItems++;
                }

                if ((GameState.instance.unlockedMinigames & 4) == 4) {
                    items[2] = "Meet Ups";
                    numItems++;
                }

                items[3] = "Main Menu";
                items = MenuDialog.layoutItems(items);
                if (numItems == 0) {
                    GameState.instance.pushScreen((byte) 1, 10, null);
                }

                title = "Extras";
                break;
            }
            case 19:
                items = new String[] {
                        "Scene Select", "Minigames", "Love Tester", "Sound Test", "Debug Specs", "Debug Keys", "Erase Save", "Main Menu"
                };

                title = "Debug";
                break;
            case 20:
                // Any playing sound is stopped before the list of sound names is shown.
                SoundPlayer.stopSound();
                items = SoundPlayer.soundNames;
                title = "Sound Test";
                break;
            case 21: {
                // Screen size, total heap and every content type the media Manager reports, one
                // per line.
                String content = "" + ScreenCanvas.screenWidth + "x" + ScreenCanvas.screenHeight + "\n" + (int) Runtime.getRuntime().totalMemory();
                String[] types = Manager.getSupportedContentTypes(null);

                for (int j = 0; j < types.length; j++) {
                    content = content + "\n" + types[j];
                }

                menu = MenuDialog.create(0, ScreenCanvas.screenHeight, (byte) 0, (byte) 2, content, false, true, true);
                break;
            }
            case 22:
                // Starts blank. handleKey replaces this menu with the code of each non-zero key.
                menu = MenuDialog.create(
                        ScreenCanvas.screenHeight >> 1, ScreenCanvas.screenHeight, (byte) 2, (byte) 2, " ", false, false, false);
                break;
            case 23:
                prompt = MenuDialog.create("Quit the game?", false, (byte) 2);
                // The quit question starts on No.
                prompt.defaultNo = true;
                break;
            case 24: {
                // With no game to overwrite, the warning is skipped and scene 28 is set up
                // directly. items stays null in this frame, so no prompt is added afterwards.
                if (GameState.instance.isStartLevel()) {
                    setupScene((byte) 28);
                    break;
                }

                prompt = MenuDialog.create("", false, (byte) 2);
                prompt.defaultNo = true;
                // The warning fills the space above the yes/no prompt: h is the prompt's top minus
                // spacing, and the box is centred at h / 2.
                int h = prompt.top - MenuDialog.spacing;
                menu = MenuDialog.create(h >> 1, h, (byte) 2, (byte) 2, "This will overwrite your existing game!", false, true, false);
                break;
            }
            case 25: {
                // scene table holds 16 entries per scene
                int count = (GameState.instance.slotFlags.length >> 4) - 1;
                items = new String[count];
                // Filled from the end so that items[k] reads Scene k+1. For example, 64 flag
                // entries give count 3, producing Scene 1 to Scene 3, and handleKey maps index k
                // back to level k+1.
                for (; count > 0; count--) {
                    items[count - 1] = "Scene " + count;
                }
                break;
            }
            case 28:
                // Clears the game and pushes screen 1 on top. When that screen returns, handleKey
                // in scene 28 chooses between the main menu and screen 6 based on exitCode.
                GameState.instance.reset();
                GameState.instance.pushScreen((byte) 1, 0, null);
                break;
            case 29: {
                // The warning starts below the logo, at 0 when getLogoHeight is negative, and
                // spans the rest of the screen.
                int y = GameState.instance.getLogoHeight(false);
                if (y < 0) {
                    y = 0;
                }

                warning = MenuDialog.create(y, ScreenCanvas.screenHeight - y, (byte) 0, (byte) 2, "You must free memory in order to save. Play anyway?", true, true, false);

                prompt = MenuDialog.create(new String[] {
                        "Yes", "No"
                }, (byte) 1, ScreenCanvas.screenHeight, "", 0);
                break;
            }
            default:
                break;
        }

        // The list scenes 17, 18, 19, 20 and 25 all end here, with the list height limited to the
        // space under the logo.
        if (items != null) {
            prompt = MenuDialog.create(items, (byte) 1, ScreenCanvas.screenHeight - GameState.instance.getLogoHeight(true), title, selected);
        }
    }

    /**
     * Sends one key event to the current scene. Finished dialogs move on through setupScene or
     * leave through GameState, and the timed scenes also advance here by comparing offset with
     * their delays.
     */
    public final void handleKey(int key, int action) {
        ensureStarted();

        // offset stays 0 until render has stamped sceneStart, so no delay can expire before the
        // scene has been drawn.
        long offset = 0L;
        if (this.sceneStart != 0L) {
            offset = GameState.now() - this.sceneStart;
        }

        switch (this.sceneId) {
            case 0:
                return;
            case 2:
                // Once the fade is done, each call keeps loading game data. The next splash
                // follows 3000 ms after this scene's first frame.
                if (this.ready) {
                    GameState.instance.load();

                    if (offset >= 3000L) {
                        setupScene((byte) 4);
                    }
                }
                break;
            case 4:
                if (this.ready) {
                    GameState.instance.load();

                    if (offset >= 3000L) {
                        setupScene((byte) 5);
                    }
                }
                break;
            case 5:
                this.ready = true;

                if (this.ready) {
                    GameState.instance.load();

                    // Action 8 or 3000 ms ends the intro. It leads to the memory warning, scene
                    // 29, when saving is not possible, otherwise to the sound prompt.
                    if (action == 8 || offset >= 3000L) {
                        if (!GameState.instance.canSave()) {
                            switchScene((byte) 29, false);
                            ScreenCanvas.tileImage = null;
                            return;
                        }

                        switchScene((byte) 15, false);
                        ScreenCanvas.tileImage = null;
                        return;
                    }
                }
                break;
            case 7:
                // Yes goes on to the saving message. No pops this screen and drops the shared
                // title art and logo so they are reloaded later.
                if (this.prompt.handleKey(key, action)) {
                    if (this.prompt.getSelected().equals("Yes")) {
                        setupScene((byte) 8);
                    } else {
                        GameState.instance.popScreen(-1);
                        this.titleArt = null;
                        GameState.logoImage = null;
                    }
                }

                break;
            case 8:
                // The save runs during the first key event after scene 8 is set up. Its result
                // picks the success or failure message.
                if (GameState.instance.saveState(true, true)) {
                    setupScene((byte) 9);
                } else {
                    setupScene((byte) 10);
                }
                break;
            case 9:
                // The success message closes itself 1000 ms after it was first drawn.
                if (offset >= 1000L) {
                    GameState.instance.popScreen(0);
                    this.titleArt = null;
                    GameState.logoImage = null;
                }
                break;
            case 10:
                if (menu.handleKey(key, action)) {
                    GameState.instance.popScreen(0);
                    this.titleArt = null;
                    GameState.logoImage = null;
                }
                break;
            case 11:
            case 14:
                // Only actions 8, 1 and 6 reach the menu. When it reports done, the spinning reel
                // of scene 12 begins.
                if ((action == 8 || action == 1 || action == 6) && menu.handleKey(key, action)) {
                    setupScene((byte) 12);
                    return;
                }
                break;
            // The spin ignores keys; drawReels ends it by moving to scene 13.
            case 12:
                return;
            case 13:
                // Action 98 cannot close the result; any other action the menu accepts pops the
                // screen.
                if (action != 98 && menu.handleKey(key, action)) {
                    GameState.instance.popScreen(0);
                    this.titleArt = null;
                    GameState.logoImage = null;
                }
                break;
            case 15:
                // Action 99 opens the debug menu from this scene and from the other menu scenes
                // that check it.
                if (action == 99) {
                    setupScene((byte) 19);
                    return;
                }

                if (this.fromSound && action == 98) {
                    setupScene((byte) 17);
                    return;
                }

                if (this.prompt.handleKey(key, action)) {
                    if (this.prompt.getSelected().equals("Yes")) {
                        // Yes only starts the theme when sound was off, so a theme that is already
                        // playing is not restarted.
                        if (!SprungMIDP.soundOn) {
                            SprungMIDP.setSoundOn(true);
                            SoundPlayer.playSound("theme", true);
                        }
                    } else {
                        SoundPlayer.stopSound();
                        SprungMIDP.setSoundOn(false);
                    }

                    // The startup visit goes on to scene 16, while a visit from the main menu
                    // returns there.
                    setupScene(this.fromSound ? (byte) 17 : 16);
                }
                break;
            case 16:
                if (action == 99) {
                    setupScene((byte) 19);
                    // The untinted art belongs to scene 16 alone and is reloaded by render if the
                    // scene comes back.
                    this.altTitleArt = null;
                    return;
                }

                // Action 98 is ignored here rather than passed to the menu.
                if (action == 98) {
                    return;
                }

                if (this.menu.handleKey(key, action)) {
                    setupScene((byte) 17);
                    this.altTitleArt = null;
                    return;
                }
                break;
            case 17:
                if (action == 99) {
                    setupScene((byte) 19);
                    return;
                }

                if (action == 98) {
                    return;
                }

                if (this.prompt.handleKey(key, action)) {
                    // Choices are matched by their text, so item names in setupScene must stay the
                    // same as these strings.
                    Object choice = this.prompt.getSelected();

                    if (choice.equals("Continue")) {
                        SoundPlayer.stopSound();
                        // Continue stops the menu music and switches to screen 6.
                        GameState.instance.switchScreen((byte) 6, 0, null);
                    } else if (choice.equals("New Game")) {
                        setupScene((byte) 24);
                    } else if (choice.equals("Extras")) {
                        setupScene((byte) 18);
                    } else if (choice.equals("Sound")) {
                        // Marks the prompt as opened from this menu so scene 15 returns here.
                        fromSound = true;
                        setupScene((byte) 15);
                    } else if (choice.equals("Instructions")) {
                        GameState.instance.pushScreen((byte) 1, 2, null);
                    } else if (choice.equals("About")) {
                        GameState.instance.pushScreen((byte) 1, 1, null);
                    } else if (choice.equals("Quit")) {
                        setupScene((byte) 23);
                    }
                }
                break;
            case 18:
                if (action == 99) {
                    setupScene((byte) 19);
                    return;
                }

                if (action == 98) {
                    setupScene((byte) 17);
                    return;
                }

                if (this.prompt.handleKey(key, action)) {
                    Object choice = this.prompt.getSelected();

                    if (choice.equals("Main Menu")) {
                        setupScene((byte) 17);
                        return;
                    }

                    SoundPlayer.stopSound();

                    // The current screen is replaced by a fresh scene 18 before the minigame
                    // screen is pushed, so the Extras list is what lies beneath the minigame.
                    if (choice.equals("Spin Control")) {
                        GameState.instance.replaceScreen(18, null);
                        GameState.instance.pushScreen((byte) 4, 5, null);
                        return;
                    }
                    if (choice.equals("Cover Up")) {
                        GameState.instance.replaceScreen(18, null);
                        GameState.instance.pushScreen((byte) 4, 4, null);
                        return;
                    }
                    if (choice.equals("Meet Ups")) {
                        GameState.instance.replaceScreen(18, null);
                        GameState.instance.pushScreen((byte) 4,
                                6, null);
                        return;
                    }
                }
                break;
            case 19:
                if (action == 98) {
                    setupScene((byte) 17);
                    return;
                }

                if (this.prompt.handleKey(key, action)) {
                    Object choice = this.prompt.getSelected();
                    if (choice.equals("Main Menu")) {
                        setupScene((byte) 17);
                        return;
                    }

                    if (choice.equals("Scene Select")) {
                        setupScene((byte) 25);
                        return;
                    }

                    if (choice.equals("Sound Test")) {
                        setupScene((byte) 20);
                        return;
                    }

                    if (choice.equals("Debug Specs")) {
                        setupScene((byte) 21);
                        return;
                    }

                    if (choice.equals("Debug Keys")) {
                        setupScene((byte) 22);
                        return;
                    }

                    if (choice.equals("Erase Save")) {
                        // Resets the game, relocks the minigames, zeroes the first ten high scores
                        // and stores the result before returning to the main menu.
                        GameState.instance.reset();

                        GameState.instance.unlockedMinigames = 0;

                        for (int i = 0; i < 10; i++) {
                            Settings.highScores[i] = 0;
                        }

                        GameState.instance.saveState(true, true);
                        this.switchScene((byte) 17, true);
                    } else if (choice.equals("Minigames")) {
                        // Value 7 sets bits 1, 2 and 4, unlocking all three minigames in the
                        // Extras list.
                        GameState.instance.unlockedMinigames = 7;
                        setupScene((byte) 18);
                    } else if (choice.equals("Love Tester")) {
                        GameState.instance.pushScreen((byte) 3, 11, null);
                    }
                }
                break;
            case 20:
                if (action == 98) {
                    setupScene((byte) 19);
                    return;
                }

                if (this.prompt.handleKey(key, action)) {
                    // Plays the chosen sound once, without looping.
                    SoundPlayer.playSound((String) this.prompt.getSelected(), false);
                }
                break;
            case 21:
                // Either action 98 or the menu reporting done returns to the debug menu.
                if (action == 98 || this.menu.handleKey(key, action)) {
                    setupScene((byte) 19);
                }
                break;
            case 22:
                if (action == 99) {
                    setupScene((byte) 19);
                    return;
                }

                // Every non-zero key rebuilds the message with that key's code.
                if (key != 0) {
                    this.menu = MenuDialog.create(ScreenCanvas.screenHeight >> 2,
                            ScreenCanvas.screenHeight, (byte) 0, (byte) 2, "" + key, false, true, false);
                }
                return;
            case 23:
                if (action == 99) {
                    setupScene((byte) 19);
                    return;
                }

                if (action == 98) {
                    setupScene((byte) 17);
                    return;
                }

                if (this.prompt.handleKey(key, action)) {
                    if (this.prompt.getSelected().equals("Yes")) {
                        SoundPlayer.stopSound();
                        SprungMIDP.quit();
                    } else {
                        setupScene((byte) 17);
                    }
                }
                break;
            case 24:
                if (action == 99) {
                    setupScene((byte) 19);
                    return;
                }

                if (action == 98) {
                    setupScene((byte) 17);
                    return;
                }

                if (this.prompt.handleKey(key, action)) {
                    if (this.prompt.getSelected().equals("Yes")) {
                        setupScene((byte) 28);
                    } else {
                        setupScene((byte) 17);
                    }
                }
                break;
            case 25:
                if (action == 98) {
                    setupScene((byte) 19);
                    this.titleArt = null;
                    GameState.logoImage = null;
                    return;
                }

                if (this.prompt.handleKey(key, action)) {
                    // List index k starts level k+1, matching the Scene k+1 labels.
                    GameState.instance.level = (byte) (this.prompt.selectedIndex + 1);
                    SoundPlayer.stopSound();
                    GameState.instance.switchScreen((byte) 6, 0, null);
                    this.titleArt = null;
                    GameState.logoImage = null;
                }
                break;
            case 28:
                // A negative exitCode from the pushed screen leads back to the main menu; any
                // other value starts the game on screen 6.
                if (GameState.instance.exitCode < 0) {
                    switchScene((byte) 17, true);
                    return;
                }

                GameState.instance.switchScreen((byte) 6, 0, null);
                this.titleArt = null;
                GameState.logoImage = null;
                return;
            case 29:
                // This scene turns off the redraw request that the constructor set.
                GameState.instance.needsRedraw = false;

                // Keys go to the warning while it still hides the prompt, and the warning only
                // closes on an action other than 98. After that, Yes continues with saveEnabled
                // cleared and No ends the application.
                if (this.canPlay) {
                    if (this.prompt.handleKey(key, action)) {
                        if (this.prompt.getSelected().equals("Yes")) {
                            GameState.instance.saveEnabled = false;
                            switchScene((byte) 15, false);
                            ScreenCanvas.tileImage = null;
                        } else {
                            // quit
                            SprungMIDP.instance.destroyApp(true);
                        }
                    }
                } else if (this.warning.handleKey(key, action) && action != 98) {
                    this.canPlay = true;
                    return;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Draws the current scene. sceneStart is stamped on the first frame after setupScene, which
     * starts every timer handleKey checks. Menu scenes return false; the reel scenes, scene 28 and
     * the scenes that break out of the switch return true.
     */
    public final boolean render(Graphics g) {
        ensureStarted();

        if (this.sceneStart == 0L) {
            this.sceneStart = GameState.now();
        }

        int i;
        int y;
        switch (this.sceneId) {
            // Clears the screen to black, loads, and goes straight on to the first splash.
            case 0:
                GameState.instance.load();

                g.setColor(0);
                g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight + ScreenCanvas.offset);
                ScreenCanvas.refresh();
                setupScene((byte) 2);
                break;
            case 2:
                g.setColor(0x0fffffff);
                g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight + ScreenCanvas.offset);

                // One level drops every 64 ms from 31. After 960 ms, 960 >> 6 is 15, giving level
                // 16, so the fade ends and ready is set.
                fadeMax = 31;
                fadeMin = 16;
                this.fadeLevel = fadeMax - ((int) (GameState.now() - this.sceneStart) >> 6);
                if (this.fadeLevel > fadeMax) {
                    this.fadeLevel = fadeMax;
                }

                if (this.fadeLevel <= fadeMin) {
                    this.fadeLevel = 0;
                    this.ready = true;
                }

                // The image is centred vertically; anchor 17 is HCENTER plus TOP, so x marks the
                // horizontal centre.
                i = this.splashImage.getHeight();
                y = ScreenCanvas.screenHeight - i >> 1;
                g.drawImage(this.splashImage, ScreenCanvas.screenWidth >> 1, y, 17);

                if (this.fadeLevel > 0) {
                    // Stripes cover only the rows the image occupies.
                    ScreenCanvas.drawStripes(g, this.fadeLevel, y, y + i);
                }
                ScreenCanvas.refresh();
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight + ScreenCanvas.offset);

                i = this.splashImage.getHeight();
                y = ScreenCanvas.screenHeight - i >> 1;
                g.drawImage(this.splashImage, ScreenCanvas.screenWidth >> 1, y, 17);

                // The same timing starts from level 15 and reaches 0 at 960 ms, since 15 - (960 >>
                // 6) is 0.
                fadeMax = 15;
                fadeMin = 0;
                this.fadeLevel = fadeMax - ((int) (GameState.now() - this.sceneStart) >> 6);
                if (this.fadeLevel > fadeMax) {
                    this.fadeLevel = fadeMax;
                }

                if (this.fadeLevel <= fadeMin) {
                    this.fadeLevel = 0;
                    this.ready = true;
                }

                if (this.fadeLevel > 0) {
                    ScreenCanvas.drawStripes(g, this.fadeLevel, y, y + i);
                }
                ScreenCanvas.refresh();
                break;
            case 7:
                i = GameState.instance.getLogoHeight(true);
                // Centres the art in the space below the logo. For example, a 208-pixel screen, a
                // 40-pixel logo and a 100-pixel image give y = 40 + (68 >> 1) = 74.
                y = (i + (ScreenCanvas.screenHeight - i - titleArt.getHeight() >> 1));
                ScreenCanvas.drawImageWithBackdrop(g, titleArt, 0, ScreenCanvas.screenHeight, this.tintMap[0], 1, -1, y);
                GameState.instance.drawLogo(g, true);
                this.prompt.paint(g);
                ScreenCanvas.setBottomIconFrame((byte) 0);
                return false;
            case 8:
            case 9:
                i = GameState.instance.getLogoHeight(true);
                y = (i + (ScreenCanvas.screenHeight - i - titleArt.getHeight() >> 1));
                ScreenCanvas.drawImageWithBackdrop(g, titleArt, 0, ScreenCanvas.screenHeight, this.tintMap[0], 1, -1, y);
                GameState.instance.drawLogo(g, true);

                // The message is drawn over the title art and logo.
                this.menu.paint(g);
                ScreenCanvas.refresh();
                break;
            case 10:
                i = GameState.instance.getLogoHeight(true);
                y = (i + (ScreenCanvas.screenHeight - i - titleArt.getHeight() >> 1));
                ScreenCanvas.drawImageWithBackdrop(g, this.titleArt, 0, ScreenCanvas.screenHeight, this.tintMap[0], 1, -1, y);
                GameState.instance.drawLogo(g, true);
                this.menu.paint(g);
                break;
            case 11:
                this.drawReels(g, false);
                this.menu.paint(g);
                return true;
            case 12:
                this.drawReels(g, false);
                return true;
            case 13:
                this.drawReels(g, true);
                this.menu.paint(g);
                return true;
            case 14:
                this.drawReels(g, false);
                this.menu.paint(g);
                return true;
            case 15:
                i = GameState.instance.getLogoHeight(true);
                y = (i + (ScreenCanvas.screenHeight - i - titleArt.getHeight() >> 1));
                ScreenCanvas.drawImageWithBackdrop(g, this.titleArt, 0, ScreenCanvas.screenHeight, this.tintMap[0], 1, -1, y);
                GameState.instance.drawLogo(g, true);
                this.prompt.paint(g);
                if (!this.fromSound) {
                    ScreenCanvas.setBottomIconFrame((byte) 0);
                }
                return false;
            case 16:
                // The untinted title image is loaded on the first frame of scene 16 and drawn on a
                // backdrop of 0.
                if (this.altTitleArt == null) {
                    this.altTitleArt = ResourceReader.loadImage("titleArt.png", true);
                    altTintMap[0] = 0;
                }

                i = GameState.instance.getLogoHeight(true);
                y = (i + (ScreenCanvas.screenHeight - i - titleArt.getHeight() >> 1));
                ScreenCanvas.drawImageWithBackdrop(g, this.altTitleArt, 0, ScreenCanvas.screenHeight, altTintMap[0], 1, -1, y);
                GameState.instance.drawLogo(g, true);
                this.menu.paint(g);
                return false;
            case 17:
                i = GameState.instance.getLogoHeight(true);
                y = (i + (ScreenCanvas.screenHeight - i - titleArt.getHeight() >> 1));
                ScreenCanvas.drawImageWithBackdrop(g, this.titleArt, 0, ScreenCanvas.screenHeight, this.tintMap[0], 1, -1, y);
                GameState.instance.drawLogo(g, true);
                this.prompt.paint(g);
                ScreenCanvas.setBottomIconFrame((byte) 0);
                return false;
            case 18:
            case 23:
                i = GameState.instance.getLogoHeight(true);
                y = (i + (ScreenCanvas.screenHeight - i - titleArt.getHeight() >> 1));
                ScreenCanvas.drawImageWithBackdrop(g, this.titleArt, 0, ScreenCanvas.screenHeight, this.tintMap[0], 1, -1, y);
                GameState.instance.drawLogo(g, true);
                this.prompt.paint(g);
                return false;
            case 19:
            case 20:
            case 25:
                // Debug scenes draw a tiled background instead of the title art.
                ScreenCanvas.tileHorizontally(g, null, 0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
                this.prompt.paint(g);
                return false;
            case 21:
            case 22:
                ScreenCanvas.tileHorizontally(g, null, 0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
                this.menu.paint(g);
                return false;
            case 24:
                i = GameState.instance.getLogoHeight(true);
                y = (i + (ScreenCanvas.screenHeight - i - titleArt.getHeight() >> 1));
                ScreenCanvas.drawImageWithBackdrop(g, titleArt, 0, ScreenCanvas.screenHeight, this.tintMap[0], 1, -1, y);
                // The overwrite warning sits above the yes/no prompt, and no logo is drawn.
                this.menu.paint(g);
                this.prompt.paint(g);
                return false;
            case 28:
                return true;
            case 29:
                i = GameState.instance.getLogoHeight(true);
                y = i + (ScreenCanvas.screenHeight - i - titleArt.getHeight() >> 1);
                ScreenCanvas.drawImageWithBackdrop(g, this.titleArt, 0, ScreenCanvas.screenHeight, this.tintMap[0], 1, -1, y);
                GameState.instance.drawLogo(g, true);
                this.warning.paint(g);

                // While the warning is pending, only it is shown with top icon frame 1; the prompt
                // appears once canPlay is set.
                if (!this.canPlay) {
                    ScreenCanvas.setTopIconFrame((byte) 1);
                } else {
                    this.prompt.paint(g);
                }

                ScreenCanvas.setBottomIconFrame((byte) 0);
                return false;
            default:
                break;
        }

        return true;
    }

    /**
     * Draws the rating screen. With front false it advances the spinning highlight one cell per
     * tick; with front true it shows the result, with the first target cells lit and the popup
     * around the frame. Geometry is laid out on the first frame after a scene sets needsLayout.
     */
    public final void drawReels(Graphics g, boolean front) {
        this.elapsed = GameState.now() - this.lastTick;
        if (this.needsLayout) {
            this.layout();
            this.needsLayout = false;
        }

        // Black fill with two white borders, inset by margin and by twice margin.
        g.setColor(0);
        g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight + ScreenCanvas.offset);
        g.setColor(0xffffff);
        g.drawRect(this.margin, this.margin, ScreenCanvas.screenWidth - 1 - (this.margin + this.margin), ScreenCanvas.screenHeight - 1 - (this.margin + this.margin));
        g.drawRect(this.margin + this.margin, (
                this.margin + this.margin), ScreenCanvas.screenWidth - (this.margin + this.margin) * 2 - 1, ScreenCanvas.screenHeight
                - (this.margin + this.margin) * 2 - 1);
        // The tinted background only shows in the strip between the two cell columns, over the
        // height of the seven cells. The clip is then reset to the full screen.
        g.setClip(this.leftX + this.itemWidth, this.bottomY,
                this.rightX - this.leftX - this.itemWidth,
                this.itemHeight * 7);
        ScreenCanvas.drawCenteredImage(g, reelImage, this.bottomY, ScreenCanvas.screenHeight,
                this.reelTints[0], 0x20);
        g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
        int spinH;

        if (!front) {
            for (int i = 0; i < 7; i++) {
                // Both columns draw every cell except the highlighted one as off.
                if (i != this.spinPos) {
                    spinH = this.baseY - (i * this.itemHeight);
                    g.drawImage(this.reelOffImage, this.leftX, spinH, 20);
                    g.drawImage(this.reelOffImage, this.rightX, spinH, 20);
                }

                // On the last pass (speed 3), cells below the highlight stay lit, so the lit
                // column grows behind it toward target.
                if (this.speed == 3
                        && i < this.spinPos) {
                    spinH = this.baseY - (i * this.itemHeight);
                    g.drawImage(this.reelOnImage, this.leftX, spinH, 20);
                    g.drawImage(this.reelOnImage, this.rightX, spinH, 20);
                }
            }

            spinH = this.baseY - (this.spinPos * this.itemHeight);
            g.drawImage(this.reelOnImage, this.leftX, spinH, 20);
            g.drawImage(this.reelOnImage, this.rightX, spinH, 20);

            // the highlight bounces up and down, slowing on each pass until it stops on the target
            if (this.elapsed > 45 * this.speed) {
                this.lastTick = GameState.now();

                // Checked before moving, so the spin stops with spinPos at target - 1. target is
                // at most 7 after layout, so that cell always lies in 0..6.
                if (this.speed == 3
                        && this.spinPos == this.target - 1) {
                    this.setupScene((byte) 13);
                }

                // The highlight turns at the top cell and runs back down.
                if (this.spinPos == 6) {
                    this.reversing = true;
                }

                if (!this.reversing) {
                    this.spinPos += 1;
                }
                if (this.reversing) {
                    this.spinPos -= 1;
                }

                // Each return to cell 0 adds step to speed. With step 1 the passes wait more than
                // 45, 90 and 135 ms per cell, and only the third pass can end the spin.
                if (this.spinPos == 0) {
                    this.reversing = false;
                    this.speed += this.step;
                }
            }
        } else {
            // The popup is drawn behind the reel here and again in front after the frame.
            if (this.showEffect) {
                this.effect.draw(g, false);
            }

            for (int i = 0; i < 7; i++) {
                spinH = this.baseY - (i * this.itemHeight);
                // The result lights exactly the first target cells from the bottom.
                if (i < this.target) {
                    g.drawImage(this.reelOnImage, this.leftX, spinH, 20);
                    g.drawImage(this.reelOnImage, this.rightX, spinH, 20);
                } else {
                    g.drawImage(this.reelOffImage, this.leftX, spinH, 20);
                    g.drawImage(this.reelOffImage, this.rightX, spinH, 20);
                }
            }

            ScreenCanvas.setTopIconFrame((byte) 1);
        }

        // A frame image shorter than the space from topY to bottomY is centred there, and the gaps
        // above and below are filled and outlined. Otherwise it is just centred. For example, topY
        // 14 and bottomY 54 give a centre of (66 >> 1) + 1 = 34.
        if (this.frameImage.getHeight() < this.bottomY - this.topY) {
            g.drawImage(this.frameImage, ScreenCanvas.screenWidth >> 1, (((bottomY + topY - 2) >> 1) + 1), Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0x68000e);
            g.fillRect(this.leftX, this.topY, this.frameImage.getWidth(), ((
                    (this.bottomY - this.topY - this.frameImage.getHeight() + 1) >> 1) + ScreenCanvas.offset));
            g.fillRect(this.leftX, this.topY + (((this.bottomY - this.topY - this.frameImage.getHeight()) >> 1)) +
                    this.frameImage.getHeight(), this.frameImage.getWidth(), (
                    (this.bottomY - this.topY - this.frameImage.getHeight() - 1) >> 1) + ScreenCanvas.offset);
            g.setColor(0x4d000a);
            g.drawRect(this.leftX, this.topY, this.frameImage.getWidth() - 1, this.bottomY - this.topY - 1);
            g.setColor(0x68000e);
            g.drawLine(this.leftX + 1, this.bottomY - 1, this.leftX + this.frameImage.getWidth() - 2, this.bottomY - 1);
        } else {
            g.drawImage(this.frameImage, ScreenCanvas.screenWidth >> 1, (((bottomY + topY - 2) >> 1) + 1), Graphics.HCENTER | Graphics.VCENTER);
        }

        if (front && this.showEffect) {
            this.effect.draw(g, true);
        }
    }

    /**
     * Loads the reel images once and derives the label and cell geometry from target. drawReels
     * calls it when needsLayout is set.
     */
    public final void layout() {
        if (this.reelImage == null) {
            reelTints[0] = 0x323232;
            reelTints[1] = 0x56000f;
            // The reel background is the title art with its own tints, kept per instance.
            this.reelImage = ResourceReader.loadTintedImage("titleArt.png", true, reelTints, true);
        }

        if (this.frameImage == null) {
            this.frameImage = ResourceReader.loadPicImage((byte) 25);
        }
        if (this.reelOnImage == null) {
            this.reelOnImage = ResourceReader.loadPicImage((byte) 26);
        }
        if (this.reelOffImage == null) {
            this.reelOffImage = ResourceReader.loadPicImage((byte) 27);
        }

        // Keeps the score inside the eight labels. For example, a meterLevel of 0 gives 1 (Cold
        // fish) and 12 gives 8 (Casanova).
        if (this.target < 1) {
            this.target = 1;
        }
        if (this.target > 8) {
            this.target = 8;
        }

        switch (this.target) {
            case 1:
                this.label = "Cold fish";
                break;
            case 2:
                this.label = "No skills";
                break;
            case 3:
                this.label = "All talk";
                break;
            case 4:
                this.label = "Harmless";
                break;
            case 5:
                this.label = "Luke warm";
                break;
            case 6:
                this.label = "Hubba Hubba";
                break;
            case 7:
                this.label = "Hot tamale";
                break;
            case 8:
                this.label = "Casanova";
                break;
        }

        // The reel has only seven cells, so a top score keeps the Casanova label but spins to 7
        // and turns on the popup.
        if (this.target > 7) {
            this.showEffect = true;
            this.target = 7;
        }

        this.itemHeight = this.reelOnImage.getHeight();
        this.itemWidth = this.reelOnImage.getWidth();
        // Centres the frame, since subtraction binds before the shift. A 176-pixel screen and a
        // 120-pixel frame give 28.
        this.leftX = ScreenCanvas.screenWidth - this.frameImage.getWidth() >> 1;

        // Addition binds before the shift: (6 + 1) << 1 is 14.
        this.inset = this.margin + 1 << 1;

        this.topY = this.inset;
        // Places the seven cells so they end topY above the screen bottom. A 208-pixel screen with
        // 20-pixel cells gives bottomY 54, which is the top of cell 6, and baseY 174 for cell 0.
        this.bottomY = ScreenCanvas.screenHeight - (this.itemHeight * 7 + this.topY);
        // The right column sits flush with the frame's right edge.
        this.rightX = leftX + this.frameImage.getWidth() - this.itemWidth;
        this.baseY = ScreenCanvas.screenHeight - topY - this.itemHeight;
    }
}
