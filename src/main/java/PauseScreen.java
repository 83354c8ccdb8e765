import javax.microedition.lcdui.Graphics;

/**
 * A menu pushed on the game state.
 */
public final class PauseScreen extends GameScreen {

    /** The type of menu that will be displayed. */
    private byte state;
    /** The state for the intended menu. */
    private byte menuType;
    /** List menu. */
    private MenuDialog mainMenu;
    /** Info panel. */
    private MenuDialog infoPanel;
    /** Confirm dialog box for certain states. */
    private MenuDialog confirmMenu;
    /** Whether this screen's command menu has focus. */
    private boolean menuFocused = true;
    /** Whether this screen is an alternate ending. */
    private boolean championEnding = false;
    /** Current label for the sound option. */
    private String soundLabel;

    /**
     * The label text has to stay identical to the menu entry, because handleKey finds the toggle
     * by comparing against soundLabel.
     */
    private void updateSoundLabel() {
        this.soundLabel = SprungMIDP.soundOn ? "Sound: On" : "Sound: Off";
    }

    /**
     * Constructs and selects the pause menu.
     * @param screenType
     *          The type of menu to display.
     *          Should be one of {@code 0}, the typical pause menu,
     *          {@code 1}, the end of level result screen,
     *          {@code 2}, the game over screen.
     */
    public PauseScreen(byte screenType) {
        //Sound label
        updateSoundLabel();

        //Set inital state
        setState(screenType);
        // menuType remembers the screen kind, so cancelling or answering No on a confirm dialog
        // returns to it via setState.
        this.menuType = screenType;

        //Create menus
        String[] items = null;
        if (screenType == 1) {
            // On levels 12 and 13 the result screen has no Main Menu entry.
            if (GameState.instance.level != 13 && GameState.instance.level != 12) {
                items = new String[]{
                            "Continue",
                            "Main Menu",
                            "Restart Scene"
                        };
            } else {
                items = new String[]{"Continue", "Restart Scene"};
            }
        } else if (screenType == 2) {
            items = new String[]{"Restart Scene", "Main Menu", "Quit"};
        } else if (screenType == 0) {
            // "Sound: Off" is a placeholder that is swapped for the current label just below.
            items = new String[]{"Resume", "Restart Scene", "Sound: Off", "Main Menu", "Quit"};
        }
        if (items != null) {
            this.mainMenu = MenuDialog.create(items, (byte) 1, ScreenCanvas.screenHeight, "", 0);
            if (screenType == 0) {
                this.mainMenu.wrapAround = true;
            }

            // toggleable options
            this.mainMenu.replaceItem("Sound: Off", this.soundLabel);
        }

        //Give the info panel focus when it reaches down to the menu
        if (state == 1 || state == 2) {
            // This runs after setState has built infoPanel, so on result and game-over screens a
            // panel that overlaps the menu takes focus from it.
            if (infoPanel.bottom + 2 > mainMenu.top) {
                menuFocused = false;
                infoPanel.autoScroll = true;
            }
        }
    }

