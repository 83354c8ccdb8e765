import javax.microedition.lcdui.Graphics;

public final class SceneScreen extends GameScreen
{

    public byte state;
    public MenuDialog sceneBox;
    public MenuDialog mainMenuBox;
    public MenuDialog startMenu;
    public MenuDialog returnPrompt;
    public String sceneTitle;
    public String sceneDescription;
    public ResourceReader sceneResource;
    public boolean initialized;
    private boolean startEnabled;

    public SceneScreen()
    {
        startEnabled = true;
        // Asks the stack loop to return at once so this screen is rendered before it gets input.
        GameState.instance.needsRedraw = true;
    }

    private void initScene()
    {
        if (initialized) return;
        if (sceneResource == null)
        {
            // The resource file name comes from the current level, for example "Scene3.dia"; title
            // and description are read once and kept across re-initialisation.
            sceneResource = new ResourceReader(new StringBuffer().append("Scene").append(GameState.instance.level).append(".dia").toString(), true);
            sceneTitle = sceneResource.readText();
            sceneDescription = sceneResource.readText();
        }
        int top;
        if ((top = GameState.instance.getLogoHeight(false)) < 0) top = 0;
        sceneBox = MenuDialog.create(top, Display.height - top, (byte) 0, (byte) 2, sceneTitle, true, true, false);
        startMenu = MenuDialog.create(new String[]{"Start Scene", "Main Menu"}, (byte) 1, Display.height, "", 0);
        returnPrompt = null;
        setState((byte) 2);
        // When the scene box width plus 2 exceeds startMenu.bottom, the start menu is hidden and
        // the box auto-scrolls until key 8 completes it.
        if (state == 2 && sceneBox.width + 2 > startMenu.bottom)
        {
            startEnabled = false;
            sceneBox.autoScroll = true;
        }
        initialized = true;
    }

    private void setState(byte newState)
    {
        state = newState;
        switch (newState)
        {
            case 1 :
            {
                // The description box is centred between the scene box width and the bottom
                // margin.
                int mid = (sceneBox.width + (Display.height - Display.margin)) >> 1;
                int bottom = Display.height - Display.margin - sceneBox.width;
                mainMenuBox = MenuDialog.create(mid, bottom, (byte) 2, (byte) 2, sceneDescription, false, true, true);
                break;
            }
            case 3 :
                returnPrompt = MenuDialog.create("Return to Main Menu?", false, (byte) 2);
                returnPrompt.highlight = true;
                break;
        }
    }

    public final void handleKey(int mask, int keyCode)
    {
        switch (state)
        {
            case 1 :
                // Key 98 backs out one state: 1 to 2, 2 to 3, and 3 back to 2.
                if (keyCode == 98)
                {
                    setState((byte) 2);
                    break;
                }
                if (mainMenuBox.handleKey(mask, keyCode))
                {
                    // Starting the level replaces the whole stack with the game screen and drops
                    // the cached title art and logo so they are reloaded later.
                    GameState.instance.switchScreen((byte) 7, 0, sceneResource);
                    SceneState.titleArt = null;
                    GameState.logoImage = null;
                }
                break;
            case 2 :
                if (!startEnabled)
                {
                    // While the start menu is hidden only key 8 reaches the scene box, and the
                    // menu appears once the box reports completion.
                    if (keyCode == 8 && sceneBox.handleKey(mask, keyCode) && !startEnabled) startEnabled = true;
                    break;
                }
                if (keyCode == 98)
                {
                    setState((byte) 3);
                    break;
                }
                if (startMenu.handleKey(mask, keyCode))
                {
                    String selected;
                    if ((selected = (String) startMenu.getSelected()).equals("Start Scene"))
                    {
                        SoundPlayer.stopSound();
                        SoundPlayer.playSound("level_begin", false);
                        setState((byte) 1);
                        break;
                    }
                    if (selected.equals("Main Menu")) setState((byte) 3);
                }
                break;
            case 3 :
                if (keyCode == 98)
                {
                    setState((byte) 2);
                    break;
                }
                if (returnPrompt.handleKey(mask, keyCode))
                {
                    String selected;
                    if ((selected = (String) returnPrompt.getSelected()).equals("Yes"))
                    {
                        Game.inGame = false;
                        // Returning to the main menu clears the in-game flag and replaces the
                        // stack, dropping the cached images as above.
                        GameState.instance.switchScreen((byte) 3, 17, null);
                        SceneState.titleArt = null;
                        GameState.logoImage = null;
                    }
                    else
                    {
                        setState((byte) 2);
                    }
                }
                break;
        }
    }

    public final boolean render(Graphics g)
    {
        initScene();
        if (SceneState.titleArt == null) SceneState.loadTitleArt();
        int topY = GameState.instance.getLogoHeight(true);
        int rotY = topY + ((Display.height - topY - SceneState.titleArt.getHeight()) >> 1);
        Display.drawImage(g, SceneState.titleArt, 0, Display.height, SceneState.titleTint[0], 1, -1, rotY);
        GameState.instance.drawLogo(g, false);
        switch (state)
        {
            case 1 :
                sceneBox.draw(g);
                mainMenuBox.draw(g);
                Display.setScreen((byte) 2);
                break;
            case 2 :
                sceneBox.draw(g);
                if (startEnabled) startMenu.draw(g);
                break;
            case 3 :
                returnPrompt.draw(g);
                break;
        }
        // Always returns false, though runFrame overrides stepDone to true anyway.
        return false;
    }
}