    /**
     * Selects a type of menu.
     * @param newState The index of the menu to select.
     */
    private void setState(byte newState) {
        //Set initial values and panel message
        String result = "";
        state = newState;
        // Every state change rebuilds infoPanel, so championEnding is cleared first so that a
        // previous ending does not carry over.
        championEnding = false;

        //Create sub-menus and messages for specific screens
        switch (newState) {
            case 1:
                SoundPlayer.playSound("win", false);
                // A zero from findNextLevel selects the final-outcome messages. Any other
                // value gives the intermediate message.
                if (GameState.instance.findNextLevel() == 0) {
                    if (GameState.instance.level == 12) {
                        result = "Congratulations - you're a champion of cheating " +
                                "but do you know what would have happened if you had " +
                                "ended up with Suzie?";
                        // On a champion ending the info panel gets focus, and the menu stays
                        // hidden until the panel is clicked.
                        menuFocused = false;
                        championEnding = true;
                    } else if (GameState.instance.level == 13) {
                        result = "Congratulations - you're a champion of cheating " +
                                "but do you know what would have happened if you had " +
                                "ended up with Leanne?";
                        menuFocused = false;
                        championEnding = true;
                    } else {
                        result = "Congratulations - you made it through!";
                    }
                } else {
                    result = "Nice work - you're one step closer!";
                }
                break;

            case 2:
                SoundPlayer.playSound("lose", false);
                result = "Maybe you didn't handle that so well...";
                break;
            case 3:
                // States 3 to 5 reuse the single confirmMenu field, replacing it on each entry.
                confirmMenu = MenuDialog.create("Quit the game?", false, (byte) 2);
                confirmMenu.confirmMode = true;
                break;
            case 4:
                confirmMenu = MenuDialog.create("Restart the scene?", false, (byte) 2);
                confirmMenu.confirmMode = true;
                break;
            case 5:
                confirmMenu = MenuDialog.create("Return to Main Menu?", false, (byte) 2);
                confirmMenu.confirmMode = true;
                break;
        }

        //Create the panel
        infoPanel = MenuDialog.create(
                GameState.instance.getLogoHeight(false), ScreenCanvas.screenHeight,
                (byte) 0, (byte) 2,
                result, true, true, championEnding);
    }

    /**
     * Always returns false from render.
     */
    public final boolean render(Graphics g) {
        //Initialize title art
        if (SceneState.titleArt == null) {
            // Title art is loaded on demand here, because leaving this screen clears
            // SceneState.titleArt.
            SceneState.loadTitleArt();
        }

        // draw background
        int baseline, spareHeight = ScreenCanvas.screenHeight - (baseline = GameState.instance.getLogoHeight(true)) - SceneState.titleArt.getHeight();
        ScreenCanvas.drawImageWithBackdrop(g, SceneState.titleArt, 0, ScreenCanvas.screenHeight,
                SceneState.tintMap[0], 1, -1, baseline + (spareHeight >> 1));

        //Draw logo
        GameState.instance.drawLogo(g, false);

        //Draw panel and menus as needed
        switch (state) {
            //Main menu only
            case 0:
                mainMenu.paint(g);
                break;

            //Level result
            case 1:
                infoPanel.paint(g);
                if (menuFocused) {
                    mainMenu.paint(g);
                }
                break;

            //Game over
            case 2:
                infoPanel.paint(g);
                if (menuFocused) {
                    mainMenu.paint(g);
                }
                break;

            //Quit confirmation
            case 3:
                //Scene restart confirmation
            case 4:
                //Main menu confirmation
            case 5:
                infoPanel.paint(g);
                confirmMenu.paint(g);
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Action 98 acts as cancel. Other input is passed to whichever dialog the current state shows.
     */
    public final void handleKey(int key, int action) {
        //Cancel
        if (action == 98) {
            //Go back to overview state
            if (state != menuType) {
                setState(menuType);
                return;
            }

            //Unpause when the primary pause menu is active
            if (state == 0) {
                // Leaving the screen releases the title and logo images to free memory. render
                // reloads the title art the next time it is needed.
                GameState.instance.popScreen(0);
                SceneState.titleArt = null;
                GameState.logoImage = null;
                return;
            }

            //Cancel does nothing on a level result whose info panel has focus
            if (state == 1 && !menuFocused) {
            } else {
                //Change to restart confirmation
                setState((byte) 4);
            }
            return;
        }

        //Command menu input
        switch (state) {
            case 0:
            case 2:
                if (menuFocused) {
                    if (mainMenu.handleKey(key, action)) {
                        //Resume action
                        String choice;
                        // These labels must match the item strings built in the constructor
                        // exactly.
                        if ((choice = (String) mainMenu.getSelected()).equals("Resume")) {
                            GameState.instance.popScreen(0);
                            SceneState.titleArt = null;
                            GameState.logoImage = null;
                            return;

                            //Continue action
                        } else if (choice.equals("Continue")) {
                            GameState.instance.popScreen(1);
                            SceneState.titleArt = null;
                            GameState.logoImage = null;
                            return;

                            //Restart action
                        } else if (choice.equals("Restart Scene")) {
                            setState((byte) 4);
                            return;

                            //Quit action
                        } else if (choice.equals("Quit")) {
                            setState((byte) 3);
                            return;

                            //Main menu action
                        } else if (choice.equals("Main Menu")) {
                            setState((byte) 5);
                            return;

                            // toggle
                        } else if (choice.equals(this.soundLabel)) {
                            String oldLabel = this.soundLabel;
                            SprungMIDP.setSoundOn(!SprungMIDP.soundOn);
                            this.updateSoundLabel();
                            // The old label is replaced using the value saved before
                            // updateSoundLabel overwrote it.
                            this.mainMenu.replaceItem(oldLabel, this.soundLabel);
                            return;
                        }
                    }
                } else {
                    // Clicking the info panel hands focus back to the command menu.
                    if (infoPanel.handleKey(key, action)) {
                        if (!menuFocused) {
                            menuFocused = true;
                            return;
                        }
                    }
                }
                break;

            case 1:
                if (menuFocused) {
                    if (mainMenu.handleKey(key, action)) {
                        //Resume action
                        String choice;
                        if ((choice = (String) mainMenu.getSelected()).equals("Resume")) {
                            GameState.instance.popScreen(0);
                            SceneState.titleArt = null;
                            GameState.logoImage = null;
                            return;

                            //Continue action
                        } else if (choice.equals("Continue")) {
                            GameState.instance.popScreen(1);
                            SceneState.titleArt = null;
                            GameState.logoImage = null;
                            return;

                            //Restart action
                        } else if (choice.equals("Restart Scene")) {
                            setState((byte) 4);
                            return;

                            //Quit action
                        } else if (choice.equals("Quit")) {
                            setState((byte) 3);
                            return;

                            //Main menu action
                        } else if (choice.equals("Main Menu")) {
                            setState((byte) 5);
                            return;

                            // toggle
                        } else if (choice.equals(this.soundLabel)) {
                            String oldLabel = this.soundLabel;
                            SprungMIDP.setSoundOn(!SprungMIDP.soundOn);
                            this.updateSoundLabel();
                            this.mainMenu.replaceItem(oldLabel, this.soundLabel);
                            return;
                        }
                    }
                } else {
                    if (infoPanel.handleKey(key, action)) {
                        if (!menuFocused) {
                            menuFocused = true;
                            return;
                        }
                    }
                }
                break;

            //Quit confirmation
            case 3:
                if (confirmMenu.handleKey(key, action)) {
                    //quit
                    if (((String) confirmMenu.getSelected()).equals("Yes")) {
                        // The current sound is stopped before quitting so that a looping track
                        // does not keep playing.
                        SoundPlayer.stopSound();
                        SprungMIDP.quit();
                        return;
                    }
                    //return to previous menu
                    setState(menuType);
                    return;
                }
                break;

            //Scene restart confirmation
            case 4:
                if (confirmMenu.handleKey(key, action)) {
                    //restart
                    if (((String) confirmMenu.getSelected()).equals("Yes")) {
                        // Each exit passes a distinct code to popScreen: 0 resume, 1 continue, 2
                        // restart, 3 main menu.
                        GameState.instance.popScreen(2);
                        SceneState.titleArt = null;
                        GameState.logoImage = null;
                        return;
                    }
                    //return to previous menu
                    setState(menuType);
                    return;
                }
                break;

            //Main menu confirmation
            case 5:
                if (confirmMenu.handleKey(key, action)) {
                    //return to main menu
                    if (((String) confirmMenu.getSelected()).equals("Yes")) {
                        // showOverlay is cleared before the screen is popped.
                        Game.showOverlay = false;
                        GameState.instance.popScreen(3);

                        //Release title and logo images
                        SceneState.titleArt = null;
                        GameState.logoImage = null;
                        return;
                    }
                    //return to previous menu
                    setState(menuType);
                    return;
                }
                break;
        }
    }
}
